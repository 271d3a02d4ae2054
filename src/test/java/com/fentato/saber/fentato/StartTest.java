package com.fentato.saber.fentato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import com.fentato.saber.fentato.loginpage.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void theLauncherOpensTheLoginForm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof FentaToApplication);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        assertNotNull(activity.findViewById(R.id.phone_number));
        assertNotNull(activity.findViewById(R.id.password));
        assertEquals("登录", ((Button) activity.findViewById(R.id.login)).getText().toString());
    }
}
