/*
 * Supplies a list-style view with one ImageView per photo URI, each loaded through Glide, so the
 * strip can be refreshed simply by changing the list and calling notifyDataSetChanged. Views
 * handed back by the view are reused instead of inflated again.
 */
package com.ixtenix.pvmake;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * The strip of selected photos, in selection order. It reads the shared list it was given, so it
 * shows that list as it is at each notifyDataSetChanged.
 */
public class ImageSelectedAdapter extends BaseAdapter {
    private List<Uri> mData;
    private LayoutInflater mInflater;
    private Context context;

    ImageSelectedAdapter(Context context, List<Uri> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context = context;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // There are no stable ids: the id is the row's position, so ids shift whenever the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast assumes the root of the selected_item layout is an ImageView, because reused
        // views come from this same inflation.
        ImageView imgView = (ImageView) convertView;
        if (imgView == null) {
            imgView = (ImageView) mInflater.inflate(R.layout.selected_item, parent, false);
        }
        try {
            // Glide gets the URI as a string and loads it into the recycled view, replacing
            // whatever photo it showed before.
            Glide.with(context).load(mData.get(position).toString()).into(imgView);
        } catch (Exception e) {}
        return imgView;
    }
}
