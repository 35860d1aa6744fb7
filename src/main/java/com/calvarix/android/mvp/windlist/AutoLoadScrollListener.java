/*
 * Watches an AbsListView's scroll position to request more data as the user nears the end of the
 * list, and to re-request visible pages whose data is more than five minutes old. onScroll records
 * the visible window and advances the page counter once the item count grows after a request.
 * While the page counter is below pageMax, it also asks the listener for the next page and stamps
 * that page's time. When scrolling stops, onScrollStateChanged maps the last recorded window to
 * 1-based page numbers through getVisiblePages and refreshes the stale pages among those that have
 * a stamp.
 */
package com.calvarix.android.mvp.windlist;

import android.util.Log;
import android.util.SparseArray;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.List;

public class AutoLoadScrollListener implements AbsListView.OnScrollListener{

    /**
     * Five minutes in milliseconds (300000); a visible page is refreshed only once this much time
     * has passed since its last stamp.
     */
    private static final long REFRESH_THRESHOLD = 5*60*1000;
    private boolean loading;
    private int visibleThreshold;
    private int currentPage = 0;
    /**
     * Item count seen when the last requested page arrived; a larger count in onScroll marks the
     * pending load as done.
     */
    private int previousTotal = 0;
    private int numPerPage;
    private int firstVisibleItem, visibleItemCount;
    private int pageMax;
    /**
     * Last request time for each 1-based page; pages with no entry are skipped on idle, so only
     * pages requested here are ever refreshed.
     */
    private SparseArray<Long> pageLastRefreshed;

    private final OnLoadMoreListener listener;

    public interface OnLoadMoreListener {
        public void onLoadMore(int page);
        public void onRefreshPage(int page);
        public void onScrolledItem(int item);
    }

    public AutoLoadScrollListener(OnLoadMoreListener listener, int visibleThreshold, int pageMax, int numPerPage){
        this.numPerPage = numPerPage;
        this.listener = listener;
        this.pageMax = pageMax;
        this.visibleThreshold = visibleThreshold;
        pageLastRefreshed = new SparseArray<Long>();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch(scrollState) {
            case SCROLL_STATE_IDLE :
                List<Integer> visiblePages = getVisiblePages(firstVisibleItem, firstVisibleItem + visibleItemCount);
                for(int page : visiblePages){
                    if(pageLastRefreshed.get(page)!=null){
                        long lastRefresh = pageLastRefreshed.get(page);
                        if(System.currentTimeMillis()-lastRefresh>REFRESH_THRESHOLD){
                            Log.d("WindList", "Refreshing page: " + page);
                            pageLastRefreshed.put(page, System.currentTimeMillis());
                            listener.onRefreshPage(page);
                        }
                    }

                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        this.firstVisibleItem = firstVisibleItem;
        this.visibleItemCount = visibleItemCount;
        if (loading) {
            // Any growth in the total count is taken as the pending page arriving; the size of the
            // growth is not checked against numPerPage.
            if (totalItemCount > previousTotal) {
                 currentPage++;
                 previousTotal = totalItemCount;
                 loading = false;
            }
        }
        // Loads when the rows after the window are within the threshold: with 50 items, 10 visible
        // and threshold 5, this fires once firstVisibleItem reaches 35. An empty list (0, 0, 0)
        // passes too, so the first onScroll requests page 1.
        if (!loading && ((totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold))) {
            if(currentPage < pageMax) {
                pageLastRefreshed.put(currentPage + 1, System.currentTimeMillis());
                listener.onLoadMore(currentPage + 1);
                loading = true;
            }
        }

        listener.onScrolledItem(firstVisibleItem);
    }

    private List<Integer> getVisiblePages(int firstVisibleItem, int lastVisibleItem){
        StringBuilder sb = new StringBuilder();
        sb.append("getVisiblePages");
        sb.append(" ");
        sb.append("pages:");
        List<Integer> pages = new ArrayList<Integer>();
        for(int i = firstVisibleItem; i<lastVisibleItem; i++){
            // Pages are 1-based and the end is exclusive: with numPerPage 50, rows 45 to 54 give
            // pages 1 and 2. numPerPage must be positive or the division throws.
            int page = (i/numPerPage) + 1;
            if(!pages.contains(page)){
                sb.append(" ");
                sb.append(page);
                pages.add(page);
            }
        }
        Log.d("WindList", sb.toString());
        return pages;
    }
}
