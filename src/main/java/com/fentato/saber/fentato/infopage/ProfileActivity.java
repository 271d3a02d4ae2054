/*
 * Shows the logged-in user's avatar, name and intro, lets the user save edits to the name and
 * intro, and opens the screens for liked voices, own voices, today's share and about. The phone
 * number stored under "phone" in the "FentaTo" preferences keys both server calls. When it is
 * empty, each call is replaced by a dialog asking the user to log in again. onCreate finds the
 * views before initData runs, because initData loads the avatar into one of them and getUserInfo's
 * callback fills the two text fields. Each call builds its own Retrofit service and reports a
 * failure with a short toast.
 */
package com.fentato.saber.fentato.infopage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.fentato.saber.fentato.ErrorCode;
import com.fentato.saber.fentato.R;
import com.fentato.saber.fentato.been.User;
import com.fentato.saber.fentato.retrofitservice.UploadService;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 个人页：用户的昵称和简介，以及进入喜欢的声音、我的声音、今日分享和关于的入口
 */
public class ProfileActivity extends AppCompatActivity implements View.OnClickListener {

    TextView back;
    TextView save;
    ImageView userAvatar;
    EditText userName;
    EditText userIntro;
    TextView likedVoices;
    TextView myVoices;
    TextView todayShare;
    TextView about;
    Context context;
    SharedPreferences sharedPreferences;
    /**
     * Stays empty until initData reads the preferences; the equals checks in initData and saveUser
     * treat empty as not logged in.
     */
    String phoneNum = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because window features can't be requested after
        // the content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.profile_layout);
        context = this;
        initView();
        initData();
    }

    private void initView() {
        back = findViewById(R.id.back);
        save = findViewById(R.id.save);
        userAvatar = findViewById(R.id.user_avatar);
        userName = findViewById(R.id.user_name);
        userIntro = findViewById(R.id.user_intro);
        likedVoices = findViewById(R.id.liked_voices);
        myVoices = findViewById(R.id.my_voices);
        todayShare = findViewById(R.id.today_share);
        about = findViewById(R.id.about);

        back.setOnClickListener(this);
        save.setOnClickListener(this);
        likedVoices.setOnClickListener(this);
        myVoices.setOnClickListener(this);
        todayShare.setOnClickListener(this);
        about.setOnClickListener(this);
    }

    private void initData() {
        sharedPreferences = getSharedPreferences("FentaTo", MODE_PRIVATE);
        phoneNum = sharedPreferences.getString("phone", "");
        // The avatar file is named by the stored userId, and the placeholder fills the view while
        // Glide loads it.
        Glide.with(context)
                .load("http://media-bucket.example/useravatar/" + sharedPreferences.getString("userId", "") + ".jpg")
                .placeholder(R.mipmap.background_default)
                .centerCrop()
                .into(userAvatar);
        if (phoneNum.equals("")) {
            showBaseDialog("啊", "登录信息异常，请重新登录下");
        } else {
            getUserInfo();
        }
    }

    private void getUserInfo() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://www.voiceapp.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        UploadService uploadService = retrofit.create(UploadService.class);
        // The answer is parsed straight into a User. Retrofit runs this callback on the main
        // thread, so the text fields can be set directly.
        Call<User> call = uploadService.getUser(phoneNum);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                User user = response.body();
                // A null body, which Retrofit gives for a non-2xx answer, gets the same toast as a
                // network failure.
                if (user != null) {
                    userName.setText(user.getUserName());
                    userIntro.setText(user.getUserIntro());
                } else {
                    showToast("出了点小状况...数据请求失败");
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                showToast("出了点小状况...数据请求失败");
            }
        });
    }

    private void saveUser() {
        // The phone is checked again here because the save button's listener is set even when
        // initData found no phone.
        if (phoneNum.equals("")) {
            showBaseDialog("啊", "登录信息异常，请重新登录下");
            return;
        }
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://www.voiceapp.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        UploadService uploadService = retrofit.create(UploadService.class);
        // Sends the two fields' text as it stands at click time, empty strings included.
        Call<ResponseBody> call = uploadService.changeUserNameAndIntro(phoneNum,
                userName.getText().toString(), userIntro.getText().toString());
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful()) {
                    // Non-2xx answers are passed to onFailure, so they share its toast and their
                    // body is never read.
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                try {
                    String msg = response.body().string();
                    // The server answers with plain text. The NO_USER code as a string means the
                    // phone is unknown, and any other text counts as saved.
                    if (msg.equals("" + ErrorCode.NO_USER)) {
                        showToast("好奇怪，找不到你这个用户诶，要不重新注册下...");
                    } else {
                        showToast("保存成功！");
                    }
                } catch (IOException e) {
                    // Reading the body can fail even after a 2xx status; that case is reported as
                    // a failed save.
                    e.printStackTrace();
                    showToast("保存失败...请重试");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showToast("保存失败...请重试");
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.save:
                saveUser();
                break;
            case R.id.liked_voices:
                Intent likedIntent = new Intent(this, VoiceListActivity.class);
                // VoiceListActivity gets an int extra "type": 0 here for liked voices, and 1 below
                // for the user's own voices.
                likedIntent.putExtra("type", 0);
                startActivity(likedIntent);
                break;
            case R.id.my_voices:
                Intent myIntent = new Intent(this, VoiceListActivity.class);
                myIntent.putExtra("type", 1);
                startActivity(myIntent);
                break;
            case R.id.today_share:
                startActivity(new Intent(this, TodayShareActivity.class));
                break;
            case R.id.about:
                startActivity(new Intent(this, InfoActivity.class));
                break;
        }
    }

    /**
     * A one-button dialog whose button listener is empty, so pressing the button only closes the
     * dialog.
     */
    private void showBaseDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton("知道啦", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    /**
     * This is called only from the main thread in this class, so no runOnUiThread is needed.
     */
    private void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
