package com.belnefen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnefen.dct.MainActivity;
import com.belnefen.dct.R;
import com.belnefen.library2.MainTabsFragment;
import com.belnefen.service.PlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Tests of screens as MainActivity hosts them, started as the system starts the app. */
public abstract class MainHostTest extends AppTest {
    protected MainActivity activity;
    protected ActivityController<MainActivity> mainScreen;
    /** What the app's first start opened over the library: the promotion page. */
    protected Intent promotion;

    protected MainActivity launch() throws Exception {
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = mainScreen.get();
        assertEquals(PlaybackService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        promotion = shadowOf(activity).getNextStartedActivity();
        startService();
        settle(() -> tab(3) != null && tab(3).getListAdapter().getCount() == 3);
        return activity;
    }

    /** Recreates MainActivity as a rotation does: its fragments come back as new instances. */
    protected void rotate() {
        activity = mainScreen.recreate().get();
    }

    /** The tab fragment listing the given library type (14 for folders). */
    protected ListFragment tab(int type) {
        Fragment top = top();
        if (!(top instanceof MainTabsFragment)) {
            return null;
        }
        for (Fragment tab : top.getChildFragmentManager().getFragments()) {
            if (tab.getView() != null && tab.getArguments() != null
                    && ((com.belnefen.playlist.ListSpec) tab.getArguments().getSerializable("model")).type == type) {
                return (ListFragment) tab;
            }
            if (type == 14 && tab.getView() != null && tab.getArguments() == null) {
                return (ListFragment) tab;
            }
        }
        return null;
    }

    protected Fragment top() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** Waits for the pushed screen to be of this class with its list filled, and returns it. */
    protected <T extends ListFragment> T shown(final Class<T> type, final int rows) throws Exception {
        settle(() -> type.isInstance(top()) && top().getView() != null && ((ListFragment) top()).getListAdapter() != null
                && ((ListFragment) top()).getListAdapter().getCount() == rows);
        return type.cast(top());
    }

    /** The main text of each row of the list, laid out. */
    protected static List<String> rows(ListFragment fragment) {
        ListView list = fragment.getListView();
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        int first = list.getHeaderViewsCount();
        for (int i = first; i < first + fragment.getListAdapter().getCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tv_main_text);
            if (text == null) {
                text = list.getChildAt(i).findViewById(android.R.id.text1);
            }
            if (text != null) {
                rows.add(text.getText().toString());
            }
        }
        return rows;
    }

    /** Taps the adapter row at this position. */
    protected static void tap(ListFragment fragment, int row) {
        ListView list = fragment.getListView();
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        int position = row + list.getHeaderViewsCount();
        View view = list.getChildAt(position);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
    }
}
