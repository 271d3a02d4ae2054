/*
 * Registers a new account after checking an SMS code: the user requests a code, fills in two
 * matching passwords and submits, and the SMSSDK handler from initData continues the flow. A
 * submit click validates the passwords, shows the loading overlay and sends the code for checking;
 * when the SDK confirms it, userRegister posts the phone number, password and a device id to the
 * backend through Retrofit. The overlay stays up across both asynchronous steps and is hidden by
 * an SDK failure or by either Retrofit callback. A 60-second timer locks the code button between
 * requests, and onDestroy releases the timer and the SDK handlers.
 */
package com.fentato.saber.fentato.loginpage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.fentato.saber.fentato.ErrorCode;
import com.fentato.saber.fentato.R;
import com.fentato.saber.fentato.retrofitservice.UploadService;
import com.fentato.saber.fentato.utils.DeviceUtil;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class SignUpActivity extends AppCompatActivity implements View.OnClickListener {

    Context context;

    EditText phoneNumber, verifyEditText, passwordText, passwordAgainText;
    Button verifyCodeBtn, submitBtn;
    TextView back;
    FrameLayout loadingView;
    /**
     * phoneNumStr is refreshed from the field on every click, so the number used is whatever the
     * field held at the latest tap.
     */
    String phoneNumStr, passordStr;

    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    String TAG = "SignUpActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.signuppage_layout);
        context = this;
        sharedPreferences = getSharedPreferences("FentaTo", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        initView();
        initData();
    }

    private void initView(){
        phoneNumber = findViewById(R.id.phone_number);
        verifyCodeBtn = findViewById(R.id.verify_code);
        submitBtn = findViewById(R.id.submit);
        verifyEditText = findViewById(R.id.verify_code_edittext);
        passwordText = findViewById(R.id.passord);
        passwordAgainText = findViewById(R.id.passord_again);
        back = findViewById(R.id.back);

        loadingView = findViewById(R.id.loading_layout);

        // 拦截加载层的点击，避免穿透到下层控件
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        verifyCodeBtn.setOnClickListener(this);
        submitBtn.setOnClickListener(this);
        back.setOnClickListener(this);
    }

    private void initData(){

        // SMSSDK calls back here for both the code request and the code check; only a confirmed
        // check goes on to userRegister, so registration never starts without a verified code.
        SMSSDK.registerEventHandler(new EventHandler(){

            @Override
            public void afterEvent(int event, int result, Object data) {
                if (result == SMSSDK.RESULT_COMPLETE) {

                    if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE){

                        Log.d(TAG, "afterEvent: 验证码验证成功");
                        // Called straight from the SDK callback; the overlay shown on submit stays
                        // visible until the Retrofit reply arrives.
                        userRegister();

                    }else if(event == SMSSDK.EVENT_GET_VERIFICATION_CODE){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "成功发送验证码", Toast.LENGTH_SHORT).show();
                                // The countdown starts only after the SDK confirms the send, so a
                                // failed request leaves the button usable.
                                countDownTimer.start();
                            }
                        });
                    }
                } else{
                    //无论错误信息能否解析，都先收起加载层
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.setVisibility(View.GONE);
                        }
                    });
                    try {
                        // The failure data is cast to Throwable and its message parsed as JSON;
                        // only a "detail" field is shown, and cast or parse errors are caught and
                        // printed.
                        String dataStr = ((Throwable)data).getMessage();
                        JSONObject jsonObject = new JSONObject(dataStr);
                        if (jsonObject.has("detail")){
                            final String detail = jsonObject.getString("detail");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadingView.setVisibility(View.GONE);
                                    Toast.makeText(context, detail, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
    }

    private void userRegister(){

        passordStr = passwordText.getText().toString();
        // DeviceUtil supplies an identifier for this device, which is sent along with the new
        // account.
        String deviceId = DeviceUtil.getUniqueId(context);

        // 注册网络模块对象
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("http://www.app-backend.example")
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        UploadService uploadService = retrofit.create(UploadService.class);
        // 发送网络请求
        Call<ResponseBody> call = uploadService.userRegister(phoneNumStr, passordStr, deviceId);
        // Sends phoneNumStr from the last click, which was the submit that started the check,
        // together with the password and device id.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                loadingView.setVisibility(View.GONE);
                if (!response.isSuccessful()) {
                    // Non-2xx replies take the onFailure path so they get the same overlay
                    // handling and message.
                    onFailure(call, new IOException("HTTP " + response.code()));
                    return;
                }
                try {
                    String id = response.body().string();
                    // A reply equal to the string form of ErrorCode.HAS_REGISTER means the number
                    // already has an account; any other text is treated as success and closes the
                    // screen.
                    if (id.equals("" + ErrorCode.HAS_REGISTER)){
                        Toast.makeText(SignUpActivity.this, "该用户已注册，请直接登录吧", Toast.LENGTH_SHORT).show();
                    }else {
                        Toast.makeText(SignUpActivity.this, "注册成功！", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(SignUpActivity.this, "好像出了点问题...", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // 请求失败时候的回调
                loadingView.setVisibility(View.GONE);
                Toast.makeText(SignUpActivity.this, "好像出了点问题...", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onClick(View v) {

        phoneNumStr = phoneNumber.getText().toString();

        switch (v.getId()){
            case R.id.verify_code:
                // Tag "0" means idle; the timer sets "1" for 60 seconds, during which taps do
                // nothing.
                if (verifyCodeBtn.getTag().equals("0")) {
                    getVerifyCode(phoneNumStr);
                }

                break;
            case R.id.submit:
                // Each failing check shows its message and breaks out of the switch before the
                // overlay appears: empty first, then length outside 6 to 30 inclusive, then
                // mismatch with the repeat field.
                if (passwordText.getText().toString().equals("")){
                    Toast.makeText(context, "密码不能为空", Toast.LENGTH_SHORT).show();
                    break;
                }else if (passwordText.getText().toString().length() < 6 ||
                        passwordText.getText().toString().length() > 30){
                    Toast.makeText(context, "密码请设置在6~30位之间", Toast.LENGTH_SHORT).show();
                    break;
                }
                if (!checkPassword()){
                    Toast.makeText(context, "两次密码输入不一致，请检查", Toast.LENGTH_SHORT).show();
                    break;
                }
                final String verifyCode = verifyEditText.getText().toString();
                // Shown before the code check so taps are blocked through both the SDK check and
                // the registration request.
                loadingView.setVisibility(View.VISIBLE);

                checkVerifyCode(phoneNumStr, verifyCode);
                break;
            case R.id.back:
                finish();
                break;
        }
    }

    /**
     * Exact, case-sensitive string comparison of the two password fields.
     */
    private boolean checkPassword(){
        return passwordText.getText().toString().equals(passwordAgainText.getText().toString());
    }

    private void getVerifyCode(String phone) {
        // Only starts the send; its success or failure is reported asynchronously to afterEvent.
        SMSSDK.getVerificationCode("86", phone);

    }

    public void checkVerifyCode(String phone, String code) {

        SMSSDK.submitVerificationCode("86", phone, code);

    }

    /**
     * Runs 60 seconds with a tick each second; e.g. with 42000 ms left the button reads "42秒".
     * onFinish restores tag "0", the normal background and the label.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long l) {
            verifyCodeBtn.setTag("1");
            verifyCodeBtn.setBackground(getDrawable(R.drawable.btn_black_second_low_cornor));
            verifyCodeBtn.setText((l / 1000) + "秒");
        }

        @Override
        public void onFinish() {
            verifyCodeBtn.setTag("0");
            verifyCodeBtn.setBackground(getDrawable(R.drawable.btn_main_low_cornor));
            verifyCodeBtn.setText("验证码");
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters every SMSSDK handler and stops the timer, so SDK events and timer ticks no
        // longer reach this activity after it is destroyed.
        SMSSDK.unregisterAllEventHandler();
        countDownTimer.cancel();
    }
}
