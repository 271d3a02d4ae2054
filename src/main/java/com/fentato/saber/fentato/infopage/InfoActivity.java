/*
 * Shows the app version and lets the user leave or ask Bugly's Beta module to check for an
 * upgrade. onCreate inflates the layout first, then initView binds the views and registers this
 * activity as their click listener, then initData fills in the version text. onClick chooses the
 * action by the clicked view's id.
 */
package com.fentato.saber.fentato.infopage;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fentato.saber.fentato.R;
import com.fentato.saber.fentato.utils.DeviceUtil;
import com.tencent.bugly.beta.Beta;

/**
 * 用于展示app信息的页面
 */
public class InfoActivity extends AppCompatActivity implements View.OnClickListener{
  
  TextView back;
  TextView appversionText;
  FrameLayout checkUpdateLayout;

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must come before setContentView; Android throws if a window feature is requested after
    // content is set.
    supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.infopage_layout);
    initView();
    initData();
  }
  
  private void initView(){
    back = findViewById(R.id.back);
    appversionText = findViewById(R.id.appversion_text);
    checkUpdateLayout = findViewById(R.id.check_update_layout);
    
    back.setOnClickListener(this);
    checkUpdateLayout.setOnClickListener(this);
  }
  
  private void initData(){
    appversionText.setText("当前版本为 "+DeviceUtil.getVersionName(getApplicationContext()));
  }

  @Override
  public void onClick(View v) {
    // Clicks on views with any other id do nothing.
    switch (v.getId()){
      case R.id.back:
        finish();
        break;
      case R.id.check_update_layout:
        Beta.checkUpgrade();
        break;
    }
  }
}
