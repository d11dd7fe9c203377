/*
 * Runs the app in Robolectric from a plain main method and prints what its screens show. main
 * hands the class to JUnitCore, so the @BeforeClass hook starts TestSupport's servers before the
 * single test runs. The test adds a back and a front camera, grants permissions and launches
 * MainActivity. Once the licence dialog is up, it prints the main window, the checked mode, the
 * dialog, and every activity started from there.
 */
package com.wellelor.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.camera2.CameraMetadata;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command: the app in Robolectric, its host here, with two cameras, granted permissions
 * and the stand-in servers; prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * The exit status is 0 only when every test passed; each failure's stack trace is printed to
     * standard error first.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @BeforeClass
    public static void servers() {
        TestSupport.servers();
    }

    @Test
    public void start() {
        TestSupport.addCamera("0", CameraMetadata.LENS_FACING_BACK);
        TestSupport.addCamera("1", CameraMetadata.LENS_FACING_FRONT);
        TestSupport.grantPermissions();
        MainActivity activity = TestSupport.launchMain().get();
        // the licence check answers over the network; wait for its alert
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        System.out.println("== " + activity.getTitle() + " (MainActivity)");
        print(activity.getWindow().getDecorView(), "  ");
        android.widget.RadioGroup modes = activity.findViewById(R.id.radio_group);
        // getCheckedRadioButtonId gives the checked button's id, which is looked up inside the
        // group to read its label.
        System.out.println("  mode: " + ((TextView) modes.findViewById(modes.getCheckedRadioButtonId())).getText());
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("== dialog shown over it");
        print(dialog.getWindow().getDecorView(), "  ");
        // Drains the queue of intents the activity started. An UpdateDialogActivity intent is
        // built into a live activity so its dialog can be printed, and the loop then follows that
        // activity's started intents instead of the main one's. Any other intent is only printed.
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null) {
            System.out.println("== started: " + next);
            if (next.getComponent() != null && next.getComponent().getClassName().endsWith("UpdateDialogActivity")) {
                Activity update = Robolectric.buildActivity(com.wellelor.parameter.UpdateDialogActivity.class, next).setup().get();
                print(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "  ");
                next = shadowOf(update).getNextStartedActivity();
            } else {
                next = shadowOf(activity).getNextStartedActivity();
            }
        }
    }

    /**
     * Walks the tree depth first, printing one line per visible view that has text, a content
     * description or a checked state, all at the same indent. A view that isn't VISIBLE is skipped
     * along with all its children.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append('"').append(((TextView) view).getText()).append('"');
        }
        if (view.getContentDescription() != null) {
            line.append(" (description: ").append(view.getContentDescription()).append(')');
        }
        if (view instanceof CompoundButton && ((CompoundButton) view).isChecked()) {
            line.append(" [checked]");
        }
        // trim drops the leading space left when a view has a description or a check mark but no
        // text.
        if (line.length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + line.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
