/*
 * Checks that FileLister lists the file paths of images in the Camera folder of the MediaStore, in
 * insertion order. The paths must match those that getRealPathFromURI gives.
 */
package com.sollerio.mvrjavautils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileListerTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Inserts an image row with a display name and a relative folder, and returns its content Uri.
     */
    private Uri store(String name, String folder) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Test
    public void listsThePathsOfCameraImagesOnlyPastImagesWithNoBucket() {
        Uri beach = store("beach.jpg", "Camera/");
        store("menu.png", "Screenshots/");
        ContentValues atStorageRoot = new ContentValues();
        // A null bucket name gives a row that belongs to no folder. sunset is stored after it, so
        // the listing must go past it.
        atStorageRoot.putNull(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        context.getContentResolver().update(store("notes.png", "Download/"), atStorageRoot, null, null);
        Uri sunset = store("sunset.jpg", "Camera/");
        // FileLister is shared through instance() and needs a context before listing.
        FileLister.instance().setContext(context);

        String[] files = FileLister.instance().listFiles("");
        assertEquals(2, files.length);
        assertEquals(FileLister.instance().getRealPathFromURI(context, beach), files[0]);
        assertEquals(FileLister.instance().getRealPathFromURI(context, sunset), files[1]);
        assertTrue(files[0].contains("/Camera/beach"));
    }
}
