/*
 * Drives MainActivity end to end under Robolectric. It starts the local sample site and the
 * file-backed storage provider, then launches the activity either from the launcher or as a text
 * share. If an alert dialog is showing, it taps the positive button and answers the folder picker
 * with the storage tree. settle runs the main looper and uses describe to print the screen
 * whenever its text changes, followed by any new toasts.
 */
package app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lanrinia.revvid.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app in its host, Robolectric, as Android does, and plays the host's part
 * (the Reddit site, the device's storage and its folder picker). It prints what the screen shows
 * each time it settles. Not a test: run it with -Dtest=Start (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The last printed screen text. settle prints only when a new snapshot differs from it.
     */
    private String shown = "";
    /**
     * Counts the toasts already printed, so each newly shown toast is printed once.
     */
    private int toasts;

    @Test
    public void run() {
        RedditServer site = Hosts.site(Hosts.SAMPLE);
        try {
            android.net.Uri tree = Hosts.storage(new File("target/storage"));
            // Reads the link from the -Dlink system property. An empty value means a plain
            // launcher start.
            String link = System.getProperty("link", "");
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            if (!link.isEmpty()) {
                launch = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, link.replaceFirst("^https?://[^/]+", site.base()));
                System.out.println("== shared to Revvid: " + launch.getStringExtra(Intent.EXTRA_TEXT));
            }
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            settle(activity);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only an AlertDialog that is still showing gets tapped. The code then expects the tap
            // to have started an activity for result.
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                System.out.println("== the user taps OK");
                ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                // Idles the looper so the work posted by the click runs before the started
                // activity is read.
                shadowOf(Looper.getMainLooper()).idle();
                Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
                System.out.println("== the folder picker (" + picker.getAction() + ") answers " + tree);
                // Hands back the tree URI as the result data with RESULT_OK, then settles again to
                // print what follows.
                shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
                settle(activity);
            }
        } finally {
            // Stops the server even if launching or settling throws.
            site.stop();
        }
    }

    /** Runs the main looper until the screen stays the same for a second, printing each change. */
    private void settle(AppCompatActivity activity) {
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 15_000;
        // Ends after one second without a change, or 15 seconds after the start. A screen that
        // keeps changing is cut off at the deadline.
        while (System.currentTimeMillis() - quietSince < 1000 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each snapshot starts with the action bar title, followed by the visible views
            // indented two spaces.
            StringBuilder screen = new StringBuilder("-- " + activity.getSupportActionBar().getTitle() + "\n");
            describe(activity.getWindow().getDecorView(), "  ", screen);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A showing dialog has its own window, so its views are walked separately and indented
            // further.
            if (dialog != null && dialog.isShowing()) {
                screen.append("  [dialog]\n");
                describe(dialog.getWindow().getDecorView(), "    ", screen);
            }
            if (!screen.toString().equals(shown)) {
                System.out.print(screen);
                shown = screen.toString();
                quietSince = System.currentTimeMillis();
            }
            // For each toast shown since the last poll, prints the text of the latest toast.
            for (; toasts < ShadowToast.shownToastCount(); toasts++) {
                System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
            }
            try {
                // Pauses 20 ms between polls. An interrupt ends settling at once.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void describe(View view, String indent, StringBuilder out) {
        // Skips hidden views and everything under them, since isShown is false below any hidden
        // ancestor.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof Button) {
            out.append(indent).append("[").append(((Button) view).getText()).append("]\n");
        } else if (view instanceof EditText) {
            EditText field = (EditText) view;
            // A field prints as [field] followed by its text, or by nothing when it is empty.
            out.append(indent).append("[field] ").append(field.getText().length() > 0 ? field.getText() : "").append("\n");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent).append(((TextView) view).getText()).append("\n");
        }
        if (view instanceof ViewGroup) {
            // Children of a RecyclerView get an extra "| " prefix, so list items stand apart from
            // the rest of the screen.
            String inner = view instanceof RecyclerView ? indent + "| " : indent;
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), inner, out);
            }
        }
    }
}
