/*
 * Static helpers that read and change MediaStore audio playlists on external storage through a
 * ContentResolver. Playlists are found by name or id, created, deleted or duplicated. Members are
 * added from a checked selection, from a query built from a ListSpec or from a folder's files, and
 * removed by audio id. Inserts go in bulk batches of 100 and deletes in batches of 50, and each
 * added row gets its own play_order.
 */
package com.belnefen.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.belnefen.info.QueryParams;
import com.belnefen.playlist.ListSpec;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class PlaylistUtils {

   /**
    * Either way the returned playlist is empty: a new one is created, or an existing one with that
    * name has all its members deleted.
    */
   public static long getOrCreatePlaylist(final ContentResolver cr,  final String playlist) {
      long playlistId = findPlaylistIdByName(cr, playlist);

      // -1 is the not-found value from findPlaylistIdByName.
      if (playlistId == -1) {
         ContentValues contentValues = new ContentValues(1);
         contentValues.put(MediaStore.Audio.Playlists.NAME, playlist);
         Uri uri = cr.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, contentValues);
         // The id is the last segment of the returned URI, e.g. 12 for a URI ending in /12.
         playlistId = Long.parseLong(uri.getLastPathSegment());
      } else {
         // Playlist exists so we remove all previous tracks
         Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
         cr.delete(uri, null, null);
      }
      return playlistId;
   }

   public static long findPlaylistIdByName(ContentResolver cr, String playlist) {
      long playlistId = -1;
      // If several playlists share the name, only the first returned row's id is used.
      Cursor cursor = cr.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "name=?", new String[] { playlist}, null);
      if (cursor != null) {
         if (cursor.moveToNext()) {
            playlistId = cursor.getLong(0);
         }
         cursor.close();
      }
      return playlistId;
   }

   public static String getPlaylistName(ContentResolver cr, long playlistId) {
      // An unknown id gives an empty name.
      String name = "";
      Cursor cursor = cr.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, new String[] { "name" }, "_id=" + playlistId, null, null);
      if (cursor != null) {
         if (cursor.moveToNext()) {
            name = cursor.getString(0);
         }
         cursor.close();
      }
      return name;
   }

   public static void deletePlaylist(ContentResolver cr, long playlistId) {
      try {
         Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistId);
         cr.delete(uri, null, null);
      } catch (UnsupportedOperationException e) {
         // A provider that refuses the delete is only logged.
         Log.e("TEST", e.getMessage(), e);
      }
   }

   /**
    * Copies a playlist into a new one named after the source with the next free number in
    * parentheses, then copies every member row, keeping its play_order.
    */
   public static void duplicatePlaylist(ContentResolver cr, long playlistId) {
      String template = getPlaylistName(cr, playlistId);
      int number = 0;
      Cursor cursor = cr.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
            new String[] { "name" }, "name like ?", new String[] { template + "(%)"}, null);
      if (cursor != null) {
         while (cursor.moveToNext()) {
            // Strips the prefix and every ')' to leave the number. Example: source "Mix" with
            // existing "Mix(1)" and "Mix(3)" yields 3, so the copy is named "Mix(4)". Names whose
            // remainder is not an integer are ignored.
            String name = cursor.getString(0).replace(template + "(", "").replace(")", "");
            if (StringUtils.isInteger(name)
                  && Integer.valueOf(name) > number)
               number = Integer.valueOf(name);
         }
         cursor.close();
      }

      // If that name already exists, getOrCreatePlaylist clears its members first.
      long newPlaylistId = getOrCreatePlaylist(cr, template + "(" + (++number) + ")");

      cursor = cr.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
            new String[] { "audio_id", "_data", "title", "album", "artist", "album_id", "artist_id", "duration",
                  "track", "play_order" }, null, null, null);
      if (cursor != null) {
         int size = cursor.getCount();
         // An empty source leaves the copy empty.
         if (size > 0) {
            ContentValues[] values = new ContentValues[size];
            int i = 0;
            while (cursor.moveToNext()) {
               values[i] = new ContentValues(10);
               values[i].put("audio_id", cursor.getLong(0));
               values[i].put("_data", cursor.getString(1));
               values[i].put("title", cursor.getString(2));
               values[i].put("album", cursor.getString(3));
               values[i].put("artist", cursor.getString(4));
               values[i].put("album_id", cursor.getLong(5));
               values[i].put("artist_id", cursor.getLong(6));
               values[i].put("duration", cursor.getLong(7));
               values[i].put("track", cursor.getInt(8));
               values[i].put("play_order", cursor.getLong(9));
               i++;
            }
            cr.bulkInsert(MediaStore.Audio.Playlists.Members.getContentUri("external", newPlaylistId), values);
         }
         cursor.close();
      }
   }

   /**
    * Replaces the named playlist's contents with the cursor rows whose id in idCol maps to true in
    * checkBoxStates, in cursor order, with play_order 1, 2, 3 and so on.
    */
   public static void addSelectedTracks(ContentResolver cr, String playlist, Cursor cursor,
            HashMap<Long, Boolean> checkBoxStates, String idCol) {
      long playlistId = getOrCreatePlaylist(cr, playlist);
      if (cursor != null && cursor.moveToFirst()) {
         int currentPosition = cursor.getPosition();
         ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
         int count = 0;
         do {
            // The map must hold an entry for every id in the cursor.
            if (checkBoxStates.get(cursor.getLong(cursor.getColumnIndex(idCol)))) {
               count++;
               contentValues.add(buildMemberValues(cursor, idCol, count));
            }
            // Flushes every 100 rows so no single bulkInsert grows beyond that.
            if (contentValues.size() == 100) {
               bulkInsertMembers(cr, contentValues, playlistId);
               contentValues = new ArrayList<ContentValues>();
            }
         } while (cursor.moveToNext());
         // Returns the cursor to its first row, the position it had after moveToFirst.
         cursor.moveToPosition(currentPosition);
         if (contentValues.size() > 0)
            bulkInsertMembers(cr, contentValues, playlistId);
      }
   }

   /**
    * Runs one query per call; the add methods call it once for each candidate row.
    */
   public static boolean isTrackInPlaylist(ContentResolver cr, Uri playlistTracksUri, long id) {
      Cursor c = cr.query(playlistTracksUri, new String[] { "audio_id" }, "audio_id=" + id, null, null);
      boolean isInPlaylist = c != null && c.getCount() > 0;
      c.close();
      return isInPlaylist;
   }

   /**
    * Appends the rows matched by the spec's query to the playlist, skipping audio ids already
    * there. A query that throws ends the call after printing the stack trace.
    */
   public static void addTracksFromFilter(ContentResolver cr, long playlistId, ListSpec spec) {
      QueryParams params = MediaHelper.buildMusicQuery(spec.type, spec.keyColumn, spec.lKey, spec.sKey, spec.keys);
      Cursor cursor = null;
      try {
         cursor = cr.query(params.uri, params.projection, params.selection.toString(),
            params.selectionArgs, params.sortOrder);
      } catch (Exception e) {
         e.printStackTrace();
         return;
      }
      Uri playlistTracksUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
      // New rows start two above the last returned play_order: a last value of 5 gives 6 here, and
      // the pre-increment makes the first new row 7. For an empty playlist this is 0, and the
      // first row gets 1.
      int nextPlayOrder = getNextPlayOrder(cr, playlistTracksUri);
      if (cursor != null && cursor.moveToFirst()) {
         ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
         do {
            if (!isTrackInPlaylist(cr, playlistTracksUri, cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)))) {
               contentValues.add(buildMemberValuesFromId(cursor, ++nextPlayOrder));
            }
            if (contentValues.size() == 100) {
               bulkInsertMembers(cr, contentValues, playlistId);
               contentValues = new ArrayList<ContentValues>();
            }
         } while (cursor.moveToNext());
         if (contentValues.size() > 0) {
            bulkInsertMembers(cr, contentValues, playlistId);
         }
         cursor.close();
      } else if (cursor != null) {
         cursor.close();
      }
   }

   /**
    * Appends audio rows whose file path is directly inside folderTitle, ordered by title key,
    * skipping ids already in the playlist. Returns true if any row was inserted.
    */
   public static boolean addFolderTracks(ContentResolver cr, long playlistId, String folderTitle) {
      boolean changed = false;

      Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      String[] projection = new String[] { BaseColumns._ID, MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM_ID,
            MediaStore.Audio.AudioColumns.ARTIST_ID, MediaStore.Audio.AudioColumns.DURATION, MediaStore.Audio.AudioColumns.TRACK };
      File folder = new File(folderTitle);
      // listFiles returns null for a path that is not a readable directory; that case, or an empty
      // folder, returns false without a query.
      File[] files = folder.listFiles();
      String sortOrder = MediaStore.Audio.AudioColumns.TITLE_KEY + " ASC ";
      if (files != null && files.length > 0) {
         String[] selectionArgs = new String[files.length];
         StringBuilder sb = new StringBuilder();
         // One placeholder per file, e.g. three files give "_data IN (?,?,?)" with their absolute
         // paths as arguments. Entries that are not audio files match no row.
         sb.append(MediaStore.Audio.AudioColumns.DATA + " IN (");
         for (int i = 0; i < files.length; i++) {
            sb.append("?");
            if (i != files.length - 1) {
               sb.append(",");
            }
            selectionArgs[i] = files[i].getAbsolutePath();
         }
         sb.append(")");
         String where = sb.toString();
         Cursor cursor = cr.query(audioUri, projection, where, selectionArgs, sortOrder);

         Uri playlistTracksUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
         int nextPlayOrder = getNextPlayOrder(cr, playlistTracksUri);
         if (cursor != null && cursor.moveToFirst()) {
            ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
            do {
               if (!isTrackInPlaylist(cr, playlistTracksUri, cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)))) {

                  ContentValues value = buildMemberValuesFromId(cursor, ++nextPlayOrder);
                  contentValues.add(value);
               }
               if (contentValues.size() == 100) {
                  bulkInsertMembers(cr, contentValues, playlistId);
                  contentValues = new ArrayList<ContentValues>();
                  changed = true;
               }
            } while (cursor.moveToNext());
            // changed is set whenever a batch, full or final, was inserted.
            if (contentValues.size() > 0) {
               bulkInsertMembers(cr, contentValues, playlistId);
               changed = true;
            }
            cursor.close();
         } else if (cursor != null) {
            cursor.close();
         }
      }

      return changed;
   }

   /**
    * Deletes from the playlist each audio id in the cursor's idCol column that maps to true in
    * checkBoxStates. Unlike addSelectedTracks, this leaves the cursor after its last row.
    */
   public static void removeSelectedTracks(ContentResolver cr, long playlistId, Cursor cursor,
            HashMap<Long, Boolean> checkBoxStates, String idCol) {
      Uri playlistTracksUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
      if (cursor != null && cursor.moveToFirst()) {
         ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
         do {
            if (checkBoxStates.get(cursor.getLong(cursor.getColumnIndex(idCol)))) {
               ContentValues value = new ContentValues(1);
               value.put("audio_id", cursor.getLong(cursor.getColumnIndex(idCol)));
               contentValues.add(value);
            }
            // Deletes in batches of 50 ids so each IN list stays bounded.
            if (contentValues.size() == 50) {
               deleteMembers(cr, contentValues, playlistTracksUri);
               contentValues = new ArrayList<ContentValues>();
            }
         } while (cursor.moveToNext());
         if (contentValues.size() > 0)
            deleteMembers(cr, contentValues, playlistTracksUri);
      }
   }

   /**
    * Returns the last returned row's play_order plus one, or 0 for an empty playlist.
    */
   public static int getNextPlayOrder(ContentResolver cr, Uri playlistTracks) {
      Cursor cursor = cr.query(playlistTracks, new String[] { "play_order" }, null, null, null);
      int nextPlayOrder = 0;
      if (cursor.moveToLast())
         nextPlayOrder = cursor.getInt(0) + 1;
      cursor.close();

      return nextPlayOrder;
   }

   /**
    * The number of member rows in the playlist.
    */
   public static int getMemberCount(ContentResolver cr, Uri playlistTracks) {
      Cursor cursor = cr.query(playlistTracks, new String[] { "audio_id" }, null, null, null);
      int count = cursor.getCount();
      cursor.close();
      return count;
   }

   public static void bulkInsertMembers(ContentResolver cr, ArrayList<ContentValues> contentValues, long playlistId) {
      // The array is sized to the list so toArray fills it rather than allocating another.
      ContentValues[] items = new ContentValues[contentValues.size()];
      cr.bulkInsert(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId), contentValues.toArray(items));
   }

   public static void deleteMembers(ContentResolver cr, ArrayList<ContentValues> contentValues, Uri playlistTracks) {
      // Ids are written into the clause as numbers rather than bound as arguments, e.g. "audio_id
      // IN ( 4, 9)".
      StringBuilder where = new StringBuilder();
      where.append("audio_id" + " IN ( ");
      for (int i = 0; i < contentValues.size(); i++) {
         where.append(contentValues.get(i).get("audio_id"));
         if (i != contentValues.size() - 1)
            where.append(", ");
      }
      where.append(")");
      cr.delete(playlistTracks, where.toString(), null);
   }

   /**
    * Builds the same ten columns as buildMemberValuesFromId, but reads the audio id from the
    * column named by idCol. The cursor must carry _data, title, album, artist, album_id,
    * artist_id, duration and track; index becomes play_order.
    */
   public static ContentValues buildMemberValues(Cursor cursor, String idCol, int index) {
      ContentValues values = new ContentValues(10);
      values.put("audio_id", cursor.getLong(cursor.getColumnIndex(idCol)));
      values.put("_data", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA)));
      values.put("title", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)));
      values.put("album", cursor.getString(cursor.getColumnIndex("album")));
      values.put("artist", cursor.getString(cursor.getColumnIndex("artist")));
      values.put("album_id", cursor.getLong(cursor.getColumnIndex("album_id")));
      values.put("artist_id", cursor.getLong(cursor.getColumnIndex("artist_id")));
      values.put("duration", cursor.getLong(cursor.getColumnIndex("duration")));
      values.put("track", cursor.getInt(cursor.getColumnIndex("track")));
      values.put("play_order", index);
      return values;
   }

   /**
    * Reads the audio id from _id, as in a query on the audio media table; index becomes
    * play_order.
    */
   public static ContentValues buildMemberValuesFromId(Cursor cursor, int index) {
      ContentValues values = new ContentValues(10);
      values.put("audio_id", cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
      values.put("_data", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA)));
      values.put("title", cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE)));
      values.put("album", cursor.getString(cursor.getColumnIndex("album")));
      values.put("artist", cursor.getString(cursor.getColumnIndex("artist")));
      values.put("album_id", cursor.getLong(cursor.getColumnIndex("album_id")));
      values.put("artist_id", cursor.getLong(cursor.getColumnIndex("artist_id")));
      values.put("duration", cursor.getLong(cursor.getColumnIndex("duration")));
      values.put("track", cursor.getInt(cursor.getColumnIndex("track")));
      values.put("play_order", index);
      return values;
   }

}
