/*
 * Home screen: hides the action bar, sets a bundled font on the title, and moves on to folder
 * picking. The click only starts the bounce, and the animation's end listener starts the next
 * screen, so the bounce always plays to its end first.
 */
package com.ixtenix.pvmake;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Home screen. Its one button opens ImagePickerFolderActivity once the bounce ends.
 */
public class MainActivity extends AppCompatActivity {

    private ImageButton createBtn;
    private Animation animBounce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();

        TextView tv = findViewById(R.id.tool_txt);
        // The font must exist under assets/fonts, because createFromAsset throws when the asset is
        // missing.
        Typeface face = Typeface.createFromAsset(getAssets(),"fonts/Qarmic sans Abridged.ttf");
        tv.setTypeface(face);

        createBtn = findViewById(R.id.create);
        // One Animation is loaded once and reused for every tap; its listener is attached below,
        // before any tap can start it.
        animBounce = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createBtn.startAnimation(animBounce);
            }
        });

        animBounce.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Each bounce that ends opens a new ImagePickerFolderActivity, stacked on top of
                // this screen.
                startActivity(new Intent(MainActivity.this, ImagePickerFolderActivity.class));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
}
