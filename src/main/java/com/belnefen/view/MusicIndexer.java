/*
 * Shows a vertical strip of letter labels beside a list. A press or drag finds the label under the
 * finger, looks up that letter's first row in an index that loadSections builds on a background
 * thread, and passes the row to the listener; release fades the strip out and tells the listener
 * as well. In the Korean locale, two marker labels switch between a consonant list and a Latin
 * list. setShown and the fade listeners control visibility, which an active touch keeps on.
 */
package com.belnefen.view;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnefen.dct.R;
import com.belnefen.utils.StringUtils;

import java.util.Locale;

public class MusicIndexer extends LinearLayout {

    private OnIndexerListener listener;
    /**
     * True from a press until release or cancel; while it is set, the fade listeners leave
     * visibility alone.
     */
    private boolean touching;
    /** Replaced whole by loadSections' thread, never changed in place, so a touch reads one map. */
    private volatile SparseIntArray sectionIndex;
    private Rect hitRect;
    private char currentLetter;
    /**
     * Read once at construction, so a later locale change does not alter the letters.
     */
    private Locale locale;
    private String sectionLetters;
    /**
     * Only matters in the Korean locale, where it picks the Latin list over the consonant list.
     */
    private boolean showingAll;
    private Animation fadeInAnim;
    private Animation fadeOutAnim;

    public interface OnIndexerListener {
        public void onLetterSelected(int header, char letter);
        public void onIndexerReleased();
    }

    public MusicIndexer(Context context, AttributeSet attrs) {
        super(context, attrs);
        hitRect = new Rect();
        locale = Locale.getDefault();
        fadeInAnim = AnimationUtils.loadAnimation(context, R.anim.fadein);
        fadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.fadeout);

        fadeInAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public final void onAnimationStart(Animation animation) { }

            @Override
            public final void onAnimationRepeat(Animation animation) { }

            // A fade-in ends by starting a fade-out, so setShown(true) flashes the strip in and
            // then out unless a touch is in progress.
            @Override
            public final void onAnimationEnd(Animation animation) {
                if (!touching) {
                    setVisibility(VISIBLE);
                    setShown(false);
                }
            }
        });

        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public final void onAnimationStart(Animation animation) { }

            @Override
            public final void onAnimationRepeat(Animation animation) { }

            // Hides the strip once the fade-out ends, unless a new touch has begun in the
            // meantime.
            @Override
            public final void onAnimationEnd(Animation animation) {
                if(!touching)
                    setVisibility(INVISIBLE);
            }
        });

        setOrientation(VERTICAL);
        setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        rebuildLetters();
    }

    /**
     * Replaces every label with one TextView per character of sectionLetters, each tagged with its
     * Character and given equal weight, so the strip's height is shared evenly.
     */
    private void rebuildLetters() {
        removeAllViews();
        // In the consonant list the final 'Z' is the marker that opens the Latin list, and in the
        // Latin list the leading 'ㄱ' is the marker back.
        if(locale.equals(Locale.KOREA))
            sectionLetters = showingAll ? "ㄱABCDEFGHIJKLMNOPQRSTUVWXYZ#" : "ㄱㄴㄷㄹㅁㅂㅅㅇㅈㅊㅋㅌㅍㅎZ";
        else
            sectionLetters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";

        Resources res = getResources();
        LayoutParams params = new LayoutParams((int)res.getDimension(R.dimen.section_indexer_width), LayoutParams.MATCH_PARENT, 1);
        int len = sectionLetters.length();
        for (int i = 0; i < len; ++i) {
            char c = sectionLetters.charAt(i);
            TextView textView = new TextView(getContext());
            textView.setTag(Character.valueOf(c));
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_small));
            textView.setText(String.valueOf(c));
            textView.setTextColor(getResources().getColor(R.color.white));
            addView(textView, params);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (action) {
            // No break: a press falls through to the move handling, so the first touch already
            // selects a letter.
            case MotionEvent.ACTION_DOWN:
                touching = true;
                clearAnimation();
                setVisibility(VISIBLE);
            case MotionEvent.ACTION_MOVE:
                Object tag = null;
                // Child hit rects are in this view's coordinates, the same as the event's, so they
                // compare directly.
                for (int i = 0, count = getChildCount(); i < count; ++i) {
                    View currentView = getChildAt(i);
                    currentView.getHitRect(hitRect);
                    if (hitRect.contains(x, y)) {
                        tag = currentView.getTag();
                        break;
                    }
                }
                int index = -1;
                // A touch between or beside the labels changes nothing.
                if (tag == null) break;
                // The == tests below work because sectionLetters is only ever assigned these same
                // compile-time literals, which Java interns.
                currentLetter = ((Character) tag).charValue();
                // Special markers: -1000 expands to the full list, -1001 returns to the consonant list
                if (sectionLetters == "ㄱㄴㄷㄹㅁㅂㅅㅇㅈㅊㅋㅌㅍㅎZ" && currentLetter == 'Z')
                    index = -1000;
                else if(sectionLetters == "ㄱABCDEFGHIJKLMNOPQRSTUVWXYZ#" && currentLetter == 'ㄱ')
                    index = -1001;
                else {
                    // sectionIndex is null until loadSections' thread first runs, so touches
                    // expect loadSections to have been called. Example: with 'B' stored at 2,
                    // touching B reports row 2.
                    SparseIntArray sections = sectionIndex;
                    int keyIndex = sections.indexOfKey(currentLetter);
                    if (keyIndex < 0)
                        index = -1;
                    else
                        index = sections.valueAt(keyIndex);
                }
                if (index == -1000 && !showingAll) {
                    showingAll = true;
                    rebuildLetters();
                }
                else if (index == -1001 && showingAll) {
                    showingAll = false;
                    rebuildLetters();
                }
                else if (listener != null && index >= 0)
                    listener.onLetterSelected(index, currentLetter);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Skips a release without a matching press, so the listener hears one release per
                // touch.
                if (touching) {
                    touching = false;
                    setShown(false);
                    if (listener != null)
                        listener.onIndexerReleased();
                }
                break;
        }
        return true;
    }

    public void setOnIndexerListener(OnIndexerListener indexerListener) {
        listener = indexerListener;
    }

    /**
     * Runs on a new thread, fills a new index and then puts it in place, and closes the cursor when
     * done. Rows must be sorted by the column so each key forms one run whose start is stored.
     * Example: "apple", "avocado", "banana" store 'A' at 0 and 'B' at 2. A key that recurs later
     * keeps its last run start. An empty or closed cursor leaves the index empty; an exception
     * leaves it partly filled.
     */
    public final void loadSections(final int columnIndex, final Cursor cursor) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // '\0' never equals a key that sortKey returns, so the first row always opens a
                // section.
                char begin = '\0';
                // Gives touches an empty map to read while this thread is still filling the new
                // one.
                if (sectionIndex == null)
                    sectionIndex = new SparseIntArray();
                SparseIntArray sections = new SparseIntArray();
                try {
                    // These returns still run the finally block, which publishes the empty map.
                    if (cursor.isClosed()) return;
                    if (!cursor.moveToFirst()) return;
                    int index = 0;
                    char current;
                    while (true) {
                        current = StringUtils.sortKey(cursor.getString(columnIndex));
                        if (begin != current)
                            sections.put(current, index);
                        index++;
                        // Closed here once all rows are read; the finally block closes only a
                        // cursor that is still open.
                        if (cursor.isClosed() || !cursor.moveToNext()) {
                            cursor.close();
                            break;
                        }
                        // begin holds the previous row's key, so an index is stored only where the
                        // key changes.
                        begin = current;
                    }
                }
                catch(Exception ex) { }
                finally {
                    // Published in one write to the volatile field, so a touch sees either the old
                    // map or this one.
                    sectionIndex = sections;
                    if (cursor != null && !cursor.isClosed())
                        cursor.close();
                }
            }
        }).start();
    }

    public void setShown(boolean shown) {
        if(shown)
            startAnimation(fadeInAnim);
        else
            startAnimation(fadeOutAnim);
    }
}
