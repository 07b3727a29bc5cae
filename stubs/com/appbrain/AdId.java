// Stand-in for the AppBrain ad SDK, which is not served here: only the member that the app calls.
package com.appbrain;

public class AdId {

    public static final AdId DEFAULT = new AdId();
}
