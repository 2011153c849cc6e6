/*
 * Opening screen of the picker. Once storage write permission is granted, it lists one sample
 * image per gallery folder in a two-column grid through ImagePickerFolderAdapter. It also owns the
 * static imagesSelected list that ImagePickerActivity and its adapters read and change, and it
 * recreates that list empty each time the grid is built, so reopening this screen drops earlier
 * picks. When permission is missing it asks for it and, on grant, restarts itself so onCreate runs
 * again with the permission held.
 */
package com.ixtenix.pvmake;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ImagePickerFolderActivity extends AppCompatActivity {

    /**
     * Null until onCreate reaches the permission-granted branch; the other picker screens use it
     * as already created.
     */
    public static List<Uri> imagesSelected;
    private ImageButton backBtn;
    private RecyclerView recyclerViewFolder;
    public ImagePickerFolderAdapter adapter;
    private Animation animBounce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker_folder);
        getSupportActionBar().hide();

        TextView tv = findViewById(R.id.tool_txt);
        Typeface face = Typeface.createFromAsset(getAssets(),"fonts/Qarmic sans Abridged.ttf");
        tv.setTypeface(face);

        backBtn = findViewById(R.id.back);
        animBounce = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backBtn.startAnimation(animBounce);
            }
        });

        animBounce.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Every end of the bounce goes back, since the back button is the only thing on
                // this screen that starts it.
                onBackPressed();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Without permission, the grid and imagesSelected stay unset until the request result
        // restarts this activity.
        if(ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
        {
            isStoragePermissionGranted();

        }else{
            imagesSelected = new ArrayList<>();
            List<Uri> listOfAllImages = getImagesFolder(this);

            recyclerViewFolder = findViewById(R.id.galaryFolder);
            int gridSize = 2 ;
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, gridSize);
            recyclerViewFolder.setLayoutManager(gridLayoutManager);
            adapter = new ImagePickerFolderAdapter(this,listOfAllImages);
            recyclerViewFolder.setAdapter(adapter);
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // 1 is the request code passed in isStoragePermissionGranted.
            case 1: {

                boolean granted = false;
                if (grantResults.length > 0 && grantResults[0] ==PackageManager.PERMISSION_GRANTED) {

                    granted = true;
                    // finish followed by startActivity with the same intent builds a fresh
                    // instance whose onCreate finds the permission granted.
                    finish();
                    startActivity(getIntent());

                }

                // An empty result array counts as denied too and closes the screen.
                if(!granted)
                {
                    Toast.makeText(this,"Cannot use this feature without requested permission" , Toast.LENGTH_LONG ).show();
                    finish();
                }

                return;
            }
        }
    }

    /**
     * Returns true when the permission is already held or the SDK is below 23; otherwise it starts
     * the request and returns false, and the answer arrives in onRequestPermissionsResult.
     */
    public  boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Returns one image path per folder. Rows are sorted by bucket name so each folder's rows are
     * adjacent, and the first path of each new name becomes that folder's entry. For example,
     * buckets A, A, B, B, B give two entries. Rows with a null bucket name or path are skipped.
     */
    public List<Uri> getImagesFolder(Context context) {
        Uri uri;
        Cursor cursor = null;

        List<Uri> listOfAllFolder = new ArrayList<Uri>();

        try {
            String absolutePathOfImage = null;
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            String[] projection = { MediaStore.MediaColumns.DATA,
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME , MediaStore.Images.ImageColumns.ORIENTATION};

            cursor = context.getApplicationContext().getContentResolver().query(uri, projection, null,
                    null, MediaStore.Images.Media.BUCKET_DISPLAY_NAME +" ASC");
            try {
                int column_index_folder_name = cursor.getColumnIndexOrThrow(
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                String prevFolderName = "";
                while (cursor.moveToNext()) {

                    // Comparing only with the previous row works because of the ascending sort; a
                    // folder whose first row has a null path is picked up by its next row that has
                    // one.
                    if(cursor.getString(column_index_folder_name)!=null && !prevFolderName.equals(cursor.getString(column_index_folder_name))
                            && cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA))!=null)
                    {
                        prevFolderName = cursor.getString(column_index_folder_name);
                        absolutePathOfImage = cursor.getString(cursor
                                .getColumnIndex(MediaStore.MediaColumns.DATA));
                        // Each entry is a sample image path, not a folder; the folder name itself
                        // is not kept in the list.
                        listOfAllFolder.add(Uri.parse(absolutePathOfImage));
                    }
                }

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

        return listOfAllFolder;
    }

}
