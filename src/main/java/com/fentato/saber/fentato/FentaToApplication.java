/*
 * Initialises Bugly crash reporting and the Mob SDK when the app process starts, before any
 * activity.
 */
package com.fentato.saber.fentato;

import android.app.Application;

import com.mob.MobSDK;
import com.tencent.bugly.Bugly;

/**
 * 南面Application
 */
public class FentaToApplication extends Application{

  @Override
  public void onCreate() {
    super.onCreate();
    // The false third argument turns Bugly debug mode off.
    Bugly.init(getApplicationContext(),"YOUR_BUGLY_APP_ID",false);
    MobSDK.init(this);
  }
}
