/*
 * Shows a two-column grid of ten frame drawables and returns the user's choice to the calling
 * activity as a result. Tapping an item always ends the screen with RESULT_OK. The static currIm
 * remembers the last chosen position across openings, so tapping that same position again clears
 * it and returns an intent with no "frameData" extra. The back button plays a bounce animation and
 * leaves only once the animation ends.
 */
package com.ixtenix.pvmake;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

public class FrameActivity extends AppCompatActivity {

    private ImageButton backBtn;
    private RecyclerView re_frame;
    private Integer[] frameData;
    /**
     * Static, so it outlives this activity instance; FrameAdapter reads it while binding to mark
     * the current frame, and -1 means no frame is chosen.
     */
    public static int currIm = -1;
    /**
     * Records which button started the shared bounce animation; 101, meaning back, is the only
     * value this screen sets.
     */
    private int btn = 101;
    private Animation animBounce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frame);
        getSupportActionBar().hide();

        TextView tv = findViewById(R.id.tool_txt);
        Typeface face = Typeface.createFromAsset(getAssets(),"fonts/Qarmic sans Abridged.ttf");
        tv.setTypeface(face);

        backBtn = findViewById(R.id.back);
        animBounce = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the animation starts because onAnimationEnd reads it to decide what
                // to do.
                btn = 101;
                backBtn.startAnimation(animBounce);
            }
        });

        animBounce.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Going back waits for the animation to end so the bounce is seen before the
                // screen closes.
                if(btn==101)
                {
                    onBackPressed();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The order here is the grid order, so a position from the adapter indexes straight into
        // this array.
        frameData = new Integer[] { R.drawable.frame_1, R.drawable.frame_2, R.drawable.frame_3, R.drawable.frame_4,
                R.drawable.frame_5, R.drawable.frame_6, R.drawable.frame_7, R.drawable.frame_8, R.drawable.frame_9,
                R.drawable.frame_10};


        int columns = 2;
        GridLayoutManager manager = new GridLayoutManager(this, columns);
        re_frame = findViewById(R.id.re_frame);
        re_frame.setLayoutManager(manager);
        FrameAdapter adapter = new FrameAdapter(this, frameData , new FrameAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

                // Example: with frame 3 chosen earlier (currIm 3), tapping position 3 resets
                // currIm to -1 and returns no extra, while tapping position 5 sets currIm to 5 and
                // returns frameData[5].
                if(currIm == position)
                {
                    currIm = -1;
                    Intent returnIntent = new Intent();
                    setResult(Activity.RESULT_OK,returnIntent);
                    finish();
                }else {
                    currIm = position;
                    Intent returnIntent = new Intent();
                    // The extra holds the drawable resource id, not the position.
                    returnIntent.putExtra("frameData", frameData[position]);
                    setResult(Activity.RESULT_OK,returnIntent);
                    finish();
                }
            }
        });
        re_frame.setAdapter(adapter);
    }
}
