/*
 * Screen that shows one category's wallpaper previews in a paged grid, with the category passed in
 * as JSON in an intent extra. onCreate binds views, parses the category, picks the preview type
 * and cell size from orientation, builds the grid and requests the current page. Every request is
 * a Volley GET to a fixed endpoint, with a query string built from a parameter map. Full loads go
 * through a shared listener that replaces the grid contents, while scroll-driven pages append. The
 * fields page and onLoadMore carry state between the scroll listener, onPause and onResume.
 * Request and parse failures end in onErrorResponse, which swaps the content for an error layout.
 */
package com.belrono.wwallpro.walpactivities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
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
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.google.gson.Gson;
import com.belrono.wwallpro.R;
import com.belrono.wwallpro.WalpAppController;
import com.belrono.wwallpro.WalpConst;
import com.belrono.wwallpro.walpadapter.WalpEndlessRecyclerViewScrollListener;
import com.belrono.wwallpro.walpadapter.WalpHomeGridAdapter;
import com.belrono.wwallpro.walpmodel.VolleySingleton;
import com.belrono.wwallpro.walpmodel.entities.Category;
import com.belrono.wwallpro.walpmodel.enums.PREVIEW_TYPE;
import com.belrono.wwallpro.walpmodel.responses.PreviewsResponse;
import com.belrono.wwallpro.walputil.filters.CategoriesRequestFilter;
import com.belrono.wwallpro.walputil.filters.ImageRequestFilter;
import com.belrono.wwallpro.walputil.filters.OrRequestFilter;
import com.belrono.wwallpro.walputil.filters.PreviewsRequestFilter;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The activity is its own retry-click, pull-to-refresh, grid-item and Volley error listener, so
 * request and parse failures from every load path end up in onErrorResponse.
 */
public class WallpapersActivity extends AppCompatActivity
        implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        WalpHomeGridAdapter.ItemClickListener,
        Response.ErrorListener {

    private static final String TAG = "WallpapersActivity";
    private static final Gson GSON = new Gson();
    /**
     * Intent extra key for the category JSON; start writes it and parsedData reads it.
     */
    public static final String CATEGORY = "category";
    private TextView categoryName;

    /**
     * ICO_H in landscape and ICO_V otherwise; its lowercased name is sent as the type query
     * parameter.
     */
    private PREVIEW_TYPE smallType;

    /**
     * Cell size in pixels handed to the adapter; initPreviewSizes must set it before initGrid
     * creates the adapter.
     */
    private int previewWidth;
    private int previewHeight;
    /**
     * Page size sent as limit; the scroll listener also treats a loaded count below it as a short
     * first page with nothing more to fetch.
     */
    private int limit = VolleySingleton.CATEGORIES_WALLPAPERS_LIMIT;
    private WalpEndlessRecyclerViewScrollListener scrollListener;
    private WalpHomeGridAdapter adapter;
    private Category category;
    /**
     * True from the moment a scroll-triggered page request starts until its response arrives.
     * While still true, onResume resends that page.
     */
    private boolean onLoadMore = false;
    private int orientation;
    /**
     * Static, so it is shared by every instance. When above zero, onResume scrolls there instead
     * of reloading an empty grid.
     */
    public static int gotoPosition = 0;
    private LinearLayout mLoaderContainer;
    private RecyclerView recyclerView;
    /**
     * Layout params of the loader, changed in place: centered for full loads, pinned to the bottom
     * for scroll-driven pages.
     */
    RelativeLayout.LayoutParams paramsLoading;
    private RelativeLayout mErrorLayout;
    private TextView tvErrorMsg, tvLoading;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * 1-based number of the page last requested. The scroll listener copies its counter here so a
     * cut-off page can be resent.
     */
    private int page = 1;
    /**
     * Taken from the parsed category; 0 is still sent as the category parameter.
     */
    int categoryid;
    /**
     * Set to 1 by a non-empty response and reset to 0 by onErrorResponse.
     */
    private int isServerResponse = 0;


    /**
     * Sets visibility from a parsed response. A null response hides the grid and shows the error
     * layout, with text chosen by the active-network check. A non-empty previews array shows the
     * swipe container and grid. An empty array changes nothing here.
     */
    private void processPreviewResponse(final PreviewsResponse previewsResponse) {
        if (previewsResponse == null) {
            hideGrid();
            showErrorLayout(true);
            showAllContent(false);
            if (isNetworkAvailable()) {
                tvErrorMsg.setText(getString(R.string.server_down));
                Toast.makeText(this, R.string.server_downT, Toast.LENGTH_SHORT).show();
            }else {
                tvErrorMsg.setText(getString(R.string.message_error_connection));
                Toast.makeText(this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (previewsResponse.getPreviews().length > 0) {
                isServerResponse = 1;
                recyclerView.setVisibility(View.VISIBLE);
                showAllContent(true);
                showGridContent(true);

            }

        }
    }

    /**
     * Listener for full loads (first load, retry, refresh): the page returned replaces what the
     * grid held.
     */
    private final Response.Listener<String> listener = new Response.Listener<String>() {

        @Override
        public void onResponse(String response) {

            try {
                // Any parse failure or a null body lands in the catch below, which reports it as a
                // server error.
                PreviewsResponse previewResponse = GSON.fromJson(response, PreviewsResponse.class);
                processPreviewResponse(previewResponse);

                // Clearing first makes the response replace rather than append, so a refresh does
                // not duplicate previews.
                if (adapter.getItemCount() > 0) {
                    adapter.clearItems();
                }
                // The server's total count is what the scroll listener compares against to stop
                // paging.
                adapter.setServerPreviewCount(previewResponse.getCount());
                adapter.addItems(previewResponse.getPreviews());
                showLoader(false);
                showGridContent(true);
                // Ends the pull-to-refresh spinner when this load came from a swipe; it does
                // nothing otherwise.
                stopRefreshing();
            } catch (Exception e) {
                onErrorResponse(new ParseError(e));
            }
        }
    };

    private void hideGrid(){
        recyclerView.setVisibility(View.GONE);
    }


    /**
     * Opens the screen for one category. jsonCategory must be a Category serialized as JSON,
     * because parsedData deserializes it with Gson.
     */
    public static void start(Context context, String jsonCategory) {
        Intent intent = new Intent(context, WallpapersActivity.class);
        intent.putExtra(CATEGORY, jsonCategory);
        context.startActivity(intent);
    }


    /**
     * Order matters. Views are bound before parsedData sets the title. Preview sizes are computed
     * before initGrid passes them to the adapter. The adapter and smallType exist before
     * loadPreviews uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        // Requests dark status bar icons; assigning this value replaces any other system UI flags
        // on the decor view.
        int uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decorView.setSystemUiVisibility(uiOptions);
        setContentView(R.layout.walpactivity_wallpapers);

        initVariables();
        parsedData();
        createFields();
        initSwipeRefreshLayout();
        initGrid();
        loadPreviews();

    }


    /**
     * requireNonNull throws when the intent has no extras. If the extra is absent, Gson returns
     * null and category.getName throws.
     */
    private void parsedData() {
        if (getIntent() != null) {
            category = new Gson().fromJson(Objects.requireNonNull(getIntent().getExtras()).getString(CATEGORY), Category.class);
            //noinspection ConstantConditions
            categoryName.setText(category.getName());
            categoryid = category.getId();
        }

    }


    /**
     * Reads the orientation once at creation; an undefined orientation falls into the portrait
     * branch.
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
     * Splits the display width into equal columns and derives height from a 16:9 or 9:16 ratio.
     * Example: width 1080, 3 columns, side padding 8, half spacing 4 gives row_width
     * (1080-16-12)/3 = 350. Portrait row_height is 350*16/9 = 622. Adding 8 gives 358 x 630.
     */
    private void initPreviewSizes(int orientation) {
        int PORTRAIT_RATIO_WIDTH = 9;
        int PORTRAIT_RATIO_HEIGHT = 16;

        int LANDSCAPE_RATIO_WIDTH = 16;
        int LANDSCAPE_RATIO_HEIGHT = 9;

        Resources resources = getResources();
        int displayWidth = resources.getDisplayMetrics().widthPixels;
        int COLUMNS_COUNT = resources.getInteger(R.integer.columns_count);
        int bothSidePadding = 2 * resources.getDimensionPixelSize(R.dimen.side_padding);
        int halfGridSpacing = resources.getDimensionPixelSize(R.dimen.half_side_padding);

        // Integer division drops the remainder, so cells can be up to COLUMNS_COUNT-1 pixels
        // narrower in total than the space available.
        int row_width = (displayWidth - bothSidePadding - (COLUMNS_COUNT * halfGridSpacing)) / COLUMNS_COUNT;
        int row_height;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Multiplying before dividing keeps truncation to a single step.
            row_height = row_width * LANDSCAPE_RATIO_HEIGHT / LANDSCAPE_RATIO_WIDTH;
        } else {
            row_height = row_width * PORTRAIT_RATIO_HEIGHT / PORTRAIT_RATIO_WIDTH;
        }
        // Adds one half-spacing on each side of a cell to both width and height.
        int totalVerticalSpacing = 2 * halfGridSpacing;

        previewWidth = row_width + totalVerticalSpacing;
        previewHeight = row_height + totalVerticalSpacing;
    }


    /**
     * Must run first, because every later step uses these views. The error text is set from
     * connectivity here even though the error layout starts hidden.
     */
    private void initVariables() {
        categoryName = findViewById(R.id.title);
        mErrorLayout = findViewById(R.id.layout_error_connection);
        Button btnRetry = findViewById(R.id.error_button_retry);
        tvErrorMsg = findViewById(R.id.error_message);
        tvLoading = findViewById(R.id.tvLoading);
        mLoaderContainer = findViewById(R.id.loader_container);
        recyclerView = findViewById(R.id.recycler_grid);
        // The cast holds only if the loader container sits in a RelativeLayout. This same params
        // object is changed in place by later loads.
        paramsLoading = (RelativeLayout.LayoutParams) mLoaderContainer.getLayoutParams();
        if (WalpConst.isNetworkAvailable(this)) {
            tvErrorMsg.setText(getString(R.string.server_down));
        } else {
            tvErrorMsg.setText(getString(R.string.message_error_connection));
        }
        showErrorLayout(false);
        btnRetry.setOnClickListener(this);
    }

    /**
     * Pull-to-refresh is routed to onRefresh, which reloads page 1.
     */
    private void initSwipeRefreshLayout() {
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        showAllContent(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.black), getResources().getColor(R.color.black));
        swipeRefreshLayout.setDistanceToTriggerSync(20);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);

    }


    /**
     * Builds the adapter with the precomputed cell sizes and a grid of columns_count spans where
     * each item takes one span. It also adds an endless-scroll listener that fetches and appends
     * further pages.
     */
    private void initGrid() {

        SpinKitView bounceLoader = findViewById(R.id.grid_loader);
        final DoubleBounce doubleBounceLoader = new DoubleBounce();
        bounceLoader.setIndeterminateDrawable(doubleBounceLoader);
        adapter = new WalpHomeGridAdapter(WallpapersActivity.this, previewWidth, previewHeight, this);
        recyclerView.setAdapter(adapter);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(WallpapersActivity.this, getResources().getInteger(R.integer.columns_count));
        gridLayoutManager.setInitialPrefetchItemCount(12);

        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        scrollListener = new WalpEndlessRecyclerViewScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                // Fewer items than one page means the first page was already short. Example: limit
                // 30 with 20 loaded requests nothing.
                if (totalItemsCount < limit) {
                    return;
                }
                // Stops once the adapter holds the server's total. Example: total 45, limit 30:
                // page 2 brings the count to 45, and 45 >= 45 ends paging.
                if (totalItemsCount >= adapter.getServerPreviewCount()) {
                    return;
                }
                // The loader is moved to bottom-center with a 200 px bottom margin, so it sits
                // over the grid's end instead of its middle.
                tvLoading.setVisibility(View.GONE);
                mLoaderContainer.setBackground(null);
                paramsLoading.removeRule(RelativeLayout.CENTER_IN_PARENT);
                paramsLoading.setMargins(20, 20, 20, 200);
                paramsLoading.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                paramsLoading.addRule(RelativeLayout.CENTER_HORIZONTAL);
                mLoaderContainer.setLayoutParams(paramsLoading);

                showLoader(true);
                // The listener's page counter is bumped and copied into the field, so onResume can
                // resend exactly this page if onPause cancels the request.
                page += 1;
                WallpapersActivity.this.page = page;
                Map<String, String> mapParams;
                if (categoryid != 0) {
                    mapParams = getApiParams(
                            smallType.name().toLowerCase(),
                            limit,
                            page,
                            categoryid
                    );
                } else {
                    mapParams = getApiParams(
                            smallType.name().toLowerCase(),
                            limit,
                            page,
                            categoryid
                    );
                }

                // Set before the connectivity check, so on the no-network branch it stays true and
                // onResume retries this page.
                onLoadMore = true;
                if (WalpConst.isNetworkAvailable(WallpapersActivity.this)) {
                    String url = String.format("%s?%s", "https://wallpapers-api.example/api.php", paramsToString(mapParams));
                    // Page listener that appends without clearing and leaves the refresh spinner
                    // alone.
                    loadPreviews(url, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // Cleared as soon as any response arrives, even one that then fails to
                            // parse.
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
                }else {
                    showErrorLayout(true);
                    showAllContent(false);
                    showLoader(false);
                    // The text is picked by the active-network check, which can disagree with the
                    // all-networks check just above.
                    if (isNetworkAvailable()) {
                        tvErrorMsg.setText(getString(R.string.server_down));
                        Toast.makeText(WallpapersActivity.this, R.string.server_downT, Toast.LENGTH_SHORT).show();
                    }else {
                        tvErrorMsg.setText(getString(R.string.message_error_connection));
                        Toast.makeText(WallpapersActivity.this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        scrollListener.setVisibleThreshold(9);
        recyclerView.addOnScrollListener(scrollListener);

        // The grid stays hidden until the first non-empty response shows it.
        showGridContent(false);

    }

    /**
     * Builds the five query parameters. Example: portrait, limit 30, page 2, category 7 gives
     * action=previews, page=2, type=ico_v, limit=30, category=7.
     */
    private Map<String, String> getApiParams(String type, int requestSize, int page, int category) {
        Map<String, String> map = new HashMap<>(5);
        map.put("action", "previews");
        map.put("page", String.valueOf(page));
        map.put("type", type);
        map.put("limit", String.valueOf(requestSize));
        map.put("category", String.valueOf(category));

        return map;
    }

    /**
     * Joins key=value pairs with & in the map's iteration order. Values are not URL-encoded, so
     * they must already be URL-safe, as the lowercased enum names and numbers passed here are.
     */
    private static String paramsToString(Map<String, String> params) {
        Set<Map.Entry<String, String>> entries = params.entrySet();
        String[] entryStrings = new String[entries.size()];
        int i = 0;
        for (Map.Entry<String, String> entry : entries) {
            entryStrings[i++] = String.format("%s=%s", entry.getKey(), entry.getValue());
        }
        return TextUtils.join("&", entryStrings);
    }

    /**
     * Full load of whatever page the field holds, which is 1 on first creation; any error layout
     * is hidden first.
     */
    private void loadPreviews() {
        showErrorLayout(false);
        Map<String, String> mapParams = getApiParams(
                smallType.name().toLowerCase(),
                limit,
                page,
                categoryid
        );
        String url = String.format("%s?%s", "https://wallpapers-api.example/api.php", paramsToString(mapParams));
        loadPreviews(url);

    }

    /**
     * Undoes the bottom placement a page load may have set, centers the loader, clears the grid
     * and scrolls to the top before requesting with the replacing listener.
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
     * Common send path. Without a connection it shows the error layout instead of queuing, and the
     * listener is never called.
     */
    private void loadPreviews(String url, Response.Listener<String> listener) {

        if (WalpConst.isNetworkAvailable(this)) {

            StringRequest request = new StringRequest(Request.Method.GET, url, listener, this);
            // Fully expires any cached entry for this URL, so the GET goes to the network instead
            // of being answered from the cache.
            VolleySingleton.getInstance(this).getCache().invalidate(request.getCacheKey(), true);
            // The 20 s retry policy is set before the request is queued, so a dispatcher that
            // takes it at once already uses it.
            request.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            VolleySingleton.getInstance(this).addToRequestQueue(request);
        }else {
            showLoader(false);
            showErrorLayout(true);
            showAllContent(false);
            if (isNetworkAvailable()) {
                tvErrorMsg.setText(getString(R.string.server_down));
                Toast.makeText(this, R.string.server_downT, Toast.LENGTH_SHORT).show();
            }else {
                tvErrorMsg.setText(getString(R.string.message_error_connection));
                Toast.makeText(this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
            }
        }

    }


    /**
     * Checks only the active network, unlike WalpConst.isNetworkAvailable, which checks all
     * networks. Its result picks the server-down versus connection error text.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Reloads page 1 from scratch for pull-to-refresh and the retry button. It repeats the
     * full-load setup inline and sends the request with the replacing listener.
     */
    private void refreshPreviews() {

        if (WalpConst.isNetworkAvailable(this)) {
            // The page is reset before the URL is built, so a refresh always asks for page 1, and a
            // page load cut off earlier is not repeated on resume.
            page = 1;
            onLoadMore = false;
            showErrorLayout(false);
            Map<String, String> mapParams;
            if (categoryid == 0) {
                mapParams = getApiParams(
                        smallType.name().toLowerCase(),
                        limit,
                        page,
                        categoryid
                );
            } else {
                mapParams = getApiParams(
                        smallType.name().toLowerCase(),
                        limit,
                        page,
                        categoryid
                );
            }

            String url = String.format("%s?%s", "https://wallpapers-api.example/api.php", paramsToString(mapParams));
            // Clearing here empties the grid at once, while the response is still pending.
            adapter.clearItems();
            tvLoading.setVisibility(View.GONE);
            paramsLoading.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            paramsLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
            mLoaderContainer.setLayoutParams(paramsLoading);

            showLoader(true);
            recyclerView.scrollToPosition(0);

            StringRequest request = new StringRequest(Request.Method.GET, url, listener, this);
            VolleySingleton.getInstance(this).getCache().invalidate(request.getCacheKey(), true);
            request.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            VolleySingleton.getInstance(this).addToRequestQueue(request);
        }else {
            showLoader(false);
            showErrorLayout(true);
            showAllContent(false);
            if (isNetworkAvailable()) {
                tvErrorMsg.setText(getString(R.string.server_down));
                Toast.makeText(this, R.string.server_downT, Toast.LENGTH_SHORT).show();
            }else {
                tvErrorMsg.setText(getString(R.string.message_error_connection));
                Toast.makeText(this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }


    private void showErrorLayout(boolean visible) {
        showView(mErrorLayout, visible);
    }


    private void showAllContent(boolean visible) {
        showView(swipeRefreshLayout, visible);
    }

    private void showLoader(boolean visible) {
        showView(mLoaderContainer, visible);
    }

    private void showGridContent(boolean visible) {
        showView(recyclerView, visible);
    }


    /**
     * Hidden views use GONE, so they take no layout space.
     */
    private void showView(View view, boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void stopRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Retry needs an active network; otherwise only a toast appears and the error layout stays.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.error_button_retry:
                if (isNetworkAvailable()) {
                    refreshPreviews();
                }else {
                    Toast.makeText(this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onRefresh() {
        refreshPreviews();
    }

    /**
     * Counts the click in the shared ad counter and opens the picture screen with the URL,
     * previews JSON and position from the adapter. The scroll listener's loading flag is cleared
     * because onPause will cancel any page request in flight.
     */
    @Override
    public void onItemClick(int position, String previewUrl, String previewsJson) {
        WalpConst.adCount += 1;
        scrollListener.setLoading(false);
            WalpPictureActivity.start(this, previewUrl, previewsJson, position);

    }

    /**
     * Shared failure path for Volley errors and parse failures. It stops a running refresh
     * spinner, hides the content and loader, shows the error layout and picks its text by active
     * connectivity. onLoadMore is left as it was.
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
            tvErrorMsg.setText(getString(R.string.server_down));
            Toast.makeText(this, R.string.server_downT, Toast.LENGTH_SHORT).show();
        }else {
            tvErrorMsg.setText(getString(R.string.message_error_connection));
            Toast.makeText(this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Also runs right after onCreate. A positive gotoPosition only scrolls the grid; otherwise an
     * empty grid triggers a full load. Separately, a page request that never got a response is
     * resent and appended.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (gotoPosition > 0) {
            // The layout manager is set in initGrid, which onCreate runs before this.
            recyclerView.getLayoutManager().scrollToPosition(gotoPosition);
        } else {

            if (adapter.getItemCount() == 0) {
                loadPreviews();
            }
        }
        // page still holds the number the scroll listener copied, so the same page is requested
        // again.
        if (onLoadMore) {
            Map<String, String> mapParams = getApiParams(
                    smallType.name().toLowerCase(),
                    limit,
                    page,
                    categoryid
            );
            showLoader(true);
            String url = String.format("%s?%s", "https://wallpapers-api.example/api.php", paramsToString(mapParams));

            loadPreviews(url, new Response.Listener<String>() {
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

    /**
     * Cancels queued requests matched by the combined filter. Cancelled Volley requests never
     * reach their listeners, so onLoadMore stays true and onResume resends a cut-off page.
     */
    @Override
    protected void onPause() {
        super.onPause();

        CategoriesRequestFilter categoriesFilter = new CategoriesRequestFilter();
        PreviewsRequestFilter previewsFilter = new PreviewsRequestFilter();
        ImageRequestFilter imageFilter = new ImageRequestFilter();
        OrRequestFilter orFilter = new OrRequestFilter(categoriesFilter, previewsFilter, imageFilter);
        VolleySingleton.getInstance(this).cancelAll(orFilter);

        // Hidden here because a cancelled request never reaches the listener that would hide it.
        showLoader(false);
    }

    /**
     * While WalpAppController.isRunning is false, back opens WalpHomeActivity and finishes this
     * screen; otherwise it performs the normal back action.
     */
    @Override
    public void onBackPressed() {
        if (!WalpAppController.isRunning) {
            startActivity(new Intent(this, WalpHomeActivity.class));
            finish();
        }else {
            super.onBackPressed();
        }


    }

}
