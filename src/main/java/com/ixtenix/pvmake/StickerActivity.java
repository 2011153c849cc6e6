/*
 * Shows 26 sticker drawables in a three-column grid and returns the tapped one to the caller. A
 * tap puts the drawable's resource id in the "stickerData" extra with RESULT_OK and finishes. The
 * back button bounces first and then leaves without a result.
 */
package com.ixtenix.pvmake;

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

public class StickerActivity extends AppCompatActivity {

    private Animation animBounce;
    /**
     * Only 101 (back) is ever set. The animation listener acts on it once the bounce ends.
     */
    private int btn = 101;
    private ImageButton backBtn;

    private Integer[] stickerData;
    private RecyclerView re_sticker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker);

        getSupportActionBar().hide();

        TextView tool_txt = findViewById(R.id.tool_txt);
        Typeface custom_font= Typeface.createFromAsset(getAssets(), "fonts/Qarmic sans Abridged.ttf");
        tool_txt.setTypeface(custom_font);

        backBtn=findViewById(R.id.back);

        animBounce = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn=101;
                backBtn.startAnimation(animBounce);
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
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        // The order here is the grid order, and the adapter's position indexes straight into this
        // array.
        stickerData = new Integer[]{
                R.drawable.s_1,R.drawable.s_2,R.drawable.s_3,R.drawable.s_4,R.drawable.s_5,
                R.drawable.s_6,R.drawable.s_7,R.drawable.s_8,R.drawable.s_9,R.drawable.s_10,
                R.drawable.s_11,R.drawable.s_12,R.drawable.s_13,R.drawable.s_14,R.drawable.s_15,
                R.drawable.s_16,R.drawable.s_17,R.drawable.s_18,R.drawable.s_19,R.drawable.s_20,
                R.drawable.s_21,R.drawable.s_22,R.drawable.s_23,R.drawable.s_24,R.drawable.s_25,
                R.drawable.s_26,};

        // With three columns, the 26 stickers fill nine rows, and the last row holds two.
        RecyclerView.LayoutManager effectLayoutManager = new GridLayoutManager(this,3);
        re_sticker = findViewById(R.id.re_sticker);
        re_sticker.setLayoutManager(effectLayoutManager);
        StickerAdapter effectAdapter = new StickerAdapter(StickerActivity.this, stickerData, new StickerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Intent stickerIntent = new Intent();
                // The extra holds the drawable's resource id as an Integer, not the image itself.
                stickerIntent.putExtra("stickerData",stickerData[position]);
                setResult(RESULT_OK,stickerIntent);
                finish();
            }
        });
        re_sticker.setAdapter(effectAdapter);
    }
}
