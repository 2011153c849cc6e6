/*
 * Lets the user pick a music track on the device, listen to it, choose a range and return a cut of
 * that range to the caller. loadSong fills the list from MediaStore. A row click marks that row
 * selected, playSong replaces the single MediaPlayer, and the range seek bar is reset to the track
 * length in milliseconds. Moving the range updates start_pos and end_pos, and a once-per-second UI
 * loop uses them to keep playback inside the range. Done runs cutSong on a worker thread, which
 * writes temp.mp3 and finishes with its path as the "song_url" extra.
 */
package com.ixtenix.pvmake;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtenix.pvmake.audio_trimmer.CheapSoundFile;
import com.ixtenix.pvmake.audio_trimmer.Util;
import com.ixtenix.pvmake.vseekbar.OnRangeChangedListener;
import com.ixtenix.pvmake.vseekbar.RangeSeekBar;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class MusicListActivity extends AppCompatActivity {

    private Animation animBounce;
    /**
     * Code of the button whose bounce is playing: 101 for back, 102 for done. Both buttons share
     * animBounce, so onAnimationEnd reads this value to choose the action.
     */
    private int btn = 101;
    private ImageButton backBtn,imgDone;

    private ArrayList<MusicItem> musicItemArrayList;
    private MusicAdapter adapter;
    /**
     * Selected row. It is null until the first click, and it decides whether done cuts a song or
     * just closes the screen.
     */
    private MusicItem musicItem;
    /**
     * The one player for this screen. It is null before any click and after a song fails to
     * prepare, so every use checks it first.
     */
    private MediaPlayer mediaPlayer;
    private ImageView play_pause;
    private RangeSeekBar range_seekbar;

    /**
     * Chosen range in milliseconds of the current track, read by the playback loop and by cutSong.
     */
    private int start_pos = 0,end_pos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_list);

        getSupportActionBar().hide();

        TextView tool_txt = findViewById(R.id.tool_txt);
        Typeface custom_font= Typeface.createFromAsset(getAssets(), "fonts/Qarmic sans Abridged.ttf");
        tool_txt.setTypeface(custom_font);

        backBtn=findViewById(R.id.back);

        imgDone=findViewById(R.id.done);

        animBounce = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn=101;
                backBtn.startAnimation(animBounce);
            }
        });

        imgDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn=102;
                imgDone.startAnimation(animBounce);
            }
        });

        animBounce.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Runs after the bounce has ended, so the action follows the click animation
                // rather than the tap itself.
                if(btn==101){
                    onBackPressed();
                }
                else if(btn==102){
                    // Playback is stopped before the cut so the preview does not keep sounding
                    // while the file is written.
                    if (mediaPlayer != null){
                        if(mediaPlayer.isPlaying()){
                            mediaPlayer.stop();
                        }
                    }

                    // With a selection, the cut goes to a fixed temp.mp3 under the app folder's
                    // .tmpv directory, replacing the previous cut. With no selection, the screen
                    // closes without a result.
                    if(musicItem!=null){
                        String tempOutputSong= Environment.getExternalStorageDirectory()+ File.separator+
                                getResources().getString(R.string.app_folder)+"/.tmpv/temp.mp3";
                        File temp=new File(tempOutputSong);
                        cutSong(musicItem.getSongPath(),temp);
                    }
                    else{
                        finish();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // loadSong must run before the adapter is built, because it creates musicItemArrayList.
        loadSong();
        adapter = new MusicAdapter(this,musicItemArrayList);
        ListView listView = findViewById(R.id.music_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {

                // Clearing every row first keeps at most one row marked as selected.
                for (int i=0;i<adapter.getCount();i++){
                    MusicItem item = adapter.getItem(i);
                    item.setSelected(false);
                }
                musicItem = adapter.getItem(position);
                musicItem.setSelected(true);
                adapter.notifyDataSetChanged();
                // playSong runs before the range reset, because the new player's duration sets the
                // range.
                playSong();

                // The range resets to the whole track. If the duration is not positive, or the song
                // could not be played, the seek bar keeps its previous range and labels.
                int total_duration = mediaPlayer != null ? mediaPlayer.getDuration() : 0;
                start_pos = 0;
                end_pos = total_duration;
                if (total_duration>0){
                    range_seekbar.setRange(0,total_duration);
                    range_seekbar.setProgress(0,total_duration);
                    range_seekbar.setTickMarkTextArray(new CharSequence[]{"00.00",musicItem.getSongTime()});
                }
            }
        });

        play_pause = findViewById(R.id.play_pause);
        // Toggles the current player and swaps the icon. It does nothing until a song has been
        // prepared.
        play_pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null){
                    if(mediaPlayer.isPlaying()){
                        mediaPlayer.pause();
                        play_pause.setImageResource(R.drawable.play_icon);
                    }
                    else{
                        mediaPlayer.start();
                        play_pause.setImageResource(R.drawable.pause_icon);
                    }
                }
            }
        });

        // The bar is assigned after the row listener is set. That listener only runs on later
        // clicks, so it finds the view.
        range_seekbar = findViewById(R.id.range_seekbar);
        // Until a song is picked, the bar spans 0 to 0.1. A row click replaces this with the track
        // length.
        range_seekbar.setRange(0,0.1f);
        range_seekbar.setProgress(0,0.1f);
        range_seekbar.setTickMarkTextArray(new CharSequence[]{"0","0.1"});
        range_seekbar.setIndicatorTextDecimalFormat("00.00");
        range_seekbar.setIndicatorTextLeft("START");
        range_seekbar.setIndicatorTextRight("END");
        range_seekbar.setOnRangeChangedListener(new OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                if (mediaPlayer != null){
                    if (mediaPlayer.getDuration() > 0){
                        mediaPlayer.seekTo((int)min);
                        start_pos = (int)min;
                        end_pos = (int)max;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {

            }
        });

        // Created on the UI thread, so the runnable it reposts runs there too.
        final Handler mHandler = new Handler();
        // Runs at once and then reposts itself every 1000 ms until the activity finishes. It
        // loops playback back to start_pos after it passes end_pos, so it can overshoot the end by
        // up to about a second.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null){
                    if(mediaPlayer.getDuration() > 0){
                        if (mediaPlayer.getCurrentPosition() > end_pos){
                            mediaPlayer.seekTo(start_pos);
                        }
                    }
                }
                if (!isFinishing()){
                    mHandler.postDelayed(this, 1000);
                }
            }
        });
    }

    /**
     * Builds musicItemArrayList from each row of the external MediaStore audio table whose
     * IS_MUSIC flag is set, in the provider's default order. Cursor indices 1, 2 and 3 follow
     * cursor_cols: title, file path and duration. A null cursor leaves the list empty.
     */
    private void loadSong(){
        musicItemArrayList = new ArrayList<>();
        final String[] cursor_cols = new String[]{
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION
        };
        final String where = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        Cursor cursor = this.getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                cursor_cols,
                where,
                null,
                null
        );
        if(cursor != null){
            while (cursor.moveToNext()){
                String songTitle = cursor.getString(1);
                String songPath = cursor.getString(2);

                String songTime = getSongTime(cursor.getLong(3));
                musicItemArrayList.add(new MusicItem(songTitle,songTime,songPath,false));
            }
            cursor.close();
        }
    }

    // songDuration is in milliseconds
    private String getSongTime(long songDuration){
        // Example: 3725000 ms gives hours 1, remainder 125000, minutes 2 and seconds 5, returned
        // as "1:2:05". 45000 ms gives minutes "00" and seconds "45", returned as "00:45". Only a
        // zero minute count is padded to two digits, while seconds below 10 always get a leading
        // zero. On an exception it returns null.
        try{
            long hours = songDuration / 3600000;
            long remainder = songDuration - 3600000 * hours;
            long minutes = remainder / 60000;

            String minutesDuration = String.valueOf(minutes);
            if(minutesDuration.equals("0")){
                minutesDuration = "00";
            }

            long seconds = (remainder - minutes * 60000) / 1000;
            String secondsDuration;
            if(seconds < 10){
                secondsDuration = "0" + String.valueOf(seconds);
            }
            else{
                secondsDuration = String.valueOf(seconds);
            }

            if(hours > 0){
                return hours + ":" + minutesDuration + ":" + secondsDuration;
            }
            return minutesDuration + ":" + secondsDuration;
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Plays musicItem, which must be set before the call. prepare is synchronous, so the UI thread
     * waits while the file is opened.
     */
    private void playSong(){
        // The old player is stopped if it is still playing and released, then replaced by a new
        // one. A song that cannot be prepared leaves no player.
        if (mediaPlayer != null){
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try{
            mediaPlayer.setDataSource(musicItem.getSongPath());
            mediaPlayer.prepare();
        }catch(Exception e){
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
            play_pause.setImageResource(R.drawable.play_icon);
            return;
        }
        mediaPlayer.start();
        play_pause.setImageResource(R.drawable.pause_icon);
    }

    /**
     * Runs the cut off the UI thread. start_pos and end_pos are read as they stand when the thread
     * runs.
     */
    private void cutSong(final String inFile,final File outFile){

        final CheapSoundFile.ProgressListener listener = new CheapSoundFile.ProgressListener() {
            @Override
            public boolean reportProgress(double v) {
                // Returns true on every progress report, and no progress is shown.
                return true;
            }
        };
        final Thread thread = new Thread(){
            public void run() {
                try{
                    CheapSoundFile sf = CheapSoundFile.create(inFile, listener);
                    int sr = sf.getSampleRate();
                    int spf = sf.getSamplesPerFrame();
                    // Milliseconds are truncated to whole seconds before frame conversion. For
                    // example, start_pos 12750 becomes 12 s and end_pos 30999 becomes 30 s, so the
                    // cut can begin and end up to a second before the thumbs.
                    long startSeconds = TimeUnit.MILLISECONDS.toSeconds(start_pos);
                    long endSeconds = TimeUnit.MILLISECONDS.toSeconds(end_pos);
                    int start=Util.secondsToFrames(startSeconds, sr, spf);
                    int end=Util.secondsToFrames(endSeconds, sr, spf);
                    // Number of frames between the two converted points. The file is written from
                    // frame start for this many frames.
                    int duration=end-start;
                    sf.WriteFile(outFile,start,duration);

                    Intent songIntent=new Intent();
                    songIntent.putExtra("song_url",outFile.getAbsolutePath());
                    // The caller receives the temp file's absolute path under "song_url" with
                    // RESULT_OK.
                    setResult(RESULT_OK,songIntent);
                    MusicListActivity.this.finish();
                }catch (Exception e){
                    e.printStackTrace();
                    // The song is not added: the user is told, and the editor is shown again.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MusicListActivity.this, "Could not cut this song", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        };
        thread.start();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity. The player is also stopped here, and
        // onDestroy later releases it.
        super.onBackPressed();
        if (mediaPlayer != null){
            if(mediaPlayer.isPlaying()){
                mediaPlayer.stop();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null){
            // Release frees the player's resources, and null makes the playback loop and the other
            // checks skip it.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
