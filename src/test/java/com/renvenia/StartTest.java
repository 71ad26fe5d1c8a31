/*
 * Robolectric tests of the home screen, started through startApp. One test checks that six buttons
 * are visible and that the "English Listening" text is shown. The other clicks each button, reads
 * the intent it started, and checks the target activity and its "Type" extra. It then finds
 * Settings by content description and checks that it opens SettingActivity.
 */
package com.renvenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.renvenia.activity.FavoritesActivity;
import com.renvenia.activity.MainActivity;
import com.renvenia.activity.RecentActivity;
import com.renvenia.activity.RootActivity;
import com.renvenia.activity.SearchActivity;
import com.renvenia.activity.SettingActivity;

import org.junit.Test;

import java.util.ArrayList;

public class StartTest extends AppTestCase {
    @Test
    public void homeScreenShowsItsButtons() throws Exception {
        RootActivity root = startApp();
        for (int id : new int[]{R.id.view, R.id.tutor, R.id.view_rec, R.id.view_fav, R.id.tutor_fav, R.id.view_search})
            assertEquals(View.VISIBLE, root.findViewById(id).getVisibility());
        assertTrue(texts(root.getWindow().getDecorView()).contains("English Listening"));
    }

    @Test
    public void eachHomeButtonOpensItsScreenWithItsType() throws Exception {
        RootActivity root = startApp();
        // Each row holds a button id, the activity it should start and the "Type" extra it should
        // pass, so several buttons share one activity and differ only by type.
        Object[][] buttons = {{R.id.view, MainActivity.class, "View"}, {R.id.tutor, MainActivity.class, "Mixer"},
                {R.id.view_rec, RecentActivity.class, "View"}, {R.id.view_fav, FavoritesActivity.class, "View"},
                {R.id.tutor_fav, FavoritesActivity.class, "Mixer"}, {R.id.view_search, SearchActivity.class, "View"}};
        for (Object[] button : buttons) {
            root.findViewById((int) button[0]).performClick();
            // getNextStartedActivity removes the intent from the queue, so each click is checked
            // against its own intent rather than an earlier one.
            Intent intent = shadowOf(root).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), intent.getComponent().getClassName());
            assertEquals(button[2], intent.getStringExtra("Type"));
        }
        ArrayList<View> settings = new ArrayList<>();
        // Settings is found by its content description, not by id, and get(0) throws if no such
        // view exists.
        root.getWindow().getDecorView().findViewsWithText(settings, "Settings", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        settings.get(0).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
    }
}
