/*
 * Base for app tests. freshProcess clears the static state in AppState and AdManager before every
 * test, so no test sees values left by an earlier one. A test calls startApp, then moves between
 * screens with click or open, which take the intent the previous activity started and build the
 * new activity from it. waitFor runs main-looper work until a condition holds. rows lays out a
 * RecyclerView so its children exist. texts, deleteRows and setOnline read or change what the app
 * sees.
 */
package com.renvenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvenia.activity.LessonActivity;
import com.renvenia.activity.MainActivity;
import com.renvenia.activity.RootActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.AdManager;
import app.core.AppState;
import contentserver.ContentServer;

/** Starts each test as a fresh process would, and follows the app from screen to screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    /**
     * Static, so the first startApp starts the server and every later test in the same JVM shares
     * it; it is never stopped here.
     */
    private static ContentServer server;

    @Before
    public void freshProcess() {
        // With database null, AppState.verifyData opens Data.db again instead of reusing a handle
        // from an earlier test.
        AppState.database = null;
        AppState.downloadTasks = null;
        AppState.audioPath = AppState.imagePath = AppState.baseUrl = null;
        // getInstance keeps one AppState object, so its loaded SKU details have to be cleared as
        // well.
        AppState.getInstance().skuDetailsList = null;
        AdManager.disableAds = AdManager.adsRemoved = false;
    }

    /** Launches RootActivity and points the app at the content server stand-in. */
    protected RootActivity startApp() throws IOException {
        if (server == null)
            server = ContentServer.start(new File("stubs/content"));
        RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
        // Assigned after setup returns, so code that runs while RootActivity is being created does
        // not see this address.
        AppState.baseUrl = server.baseUrl();
        return root;
    }

    /** Clicks the view and opens the screen it started, checking its class. */
    protected static <T extends Activity> T click(Activity from, View view, Class<T> expected) {
        view.performClick();
        return open(from, expected);
    }

    protected static <T extends Activity> T open(Activity from, Class<T> expected) {
        // Takes the next intent from the queue of activities started by the given activity. If
        // nothing was started the value is null, and reading its component ends the test with an
        // exception.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Builds the expected activity with that same intent and drives it through setup, as the
        // system would deliver it.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Home, then View Lessons, then the pack at the given position of the pack list. */
    protected static LessonActivity openViewPack(RootActivity root, int position) {
        MainActivity main = click(root, root.findViewById(R.id.view), MainActivity.class);
        ((ExpandableListView) main.findViewById(R.id.elvTest)).performItemClick(null, position, 0);
        return open(main, LessonActivity.class);
    }

    protected static void waitFor(BooleanSupplier condition) {
        // Gives up after 20 seconds of wall-clock time and fails. Each round runs queued
        // main-thread work, checks the condition, then sleeps 20 ms so background threads can
        // progress.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    /** The rows that the list shows, laid out as on a screen. */
    protected static List<View> rows(RecyclerView list) {
        // An exact 1080x4000 size lays out only the rows that fit in 4000 pixels; rows beyond that
        // are never created and are missing from the result.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(list.getChildAt(i));
        return rows;
    }

    protected static String title(View row) {
        return ((TextView) row.findViewById(R.id.textLesson)).getText().toString();
    }

    /** Every text in a view tree, e.g. a dialog's, joined by newlines. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // A view that is both a TextView and a ViewGroup would contribute its own text and then
        // its children's.
        if (view instanceof TextView)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    protected static String texts(Dialog dialog) {
        // Reads from the dialog window's decor view, so title, message, list and custom-layout
        // texts are all included.
        return texts(dialog.getWindow().getDecorView());
    }

    /** Deletes rows from the app's copy of Data.db, as a smaller data file would lack them. */
    protected static void deleteRows(Context context, String table, String where, String... args) {
        // Uses the platform SQLite class on the file the app copied from its assets, so startApp
        // has to run first for the file to exist. try-with-resources closes the handle after the
        // delete.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("Data.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE)) {
            db.delete(table, where, args);
        }
    }

    protected static void setOnline(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Offline means no active network, which makes AppState.isOnline return false; online
        // installs a connected Wi-Fi network info.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }
}
