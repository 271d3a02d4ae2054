package com.fentato.saber.fentato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fentato.saber.fentato.loginpage.LoginActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, as the README runs it: the application, then the launcher that the manifest
 * names, with the stand-in server behind it. Prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void theLauncherOpensTheLoginForm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof FentaToApplication);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        StringBuilder screen = new StringBuilder();
        show(activity.getWindow().getDecorView(), screen);
        System.out.println("First screen, " + activity.getClass().getSimpleName() + ":" + screen);
        assertEquals(" [手机号] [密码] 登录 注册 忘记密码", screen.toString());
    }

    /** The texts and, in brackets, the hints of the visible views, in layout order. */
    private static void show(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            screen.append(' ').append(text.length() > 0 ? text.getText() : "[" + text.getHint() + "]");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
