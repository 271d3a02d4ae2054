/*
 * Robolectric tests for the log-in screen: one successful log-in, plus each kind of refusal in
 * turn. The logIn helper fills both fields and presses the button. Success is checked through the
 * started Intent, the saved preferences and the finishing state.
 */
package com.fentato.saber.fentato.loginpage;

import static com.fentato.saber.fentato.Backend.waitFor;
import static com.fentato.saber.fentato.Backend.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.EditText;

import com.fentato.saber.fentato.Backend;
import com.fentato.saber.fentato.R;
import com.fentato.saber.fentato.homepage.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * This helper is package-private and static, so other tests in the package can reuse it.
     */
    static void logIn(LoginActivity activity, String phone, String password) {
        ((EditText) activity.findViewById(R.id.phone_number)).setText(phone);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login).performClick();
    }

    @Test
    public void aRegisteredPhoneLogsInAndOpensHome() throws Exception {
        String id = backend.register("13800000001", "secret1");
        try (ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup()) {
            LoginActivity activity = controller.get();
            logIn(activity, "13800000001", "secret1");
            // peekNextStartedActivity does not consume the Intent, so the next line can still take
            // it and check its target.
            waitFor("home", () -> shadowOf(activity).peekNextStartedActivity() != null);

            assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            // Mode 0 is MODE_PRIVATE. A successful log-in stores both the phone and the server's
            // user id under the "FentaTo" preferences.
            SharedPreferences preferences = activity.getSharedPreferences("FentaTo", 0);
            assertEquals("13800000001", preferences.getString("phone", ""));
            assertEquals(id, preferences.getString("userId", ""));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void emptyFieldsUnknownPhoneWrongPasswordAndServerErrorAreToldApart() throws Exception {
        backend.register("13800000001", "secret1");
        try (ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup()) {
            LoginActivity activity = controller.get();
            // The empty-field toast is read at once, with no waitFor, so this check happens before
            // any request is sent.
            logIn(activity, "13800000001", "");
            assertEquals("请输入手机号和密码", ShadowToast.getTextOfLatestToast());
            logIn(activity, "13800000002", "secret1");
            waitForToast("查无此人");
            logIn(activity, "13800000001", "secret2");
            waitForToast("密码不对哟");
            // From here every backend call fails, so correct credentials still end in the generic
            // error toast.
            backend.failFromNowOn();
            logIn(activity, "13800000001", "secret1");
            waitForToast("好像出了点问题...");
            // None of the four refusals started an activity, so home was never opened.
            assertEquals(null, shadowOf(activity).getNextStartedActivity());
        }
    }
}
