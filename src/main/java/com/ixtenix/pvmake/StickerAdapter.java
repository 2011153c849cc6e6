/*
 * Binds an array of drawable resource ids to a RecyclerView grid, loads each image with Glide and
 * marks one row with an overlay. curPos holds the marked position. A click moves curPos, redraws
 * all rows and reports the position to the listener.
 */
package com.ixtenix.pvmake;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.ViewHolder>{
    private Integer[] mData;
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Starts at 0, so the first sticker shows the overlay before any click.
     */
    private int curPos = 0;

    private final OnItemClickListener listener;
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    // data is passed into the constructor
    StickerAdapter(Context context, Integer[] data, OnItemClickListener listener) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context = context;
        this.listener = listener;
    }

    // inflates the row layout from xml when needed
    @Override
    public StickerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.sticker_item, parent, false);
        return new StickerAdapter.ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView slImgView,imgView;

        ViewHolder(View itemView) {
            super(itemView);
            slImgView = itemView.findViewById(R.id.sl_image);
            imgView = itemView.findViewById(R.id.iv_image);
        }
    }

    // binds the data to the view child views in each row.
    @Override
    public void onBindViewHolder(StickerAdapter.ViewHolder holder, final int position) {
        try{
            // Any exception from Glide is caught and ignored. The row still gets its overlay state
            // and click handler.
            Glide.with(context).load(mData[position]).into(holder.imgView);
        }catch (Exception e){
        }
        if(curPos == position){
            holder.slImgView.setVisibility(View.VISIBLE);
        }
        else{
            holder.slImgView.setVisibility(View.GONE);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // notifyDataSetChanged rebinds every row, which moves the overlay to the new
                // position before the listener runs.
                curPos = position;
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
}
