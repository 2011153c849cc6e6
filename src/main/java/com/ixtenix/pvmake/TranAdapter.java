/*
 * Displays an array of image resources as selectable rows and reports taps to a listener supplied
 * with a PreviewActivity. Each row loads its image with Glide and shows a selection marker only
 * when its position equals curPos, which starts at 0, so the first row begins selected. A tap
 * moves curPos, rebinds every row so the old marker hides and the new one shows, then passes the
 * position to the listener.
 */
package com.ixtenix.pvmake;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class TranAdapter extends RecyclerView.Adapter<TranAdapter.ViewHolder> {
    private int curPos = 0;
    private Integer[] mData;
    private LayoutInflater mInflater;
    private PreviewActivity context;
    private final OnItemClickListener listener;

    // data is passed into the constructor
    TranAdapter(PreviewActivity context, Integer[] data, OnItemClickListener listener) {

        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context=context;
        this.listener=listener;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.tran_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the imageview in each row
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Exceptions from Glide are caught, so the marker and click handler below are still set
        // for this row.
        try{
            Glide
                    .with(context)
                    .load(mData[position])
                    .into(holder.imgView);
        }catch (Exception e){}

        // Visibility is set both ways because holders are reused; a recycled holder from the
        // selected row would otherwise keep its marker.
        if(curPos==position){
            holder.slImgView.setVisibility(View.VISIBLE);
        }else{
            holder.slImgView.setVisibility(View.GONE);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebinding all rows is needed because the previous selection must also redraw;
                // tapping row 3 while row 0 is selected rebinds row 0 to hide its marker.
                curPos=position;
                notifyDataSetChanged();
              listener.onItemClick(position);
            }
        });
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // The row count is the length of the array given to the constructor.
        return mData.length;
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView slImgView;
        ImageView imgView;

        ViewHolder(View itemView) {
            super(itemView);
            slImgView = itemView.findViewById(R.id.sl_image);
            imgView = itemView.findViewById(R.id.iv_image);
        }
    }

    // allows clicks events to be caught
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
