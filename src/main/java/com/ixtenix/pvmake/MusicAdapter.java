package com.ixtenix.pvmake;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One row per song with its title and time. The selected row shows its mark.
 */
public class MusicAdapter extends ArrayAdapter<MusicItem> {
    private LayoutInflater mInflater;

    MusicAdapter(Context context, ArrayList<MusicItem> data) {
        super(context, R.layout.music_item, data);
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = mInflater.inflate(R.layout.music_item, parent, false);
        }
        MusicItem item = getItem(position);
        ((TextView) row.findViewById(R.id.tv_title)).setText(item.getSongTitle());
        ((TextView) row.findViewById(R.id.tv_time)).setText(item.getSongTime());
        // Both branches are set because rows are reused.
        row.findViewById(R.id.sl_image).setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
        return row;
    }
}
