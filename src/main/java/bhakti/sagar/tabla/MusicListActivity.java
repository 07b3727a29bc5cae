/*
 * Lists the recordings saved under Tabla/Audio and lets each one be played or deleted through
 * SongListAdapter. onCreate binds the adapter to mSongs, then loadingSongs scans for files on a
 * background thread. The result is handed to the UI thread, which replaces the list contents and
 * refreshes the view. onDestroy stops any playback and interrupts the scan if it is still running.
 */
package bhakti.sagar.tabla;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MusicListActivity extends Activity {

    /**
     * Background scan started by loadingSongs; onDestroy interrupts it while it is alive.
     */
    private Thread mThread;
    private ListView myListView;
    private SongListAdapter adapter;

    /**
     * Refilled on the UI thread with what the loader thread found, and shared by reference with the
     * adapter, which also removes entries on delete.
     */
    private List<SoundSaved> mSongs = new ArrayList<SoundSaved>();

    ImageButton backButton, rateButton, shareButton;

    /**
     * Read once, when the class loads.
     */
    private static int API = Build.VERSION.SDK_INT;

    /**
     * One row: the file name as shown, and the absolute path used for playback and deletion.
     */
    public class SoundSaved {
        public String songName;
        public String songPath;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Also runs when the share chooser opened with request code 200 returns.
        AdManager.getInstance().showAds(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.listvrecord);

        AdManager.getInstance().showAds(this);

        backButton = findViewById(R.id.ib_back);
        shareButton = findViewById(R.id.share);
        rateButton = findViewById(R.id.rate);
        myListView = findViewById(R.id.listView1);

        TextView tvNoRecord = findViewById(R.id.nofile);

        // The empty view shows the no-record text while mSongs is empty, including before the scan
        // finishes.
        if (API >= Build.VERSION_CODES.HONEYCOMB) {
            myListView.setEmptyView(tvNoRecord);
        }
        // The adapter is given mSongs itself, so the later clear and addAll appear after
        // notifyDataSetChanged.
        adapter = new SongListAdapter(this, mSongs);
        myListView.setAdapter(adapter);

        loadingSongs();
        init();
    }

    @Override
    protected void onDestroy() {
        try {
            // Releases the adapter's MediaPlayer so playback stops with the screen. Any exception
            // is swallowed so super.onDestroy still runs.
            if (adapter != null)
                adapter.stopMusic();

            if (mThread != null && mThread.isAlive())
                mThread.interrupt();

        } catch (Exception e) {

        }

        super.onDestroy();
    }

    /**
     * Resolves path the same way MainActivity.start does, then returns the files under it, or an
     * empty list if the folder doesn't exist.
     */
    private List<File> getFiles(String path) {
        File dir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dir =
                    new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), path);
        } else {
            dir = new File(Environment.getExternalStorageDirectory(), path);
        }
        List<File> list = new ArrayList<>();
        if (!dir.exists()) return list;

        // From Android 13 the files come from the MediaStore audio table instead of a directory
        // listing. A row matches when its DATA path contains path anywhere, as in %Tabla/Audio%,
        // and only paths that still exist on disk are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Uri collection =
                    MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);

            String[] projection = new String[]{
                    MediaStore.MediaColumns._ID,
                    MediaStore.MediaColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.DATA
            };

            // Selection criteria
            String selection = MediaStore.MediaColumns.DATA + " LIKE ? ";
            String[] selectionArgs = {
                    "%" + path + "%"
            };

            // No sort order is passed, so rows come back in the provider's default order.
            Cursor cursor = getApplicationContext().getContentResolver().query(
                    collection,
                    projection,
                    selection,
                    selectionArgs,
                    null
            );
            try {
                int column =
                        cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                while (cursor.moveToNext()) {
                    String fname = cursor.getString(column);
                    File tmp = new File(fname);
                    if (tmp.exists()) {
                        list.add(tmp);
                    }
                }
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable ignore) {
                    }
                }
            }

        } else {
            // Below Android 13 the directory is listed directly and every entry is returned, not
            // just audio; loadingSongs filters by extension.
            Log.e("DIR", "READ:" + dir.canRead());
            if (dir.canRead() && dir.isDirectory()) {
                File[] lFiles = dir.listFiles();
                Log.e("DIR", "lFiles:" + Arrays.asList(lFiles));
                return Arrays.asList(lFiles);
            }
        }
        return list;
    }

    public void loadingSongs() {
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<File> entries = getFiles("Tabla/Audio");
                    final List<SoundSaved> songs = new ArrayList<SoundSaved>();

                    for (int i = 0; i < entries.size(); i++) {
                        String path = entries.get(i).getAbsolutePath();
                        // This is a substring test on the whole path: Tabla123.mp3 passes, and so
                        // would a name with .mp3 in the middle.
                        if (path.contains(".mp3") || path.contains(".ogg") || path.contains(".3gp")) {
                            SoundSaved soundSaved = new SoundSaved();
                            soundSaved.songName = entries.get(i).getName();
                            soundSaved.songPath = entries.get(i).getAbsolutePath();
                            songs.add(soundSaved);
                        }
                    }

                    // Reverses whatever order getFiles returned, before display.
                    Collections.reverse(songs);
                    // The adapter's list may only change on the UI thread, with notifyDataSetChanged.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing first makes a repeated scan replace the rows instead of
                            // appending duplicates.
                            mSongs.clear();
                            mSongs.addAll(songs);
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        mThread.start();
    }

    /**
     * Wires the header buttons: back closes this screen, rate opens the store page, and share goes
     * through AdManager.
     */
    private void init() {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Without an app for the market scheme, the exception is swallowed and nothing
                // opens.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AdManager.onShareApp(MusicListActivity.this);
            }
        });
    }


}
