/*
 * Shows a finished video, plays or pauses it when the layout is tapped, and shares it through a
 * chooser. videoPath and goBack come from the starting intent's extras, and the file is passed to
 * the media scanner. When goBack is false, back opens a dialog that either returns to editing or
 * goes home. Going home clears the .tmpv work folder, in.mp4 and two static PreviewActivity
 * fields, then opens MainActivity.
 */
package com.ixtenix.pvmake;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class ShareActivity extends AppCompatActivity {

    private Animation animBounce;
    /**
     * Code of the button whose bounce is playing: 101 for back, 102 for share. onAnimationEnd
     * reads it to choose the action.
     */
    private int btn = 101;
    private ImageButton backBtn,imgShare;
    private String videoPath;
    private VideoView videoView;
    private RelativeLayout main_layout;
    private ImageView img_play;

    /**
     * Taken from the "goBack" extra. When true, back skips the dialog.
     */
    private boolean goBack = false;
    private boolean goHome = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        getSupportActionBar().hide();

        TextView tool_txt = findViewById(R.id.tool_txt);
        Typeface custom_font= Typeface.createFromAsset(getAssets(), "fonts/Qarmic sans Abridged.ttf");
        tool_txt.setTypeface(custom_font);

        backBtn=findViewById(R.id.back);

        imgShare=findViewById(R.id.share);

        animBounce = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn=101;
                backBtn.startAnimation(animBounce);
            }
        });

        imgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn=102;
                imgShare.startAnimation(animBounce);
            }
        });

        animBounce.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(btn==101){
                    onBackPressed();
                }
                else if(btn==102){
                    // Playback is paused and the play icon shown before the chooser opens.
                    if(videoView.isPlaying()){
                        img_play.setVisibility(View.VISIBLE);
                        videoView.pause();
                    }
                    Toast.makeText(ShareActivity.this,"Choose app to share",Toast.LENGTH_SHORT).show();
                    Intent shareVideo = new Intent(Intent.ACTION_SEND);
                    shareVideo.setType("video/*");
                    // Receiving apps open the video through the app's FileProvider.
                    shareVideo.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ShareActivity.this,
                            getPackageName() + ".provider", new File(videoPath)));
                    // Grants the chosen app read access to the content URI.
                    shareVideo.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(shareVideo, "Share using"));
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // Without extras, videoPath stays null and goBack stays false, so back shows the dialog.
        Bundle bundle = getIntent().getExtras();
        if(bundle !=null){
            videoPath = bundle.getString("videoPath");
            goBack = bundle.getBoolean("goBack");
        }
        videoView = findViewById(R.id.videoView);
        videoView.setVideoPath(videoPath);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Moves to 1 ms once the video is prepared, so a frame is drawn while playback
                // stays stopped.
                videoView.seekTo(1);
            }
        });

        main_layout = findViewById(R.id.main_layout);
        img_play = findViewById(R.id.img_play);
        // A tap anywhere on the layout toggles playback. It shows img_play when pausing and hides
        // it when starting.
        main_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(videoView.isPlaying()){
                    img_play.setVisibility(View.VISIBLE);
                    videoView.pause();
                }
                else{
                    img_play.setVisibility(View.GONE);
                    videoView.start();
                }
            }
        });

        // Asks the media scanner to index the video so other apps can find it. The completion
        // callback does nothing.
        MediaScannerConnection.scanFile(this, new String[] {videoPath}
                , null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });

        //ad
        final AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();

        // The ad is requested, and then its view is set to GONE.
        adView.loadAd(adRequest);
        adView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        if(goBack){
            super.onBackPressed();
        }
        else {
            // setCancelable(false) stops the dialog from closing by an outside tap or the back
            // key, so one of its two buttons must be chosen.
            new AlertDialog.Builder(ShareActivity.this).setMessage("Edit this video?")
                    .setCancelable(false)
                    .setPositiveButton("Or Go Home", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Resets static fields shared with PreviewActivity, so the next edit
                            // starts without them.
                            PreviewActivity.outName = null;
                            PreviewActivity.isSong = null;
                            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                                    + "/" + getResources().getString(R.string.app_folder) + "/.tmpv");
                            // Deletes each entry listed in .tmpv, then the folder itself.
                            // File.delete removes a directory only when it is empty, so a
                            // subfolder that still has contents stays.
                            if (file.isDirectory()) {
                                String[] children = file.list();
                                for (int i1 = 0; i1 < children.length; i1++) {
                                    new File(file, children[i1]).delete();
                                }
                                file.delete();
                            }
                            // in.mp4 in the app's private files directory is removed as well.
                            File file2 = new File(getFilesDir() + "/in.mp4");
                            if (file2.exists()) {
                                file2.delete();
                            }
                            // Opens MainActivity and finishes this screen.
                            Intent intent = new Intent(ShareActivity.this,MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }).setNegativeButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The "Yes" answer, meaning edit the video, takes the normal back step
                            // to the previous screen.
                            ShareActivity.super.onBackPressed();
                        }
                    }).show();
        }
    }
}
