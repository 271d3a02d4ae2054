// Stand-in for the ViewPagerLayoutManager library's ScaleLayoutManager (not served by any registry):
// a horizontal pager of items side by side, without the library's scaling of the items beside the
// one in view.
package com.leochuan;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public class ScaleLayoutManager extends LinearLayoutManager {

    /**
     * @param space the gap the library puts between items, in pixels; items here sit side by side,
     *              so it is not used (the app passes 0)
     */
    public ScaleLayoutManager(Context context, int space) {
        super(context, HORIZONTAL, false);
    }

    /**
     * The item in view: the first one shown whole, or while a swipe shows two halves, the first.
     */
    public int getCurrentPosition() {
        int position = findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = findFirstVisibleItemPosition();
        }
        return Math.max(position, 0);
    }
}
