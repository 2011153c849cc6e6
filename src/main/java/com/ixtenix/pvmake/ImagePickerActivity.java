/*
 * Lists the images of one gallery folder in a three-column grid and keeps a strip showing the
 * shared selection held in ImagePickerFolderActivity.imagesSelected. The adapters reach back into
 * this screen through the static obj reference to refresh that strip and its count. Pressing done
 * with at least two images picked starts a background task. It clears a temporary folder under
 * external storage and writes each selected image, turned upright and fitted to 540x960 or
 * 640x640, as a numbered JPEG, then opens PreviewActivity on success. The back and done buttons
 * share one bounce animation, with btn telling its end handler which was pressed.
 */
package com.ixtenix.pvmake;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtenix.pvmake.util.ScalingUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImagePickerActivity extends AppCompatActivity {

    private ImageButton backBtn;
    private ImageButton imgDone;
    /**
     * Starts empty, so the grid shows nothing when the intent carries no extras.
     */
    List<Uri> images = new ArrayList<>();
    /**
     * Static handle to the current instance; ImagePickerAdapter uses it to reach adapterImage,
     * selected_view and selected_photo, so it must be set in onCreate before any cell can be
     * tapped.
     */
    public static ImagePickerActivity obj;
    private RecyclerView recyclerView;
    public LinearLayout selected_view;
    public TextView selected_photo;
    public ImagePickerAdapter adapter;
    public ImageSelectedAdapter adapterImage;
    private Animation animBounce;
    /**
     * 101 means back and 102 means done; each click handler sets it just before starting the
     * shared animation.
     */
    private int btn = 101;
    /**
     * Chooses the output size in createImg: true gives 640x640 and false gives 540x960.
     */
    public static boolean isVideoTypeSquire;
    /**
     * Public and static, and overwritten by createImg for every image, so the size used last stays
     * visible after the task.
     */
    public static int imgWidth = 640;
    public static int imgHeight = 640;
    ProgressDialog pd ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);
        getSupportActionBar().hide();
        TextView tv = findViewById(R.id.tool_txt);
        Typeface face = Typeface.createFromAsset(getAssets(),"fonts/Qarmic sans Abridged.ttf");
        tv.setTypeface(face);

        backBtn = findViewById(R.id.back);
        imgDone = findViewById(R.id.done);
        animBounce = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn = 101;
                backBtn.startAnimation(animBounce);
            }
        });

        imgDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn = 102;
                imgDone.startAnimation(animBounce);
            }
        });
        animBounce.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(btn==101)
                {
                    onBackPressed();
                }else if(btn==102)
                {
                    // The count comes from the shared static list, so images picked in other
                    // folders during the same folder-screen session count too.
                    if(ImagePickerFolderActivity.imagesSelected.size()<2)
                    {
                        Toast.makeText(ImagePickerActivity.this , "Please select at least two images" , Toast.LENGTH_LONG).show();
                    }else {
                        // The done button always uses the 540x960 size; only selectVideotype's
                        // dialog sets the square choice.
                        isVideoTypeSquire = false;
                        // A new task is created each time because an AsyncTask instance can run
                        // only once.
                        new saveImageAsyncTask().execute();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Set before the adapters are built, since their click handlers dereference obj.
        ImagePickerActivity.obj = this;

        // images of the folder chosen on the previous screen
        Bundle extras = getIntent().getExtras();
        // Without extras the list stays empty and the grid shows no images.
        if (extras != null) {
            images = getImagesFromGallary(this,extras.getString("folderName"));
        }

        recyclerView = findViewById(R.id.galary);
        int gridSize = 3 ;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, gridSize);
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new ImagePickerAdapter(this,images);
        recyclerView.setAdapter(adapter);
        selected_view = findViewById(R.id.selected_view);
        selected_photo = findViewById(R.id.selected_photo);

        //adapter of grid view
        GridView gridview = findViewById(R.id.selected_grid_view);
        // This strip and the picker grid read the same static list, so a change made in one shows
        // in the other after notifyDataSetChanged.
        adapterImage = new ImageSelectedAdapter(this, ImagePickerFolderActivity.imagesSelected );
        gridview.setAdapter(adapterImage);

        // Restores the strip and count when this screen opens with images already picked in
        // another folder.
        if(ImagePickerFolderActivity.imagesSelected.size()>0)
        {
            selected_view.setVisibility(View.VISIBLE);
            selected_photo.setText(""+ImagePickerFolderActivity.imagesSelected.size());
        }

        pd = new ProgressDialog(this);
        pd.setMessage("Please wait..");

    }

    /**
     * Shows a dialog offering square or full-screen output; either button records the choice in
     * isVideoTypeSquire, closes the dialog and starts the save task.
     */
    private void selectVideotype() {

        final Dialog dialog = new Dialog(this);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setContentView(R.layout.dialog_video_type);
        TextView tvType = dialog.findViewById(R.id.tvVideoType);
        Typeface face = Typeface.createFromAsset(getAssets(),"fonts/Qarmic sans Abridged.ttf");
        tvType.setTypeface(face);
        Button btnSquire = dialog.findViewById(R.id.btnSquire);
        btnSquire.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isVideoTypeSquire = true;
                dialog.dismiss();
                new saveImageAsyncTask().execute();
            }
        })
        ;
        Button btnFullScreen = dialog.findViewById(R.id.btnFullScreen);
        btnFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isVideoTypeSquire = false;
                dialog.dismiss();
                new saveImageAsyncTask().execute();
            }
        });
        dialog.show();

    }


    /**
     * Writes the frames off the UI thread. The progress dialog is shown before the work and
     * dismissed after it.
     */
    private class saveImageAsyncTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shown on the UI thread before doInBackground runs, and dismissed in onPostExecute
            // whether saving worked or not.
            pd.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            // Files from an earlier run are deleted first so the folder holds only this
            // selection's frames; the folder itself is removed here and recreated below.
            File dirTemp = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_folder) +"/.tmpv");
            if (dirTemp.isDirectory()){
                String[] children = dirTemp.list();
                for (int i = 0; i < children.length; i++)
                {
                    new File(dirTemp, children[i]).delete();
                }
                dirTemp.delete();
            }

            // Removes an in.mp4 left in app-private storage before new frames are written.
            File temp = new File(getFilesDir()+"/in.mp4");
            if (temp.exists()){
                temp.delete();
            }

            // If the folder cannot be created, the task reports false and no frame is written.
            if(!dirTemp.exists())
            {
                if(dirTemp.mkdirs())
                {
                }else {
                    return  false;
                }
            }


            // Selection order is frame order. For example, the third image picked becomes 2.jpeg.
            // An image that cannot be read or written stops the task with false.
            for(int i=0 ; i<ImagePickerFolderActivity.imagesSelected.size(); i++){
                // getPath yields a file path because the list holds Uris parsed from MediaStore
                // DATA paths.
                if(!createImg(dirTemp+"/"+i+".jpeg" , ImagePickerFolderActivity.imagesSelected.get(i).getPath())){
                    return false;
                }
            }

            // Reached only after every selected image was written.
            return true;

        }

        @Override
        protected void onPostExecute(Boolean saved) {
            pd.dismiss();
            // On failure only a toast appears, and the user stays on this screen with the
            // selection kept.
            if(saved)
            {
                // No extras are passed; the frames written above stay in the temporary folder.
                Intent intent = new Intent(ImagePickerActivity.this , PreviewActivity.class);
                startActivity(intent);
            }
            else{
                Toast.makeText(ImagePickerActivity.this, "Could not save the selected images", Toast.LENGTH_SHORT).show();
            }
        }
    }



    /**
     * Renders one picked image. It fixes EXIF orientation, fits the image to the output size, and
     * writes it as a JPEG at quality 70. Returns false when the image cannot be read or written.
     */
    private boolean createImg(String imgPath, String path) {

        Bitmap bitmap = rotateBitmap(path);
        if (bitmap == null) {
            return false;
        }
        Bitmap bitmapScaled;
        // Example: a false isVideoTypeSquire sets 540x960, so every frame of this run comes out
        // 540 wide and 960 tall.
        if(!isVideoTypeSquire)
        {
            imgWidth = 540;
            imgHeight = 960;
        }else {
            imgWidth = 640;
            imgHeight = 640;
        }
        // Both ScalingUtilities calls receive the same width and height, and the second call's
        // result replaces bitmap before it is written.
        bitmapScaled = ScalingUtilities.scaleCenterCrop(bitmap,imgWidth,imgHeight);
        bitmap = ScalingUtilities.ConvetrSameSizeNew(ImagePickerActivity.this, bitmap, bitmapScaled,imgWidth,imgHeight);

        // try-with-resources closes the stream whether compress returns or throws.
        try (FileOutputStream out = new FileOutputStream(imgPath)) {
            // compress returns false when encoding fails, which the task treats like a write
            // error.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Returns the decoded image turned upright according to its EXIF orientation. A normal or
     * unknown orientation, or EXIF that cannot be read, returns the decoded bitmap unchanged, and
     * an image that cannot be decoded returns null. Otherwise the source is recycled,
     * so only the returned bitmap may be used, and an OutOfMemoryError yields null.
     */
    public Bitmap rotateBitmap(String path) {

        Bitmap shot = null;
        // decodeFile returns null for a file it cannot decode; for normal orientation that null is
        // returned as is, otherwise it is checked after the switch.
        Bitmap unRotated = BitmapFactory.decodeFile(path);
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A null ExifInterface is read as undefined orientation, which falls to the default case.
        int orientation = ei == null ? ExifInterface.ORIENTATION_UNDEFINED : ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED);

        Matrix mat = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                mat.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                mat.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                // Minus 90 is a quarter turn counterclockwise, the same as 270 clockwise.
                mat.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                mat.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                // A 180 degree turn followed by a horizontal mirror equals a vertical flip.
                mat.setRotate(180);
                mat.postScale(-1, 1);

                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                mat.setRotate(90);
                // postScale applies the mirror after the rotation, so the order matters; transpose
                // here is a 90 degree turn followed by a horizontal mirror.
                mat.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                mat.setRotate(-90);
                mat.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                return unRotated;
        }

        // Only the transform path needs this guard, because createBitmap would throw on a null
        // source.
        if (unRotated == null) {
            return null;
        }

        try {
            // filter true smooths the transformed pixels, and the new bitmap takes the rotated
            // size; for example, a 4000x3000 source with ROTATE_90 becomes 3000x4000.
            shot = Bitmap.createBitmap(unRotated, 0, 0, unRotated.getWidth(), unRotated.getHeight(), mat, true);
            // Recycled only after createBitmap succeeds; on OutOfMemoryError the source is left
            // alone and shot stays null.
            unRotated.recycle();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return shot;
    }


    /**
     * Returns MediaStore image paths sorted newest first by DATE_ADDED, keeping rows whose bucket
     * name equals folderName, or every row for the special name tested in the loop.
     */
    public List<Uri> getImagesFromGallary(Context context , String folderName) {
        Uri uri;
        Cursor cursor = null;

        List<Uri> listOfAllImages = new ArrayList<Uri>();

        try {
            String absolutePathOfImage = null;
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            // Only the DATA path reaches the result; the bucket name is used for filtering.
            String[] projection = {MediaStore.MediaColumns.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME , MediaStore.Images.ImageColumns.ORIENTATION};

            cursor = context.getApplicationContext().getContentResolver().query(uri, projection, null,
                    null, MediaStore.Images.Media.DATE_ADDED +" DESC");
            try {
                // Throws if the column is absent, which is caught and leaves the list empty.
                int column_index_folder_name = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

                while (cursor.moveToNext()) {


                    //if folderName : -1 = recent
                    if(folderName.equals(cursor.getString(column_index_folder_name)) || folderName.equals("-1")){
                        absolutePathOfImage = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));

                        // The Uri is parsed from a plain file path, so a later getPath gives that
                        // path back.
                        listOfAllImages.add(Uri.parse(absolutePathOfImage));
                    }
                }

                // Closing is attempted on every path; the isClosed checks keep the finally block
                // and the outer handler from closing the cursor a second time.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }catch (Exception e){
                e.printStackTrace();
                cursor.close();
            }finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return listOfAllImages;
    }
}
