/*
 * Checks PhotoActivity when another app sends an image by SEND with a content URI that has no file
 * path. MediaProvider, registered under another app's authority, serves a JPEG written into the
 * cache folder through its static shared field. The screen must copy it to temp_shared.jpg in the
 * album folder, hide rename and delete, and remove the copy when destroyed. A SEND with no stream
 * must show a toast and finish.
 */
package com.wellelor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Job 17: an image another app sends by content URI, which has no file path. */
@RunWith(RobolectricTestRunner.class)
public class SharedPhotoTest {

    @Test
    public void contentUriCopiedToTempFileRemovedOnClose() throws Exception {
        // Storage is mounted, so the copy can be written to external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a new install: no photo taken yet, so no album folder
        Robolectric.setupContentProvider(MediaProvider.class, "com.other.gallery.files");
        ((OcrApplication) RuntimeEnvironment.getApplication()).getPreferences().edit().putString("phone", "13700000000").commit();
        // The file MediaProvider serves for the shared URI, kept outside external storage as
        // another app's file would be.
        MediaProvider.shared = PhotosTest.photo(new File(RuntimeEnvironment.getApplication().getCacheDir(), "other"), "shared.jpg",
                ExifInterface.ORIENTATION_NORMAL, null, null);
        // The authority matches the one MediaProvider was registered under just above.
        Uri shared = Uri.parse("content://com.other.gallery.files/7");
        // as the system delivers a SEND intent: the stream also in its ClipData
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared);
        // The same URI is given both as EXTRA_STREAM and as ClipData.
        send.setClipData(ClipData.newRawUri(null, shared));
        ActivityController<PhotoActivity> controller =
                Robolectric.buildActivity(PhotoActivity.class, send).setup();
        File copy = new File(Environment.getExternalStorageDirectory(), "示例相册/temp_shared.jpg");
        // The album folder did not exist before, so the copy also proves the folder was created.
        assertTrue(copy.exists());
        // A temporary copy has no file of the sender's to rename or delete, so both buttons are
        // hidden.
        assertEquals(View.GONE, controller.get().findViewById(R.id.photo_rename).getVisibility());
        assertEquals(View.GONE, controller.get().findViewById(R.id.photo_delete).getVisibility());
        controller.pause().stop().destroy();
        // Destroying the screen removes the temporary copy.
        assertFalse(copy.exists());

        PhotoActivity nothing = PhotosTest.open(new Intent(Intent.ACTION_SEND));
        // With no stream, the screen shows a toast and finishes at once.
        assertEquals("没有找到图片", ShadowToast.getTextOfLatestToast());
        assertTrue(nothing.isFinishing());
    }

}
