/*
 * Resets a forgotten password in two steps on one screen: the user asks for an SMS code for a
 * phone number, the code is checked through SMSSDK, and on success the first form slides out while
 * the password form slides in. The SMS event handler registered in initData drives the flow, and
 * the text of nextBtn records which step is active, so onClick either submits the code or sends
 * the new password. changePassword validates the two password fields and posts the password, with
 * the phone number captured when the code was requested, to the backend through Retrofit. A
 * 60-second timer locks the code button between requests, and onDestroy releases both the timer
 * and the SDK handlers.
 */
package com.fentato.saber.fentato.loginpage;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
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

public class ForgetPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    Context context;

    ConstraintLayout stepOneLayout, stepTwoLayout;
    Button nextBtn, verifyCodeBtn;

    TextView back;
    EditText phoneNumEditText, verifyCodeText, passwordText, passwordAgainText;
    FrameLayout loadingView;
    /**
     * Phone number the code was sent to; it is set only when a code is requested, so later edits
     * to the phone field do not change the number that is verified and updated.
     */
    String phoneNumStr;

    String TAG = "ForgetPasswordActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.forgetpage_layout);
        context = this;
        initView();
        initData();
    }

    private void initView(){
        stepOneLayout = findViewById(R.id.step_one_layout);
        stepTwoLayout = findViewById(R.id.step_two_layout);
        nextBtn = findViewById(R.id.next_btn);
        back = findViewById(R.id.back);
        verifyCodeBtn = findViewById(R.id.verifycode_btn);
        phoneNumEditText = findViewById(R.id.phone_number);
        verifyCodeText = findViewById(R.id.verify_code_text);
        passwordText = findViewById(R.id.password_text);
        passwordAgainText = findViewById(R.id.passwordagain_text);
        loadingView = findViewById(R.id.loading_layout);

        // 拦截加载层的点击，避免穿透到下层控件
        loadingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        nextBtn.setOnClickListener(this);
        back.setOnClickListener(this);
        verifyCodeBtn.setOnClickListener(this);
    }

    private void initData(){
        // SMSSDK reports the outcome of both getVerificationCode and submitVerificationCode here,
        // and each UI change is posted through runOnUiThread so it runs on the main thread
        // whichever thread delivers the event.
        SMSSDK.registerEventHandler(new EventHandler(){

            @Override
            public void afterEvent(int event, int result, Object data) {
                if (result == SMSSDK.RESULT_COMPLETE) {
                    if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE){
                        Log.d(TAG, "afterEvent: 验证码验证成功");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Slides both panels together over 500 ms: step one moves from 0
                                // to -500dp and step two from +500dp to 0, so step two ends where
                                // step one started.
                                AnimatorSet animatorSet = new AnimatorSet();
                                ValueAnimator animator1 = ObjectAnimator.ofFloat(stepOneLayout, "translationX"
                                ,0,-DeviceUtil.dp2px(context, 500));
                                ValueAnimator animator2 = ObjectAnimator.ofFloat(stepTwoLayout, "translationX"
                                ,DeviceUtil.dp2px(context, 500), 0);
                                animatorSet.playTogether(animator1, animator2);
                                animatorSet.setDuration(500);
                                animatorSet.start();
                                // The new label is the state switch read by onClick; from now on
                                // the next button calls changePassword instead of checking the
                                // code again.
                                nextBtn.setText("提交");

                            }
                        });
                    }else if(event == SMSSDK.EVENT_GET_VERIFICATION_CODE){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "成功发送验证码", Toast.LENGTH_SHORT).show();
                                // The lock starts only after the SDK confirms the send, so a
                                // failed request leaves the button usable.
                                countDownTimer.start();
                            }
                        });
                    }
                } else{
                    try {
                        // On failure the SDK data is treated as a Throwable whose message is JSON;
                        // only a "detail" field is shown, and any cast or parse error is caught
                        // and only printed, so the user then sees no message.
                        String dataStr = ((Throwable)data).getMessage();
                        JSONObject jsonObject = new JSONObject(dataStr);
                        if (jsonObject.has("detail")){
                            final String detail = jsonObject.getString("detail");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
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

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.back:
                finish();
                break;
            case R.id.next_btn:
                // The button text selects the step; a label matching neither string does nothing.
                if (nextBtn.getText().toString().equals("下一步")) {
                    checkVerifyCode(phoneNumStr, verifyCodeText.getText().toString());
                }else if (nextBtn.getText().toString().equals("提交")){
                    changePassword();
                }
                break;
            case R.id.verifycode_btn:
                // The tag is "0" when the button is idle and "1" while the countdown runs, so taps
                // during the 60 seconds are ignored.
                if (verifyCodeBtn.getTag().equals("0")) {
                    phoneNumStr = phoneNumEditText.getText().toString();
                    getVerifyCode(phoneNumStr);
                }
                break;
        }
    }

    /**
     * Checks run in order: empty, then length outside 6 to 30 characters inclusive (5 fails, 6 and
     * 30 pass, 31 fails), then mismatch with the repeat field; the request is sent only when all
     * pass.
     */
    private void changePassword(){
        if (passwordText.getText().toString().equals("")){
            Toast.makeText(context, "密码不能为空", Toast.LENGTH_SHORT).show();
        }else if (passwordText.getText().toString().length() < 6 ||
                passwordText.getText().toString().length() > 30){
            Toast.makeText(context, "密码请设置在6~30位之间", Toast.LENGTH_SHORT).show();
        }else {
            if (!checkPassword()){
                Toast.makeText(context, "两次密码输入不一致，请检查", Toast.LENGTH_SHORT).show();
            }else {
                // The overlay absorbs clicks while the request is in flight; both callbacks hide
                // it again.
                loadingView.setVisibility(View.VISIBLE);
                final String passordStr = passwordText.getText().toString();

                // A new Retrofit instance is built on every submit; UploadService supplies the
                // changePassword endpoint.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("http://www.app-backend.example")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
                UploadService uploadService = retrofit.create(UploadService.class);

                Call<ResponseBody> call = uploadService.changePassword(phoneNumStr, passordStr);
                call.enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        loadingView.setVisibility(View.GONE);
                        if (!response.isSuccessful()) {
                            // Non-2xx responses are routed to onFailure so they share its overlay
                            // handling and message.
                            onFailure(call, new IOException("HTTP " + response.code()));
                            return;
                        }
                        try {

                            String id = response.body().string();
                            // The body is plain text; only an exact match with the string form of
                            // ErrorCode.NO_USER is treated as an error, and any other body counts
                            // as success and closes the screen.
                            if (id.equals("" + ErrorCode.NO_USER)){
                                Toast.makeText(ForgetPasswordActivity.this, "该号码还未注册，去注册一个吧", Toast.LENGTH_SHORT).show();
                            }else {
                                Toast.makeText(ForgetPasswordActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
                                finish();
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(ForgetPasswordActivity.this, "好像出了点问题...", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        loadingView.setVisibility(View.GONE);
                        Toast.makeText(ForgetPasswordActivity.this, "好像出了点问题...", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Exact, case-sensitive comparison of the two password fields; two empty fields would match,
     * but changePassword rejects empty input first.
     */
    private boolean checkPassword(){
        return passwordText.getText().toString().equals(passwordAgainText.getText().toString());
    }

    private void getVerifyCode(String phone) {
        // Sends the request with the fixed "86" argument and the given number; the result arrives
        // later in the registered EventHandler.
        SMSSDK.getVerificationCode("86", phone);

    }

    /**
     * Only starts the check; success or failure is reported asynchronously to afterEvent, which
     * advances to step two on success.
     */
    public void checkVerifyCode(String phone, String code) {
        SMSSDK.submitVerificationCode("86", phone, code);

    }

    /**
     * Runs 60 seconds with a tick each second; onTick shows the remaining whole seconds, e.g.
     * 59000 ms left gives "59秒", and onFinish restores the idle tag, background and label.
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
        // Removes every handler registered with SMSSDK and stops the timer, so SDK events and
        // timer ticks no longer reach this activity's views.
        SMSSDK.unregisterAllEventHandler();
        countDownTimer.cancel();
    }
}
