/*
 * Drives the home screen under Robolectric against a local server that the Backend rule starts
 * fresh for each test. Each test seeds the server with HTTP posts, as other phones would, and
 * opens MainActivity. It then waits on the main looper for the asynchronous answers before
 * checking cards, buttons, toasts, dialogs and the server's own data. The static helpers read
 * texts, the latest dialog and drawable ids, and register clips that Robolectric's media player
 * can play.
 */
package com.fentato.saber.fentato.homepage;

import static com.fentato.saber.fentato.Backend.waitFor;
import static com.fentato.saber.fentato.Backend.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentato.saber.fentato.Backend;
import com.fentato.saber.fentato.R;
import com.yanzhenjie.permission.PermissionActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public Backend backend = new Backend();

    /**
     * Throws if the id is missing or does not belong to a TextView, which fails the test at that
     * point.
     */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Advances the main looper's clock by the given time and runs any posted work that falls due,
     * such as delayed UI updates or the end of a clip.
     */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The shown message of the latest dialog. */
    public static String dialogMessage() {
        // Returns null when no dialog was made or the latest one is not showing, so a test can
        // compare the result with an expected message directly.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? text(dialog.findViewById(android.R.id.content), android.R.id.message) : null;
    }

    /** A voice that Robolectric's media player can play for a second. */
    public static void playable(String url) {
        // Registers a one-second clip with no preparation delay for the URL, so the shadow player
        // can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static ActivityController<MainActivity> openHome(int voices) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Waiting for the first view holder as well as the count ensures that card(activity, 0)
        // finds a laid-out view.
        waitFor("the list", () -> activity.homeVoiceList.getAdapter().getItemCount() == voices
                && activity.homeVoiceList.findViewHolderForAdapterPosition(0) != null);
        return controller;
    }

    private static View card(MainActivity activity, int position) {
        return activity.homeVoiceList.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int icon(View card) {
        // Gives the resource id the play button's drawable was created from, which tests compare
        // with R.mipmap.play and R.mipmap.pause.
        return shadowOf(((ImageView) card.findViewById(R.id.play_voice)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void theVoicesShowNewestFirstWithTheirCounts() throws Exception {
        backend.logIn("13800000001");
        backend.register("13800000002", "secret1");
        // The voices are added in this order, so newest first puts 'newer' at position 0 and
        // 'older' at position 1.
        backend.addVoice("13800000002", "older");
        String newer = backend.addVoice("13800000002", "newer");
        // The logged-in phone likes 'newer', so its card shows a count of 1 and the like button is
        // checked for the current voice.
        backend.post("nanmian/api/v1/changeLikedNumByPhone", "id", newer, "type", "1", "phoneNum", "13800000001");
        try (ActivityController<MainActivity> controller = openHome(2)) {
            MainActivity activity = controller.get();
            assertEquals("newer", text(card(activity, 0), R.id.voice_title));
            assertEquals("1", text(card(activity, 0), R.id.liked_num));
            assertEquals("0", text(card(activity, 0), R.id.listened_num));
            assertEquals("older", activity.voiceList.get(1).getTitle());
            assertTrue(activity.likeBtn.isChecked());
        }
    }

    @Test
    public void anEmptyListToastsAndIgnoresLikeAndCommentAndNoLoginShowsTheDialog() throws Exception {
        backend.logIn("13800000001");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            // With no voices the screen only toasts. The like and comment clicks that follow must
            // not crash, and the idle lets any reaction run.
            waitForToast("当前还没有数据呀");
            controller.get().findViewById(R.id.like_layout).performClick();
            controller.get().findViewById(R.id.comment_layout).performClick();
            idleFor(500);
        }
        // Clearing the preferences removes the phone, so the next home screen shows the log-in
        // dialog instead.
        RuntimeEnvironment.getApplication().getSharedPreferences("FentaTo", Context.MODE_PRIVATE).edit().clear().commit();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            assertEquals("登录信息异常，请重新登录下", dialogMessage());
        }
    }

    @Test
    public void playPausesResumesSurvivesACallAndGoesOnToTheNext() throws Exception {
        backend.logIn("13800000001");
        String first = backend.addVoice("13800000001", "first");
        // Newest first puts 'last' at position 0, so the first clip played is 'last' and the next
        // is 'first'.
        String last = backend.addVoice("13800000001", "last");
        playable("http://media-bucket.example/voice/" + first + ".mp3");
        playable("http://media-bucket.example/voice/" + last + ".mp3");
        try (ActivityController<MainActivity> controller = openHome(2)) {
            MainActivity activity = controller.get();
            View play = card(activity, 0).findViewById(R.id.play_voice);
            play.performClick();
            idleFor(100);
            assertTrue(activity.onLinePlayer.mediaPlayer.isPlaying());
            assertEquals(R.mipmap.pause, icon(card(activity, 0)));
            // After scrolling away, tapping the go-to button must bring the list back to position
            // 0, the card that is playing.
            activity.homeVoiceList.scrollToPosition(1);
            idleFor(50);
            assertEquals(1, activity.scaleLayoutManager.getCurrentPosition());
            activity.findViewById(R.id.goto_currentplaying).performClick();
            idleFor(300);
            assertEquals(0, activity.scaleLayoutManager.getCurrentPosition());

            // The same button pauses and resumes playback, and its icon follows the state.
            play.performClick();
            idleFor(100);
            assertFalse(activity.onLinePlayer.mediaPlayer.isPlaying());
            assertEquals(R.mipmap.play, icon(card(activity, 0)));
            play.performClick();
            assertTrue(activity.onLinePlayer.mediaPlayer.isPlaying());

            TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // A ringing call pauses playback, and going back to idle resumes it within 10 ms.
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
            assertFalse(activity.onLinePlayer.mediaPlayer.isPlaying());
            shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
            idleFor(10);
            assertTrue(activity.onLinePlayer.mediaPlayer.isPlaying());

            // After the one-second clip ends, 'last' shows one listen both on its card and on the
            // server, and the entry under PLAYING_NOW moves to 1, the 'first' clip.
            idleFor(1000);
            waitFor("the listen counted", () -> activity.voiceList.get(0).getListenedNum() == 1);
            assertEquals(1, (int) activity.playingMap.get(activity.PLAYING_NOW));
            assertTrue(backend.post("nanmian/api/v1/getAllVoiceDataByPhone", "phoneNum", "13800000001")
                    .contains("\"title\":\"last\",\"isLike\":0,\"likedNum\":0,\"listenedNum\":1"));
            // Another 1.1 s lets 'first' end too, and with no voice left the screen toasts that
            // all were heard. A forced player error then gives the error toast.
            idleFor(1100);
            waitForToast("全部听完啦~");
            shadowOf(activity.onLinePlayer.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            waitForToast("播放好像出了点小问题...");
        }
    }

    @Test
    public void likeAndUnlikeTheCurrentVoice() throws Exception {
        backend.logIn("13800000001");
        backend.addVoice("13800000001", "mine");
        try (ActivityController<MainActivity> controller = openHome(1)) {
            MainActivity activity = controller.get();
            activity.findViewById(R.id.like_layout).performClick();
            // Each click toggles the like. waitFor covers the server round trip, and the post that
            // follows checks the server's own record for this phone.
            waitFor("the like", () -> activity.likeBtn.isChecked() && "1".equals(text(card(activity, 0), R.id.liked_num)));
            assertTrue(backend.post("nanmian/api/v1/getAllVoiceDataByPhone", "phoneNum", "13800000001").contains("\"isLike\":1,\"likedNum\":1"));

            activity.findViewById(R.id.like_layout).performClick();
            waitFor("the unlike", () -> !activity.likeBtn.isChecked() && "0".equals(text(card(activity, 0), R.id.liked_num)));
            assertTrue(backend.post("nanmian/api/v1/getAllVoiceDataByPhone", "phoneNum", "13800000001").contains("\"isLike\":0,\"likedNum\":0"));
        }
    }

    @Test
    public void commentsListSendAndClose() throws Exception {
        backend.logIn("13800000001");
        String voice = backend.addVoice("13800000001", "mine");
        // The seeded comment is dated today, so it counts towards the daily limit. With it,
        // 'second' and 'third' make three comments for today, and 'fourth' gets the limit dialog.
        backend.post("nanmian/api/v1/uploadComment", "phoneNum", "13800000001", "comment", "first",
                "voiceId", voice, "uploadTime", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()));
        try (ActivityController<MainActivity> controller = openHome(1)) {
            MainActivity activity = controller.get();
            activity.findViewById(R.id.comment_layout).performClick();
            // Idling gives the comment panel time to show before its count text is read.
            idleFor(500);
            waitFor("the comments", () -> "1条评论".equals(text(activity.getWindow().getDecorView(), R.id.comment_size)));
            EditText input = activity.findViewById(R.id.comment_edittext);
            // An empty input is refused with a toast, which is checked right after the click
            // without waiting.
            activity.findViewById(R.id.send_comment).performClick();
            assertEquals("你还没有输入内容哟~", ShadowToast.getTextOfLatestToast());

            // The input is given focus, as typing into it would.
            shadowOf(activity).setCurrentFocus(input);
            input.setText("second");
            activity.findViewById(R.id.send_comment).performClick();
            waitFor("the new comment", () -> "2条评论".equals(text(activity.getWindow().getDecorView(), R.id.comment_size)));
            assertEquals("2", text(card(activity, 0), R.id.comment_num));
            // The newest comment is listed first, and the voice card's count follows the panel's
            // count.
            assertEquals("second", text(activity.commentRecyclerView.findViewHolderForAdapterPosition(0).itemView, R.id.comment_context));

            input.setText("third");
            activity.findViewById(R.id.send_comment).performClick();
            waitFor("the third comment", () -> "3条评论".equals(text(activity.getWindow().getDecorView(), R.id.comment_size)));
            input.setText("fourth");
            activity.findViewById(R.id.send_comment).performClick();
            waitFor("the dialog", () -> "每天只能评论三次，好好珍惜这三次机会哟~".equals(dialogMessage()));
            ShadowDialog.getLatestDialog().dismiss();

            // Tapping the panel's background hides the panel and resets the count text to zero.
            activity.findViewById(R.id.comment_background_layout).performClick();
            idleFor(500);
            assertEquals(View.GONE, activity.findViewById(R.id.comment_background_layout).getVisibility());
            assertEquals("0条评论", text(activity.getWindow().getDecorView(), R.id.comment_size));
        }
    }

    @Test
    public void anUnknownPhoneOrAServerErrorNeitherLikesNorComments() throws Exception {
        backend.register("13800000002", "secret1");
        backend.addVoice("13800000002", "theirs");
        // This phone was never registered, so the server knows no such user.
        RuntimeEnvironment.getApplication().getSharedPreferences("FentaTo", Context.MODE_PRIVATE).edit()
                .putString("phone", "13800000009").commit();
        try (ActivityController<MainActivity> controller = openHome(1)) {
            MainActivity activity = controller.get();
            activity.findViewById(R.id.like_layout).performClick();
            waitForToast("你的赞好像被我吃了...");
            assertFalse(activity.likeBtn.isChecked());

            activity.findViewById(R.id.comment_layout).performClick();
            idleFor(500);
            ((EditText) activity.findViewById(R.id.comment_edittext)).setText("hello");
            activity.findViewById(R.id.send_comment).performClick();
            waitForToast("好奇怪，找不到你这个用户诶，要不重新注册下...");

            // From here on every request gets a 500. The like then gets the same toast as for an
            // unknown phone, but the comment gets a different one.
            backend.failFromNowOn();
            activity.findViewById(R.id.like_layout).performClick();
            waitForToast("你的赞好像被我吃了...");
            activity.findViewById(R.id.send_comment).performClick();
            waitForToast("评论变成蝴蝶飞走啦...请重试");
        }
    }

    @Test
    public void aReasonForDeniedPermissionsIsShownAndThenTheyAreAskedFor() throws Exception {
        backend.logIn("13800000001");
        // Marking RECORD_AUDIO as needing a rationale makes the screen show its explanation dialog
        // and then start the permission library's activity.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            assertEquals("不给权限咋用啊，小笨蛋", dialogMessage());
            assertEquals(PermissionActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
