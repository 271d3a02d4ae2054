/*
 * Signs a user in with phone number and password, and links to the sign-up and password-reset
 * screens. onClick checks that both fields are filled, then login builds a Retrofit client and
 * posts the credentials; the plain-text reply is either an error code or the user's id. On success
 * the phone number and id are stored in the "FentaTo" shared preferences, which SignUpActivity
 * also opens, and the app moves to MainActivity.
 */
package com.fentato.saber.fentato.loginpage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentato.saber.fentato.ErrorCode;
import com.fentato.saber.fentato.R;
import com.fentato.saber.fentato.homepage.MainActivity;
import com.fentato.saber.fentato.retrofitservice.UploadService;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener{

    Button loginBtn, signupBtn;
    TextView forgetPassword;

    EditText phoneNumber, password;
    FrameLayout loadingView;

    Context context;
    /**
     * Opened in initData; the editor is reused by the login callback to save the signed-in user.
     */
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.loginpage_layout);
        context = this;
        initView();
        initData();
    }

    private void initView(){
        loginBtn = findViewById(R.id.login);
        signupBtn = findViewById(R.id.sign_up);
        forgetPassword = findViewById(R.id.forget_password);
        phoneNumber = findViewById(R.id.phone_number);
        password = findViewById(R.id.password);
        loadingView = findViewById(R.id.loading_layout);

        // 拦截加载层的点击，避免穿透到下层控件
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        loginBtn.setOnClickListener(this);
        signupBtn.setOnClickListener(this);
        forgetPassword.setOnClickListener(this);
    }

    private void initData(){
        sharedPreferences = getSharedPreferences("FentaTo", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.sign_up:
                Intent signUpIntent = new Intent(this, SignUpActivity.class);
                startActivity(signUpIntent);
                break;
            case R.id.login:
                // Only emptiness is checked here; this screen applies no length rule to the
                // password.
                if (password.getText().toString().equals("") || phoneNumber.getText().toString().equals("")){
                    Toast.makeText(this, "请输入手机号和密码", Toast.LENGTH_SHORT).show();
                }else {
                    login();
                }
                break;
            case R.id.forget_password:
                Intent ForgetIntent = new Intent(this, ForgetPasswordActivity.class);
                startActivity(ForgetIntent);
                break;
        }
    }

    private void login(){
        // The overlay blocks further taps, including a second login, until one of the callbacks
        // hides it.
        loadingView.setVisibility(View.VISIBLE);
        final String phoneNumStr = phoneNumber.getText().toString();
        final String passordStr = password.getText().toString();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://www.app-backend.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        UploadService uploadService = retrofit.create(UploadService.class);

        Call<ResponseBody> call = uploadService.login(phoneNumStr, passordStr);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Hidden before any branch so every outcome, including the manual failure route
                // below, clears the overlay.
                loadingView.setVisibility(View.GONE);
                if (!response.isSuccessful()) {
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                try {
                    // The reply body is compared with the string forms of ErrorCode.NO_USER and
                    // ErrorCode.PASSWORD_ERROR; any other text is taken as the user id.
                    String id = response.body().string();
                    if (id.equals("" + ErrorCode.NO_USER)){
                        Toast.makeText(context, "查无此人", Toast.LENGTH_SHORT).show();
                    }else if (id.equals("" + ErrorCode.PASSWORD_ERROR)){
                        Toast.makeText(context, "密码不对哟", Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(context, "登录成功！", Toast.LENGTH_SHORT).show();
                        editor.putString("phone", phoneNumStr);
                        editor.putString("userId", id);
                        // commit writes synchronously, so the stored phone and id are saved before
                        // MainActivity starts.
                        editor.commit();

                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        // Finishing removes the login screen from the back stack, so Back from
                        // MainActivity does not return here.
                        finish();
                    }

                } catch (IOException e) {
                    // A body read failure is only printed; the overlay is already hidden, so the
                    // user sees no message.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingView.setVisibility(View.GONE);
                Toast.makeText(context, "好像出了点问题...", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
