package com.belnefen.host;

import android.content.ContentUris;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * Stand-in for the device's media scanner service, answering as the SDK 35 connection does: connect
 * reports the connection at once on the caller's thread, each file scanned is read into the media
 * store stand-in, and the client hears back on another thread. The answer comes as soon as the file
 * is read, before scanFile returns, unless the client holds it back.
 */
@Implements(MediaScannerConnection.class)
public class ShadowScannerConnection {
    @RealObject
    private MediaScannerConnection real;
    private boolean connected;

    private MediaScannerConnection.MediaScannerConnectionClient client() {
        return ReflectionHelpers.getField(real, "mClient");
    }

    @Implementation
    protected void connect() {
        if (!connected) {
            connected = true;
            client().onMediaScannerConnected();
        }
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected void disconnect() {
        connected = false;
    }

    @Implementation
    protected void scanFile(final String path, String mimeType) {
        if (!connected) {
            throw new IllegalStateException("not connected to MediaScannerService");
        }
        long id = MediaStoreStandIn.instance.scan(new File(path));
        final Uri uri = id < 0 ? null : ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        Thread answer = new Thread(new Runnable() {
            @Override
            public void run() {
                client().onScanCompleted(path, uri);
            }
        });
        answer.start();
        while (answer.isAlive() && answer.getState() != Thread.State.BLOCKED) {
            Thread.yield();
        }
    }
}
