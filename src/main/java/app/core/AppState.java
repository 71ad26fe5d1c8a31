package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * State shared by every screen: the lesson database, the running downloads, the download folders,
 * the content server's base URL, billing for "removeads", and small helpers.
 */
public class AppState implements PurchasesUpdatedListener {
    public static SQLiteDatabase database;
    public static List<DownloadTask> downloadTasks;
    /** Download folders; each ends with a separator, so file names are appended directly. */
    public static String audioPath, imagePath;
    /** Content server address without a trailing slash. */
    public static String baseUrl;

    private static AppState instance;
    public List<SkuDetails> skuDetailsList;
    private BillingClient billingClient;

    public static AppState getInstance() {
        if (instance == null)
            instance = new AppState();
        return instance;
    }

    /** Starts billing; once connected, loads the "removeads" details and restores an owned purchase. */
    public void setup(Activity activity) {
        if (billingClient == null)
            billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                    .setListener(this).enablePendingPurchases().build();
        if (billingClient.isReady())
            return;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    return;
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Collections.singletonList("removeads"))
                        .setType(BillingClient.SkuType.INAPP).build();
                billingClient.querySkuDetailsAsync(params, (res, list) -> skuDetailsList = list);
                billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, AppState.this::onPurchasesUpdated);
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null)
            return;
        for (Purchase purchase : purchases) {
            if (purchase.getSkus().contains("removeads")
                    && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                AdManager.adsRemoved = true;
                AdManager.disableAds = true;
            }
        }
    }

    /** Launches the billing flow for "removeads" once its details are loaded. */
    public void purchaseRemoveAds(Activity activity) {
        if (billingClient == null || !billingClient.isReady() || skuDetailsList == null)
            return;
        for (SkuDetails details : skuDetailsList) {
            if (details.getSku().equals("removeads"))
                billingClient.launchBillingFlow(activity,
                        BillingFlowParams.newBuilder().setSkuDetails(details).build());
        }
    }

    /**
     * Opens the bundled database unless it is open, checks that it holds lessons and remembers
     * that it does.
     */
    public boolean verifyData(Activity activity) {
        if (database == null)
            database = DatabaseBuilder.open(activity, "Data.db").build();
        Cursor cursor = database.rawQuery("SELECT count(*) FROM lesson", null);
        boolean valid = cursor.moveToFirst() && cursor.getInt(0) > 0;
        cursor.close();
        if (valid)
            activity.getSharedPreferences("MyLessonsFile", Context.MODE_PRIVATE).edit().putBoolean("ValidData", true).apply();
        return valid;
    }

    public void prepare(Activity activity) {
        AdManager.init(activity);
    }

    public int loadSetting(Context context) {
        return getOrientation(context);
    }

    public static void applySetting(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
    }

    public static int getOrientation(Context context) {
        return isTablet(context) ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The last segment of a path or URL, e.g. "a/b/c.mp3" gives "c.mp3". */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The position in milliseconds that a seek bar progress (0-100) stands for. */
    public static int seekPosition(int progress, int totalDuration) {
        return (int) ((long) progress * totalDuration / 100);
    }

    /** How far current is through total, 0-100; 0 while the total is unknown. */
    public static int percent(long current, long total) {
        if (total <= 0)
            return 0;
        return (int) Math.min(100, current * 100 / total);
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
    public static String formatTime(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        if (seconds >= 3600)
            return String.format(Locale.ENGLISH, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
    }
}
