/*
 * Runs captured photos through MainActivity's recognition modes against the StubServer backend and
 * checks the result dialogs, the clipboard, toasts, the daily free quota and payment. Before each
 * test, userAndDevice registers a new phone, stores it, runs the application's onCreate again and
 * waits for its access token, then adds a back lens and grants permissions. capture() picks a
 * mode, presses the action button, waits until RecordingCaptureSession records a still request,
 * and then posts FaceCameraBase.OcrTask with chosen bytes on the app's work handler. Results are
 * read from the latest dialog or toast while TestSupport.waitUntil polls. The last test calls
 * OcrTask's response parsing directly through a local subclass.
 */
package com.wellelor.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraMetadata;

import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.Word;
import com.wellelor.camera.face.FaceCameraBase;
import com.wellelor.camera.tencent.OcrTask;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** Job 6: a captured photo recognised in modes 1-9, with the free quota and payment. */
@RunWith(RobolectricTestRunner.class)
public class RecognitionTest {
    /**
     * Started once for the class, used to register users and to mark one as paid.
     */
    private static StubServer server;
    /**
     * Static so that each test instance gets the next phone number in the series.
     */
    private static int users = 0;

    @BeforeClass
    public static void servers() {
        server = TestSupport.servers();
    }

    /**
     * Kept so that the quota test can mark this same user as paid.
     */
    private String phone;

    /** A logged-in user with no own key: the app signs in to Baidu's cloud at its start. */
    @Before
    public void userAndDevice() throws Exception {
        phone = "1390000000" + users++;
        TestSupport.register(server, phone, "secret");
        app().getPreferences().edit().putString("phone", phone).putString("password", "secret").commit();
        // onCreate runs again after the preferences change, so the application signs in as the new
        // user; the next line waits until a token exists.
        app().onCreate();
        TestSupport.waitUntil(() -> !app().getAccessToken().isEmpty());
        TestSupport.addCamera("0", CameraMetadata.LENS_FACING_BACK);
        TestSupport.grantPermissions();
    }

    private static OcrApplication app() {
        return (OcrApplication) RuntimeEnvironment.getApplication();
    }

    static byte[] resource(String name) throws Exception {
        // Images come from the test classpath under /images/.
        try (InputStream in = RecognitionTest.class.getResourceAsStream("/images/" + name)) {
            return in.readAllBytes();
        }
    }

    private static byte[] blankJpeg() {
        // An all-white picture that holds nothing to recognise, which drives the failure toast.
        Bitmap blank = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        blank.eraseColor(0xFFFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        blank.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The action button takes the still; Robolectric's camera delivers no JPEG, so the bytes go to the code the ImageReader listener runs outside mode 0. */
    private static void capture(MainActivity activity, int radio, byte[] bytes) {
        // Choosing the mode radio first decides which recognition the posted task does.
        activity.findViewById(radio).performClick();
        // The count is read before the press, so the wait below needs a new still request and not
        // one left over from an earlier capture.
        int stills = RecordingCaptureSession.stills.size();
        activity.findViewById(R.id.action).performClick();
        TestSupport.waitUntil(() -> RecordingCaptureSession.stills.size() > stills);
        // The task gets the given bytes in place of a camera JPEG and runs on the same work
        // handler the app uses.
        app().getWorkHandler().post(new FaceCameraBase.OcrTask(bytes, app(), activity));
    }

    private static void waitForDialog(String title) {
        // Matches on the alert's title view; dialogText gives null when no dialog is showing, and
        // the literal-first equals handles that.
        TestSupport.waitUntil(() -> title.equals(TestSupport.dialogText(android.support.v7.appcompat.R.id.alertTitle)));
    }

    @Test
    public void imageClassificationShowsResults() throws Exception {
        MainActivity activity = TestSupport.launchMainWithPreview();
        capture(activity, R.id.radio_button_general, resource("text.png"));
        waitForDialog("识别结果");
        String result = TestSupport.dialogText(android.R.id.message);
        // One entry, then an entry marked 近似结果:, then any number of further comma-separated
        // entries.
        assertTrue(result, result.matches("[^,]+,近似结果:[^,]+(,[^,]+)*"));
    }

    @Test
    public void baiduTextIsReadAndCopied() throws Exception {
        MainActivity activity = TestSupport.launchMainWithPreview();
        capture(activity, R.id.radio_button_text, resource("text.png"));
        waitForDialog("文字识别结果");
        String text = TestSupport.dialogText(android.R.id.message);
        assertTrue(text, text.contains("HELLO 2026") && text.endsWith("。文字方向:正向"));
        // The neutral button copies the dialog's whole message.
        TestSupport.clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        capture(activity, R.id.radio_button_text, upsideDown(resource("text.png")));
        // String.valueOf turns a missing dialog into "null" and avoids a null dereference while
        // polling; the turned picture must give the direction 向下.
        TestSupport.waitUntil(() -> String.valueOf(TestSupport.dialogText(android.R.id.message)).endsWith("。文字方向:向下"));
    }

    /** The picture turned half round, as a photo taken with the phone upside down. */
    private static byte[] upsideDown(byte[] picture) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
        int width = image.getWidth();
        int height = image.getHeight();
        // An RGB image with the same size, so alpha is dropped and the PNG written below has no
        // transparency.
        BufferedImage turned = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each pixel moves to the opposite corner: in a 200-wide image, (0, 0) goes to
                // (199, height − 1), which turns the picture by 180 degrees.
                turned.setRGB(width - 1 - x, height - 1 - y, image.getRGB(x, y));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(turned, "png", out);
        return out.toByteArray();
    }

    @Test
    public void accurateTextWithOwnKeySkipsQuota() throws Exception {
        // A private token and the own-key preferences switch recognition away from the shared
        // quota.
        app().setPrivateToken("24.own-key-token");
        app().getPreferences().edit().putString("camera_api", "ownKey").putString("camera_select", "ownSecret").commit();
        MainActivity activity = TestSupport.launchMainWithPreview();
        // Runs FREE_PER_DAY + 1 times, one more than the free quota allows, and each run must
        // still show a result with no quota dialog.
        for (int i = 0; i <= StubServer.FREE_PER_DAY; i++) {
            capture(activity, R.id.radio_button_text_plus, resource("text.png"));
            waitForDialog("文字识别结果");
            assertTrue(TestSupport.dialogText(android.R.id.message).contains("HELLO"));
            TestSupport.clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        }
    }

    @Test
    public void tencentTextWhenChosen() throws Exception {
        // The TENGNET choice sends text mode through OcrTask, whose result has a line per
        // detection and no direction suffix.
        app().getPreferences().edit().putString("user_ocr", "TENGNET").commit();
        MainActivity activity = TestSupport.launchMainWithPreview();
        capture(activity, R.id.radio_button_text, resource("text.png"));
        waitForDialog("文字识别结果");
        String text = TestSupport.dialogText(android.R.id.message);
        assertTrue(text, text.contains("HELLO 2026\n") && !text.contains("文字方向"));
    }

    @Test
    public void quotaUsedUpThenConfirmedThenUnpaidThenPaid() throws Exception {
        MainActivity activity = TestSupport.launchMainWithPreview();
        byte[] photo = resource("text.png");
        // Uses up the whole free quota in one mode, confirming each result.
        for (int i = 0; i < StubServer.FREE_PER_DAY; i++) {
            capture(activity, R.id.radio_button_food, photo);
            waitForDialog("识别结果");
            TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        capture(activity, R.id.radio_button_food, photo);
        // The capture past the quota asks first; confirming tries to pay, which the server refuses
        // for lack of balance.
        waitForDialog("免费次数用完了");
        assertTrue(TestSupport.dialogText(android.R.id.message).contains("免费次数用完了"));
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForDialog("费用支付");
        assertEquals("支付失败，账户余额不足", TestSupport.dialogText(android.R.id.message));
        // A payment attempt stores a nonzero pay_date.
        assertTrue(app().getPreferences().getInt("pay_date", 0) > 0);
        TestSupport.clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        // After the server marks the user as paid, the same capture gives a result again.
        server.markPaid(phone);
        capture(activity, R.id.radio_button_food, photo);
        waitForDialog("识别结果");
    }

    @Test
    public void failuresAreToldByToast() throws Exception {
        MainActivity activity = TestSupport.launchMainWithPreview();
        // The blank picture yields no words, which is reported by toast and not by dialog.
        capture(activity, R.id.radio_button_text, blankJpeg());
        TestSupport.waitUntil(() -> "未能识别出有效信息".equals(ShadowToast.getTextOfLatestToast()));

        // when the sign-in to Baidu's cloud failed, Baidu answers with its error form
        ReflectionHelpers.setField(app(), "accessToken", "");
        // With an empty token the request still goes out, and the error form of the answer gives a
        // different toast.
        capture(activity, R.id.radio_button_car, resource("text.png"));
        TestSupport.waitUntil(() -> "识别信息错误".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void tencentResponseMappedToWordsAndCharacterBoxes() {
        List<GeneralResult> results = new ArrayList<>();
        List<OCRError> errors = new ArrayList<>();
        OnResultListener<GeneralResult> listener = new OnResultListener<GeneralResult>() {
            @Override
            public void onResult(GeneralResult result) {
                results.add(result);
            }

            @Override
            public void onError(OCRError error) {
                errors.add(error);
            }
        };
        // A local subclass that reaches OcrTask's protected parseResult; no bitmap is needed,
        // because nothing is sent.
        class Parser extends OcrTask {
            Parser() {
                super((Bitmap) null, listener);
            }

            void parse(String json) {
                parseResult(json);
            }
        }
        // One detection with corners (100,10), (400,12), (400,42), (100,40).
        new Parser().parse("{\"Response\":{\"TextDetections\":[{\"DetectedText\":\"看文字\",\"Polygon\":["
                + "{\"X\":100,\"Y\":10},{\"X\":400,\"Y\":12},{\"X\":400,\"Y\":42},{\"X\":100,\"Y\":40}]}]}}");
        Word word = (Word) results.get(0).getWordList().get(0);
        assertEquals("看文字", word.getWords());
        assertEquals(100, word.getLocation().getLeft());
        // Left and top are the smallest X and Y of the polygon; the height is the largest Y minus
        // the smallest, 42 − 10 = 32.
        assertEquals(10, word.getLocation().getTop());
        assertEquals(32, word.getLocation().getHeight());
        assertEquals(310, word.getLocation().getWidth());
        assertEquals(3, word.getCharacterResults().size());
        assertEquals("文", word.getCharacterResults().get(1).getCharacter());
        // The box width is split evenly over the three characters: 310 / 3 = 103 in integers, so
        // the second character starts at 100 + 103.
        assertEquals(100 + 103, word.getCharacterResults().get(1).getLocation().getLeft());

        new Parser().parse("");
        new Parser().parse("{\"Response\":{\"Error\":{\"Code\":\"AuthFailure.SignatureFailure\"}}}");
        // Both an empty body and a response holding Error reach onError, one call each.
        assertEquals(2, errors.size());
    }
}
