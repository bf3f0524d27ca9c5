/*
 * Drives the app from its launcher entry with the phone-state permission first withheld. It
 * follows each started screen in turn, and grants the permission whenever a dialog intent appears.
 * It then waits for the screen's lists to load and dumps the visible view tree to standard output.
 * The test asserts nothing; it only shows what a user would see.
 */
package com.snail.market;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the stand-in server, launches the manifest's launcher
 * activity as Android does, answers the phone-state request as a user tapping Allow, sends the
 * connectivity broadcast, and prints what the screen shows. Not part of the test run.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        // The base setup has granted this permission, so it is withdrawn here to make the launch
        // path ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // Each pass takes the next intent the current activity started; building the new screen
        // replaces the activity, so the loop follows the chain of screens until one starts nothing
        // more.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() == null) { // the system's permission dialog: the user taps Allow
                shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
                // Passes the grant to the activity the way the system's result callback would,
                // after the shadow already reports the permission as held.
                activity.onRequestPermissionsResult(10000, new String[]{Manifest.permission.READ_PHONE_STATE},
                        new int[]{PackageManager.PERMISSION_GRANTED});
            } else {
                activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
        }
        // Lets any connectivity receiver on the final screen react to the network being present.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        final View root = activity.getWindow().getDecorView();
        // Screens without a server spinner pass at once; on the login screen the wait lasts until
        // the server list has arrived from another thread.
        waitFor(() -> root.findViewById(R.id.login_server_name) == null
                || ((Spinner) root.findViewById(R.id.login_server_name)).getCount() > 0);
        System.out.println("== " + activity.getClass().getSimpleName());
        print(root);
    }

    /**
     * Walks the tree depth first. A hidden view is skipped along with all of its children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            StringBuilder entries = new StringBuilder();
            for (int i = 0; i < spinner.getCount(); i++) {
                // Prints every entry and brackets the selected one, so three entries with the
                // second selected print as "list: a [b] c".
                entries.append(i == spinner.getSelectedItemPosition() ? " [" : " ")
                        .append(spinner.getItemAtPosition(i)).append(i == spinner.getSelectedItemPosition() ? "]" : "");
            }
            System.out.println("list:" + entries);
        } else if (view instanceof EditText) {
            System.out.println("field: " + ((EditText) view).getText() + " (" + ((EditText) view).getHint() + ")");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
