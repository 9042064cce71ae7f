/*
 * Drives the set-as-sound context-menu actions on the launched screen and waits for the results
 * that SetRingtoneService broadcasts. open resets the host, mounts external storage and starts
 * listening for the two result actions before it launches, then waits for the three rows.
 * chooseAndGrant walks through both grants as a user would: the write-settings dialog, the system
 * settings screen and its result, then the storage permission result. assertDefault then checks
 * that the system default of the chosen type points at a media entry flagged for that type and
 * holding the asset's bytes. The other tests cover grants already given, a refused storage
 * permission, tracks refused before any service work, and a missing asset.
 */
package com.Lannevio.top.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

/**
 * Setting a track as ringtone, notification sound or alarm from the row context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The service's intent actions and extras are all this prefix followed by a name.
     */
    private static final String SERVICE = "com.Lannevio.top.music.SetRingtoneService.";
    private Audio599865 activity;
    /**
     * Collects the service's success and error broadcasts; tests wait for it to become non-empty.
     */
    private Broadcasts results;

    @Before
    public void open() throws Exception {
        Host.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The listener is registered before the activity exists, so it is in place for every later
        // result.
        this.results = Broadcasts.listen(SERVICE + "RINGTONE_SET", SERVICE + "ERROR");
        this.activity = (Audio599865) Launcher.launch().get();
        // Context-menu rows exist only once the playlist is shown, so setup waits for all three.
        Host.runUntil(() -> Launcher.rows(this.activity).size() == 3, 5000);
    }

    /**
     * The user's write-settings grant, which the system keeps as an app op.
     */
    private static void setCanWrite(boolean allowed) {
        // MODE_ERRORED records a refused grant. The op is keyed to this app's uid and package
        // name.
        shadowOf((AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                Host.app().getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static byte[] asset(String name) throws Exception {
        // Reads the bundled file from the playlist's asset folder; the saved sound must match
        // these bytes.
        try (InputStream in = Host.app().getAssets().open("Audio599865/playlist_1040610_872899_599865/" + name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Waits up to five seconds for the first broadcast, whether it reports success or an error.
     */
    private void waitForResult() {
        Host.runUntil(() -> !this.results.received.isEmpty(), 5000);
    }

    /**
     * Grants both permissions as the user would, through the screens the app opens.
     */
    private void chooseAndGrant(int group) {
        // The grant starts refused, so choosing the item brings up the request dialog that the
        // next assertions expect.
        setCanWrite(false);
        // Row 0 with the given menu group; in these tests groups 1, 2 and 3 pick the ringtone, the
        // notification sound and the alarm.
        this.activity.onContextItemSelected(Launcher.contextItem(this.activity, 0, group));
        AlertDialog request = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(this.activity.getString(R.string.write_settings_permission_request), ((TextView) request.findViewById(android.R.id.message)).getText().toString());
        request.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the click's queued work, so the settings screen has been
        // started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(this.activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        // The grant is switched on before the result is delivered, as if the user allowed it on
        // that screen.
        setCanWrite(true);
        shadowOf(this.activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Robolectric's granted permission and the callback are both set: the callback carries the
        // request code, which is the group, and 0, which is PERMISSION_GRANTED.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        this.activity.onRequestPermissionsResult(group, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        waitForResult();
    }

    private void assertDefault(int type, String flag) throws Exception {
        // A null error message marks the result as a success.
        assertEquals(null, this.results.last().getStringExtra(SERVICE + "ERROR_MESSAGE"));
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), type);
        // The URI the service broadcast must be the system's current default for this type.
        assertEquals(this.results.last().getStringExtra(SERVICE + "URI"), uri.toString());
        ContentResolver resolver = Host.app().getContentResolver();
        // One query reads the flag column and one stream reads the stored content;
        // try-with-resources closes both.
        try (Cursor entry = resolver.query(uri, new String[]{flag}, null, null, null); InputStream in = resolver.openInputStream(uri)) {
            assertTrue(entry.moveToFirst());
            // A value of 1 in the flag column marks the entry as that kind of sound.
            assertEquals(1, entry.getInt(0));
            // The stored content must equal the bytes of the asset behind row 0.
            assertArrayEquals(asset("morning_tone.ogg"), in.readAllBytes());
        }
    }

    @Test
    public void ringtoneAfterBothGrants() throws Exception {
        chooseAndGrant(1);
        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void notificationSoundAfterBothGrants() throws Exception {
        chooseAndGrant(2);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
    }

    @Test
    public void alarmWithTheGrantsAlreadyGiven() throws Exception {
        // Both grants are given up front, so this test answers no dialog and sends no permission
        // result before waiting.
        setCanWrite(true);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        this.activity.onContextItemSelected(Launcher.contextItem(this.activity, 0, 3));
        waitForResult();
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void aRefusedStoragePermissionDropsTheRequest() {
        setCanWrite(true);
        // The permission is denied in Robolectric and also reported as -1, PERMISSION_DENIED, in
        // the callback below.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        this.activity.onContextItemSelected(Launcher.contextItem(this.activity, 0, 2));
        this.activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        // With the request dropped, coming back from the settings screen sets nothing.
        shadowOf(this.activity).callOnActivityResult(50, Activity.RESULT_OK, null);
        // settle lets any work started by the result run to its end before the check that no
        // broadcast came.
        Host.settle();
        assertTrue(this.results.received.isEmpty());
    }

    @Test
    public void tracksThatCannotBeSetAreRefused() {
        setCanWrite(true);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 2 is the live stream and group 2 is the notification sound.
        this.activity.onContextItemSelected(Launcher.contextItem(this.activity, 2, 2));
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        // PHONE_TYPE_NONE makes the device report that it has no phone.
        shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // This menu item carries only group 1, the ringtone, and the no-phone toast is expected
        // for it.
        this.activity.onContextItemSelected(new RoboMenuItem(0) {
            @Override
            public int getGroupId() {
                return 1;
            }
        });
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
        // Read-only external storage is refused in the same way as missing storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        this.activity.onContextItemSelected(Launcher.contextItem(this.activity, 0, 3));
        assertEquals("No external storage to save the alarm sound.", ShadowToast.getTextOfLatestToast());
        Host.settle();
        // None of the three refusals produces a service broadcast.
        assertTrue(this.results.received.isEmpty());
    }

    @Test
    public void aMissingAssetEndsInAnError() {
        // Starts the service directly with the track, folder and type extras, naming an asset that
        // isn't in the folder.
        Intent intent = new Intent(Host.app(), SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("gone.ogg", "Gone", "", AudioItem.TrackType.ASSET));
        intent.putExtra(SERVICE + "AUDIO_FOLDER", "Audio599865/playlist_1040610_872899_599865");
        intent.putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Host.app().startService(intent);
        waitForResult();
        // The failure arrives as the ERROR broadcast.
        assertEquals(SERVICE + "ERROR", this.results.last().getAction());
    }
}
