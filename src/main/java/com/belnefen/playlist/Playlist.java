/*
 * Loads a list of tracks from the media content provider according to a ListSpec, keeping both the
 * natural track list and a shuffled index order over it. load queries the provider and fills
 * tracks through fillFromCursor, which also builds the shuffled order and places position on the
 * selected track. For customized specs, load then re-sorts tracks to follow the spec's id list,
 * and merge appends tracks from another query that are not already present. currentTrack and
 * trackAt go through order when PlaybackService reports shuffle on and index tracks directly
 * otherwise, so position is an order slot in one mode and a tracks index in the other. order
 * exists only after a successful load, so merge, selectById and shuffled reads depend on one.
 */
package com.belnefen.playlist;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.belnefen.info.QueryParams;
import com.belnefen.service.PlaybackService;
import com.belnefen.utils.MediaHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public final class Playlist {
    private final Context context;

    // Shuffled play order; each entry is an index into tracks
    public int[] order;

    /**
     * An order slot while shuffle is on and a tracks index while it is off; the same number names
     * different tracks in the two modes.
     */
    public int position = 0;
    public ListSpec spec;

    public ArrayList<Track> tracks;

    public Playlist(Context context) {
        this.context = context;
        this.tracks = new ArrayList<>();
    }

    public final int load(ListSpec listSpec) {
        ContentResolver contentResolver = this.context.getContentResolver();
        this.spec = listSpec;
        // Base query from the spec; for a customized spec with keys its selection is replaced just
        // below.
        QueryParams queryParams = MediaHelper.buildMusicQuery(listSpec.type, listSpec.keyColumn, listSpec.lKey, listSpec.sKey, listSpec.keys);
        if (listSpec.customized && listSpec.keys != null && listSpec.keys.length > 0) {
            // Keys are written into the text as they are: keys {"3", "8"} give "is_music AND
            // length(_data) AND _id IN (3,8)", so selectionArgs is cleared because there is
            // nothing left to bind.
            StringBuffer selection = new StringBuffer().append("is_music AND length(_data) AND _id IN (");
            for (int i = 0; i < listSpec.keys.length; i++) {
                selection.append(listSpec.keys[i]);
                if (i != listSpec.keys.length - 1) {
                    selection.append(",");
                }
            }
            queryParams.selection = selection.append(")");
            queryParams.selectionArgs = null;
        }
        Cursor cursor;
        try {
            cursor = contentResolver.query(queryParams.uri, queryParams.projection, queryParams.selection.toString(), queryParams.selectionArgs, queryParams.sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
            // spec has already been replaced at this point, while tracks, order and position still
            // hold the previous list.
            return -1;
        }
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor != null) {
                cursor.close();
            }
            // An empty or missing result also leaves tracks, order and position as they were.
            return -1;
        }
        int count = cursor.getCount();
        // Read once and passed on, so filling and the position fix-up below both see the same
        // shuffle state.
        boolean isShuffleEnabled = PlaybackService.isShuffleEnabled();
        fillFromCursor(cursor, isShuffleEnabled, listSpec.lExtraArg);
        // Re-sorts only when the provider returned exactly as many rows as there are keys;
        // otherwise tracks keep the provider's sort order. trackNo is not renumbered, so it still
        // reflects cursor order.
        if (listSpec.customized && listSpec.keys != null && listSpec.keys.length == this.tracks.size()) {
            int length = listSpec.keys.length;
            ArrayList<Track> ordered = new ArrayList<>();
            for (int keyIndex = 0; keyIndex < length; keyIndex++) {
                long keyId = Long.parseLong(listSpec.keys[keyIndex]);
                // Scans every track for each key: keys {"8", "3"} with rows in order 3, 8 give
                // ordered [8, 3].
                for (int trackIndex = 0; trackIndex < length; trackIndex++) {
                    if (keyId == this.tracks.get(trackIndex).trackId) {
                        ordered.add(this.tracks.get(trackIndex));
                    }
                }
            }
            // Accepted only if every key matched a track, so a partial match leaves tracks
            // unchanged.
            if (length == ordered.size()) {
                this.tracks = ordered;
                long extraArg = listSpec.lExtraArg;
                // Re-sorting moved tracks under the existing order permutation, so position is
                // searched again. If the id is not found, position keeps the value fillFromCursor
                // set.
                if (extraArg != -9999) {
                    if (isShuffleEnabled) {
                        int i = 0;
                        while (true) {
                            if (i >= this.order.length) {
                                break;
                            } else if (extraArg == this.tracks.get(this.order[i]).trackId) {
                                this.position = i;
                                break;
                            } else {
                                i++;
                            }
                        }
                    } else {
                        // Without shuffle the loop does not stop at a match, so the last matching
                        // index wins; with distinct ids that is the only match.
                        int i = 0;
                        while (true) {
                            if (i < this.tracks.size()) {
                                if (this.tracks.get(i).trackId == extraArg) {
                                    this.position = i;
                                }
                                i++;
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
        }
        // Returns the cursor's row count, not the size of tracks after re-sorting.
        return count;
    }

    /**
     * Appends another spec's tracks, skipping ids already present, then reshuffles the whole
     * order. Returns {rows found, rows added}: 10 rows with 3 already loaded give {10, 7}. Returns
     * null if the query throws or gives no cursor.
     */
    public final int[] merge(ListSpec listSpec) {
        ContentResolver contentResolver = this.context.getContentResolver();
        QueryParams queryParams = MediaHelper.buildMusicQuery(listSpec.type, listSpec.keyColumn, listSpec.lKey, listSpec.sKey, listSpec.keys);
        Cursor cursor;
        try {
            cursor = contentResolver.query(queryParams.uri, queryParams.projection, queryParams.selection.toString(), queryParams.selectionArgs, queryParams.sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // A provider may answer with no cursor at all; that is a failed query too.
        if (cursor == null) {
            return null;
        }
        int count = cursor.getCount();
        int[] counts = {count, count};
        int size = this.tracks.size();
        // Needs a loaded, non-empty list: currentTrack returns null on an empty one, and order is
        // read just below.
        long currentId = currentTrack().trackId;
        List<Integer> orderList = new ArrayList<>();
        // Keeps the existing slots and appends new indexes, so the whole array is reshuffled
        // afterwards.
        for (int i = 0; i < this.order.length; i++) {
            orderList.add(this.order[i]);
        }
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Track track = new Track();
                track.loadFrom(cursor);
                // size equals the index the track will take if added, so trackNo follows the same
                // index-plus-one rule as fillFromCursor: with 10 tracks, the first new one gets
                // 11.
                track.trackNo = size + 1;
                int index = 0;
                int duplicate = 0;
                // Compares against every track, including ones added earlier in this loop, so an
                // id repeated in the new result is also skipped.
                while (true) {
                    if (index < this.tracks.size()) {
                        if (this.tracks.get(index).trackId == track.trackId) {
                            duplicate = 1;
                            break;
                        }
                        index++;
                    } else {
                        break;
                    }
                }
                if (duplicate != 0) {
                    counts[1] = counts[1] - 1;
                } else {
                    this.tracks.add(track);
                    orderList.add(size);
                    size++;
                }
            }
        }
        this.order = new int[orderList.size()];
        for (int i = 0; i < this.order.length; i++) {
            this.order[i] = orderList.get(i);
        }
        Random random = new Random();
        // Fisher-Yates from the last slot down. Each slot is final once the loop passes it, so the
        // match recorded is the current track's final slot. Without shuffle, position stays a
        // valid tracks index because appending moves no earlier track.
        for (int length = this.order.length - 1; length != -1; length--) {
            int nextInt = random.nextInt(length + 1);
            int swapped = this.order[nextInt];
            this.order[nextInt] = this.order[length];
            this.order[length] = swapped;
            if (PlaybackService.isShuffleEnabled() && this.tracks.get(this.order[length]).trackId == currentId) {
                this.position = length;
            }
        }
        // Closed only on this path; the early returns above have no open cursor to close.
        cursor.close();
        return counts;
    }

    private void fillFromCursor(Cursor cursor, boolean shuffleEnabled, long selectedId) {
        // -9999 is the ListSpec default meaning no selected track.
        boolean hasSelection = selectedId != -9999;
        boolean positionShuffled = false;
        this.position = 0;
        // Starts as the identity mapping, order[i] == i, before the shuffle below.
        this.order = new int[cursor.getCount()];
        if (this.tracks.size() > 0) {
            this.tracks.clear();
        }
        if (cursor != null) {
            int index = 0;
            while (cursor.moveToNext()) {
                Track track = new Track();
                track.loadFrom(cursor);
                track.trackNo = index + 1;
                if (hasSelection && track.trackId == selectedId) {
                    // Natural index of the selected track; if its id is absent, position stays 0.
                    this.position = index;
                }
                this.tracks.add(track);
                this.order[index] = index;
                index++;
            }
        }
        Random random = new Random();
        int length = this.order.length - 1;
        while (length != -1) {
            // Example: with 3 tracks and position 1, the first step at length 2 draws nextInt 1,
            // so swapped is 1, lands in final slot 2 and position becomes 2. The flag stops later
            // swaps from moving it again. With shuffle off, position keeps the natural index.
            int nextInt = random.nextInt(length + 1);
            int swapped = this.order[nextInt];
            this.order[nextInt] = this.order[length];
            this.order[length] = swapped;
            // Follow the selected track to its new place in the shuffled order
            if (hasSelection && this.position == swapped && shuffleEnabled && !positionShuffled) {
                this.position = length;
                positionShuffled = true;
            }
            length--;
        }
        // The cursor is closed here, so load must not read it afterwards.
        cursor.close();
    }

    public final void shuffle() {
        Random random = new Random();
        // Reshuffles without updating position, so with shuffle on, currentTrack usually points at
        // a different track afterwards.
        for (int length = this.order.length - 1; length != -1; length--) {
            int nextInt = random.nextInt(length + 1);
            int swapped = this.order[nextInt];
            this.order[nextInt] = this.order[length];
            this.order[length] = swapped;
        }
    }

    public final synchronized Track currentTrack() {
        // An empty or null list gives null rather than an exception.
        if (this.tracks == null || this.tracks.size() <= 0) {
            return null;
        }
        return PlaybackService.isShuffleEnabled() ? this.tracks.get(this.order[this.position]) : this.tracks.get(this.position);
    }

    public final int indexOfId(long id) {
        for (int i = 0; i < this.tracks.size(); i++) {
            if (this.tracks.get(i).trackId == id) {
                return i;
            }
        }
        // An unknown id returns 0, the same as a match on the first track, so callers cannot tell
        // the two apart.
        return 0;
    }

    public final int selectById(long id) {
        int i = 0;
        while (true) {
            if (i < this.tracks.size()) {
                if (this.tracks.get(i).trackId == id) {
                    break;
                }
                i++;
            } else {
                // An unknown id selects tracks index 0.
                i = 0;
                break;
            }
        }
        if (PlaybackService.isShuffleEnabled()) {
            int orderIndex = 0;
            while (true) {
                if (orderIndex < this.order.length) {
                    // Moves the chosen track's slot to the front and selects slot 0: order [2, 0,
                    // 1] with the id at tracks index 1 finds slot 2 and becomes [1, 0, 2].
                    if (this.order[orderIndex] == i) {
                        int swapped = this.order[0];
                        this.order[0] = this.order[orderIndex];
                        this.order[orderIndex] = swapped;
                        i = 0;
                        break;
                    }
                    orderIndex++;
                } else {
                    break;
                }
            }
        }
        this.position = i;
        return this.position;
    }

    public final synchronized Track trackAt(int i) {
        // i means an order slot with shuffle on and a tracks index with it off; out-of-range
        // values throw IndexOutOfBoundsException.
        return PlaybackService.isShuffleEnabled() ? this.tracks.get(this.order[i]) : this.tracks.get(i);
    }

    public final int size() {
        return this.tracks == null ? 0 : this.tracks.size();
    }

    /**
     * Ids come in tracks order, not shuffled order, and this is the list type ListSpec.setKeys
     * takes, so keys set from it follow this order.
     */
    public final ArrayList<Long> getTrackIds() {
        ArrayList<Long> ids = new ArrayList<>();
        Iterator<Track> it = this.tracks.iterator();
        while (it.hasNext()) {
            ids.add(it.next().trackId);
        }
        return ids;
    }
}
