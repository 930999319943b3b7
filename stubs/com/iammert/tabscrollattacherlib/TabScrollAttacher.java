package com.iammert.tabscrollattacherlib;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import java.util.List;

/**
 * Stand-in for the TabScrollAttacher library (com.iammert), which is not served. It keeps a TabLayout and a list
 * in step both ways: selecting tab i scrolls the list to firstIndexes[i]; a scroll of the list selects the tab
 * whose category holds the first visible item.
 */
public class TabScrollAttacher {

    private final TabLayout tabLayout;
    private final RecyclerView recyclerView;
    private final List<Integer> firstIndexes;
    private boolean selecting;

    private final TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override public void onTabSelected(TabLayout.Tab tab) {
            if (selecting || tab.getPosition() >= firstIndexes.size()) return;
            ((LinearLayoutManager) recyclerView.getLayoutManager())
                    .scrollToPositionWithOffset(firstIndexes.get(tab.getPosition()), 0);
        }

        @Override public void onTabUnselected(TabLayout.Tab tab) {}

        @Override public void onTabReselected(TabLayout.Tab tab) {
            onTabSelected(tab);
        }
    };

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override public void onScrolled(RecyclerView view, int dx, int dy) {
            // only scrolls of the list itself (drag, fling, smooth scroll); a jump made for a tab leaves the tab alone
            if (view.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) return;
            int first = ((LinearLayoutManager) view.getLayoutManager()).findFirstVisibleItemPosition();
            int tab = 0;
            for (int i = 0; i < firstIndexes.size(); i++) {
                if (firstIndexes.get(i) <= first) tab = i;
            }
            if (tab != tabLayout.getSelectedTabPosition() && tab < tabLayout.getTabCount()) {
                selecting = true;
                tabLayout.selectTab(tabLayout.getTabAt(tab));
                selecting = false;
            }
        }
    };

    public TabScrollAttacher(TabLayout tabLayout, RecyclerView recyclerView, List<Integer> firstIndexes) {
        this.tabLayout = tabLayout;
        this.recyclerView = recyclerView;
        this.firstIndexes = firstIndexes;
    }

    public void attach() {
        tabLayout.addOnTabSelectedListener(tabListener);
        recyclerView.addOnScrollListener(scrollListener);
    }

    public void detach() {
        tabLayout.removeOnTabSelectedListener(tabListener);
        recyclerView.removeOnScrollListener(scrollListener);
    }
}
