// Stand-in for the AppBrain ad SDK, which is not served here: no network; an interstitial is ready
// once preloaded, and showing it uses it up, logs one line and runs the on-done callback.
package com.appbrain;

import android.content.Context;
import android.util.Log;

public class InterstitialBuilder {

    private Runnable onDoneCallback;
    private boolean ready;

    public static InterstitialBuilder create() {
        return new InterstitialBuilder();
    }

    public InterstitialBuilder setAdId(AdId adId) {
        return this;
    }

    public InterstitialBuilder setOnDoneCallback(Runnable onDoneCallback) {
        this.onDoneCallback = onDoneCallback;
        return this;
    }

    public InterstitialBuilder preload(Context context) {
        ready = true;
        return this;
    }

    public boolean show(Context context) {
        if (!ready) {
            return false;
        }
        ready = false;
        Log.i("AppBrain", "interstitial shown");
        if (onDoneCallback != null) {
            onDoneCallback.run();
        }
        return true;
    }
}
