/*
 * Stand-in for the sticker library's FontProvider, which no registry serves; written from its
 * callers. It lists the font files under assets/fonts and makes their typefaces.
 */
package com.xiaopo.flying.sticker;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FontProvider {

    private static final String FONTS = "fonts";
    private final AssetManager assets;
    private final Map<String, Typeface> typefaces = new HashMap<>();

    public FontProvider(Resources resources) {
        this.assets = resources.getAssets();
    }

    /** The file names under assets/fonts, in name order. */
    public List<String> getFontNames() {
        try {
            List<String> names = new ArrayList<>(Arrays.asList(assets.list(FONTS)));
            Collections.sort(names);
            return names;
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }

    public Typeface getTypeface(String name) {
        Typeface face = typefaces.get(name);
        if (face == null) {
            face = Typeface.createFromAsset(assets, FONTS + "/" + name);
            typefaces.put(name, face);
        }
        return face;
    }
}
