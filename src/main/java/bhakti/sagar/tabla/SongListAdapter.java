/*
 * Shows one row per saved recording, each with play/pause and delete buttons, and owns the one
 * MediaPlayer used for playback. Rows are built from the list the activity shares, and
 * playingPosition together with mMediaPlayer decides which row shows the pause icon. Play taps go
 * through playSong, which pauses, resumes or swaps the player. Delete asks for confirmation,
 * removes the file and its entry, and stops playback through stopMusic, which the activity also
 * calls when it is destroyed.
 */
package bhakti.sagar.tabla;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import bhakti.sagar.tabla.MusicListActivity.SoundSaved;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class SongListAdapter extends BaseAdapter {

    /**
     * At most one player exists at a time; it is null when nothing is loaded.
     */
    MediaPlayer mMediaPlayer;
    LayoutInflater inflater;
    List<SoundSaved> objects;
    int imageResourceId;
    Activity activity;
    /**
     * Position of the row whose player was last started, kept while it is paused, or -1 when there
     * is none. That row shows the pause icon while its player plays.
     */
    int playingPosition = -1;


    SongListAdapter(Activity activity, List<SoundSaved> objects) {
        this.activity = activity;
        this.objects = objects;
        imageResourceId = 0;
        inflater = activity.getLayoutInflater();
    }


    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public SoundSaved getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Recycled row views are reused. The title, the icon and both listeners are set again on
        // each call, so nothing from an earlier position carries over.
        View view = convertView;
        if (view == null)
            view = inflater.inflate(R.layout.row_list_item, parent, false);

        TextView title = view.findViewById(R.id.tv_row_title);
        title.setText(objects.get(position).songName);

        ImageButton ibPlay = view.findViewById(R.id.ib_item_play);
        // isPlaying is only reached for the playingPosition row. When rows are drawn, a
        // playingPosition other than -1 always comes with a live player, so the short-circuit
        // keeps this call off a null player.
        ibPlay.setImageResource((playingPosition == position && mMediaPlayer.isPlaying()) ? R.drawable.pause_selector : R.drawable.play_list_selector);

        ibPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                try {
                    // position is captured when the row is bound. Redrawing every row moves the
                    // pause icon from the old row to the new one.
                    playSong(position);
                    notifyDataSetChanged();
                } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                    e.printStackTrace();
                    // A file that can't be played leaves no player behind.
                    stopMusic();
                    notifyDataSetChanged();
                    Toast.makeText(activity, "Can't play this file", Toast.LENGTH_SHORT).show();
                }

            }
        });

        view.findViewById(R.id.ib_item_delete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                deleteItem(position);
            }
        });
        return view;
    }

    private void playSong(int position) throws IllegalArgumentException,
            IllegalStateException, IOException {
        // Example: with nothing playing (-1), tapping row 2 starts a new player and sets
        // playingPosition to 2. Tapping row 2 again pauses it, and a third tap resumes it. Tapping
        // row 5 then releases the row-2 player and starts row 5.
        String songPath = objects.get(position).songPath;
        // Same row with a live player: pause if playing, keeping playingPosition so that the next
        // tap resumes; otherwise resume.
        if ((position == playingPosition) && mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            } else {
                mMediaPlayer.start();
            }
            return;
        } else if (position != playingPosition) {

            if (mMediaPlayer != null) {

                if (mMediaPlayer.isPlaying())
                    mMediaPlayer.stop();
                // reset returns the player to idle before release. Nulling it makes the block
                // below build a new player.
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
        if (null == mMediaPlayer) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(songPath);
            // prepare is synchronous. A bad path or format throws here, and the row's click
            // handler turns that into stopMusic and a toast.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            // playingPosition changes only once start has succeeded.
            playingPosition = position;
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // When the track ends on its own, the player is released and the row goes back
                    // to the play icon.
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                    playingPosition = -1;
                    notifyDataSetChanged();
                }
            });
        }
    }

    private void deleteItem(final int cIndex) {

        // Returns early for an empty list, an index past the end (for example 3 in a three-item
        // list), or a file that is already gone.
        if (objects == null || objects.size() == 0)
            return;
        if (cIndex < 0 || cIndex > objects.size() - 1)
            return;
        final File mfile = new File(objects.get(cIndex).songPath);
        if (!mfile.exists())
            return;
        final AlertDialog.Builder builder1 = new AlertDialog.Builder(Utils.getDialogTheme(activity));
        builder1.setMessage("Are you sure want to Delete?");
        builder1.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The entry is removed only if the file was actually deleted. stopMusic
                        // follows because the removal shifts later rows up, so playingPosition
                        // could otherwise point at a different row.
                        if (mfile.delete()) {
                            objects.remove(cIndex);
                            notifyDataSetChanged();
                            Toast.makeText(activity, "File deleted successfully", Toast.LENGTH_SHORT).show();
                            stopMusic();
                        }
                    }
                });
        builder1.setNegativeButton("No",
                null);
        // Creates and shows the dialog on the UI thread; when called from a click, which is
        // already on that thread, it runs straight away.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alert11 = builder1.create();
                alert11.show();
            }
        });
    }

    /**
     * Works with or without a player, and always leaves playingPosition at -1 so no row shows the
     * pause icon.
     */
    public void stopMusic() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        playingPosition = -1;
    }

}
