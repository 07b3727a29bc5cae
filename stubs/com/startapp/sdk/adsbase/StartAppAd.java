// Stand-in for the Start.io ad SDK, which is not served here: no network; an ad is ready once
// loaded, and showing it uses it up and logs one line.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.util.Log;

public class StartAppAd {

    private boolean ready;

    public StartAppAd(Context context) {
    }

    public void loadAd() {
        ready = true;
    }

    public boolean showAd() {
        if (!ready) {
            return false;
        }
        ready = false;
        Log.i("StartApp", "interstitial shown");
        return true;
    }
}
