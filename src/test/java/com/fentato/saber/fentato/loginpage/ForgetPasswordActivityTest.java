/*
 * Robolectric tests for the forgotten-password flow, started from the log-in screen. A shared
 * helper walks both steps: it requests an SMS code and enters it, waits for the slide to step two,
 * then submits a new password. The tests differ only in the phone used and in whether the backend
 * is failing when the form is submitted.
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

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordActivityTest {

    @Rule
    public Backend backend = new Backend();

    /** Opens the screen from log-in, gets past the code step and submits the new password. */
    private static ForgetPasswordActivity reset(ActivityController<ForgetPasswordActivity> controller, String phone) {
        // The activity is returned without waiting, so each caller decides which toast the submit
        // should produce.
        ForgetPasswordActivity activity = controller.get();
        Button next = activity.findViewById(R.id.next_btn);
        ((EditText) activity.findViewById(R.id.phone_number)).setText(phone);
        // The code must be requested before lastSmsCode() is read, or the field would get a stale
        // code or none.
        activity.findViewById(R.id.verifycode_btn).performClick();
        ((EditText) activity.findViewById(R.id.verify_code_text)).setText(lastSmsCode());
        next.performClick();
        // One second of idling lets the slide animation to step two finish, which the translationX
        // of 0 and the changed button text then confirm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("提交", next.getText().toString());
        assertEquals(0f, activity.findViewById(R.id.step_two_layout).getTranslationX(), 0f);

        ((EditText) activity.findViewById(R.id.password_text)).setText("newpass1");
        ((EditText) activity.findViewById(R.id.passwordagain_text)).setText("newpass1");
        // On step two the same button submits the new password, so this second click sends the
        // reset request.
        next.performClick();
        return activity;
    }

    private static ActivityController<ForgetPasswordActivity> openFromLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forget_password).performClick();
        return Robolectric.buildActivity(ForgetPasswordActivity.class, shadowOf(login).getNextStartedActivity()).setup();
    }

    @Test
    public void theNewPasswordLogsInAfterwards() throws Exception {
        String id = backend.register("13800000001", "oldpass1");
        // The try block closes the controller when the test ends, whatever the outcome.
        try (ActivityController<ForgetPasswordActivity> controller = openFromLogin()) {
            ForgetPasswordActivity activity = reset(controller, "13800000001");
            waitForToast("修改成功");
            assertTrue(activity.isFinishing());
            // Logging in with the new password returns the id that register gave, so the old
            // account was changed rather than a new one created.
            assertEquals(id, backend.post("fentato/api/v1/login", "userPhoneNum", "13800000001", "userPassword", "newpass1"));
        }
    }

    @Test
    public void anUnregisteredPhoneIsSentToSignUpAndAServerErrorIsTold() throws Exception {
        try (ActivityController<ForgetPasswordActivity> controller = openFromLogin()) {
            // The step-one checks pass for an unregistered phone too, so the refusal only comes
            // when the password is submitted.
            reset(controller, "13800000009");
            waitForToast("该号码还未注册，去注册一个吧");
            backend.failFromNowOn();
            // The screen stays on step two after the refusal, so clicking the button again
            // resubmits, this time against a failing backend.
            controller.get().findViewById(R.id.next_btn).performClick();
            waitForToast("好像出了点问题...");
        }
    }
}
