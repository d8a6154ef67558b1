// Stand-in for the support library's LinearLayoutManager: positions the RecyclerView stand-in's rows
// through the ScrollView around it.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** Scrolls the row to the top of the view; done once rows exist when none are bound yet. */
    @Override
    public void scrollToPosition(int position) {
        View row = recyclerView == null ? null : recyclerView.getChildAt(position);
        ScrollView scroller = getScroller();
        // Unlike the library, which scrolls the list itself, only a ScrollView parent is scrolled
        // here; without one, the position stays pending and nothing moves.
        if (row == null || scroller == null) {
            pendingPosition = position;
            return;
        }
        pendingPosition = RecyclerView.NO_POSITION;
        scroller.post(() -> scroller.scrollTo(0, recyclerView.getTop() + row.getTop()));
    }

    /** The first row shown whole, or NO_POSITION when no row is fully visible. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        ScrollView scroller = getScroller();
        int top = scroller == null ? 0 : scroller.getScrollY() - recyclerView.getTop();
        int bottom = top + (scroller == null ? recyclerView.getHeight() : scroller.getHeight());
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View row = recyclerView.getChildAt(i);
            if (row.getHeight() > 0 && row.getTop() >= top && row.getBottom() <= bottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    private ScrollView getScroller() {
        ViewParent parent = recyclerView == null ? null : recyclerView.getParent();
        return parent instanceof ScrollView ? (ScrollView) parent : null;
    }
}
