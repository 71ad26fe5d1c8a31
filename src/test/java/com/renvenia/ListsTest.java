/*
 * Checks the lesson lists the app shows for a type: the grouped pack list, the lessons of one
 * pack, search, favorites and recents. Rows are read back through rows and title from the base
 * test case. Scores, read flags, favorite ids and recent ids are seeded into the "MyLessonsFile"
 * shared preferences before a screen opens, because the screens read them from there on load.
 * Lists that load off the UI thread are awaited by polling until an adapter is attached. The last
 * test saves each screen's instance state, rebuilds the screen after freshProcess, and checks that
 * the shared AppState fields come back.
 */
package com.renvenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvenia.activity.DetailActivity;
import com.renvenia.activity.FavoritesActivity;
import com.renvenia.activity.LessonActivity;
import com.renvenia.activity.MainActivity;
import com.renvenia.activity.RecentActivity;
import com.renvenia.activity.RootActivity;
import com.renvenia.activity.SearchActivity;
import com.renvenia.adapter.LessonArrayAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import app.core.AppState;
import app.core.LessonItem;

public class ListsTest extends AppTestCase {
    /**
     * Collects the titles of the rows currently laid out, in display order, so a whole list can be
     * compared with one assert.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(list))
            titles.add(title(row));
        return titles;
    }

    /**
     * This is the preferences file the screens read, so values written here before a screen opens
     * are what it loads.
     */
    private SharedPreferences prefs(Activity activity) {
        return activity.getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE);
    }

    @Test
    public void packsListShowsEachPackOfTheTypeWithItsCount() throws Exception {
        RootActivity root = startApp();
        MainActivity main = click(root, root.findViewById(R.id.tutor), MainActivity.class);
        assertEquals("Mixer Lessons", ((TextView) main.findViewById(R.id.home_Text)).getText().toString());
        ExpandableListView packs = main.findViewById(R.id.elvTest);
        // The first group starts expanded, so its children take the flat positions right after its
        // header.
        assertTrue(packs.isGroupExpanded(0));
        assertEquals("Group Lessons", texts(packs.getExpandableListAdapter().getGroupView(0, true, null, packs)).trim());
        assertEquals("Listening Skill: Work\n(2 lessons)",
                texts(packs.getExpandableListAdapter().getChildView(0, 1, true, null, packs)).trim());

        // The flat position counts the group header as 0, child 0 as 1 and child 1 as 2, so this
        // click opens the pack checked above: PackID 2 under the same name.
        packs.performItemClick(null, 2, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("PackID", 0));
        assertEquals("Mixer", intent.getStringExtra("Type"));
        assertEquals("Listening Skill: Work", intent.getStringExtra("PackName"));
    }

    @Test
    public void lessonsOfAPackShowTitleCoverScoreReadStateAndDownloadButton() throws Exception {
        RootActivity root = startApp();
        // Saves a score of 3 and a read flag under keys built from View, 1 and 102. Only the
        // second row must pick them up, showing score_progress_3 and a title dimmed to alpha 0.6,
        // while the first row keeps score 0 and full alpha.
        prefs(root).edit().putInt("View-1-102", 3).putBoolean("View-1-102-102", true).apply();
        LessonActivity lessons = openViewPack(root, 1);
        assertEquals("World Talks: Daily Life", ((TextView) lessons.findViewById(R.id.text_lesson)).getText().toString());
        List<View> rows = rows(lessons.findViewById(R.id.rv_packages));
        assertEquals(Arrays.asList("Morning Coffee", "A Rainy Day"), Arrays.asList(title(rows.get(0)), title(rows.get(1))));
        assertEquals("Anna talks about her first cup of the day.",
                ((TextView) rows.get(0).findViewById(R.id.textDesc)).getText().toString());
        // The cover is only checked for being set here; its exact image is not compared.
        assertNotNull(rows.get(0).findViewById(R.id.imageCover).getBackground());
        assertEquals(R.drawable.score_progress_0, drawableOf(rows.get(0), R.id.imageScore));
        assertEquals(R.drawable.score_progress_3, drawableOf(rows.get(1), R.id.imageScore));
        assertEquals(1.0f, rows.get(0).findViewById(R.id.textLesson).getAlpha(), 0);
        assertEquals(0.6f, rows.get(1).findViewById(R.id.textLesson).getAlpha(), 0);
        assertEquals(R.drawable.ic_dowload, drawableOf(rows.get(0), R.id.btnDownload));
    }

    @Test
    public void lessonWithoutACoverAssetShowsTheBackground() throws Exception {
        RootActivity root = startApp();
        LessonActivity lessons = openViewPack(root, 2);
        // The second row of pack 2 has no cover of its own, so the img_background resource must be
        // used.
        View hotel = rows(lessons.findViewById(R.id.rv_packages)).get(1);
        assertEquals("Hotel Check-in", title(hotel));
        assertEquals(R.drawable.img_background, shadowOf(hotel.findViewById(R.id.imageCover).getBackground()).getCreatedFromResId());
    }

    /**
     * Returns the resource id that a row's ImageView drawable was created from, read through the
     * Robolectric shadow.
     */
    private static int drawableOf(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void searchListsEveryLessonOfTheTypeByTitleAndFilters() throws Exception {
        RootActivity root = startApp();
        SearchActivity search = click(root, root.findViewById(R.id.view_search), SearchActivity.class);
        RecyclerView list = search.findViewById(R.id.Lesson);
        // The adapter is attached only after the lessons have loaded off the UI thread.
        waitFor(() -> list.getAdapter() != null);
        // Every lesson of the type, sorted by title. Typing "air" then keeps only the airport
        // lesson: the match ignores case, since that title has "Air", and "A Rainy Day" contains
        // no "air".
        assertEquals(Arrays.asList("A Rainy Day", "At the Airport", "Hotel Check-in", "Morning Coffee"), titles(list));
        ((EditText) search.findViewById(R.id.ddlSearch)).append("air");
        assertEquals(Arrays.asList("At the Airport"), titles(list));
    }

    @Test
    public void filterMatchesTitleThenDescriptionIgnoringCaseAndEmptyRestoresAll() {
        // Titles and descriptions overlap on purpose, so each query below hits a known mix of
        // fields.
        List<LessonItem> items = new ArrayList<>(Arrays.asList(
                new LessonItem("1", "Morning Coffee", "Anna and her cup", "", "a/1.mp3", "a/1.png", "c1", "View", "k1"),
                new LessonItem("2", "A Rainy Day", "Tom and his coffee", "", "a/2.mp3", "a/2.png", "c2", "View", "k2"),
                new LessonItem("3", "At the Airport", "A traveller", "", "a/3.mp3", "a/3.png", "c3", "View", "k3")));
        LessonArrayAdapter adapter = new LessonArrayAdapter(Robolectric.buildActivity(Activity.class).get(), R.layout.item_lesson, items);
        // "COFFEE" matches the first title and the second description, giving 2; "traveller"
        // matches only the third description, giving 1.
        adapter.filter("COFFEE");
        assertEquals(2, adapter.getItemCount());
        adapter.filter("traveller");
        assertEquals(1, adapter.getItemCount());
        adapter.filter("nothing like it");
        assertEquals(0, adapter.getItemCount());
        // An empty query brings back the full list instead of matching nothing.
        adapter.filter("");
        assertEquals(3, adapter.getItemCount());
    }

    @Test
    public void favoritesListTheTypesFavoriteLessons() throws Exception {
        RootActivity root = startApp();
        // Stores favorites under the Mixer key, but 101 is the View lesson used elsewhere, so only
        // 203 may appear in this type's favorites.
        prefs(root).edit().putStringSet("Mixer-Favorites", new HashSet<>(Arrays.asList("203", "101"))).apply();
        FavoritesActivity favorites = click(root, root.findViewById(R.id.tutor_fav), FavoritesActivity.class);
        RecyclerView list = favorites.findViewById(R.id.rv_packages);
        waitFor(() -> list.getAdapter() != null);
        // The query box filters favorites as well; "coffee" matches none of them.
        assertEquals(Arrays.asList("A Job Interview"), titles(list));
        ((EditText) favorites.findViewById(R.id.edit_query)).setText("coffee");
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void recentListsNewestFirstAndClearForgetsThem() throws Exception {
        RootActivity root = startApp();
        // Stored ids are ";"-separated with a leading empty entry that must be skipped. The list
        // shows them newest first, so the stored order 101, 104, 103 appears as 103, 104, 101.
        prefs(root).edit().putString("View-Recents", ";101;104;103").apply();
        RecentActivity recent = click(root, root.findViewById(R.id.view_rec), RecentActivity.class);
        RecyclerView list = recent.findViewById(R.id.Lesson);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(Arrays.asList("At the Airport", "Hotel Check-in", "Morning Coffee"), titles(list));
        ((EditText) recent.findViewById(R.id.ddlSearch)).append("HOTEL");
        assertEquals(Arrays.asList("Hotel Check-in"), titles(list));

        // Clearing must also erase the stored ids, which is why a newly opened recent screen is
        // still empty.
        recent.clearData(null);
        assertEquals(0, list.getAdapter().getItemCount());
        RecentActivity again = click(root, root.findViewById(R.id.view_rec), RecentActivity.class);
        RecyclerView list2 = again.findViewById(R.id.Lesson);
        waitFor(() -> list2.getAdapter() != null);
        assertEquals(0, list2.getAdapter().getItemCount());
    }

    @Test
    public void listsOfATypeWithoutLessonsShowNothingAndCloseTheirDialog() throws Exception {
        RootActivity root = startApp();
        // After deleteRows on the lesson table, the favorite and recent ids saved below match
        // nothing, so each list must end empty.
        deleteRows(root, "lesson", null);
        prefs(root).edit().putStringSet("View-Favorites", new HashSet<>(Arrays.asList("101"))).putString("View-Recents", "101").apply();
        MainActivity main = click(root, root.findViewById(R.id.view), MainActivity.class);
        assertEquals(0, ((ExpandableListView) main.findViewById(R.id.elvTest)).getExpandableListAdapter().getChildrenCount(0));
        assertEmpty(click(root, root.findViewById(R.id.view_fav), FavoritesActivity.class).findViewById(R.id.rv_packages));
        assertEmpty(click(root, root.findViewById(R.id.view_rec), RecentActivity.class).findViewById(R.id.Lesson));
        assertEmpty(click(root, root.findViewById(R.id.view_search), SearchActivity.class).findViewById(R.id.Lesson));
    }

    /**
     * Also waits for the latest dialog to be dismissed, so the count is read only after the screen
     * has finished loading.
     */
    private static void assertEmpty(RecyclerView list) {
        waitFor(() -> list.getAdapter() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void screensRestoreTheAppStateAfterTheProcessWasRecreated() throws Exception {
        RootActivity root = startApp();
        // Values from the normal start-up, compared against after each screen is rebuilt.
        String audioPath = AppState.audioPath, baseUrl = AppState.baseUrl;
        Class<?>[] screens = {MainActivity.class, LessonActivity.class, SearchActivity.class,
                FavoritesActivity.class, RecentActivity.class, DetailActivity.class};
        for (Class<?> screen : screens) {
            // One intent carries every extra any of the six screens reads, so each screen can be
            // built in the same loop.
            Intent intent = new Intent().putExtra("Type", "View").putExtra("PackID", 1).putExtra("ID", "101")
                    .putExtra("Content", "<p>Hi</p>").putExtra("KeyStore", "View-1-101")
                    .putExtra("AudioSrc", baseUrl + "/Data/EnglishListening(WorldTalks)/lesson101.mp3")
                    .putExtra("ImageSrc", baseUrl + "/Data/EnglishListening(WorldTalks)/image101.png");
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup();
            waitForList(controller.get());
            Bundle state = new Bundle();
            // The screen is rebuilt from this bundle after freshProcess, so the AppState fields
            // must come back through the saved state.
            controller.saveInstanceState(state);
            freshProcess();
            waitForList(Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup(state).get());
            // Each message names the screen, so a failure points at the one that did not restore.
            assertEquals(screen.getSimpleName(), audioPath, AppState.audioPath);
            assertEquals(screen.getSimpleName(), audioPath, AppState.imagePath);
            assertEquals(screen.getSimpleName(), baseUrl, AppState.baseUrl);
            assertNotNull(screen.getSimpleName(), AppState.database);
        }
    }

    /** Waits for the screen's list, which loads off the UI thread. */
    private static void waitForList(Activity screen) {
        // Screens use one of these three list ids; an id the screen lacks gives null and is
        // skipped.
        for (int id : new int[]{R.id.Lesson, R.id.rv_packages, R.id.list_quiz2}) {
            View list = screen.findViewById(id);
            if (list instanceof RecyclerView)
                waitFor(() -> ((RecyclerView) list).getAdapter() != null);
            else if (list != null)
                waitFor(() -> ((ListView) list).getAdapter() != null);
        }
    }
}
