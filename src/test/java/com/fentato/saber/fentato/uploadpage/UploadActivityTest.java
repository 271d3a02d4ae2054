/*
 * A Robolectric test of the whole upload path, from the home screen back to the home list. It
 * opens the upload screen from home and checks the title and recording rules in order. It fakes a
 * recording, uploads it, then confirms the bytes on the server and the new title on home. The
 * upload controller is closed before home is paused and resumed, so the list reloads with the new
 * voice.
 */
package com.fentato.saber.fentato.uploadpage;

import static com.fentato.saber.fentato.Backend.waitFor;
import static com.fentato.saber.fentato.Backend.waitForToast;
import static com.fentato.saber.fentato.homepage.MainActivityTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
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

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {

    @Rule
    public Backend backend = new Backend();

    @Test
    public void aRecordedVoiceIsUploadedAndListedOnHome() throws Exception {
        backend.logIn("13800000001");
        try (ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup()) {
            // A logged-in user with no voices sees the empty-data toast first, which also shows
            // that home has finished loading.
            waitForToast("当前还没有数据呀");
            home.get().findViewById(R.id.upload).performClick();
            try (ActivityController<UploadActivity> controller =
                         Robolectric.buildActivity(UploadActivity.class, shadowOf(home.get()).getNextStartedActivity()).setup()) {
                UploadActivity activity = controller.get();
                // The screen loads its motto text asynchronously, so the test waits for it before
                // pressing anything.
                waitFor("the motto", () -> !text(activity.getWindow().getDecorView(), R.id.motto_text).isEmpty());
                activity.findViewById(R.id.upload_voice).performClick();
                // The title is checked before the recording, so an empty title is reported even
                // when nothing was recorded.
                assertEquals("给你的声音起个标题吧", ShadowToast.getTextOfLatestToast());
                ((EditText) activity.findViewById(R.id.title_edittext)).setText("hello");
                activity.findViewById(R.id.upload_voice).performClick();
                assertEquals("你还没有录音呀", ShadowToast.getTextOfLatestToast());

                activity.findViewById(R.id.record).performClick();
                assertEquals("停止录音", activity.recordBtn.getText().toString());
                // Robolectric's recorder writes nothing: the test plays the microphone's part.
                byte[] voice = {1, 2, 3, 4, 5};
                // The bytes are written while recording is on and before it stops, at the cache
                // path the screen uploads from.
                Files.write(new File(activity.getCacheDir(), "record.m4a").toPath(), voice);
                activity.findViewById(R.id.record).performClick();
                assertEquals("重新录音", activity.recordBtn.getText().toString());

                activity.findViewById(R.id.upload_voice).performClick();
                // The screen finishes once the upload is done, which is the signal to check the
                // server.
                waitFor("the upload", activity::isFinishing);
                // The first voice gets id 1, so its media is stored as voice/1.mp3 and must match
                // the written bytes exactly.
                assertArrayEquals(voice, backend.server.getMedia("voice/1.mp3"));
            }
            // Pausing and resuming home makes it load its list again, so the new voice appears at
            // position 0.
            home.pause().resume();
            RecyclerView list = home.get().findViewById(R.id.home_voice_list);
            waitFor("the new voice", () -> list.findViewHolderForAdapterPosition(0) != null);
            assertEquals("hello", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.voice_title));
        }
    }
}
