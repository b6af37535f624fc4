/*
 * Tracks paging from scroll events alone. Each onScrolled reads the item count and the last
 * visible position from the layout manager given at construction, then moves between the loading
 * and idle states. The subclass's onLoadMore must add items for loading to end.
 */
package nordarex.com.pay_lib;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Calls onLoadMore when the list is scrolled to within visibleThreshold items of its end. Once
 * called, it waits for the item count to grow before calling again. When the count drops (the
 * list was cleared), it starts over from page 0.
 */
public abstract class NordaRex_EndlessRecyclerListener extends RecyclerView.OnScrollListener {

    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;
    private LinearLayoutManager layoutManager;

    public NordaRex_EndlessRecyclerListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        // The list shrank, so paging starts over. loading stays true only for an empty list, so
        // the next growth ends it, while a shorter list that is not empty can load again at once.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            loading = totalItemCount == 0;
        }
        // E.g. previous 20, now 30 after a load: loading ends and 30 becomes the new baseline.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // With 30 items and a threshold of 5, a last visible position of 26 gives 31 > 30, so
        // currentPage rises to request the next page.
        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
            loading = true;
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
