package com.belnefen.host;

import android.content.ContentUris;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Stand-in for the device's media scanner service: a connection is made at once, and each file
 * scanned is read into the media store stand-in; the client hears back on the main thread, as it
 * would from the service.
 */
@Implements(MediaScannerConnection.class)
public class ShadowScannerConnection {
    @RealObject
    private MediaScannerConnection real;
    private final Handler main = new Handler(Looper.getMainLooper());

    private MediaScannerConnection.MediaScannerConnectionClient client() {
        return ReflectionHelpers.getField(real, "mClient");
    }

    @Implementation
    protected void connect() {
        main.post(new Runnable() {
            @Override
            public void run() {
                client().onMediaScannerConnected();
            }
        });
    }

    @Implementation
    protected boolean isConnected() {
        return true;
    }

    @Implementation
    protected void disconnect() {
    }

    @Implementation
    protected void scanFile(final String path, String mimeType) {
        long id = MediaStoreStandIn.instance.scan(new File(path));
        final Uri uri = id < 0 ? null : ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        main.post(new Runnable() {
            @Override
            public void run() {
                client().onScanCompleted(path, uri);
            }
        });
    }
}
