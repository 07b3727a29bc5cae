/*
 * Robolectric tests for the recordings list, opened each time from a freshly launched tabla
 * screen. addRecording seeds the media index with an entry, creates an empty file at the path the
 * index assigns and registers a one-second duration for it with ShadowMediaPlayer. Rows appear
 * only after the list's loader thread mThread has finished and the main looper has run the update
 * that thread posted, so openList joins the thread and then idles the looper. The tests cover
 * which files are listed and in what order, play, pause, switch and completion, delete with
 * confirmation, and the back button.
 */
package bhakti.sagar.tabla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MusicListActivityTest {

    /** A recording as the phone's media index and storage hold it, playable for one second. */
    private static File addRecording(String name) throws Exception {
        // Creates the folder the recorder writes to, so the seeded files live where the app would
        // save them.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "Tabla/Audio").mkdirs();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // The relative path places the entry in Music/Tabla/Audio, the same folder the recorder
        // uses.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/Tabla/Audio/");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), values);
        File file;
        // Reads the DATA column to learn the file path the provider assigned; try-with-resources
        // closes the cursor.
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            file = new File(cursor.getString(0));
        }
        file.getParentFile().mkdirs();
        // createNewFile returns false for an existing file, so two recordings with the same name
        // fail the test here.
        assertTrue(file.createNewFile());
        // Duration 1000 ms with no preparation delay, so playback can start at once and completes
        // after one second of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        return file;
    }

    /** Opens the list from the tabla screen's play button and waits for its rows. */
    private static MusicListActivity openList() throws Exception {
        MusicListActivity list = MainActivityTest.openRecordings(
                Robolectric.buildActivity(MainActivity.class).setup().get());
        ((Thread) ReflectionHelpers.getField(list, "mThread")).join();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static ListView rows(MusicListActivity list) {
        return list.findViewById(R.id.listView1);
    }

    private static void tap(MusicListActivity list, int row, int button) {
        rows(list).getChildAt(row).findViewById(button).performClick();
        // Runs whatever the click posted, such as a dialog or a player callback, before the test
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SongListAdapter adapter(MusicListActivity list) {
        return (SongListAdapter) rows(list).getAdapter();
    }

    @Test
    public void listShowsTheRecordingsNewestFirstOrTheNoFileText() throws Exception {
        MusicListActivity list = openList();
        // With no recordings, the list is empty and the "no file" view shows.
        assertEquals(0, rows(list).getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.nofile).getVisibility());

        File first = addRecording("a.mp3");
        // The .wav entry must be left out, while .mp3 and .ogg are listed, newest first: c.ogg in
        // row 0 and a.mp3 in row 1.
        addRecording("b.wav");
        File second = addRecording("c.ogg");
        list = openList();
        assertEquals(2, rows(list).getCount());
        assertEquals(second.getPath(), adapter(list).getItem(0).songPath);
        assertEquals(first.getName(), adapter(list).getItem(1).songName);
        assertEquals(View.GONE, list.findViewById(R.id.nofile).getVisibility());

        addRecording("d.mp3");
        // Reloading by hand: after the thread ends the adapter still holds 2 items, and the third
        // appears only after the looper runs the posted update.
        list.loadingSongs();
        ((Thread) ReflectionHelpers.getField(list, "mThread")).join();
        assertEquals(2, adapter(list).getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, rows(list).getCount());
    }

    @Test
    public void playButtonsPlayPauseSwitchAndResetOnCompletion() throws Exception {
        File first = addRecording("a.mp3");
        File second = addRecording("b.mp3");
        MusicListActivity list = openList();
        SongListAdapter adapter = adapter(list);

        // Row 1 is the older recording, a.mp3, because the list is newest first.
        tap(list, 1, R.id.ib_item_play);
        assertTrue(adapter.mMediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(first.getPath()), shadowOf(adapter.mMediaPlayer).getDataSource());
        assertEquals(R.drawable.pause_selector, playIcon(list, 1));
        assertEquals(R.drawable.play_list_selector, playIcon(list, 0));

        // A second tap on the playing row pauses playback and restores the play icon.
        tap(list, 1, R.id.ib_item_play);
        assertFalse(adapter.mMediaPlayer.isPlaying());
        assertEquals(R.drawable.play_list_selector, playIcon(list, 1));

        MediaPlayer paused = adapter.mMediaPlayer;
        // Tapping the paused row resumes the same player object rather than creating a new one.
        tap(list, 1, R.id.ib_item_play);
        assertSame(paused, adapter.mMediaPlayer);
        assertTrue(paused.isPlaying());
        assertEquals(R.drawable.pause_selector, playIcon(list, 1));

        // Tapping the other row switches the player to that row's file and moves the pause icon
        // there.
        tap(list, 0, R.id.ib_item_play);
        assertEquals(DataSource.toDataSource(second.getPath()), shadowOf(adapter.mMediaPlayer).getDataSource());
        assertEquals(R.drawable.pause_selector, playIcon(list, 0));

        // Two seconds of looper time pass the one-second duration, so completion must clear the
        // player and reset the icon.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(adapter.mMediaPlayer);
        assertEquals(R.drawable.play_list_selector, playIcon(list, 0));
    }

    private static int playIcon(MusicListActivity list, int row) {
        return MainActivityTest.imageOf(rows(list).getChildAt(row).findViewById(R.id.ib_item_play));
    }

    @Test
    public void deleteAsksFirstAndYesRemovesFileAndRowAndStopsPlayback() throws Exception {
        addRecording("a.mp3");
        File file = addRecording("b.mp3");
        MusicListActivity list = openList();
        // Playback is started first so that deleting this row must also stop it.
        tap(list, 0, R.id.ib_item_play);

        tap(list, 0, R.id.ib_item_delete);
        // Choosing No keeps both the file and its row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(file.exists());
        assertEquals(2, rows(list).getCount());

        tap(list, 0, R.id.ib_item_delete);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure want to Delete?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertEquals(1, rows(list).getCount());
        assertEquals("File deleted successfully", ShadowToast.getTextOfLatestToast());
        // Deleting the playing recording clears the player and resets the remaining row's icon.
        assertNull(adapter(list).mMediaPlayer);
        assertEquals(R.drawable.play_list_selector, playIcon(list, 0));
    }

    @Test
    public void backClosesTheList() throws Exception {
        MusicListActivity list = openList();
        list.findViewById(R.id.ib_back).performClick();
        // The back button closes the list by finishing the activity.
        assertTrue(list.isFinishing());
    }
}
