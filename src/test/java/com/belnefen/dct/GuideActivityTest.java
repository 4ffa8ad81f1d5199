/*
 * Builds the guide screen through its full start-up and checks two things: its action-bar title is
 * the quick-guide string, and it has stored itself as the static instance. A tap on the guide view
 * must then finish the screen.
 */
package com.belnefen.dct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {

    @Test
    public void showsTheGuideUnderItsTitleAndClosesOnATap() {
        GuideActivity activity = Robolectric.buildActivity(GuideActivity.class).setup().get();
        assertEquals(activity.getString(R.string.quick_guide), activity.getSupportActionBar().getTitle());
        assertEquals(activity, GuideActivity.instance);
        activity.findViewById(R.id.guide_view).performClick();
        assertTrue(activity.isFinishing());
    }
}
