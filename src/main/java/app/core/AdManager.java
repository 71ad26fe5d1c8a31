package app.core;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The project's facade over its ad network. The ad network is not part of this build, so init,
 * showAd, showInterstitial, refreshAds and resumeAds show no ad; the flags and attachToList work.
 */
public class AdManager {
    /** True while no ad is to be shown. */
    public static boolean disableAds = false;
    /** True once "removeads" has been bought. */
    public static boolean adsRemoved = false;

    public static void init(Activity activity) {
    }

    public static void showAd(Activity activity, Runnable onClosed) {
    }

    public static void showInterstitial(Activity activity, Runnable onClosed) {
    }

    public static void refreshAds(Activity activity) {
    }

    public static void resumeAds(Activity activity) {
    }

    /** Sets the list's adapter; the ad network would place its ads among the rows. */
    public static void attachToList(Activity activity, RecyclerView list, RecyclerView.Adapter<?> adapter) {
        list.setAdapter(adapter);
    }
}
