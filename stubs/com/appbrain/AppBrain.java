// Stand-in for the AppBrain ad SDK, which is not served here: no network, only the member that the
// app calls.
package com.appbrain;

import android.content.Context;

public class AppBrain {

    public static void init(Context context) {
    }
}
