/*
 * Collects a text string, a colour and a font from the user and returns them to the calling
 * activity as result extras. Typing in the edit field copies into a preview label and slText. The
 * palette bar sets the preview colour and slColor. The font dialog sets the preview typeface and
 * slFont. The done button packs the three values into an Intent and finishes with RESULT_OK, while
 * the back button plays a bounce animation whose end listener does the back navigation, so leaving
 * waits for the animation to finish.
 */
package com.ixtenix.pvmake;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xiaopo.flying.sticker.FontProvider;
import com.xiaopo.flying.sticker.FontsAdapter;
import com.xiaopo.flying.sticker.PaletteBar;

import java.util.List;

public class TextActivity extends AppCompatActivity {
    EditText text;
    TextView preView;
    private String slText, slFont;
    private ImageButton backBtn;
    private Animation animBounce;
    LinearLayout text_color, text_font, text_done;
    /**
     * slColor stays 0 until a palette colour is picked, so finishing without picking returns 0;
     * btn starts at 101, the value the animation end listener treats as a back request.
     */
    private int slColor, btn=101;
    private LinearLayout selficolorpicker;
    private boolean colorView=false;
    private FontProvider fontProvider;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        getSupportActionBar().hide();

        TextView toolTxt=findViewById(R.id.tool_txt);
        Typeface customFont = Typeface.createFromAsset(getAssets(),"fonts/Qarmic sans Abridged.ttf");
        toolTxt.setTypeface(customFont);

        backBtn = findViewById(R.id.back);
        animBounce = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The marker is set before the animation starts so that onAnimationEnd knows this
                // bounce should navigate back.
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
                // Back navigation runs only once the bounce has ended, and only while btn holds
                // 101.
                if(btn==101){
                    onBackPressed();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        preView=findViewById(R.id.preView);
        text=findViewById(R.id.text);
        text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // This runs after each edit, so the preview and slText always match the field;
                // slText stays null if the field is never edited, and done then sends a null
                // string.
                preView.setText(editable);
                slText=editable.toString();
            }
        });

        selficolorpicker=findViewById(R.id.Selficolorpicker);

        // The palette is built in code and placed inside the layout container, which the colour
        // button shows and hides.
        PaletteBar paletteBar=new PaletteBar(this);
        selficolorpicker.addView(paletteBar);
        paletteBar.setListener(new PaletteBar.PaletteBarListener() {
            @Override
            public void onColorSelected(int color) {
                preView.setTextColor(color);
                slColor=color;
            }
        });

        fontProvider = new FontProvider(getResources());

        text_color=findViewById(R.id.text_color);
        text_font=findViewById(R.id.text_font);
        text_done=findViewById(R.id.text_done);

        text_color.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // colorView mirrors the container's visibility and starts false, so the first tap
                // shows the palette and the next tap hides it.
                if(colorView) {
                    selficolorpicker.setVisibility(View.GONE);
                    colorView=false;
                }else{
                    selficolorpicker.setVisibility(View.VISIBLE);
                    colorView=true;
                }
            }
        });
        text_font.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is fetched on each tap and held final so the dialog callback maps the
                // tapped index back to the same name; for example which = 2 picks the third name
                // for both the typeface lookup and slFont.
                final List<String> fonts =fontProvider.getFontNames();
                FontsAdapter adapter = new FontsAdapter(TextActivity.this, fonts, fontProvider);
                new AlertDialog.Builder(TextActivity.this).setTitle("Select Font").setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        preView.setTypeface(fontProvider.getTypeface(fonts.get(which)));
                        slFont=fonts.get(which);
                    }
                }).show();
            }
        });

        text_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller reads the result under these three keys; slFont is null if no font
                // was ever picked.
                Intent intent=new Intent();
                intent.putExtra("slText",slText);
                intent.putExtra("slColor",slColor);
                intent.putExtra("slFont",slFont);
                // The result must be set before finish() so that it is delivered to the caller.
                setResult(RESULT_OK,intent);
                finish();
            }
        });
    }

}
