/*
 * Binds frame drawable ids to grid cells, loading each with Glide and showing a selection marker
 * on the cell whose position equals FrameActivity.currIm. A tap redraws the cells and hands the
 * position to the listener supplied by the activity, which decides the result.
 */
package com.ixtenix.pvmake;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.ViewHolder> {
    /**
     * The caller's array; getItemCount and binding index into it by adapter position.
     */
    private Integer[] mData;
    private LayoutInflater mInflater;
    private Context context;
    private int curPos = 0;

    private final OnItemClickListener listener;
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
    // data is passed into the constructor
    FrameAdapter(Context context, Integer[] data , OnItemClickListener listener) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context = context;
        this.listener = listener;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.frame_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the display views for each row
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        try { Glide.with(context).load(mData[position]).into(holder.imgView); }
        catch (Exception e){}

        // Selection is read from the activity's static field rather than kept here, so it is the
        // same state the activity updates when a frame is chosen.
        if(FrameActivity.currIm == position)
        {
            holder.slImgView.setVisibility(View.VISIBLE);
        }else {
            holder.slImgView.setVisibility(View.GONE);
        }
        // The position passed to the listener is the one captured when this cell was bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                curPos = position;
                // Every cell is rebound before the listener runs, so each marker is recomputed
                // from currIm.
                notifyDataSetChanged();
                listener.onItemClick(position);
            }
        });

    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.length;
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder{
        ImageView imgView;
        ImageView slImgView;
        ViewHolder(View itemView) {
            super(itemView);
            slImgView = itemView.findViewById(R.id.sl_image);
            imgView = itemView.findViewById(R.id.iv_image);

        }


    }
}
