/*
 * Replaces three of ShadowActivity's managed-dialog methods with direct calls into Activity's real
 * implementations, reached through the ManagedDialogs reflector interface. Activity's own dialog
 * map, creation, preparation and state handling run as they would on a device.
 */
package com.Lannevio.top.music;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's managed dialogs. Robolectric's ShadowActivity keeps a dialog map of its own: it
 * prepares only a dialog it has just created, its removeDialog does not dismiss, and nothing is
 * saved or restored. This runs the framework's own showDialog, dismissDialog and removeDialog, as
 * a device does. Registered for every run in robolectric.properties.
 */
@Implements(Activity.class)
public class HostShadowActivity extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // reflector with @Direct runs Activity's real method and skips this shadow; calling
        // realActivity.showDialog instead would come back here and recurse.
        return reflector(ManagedDialogs.class, this.realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(ManagedDialogs.class, this.realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ManagedDialogs.class, this.realActivity).removeDialog(id);
    }

    /**
     * Each method must match Activity's name and parameter types exactly, because the reflector
     * finds the real method by them.
     */
    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
