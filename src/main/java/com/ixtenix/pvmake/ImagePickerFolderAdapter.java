package com.ixtenix.pvmake;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

/**
 * Grid of photo folders: one photo of each folder with the folder's name. A tap opens that
 * folder's photos in ImagePickerActivity.
 */
public class ImagePickerFolderAdapter extends RecyclerView.Adapter<ImagePickerFolderAdapter.ViewHolder> {
    private List<Uri> mData;
    private LayoutInflater mInflater;
    private Context context;

    // data is passed into the constructor
    ImagePickerFolderAdapter(Context context, List<Uri> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context = context;
    }

    // inflates the cell layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.image_folder_item, parent, false);
        return new ViewHolder(view);
    }

    // binds the photo and its folder's name to each cell
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            Glide.with(context).load(mData.get(position).toString()).into(holder.imgView);
        } catch (Exception e) {}
        holder.folderName.setText(folderName(mData.get(position)));
    }

    // total number of cells
    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * The bucket name of a photo is the name of the folder that holds it.
     */
    private String folderName(Uri image) {
        return new File(image.getPath()).getParentFile().getName();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imgView;
        TextView folderName;

        ViewHolder(View itemView) {
            super(itemView);
            imgView = itemView.findViewById(R.id.iv_image);
            folderName = itemView.findViewById(R.id.tv_folder);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, ImagePickerActivity.class);
            intent.putExtra("folderName", folderName(mData.get(getAdapterPosition())));
            context.startActivity(intent);
        }
    }
}
