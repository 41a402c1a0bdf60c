/*
 * Shows a grid of wallpaper previews that it fetches page by page with Volley GET requests, and
 * handles swipe-to-refresh, retry, endless scrolling and error screens. Each query is built from
 * the preview type (chosen by screen orientation), the page size, the page number and the category
 * id passed in the arguments. A first-page load, a refresh and a retry all go through the shared
 * listener, which clears and refills the adapter. A load-more appends through its own listener.
 * The fields page and onLoadMore let onResume resend a load-more that onPause cancelled. The
 * loader container's layout params are moved between the screen centre (first page) and the bottom
 * (load-more).
 */
package com.belrono.wwallpro.walpfragments;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import com.android.volley.Cache;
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

public class WalpRecentFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, Response.ErrorListener, WalpHomeGridAdapter.ItemClickListener,
        View.OnClickListener {

    private static final String TAG = "RecentFragment";

    /**
     * Static, so its value is shared by every instance of this fragment. onResume scrolls the grid
     * to this position when it is above zero, and it skips the empty-grid reload in that case.
     */
    public static int gotoPosition;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    LinearLayout mLoaderContainer;
    /**
     * The same params object is changed in place and set again each time the loader moves between
     * centred and bottom-aligned.
     */
    RelativeLayout.LayoutParams paramsLoading ;
    private RelativeLayout mErrorLayout;
    View rootView ;
    /**
     * Set by initPreviewSizes and passed to the adapter in initGrid, so createFields must run
     * before initGrid.
     */
    private int previewWidth;
    private int previewHeight;
    private PREVIEW_TYPE smallType;
    private WalpHomeGridAdapter adapter;
    private WalpEndlessRecyclerViewScrollListener scrollListener;
    private static final Gson GSON = new Gson();
    private TextView tvErrorMsg, tvLoading;
    /**
     * page is the last page requested. limit is the page size sent as "limit" and also the item
     * count below which load-more is skipped.
     */
    private int orientation,page = 1,limit = VolleySingleton.RECENT_WALLPAPERS_LIMIT;
    int categoryid ;
    /**
     * True from the moment a load-more request is sent until its response arrives; onResume uses
     * it to send that page again.
     */
    private boolean onLoadMore = false ;
    private int isServerResponse = 0 ;

    public WalpRecentFragment() {
        // every new instance starts again from the top of the grid
        gotoPosition = 0;
    }

    /**
     * A null response shows the error screen, with a message that depends on connectivity. A
     * response with at least one preview reveals the grid. A non-null response with zero previews
     * changes no visibility here.
     */
    private void processPreviewResponse(PreviewsResponse response) {
        if (response == null) {
            hideGrid();
            showErrorLayout(true);
            showAllContent(false);
            if(isNetworkAvailable()) {
                tvErrorMsg.setText(getActivity().getString(R.string.server_down));
                Toast.makeText(getActivity(), R.string.server_downT, Toast.LENGTH_SHORT).show();
            }else {
                tvErrorMsg.setText(getActivity().getString(R.string.message_error_connection));
                Toast.makeText(getActivity(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        if (response.getPreviews().length>0 ) {
            isServerResponse=1;
            showGrid();
            showAllContent(true);
            showGridContent(true);

        }

    }
    private void showGrid() {
        recyclerView.setVisibility(View.VISIBLE);
    }
    private void hideGrid() {
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Instance method that returns a different, new fragment. Only "cat_id" is read back, in
     * onCreateView; a missing bundle or key leaves the category at 0.
     */
    public WalpRecentFragment newInstance(String title, int categoryId) {
        WalpRecentFragment fragment = new WalpRecentFragment();
        Bundle bundle = new Bundle();
        bundle.putString("tab_name",title);
        bundle.putInt("cat_id",categoryId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.walpfragment_recent, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            categoryid = bundle.getInt("cat_id", 0);
        }


        // Order matters: views and loader params come first, then the preview sizes the adapter
        // needs, then the swipe layout, and initGrid builds the adapter before loadPreviews clears
        // it and starts the first request.
        initVariables();

        createFields();

        initSwipeRefreshLayout();

        initGrid();

        loadPreviews();

        return rootView;

    }

    /**
     * Landscape uses the ICO_H preview type and portrait uses ICO_V. The lowercased enum name
     * becomes the "type" query value, for example "ico_v".
     */
    private void createFields() {

        orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            smallType = PREVIEW_TYPE.ICO_H;

        } else {
            smallType = PREVIEW_TYPE.ICO_V;

        }


        initPreviewSizes(orientation);

    }

    /**
     * Splits the screen width between the columns after padding, then sets a 9:16 or 16:9 aspect
     * ratio. Example: 1080 px wide, 3 columns, side_padding 16, half padding 8: (1080 - 32 - 24) /
     * 3 = 341 wide, 341 * 16 / 9 = 606 high in portrait, then 357 x 622 after adding 8 on each
     * side.
     */
    private void initPreviewSizes(int orientation) {

        Resources resources = getResources();
        int columnCount = resources.getInteger(R.integer.columns_count);
        int sidePadding = resources.getDimensionPixelSize(R.dimen.side_padding) * 2;
        int previewPadding = resources.getDimensionPixelSize(R.dimen.half_side_padding);

        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;

        // Integer division, so any leftover pixels are dropped.
        previewWidth = (screenWidth - sidePadding - previewPadding * columnCount) / columnCount;
        previewHeight = orientation == Configuration.ORIENTATION_LANDSCAPE
                ? previewWidth * 9 / 16
                : previewWidth * 16 / 9;

        previewWidth += previewPadding * 2;
        previewHeight += previewPadding * 2;
    }

    private void initVariables() {

        mErrorLayout = rootView.findViewById(R.id.layout_error_connection);

        Button btnErrorRetry = rootView.findViewById(R.id.error_button_retry);
        tvErrorMsg = rootView.findViewById(R.id.error_message);

        tvLoading = rootView.findViewById(R.id.tvLoading);
        mLoaderContainer  = rootView.findViewById(R.id.loader_container);
        recyclerView = rootView.findViewById(R.id.recycler_grid);

        paramsLoading = (RelativeLayout.LayoutParams) mLoaderContainer.getLayoutParams();

        // Picks an error text in advance so the hidden error layout already has a message. Later
        // failures set it again.
        if(WalpConst.isNetworkAvailable(getActivity())) {
            tvErrorMsg.setText(getActivity().getString(R.string.server_down));
        }else {
            tvErrorMsg.setText(getActivity().getString(R.string.message_error_connection));
        }
        showErrorLayout(false);
        btnErrorRetry.setOnClickListener(this);

    }

    private void initSwipeRefreshLayout() {
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        showAllContent(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        // getColor(int) without a theme is deprecated in newer APIs but still returns the colour.
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.black),
                getResources().getColor(R.color.black));
        swipeRefreshLayout.setDistanceToTriggerSync(20);// in dips
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
    }

    private void initGrid() {

        SpinKitView gridLoader = rootView.findViewById(R.id.grid_loader);
        Sprite drawable = new DoubleBounce();
        gridLoader.setIndeterminateDrawable(drawable);

        adapter = new WalpHomeGridAdapter(getActivity(), previewWidth, previewHeight, this);
        recyclerView.setAdapter(adapter);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.columns_count));
        layoutManager.setInitialPrefetchItemCount(12);
        // Every item fills exactly one column, so each row holds columns_count previews.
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

                // A first page shorter than limit means the server has no further pages.
                if(totalItemsCount<limit){
                    return;
                }
                // Keeps requesting only while the grid holds fewer items than the total the server
                // last reported.
                if ( totalItemsCount < adapter.getServerPreviewCount()) {
                    tvLoading.setVisibility(View.GONE);
                    mLoaderContainer.setBackground(null);
                    // Moves the loader from the centre to the bottom with no background or text,
                    // so the grid already shown stays visible while more items load.
                    paramsLoading.removeRule(RelativeLayout.CENTER_IN_PARENT);
                    paramsLoading.setMargins(20, 20, 20, 200);
                    paramsLoading.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    paramsLoading.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    mLoaderContainer.setLayoutParams(paramsLoading);
                    showLoader(true);
                    page++;
                    WalpRecentFragment.this.page=page ;

                    Map<String,String> params;
                    if(categoryid==0) {
                        params = getApiParams(smallType.name().toLowerCase(), limit, page, categoryid);
                    }else {
                        params = getApiParams(smallType.name().toLowerCase(), limit, page, categoryid);

                    }
                    onLoadMore = true ;
                    if(WalpConst.isNetworkAvailable(getActivity())) {
                        // Uses the two-argument loadPreviews, which does not clear the adapter, so
                        // the new page is appended after the current items.
                        loadPreviews(String.format("%s?%s", "https://wallpaper-api.example/api.php", paramsToString(params)), new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                showLoader(false);
                                onLoadMore = false ;
                                try {
                                    // A malformed body or a null parse result throws here and is
                                    // routed to onErrorResponse like a network failure.
                                    PreviewsResponse previewResponse = GSON.fromJson(response, PreviewsResponse.class);
                                    adapter.setServerPreviewCount(previewResponse.getCount());
                                    adapter.addItems(previewResponse.getPreviews());


                                } catch (Exception e) {
                                    onErrorResponse(new ParseError(e));
                                }
                            }
                        });
                    }else {
                        showErrorLayout(true);
                        showAllContent(false);
                        showLoader(false);
                        // The message comes from this fragment's own connectivity check, which is
                        // separate from the WalpConst check just above.
                        if(isNetworkAvailable()) {
                            tvErrorMsg.setText(getActivity().getString(R.string.server_down));
                            Toast.makeText(getActivity(), R.string.server_downT, Toast.LENGTH_SHORT).show();
                        }else {
                            tvErrorMsg.setText(getActivity().getString(R.string.message_error_connection));
                            Toast.makeText(getActivity(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        };
        // Nine items from the end of the list is where the scroll listener starts asking for the
        // next page.
        scrollListener.setVisibleThreshold(9);


        recyclerView.addOnScrollListener(scrollListener);
        showGridContent(false);
    }

    /**
     * Example: type "ico_v", page 1, category 0 gives the pairs action=previews, page=1,
     * type=ico_v, limit and category=0.
     */
    private Map<String, String> getApiParams(String type, int limit,int page,int categoryId) {
        Map<String, String> params = new HashMap<>(5);
        params.put("action", "previews");
        params.put("page", String.valueOf(page));
        params.put("type", type);
        params.put("limit", String.valueOf(limit));
        params.put("category", String.valueOf(categoryId));

        return params;
    }

    /**
     * Joins the pairs as key=value with '&'. The values are put in as they are, with no encoding.
     * HashMap iteration order decides the order of the pairs, so it is not fixed.
     */
    private static String paramsToString(Map<String, String> params) {

        Set<Map.Entry<String, String>> parameterSet = params.entrySet();
        String[] parameterPair = new String[parameterSet.size()];

        int i = 0;
        for (Map.Entry<String, String> parameter : parameterSet) {

            parameterPair[i] = String.format("%s=%s", parameter.getKey(), parameter.getValue());
            i++;
        }

        return TextUtils.join("&", parameterPair);
    }

    private void loadPreviews() {
        showErrorLayout(false);
        // A first-page load always asks for page one, even when the view is recreated after paging.
        page = 1;
        loadPreviews(String.format("%s?%s", "https://wallpaper-api.example/api.php", paramsToString(getApiParams(smallType.name().toLowerCase(), limit,page,categoryid))));

    }

    /**
     * Clears the grid, centres the loader and scrolls to the top before sending the request, so
     * the shared listener fills an empty grid.
     */
    private void loadPreviews(String url) {
        adapter.clearItems();
        tvLoading.setVisibility(View.GONE);
        paramsLoading.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        paramsLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
        mLoaderContainer.setLayoutParams(paramsLoading);
        showLoader(true);
        this.recyclerView.scrollToPosition(0);
        // Uses the shared listener, which replaces the adapter contents.
        loadPreviews(url, listener);
    }

    /**
     * Any failure, including a timeout after the retry, reaches this fragment's onErrorResponse
     * because the fragment is the request's error listener.
     */
    private void loadPreviews(String url, Response.Listener<String> listener) {
        if(WalpConst.isNetworkAvailable(getActivity())) {
            Request request = new StringRequest(Request.Method.GET, url, listener, this);
            Cache cache = VolleySingleton.getInstance(getActivity()).getCache();
            // Marks any cached entry for this URL as fully expired, so Volley refetches from the
            // network instead of serving a stored response.
            cache.invalidate(request.getCacheKey(), true);

            // One retry with a 20 second timeout; the policy is set before queueing, so the
            // dispatcher always sees it.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            VolleySingleton.getInstance(getActivity()).addToRequestQueue(request);
        }else {
            showLoader(false);
            showErrorLayout(true);
            showAllContent(false);
            if(isNetworkAvailable()) {
                tvErrorMsg.setText(getActivity().getString(R.string.server_down));
                Toast.makeText(getActivity(), R.string.server_downT, Toast.LENGTH_SHORT).show();
            }else {
                tvErrorMsg.setText(getActivity().getString(R.string.message_error_connection));
                Toast.makeText(getActivity(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns false when the system reports no active network, or when that network is not
     * connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Handles every full reload: the first load, loads from onResume, refresh and retry. It parses
     * the body, then replaces the adapter items and the server total, hides the loader and ends
     * the swipe spinner.
     */
    private Response.Listener<String> listener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {

                PreviewsResponse previewResponse = GSON.fromJson(response, PreviewsResponse.class);
                // Called before the count and items are read, so a null response shows the error
                // layout, and the following getCount() throws into the catch.
                processPreviewResponse(previewResponse);
                // Clears again in case items were added after the grid was last emptied, so a full
                // reload never appends to old items.
                if (adapter.getItemCount() > 0) {
                    adapter.clearItems();
                }
                adapter.setServerPreviewCount(previewResponse.getCount());
                adapter.addItems(previewResponse.getPreviews());
                showLoader(false);
                showGridContent(true);
                stopRefreshing();
            } catch (Exception e) {
                onErrorResponse(new ParseError(e));
            }
        }
    };

    /**
     * Does the same as loadPreviews() but also clears onLoadMore. The grid is emptied before the
     * request, so a failed refresh leaves an empty grid under the error screen.
     */
    private void refreshPreviews() {



        if(WalpConst.isNetworkAvailable(getActivity())) {

        // A refresh always restarts from the first page, so the next load-more asks for page 2,
        // and a load-more cut off earlier is not resent on resume.
        page=1 ;
        onLoadMore = false;

        showErrorLayout(false);
        // Both branches build the same parameters.
        Map<String,String> params = null ;
        if(categoryid==0) {
            params = getApiParams(smallType.name().toLowerCase(), limit, page, categoryid);
        }else {
            params = getApiParams(smallType.name().toLowerCase(), limit, page, categoryid);

        }
        String url = String.format("%s?%s", "https://wallpaper-api.example/api.php", paramsToString(params));

        adapter.clearItems();
        tvLoading.setVisibility(View.GONE);
        paramsLoading.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        paramsLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
        mLoaderContainer.setLayoutParams(paramsLoading);
        showLoader(true);
        this.recyclerView.scrollToPosition(0);

        Request request = new StringRequest(Request.Method.GET, url, listener, this);
        Cache cache = VolleySingleton.getInstance(getActivity()).getCache();
        cache.invalidate(request.getCacheKey(), true);

        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(getActivity()).addToRequestQueue(request);
        }else {
            showLoader(false);
            showErrorLayout(true);
            showAllContent(false);
            if(isNetworkAvailable()) {
                tvErrorMsg.setText(getActivity().getString(R.string.server_down));
                Toast.makeText(getActivity(), R.string.server_downT, Toast.LENGTH_SHORT).show();
            }else {
                tvErrorMsg.setText(getActivity().getString(R.string.message_error_connection));
                Toast.makeText(getActivity(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * The visibility helpers below use GONE, not INVISIBLE, so hidden views take up no space.
     */
    private void showErrorLayout(boolean value) {
        showView(mErrorLayout, value);
    }

    private void showAllContent(boolean value) {
        showView(swipeRefreshLayout, value);
    }

    private void showLoader(boolean show) {
        showView(mLoaderContainer, show);
    }

    private void showGridContent(boolean show) {
        showView(recyclerView, show);
    }

    private void showView(View view, boolean show) {
        if (show) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void stopRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Called by the SwipeRefreshLayout when the user pulls down. The spinner is stopped by the
     * shared listener on success or by onErrorResponse on failure.
     */
    @Override
    public void onRefresh() {


        refreshPreviews();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        isServerResponse = 0 ;
        if (error != null) {
            // Only logs the stack trace; the user sees the message chosen below.
            error.printStackTrace();
        }

        if (swipeRefreshLayout.isRefreshing()) {
            stopRefreshing();

        }
        showErrorLayout(true);
        showAllContent(false);
        showLoader(false);
        if(isNetworkAvailable()) {
            tvErrorMsg.setText(getActivity().getString(R.string.server_down));
            Toast.makeText(getActivity(), R.string.server_downT, Toast.LENGTH_SHORT).show();
        }else {
            tvErrorMsg.setText(getActivity().getString(R.string.message_error_connection));
            Toast.makeText(getActivity(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onItemClick(int pos, String imgUrl, String previewsJson) {
        // Increments the shared counter WalpConst.adCount, then opens WalpPictureActivity with the
        // tapped position, the image URL and the previews JSON.
        WalpConst.adCount++;
        scrollListener.setLoading(false);
        WalpPictureActivity.start(getActivity(), imgUrl, previewsJson, pos);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.error_button_retry:

                // Retries only when a connection is present; otherwise it shows a short message
                // and leaves the error screen as it is.
                if(isNetworkAvailable()) {
                    refreshPreviews();
                }else {
                    Toast.makeText(getActivity(), R.string.bad_connection, Toast.LENGTH_SHORT).show();

                }
                break;
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        // Returns to a saved position when one is set. Otherwise it reloads only if the grid is
        // empty.
        if (gotoPosition > 0) {

            recyclerView.getLayoutManager().scrollToPosition(gotoPosition);
        } else {
            if (adapter.getItemCount() == 0) {
                loadPreviews();
            }
        }
        // Resends a load-more that was cancelled before it finished, using the page stored when it
        // was sent. The response is appended, not used to replace the grid.
        if(onLoadMore) {
            final Map<String, String> params = getApiParams(smallType.name().toLowerCase(), limit, page, categoryid);
            showLoader(true);
            loadPreviews(String.format("%s?%s", "https://wallpaper-api.example/api.php", paramsToString(params)), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    showLoader(false);
                    onLoadMore = false;
                    try {
                        PreviewsResponse previewResponse = GSON.fromJson(response, PreviewsResponse.class);
                        adapter.setServerPreviewCount(previewResponse.getCount());
                        adapter.addItems(previewResponse.getPreviews());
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
        // The Or filter matches a queued request if any of the three filters matches, and
        // cancelAll drops all such requests. The load-more in progress stays flagged in onLoadMore
        // so onResume can resend it.
        CategoriesRequestFilter categoriesRequestFilter = new CategoriesRequestFilter();
        PreviewsRequestFilter previewsRequestFilter = new PreviewsRequestFilter();
        ImageRequestFilter imageRequestFilter = new ImageRequestFilter();
        OrRequestFilter orRequestFilter = new OrRequestFilter(categoriesRequestFilter, previewsRequestFilter, imageRequestFilter);
        VolleySingleton.getInstance(getActivity()).cancelAll(orRequestFilter);
        showLoader(false);

        // Uses the platform fade animations for the activity's next transition.
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

}
