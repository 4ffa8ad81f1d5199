package com.belnefen.info;

import android.net.Uri;

/**
 * A ContentResolver query as MediaHelper.buildMusicQuery builds it. selection is a StringBuffer so
 * callers can replace or extend it before calling toString.
 */
public final class QueryParams {
    public Uri uri;
    public String[] projection;
    public StringBuffer selection;
    public String[] selectionArgs;
    public String sortOrder;
}
