/*
 * Shows a folder's images in the picker grid and toggles each one in the shared static list
 * ImagePickerFolderActivity.imagesSelected when its thumbnail is tapped. The selection marker is
 * derived from that list on every bind. After each tap it refreshes the selected strip and count
 * on the ImagePickerActivity reached through its static obj field.
 */
package com.ixtenix.pvmake;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.List;

public class ImagePickerAdapter extends RecyclerView.Adapter<ImagePickerAdapter.ViewHolder> {
    private List<Uri> mData;
    private LayoutInflater mInflater;
    private Context context;
    // data is passed into the constructor
    ImagePickerAdapter(Context context, List<Uri> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context = context;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.image_picker_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the display views for each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {

            Glide.with(context).load(mData.get(position).toString()).into(holder.imgView);

            // Cells are marked by list membership rather than by a stored flag, since a holder can
            // be reused for another position.
            if (containsImage(mData.get(position))) {
                holder.itemView.setSelected(true);
                holder.selectedImg.setVisibility(View.VISIBLE);
            }else{
                holder.itemView.setSelected(false);
                holder.selectedImg.setVisibility(View.GONE);
            }

        }catch (Exception e){}
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imgView;
        ImageView selectedImg;
        ViewHolder(View itemView) {
            super(itemView);
            imgView = itemView.findViewById(R.id.iv_image);
            selectedImg = itemView.findViewById(R.id.selected);
            // The holder handles the tap itself and finds its row through getAdapterPosition.
            imgView.setOnClickListener(this);
        }



        @Override
        public void onClick(View v) {

            // Example: with 50 images picked, tapping a new image only shows the toast, while
            // tapping one of the 50 still removes it and brings the count to 49.
            if(ImagePickerFolderActivity.imagesSelected.size()>=50 && !containsImage(mData.get(getAdapterPosition())))
            {
                Toast.makeText(context , "You cannot select greater than 50 images" , Toast.LENGTH_LONG).show();
            }else if(!containsImage(mData.get(getAdapterPosition()))){
                // Appended at the end, so pick order is the order in which the frames are later
                // written.
                ImagePickerFolderActivity.imagesSelected.add(mData.get(getAdapterPosition()));
                v.setSelected(true);
                selectedImg.setVisibility(View.VISIBLE);
            }else{
                // removeImage also refreshes adapterImage, and the refresh just below repeats it.
                removeImage(mData.get(getAdapterPosition()));
                v.setSelected(false);
                selectedImg.setVisibility(View.GONE);
            }
            // Relies on ImagePickerActivity.obj, which that activity assigns before it builds this
            // adapter.
            ImagePickerActivity.obj.adapterImage.notifyDataSetChanged();
            if(ImagePickerFolderActivity.imagesSelected.size()>0)
            {
                ImagePickerActivity.obj.selected_view.setVisibility(View.VISIBLE);
            }else {
                ImagePickerActivity.obj.selected_view.setVisibility(View.GONE);
            }
            ImagePickerActivity.obj.selected_photo.setText(""+ImagePickerFolderActivity.imagesSelected.size());

        }
    }

    /**
     * Membership uses Uri equality, so two Uris parsed from the same path match.
     */
    public boolean containsImage(Uri str) {

        return ImagePickerFolderActivity.imagesSelected.contains(str);
    }

    public void removeImage(Uri str) {

        ImagePickerFolderActivity.imagesSelected.remove(str);
        ImagePickerActivity.obj.adapterImage.notifyDataSetChanged();
    }
}
