/*
 * Finds every launcher activity that the app declares, builds each from the same intent a home
 * screen would send, waits on Host until the work it started is done, and then prints the title
 * and the rows of its list. Every launcher activity is assumed to be a ListActivity, so any other
 * type fails with ClassCastException.
 */
package com.telsaria.docjefffallyipupa;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric standing in for the phone: opens each launcher activity as a
 * tap on its icon would, lets the services that it starts run, and prints the screen's title and
 * the rows of its list. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        // Limiting the query to the app's own package keeps other launcher entries out.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        for (ResolveInfo icon : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            Class<? extends Activity> screen = Class.forName(icon.activityInfo.name).asSubclass(Activity.class);
            Intent tap = new Intent(launcher).setClassName(host.app, icon.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // setup() takes the activity through create, start and resume, so any services started
            // in onCreate are already queued.
            ListActivity activity = (ListActivity) Robolectric.buildActivity(screen, tap).setup().get();
            // Settling first lets the started services fill the list before it is printed.
            host.settle();
            System.out.println(activity.getTitle());
            ListAdapter rows = activity.getListAdapter();
            if (rows == null) {
                throw new IllegalStateException(activity.getTitle() + " shows no list");
            }
            for (int i = 0; i < rows.getCount(); i++) {
                // Rows print through their items' toString.
                System.out.println("  " + rows.getItem(i));
            }
        }
    }
}
