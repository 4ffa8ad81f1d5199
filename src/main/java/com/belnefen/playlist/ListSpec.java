/*
 * Describes which tracks a playlist loads: a list type, long and string keys, a key column, an
 * optional explicit id list and an extra long argument. Instances are built only through Builder,
 * because the constructor is private, and the builder's -9, -9999 and "invalid-x" defaults mark
 * unset values. Playlist.load treats an lExtraArg of -9999 as no selected track. setKeys turns a
 * spec into a customized id list, and copy and withExtraArg rebuild a spec through a fresh
 * Builder.
 */
package com.belnefen.playlist;

import java.io.Serializable;
import java.util.ArrayList;

public final class ListSpec implements Serializable {
    public boolean customized;
    public boolean hidden;
    public String keyColumn;
    public int exeScreen;
    public long lExtraArg;
    public long lKey;
    public String sKey;
    public String[] keys;
    public String title;
    public int type;
    public boolean sortable;

    /**
     * Copies every builder field; hidden has no builder field, so it is always false on a newly
     * built spec, and the keys array is shared with the builder, not copied.
     */
    private ListSpec(Builder builder) {
        this.type = builder.type;
        this.lKey = builder.lKey;
        this.sKey = builder.sKey;
        this.keyColumn = builder.keyColumn;
        this.exeScreen = builder.exeScreen;
        this.lExtraArg = builder.lExtraArg;
        this.title = builder.title;
        this.sortable = builder.sortable;
        this.keys = builder.keys;
        this.customized = builder.customized;
    }

    /**
     * Marks the spec customized even when ids is null or empty, in which case the old keys stay;
     * ids [5, 9] give keys {"5", "9"}.
     */
    public final void setKeys(ArrayList<Long> ids) {
        this.customized = true;
        if (ids != null && ids.size() > 0) {
            String[] keys = new String[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                keys[i] = String.valueOf(ids.get(i));
            }
            this.keys = keys;
        }
    }

    public final ListSpec copy() {
        // Keeps lExtraArg, but like withExtraArg it sets exeScreen to 4 and leaves sortable and
        // hidden at false.
        return withExtraArg(this.lExtraArg);
    }

    public final ListSpec withExtraArg(long extraArg) {
        Builder builder = new Builder();
        builder.type = this.type;
        builder.lKey = this.lKey;
        builder.sKey = this.sKey;
        builder.keyColumn = this.keyColumn;
        builder.lExtraArg = extraArg;
        builder.exeScreen = 4;
        builder.title = this.title;
        builder.customized = this.customized;
        // Both specs now point at one keys array, so writing an element through either shows in
        // both; setKeys replaces the array and so separates them.
        builder.keys = this.keys;
        return builder.build();
    }

    public static final class Builder {
        public boolean customized = false;
        public int exeScreen = -9;
        public String keyColumn = "invalid-x";
        public long lExtraArg = -9999;
        public long lKey = -9999;
        public String sKey = "invalid-x";
        public boolean sortable = false;
        public String[] keys = null;
        public String title;
        public int type = -9;

        public final ListSpec build() {
            return new ListSpec(this);
        }
    }

    @Override
    public final String toString() {
        // Leaves out keys, sortable and hidden.
        return "Type : " + this.type + ", LKey : " + this.lKey + ", SKey : " + this.sKey + ", KeyColumn : " + this.keyColumn + ", lExtraArg : " + this.lExtraArg + ", ExeScreen : " + this.exeScreen + ", Customized : " + this.customized + ", Title : " + this.title;
    }
}
