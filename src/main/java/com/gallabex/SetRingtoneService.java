/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the
 * track, folder and sound type from the intent, and copyToMediaStore opens the track through
 * openTrack and writes it into the media store. A non-null content URI is then set as the default
 * sound of the type. A request that completes, or fails with an I/O or security error, ends with
 * one local broadcast: RINGTONE_SET or ERROR.
 */
package com.gallabex;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the ringtone, notification sound or alarm sound. The track (an asset in the
 * playlist folder, or a file at a URL, local or remote) is copied into the shared media store
 * under Ringtones, Notifications or Alarms, and that copy is set as the default sound of the
 * type. Broadcasts RINGTONE_SET when done and ERROR when the track cannot be copied or set.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.gallabex.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.gallabex.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.gallabex.SetRingtoneService.RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = "com.gallabex.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.gallabex.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means ringtone. The same value picks the folder and the IS_ flags in
        // copyToMediaStore.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // ERROR stays the action until the sound is set, so a null URI and a caught exception both
        // broadcast ERROR.
        String action = BROADCAST_ERROR;
        try {
            Uri sound = copyToMediaStore(item, folder, type);
            if (sound != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                action = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT to match this intent.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Opens the track: an asset at folder + "/" + uri (uri alone without a folder), else the URL. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An empty or null folder leaves the uri as the whole asset path. For example, folder
            // "tones" and uri "bell.mp3" open "tones/bell.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        // Any uri that is not an asset is opened as a java.net.URL, and a malformed one throws
        // MalformedURLException, which is an IOException.
        return new URL(item.uri).openStream();
    }

    /** Copies the track into the media store; returns its content URI, or null if refused. */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        // The file name is the uri's last path segment, and its extension picks the MIME type. For
        // example, a uri ending in "bell.mp3" gives "mp3".
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // Notification and alarm types get their own folders; any other value, ringtone included,
        // goes to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : fileName);
        // audio/mpeg is used when the extension maps to no known type.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For each of the three known types exactly one of these flags is true; any other type
        // value sets none of them.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // The track is opened before any media-store entry is made, so a track that cannot be read
        // leaves no entry behind.
        try (InputStream in = openTrack(item, folder)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // IS_PENDING 1 hides the entry from other apps while it is written, and it is set
                // back to 0 after the copy.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = resolver.insert(
                        MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                // The insert can be refused, and the null then becomes the ERROR broadcast.
                if (uri == null) {
                    return null;
                }
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                } catch (IOException e) {
                    // A failed copy removes the half-written pending entry before the exception
                    // goes on.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                // The values are cleared so that the update changes only IS_PENDING.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                return uri;
            }
            // Before Android 10 the file goes into the shared folder itself and is then entered
            // in the media store by its path, replacing an earlier entry for the same path.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // A file of the same name already in the folder is overwritten.
            File file = new File(dir, fileName);
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?",
                    new String[]{file.getAbsolutePath()});
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            return resolver.insert(table, values);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // Copies chunk by chunk until read returns no more bytes.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
