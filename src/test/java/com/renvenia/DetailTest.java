/*
 * Robolectric tests of the lesson detail screen. Each one reaches the screen from a fresh start
 * through Home, View Lessons, a pack and its first lesson row. They check what the screen shows
 * and what it saves in the MyLessonsFile preferences: recents, read marks, favourites, speed and
 * the quiz rating. They also check the choice between streaming the audio and playing a downloaded
 * file, the player controls, the tabs, and both quizzes with their scoring. The player is read
 * from DetailActivity's private field by reflection. The lessons screen is resumed by hand so its
 * rows can be checked against what detail saved.
 */
package com.renvenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.renvenia.activity.DetailActivity;
import com.renvenia.activity.LessonActivity;
import com.renvenia.activity.RootActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import app.core.AppState;

public class DetailTest extends AppTestCase {
    /**
     * Kept from the last openFirstLesson, so a test can resume the lessons screen after working in
     * detail.
     */
    private LessonActivity lessons;
    private DetailActivity detail;

    /** Home, View Lessons, first pack, then a tap on the first lesson row. */
    private DetailActivity openFirstLesson(RootActivity root) {
        lessons = openViewPack(root, 1);
        // Row 0 of the laid-out lesson list; if clicking it starts any activity other than
        // DetailActivity, open fails the test.
        detail = click(lessons, rows(lessons.findViewById(R.id.rv_packages)).get(0), DetailActivity.class);
        ListView quiz1 = detail.findViewById(R.id.list_quiz1), quiz2 = detail.findViewById(R.id.list_quiz2);
        // Loading counts as done when both quiz lists have adapters, the script has been loaded
        // into the WebView, and the latest dialog exists but is no longer showing.
        waitFor(() -> quiz1.getAdapter() != null && quiz2.getAdapter() != null
                && shadowOf((WebView) detail.findViewById(R.id.script_view)).getLastLoadDataWithBaseURL() != null
                && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        return detail;
    }

    private <T extends View> T view(int id) {
        return detail.findViewById(id);
    }

    private int image(int id) {
        // Compares drawables by the resource id they were created from, so assertions can use
        // R.drawable values instead of pixels.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private SharedPreferences prefs() {
        return detail.getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE);
    }

    /**
     * Renaming DetailActivity's player field breaks every test that calls this.
     */
    private ExoPlayer player() throws Exception {
        Field field = DetailActivity.class.getDeclaredField("player");
        field.setAccessible(true);
        return (ExoPlayer) field.get(detail);
    }

    @Test
    public void openingALessonShowsItAndMarksItRecentAndRead() throws Exception {
        openFirstLesson(startApp());
        assertEquals("Morning Coffee", ((TextView) view(R.id.text_name_detail)).getText().toString());
        assertEquals("Anna talks about her first cup of the day.", ((TextView) view(R.id.text_desc_detail)).getText().toString());
        assertTrue(shadowOf((WebView) view(R.id.script_view)).getLastLoadDataWithBaseURL().data
                .contains("Every morning I drink a cup of coffee."));
        waitFor(() -> view(R.id.image_detail_cover).getBackground() != null);
        assertEquals(R.drawable.btn_heart, image(R.id.btn_favorites));
        // Recents is a ;-separated string, and opening a lesson must put its id 101 at the end.
        assertTrue(prefs().getString("View-Recents", "").endsWith(";101"));
        // The read flag has to be written as soon as the lesson opens, before any quiz is
        // finished.
        assertTrue(prefs().getBoolean("View-1-101-101", false));

        // Calls onResume directly, as coming back from detail would, so the lessons screen reads
        // the saved state again.
        lessons.onResume();
        View row = rows(lessons.findViewById(R.id.rv_packages)).get(0);
        // A read lesson's title is shown at alpha 0.6; a delta of 0 demands that exact value.
        assertEquals(0.6f, row.findViewById(R.id.textLesson).getAlpha(), 0);
    }

    /** Waits for the player, letting the clock that its playback thread runs by move on. */
    private void waitUntilReady() {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                // Reflection exceptions become assertion errors, because a BooleanSupplier cannot
                // throw checked exceptions.
                return player().getPlaybackState() == Player.STATE_READY;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void listenStreamsWhenOnlineAndPlaysTheDownloadedFile() throws Exception {
        RootActivity root = startApp();
        openFirstLesson(root);
        // Online, with no downloaded file, the media item is the server URL of the lesson's audio
        // under baseUrl.
        assertEquals(AppState.baseUrl + "/Data/EnglishListening(WorldTalks)/lesson101.mp3",
                player().getCurrentMediaItem().localConfiguration.uri.toString());
        // The pause icon shows that playback started without a click.
        assertEquals(R.drawable.btn_pause, image(R.id.btn_play));
        waitUntilReady();
        // Clicking play while the audio is playing pauses it, so playWhenReady becomes false.
        view(R.id.btn_play).performClick();
        assertFalse(player().getPlayWhenReady());

        // Copies the audio into AppState.audioPath, which is filled by the time detail has opened
        // once, so the next opening finds it there.
        File local = new File(AppState.audioPath, "lesson101.mp3");
        local.getParentFile().mkdirs();
        Files.copy(new File("stubs/content/Data/EnglishListening(WorldTalks)/lesson101.mp3").toPath(), local.toPath());
        setOnline(false);
        openFirstLesson(root);
        assertEquals("file://" + local.getAbsolutePath(), player().getCurrentMediaItem().localConfiguration.uri.toString());
        waitUntilReady();
        ExoPlayer player = player();
        SeekBar seekBar = view(R.id.seekbar);
        // For a 10000 ms track, progress 50 must seek to AppState.seekPosition(50, 10000) = 5000
        // ms, within 50 ms.
        seekBar.setProgress(50);
        // Setting progress from code does not call onStopTrackingTouch, so the call is made here
        // to complete the drag.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(AppState.seekPosition(50, (int) player.getDuration()), player.getCurrentPosition(), 50);
        assertTrue(player.getCurrentPosition() > 0);

        // The loop button must turn selected and set the player to repeat the current item.
        view(R.id.btn_loop).performClick();
        assertTrue(view(R.id.btn_loop).isSelected());
        assertEquals(Player.REPEAT_MODE_ONE, player.getRepeatMode());
    }

    @Test
    public void offlineWithoutADownloadToastsNoConnection() throws Exception {
        RootActivity root = startApp();
        // Going offline before the lesson opens, with nothing downloaded, leaves no way to get the
        // audio.
        setOnline(false);
        openFirstLesson(root);
        assertEquals("No internet connectivity detected. Please reconnect and try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speedStepsByATenthWithinItsBoundsAndIsKept() throws Exception {
        RootActivity root = startApp();
        openFirstLesson(root);
        // Speed steps by 0.1: 1.0 up gives 1.1, and two steps down then give 0.9.
        view(R.id.btn_speed_up).performClick();
        assertEquals("1.1x", ((TextView) view(R.id.txt_speed)).getText().toString());
        view(R.id.btn_speed_down).performClick();
        view(R.id.btn_speed_down).performClick();
        assertEquals("0.9x", ((TextView) view(R.id.txt_speed)).getText().toString());
        // The new speed must reach both the player and the AudioSpeed preference.
        assertEquals(0.9f, player().getPlaybackParameters().speed, 0.001);
        assertEquals(0.9f, prefs().getFloat("AudioSpeed", 0), 0.001);

        // Stores 2.0 before the next opening so the screen starts at its upper bound; one more
        // step up has to leave it at 2.0x.
        prefs().edit().putFloat("AudioSpeed", 2.0f).apply();
        openFirstLesson(root);
        view(R.id.btn_speed_up).performClick();
        assertEquals("2.0x", ((TextView) view(R.id.txt_speed)).getText().toString());
        // Likewise 0.3 is the lower bound, and a step down from it still shows 0.3x.
        prefs().edit().putFloat("AudioSpeed", 0.3f).apply();
        openFirstLesson(root);
        view(R.id.btn_speed_down).performClick();
        assertEquals("0.3x", ((TextView) view(R.id.txt_speed)).getText().toString());
    }

    @Test
    public void heartTogglesTheLessonInTheTypesFavorites() throws Exception {
        openFirstLesson(startApp());
        view(R.id.btn_favorites).performClick();
        assertEquals(R.drawable.btn_heart_pressed, image(R.id.btn_favorites));
        // Favourites are a string set of lesson ids under View-Favorites; the second click has to
        // remove 101 again.
        assertTrue(prefs().getStringSet("View-Favorites", null).contains("101"));
        view(R.id.btn_favorites).performClick();
        assertEquals(R.drawable.btn_heart, image(R.id.btn_favorites));
        assertFalse(prefs().getStringSet("View-Favorites", null).contains("101"));
    }

    @Test
    public void heartChangesReachThePreferencesFileThatTheNextStartReads() throws Exception {
        openFirstLesson(startApp());
        // The preferences XML on disk, the file a later start would read. Checking its text proves
        // the change was written out and is not only held in memory.
        File file = new File(detail.getDataDir(), "shared_prefs/MyLessonsFile.xml");
        view(R.id.btn_favorites).performClick();
        // Polls because the write may reach the disk after the click returns, as with apply.
        waitFor(() -> read(file).contains("<string>101</string>"));
        view(R.id.btn_favorites).performClick();
        waitFor(() -> !read(file).contains("<string>101</string>"));
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing or unreadable file reads as empty, so waitFor keeps polling instead of
            // failing.
            return "";
        }
    }

    @Test
    public void tabsShowTheirPanel() throws Exception {
        openFirstLesson(startApp());
        LinearLayout tabs = view(R.id.layout_tab);
        int[] panels = {R.id.linearlayout_tab_1, R.id.linearlayout_tab_2, R.id.linearlayout_tab_3};
        int[] images = {R.drawable.tab1, R.drawable.tab2, R.drawable.tab3};
        // Counts down from 3, so the first click is on a tab other than the first.
        for (int tab = 3; tab >= 1; tab--) {
            // Each tab is found by its tag, which is the tab number as a string.
            tabs.findViewWithTag(String.valueOf(tab)).performClick();
            for (int i = 0; i < 3; i++)
                assertEquals(i == tab - 1 ? View.VISIBLE : View.INVISIBLE, view(panels[i]).getVisibility());
            // The tab strip's background has to switch to the image for the chosen tab.
            assertEquals(images[tab - 1], shadowOf(tabs.getBackground()).getCreatedFromResId());
        }
    }

    private void answerQuiz1(int question, String answer) {
        ListView quiz1 = view(R.id.list_quiz1);
        // Opens the choice dialog for that question, read afterwards as the latest dialog.
        quiz1.performItemClick(null, question, 0);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks the choice whose text equals answer; if none matches, nothing is clicked and the
        // question stays unanswered.
        for (int i = 0; i < choices.getCount(); i++) {
            if (choices.getItemAtPosition(i).toString().equals(answer))
                choices.performItemClick(null, i, 0);
        }
        // A condition that is already true just idles the main looper once, so work posted by the
        // click runs.
        waitFor(() -> true);
    }

    private View quiz2Row(int question) {
        ListView quiz2 = view(R.id.list_quiz2);
        // Builds a new row view for the question from the adapter instead of using a child on
        // screen. The tests rely on clicks in such a row changing the answers the screen scores.
        return quiz2.getAdapter().getView(question, null, quiz2);
    }

    @Test
    public void quizzesFillTheBlankAndToggleAnswers() throws Exception {
        openFirstLesson(startApp());
        ListView quiz1 = view(R.id.list_quiz1);
        quiz1.performItemClick(null, 0, 0);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Choices are listed in their given order: coffee at 0 and milk at 1.
        assertEquals("coffee", choices.getItemAtPosition(0).toString());
        assertEquals("milk", choices.getItemAtPosition(1).toString());
        choices.performItemClick(null, 1, 0);
        waitFor(() -> true);
        // The row text has to show the chosen word in place of the blank.
        String shown = texts(quiz1.getAdapter().getView(0, null, quiz1));
        assertTrue(shown, shown.startsWith("Every morning I drink a cup of milk."));

        View twoAnswers = quiz2Row(0), fourAnswers = quiz2Row(1);
        // A question with two answers hides choices C and D as GONE; the one with four shows D.
        assertEquals(View.GONE, twoAnswers.findViewById(R.id.layout_c).getVisibility());
        assertEquals(View.GONE, twoAnswers.findViewById(R.id.layout_d).getVisibility());
        assertEquals(View.VISIBLE, fourAnswers.findViewById(R.id.layout_d).getVisibility());
        Button a = fourAnswers.findViewById(R.id.quiz_btn_a);
        assertEquals("To the station", a.getText().toString());
        // Choice buttons toggle: a second click clears the selection.
        a.performClick();
        assertTrue(a.isSelected());
        a.performClick();
        assertFalse(a.isSelected());
    }

    @Test
    public void finishingScoresStoresTheRatingAndTheListShowsIt() throws Exception {
        openFirstLesson(startApp());
        // These answers get both quiz1 questions right, and B and A get the two quiz2 questions
        // right, giving full marks.
        answerQuiz1(0, "coffee");
        answerQuiz1(1, "milk");
        quiz2Row(0).findViewById(R.id.quiz_btn_b).performClick();
        quiz2Row(1).findViewById(R.id.quiz_btn_a).performClick();
        view(R.id.btn_finish_test).performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String result = texts(dialog);
        assertTrue(result, result.contains("QUIZ1: 2/2") && result.contains("QUIZ2: 2/2"));
        assertNotNull(dialog.findViewById(R.id.score_view));
        // Four right answers out of four store a rating of 5 under View-1-101.
        assertEquals(5, prefs().getInt("View-1-101", -1));
        assertFalse(view(R.id.btn_finish_test).isEnabled());
        dialog.findViewById(R.id.score_close).performClick();
        assertFalse(dialog.isShowing());

        lessons.onResume();
        View row = rows(lessons.findViewById(R.id.rv_packages)).get(0);
        // The lesson row shows the score image that matches rating 5.
        assertEquals(R.drawable.score_progress_5, shadowOf(((ImageView) row.findViewById(R.id.imageScore)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void lessonWithoutQuestionsOpensAndFinishesWithNoneRight() throws Exception {
        RootActivity root = startApp();
        // Removes every question and answer of lesson 101 from the app's database copy before the
        // lesson opens.
        for (String table : new String[]{"quiz1", "answer1", "quiz2", "answer2"})
            deleteRows(root, table, "lesson_id = ?", "101");
        openFirstLesson(root);
        assertEquals(0, ((ListView) view(R.id.list_quiz1)).getAdapter().getCount());
        view(R.id.btn_finish_test).performClick();
        String result = texts(ShadowDialog.getLatestDialog());
        // With no questions, both counts read 0/0 and finishing still works.
        assertTrue(result, result.contains("QUIZ1: 0/0") && result.contains("QUIZ2: 0/0"));
    }

    @Test
    public void scoringNeedsTheExactAnswerAndTheExactSetOfChoices() throws Exception {
        openFirstLesson(startApp());
        // milk is wrong for question 0 and question 1 is left unanswered, so quiz1 scores 0/2. In
        // quiz2, B alone is right for the first question, but A plus B is not the exact set for
        // the second, so quiz2 scores 1/2.
        answerQuiz1(0, "milk");
        quiz2Row(0).findViewById(R.id.quiz_btn_b).performClick();
        View four = quiz2Row(1);
        four.findViewById(R.id.quiz_btn_a).performClick();
        four.findViewById(R.id.quiz_btn_b).performClick();
        view(R.id.btn_finish_test).performClick();

        String result = texts(ShadowDialog.getLatestDialog());
        assertTrue(result, result.contains("QUIZ1: 0/2") && result.contains("QUIZ2: 1/2"));
        // One right answer in four stores a rating of 1, compared with 5 for four in four in the
        // test above.
        assertEquals(1, prefs().getInt("View-1-101", -1));
        ListView quiz1 = view(R.id.list_quiz1);
        View marked = quiz1.getAdapter().getView(0, null, quiz1);
        // After finishing, the wrong quiz1 answer is marked with btn_false.
        assertEquals(R.drawable.btn_false, shadowOf(((ImageView) marked.findViewById(R.id.img_true1)).getDrawable()).getCreatedFromResId());
        View right = quiz2Row(0);
        assertEquals(R.drawable.btn_checked, shadowOf(((ImageView) right.findViewById(R.id.img_true_b)).getDrawable()).getCreatedFromResId());
        // Choice A, left unselected in this row, shows no mark.
        assertEquals(View.INVISIBLE, right.findViewById(R.id.img_true_a).getVisibility());
        // B was selected on the four-answer question but the set as a whole was wrong, so B is
        // marked btn_false.
        assertEquals(R.drawable.btn_false, shadowOf(((ImageView) quiz2Row(1).findViewById(R.id.img_true_b)).getDrawable()).getCreatedFromResId());
    }
}
