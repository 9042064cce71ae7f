/*
 * Drives the app through its launcher entry point and holds the steps that the other tests share.
 * launch resolves the MAIN/LAUNCHER activity through the package manager, readies the services
 * with Host.start, sets up the activity and settles. launchWithAutoPlayTrack does the same for
 * Audio599865, with an extra on its intent. rows, text and contextItem read the screen back, and
 * the start test prints it and renders the decor view to a PNG.
 */
package com.Lannevio.top.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: loads the manifest's launcher activity as the host would, prints what the screen
 * shows and writes the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // setPackage limits resolution to this app's own manifest entries.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Host.app().getPackageName());
        ResolveInfo entry = Host.app().getPackageManager().resolveActivity(main, 0);
        // Host.start runs after resolving but before setup, so the binders are ready when the
        // activity binds.
        Host.start();
        // setup runs the lifecycle through create, start, resume and visible; the class is loaded
        // by the name found in the manifest.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), main).setup();
        // Settling delivers the start intents and looper work queued during setup.
        Host.settle();
        return controller;
    }

    /**
     * A new device whose screen is started by an intent with this AutoPlayTrack extra.
     */
    static Audio599865 launchWithAutoPlayTrack(int track) {
        // Unlike launch, this resets the device itself.
        Host.reset();
        Intent main = new Intent(Intent.ACTION_MAIN).setClass(Host.app(), Audio599865.class).putExtra("AutoPlayTrack", track);
        Host.start();
        // Nothing settles here; callers wait with Host.runUntil for the state they need.
        return Robolectric.buildActivity(Audio599865.class, main).setup().get();
    }

    static List<String> rows(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Only child views are read, so this counts the rows the RecyclerView has laid out, not
        // the adapter's items.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return rows;
    }

    /**
     * The entry of a row's context menu in the given group, as the screen builds it.
     */
    static MenuItem contextItem(Audio599865 activity, int row, int group) {
        // A standalone ContextMenuBuilder lets the screen fill a context menu without a long
        // press.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.buildTrackContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            // Returns the first item of the group, or null when the group has none.
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        Host.reset();
        Audio599865 activity = (Audio599865) launch().get();
        // One more idle runs anything posted during settle before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        System.out.println("Title:    " + activity.getSupportActionBar().getTitle());
        for (String row : rows(activity)) {
            System.out.println("Track:    " + row);
        }
        System.out.println("Playing:  " + text(activity, R.id.track_title));
        System.out.println("Time:     " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        System.out.println("Controls: " + describe(activity, R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat));
        // The NATIVE graphics mode on the class makes draw produce real pixels; the bitmap takes
        // the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative, so the PNG lands under the working directory; FileOutputStream
        // throws if the target folder is absent.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen:   " + png.getAbsolutePath());
        // The check comes last, so the screen is printed and saved even when the row count is
        // wrong.
        assertEquals(3, rows(activity).size());
    }

    private static String describe(Activity activity, int... ids) {
        StringBuilder controls = new StringBuilder();
        for (int id : ids) {
            View view = activity.findViewById(id);
            // Views that are not VISIBLE are left out, so only the controls a user could press are
            // listed.
            if (view.getVisibility() == View.VISIBLE) {
                controls.append('[').append(view.getContentDescription()).append("] ");
            }
        }
        // trim drops the space after the last bracket.
        return controls.toString().trim();
    }
}
