/*
 * Stand-in for the sticker library's FontsAdapter, which no registry serves; written from its
 * caller. The font dialog's rows: each font's name shown in its own typeface.
 */
package com.xiaopo.flying.sticker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class FontsAdapter extends ArrayAdapter<String> {

    private final FontProvider fontProvider;

    public FontsAdapter(Context context, List<String> fonts, FontProvider fontProvider) {
        super(context, android.R.layout.simple_list_item_1, fonts);
        this.fontProvider = fontProvider;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        String font = getItem(position);
        row.setText(font.replaceFirst("\\.[^.]*$", ""));
        row.setTypeface(fontProvider.getTypeface(font));
        return row;
    }
}
