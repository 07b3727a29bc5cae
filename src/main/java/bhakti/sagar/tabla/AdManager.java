/*
 * Picks which full-screen ad network to show and builds the share chooser used by both screens. A
 * single instance, created when the class loads, owns the StartApp and AppBrain ad objects. init
 * loads both and must run before showAds can reach AppBrain, while showAds creates a StartApp
 * object itself when none exists. A counter alternates which network is tried first, and each
 * network reloads after showing so the next call has an ad ready.
 */
package bhakti.sagar.tabla;

import android.app.Activity;
import android.content.Intent;

import com.appbrain.AdId;
import com.appbrain.AppBrain;
import com.appbrain.InterstitialBuilder;
import com.startapp.sdk.adsbase.StartAppAd;

import java.util.Random;

/**
 * This class holds the logic for showing ads.
 */
public class AdManager {
    /**
     * Steps through showAds as 1, 2, 1, 2. From the start value of 1, the first call makes it 2
     * and goes straight to AppBrain; the second wraps it to 0, then 1, and tries StartApp first.
     */
    private int counter = 1;

    private static AdManager _instance = new AdManager();

    public static AdManager getInstance() {
        return _instance;
    }

    private StartAppAd startAppAd;
    private InterstitialBuilder interstitialBuilder;

    public void init(final Activity activity) {
        AppBrain.init(activity);

        startAppAd = new StartAppAd(activity);
        interstitialBuilder = InterstitialBuilder
                .create()
                .setAdId(AdId.DEFAULT)
                .setOnDoneCallback(new Runnable() {
                    public void run() {
                        // Once an AppBrain interstitial is done, another is preloaded so a later
                        // show can succeed.
                        interstitialBuilder.preload(activity);
                    }
                })
                .preload(activity);

        startAppAd.loadAd();
    }

    public static void onShareApp(Activity activity) {
        try {
            //Share app link with other using intent
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(
                    android.content.Intent.EXTRA_SUBJECT,
                    "Try This " + activity.getString(R.string.app_name));

            share.putExtra(android.content.Intent.EXTRA_TEXT,
                    "Hey Check out this awesome  " + activity.getString(R.string.app_name) + " app \n" +
                            "Now available on Google play store," +
                            "You can also download it from \"https://play.google.com/store/apps/details?id=" + activity.getPackageName() + "\"");
            // Request code 200 sends the chooser's return through the calling activity's
            // onActivityResult, which both screens use to call showAds.
            activity.startActivityForResult(Intent.createChooser(share, "Share via"), 200);
        } catch (Exception e) {
        }
    }

    public static void maybeShowAd(Activity activity) {
        // nextInt(4) yields 0 to 3, so one call in four shows an ad.
        boolean show = new Random().nextInt(4) == 2;
        if (show) {
            _instance.showAds(activity);
        }
    }

    public void showAds(Activity activity) {
        if (counter >= 2) {
            counter = 0;
        }

        counter++;

        if (counter == 1) { // show start.io every 2nd time.
            if (startAppAd == null) {
                startAppAd = new StartAppAd(activity);
                startAppAd.loadAd();
            }
            if (showStartApp()) {
                return;
            }
        }

        // show other ad providers.
        if (interstitialBuilder != null && interstitialBuilder.show(activity)) {
            return;
        }

        // Neither network showed anything. A missing StartApp object is created and starts
        // loading, but nothing is shown this time.
        if (startAppAd == null) {
            startAppAd = new StartAppAd(activity);
            startAppAd.loadAd();
            return;
        }
        showStartApp();
    }

    private boolean showStartApp() {
        // A shown ad is followed at once by a fresh load; false lets showAds fall back to the
        // other network.
        if (startAppAd != null && startAppAd.showAd()) {
            startAppAd.loadAd();
            return true;
        }
        return false;
    }
}
