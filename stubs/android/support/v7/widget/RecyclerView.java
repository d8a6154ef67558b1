// Stand-in for the support library's RecyclerView: a vertical LinearLayout that binds every adapter
// item into a row ViewHolder.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends LinearLayout {

    public static final int NO_POSITION = -1;

    private Adapter adapter;
    private LayoutManager layoutManager;
    private final List<ViewHolder> holders = new ArrayList<>();

    public RecyclerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Rows always fill the list's width; the size does not depend on the adapter. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        if (layoutManager != null) {
            // No check here that the manager is free; the library throws when it already belongs
            // to another RecyclerView.
            layoutManager.recyclerView = this;
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        bindRows();
    }

    /** Drops the rows and binds one row per adapter item again. */
    @SuppressWarnings("unchecked")
    void bindRows() {
        for (ViewHolder old : holders) {
            old.position = NO_POSITION;
        }
        holders.clear();
        removeAllViews();
        if (adapter == null) {
            return;
        }
        int count = adapter.getItemCount();
        // Every item gets a new holder and row on each rebind, unlike the library, which recycles
        // holders and creates only those needed for the visible rows.
        for (int position = 0; position < count; position++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(position));
            holder.position = position;
            holders.add(holder);
            adapter.onBindViewHolder(holder, position);
            addView(holder.itemView);
        }
        if (layoutManager != null && layoutManager.pendingPosition != NO_POSITION) {
            layoutManager.scrollToPosition(layoutManager.pendingPosition);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.bindRows();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The row's adapter position, NO_POSITION once the row is no longer bound. */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {

        RecyclerView recyclerView;
        int pendingPosition = NO_POSITION;

        public abstract void scrollToPosition(int position);
    }
}
