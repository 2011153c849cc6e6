/*
 * Covers the photo picker: the storage permission prompt, the folder list, selection inside and
 * across folders, the 50-photo limit, and what Done writes. Selections live in the static
 * ImagePickerFolderActivity.imagesSelected. That is why a choice made in one folder counts in
 * another, and why the limit test can fill the list directly. Done needs at least two photos, then
 * writes them as 540 × 960 JPEGs under PVMake/.tmpv in the order they were chosen, and the tests
 * sample their pixels.
 */
package com.ixtenix.pvmake;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PickTest extends AppTest {

    @Test
    public void deniedStorageClosesGrantedListsEachFolder() throws Exception {
        // Denying the permission returns to the home screen with a toast, and a second try can
        // still grant it.
        steps("click create", "deny");
        assertTrue(screen, screen.startsWith("[MainActivity]"));
        assertTrue(screen, screen.contains("toast: Cannot use this feature without requested permission"));
        steps("click create", "grant");
        assertTrue(screen, screen.startsWith("[ImagePickerFolderActivity] | Folders | Beach | City"));
        assertEquals(2, ((ImagePickerFolderActivity) device.current()).adapter.getItemCount());
    }

    @Test
    public void folderShowsNewestFirstAndTapsSelectAcrossFolders() throws Exception {
        steps("click create", "grant");
        // Makes sand.jpg newer than sea.jpg, so the newest-first order puts sand at index 0.
        storage("Beach/sea.jpg").setLastModified(1000000000L);
        storage("Beach/sand.jpg").setLastModified(2000000000L);
        steps("tap galaryFolder 0");
        ImagePickerActivity beach = (ImagePickerActivity) device.current();
        assertTrue(beach.images.get(0).getPath().endsWith("sand.jpg"));

        // Chooses sea and then sand, so the count reads 2 and the selection adapter holds both.
        steps("tap galary 1 iv_image", "tap galary 0 iv_image");
        assertEquals("2", beach.selected_photo.getText().toString());
        assertEquals(2, beach.adapterImage.getCount());
        // Tapping sea again removes it, leaving sand alone in the selection.
        steps("tap galary 1 iv_image");
        assertEquals("1", beach.selected_photo.getText().toString());
        assertEquals(beach.images.get(0), beach.adapterImage.getItem(0));
        steps("tap galary 0 iv_image");
        // With nothing selected, the selection bar is hidden.
        assertEquals(View.GONE, beach.selected_view.getVisibility());

        // The selection made in Beach carries over, so City already counts 1, and City's photo is
        // added as the second entry.
        steps("tap galary 0 iv_image", "back", "tap galaryFolder 1");
        ImagePickerActivity city = (ImagePickerActivity) device.current();
        assertEquals("1", city.selected_photo.getText().toString());
        steps("tap galary 0 iv_image");
        assertEquals("2", city.selected_photo.getText().toString());
        assertEquals(city.images.get(0), ImagePickerFolderActivity.imagesSelected.get(1));
    }

    @Test
    public void fiftyFirstPhotoIsRefused() throws Exception {
        steps("click create", "grant", "tap galaryFolder 0");
        // Fills the shared list to 50 with paths that do not exist, so the next real tap is the
        // 51st.
        for (int i = 0; i < 50; i++) {
            ImagePickerFolderActivity.imagesSelected.add(Uri.parse("/other/" + i + ".jpg"));
        }
        steps("tap galary 0 iv_image");
        assertTrue(screen, screen.contains("toast: You cannot select greater than 50 images"));
        assertEquals(50, ImagePickerFolderActivity.imagesSelected.size());
    }

    @Test
    public void doneNeedsTwoPhotosThenWritesUprightWholeFrames() throws Exception {
        steps("click create", "grant");
        // Timestamps far ahead of the other files put these two first in their newest-first
        // folders.
        storage("City/street.jpg").setLastModified(4000000000000L);
        storage("Beach/sea.jpg").setLastModified(4000000000000L);
        // One photo is not enough, so Done only shows a toast.
        steps("tap galaryFolder 1", "tap galary 0 iv_image", "click done");
        assertTrue(screen, screen.contains("toast: Please select at least two images"));

        // street is chosen first and sea second, so they become 0.jpeg and 1.jpeg.
        steps("back", "tap galaryFolder 0", "tap galary 0 iv_image", "click done");
        assertTrue(screen, screen.startsWith("[PreviewActivity]"));
        Bitmap street = BitmapFactory.decodeFile(storage("PVMake/.tmpv/0.jpeg").getPath());
        Bitmap sea = BitmapFactory.decodeFile(storage("PVMake/.tmpv/1.jpeg").getPath());
        // Each still is 540 wide and 960 high.
        assertEquals(540, street.getWidth());
        assertEquals(960, sea.getHeight());
        // street.jpg is stored on its side, tagged 90 degrees: upright it is white above red.
        assertTrue(near(street, 100, 200, 0xFFFFFFFF) && near(street, 440, 200, 0xFFFFFFFF));
        assertTrue(near(street, 270, 800, 0xFFE53935));
        // sea.jpg is wide: fitted whole, its sand band shows where a crop would show sea.
        assertTrue(near(sea, 270, 600, 0xFFFFEE58));
    }

    @Test
    public void photoGoneFromStorageStopsDoneWithAMessage() throws Exception {
        steps("click create", "grant", "tap galaryFolder 0", "tap galary 0 iv_image", "tap galary 1 iv_image");
        // Removes the second chosen file after selection but before Done.
        assertTrue(new File(ImagePickerFolderActivity.imagesSelected.get(1).getPath()).delete());
        steps("click done");
        // Done stays on the picker with a toast and opens no dialog.
        assertTrue(screen, screen.startsWith("[ImagePickerActivity]"));
        assertTrue(screen, screen.contains("toast: Could not save the selected images"));
        assertFalse(screen, screen.contains("dialog:"));
    }
}
