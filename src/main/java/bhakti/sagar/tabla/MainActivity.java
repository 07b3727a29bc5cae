/*
 * Plays tabla and percussion samples when their buttons are tapped, animates the drum that was
 * hit, and records the microphone to a file that MusicListActivity lists. onCreate starts the ads
 * through AdManager and loads twelve samples into a SoundPool, and onClick maps each button to an
 * index into those samples. A single recording button toggles between start and stop through
 * isRecording. onStop ends a running recording when the screen leaves view.
 */
package bhakti.sagar.tabla;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class MainActivity extends Activity {

    AudioManager audioManager;
    private SoundPool soundPool;
    /**
     * Pool sample ids by index: 0-2 left drum, 3-5 right drum, 6-8 fill, gong and gungru, 9-11
     * crash, vibraslap and chimes. onClick indexes into this array.
     */
    private int[] soundID;
    float actVolume, maxVolume, volume;

    ImageButton recording;
    Animation tablaanim;
    FrameLayout tb1, tbR1;

    /**
     * Becomes true when any load-complete callback fires; until then playSound ignores taps.
     */
    boolean loaded = false;
    /**
     * Index of the sample tapped last.
     */
    int playid = 0;

    /**
     * plays turns true once a sample has been handed to the pool; isRecording tracks whether
     * myRecorder is capturing.
     */
    boolean plays = false, isRecording = false;

    private String outputFile = null;
    private MediaRecorder myRecorder;

    @Override
    protected void onStop() {
        // Ends a running recording when the screen is no longer visible, so the file is finished
        // and the microphone freed. stop ignores its view argument, hence the null.
        if (isRecording && myRecorder != null) {
            stop(null);
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Frees the pool and its twelve samples; onCreate loads them again.
        soundPool.release();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results include the share chooser that AdManager starts with request code 200; any
        // result shows an ad.
        AdManager.getInstance().showAds(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        // The first showAds call tries AppBrain before StartApp, so init runs first to create the
        // interstitial.
        AdManager.getInstance().init(this);
        AdManager.getInstance().showAds(this);

        recording = findViewById(R.id.recording);

        tb1 = findViewById(R.id.frem1);
        tbR1 = findViewById(R.id.frem2);

        tablaanim = AnimationUtils.loadAnimation(MainActivity.this,
                R.anim.tabla_scale);

        // load sound
        audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        // Up to ten samples can sound at once on the music stream; source quality 0 is the
        // default.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleID, int status) {
                loaded = true;
            }
        });
        soundID = new int[12];

        // Every sample gets priority 1. The ids returned here, not the array indices, are what
        // play needs.
        soundID[0] = soundPool.load(this, R.raw.tablal1, 1);
        soundID[1] = soundPool.load(this, R.raw.tablal2, 1);
        soundID[2] = soundPool.load(this, R.raw.tablal3, 1);

        soundID[3] = soundPool.load(this, R.raw.tablar1, 1);
        soundID[4] = soundPool.load(this, R.raw.tablar2, 1);
        soundID[5] = soundPool.load(this, R.raw.tablar3, 1);

        soundID[6] = soundPool.load(this, R.raw.fill, 1);
        soundID[7] = soundPool.load(this, R.raw.gong, 1);
        soundID[8] = soundPool.load(this, R.raw.gungru, 1);

        soundID[9] = soundPool.load(this, R.raw.crash_r1, 1);
        soundID[10] = soundPool.load(this, R.raw.vibraslap, 1);
        soundID[11] = soundPool.load(this, R.raw.chimes, 1);
    }

    private void playSound(int num) {
        if (loaded) {

            // Full volume on both channels, no loop, normal rate.
            soundPool.play(soundID[num], 1, // Left volume
                    1, // right volume
                    1, // priority
                    0, // loop
                    1f); // rate
            plays = true;
        }
    }

    public void onClick(View v) {
        int id = v.getId();

        // Share is handled before the switch and returns, so it never reaches the cases below.
        if (id == R.id.share) {
            AdManager.onShareApp(this);
            return;
        }

        switch (id) {

            case R.id.rate:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The market scheme needs an app that handles it; without one, startActivity
                    // throws and the tap does nothing.
                    intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(intent);
                } catch (Exception e) {
                }
                break;
            case R.id.play:
                startActivity(new Intent(MainActivity.this, MusicListActivity.class));
                break;
            // The side buttons btnl1-btnl3 and btnR1-btnR3 map to indices 6 to 11 in order and
            // start no animation.
            case R.id.btnl1:
                playid = 6;
                playSound(6);
                break;
            case R.id.btnl2:// gong
                playid = 7;
                playSound(7);
                break;
            case R.id.btnl3:
                playid = 8;
                playSound(8);
                break;
            case R.id.btnR1:
                playid = 9;
                playSound(9);
                break;
            case R.id.btnR2:
                playid = 10;
                playSound(10);
                break;
            case R.id.btnR3:
                playid = 11;
                playSound(11);
                break;

            // Drum pads play a sample and scale their own drum's frame with the shared tabla_scale
            // animation.
            case R.id.tablaLeft1:
                playid = 0;
                playSound(0);
                tb1.startAnimation(tablaanim);
                break;
            case R.id.tablaLeft2:
                playid = 1;
                playSound(1);
                tb1.startAnimation(tablaanim);
                break;
            case R.id.tablaLeft3:
                playid = 2;
                playSound(2);
                tb1.startAnimation(tablaanim);
                break;

            // The right pads don't follow array order: tablaRight1 plays index 5, tablaRight2
            // index 3 and tablaRight3 index 4.
            case R.id.tablaRight1:
                playid = 5;
                playSound(5);
                tbR1.startAnimation(tablaanim);
                break;
            case R.id.tablaRight2:
                playid = 3;
                playSound(3);
                tbR1.startAnimation(tablaanim);
                break;
            case R.id.tablaRight3:
                playid = 4;
                playSound(4);
                tbR1.startAnimation(tablaanim);
                break;

            // isRecording is true while a recording runs, so the same button both starts and stops
            // it.
            case R.id.recording:
                if (!isRecording) {
                    start(v);
                } else {
                    stop(v);
                }
                break;

        }

    }

    private void start(View view) {
        try {
            // Recording needs mounted external storage; in any other state a toast is shown and
            // nothing is recorded.
            String state = android.os.Environment.getExternalStorageState();
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                Toast.makeText(getApplicationContext(), "No Storage", Toast.LENGTH_LONG).show();
                return;
            }
            File file;
            // From Android 10 the folder sits under the public Music directory, and before that
            // under the storage root. MusicListActivity.getFiles builds the same Tabla/Audio path
            // the same way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                file =
                        new File(
                                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                                "Tabla/Audio");
            } else {
                file = new File(Environment.getExternalStorageDirectory(), "Tabla/Audio");
            }
            if (!file.exists()) {
                file.mkdirs();
            }
            // The millisecond timestamp gives each recording its own name. The .mp3 ending matches
            // the list screen's extension filter, while the recorder below writes a 3GP container
            // with AAC audio.
            outputFile =
                    new File(file, "Tabla" + System.currentTimeMillis() + ".mp3").getAbsolutePath();
            myRecorder = new MediaRecorder();
            // MediaRecorder needs this order: source, then output format, then encoder and file,
            // then prepare and start. Out of order the calls throw IllegalStateException, which
            // the catch below handles.
            myRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            myRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            myRecorder.setOutputFile(outputFile);
            myRecorder.prepare();
            myRecorder.start();
            // Only set after start succeeded; on an exception isRecording stays false and the
            // button keeps its idle image.
            isRecording = true;
            recording.setImageResource(R.drawable.record_active_btn);
            Toast.makeText(getApplicationContext(), "Start recording...", Toast.LENGTH_SHORT).show();
        } catch (RuntimeException | IOException e) {
            // Also a refused or busy microphone; the recorder, once made, is released so a later
            // tap can retry.
            e.printStackTrace();
            if (myRecorder != null) {
                myRecorder.release();
                myRecorder = null;
            }
        }
    }

    private void stop(View view) {
        try {
            // MediaRecorder.stop throws a RuntimeException when no audio data was captured, for
            // example when stopped right after starting; the recorder is released either way.
            myRecorder.stop();
            Toast.makeText(getApplicationContext(), "Save Youre Recording...", Toast.LENGTH_SHORT).show();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            // Runs after both a successful and a failed stop, so the recorder is released and the
            // button goes back to its idle image.
            myRecorder.release();
            myRecorder = null;
            isRecording = false;
            recording.setImageResource(R.drawable.recording_btn);
        }
    }
}
