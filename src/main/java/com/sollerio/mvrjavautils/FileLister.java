/*
 * Collects filesystem paths of images in the media store whose bucket is "Camera". listFiles
 * queries external images, builds a content URI for each row from its _ID, and resolves that URI
 * through getRealPathFromURI in a second query for the DATA column. listFiles uses the context
 * stored by setContext, so setContext must be called first. Every construction overwrites the
 * shared instance, so instance() returns the most recently created object.
 */
package com.sollerio.mvrjavautils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FileLister {

    private static FileLister instance = null;
    private Context context;

    /**
     * Any direct construction replaces the shared instance, including one created earlier by
     * instance().
     */
    public FileLister() {
        instance = this;
    }


    public static FileLister instance() {
        if (instance == null) {
            instance = new FileLister();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns the DATA column of the first row for the given content URI, or null when it has no
     * row. The cursor is closed on every path, including when a step throws.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if (!cursor.moveToFirst()) return null;
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Runs one extra media-store query per image row and returns paths in the order of the outer
     * cursor; when no rows match, it returns a zero-length array.
     */
    public String[] listFiles(String path) {
        Log.i("ListingImages", "listFiles");
        final String[] columns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN};
        List<String> imageList = new ArrayList<>();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor imagecursor = context.getContentResolver().query(uri, columns, null, null, null);
        Log.i("ListingImages", "is cur ok");
        Log.i("ListingImages", "cur count:" + imagecursor.getCount());
        if (imagecursor.moveToFirst()) {
            // Column indexes are resolved once, before the loop, because they stay the same for
            // every row.
            int bucketColumn = imagecursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int dateColumn = imagecursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
            do {
                final String bucket = imagecursor.getString(bucketColumn);
                final String datetaken = imagecursor.getString(dateColumn);
                int id = imagecursor.getInt(imagecursor.getColumnIndex(MediaStore.Images.Media._ID));
                // For _ID 42 this yields EXTERNAL_CONTENT_URI followed by "/42".
                Uri imageURI = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));
                String realPath = getRealPathFromURI(context, imageURI);

                // Only images from the camera bucket that still have a row are returned
                if ("Camera".equals(bucket) && realPath != null) {
                    imageList.add(realPath);
                }

                Log.i("ListingImages", " bucket=" + bucket + "  date_taken=" + datetaken);
                Log.i("ListingImages", " bucket=" + bucket + "  URI=" + imageURI);
                Log.i("ListingImages", " bucket=" + bucket + "  realURI=" + realPath);
            } while (imagecursor.moveToNext());
        }
        imagecursor.close();

        // Filling a presized array makes toArray write into it in place instead of allocating a
        // new one.
        String[] result = new String[imageList.size()];
        imageList.toArray(result);
        return result;
    }
}
