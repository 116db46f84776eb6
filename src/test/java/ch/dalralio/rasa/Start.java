/*
 * Opens the activity that the package manager reports as the launch target, runs it through setup,
 * and prints the title, the play button's label and the bottom text, plus the notice's title and
 * message when a notice is showing.
 */
package ch.dalralio.rasa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, not a test: opens the app as the launcher does, under Robolectric, and prints what the
 * screen shows. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest, so the activity built is the manifest's
        // launcher; asSubclass throws ClassCastException if that class is not an Activity.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        System.out.println("Title:   " + ((TextView) activity.findViewById(R.id.textViewRasa)).getText());
        System.out.println("Button:  " + ((TextView) activity.findViewById(R.id.play)).getText());
        System.out.println("Bottom:  " + ((TextView) activity.findViewById(R.id.textView1)).getText());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // No skip flag is seeded here, so the notice normally shows; the check covers a launch
        // that opens no dialog.
        if (notice != null && notice.isShowing()) {
            System.out.println("Dialog:  " + shadowOf(notice).getTitle());
            System.out.println("Message: " + shadowOf(notice).getMessage());
        }
    }
}
