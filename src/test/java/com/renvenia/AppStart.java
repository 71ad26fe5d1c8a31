/*
 * A single Robolectric test that boots the app, renders its first screen at 1080x1920 and reports
 * what that screen shows. The content server starts before the activity and stops at the end.
 * baseUrl is assigned only after setup returns, so code that runs during launch sees whatever
 * value AppState held before. The decor view is measured, laid out and drawn by hand into a
 * bitmap, then walked to print its texts and button descriptions.
 */
package com.renvenia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renvenia.activity.RootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.core.AppState;
import contentserver.ContentServer;

/**
 * The app's start in its host, Robolectric (run with -Dtest=AppStart): starts the content server
 * stand-in, launches RootActivity as the launcher would, points AppState.baseUrl at the server,
 * saves a picture of the screen as target/start-screen.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Serves files from stubs/content, resolved against the working directory the tests run
        // in.
        ContentServer server = ContentServer.start(new File("stubs/content"));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup drives the activity through create, start and resume, with the launcher intent as
        // its starting intent.
        RootActivity activity = Robolectric.buildActivity(RootActivity.class, launch).setup().get();
        AppState.baseUrl = server.baseUrl();
        System.out.println("Content server: " + AppState.baseUrl);

        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force a 1080x1920 size whatever the views request, so the picture always
        // has the bitmap's size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder has to exist already, because FileOutputStream does not create missing
        // folders.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/start-screen.png; on it:");
        print(root);
        server.stop();
    }

    private static void print(View view) {
        // A view that is invisible or gone is skipped together with all its children, so only what
        // can be seen is printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
            System.out.println("  text: " + ((TextView) view).getText());
        else if (view instanceof ImageButton)
            System.out.println("  button: " + view.getContentDescription());
        if (view instanceof ViewGroup) {
            // Descends depth-first, so lines print in view-tree order from top to bottom.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
        }
    }
}
