/*
 * Scroll listener that asks for the next page once the last visible position comes within
 * visibleThreshold items of the end. A loading flag and the last seen item count make it fire once
 * per growth: after onLoadMore it waits for the count to rise before it can fire again. Subclasses
 * supply onLoadMore.
 */
package com.belrono.wwallpro.walpadapter;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

public abstract class WalpEndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    private int visibleThreshold = 3;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;
    private RecyclerView.LayoutManager mLayoutManager;


    protected WalpEndlessRecyclerViewScrollListener(GridLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
        // The threshold counts rows, so it is scaled by span count; with 3 spans it becomes 9
        // items.
        visibleThreshold = visibleThreshold * layoutManager.getSpanCount();
    }

    protected WalpEndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        // A linear list has one item per row, so the threshold stays as it is.
        this.mLayoutManager = layoutManager;
    }

    /**
     * Largest of the per-span positions; an empty array gives 0.
     */
    private int getLastVisibleItem(int[] lastVisibleItemPositions) {
        int maxSize = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i];
            }
            else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i];
            }
        }
        return maxSize;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = mLayoutManager.getItemCount();

        int lastVisibleItemPosition = 0;
        if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) mLayoutManager).findLastVisibleItemPositions(null);
            lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions);
        } else if (mLayoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        } else if (mLayoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        }
        // A shrinking count, such as a cleared list, restarts paging at page 0; at zero items
        // loading is set so nothing fires until items arrive.
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = 0;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }
        // Growth while loading means the requested page has arrived, so a new load may be
        // triggered.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // With 20 items, threshold 3 and last visible position 18, 18 + 3 = 21 > 20, so page 1 is
        // requested and loading stays set until the count grows.
        if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            loading = true;
        }
    }
    /**
     * If a load adds nothing, loading stays true and no further page is requested; passing false
     * here lets the next scroll trigger again.
     */
    public void setLoading(boolean load) {
        this.loading = load;
    }
    /**
     * Replaces the value as given, without the span scaling the grid constructor applies.
     */
    public void setVisibleThreshold(int threshold) {
        this.visibleThreshold = threshold;
    }
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
