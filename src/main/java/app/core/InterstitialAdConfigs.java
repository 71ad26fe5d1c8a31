/*
 * Static helpers that return the load and show config builders from a given InterstitialAdApi,
 * passing each call straight to the API without changing the builder.
 */
package app.core;

import com.facebook.ads.Ad;
import com.facebook.ads.FullScreenAd;
import com.facebook.ads.internal.api.InterstitialAdApi;

public final class InterstitialAdConfigs {

    public static Ad.LoadConfigBuilder createLoadConfig(final InterstitialAdApi interstitialAdApi) {
        return interstitialAdApi.buildLoadAdConfig();

    }

    public static FullScreenAd.ShowConfigBuilder createShowConfig(final InterstitialAdApi interstitialAdApi) {
        return interstitialAdApi.buildShowAdConfig();
    }
}
