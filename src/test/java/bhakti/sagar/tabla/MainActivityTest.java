/*
 * Robolectric tests that start the tabla screen from its launcher intent, drive it only through
 * clicks and lifecycle calls, and check the results through shadows and through private fields
 * read by reflection ("soundPool", "myRecorder"). Each test gets a freshly launched activity and a
 * cleared log, so adsShown counts only the interstitials from that test. The static helpers
 * adsShown, imageOf and openRecordings are package-visible, and MusicListActivityTest reuses them.
 * Two nested shadows make the recorder fail on start or on stop, and tests opt into them through
 * @Config.
 */
package bhakti.sagar.tabla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Kept alongside the activity so that a test can move it through later lifecycle steps, as
     * leavingTheScreenStopsARunningRecording does with pause and stop.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startFromTheLauncher() {
        // Clearing the log first makes adsShown start from zero for this test, so the single
        // start-up interstitial is the first entry.
        ShadowLog.clear();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("bhakti.sagar.tabla");
        // Resolving the intent from the package manager, rather than naming the class, checks that
        // the manifest makes MainActivity the launcher entry; if no launcher exists, launch is
        // null and this line throws.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start, resume and makes the window visible, so anything the
        // activity does on start, such as showing an ad, has already happened when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
    }

    /** The network of each interstitial shown so far, as the ad stand-ins log it. */
    static List<String> adsShown() {
        List<String> networks = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only the two ad tags count, and the log keeps its order, so the returned list gives
            // the networks in the order they showed.
            if (item.tag.equals("AppBrain") || item.tag.equals("StartApp")) {
                networks.add(item.tag);
            }
        }
        return networks;
    }

    /** The drawable resource that an ImageButton shows. */
    static int imageOf(View button) {
        // getCreatedFromResId returns the resource id the drawable was inflated from, so icons can
        // be compared by R.drawable id; a view that is not an ImageButton throws
        // ClassCastException.
        return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
    }

    static MusicListActivity openRecordings(Activity main) {
        main.findViewById(R.id.play).performClick();
        // Takes the intent the play button started and fails unless it targets MusicListActivity;
        // the list is then built from that same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MusicListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MusicListActivity.class, intent).setup().get();
    }

    @Test
    public void startShowsTheFullScreenTablaScreenAndAnAd() {
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(activity.findViewById(R.id.frem1).isShown());
        // Launching alone shows exactly one interstitial.
        assertEquals(1, adsShown().size());
    }

    @Test
    public void drumsPlayTheirSlotsOnceASampleHasLoadedAndShakeTheirDrum() {
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool"));
        activity.findViewById(R.id.tablaLeft1).performClick();
        // No sample is reported loaded yet, so the click must not play anything.
        assertFalse(pool.wasResourcePlayed(R.raw.tablal1));

        // Only tablal1 is reported loaded, yet every drum below must play, so one load callback is
        // enough to enable all slots.
        pool.notifyResourceLoaded(R.raw.tablal1, true);
        int[] drums = {R.id.tablaLeft1, R.id.tablaLeft2, R.id.tablaLeft3,
                R.id.tablaRight1, R.id.tablaRight2, R.id.tablaRight3};
        // Paired by index with drums; the right drums map crosswise: tablaRight1 plays tablar3,
        // tablaRight2 plays tablar1 and tablaRight3 plays tablar2.
        int[] sounds = {R.raw.tablal1, R.raw.tablal2, R.raw.tablal3,
                R.raw.tablar3, R.raw.tablar1, R.raw.tablar2};
        for (int i = 0; i < drums.length; i++) {
            // The first three drums (i = 0..2) shake frem1, and the last three shake frem2.
            int frame = i < 3 ? R.id.frem1 : R.id.frem2;
            // Clearing the animation and the played list first ensures the two asserts below
            // reflect only this click.
            activity.findViewById(frame).clearAnimation();
            pool.clearPlayed();
            activity.findViewById(drums[i]).performClick();
            assertTrue(pool.wasResourcePlayed(sounds[i]));
            // assertSame requires the one shared animation object tablaanim, not a new animation
            // per click.
            assertSame(activity.tablaanim, activity.findViewById(frame).getAnimation());
        }
    }

    @Test
    public void effectButtonsPlayTheirSounds() {
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(activity, "soundPool"));
        // As with the drums, one loaded sample is enough for all six effect buttons.
        pool.notifyResourceLoaded(R.raw.fill, true);
        int[] buttons = {R.id.btnl1, R.id.btnl2, R.id.btnl3, R.id.btnR1, R.id.btnR2, R.id.btnR3};
        int[] sounds = {R.raw.fill, R.raw.gong, R.raw.gungru, R.raw.crash_r1, R.raw.vibraslap, R.raw.chimes};
        for (int i = 0; i < buttons.length; i++) {
            pool.clearPlayed();
            activity.findViewById(buttons[i]).performClick();
            assertTrue(pool.wasResourcePlayed(sounds[i]));
        }
    }

    @Test
    public void recordingButtonRecordsOnlyWithStorageMounted() {
        // External storage is not yet mounted here, so the click only toasts and never creates a
        // recorder.
        activity.findViewById(R.id.recording).performClick();
        assertEquals("No Storage", ShadowToast.getTextOfLatestToast());
        assertNull(ReflectionHelpers.getField(activity, "myRecorder"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.findViewById(R.id.recording).performClick();
        ShadowMediaRecorder recorder =
                shadowOf((MediaRecorder) ReflectionHelpers.getField(activity, "myRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.getAudioEncoder());
        File output = new File(recorder.getOutputPath());
        // The file must go under the public Music directory in Tabla/Audio, and the activity must
        // have created that folder.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "Tabla/Audio"), output.getParentFile());
        assertTrue(output.getParentFile().isDirectory());
        // The name is "Tabla", then digits, then ".mp3", for example Tabla1234.mp3, whatever
        // encoder is set above.
        assertTrue(output.getName().matches("Tabla\\d+\\.mp3"));
        assertEquals(R.drawable.record_active_btn, imageOf(activity.findViewById(R.id.recording)));
        assertEquals("Start recording...", ShadowToast.getTextOfLatestToast());

        // A second click on the same button stops the recording: the recorder ends released and
        // the icon returns to the idle drawable.
        activity.findViewById(R.id.recording).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(R.drawable.recording_btn, imageOf(activity.findViewById(R.id.recording)));
        assertEquals("Save Youre Recording...", ShadowToast.getTextOfLatestToast());
    }

    /** A microphone that is busy or not allowed: the recorder fails to start. */
    @Implements(MediaRecorder.class)
    public static class ShadowBusyMicrophone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void start() {
            throw new RuntimeException("start failed.");
        }
    }

    /** A recorder stopped before it captured any audio, as right after its start. */
    @Implements(MediaRecorder.class)
    public static class ShadowRecorderWithoutAudio extends ShadowMediaRecorder {
        /**
         * With this shadow active, stop() throws a RuntimeException, as MediaRecorder.stop does
         * when no audio was captured.
         */
        @Implementation
        @Override
        protected void stop() {
            throw new RuntimeException("stop failed.");
        }
    }

    @Test
    @Config(shadows = ShadowBusyMicrophone.class)
    public void aRecordingThatCannotStartReleasesItsRecorder() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.findViewById(R.id.recording).performClick();
        // After the failed start, the activity must drop its recorder and leave the recording flag
        // off.
        assertNull(ReflectionHelpers.getField(activity, "myRecorder"));
        assertFalse(activity.isRecording);
    }

    @Test
    @Config(shadows = ShadowRecorderWithoutAudio.class)
    public void aRecordingStoppedBeforeAnyAudioIsReleasedAndCanStartAgain() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.findViewById(R.id.recording).performClick();
        // Held locally because the activity may clear or replace the field on the next click.
        MediaRecorder first = ReflectionHelpers.getField(activity, "myRecorder");
        activity.findViewById(R.id.recording).performClick();
        // Even though stop() threw, the recorder must still be released and the icon reset.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
        assertEquals(R.drawable.recording_btn, imageOf(activity.findViewById(R.id.recording)));

        // A third click must start a new recording, showing that the failed stop left no stale
        // state.
        activity.findViewById(R.id.recording).performClick();
        assertTrue(activity.isRecording);
    }

    @Test
    public void leavingTheScreenStopsARunningRecording() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.findViewById(R.id.recording).performClick();
        ShadowMediaRecorder recorder =
                shadowOf((MediaRecorder) ReflectionHelpers.getField(activity, "myRecorder"));

        // Pausing and then stopping the screen must release the recorder and clear the flag
        // without a click.
        controller.pause().stop();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertFalse(activity.isRecording);
    }

    @Test
    public void shareOnBothScreensOffersTheStoreLinkAndTriesAnAdOnReturn() {
        MusicListActivity list = openRecordings(activity);
        // The same checks run on both screens, so the share behaviour must match on each.
        for (Activity screen : new Activity[]{activity, list}) {
            screen.findViewById(R.id.share).performClick();
            ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
            // The chooser starts for result with request code 200, and the ad on return depends on
            // that result.
            assertEquals(200, chooser.requestCode);
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
            // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT.
            Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertEquals("text/plain", share.getType());
            assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).contains("Tabla"));
            // (?s) lets "." match line breaks, so the text may span lines as long as it contains "
            // Tabla app " followed by the store link for this package.
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).matches(
                    "(?s).* Tabla app .*https://play.google.com/store/apps/details\\?id=bhakti.sagar.tabla.*"));

            int ads = adsShown().size();
            // Delivering RESULT_OK for the chooser must show exactly one more interstitial.
            shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, null);
            assertEquals(ads + 1, adsShown().size());
        }
    }

    @Test
    public void rateOnBothScreensOpensTheStorePage() {
        MusicListActivity list = openRecordings(activity);
        for (Activity screen : new Activity[]{activity, list}) {
            screen.findViewById(R.id.rate).performClick();
            Intent rate = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, rate.getAction());
            // Rating opens the store through the market: scheme rather than the web link used for
            // sharing.
            assertEquals("market://details?id=bhakti.sagar.tabla", rate.getDataString());
        }
    }

    @Test
    public void interstitialsAlternateBetweenTheTwoNetworks() {
        // Ads come from both screens here, so the alternation must hold across screens and not
        // only within one activity.
        MusicListActivity list = openRecordings(activity);
        list.findViewById(R.id.share).performClick();
        shadowOf(list).receiveResult(
                shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        activity.findViewById(R.id.share).performClick();
        shadowOf(activity).receiveResult(
                shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

        List<String> networks = adsShown();
        // Four interstitials in all, counting the start-up ad and those caused by opening the list
        // and by the two shares.
        assertEquals(4, networks.size());
        assertNotEquals(networks.get(0), networks.get(1));
        // The first two entries differ and the same pair repeats, for example AppBrain, StartApp,
        // AppBrain, StartApp.
        assertEquals(networks.subList(0, 2), networks.subList(2, 4));
    }
}
