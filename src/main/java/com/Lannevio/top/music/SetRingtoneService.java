/*
 * Runs each request on the IntentService worker thread: it reads the track, asset folder and sound
 * type extras, inserts a MediaStore row, streams the audio into it, then sets it as the default.
 * The outcome always goes out as one local broadcast, either RINGTONE_SET carrying the new content
 * URI or ERROR carrying the exception message. The order matters: the row must exist before its
 * output stream can be opened, and the copy must be closed before the URI is made the default.
 */
package com.Lannevio.top.music;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone (type 1), notification sound (2) or alarm (4): adds it to
 * the MediaStore as that kind of sound, in the public folder for it, copies the track's audio (an
 * asset of the playlist's folder, or the file at its URL) into it and sets it as default.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Extras and both reply actions share this prefix, so senders and receivers must build the
     * same strings.
     */
    private static final String PREFIX = "com.Lannevio.top.music.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra the track becomes the ringtone (TYPE_RINGTONE, 1).
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Any type other than notification or alarm, including an unknown one, goes to the
        // Ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The display name is the URI's last segment, e.g. "tones/bell.ogg" gives "bell.ogg"; its
        // extension also picks the MIME type below.
        String name = Uri.parse(item.uri).getLastPathSegment();
        // The success intent is built first and is swapped for an ERROR intent in the catch.
        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        // For an asset, a non-empty folder is prefixed, e.g. folder "Audio1" and uri "bell.ogg"
        // open "Audio1/bell.ogg"; other items are read from their URL, and the stream is closed on
        // every path.
        try (InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri) : new URL(item.uri).openStream()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // An extension the MimeTypeMap does not know gives a null MIME type.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // Exactly one of the three sound flags is true, matching the requested type, and
            // IS_MUSIC is false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The MediaStore makes the file in the public folder of the sound type.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the provider refuses the row; throwing IOException sends
            // that through the ERROR broadcast.
            if (uri == null) {
                throw new IOException("The MediaStore refused " + name);
            }
            // The output is copied in 8 KB chunks until read returns -1, and is closed before the
            // URI is set as default, so the file is complete by then.
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                }
            }
            // This call needs the WRITE_SETTINGS permission; without it Android throws
            // SecurityException, which the RuntimeException branch turns into an ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.putExtra(PREFIX + "URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null message into the text "null", so the extra is never
            // missing.
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
        }
        // Both the success and the error intent get the default category before sending.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
