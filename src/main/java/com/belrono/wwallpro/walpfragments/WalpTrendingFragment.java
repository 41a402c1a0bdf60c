/*
 * Shows a grid of wallpaper previews fetched page by page from a JSON API through Volley, with
 * swipe-to-refresh, endless scrolling and an error panel with a retry button. onCreateView binds
 * the views, sizes the preview cells from the screen and builds the grid, then asks for page one.
 * Responses are parsed with Gson into PreviewsResponse and handed to WalpHomeGridAdapter, which
 * also keeps the server's total count that stops further paging. The fields page and onLoadMore
 * let onResume resend a page request that onPause cancelled. The static gotoPosition lets onResume
 * scroll back to a chosen item.
 */
package com.belrono.wwallpro.walpfragments;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.sprite.Sprite;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.google.gson.Gson;
import com.belrono.wwallpro.R;
import com.belrono.wwallpro.WalpConst;
import com.belrono.wwallpro.walpactivities.WalpPictureActivity;
import com.belrono.wwallpro.walpadapter.WalpEndlessRecyclerViewScrollListener;
import com.belrono.wwallpro.walpadapter.WalpHomeGridAdapter;
import com.belrono.wwallpro.walpmodel.VolleySingleton;
import com.belrono.wwallpro.walpmodel.enums.PREVIEW_TYPE;
import com.belrono.wwallpro.walpmodel.responses.PreviewsResponse;
import com.belrono.wwallpro.walputil.filters.CategoriesRequestFilter;
import com.belrono.wwallpro.walputil.filters.ImageRequestFilter;
import com.belrono.wwallpro.walputil.filters.OrRequestFilter;
import com.belrono.wwallpro.walputil.filters.PreviewsRequestFilter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WalpTrendingFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, Response.ErrorListener, WalpHomeGridAdapter.ItemClickListener, View.OnClickListener {

    /**
     * The paging limit, page counter and flags are declared further down, among the methods.
     */
    private static final String TAG = "TrendingFragment";
    private static final String API_URL = "https://previews.example/api.php";
    private static final String API_ACTION_PREVIEWS = "previews";
    private static final Gson GSON = new Gson();
    private SwipeRefreshLayout swipeRefreshLayout;
    private WalpHomeGridAdapter adapter;
    private RecyclerView recyclerView;
    private WalpEndlessRecyclerViewScrollListener scrollListener;
    private View rootView;
    private TextView tvErrorMsg;
    private RelativeLayout mErrorLayout;
    private int previewWidth, previewHeight;
    private PREVIEW_TYPE smallType;
    private int orientation;
    /**
     * This is static, so one value is shared by every instance of this fragment. Each constructor
     * call resets it to 0, and onResume scrolls to it only when it is above 0.
     */
    public static int gotoPosition = 0;
    int categoryid;

    public WalpTrendingFragment() {
        gotoPosition = 0;
    }

    /**
     * Handles only the visibility side of a first-page result. A null result swaps the content for
     * the error panel, with a message chosen by current connectivity. A non-empty result shows the
     * grid and marks isServerResponse. An empty previews array changes nothing here.
     */
    private void processPreviewResponse(PreviewsResponse response) {
        if (response == null) {
            hideGrid();
            showErrorLayout(true);
            showAllContent(false);

            if (isNetworkAvailable()) {

                tvErrorMsg.setText(getActivity().getString(R.string.server_down));
                Toast.makeText(getActivity(), R.string.server_downT, Toast.LENGTH_SHORT).show();

            } else {

                tvErrorMsg.setText(getActivity().getString(R.string.message_error_connection));
                Toast.makeText(getActivity(), R.string.bad_connection, Toast.LENGTH_SHORT).show();

            }
        } else if (response.getPreviews().length > 0) {
            isServerResponse = 1;
            recyclerView.setVisibility(View.VISIBLE);
            showAllContent(true);
            showGridContent(true);
        }
    }

    private void hideGrid() {
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * This is an instance method, but it builds and returns a separate fragment. Only "cat_id" is
     * read back from these arguments in onCreateView, where it defaults to 0 when no bundle is
     * set.
     */
    public WalpTrendingFragment newInstance(String title, int catID) {
        WalpTrendingFragment myFragment = new WalpTrendingFragment();

        Bundle args = new Bundle();
        args.putString("tab_name", title);
        args.putInt("cat_id", catID);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The call order below matters. initVariables binds tvLoading, mLoaderContainer and
        // paramsLoading before anything uses them. createFields fills previewWidth and
        // previewHeight before initGrid passes them to the adapter. initGrid creates the adapter
        // before loadPreviews clears it.
        rootView = inflater.inflate(R.layout.walpfragment_recent, container, false);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            categoryid = bundle.getInt("cat_id", 0);
        }
        initVariables();
        createFields();
        initSwipeRefreshLayout();
        initGrid();
        loadPreviews();
        return rootView;
    }

    private void createFields() {
        // The orientation chooses the preview type sent to the API as "type". For example,
        // portrait gives ICO_V, which getApiParams receives as "ico_v".
        orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            smallType = PREVIEW_TYPE.ICO_H;
        } else {
            smallType = PREVIEW_TYPE.ICO_V;
        }

        initPreviewSizes(orientation);
    }

    private void initPreviewSizes(int orientation) {
        final Resources res = getResources();
        final int columnsCount = res.getInteger(R.integer.columns_count);
        final int sidePadding = 2 * res.getDimensionPixelSize(R.dimen.side_padding);
        final int previewPadding = res.getDimensionPixelSize(R.dimen.half_side_padding);
        final DisplayMetrics displaymetrics = res.getDisplayMetrics();
        int screenWidth = displaymetrics.widthPixels - sidePadding - (previewPadding * columnsCount);

        int itemSize = screenWidth / columnsCount;
        int itemHeight;
        // Integer division truncates. With itemSize 350 in landscape, the height is 350 * 9 / 16 =
        // 196.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            itemHeight = itemSize * 9 / 16;

        } else {
            itemHeight = itemSize * 16 / 9;
        }
        // Each preview adds previewPadding on both sides. With a 1080 px wide screen, 3 columns,
        // side_padding 8 and half_side_padding 4, the usable width is 1080 - 16 - 12 = 1052 and
        // itemSize is 350. In portrait the height is 350 * 16 / 9 = 622, so the preview is 358 x
        // 630.
        previewWidth = itemSize + previewPadding * 2;
        previewHeight = itemHeight + previewPadding * 2;
    }
    /**
     * Handles first-page and refresh responses. Any items already in the adapter are cleared, so
     * the new page replaces the old one instead of being appended. Any exception, including a Gson
     * parse failure, is wrapped in a ParseError and sent through the same error path as a Volley
     * failure.
     */
    private Response.Listener<String> listener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                PreviewsResponse previews = GSON.fromJson(response, PreviewsResponse.class);

                processPreviewResponse(previews);

                if (adapter.getItemCount() > 0) {
                    adapter.clearItems();
                }
                // The server's total count is stored on the adapter. The scroll listener compares
                // it with the loaded count to decide whether another page exists.
                adapter.setServerPreviewCount(previews.getCount());
                adapter.addItems(previews.getPreviews());
                showLoader(false);
                showGridContent(true);
                stopRefreshing();

            } catch (Exception e) {
                onErrorResponse(new ParseError(e));
            }
        }
    };

    private void initVariables() {
        mErrorLayout = rootView.findViewById(R.id.layout_error_connection);
        Button errorButtonRetry = rootView.findViewById(R.id.error_button_retry);
        tvErrorMsg = rootView.findViewById(R.id.error_message);
        tvLoading = rootView.findViewById(R.id.tvLoading);
        mLoaderContainer = rootView.findViewById(R.id.loader_container);
        recyclerView = rootView.findViewById(R.id.recycler_grid);
        // paramsLoading is the loader container's own LayoutParams object. It is changed in place
        // later to move the loader between the screen centre (full loads) and the bottom (page
        // loads).
        paramsLoading = (RelativeLayout.LayoutParams) mLoaderContainer.getLayoutParams();
        // Sets a default error message for the case where the panel is shown before any request
        // fails. The panel itself starts hidden.
        if (WalpConst.isNetworkAvailable(getActivity())) {
            tvErrorMsg.setText(getActivity().getString(R.string.server_down));
        } else {
            tvErrorMsg.setText(getActivity().getString(R.string.message_error_connection));
        }
        showErrorLayout(false);
        errorButtonRetry.setOnClickListener(this);

    }

    private void initSwipeRefreshLayout() {
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        showAllContent(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        int progColor = getResources().getColor(R.color.black);
        swipeRefreshLayout.setColorSchemeColors(progColor, progColor);
        // The distance is in pixels, so a short pull is enough to start a refresh.
        swipeRefreshLayout.setDistanceToTriggerSync(20);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);

    }

    private void initGrid() {
        SpinKitView homeGridLoader = rootView.findViewById(R.id.grid_loader);
        Sprite doubleBounce = new DoubleBounce();
        homeGridLoader.setIndeterminateDrawable(doubleBounce);
        adapter = new WalpHomeGridAdapter(getActivity(), previewWidth, previewHeight, this);
        recyclerView.setAdapter(adapter);
        int columnsCount = getResources().getInteger(R.integer.columns_count);
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnsCount);
        layoutManager.setInitialPrefetchItemCount(12);
        // Every position takes one span, so each preview fills exactly one column of the
        // columns_count grid.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        scrollListener = new WalpEndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // A total below one page size means the first page was not full, so no further
                // page is requested.
                if (totalItemsCount < limit) {
                    return;
                }
                if (totalItemsCount < adapter.getServerPreviewCount()) {
                    // Move the loader to the bottom of the screen while the next page loads
                    tvLoading.setVisibility(View.GONE);
                    mLoaderContainer.setBackground(null);
                    paramsLoading.removeRule(RelativeLayout.CENTER_IN_PARENT);
                    paramsLoading.setMargins(20, 20, 20, 200);
                    paramsLoading.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    paramsLoading.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    mLoaderContainer.setLayoutParams(paramsLoading);
                    showLoader(true);
                    // The requested page is written to the fragment's page field, so onResume can
                    // resend the same page if onPause cancels the request. For example, if the
                    // listener reports page 1, page 2 is requested and stored.
                    WalpTrendingFragment.this.page = page + 1;
                    Map<String, String> params;
                    if (categoryid == 0) {
                        params = getApiParams(smallType.name().toLowerCase(), limit, page + 1, categoryid);
                    } else {
                        params = getApiParams(smallType.name().toLowerCase(), limit, page + 1, categoryid);
                    }
                    // The flag stays true until the page response arrives. onResume resends the
                    // request while the flag is still set.
                    onLoadMore = true;
                    if (WalpConst.isNetworkAvailable(getActivity())) {
                        loadPreviews(String.format("%s?%s", API_URL, paramsToString(params)), new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Paged results are appended with addItems and nothing is cleared.
                                // The server total is refreshed on each page.
                                showLoader(false);
                                onLoadMore = false;
                                try {
                                    PreviewsResponse previews = GSON.fromJson(response, PreviewsResponse.class);
                                    adapter.setServerPreviewCount(previews.getCount());
                                    adapter.addItems(previews.getPreviews());
                                } catch (Exception e) {
                                    onErrorResponse(new ParseError(e));
                                }
                            }
                        });
                    } else {
                        showErrorLayout(true);
                        showAllContent(false);
                        showLoader(false);
                        if (isNetworkAvailable()) {

                            tvErrorMsg.setText(getActivity().getString(R.string.server_down));
                            Toast.makeText(getActivity(), R.string.server_downT, Toast.LENGTH_SHORT).show();

                        } else {

                            tvErrorMsg.setText(getActivity().getString(R.string.message_error_connection));
                            Toast.makeText(getActivity(), R.string.bad_connection, Toast.LENGTH_SHORT).show();

                        }
                    }
                }
            }
        };

        scrollListener.setVisibleThreshold(9);
        recyclerView.addOnScrollListener(scrollListener);

        // The grid stays hidden until the first response makes it visible.
        showGridContent(false);
    }

    /**
     * The HashMap is sized for the five entries it always holds. Values are put in as given. For
     * example, size "ico_v", limit 30, page 2 and category 0 give action, page, type, limit and
     * category entries with those values.
     */
    private Map<String, String> getApiParams(String size, int limit, int page, int category) {
        Map<String, String> params = new HashMap<>(5);
        params.put("action", API_ACTION_PREVIEWS);
        params.put("page", String.valueOf(page));
        params.put("type", size);
        params.put("limit", String.valueOf(limit));
        params.put("category", String.valueOf(category));
        return params;
    }

    /**
     * Joins the entries as key=value pairs separated by "&" and places no encoding on keys or
     * values. The order of the pairs follows HashMap iteration, not the order in which they were
     * put in.
     */
    private static String paramsToString(Map<String, String> params) {
        Set<Map.Entry<String, String>> entries = params.entrySet();
        String[] result = new String[entries.size()];

        int i = 0;
        for (Map.Entry<String, String> entry : entries) {
            result[i++] = String.format("%s=%s", entry.getKey(), entry.getValue());
        }

        return TextUtils.join("&", result);
    }

    private void loadPreviews() {
        showErrorLayout(false);
        // A first-page load always asks for page one, even when the view is recreated after paging.
        page = 1;
        Map<String, String> queryParams = getApiParams(smallType.name().toLowerCase(), limit, page, categoryid);
        String url = String.format("%s?%s", API_URL, paramsToString(queryParams));
        loadPreviews(url);
    }

    private TextView tvLoading;

    /**
     * Prepares a full reload. It empties the grid, centres the loader by swapping the bottom rule
     * for CENTER_IN_PARENT, scrolls back to the top, and then sends the request with the
     * first-page listener.
     */
    private void loadPreviews(String url) {
        adapter.clearItems();
        tvLoading.setVisibility(View.GONE);
        paramsLoading.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        paramsLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
        mLoaderContainer.setLayoutParams(paramsLoading);
        showLoader(true);
        recyclerView.scrollToPosition(0);
        loadPreviews(url, listener);
    }

    /**
     * Sends a GET only when connected. Otherwise it shows the error panel at once, and the
     * listener is never called.
     */
    private void loadPreviews(String url, Response.Listener<String> listener) {
        if (WalpConst.isNetworkAvailable(getActivity())) {
            Request<String> request = new StringRequest(Request.Method.GET, url, listener, this);
            // Volley's Cache.invalidate with fullExpire set to true marks any cached entry for
            // this URL as fully expired, so the response is fetched from the network rather than
            // served from cache.
            VolleySingleton.getInstance(getActivity()).getCache().invalidate(request.getCacheKey(), true);
            // The timeout is 20 seconds, with one retry and a backoff multiplier of 1, so the
            // retry waits the same 20 seconds.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));
            VolleySingleton.getInstance(getActivity()).addToRequestQueue(request);
        } else {
            showLoader(false);
            showErrorLayout(true);
            showAllContent(false);
            if (isNetworkAvailable()) {

                tvErrorMsg.setText(getActivity().getString(R.string.server_down));
                Toast.makeText(getActivity(), R.string.server_downT, Toast.LENGTH_SHORT).show();

            } else {

                tvErrorMsg.setText(getActivity().getString(R.string.message_error_connection));
                Toast.makeText(getActivity(), R.string.bad_connection, Toast.LENGTH_SHORT).show();

            }
        }
    }

    /**
     * Returns true only when the system reports an active network that is also connected. This
     * result picks between the "server down" and "bad connection" messages.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isConnected();
    }

    /**
     * Repeats the steps of loadPreviews(String) and loadPreviews(String, Listener) inline. It also
     * clears the onLoadMore flag, so a page load cut off earlier is not resent on resume.
     */
    private void refreshPreviews() {

        if (WalpConst.isNetworkAvailable(getActivity())) {
            // A refresh always restarts from page 1, so the next scroll-triggered load asks for
            // page 2, and a page load cut off earlier is not resent on resume.
            page = 1;
            onLoadMore = false;
            showErrorLayout(false);
            Map<String, String> queryParams;
            if (categoryid == 0) {
                queryParams = getApiParams(smallType.name().toLowerCase(), limit, page, categoryid);
            } else {
                queryParams = getApiParams(smallType.name().toLowerCase(), limit, page, categoryid);
            }
            String url = String.format("%s?%s", API_URL, paramsToString(queryParams));
            adapter.clearItems();
            tvLoading.setVisibility(View.GONE);
            paramsLoading.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            paramsLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
            mLoaderContainer.setLayoutParams(paramsLoading);
            showLoader(true);
            recyclerView.scrollToPosition(0);
            Request<String> request = new StringRequest(Request.Method.GET, url, listener, this);
            VolleySingleton.getInstance(getActivity()).getCache().invalidate(request.getCacheKey(), true);
            request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));
            VolleySingleton.getInstance(getActivity()).addToRequestQueue(request);
        } else {
            showLoader(false);
            showErrorLayout(true);
            showAllContent(false);
            if (isNetworkAvailable()) {

                tvErrorMsg.setText(getActivity().getString(R.string.server_down));
                Toast.makeText(getActivity(), R.string.server_downT, Toast.LENGTH_SHORT).show();

            } else {

                tvErrorMsg.setText(getActivity().getString(R.string.message_error_connection));
                Toast.makeText(getActivity(), R.string.bad_connection, Toast.LENGTH_SHORT).show();

            }
        }
    }

    RelativeLayout.LayoutParams paramsLoading;
    private LinearLayout mLoaderContainer;

    /**
     * These four helpers switch between VISIBLE and GONE. A hidden view takes no layout space,
     * which is why the error panel and the content can replace each other.
     */
    private void showErrorLayout(boolean isShow) {
        showView(mErrorLayout, isShow);
    }

    private void showAllContent(boolean isShow) {
        showView(swipeRefreshLayout, isShow);
    }

    private void showLoader(boolean isShow) {
        showView(mLoaderContainer, isShow);
    }

    private void showGridContent(boolean isShow) {
        showView(recyclerView, isShow);
    }

    private void showView(View view, boolean isShow) {
        if (isShow) {
            view.setVisibility(View.VISIBLE);
        } else {

            view.setVisibility(View.GONE);
        }
    }

    private void stopRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        refreshPreviews();
    }

    /**
     * Page size for every request, and the threshold that onLoadMore checks before requesting
     * more.
     */
    private int limit = VolleySingleton.TRENDING_WALLPAPERS_LIMIT;
    private int page = 1;

    /**
     * Set to 1 when a non-empty first page arrives and reset to 0 on any error.
     */
    private int isServerResponse = 0;

    /**
     * Reached from Volley on request failures and also called directly with a ParseError when a
     * response cannot be processed. It stops the swipe spinner if it is running, hides the loader
     * and content, and shows the error panel with a message chosen by connectivity.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        isServerResponse = 0;
        if (error != null) {
            error.printStackTrace();
        }
        if (swipeRefreshLayout.isRefreshing()) {
            stopRefreshing();
        }
        showErrorLayout(true);
        showAllContent(false);
        showLoader(false);
        if (isNetworkAvailable()) {

            tvErrorMsg.setText(getActivity().getString(R.string.server_down));
            Toast.makeText(getActivity(), R.string.server_downT, Toast.LENGTH_SHORT).show();

        } else {

            tvErrorMsg.setText(getActivity().getString(R.string.message_error_connection));
            Toast.makeText(getActivity(), R.string.bad_connection, Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onItemClick(int position, String previewUrl, String previewsJson) {
        // Increments a counter held in WalpConst before opening the picture screen. It also passes
        // the clicked position and the previews JSON received from the adapter.
        WalpConst.adCount++;
        // Resets the scroll listener's loading state through setLoading(false) before leaving this
        // screen.
        scrollListener.setLoading(false);
        WalpPictureActivity.start(getActivity(), previewUrl, previewsJson, position);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Retry reloads only when connected. Otherwise only a toast is shown, and the error panel
        // stays visible.
        if (id == R.id.error_button_retry) {
            if (isNetworkAvailable()) {
                refreshPreviews();
            } else {
                Toast.makeText(getActivity(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * True from the moment a page request is sent until its response arrives. If onPause cancels
     * that request first, the flag stays set.
     */
    private boolean onLoadMore = false;

    @Override
    public void onResume() {
        super.onResume();
        // Returning with a saved position restores the scroll point. Otherwise an empty grid
        // triggers a full first-page load.
        if (gotoPosition > 0) {
            recyclerView.getLayoutManager().scrollToPosition(gotoPosition);
        } else {
            if (adapter.getItemCount() == 0) {
                loadPreviews();
            }
        }
        // Resends the page request that onPause cancelled, using the page number stored when it
        // was first sent. Its items are appended, and the flag is cleared when the response comes
        // back.
        if (onLoadMore) {

            Map<String, String> params;

            params = getApiParams(smallType.name().toLowerCase(), limit, page, categoryid);

            showLoader(true);

            loadPreviews(String.format("%s?%s", API_URL, paramsToString(params)), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    showLoader(false);
                    onLoadMore = false;
                    try {
                        PreviewsResponse previews = GSON.fromJson(response, PreviewsResponse.class);
                        adapter.setServerPreviewCount(previews.getCount());
                        adapter.addItems(previews.getPreviews());
                    } catch (Exception e) {
                        onErrorResponse(new ParseError(e));
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CategoriesRequestFilter categoriesRequestFilter = new CategoriesRequestFilter();
        PreviewsRequestFilter previewsRequestFilter = new PreviewsRequestFilter();
        ImageRequestFilter imageRequestFilter = new ImageRequestFilter();

        // Cancels queued Volley requests that match any of the three filters, so responses do not
        // arrive while the fragment is paused. The loader is hidden to match.
        VolleySingleton.getInstance(getActivity()).cancelAll(
                new OrRequestFilter(categoriesRequestFilter, previewsRequestFilter, imageRequestFilter));
        showLoader(false);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
