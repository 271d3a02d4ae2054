/*
 * Robolectric tests for the profile screen and the screens it links to: the liked and own voice
 * lists with their player, today's share card and the app-info page. Each test sets up data
 * through the Backend rule, then reaches each screen the way a user does. It clicks an entry,
 * takes the Intent that Robolectric recorded as the next started activity, and builds that
 * activity from it. Asynchronous results are polled with waitFor or waitForToast rather than
 * assumed to be ready at once.
 */
package com.fentato.saber.fentato.infopage;

import static com.fentato.saber.fentato.Backend.waitFor;
import static com.fentato.saber.fentato.Backend.waitForToast;
import static com.fentato.saber.fentato.homepage.MainActivityTest.dialogMessage;
import static com.fentato.saber.fentato.homepage.MainActivityTest.idleFor;
import static com.fentato.saber.fentato.homepage.MainActivityTest.playable;
import static com.fentato.saber.fentato.homepage.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.fentato.saber.fentato.Backend;
import com.fentato.saber.fentato.R;
import com.fentato.saber.fentato.homepage.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class InfopageTest {

    @Rule
    public Backend backend = new Backend();

    /** Opens the profile from home's info text, as a person does. */
    private static ProfileActivity openProfile() {
        // setup() drives the home activity through create, start and resume, so its views and
        // click listeners exist before the info text is clicked.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.info_text).performClick();
        // getNextStartedActivity consumes the Intent the click recorded, so the profile is built
        // with exactly the extras home put into it.
        return Robolectric.buildActivity(ProfileActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** Taps an entry of the screen and opens the screen it starts. */
    private static <T extends Activity> T open(Activity from, int entry, Class<T> type) {
        from.findViewById(entry).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Checking the target class first makes a miswired entry fail here with a clear message,
        // not later with a ClassCastException.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String screenText(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void theProfileShowsAndSavesNameAndIntro() throws Exception {
        backend.logIn("13800000001");
        backend.post("nanmian/api/v1/changeUserNameAndIntro", "phoneNum", "13800000001", "userName", "Ann", "userIntro", "hi");
        ProfileActivity profile = openProfile();
        // The profile fills its fields after a server reply, so the test polls for the saved name
        // before it reads the intro.
        waitFor("the user", () -> "Ann".equals(screenText(profile, R.id.user_name)));
        assertEquals("hi", screenText(profile, R.id.user_intro));

        ((EditText) profile.findViewById(R.id.user_name)).setText("Bea");
        ((EditText) profile.findViewById(R.id.user_intro)).setText("hello");
        profile.findViewById(R.id.save).performClick();
        waitForToast("保存成功！");
        // Reading the user back through getUser proves the save reached the server, not just that
        // the toast appeared.
        assertEquals("{\"userName\":\"Bea\",\"userIntro\":\"hello\"}", backend.post("nanmian/api/v1/getUser", "phoneNum", "13800000001"));

        // The same list activity serves both entries, and its type field tells them apart: 0 for
        // liked voices, 1 for the user's own voices.
        assertEquals(0, open(profile, R.id.liked_voices, VoiceListActivity.class).type);
        assertEquals(1, open(profile, R.id.my_voices, VoiceListActivity.class).type);
        open(profile, R.id.today_share, TodayShareActivity.class);
        open(profile, R.id.about, InfoActivity.class);
    }

    @Test
    public void noLoginShowsTheDialogAndAnEmptyListToasts() throws Exception {
        openProfile();
        // With nobody logged in, opening the profile raises the dialog straight away, before any
        // list is touched.
        assertEquals("登录信息异常，请重新登录下", dialogMessage());
        backend.logIn("13800000001");
        // After logging in, the liked list has nothing to show, so the empty-data toast is
        // expected instead of rows.
        open(openProfile(), R.id.liked_voices, VoiceListActivity.class);
        waitForToast("当前还没有数据呀");
    }

    @Test
    public void voiceListsPlayTheNextOrLoopTheSame() throws Exception {
        backend.logIn("13800000001");
        backend.register("13800000002", "secret1");
        String theirs = backend.addVoice("13800000002", "theirs");
        // User 1 likes the other user's voice, so the liked list below should hold exactly that
        // one entry.
        backend.post("nanmian/api/v1/changeLikedNumByPhone", "id", theirs, "type", "1", "phoneNum", "13800000001");
        String one = backend.addVoice("13800000001", "one");
        String two = backend.addVoice("13800000001", "two");
        // Only the user's own two voices are made playable, because only the own-voices list is
        // played in this test.
        playable("http://media.voiceapp.example/voice/" + one + ".mp3");
        playable("http://media.voiceapp.example/voice/" + two + ".mp3");
        ProfileActivity profile = openProfile();

        VoiceListActivity liked = open(profile, R.id.liked_voices, VoiceListActivity.class);
        waitFor("the liked list", () -> liked.voiceList.findViewHolderForAdapterPosition(0) != null);
        assertEquals("theirs", text(liked.voiceList.findViewHolderForAdapterPosition(0).itemView, R.id.item_title));
        assertEquals(1, liked.voiceListAdapter.getItemCount());

        VoiceListActivity mine = open(profile, R.id.my_voices, VoiceListActivity.class);
        // Waiting for position 1 makes sure both rows are bound before their views are captured.
        waitFor("my list", () -> mine.voiceList.findViewHolderForAdapterPosition(1) != null);
        View first = mine.voiceList.findViewHolderForAdapterPosition(0).itemView;
        View second = mine.voiceList.findViewHolderForAdapterPosition(1).itemView;
        // The voice added last, "two", comes first, so the list is ordered newest first.
        assertEquals("two", text(first, R.id.item_title));
        first.findViewById(R.id.item_image).performClick();
        // Idling 100 ms lets the player prepare before the test checks that it is playing and that
        // the row shows the pause icon.
        idleFor(100);
        assertTrue(mine.onLinePlayer.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.pause_white, shadowOf(((ImageView) first.findViewById(R.id.item_play)).getDrawable()).getCreatedFromResId());
        // A second tap on the playing row pauses it, and a third tap resumes it, without moving to
        // another row.
        first.findViewById(R.id.item_image).performClick();
        assertFalse(mine.onLinePlayer.mediaPlayer.isPlaying());
        first.findViewById(R.id.item_image).performClick();
        assertTrue(mine.onLinePlayer.mediaPlayer.isPlaying());

        // Idling 1000 ms lets the first voice end, so the list advances to position 1, the voice
        // "one", and keeps playing.
        idleFor(1000);
        assertEquals(1, (int) mine.playingMap.get(mine.PLAYING_NOW));
        assertTrue(mine.onLinePlayer.mediaPlayer.isPlaying());
        // In loop mode, another 1000 ms leaves PLAYING_NOW at 1, so the same voice restarts
        // instead of the list moving on.
        mine.findViewById(R.id.cycle_text).performClick();
        assertEquals("结束循环", screenText(mine, R.id.cycle_text));
        idleFor(1000);
        assertEquals(1, (int) mine.playingMap.get(mine.PLAYING_NOW));
        assertTrue(mine.onLinePlayer.mediaPlayer.isPlaying());
        mine.findViewById(R.id.cycle_text).performClick();
        assertEquals("单曲循环", screenText(mine, R.id.cycle_text));
        // The lambda cannot throw the checked exception from post, so it is wrapped in an
        // AssertionError. The poll ends once the server reports listenedNum 1 for "one".
        waitFor("two listens of one", () -> {
            try {
                return backend.post("nanmian/api/v1/getAllVoiceDataByPhone", "phoneNum", "13800000001")
                        .contains("\"title\":\"one\",\"isLike\":0,\"likedNum\":0,\"listenedNum\":1");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        first.findViewById(R.id.item_image).performClick();
        idleFor(100);
        first.findViewById(R.id.item_image).performClick();
        // The paused player is captured before another row is tapped. Switching rows must release
        // it, which the shadow reports as state END.
        MediaPlayer paused = mine.onLinePlayer.mediaPlayer;
        second.findViewById(R.id.item_image).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());
    }

    @Test
    public void todaysCardSavesAndShares() throws Exception {
        backend.logIn("13800000001");
        backend.addVoice("13800000001", "mine");
        TodayShareActivity share = open(openProfile(), R.id.today_share, TodayShareActivity.class);
        waitFor("the card", () -> "mine".equals(screenText(share, R.id.today_share_text)));
        Date today = new Date();
        // The card's day and month are compared with today's date in Locale.US. For a January date
        // the month reads "JAN.": upper-cased, with a dot added.
        assertEquals(new SimpleDateFormat("dd", Locale.US).format(today), screenText(share, R.id.day));
        assertEquals(new SimpleDateFormat("MMM", Locale.US).format(today).toUpperCase() + ".", screenText(share, R.id.month_english));

        File card = new File(Environment.getExternalStorageDirectory(), "todayShare.jpg");
        share.findViewById(R.id.download).performClick();
        assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
        // A non-empty file at the external-storage root shows the card was really written, not
        // only that the toast was shown.
        assertTrue(card.length() > 0);

        share.findViewById(R.id.share).performClick();
        assertEquals(View.VISIBLE, share.findViewById(R.id.share_layout).getVisibility());
        // While the share panel is open, back hides the panel instead of finishing the screen; 500
        // ms of idling lets the hide finish.
        share.onBackPressed();
        idleFor(500);
        assertEquals(View.GONE, share.findViewById(R.id.share_layout).getVisibility());
        assertFalse(share.isFinishing());

        share.findViewById(R.id.share).performClick();
        share.findViewById(R.id.share_wechat).performClick();
        // The share call wraps an ACTION_SEND in a chooser titled with the platform, so the inner
        // Intent carries the text and the image.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals("Wechat", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("在嘈杂世界里，认真说话。", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("/sdcard/todayShare.jpg", sent.getParcelableExtra(Intent.EXTRA_STREAM).toString().substring(7));

        idleFor(500);
        // Turning the card's path into a directory makes the next save fail. After that failure,
        // the share button no longer opens the panel.
        card.delete();
        card.mkdir();
        share.findViewById(R.id.download).performClick();
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
        share.findViewById(R.id.share).performClick();
        assertEquals(View.GONE, share.findViewById(R.id.share_layout).getVisibility());
    }

    @Test
    public void withNoVoiceTheDialogClosesTodaysShare() throws Exception {
        backend.logIn("13800000001");
        TodayShareActivity share = open(openProfile(), R.id.today_share, TodayShareActivity.class);
        // With no uploaded voice, the screen shows the dialog. Pressing its negative button, then
        // idling 10 ms, finishes the activity.
        waitFor("the dialog", () -> "你好像还没有上传过声音呀，先去上传再来这里吧~".equals(dialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(10);
        assertTrue(share.isFinishing());
    }

    @Test
    public void appInfoShowsTheVersionAndChecksForAnUpdate() throws Exception {
        backend.logIn("13800000001");
        InfoActivity info = open(openProfile(), R.id.about, InfoActivity.class);
        assertEquals("当前版本为 1.0", screenText(info, R.id.appversion_text));
        info.findViewById(R.id.check_update_layout).performClick();
        // No assertion follows: the test passes as long as the update check and 100 ms of idling
        // throw nothing.
        idleFor(100);
    }
}
