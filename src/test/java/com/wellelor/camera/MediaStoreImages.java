/*
 * Replaces MediaStore.Images.Media.insertImage for a file path under Robolectric. The file is
 * decoded with BitmapFactory, and the bitmap goes to the framework's bitmap overload, which does
 * the insert.
 */
package com.wellelor.camera;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileNotFoundException;

/**
 * What the device's media store does with a saved photo's path, which Robolectric's legacy graphics
 * cannot: the framework decodes the file through ImageDecoder. This decodes it with BitmapFactory
 * and hands on to the framework's insert of a bitmap.
 */
@Implements(MediaStore.Images.Media.class)
public class MediaStoreImages {

    @Implementation
    protected static String insertImage(ContentResolver resolver, String imagePath, String name, String description)
            throws FileNotFoundException {
        Bitmap source = BitmapFactory.decodeFile(imagePath);
        // A file that doesn't decode, whether missing or not an image, raises
        // FileNotFoundException carrying the path.
        if (source == null) {
            throw new FileNotFoundException(imagePath);
        }
        return MediaStore.Images.Media.insertImage(resolver, source, name, description);
    }
}
