/*
 * Robolectric tests for sign-up, opened from the log-in screen. One test registers a new phone
 * with the SMS code. The other steps through the local password and code checks, the
 * already-registered reply, the 60-second resend countdown and a server failure. The submit helper
 * fills the code and both password fields, then presses submit.
 */
package com.fentato.saber.fentato.loginpage;

import static com.fentato.saber.fentato.Backend.lastSmsCode;
import static com.fentato.saber.fentato.Backend.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.fentato.saber.fentato.Backend;
import com.fentato.saber.fentato.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    @Rule
    public Backend backend = new Backend();

    private ActivityController<SignUpActivity> openFromLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.sign_up).performClick();
        return Robolectric.buildActivity(SignUpActivity.class, shadowOf(login).getNextStartedActivity()).setup();
    }

    private static void submit(SignUpActivity activity, String code, String password, String again) {
        ((EditText) activity.findViewById(R.id.verify_code_edittext)).setText(code);
        ((EditText) activity.findViewById(R.id.passord)).setText(password);
        ((EditText) activity.findViewById(R.id.passord_again)).setText(again);
        activity.findViewById(R.id.submit).performClick();
    }

    @Test
    public void theSmsCodeRegistersThePhone() throws Exception {
        try (ActivityController<SignUpActivity> controller = openFromLogin()) {
            SignUpActivity activity = controller.get();
            ((EditText) activity.findViewById(R.id.phone_number)).setText("13800000001");
            // The code request shows its toast synchronously, so the toast is read without
            // polling.
            activity.findViewById(R.id.verify_code).performClick();
            assertEquals("成功发送验证码", ShadowToast.getTextOfLatestToast());

            submit(activity, lastSmsCode(), "secret1", "secret1");
            waitForToast("注册成功！");
            assertTrue(activity.isFinishing());
            // The new account gets id "1", since no user was registered before it in this test's
            // backend.
            assertEquals("1", backend.post("fentato/api/v1/login", "userPhoneNum", "13800000001", "userPassword", "secret1"));
        }
    }

    @Test
    public void passwordRulesCodeCheckKnownPhoneAndServerError() throws Exception {
        backend.register("13800000001", "secret1");
        try (ActivityController<SignUpActivity> controller = openFromLogin()) {
            SignUpActivity activity = controller.get();
            Button codeButton = activity.findViewById(R.id.verify_code);
            ((EditText) activity.findViewById(R.id.phone_number)).setText("13800000001");
            codeButton.performClick();
            // Idling the main looper runs the first countdown tick. The button's tag "1" marks it
            // as counting, and its text starts at "60秒".
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("1", codeButton.getTag());
            assertEquals("60秒", codeButton.getText().toString());

            // An empty password, a five-character one ("12345", below the 6 to 30 range) and a
            // mismatched repeat are each refused locally, with a toast that is readable at once.
            submit(activity, lastSmsCode(), "", "");
            assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
            submit(activity, lastSmsCode(), "12345", "12345");
            assertEquals("密码请设置在6~30位之间", ShadowToast.getTextOfLatestToast());
            submit(activity, lastSmsCode(), "secret1", "secret2");
            assertEquals("两次密码输入不一致，请检查", ShadowToast.getTextOfLatestToast());
            // The code sent is always different from the last one: "0001" if the last code was
            // "0000", otherwise "0000".
            submit(activity, "0000".equals(lastSmsCode()) ? "0001" : "0000", "secret1", "secret1");
            assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
            submit(activity, lastSmsCode(), "secret1", "secret1");
            // With a correct code, the server refuses the phone because it was registered at the
            // start of this test.
            waitForToast("该用户已注册，请直接登录吧");

            // Idling 61 seconds runs the countdown past its 60 seconds, which resets the tag to
            // "0" and restores the button's text.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertEquals("0", codeButton.getTag());
            assertEquals("验证码", codeButton.getText().toString());

            // A fresh code is requested before the backend starts failing, so the request succeeds
            // and only the submit hits the error.
            codeButton.performClick();
            backend.failFromNowOn();
            submit(activity, lastSmsCode(), "secret1", "secret1");
            waitForToast("好像出了点问题...");
        }
    }
}
