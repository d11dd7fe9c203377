/*
 * Drives the folder list, a folder's picture list and the single-photo screen through Robolectric,
 * using files written to mounted external storage and image rows served by MediaProvider. Before
 * each test, device() recreates the album folder, empties MediaProvider's static lists and stores
 * a login, so every screen opens as for a signed-in user. photo() writes small JPEGs with a chosen
 * EXIF orientation and GPS position, and open() with fileIntent() starts PhotoActivity the way the
 * picture list does. Each change made on the photo screen is checked back in the list, either
 * through an activity result passed on by hand or through a broadcast that reaches the list once
 * the main looper idles.
 */
package com.wellelor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.StubServer;

/** Jobs 15 (folders), 16 (folder photos) and 17 (photo screen), and the photo screen's recognition. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {
    /**
     * Started once for the class and kept for every test; recogniseFromMenuAndSaveIntoName also
     * registers an account on it.
     */
    private static StubServer server;
    /**
     * Static because JUnit makes a new instance for each test, so the count carries over and each
     * registered phone is different: the first is "1370000010" + 0, the next ends in 1.
     */
    private static int users = 0;
    /**
     * Set again by device() before every test.
     */
    private File album;

    @BeforeClass
    public static void servers() {
        // TestSupport.servers turns a failed start into an IllegalStateException, so the whole
        // class fails at once.
        server = TestSupport.servers();
    }

    @Before
    public void device() {
        // Without a mounted state, the album folder and the photo files written below are not
        // treated as usable storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Created again before each test, so folderListOrderedAndOpensFolder expects this folder
        // first, even though no MediaProvider row points into it.
        album = new File(Environment.getExternalStorageDirectory(), "示例相册");
        album.mkdirs();
        // These lists are static on MediaProvider and would keep rows and recorded updates from
        // the previous test unless cleared here.
        MediaProvider.images.clear();
        MediaProvider.updates.clear();
        // Registered under the media store's authority, so the app's MediaStore queries and
        // updates reach MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        // commit() writes at once, so the activity built next already reads this phone and
        // password.
        app().getPreferences().edit().putString("phone", "13700000000").putString("password", "secret").commit();
    }

    private static OcrApplication app() {
        return (OcrApplication) RuntimeEnvironment.getApplication();
    }

    /** A JPEG photo, with an EXIF orientation and position when given. */
    static File photo(File dir, String name, int orientation, String latitude, String longitude) throws Exception {
        // Makes the parent folder first, so the photo can be written into a folder that does not
        // exist yet, such as Download.
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        // A 200 by 100 bitmap filled with one colour, which gives a real JPEG that the screens can
        // decode.
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // GPS tags are written only when a latitude is given; the references are always N and E,
        // and the values use EXIF rational form, degrees/1,minutes/1,seconds×100/100.
        if (latitude != null) {
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitude);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitude);
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        }
        exif.saveAttributes();
        // The file is reopened after the GPS save, so the orientation is written onto a file that
        // already holds any position tags.
        exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Both the folder list and the picture list keep their label under "folder_name", so
            // this one helper reads either of them.
            names.add(((Map<?, ?>) list.getAdapter().getItem(i)).get("folder_name").toString());
        }
        return names;
    }

    static PhotoActivity open(Intent intent) {
        // setup() runs create, start and resume, so the returned screen has already passed
        // onResume, where loginAskedOnResume expects the login check.
        return Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
    }

    private static Intent fileIntent(File file) {
        // The file travels as a Serializable extra under "file", matching the intent that the
        // picture list sends in folderPhotosRenamedDeletedAndUpdated.
        return new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class).putExtra("file", file);
    }

    private static void rename(Activity photo, String name) {
        // Fills the edit_text of the dialog the rename button just opened, then confirms. An empty
        // name is also passed through, and imageFromAnotherAppRenamedSharedAndDeletedInPlace
        // expects that to leave the file unchanged.
        photo.findViewById(R.id.photo_rename).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text)).setText(name);
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void folderListOrderedAndOpensFolder() {
        String root = Environment.getExternalStorageDirectory().getPath();
        // Six images across five folders; the two in DCIM/Camera must collapse into a single row.
        MediaProvider.images.addAll(Arrays.asList(root + "/Other/d.jpg", root + "/Download/e.jpg",
                root + "/Pictures/Screenshots/b.png", root + "/tencent/MicroMsg/WeiXin/c.jpg", root + "/DCIM/Camera/a.jpg",
                root + "/DCIM/Camera/f.jpg"));
        // MainActivity needs a back lens to start at all.
        TestSupport.addCamera("0", android.hardware.camera2.CameraMetadata.LENS_FACING_BACK);
        // The photos button works behind the licence refusal dialog.
        MainActivity main = TestSupport.launchMainBehindLicence();
        main.findViewById(R.id.photos).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        PhotoDirActivity folders = Robolectric.buildActivity(PhotoDirActivity.class, started).setup().get();
        ListView list = folders.findViewById(R.id.dir_listView);
        // The list fills off the main thread, so the test polls until all six rows are there: the
        // album plus five media folders.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 6);
        // Known folders get display names in a fixed order after the album folder, and an unknown
        // folder such as Other keeps its own name and comes last.
        assertEquals(Arrays.asList("示例相册", "手机相册", "微信", "屏幕截图", "下载", "Other"), rows(list));
        // Row 1 is the DCIM/Camera row, so PicActivity must get that row's display title together
        // with the real folder.
        list.performItemClick(null, 1, 1);
        Intent pics = shadowOf(folders).getNextStartedActivity();
        assertEquals(PicActivity.class.getName(), pics.getComponent().getClassName());
        assertEquals("手机相册", pics.getStringExtra("title"));
        assertEquals(new File(root, "DCIM/Camera"), pics.getSerializableExtra("file"));
    }

    @Test
    public void folderPhotosRenamedDeletedAndUpdated() throws Exception {
        photo(album, "a.jpg", ExifInterface.ORIENTATION_NORMAL, null, null);
        // A name part in brackets holds an earlier recognition result, and later steps check that
        // this part survives a rename.
        photo(album, "b(文字:HELLO).jpg", ExifInterface.ORIENTATION_NORMAL, null, null);
        // A text file in the folder must not be listed; only the two images are expected.
        new File(album, "notes.txt").createNewFile();
        Intent intent = new Intent(app(), PicActivity.class).putExtra("title", "示例相册").putExtra("file", album);
        PicActivity pics = Robolectric.buildActivity(PicActivity.class, intent).setup().get();
        assertEquals("示例相册", pics.getTitle().toString());
        ListView list = pics.findViewById(R.id.pic_listView);
        assertEquals(Arrays.asList("a.jpg", "b(文字:HELLO).jpg"), rows(list));

        list.performItemClick(null, 1, 1);
        // Started for a result, so the list can refresh when the photo screen finishes.
        ShadowActivity.IntentForResult opened = shadowOf(pics).getNextStartedActivityForResult();
        PhotoActivity photo = open(opened.intent);
        // Renaming to 新名 keeps the bracketed part and the extension: b(文字:HELLO).jpg becomes
        // 新名(文字:HELLO).jpg, after which the screen finishes.
        rename(photo, "新名");
        assertTrue(photo.isFinishing());
        // Robolectric does not hand the finished screen's result back by itself, so the result
        // intent is delivered to the list here.
        shadowOf(pics).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(photo).getResultIntent());
        assertTrue(new File(album, "新名(文字:HELLO).jpg").exists());
        assertEquals(Arrays.asList("a.jpg", "新名(文字:HELLO).jpg"), rows(list));

        // clearing the recognition part in the photo screen reaches the list by broadcast
        PhotoActivity renamed = open(fileIntent(new File(album, "新名(文字:HELLO).jpg")));
        // The clear button is expected to show only because this name carries a recognition part.
        assertEquals(View.VISIBLE, renamed.findViewById(R.id.photo_clear).getVisibility());
        renamed.findViewById(R.id.photo_clear).performClick();
        // Idling lets the broadcast sent by the clear action reach the list, which has no result
        // to wait for in this case.
        TestSupport.idle();
        assertEquals(Arrays.asList("a.jpg", "新名.jpg"), rows(list));
        // Once the recognition part is cleared, the recognise button is expected again.
        assertEquals(View.VISIBLE, renamed.findViewById(R.id.photo_decoder).getVisibility());

        // After the rename, row 0 is still a.jpg, and that is the photo deleted next.
        list.performItemClick(null, 0, 0);
        opened = shadowOf(pics).getNextStartedActivityForResult();
        photo = open(opened.intent);
        photo.findViewById(R.id.photo_delete).performClick();
        // Deletion waits for confirmation; the file must be gone and the list must hold only the
        // cleared photo.
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        shadowOf(pics).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(photo).getResultIntent());
        assertFalse(new File(album, "a.jpg").exists());
        assertEquals(Arrays.asList("新名.jpg"), rows(list));
    }

    @Test
    public void photoTurnedByExifAndPlaceLookedUp() throws Exception {
        // Rotated 90 degrees, with a position that the reverse geocoding is expected to answer
        // with 中国.
        File file = photo(album, "place.jpg", ExifInterface.ORIENTATION_ROTATE_90, "39/1,54/1,3132/100", "116/1,23/1,5100/100");
        PhotoActivity photo = open(fileIntent(file));
        // The action bar title is the file name without its extension.
        assertEquals("place", photo.getSupportActionBar().getTitle().toString());
        assertTrue(photo.getSupportActionBar().isShowing());
        Bitmap shown = ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.photo_imageview)).getDrawable()).getBitmap();
        // Robolectric's legacy bitmaps record the turn rather than apply it
        assertTrue(shadowOf(shown).getDescription(), shadowOf(shown).getDescription().contains("post=[rotate 90.0]"));
        TextView place = photo.findViewById(R.id.location_text);
        // The place lookup runs off the main thread, so the test polls for the label to become
        // visible.
        TestSupport.waitUntil(() -> place.getVisibility() == View.VISIBLE);
        assertEquals("拍摄位置:中国", place.getText().toString());
        // The looked-up place is kept in the EXIF image description as Base64 of the label text.
        String kept = new ExifInterface(file.getPath()).getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION);
        assertEquals("拍摄位置:中国", new String(Base64.decode(kept, Base64.DEFAULT)));

        // The position dialog shows the raw EXIF rational strings, and "null" for the altitude
        // because no altitude tag was written.
        photo.findViewById(R.id.photo_location).performClick();
        TestSupport.idle();
        assertEquals("纬度39/1,54/1,3132/100,经度116/1,23/1,5100/100,高度null", TestSupport.dialogText(android.R.id.message));

        // a second opening reads the kept place without asking the geocoder
        PhotoActivity again = open(fileIntent(file));
        // No wait here, because the label must be filled from the kept description straight away.
        assertEquals("拍摄位置:中国", ((TextView) again.findViewById(R.id.location_text)).getText().toString());
    }

    @Test
    public void placeUnknownOutsideTheMap() throws Exception {
        // A position for which the lookup must give no place.
        File file = photo(album, "paris.jpg", ExifInterface.ORIENTATION_NORMAL, "48/1,51/1,0/100", "2/1,21/1,0/100");
        // the camera's own description, not a kept place
        ExifInterface camera = new ExifInterface(file.getPath());
        // A description that is not a kept place must neither be shown nor be overwritten.
        camera.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, "Canon");
        camera.saveAttributes();
        PhotoActivity photo = open(fileIntent(file));
        // The work handler runs the lookup first, then the main looper applies whatever it posts
        // back.
        shadowOf(app().getWorkHandler().getLooper()).idle();
        TestSupport.idle();
        assertEquals(View.GONE, photo.findViewById(R.id.location_text).getVisibility());
        // The camera's description is left exactly as it was.
        assertEquals("Canon", new ExifInterface(file.getPath()).getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION));
    }

    @Test
    public void imageFromAnotherAppRenamedSharedAndDeletedInPlace() throws Exception {
        // An image in Download, opened by another app's VIEW intent with a file URI and not from
        // the album.
        File file = photo(new File(Environment.getExternalStorageDirectory(), "Download"), "sent.jpg",
                ExifInterface.ORIENTATION_NORMAL, null, null);
        PhotoActivity photo = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        // Confirming an empty name must not rename anything.
        rename(photo, "");
        assertTrue(file.exists());
        rename(photo, "改名");
        File renamed = new File(file.getParent(), "改名.jpg");
        assertTrue(renamed.exists());
        // The rename is also sent to the media store as an update of the display name, which
        // MediaProvider records.
        assertEquals("改名.jpg", MediaProvider.updates.get(0).getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("重命名成功", TestSupport.dialogText(android.R.id.message));
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Confirming the success dialog closes the screen.
        assertTrue(photo.isFinishing());

        photo = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(renamed)));
        photo.findViewById(R.id.photo_share).performClick();
        // Sharing starts a chooser that wraps a SEND intent.
        Intent chooser = shadowOf(photo).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream is the renamed file's URI, whose non-ASCII name appears percent-encoded as
        // UTF-8.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/Download/%E6%94%B9%E5%90%8D.jpg"));
        photo.findViewById(R.id.photo_delete).performClick();
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(renamed.exists());
        // A file opened in place is deleted in place, and success is reported in a dialog.
        assertEquals("文件删除成功", TestSupport.dialogText(android.R.id.message));
    }

    @Test
    public void loginAskedOnResume() throws Exception {
        // With no stored phone, the user counts as logged out.
        app().getPreferences().edit().remove("phone").commit();
        PhotoActivity photo = open(fileIntent(photo(album, "x.jpg", ExifInterface.ORIENTATION_NORMAL, null, null)));
        assertEquals("请先登录", TestSupport.dialogText(android.R.id.message));
        // Confirming the prompt must start LoginActivity.
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(photo).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recogniseFromMenuAndSaveIntoName() throws Exception {
        String phone = "1370000010" + users++;
        TestSupport.register(server, phone, "secret");
        // The new credentials are stored, then onCreate runs again so the application signs in
        // with them; the test waits for a non-empty access token.
        app().getPreferences().edit().putString("phone", phone).putString("password", "secret").commit();
        app().onCreate();
        TestSupport.waitUntil(() -> !app().getAccessToken().isEmpty());
        // A name with an inner dot, to show that the recognition part goes before the last dot
        // only.
        File file = new File(album, "doc.v2.png");
        Files.write(file.toPath(), RecognitionTest.resource("text.png"));
        PhotoActivity photo = open(fileIntent(file));
        photo.findViewById(R.id.photo_decoder).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The recognise button opens a menu of nine modes.
        assertEquals(9, menu.getListView().getAdapter().getCount());
        // Item 1 is the text mode, whose result dialog is titled 文字.
        menu.getListView().performItemClick(null, 1, 1);
        TestSupport.waitUntil(() -> "文字".equals(TestSupport.dialogText(android.support.v7.appcompat.R.id.alertTitle)));
        assertTrue(TestSupport.dialogText(android.R.id.message).contains("HELLO 2026"));
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The result is saved into the name without spaces, followed by the text direction:
        // doc.v2.png becomes doc.v2(文字:…).png.
        assertTrue(Arrays.toString(album.list()), new File(album, "doc.v2(文字:看文字助手HELLO2026文字方向正向).png").exists());
        assertEquals(View.VISIBLE, photo.findViewById(R.id.photo_clear).getVisibility());

        photo.findViewById(R.id.photo_decoder).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 7, 7);
        TestSupport.waitUntil(() -> "动物".equals(TestSupport.dialogText(android.support.v7.appcompat.R.id.alertTitle)));

        // the screen is left while its recognition still waits for the busy work thread
        CountDownLatch busy = TestSupport.busy(app().getWorkHandler());
        Files.write(new File(album, "left.png").toPath(), RecognitionTest.resource("text.png"));
        ActivityController<PhotoActivity> left = Robolectric.buildActivity(PhotoActivity.class, fileIntent(new File(album, "left.png"))).setup();
        left.get().findViewById(R.id.photo_decoder).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 7, 7);
        // The screen is destroyed while its recognition is still queued.
        left.pause().stop().destroy();
        busy.countDown();
        AtomicBoolean after = new AtomicBoolean();
        // The handler runs posts in order, so this marker runs only after the queued recognition,
        // and the test passes only if the work thread gets that far.
        app().getWorkHandler().post(() -> after.set(true));
        TestSupport.waitUntil(after::get);
    }
}
