/*
 * Shows a paged list of wallpaper categories fetched from a JSON API with Volley. onCreateView
 * finds the views, sets up pull-to-refresh and a recycler with an endless-scroll listener, then
 * requests page 1. First-page responses go through the shared listener field, which replaces the
 * adapter's items. Later pages, requested while scrolling or again on resume, append items through
 * inline listeners. The fragment shares page, limit and the onLoadMore flag between these paths.
 * It also reuses one LayoutParams object to put the spinner in the centre or at the bottom. Volley
 * errors, parse failures and lost connections all end in the error layout, with a message chosen
 * by the connectivity check.
 */
package com.belrono.wwallpro.walpfragments;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import com.belrono.wwallpro.walpactivities.WallpapersActivity;
import com.belrono.wwallpro.walpadapter.WalpCategoryListAdapter;
import com.belrono.wwallpro.walpadapter.WalpEndlessRecyclerViewScrollListener;
import com.belrono.wwallpro.walpmodel.VolleySingleton;
import com.belrono.wwallpro.walpmodel.entities.Category;
import com.belrono.wwallpro.walpmodel.responses.CategoriesResponse;
import com.belrono.wwallpro.walputil.filters.CategoriesRequestFilter;
import com.belrono.wwallpro.walputil.filters.ImageRequestFilter;
import com.belrono.wwallpro.walputil.filters.OrRequestFilter;
import com.belrono.wwallpro.walputil.filters.PreviewsRequestFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class WalpCategoriesFragment extends Fragment implements View.OnClickListener,
        Response.ErrorListener,  SwipeRefreshLayout.OnRefreshListener,
        WalpCategoryListAdapter.ItemClickListener {
    private static final String TAG = "CategoriesFragment";
    /**
     * One Gson instance is reused by every response parser in the fragment.
     */
    private static final Gson GSON = new Gson();

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;

    // Endless scroll
    private WalpEndlessRecyclerViewScrollListener scrollListener;
    private LinearLayoutManager mLayoutManager;
    private WalpCategoryListAdapter adapter;

    // Data
    private List<Category> categories;
    /**
     * Page most recently requested. It is reset to 1 for first-page loads, set to currentPage + 1
     * while scrolling, and read again by onResume.
     */
    private int page = 1;
    /**
     * Sent to the server as the page size. It is also the lower bound in onLoadMore: fewer items
     * loaded than this means no next page is requested.
     */
    private int limit = VolleySingleton.CATEGORIES_LIMIT;

    // Layout
    private View rootView;
    private RelativeLayout mErrorLayout;
    private LinearLayout mLoaderContainer;
    /**
     * The loader container's own LayoutParams, changed in place and reapplied with
     * setLayoutParams. Centred is used for first-page loads, bottom-centre for next pages.
     */
    RelativeLayout.LayoutParams paramsLoading;
    private TextView tvErrorMsg, tvLoading;
    private Button button;
    /**
     * Set to true just before a next-page request is sent and cleared when its response arrives or
     * on refresh. If onPause cancels that request, onResume sees true and sends it again.
     */
    private boolean onLoadMore = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.walpfragment_categories, container, false);
        initVariables();
        initSwipeRefreshLayout();
        initRecycleView();
        // Runs last because it uses the adapter, the recycler, tvLoading and paramsLoading
        // prepared by the calls above.
        loadPreviews();
        return rootView;
    }

    private void initVariables() {
        mErrorLayout = rootView.findViewById(R.id.layout_error_connection);
        button = rootView.findViewById(R.id.error_button_retry);
        tvErrorMsg = rootView.findViewById(R.id.error_message);
        tvLoading = rootView.findViewById(R.id.tvLoading);
        mLoaderContainer = rootView.findViewById(R.id.loader_container);
        recyclerView = rootView.findViewById(R.id.recycler_grid);

        // This cast works only while the loader container's parent is a RelativeLayout; otherwise
        // it throws ClassCastException.
        paramsLoading = (RelativeLayout.LayoutParams) mLoaderContainer
                .getLayoutParams();
        // The error message is chosen now, but the error layout stays hidden until a request
        // fails.
        if(WalpConst.isNetworkAvailable(getActivity())) {
            tvErrorMsg.setText(getActivity().getString(R.string.server_down));
        } else {
            tvErrorMsg.setText(getActivity().getString(R.string.message_error_connection));
        }
        showErrorLayout(false);


        // Set onclick listener
        button.setOnClickListener(this);
    }

    private void initSwipeRefreshLayout() {
        swipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        // The swipe layout is the container that showAllContent toggles. It starts visible and is
        // hidden whenever the error layout is shown.
        showAllContent(true);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.black), getResources().getColor(R.color.black));
        // The value is in pixels, so only a short pull is needed to start a refresh.
        swipeRefreshLayout.setDistanceToTriggerSync(20);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
    }

    private void initRecycleView() {

        // Spin Kit circle bounce
        SpinKitView spinKitView = rootView.findViewById(R.id.grid_loader);
        Sprite doubleBounce = new DoubleBounce();
        spinKitView.setIndeterminateDrawable(doubleBounce);

        // Adapter
        categories = new ArrayList<>();
        adapter = new WalpCategoryListAdapter(categories, getActivity(), this);
        recyclerView.setAdapter(adapter);




        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        // Endless Scroll Listener for Recycler
        scrollListener = new WalpEndlessRecyclerViewScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int currentPage, int totalItemsCount, RecyclerView view) {

                // For example, with a limit of 20, a first page that returned 15 items gives
                // totalItemsCount 15 < 20, so no further page is requested.
                if (totalItemsCount < limit) {
                    return;
                }
                // The server's total comes from the last response's count. With a count of 45 and
                // 40 items held, the next page is requested; at 45 held, nothing happens.
                if (totalItemsCount < adapter.getServerCatCount()) {

                    // The loader moves from the centre to the bottom, with a 200 px bottom margin,
                    // so the next-page spinner sits below the list instead of covering it.
                    tvLoading.setVisibility(View.GONE);
                    mLoaderContainer.setBackground(null);
                    paramsLoading.removeRule(RelativeLayout.CENTER_IN_PARENT);
                    paramsLoading.setMargins(20, 20, 20, 200);

                    paramsLoading.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    paramsLoading.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    mLoaderContainer.setLayoutParams(paramsLoading);

                    showLoader(true);
                    // The requested page is stored in the field so onResume can ask for the same
                    // page again if this request is cancelled.
                    page = currentPage + 1;
                    final Map<String, String> params = getApiParams(limit, page);
                    onLoadMore = true;
                    if(WalpConst.isNetworkAvailable(getActivity()))
                        loadPreviews(String.format("%s?%s",
                                "https://wallpaper-api.example/api.php", paramsToString(params)),
                                response -> {
                                    showLoader(false);
                                    onLoadMore = false;
                                    try {


                                        // The server sends "&amp;" escaped inside the JSON; it is
                                        // unescaped before parsing so URLs come out usable.
                                        final CategoriesResponse categoryResponse = GSON.fromJson(
                                                response.replace("&amp;", "&"), CategoriesResponse.class);
                                        // Unlike the first-page listener, this appends to the
                                        // items already in the adapter instead of replacing them.
                                        adapter.setServerCatCount(categoryResponse.getCount());
                                        adapter.addItems(categoryResponse.getCategories());

                                    } catch (Exception e) {
                                        onErrorResponse(new ParseError(e));
                                    }
                                });
                    else {
                        // The network check above uses WalpConst's test. The nested check uses
                        // this fragment's own test only to choose the message. If that test still
                        // reports a connection, the failure is shown as server down.
                        showErrorLayout(true);
                        showAllContent(false);
                        showLoader(false);
                        if(isNetworkAvailable()) {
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

        // The recycler stays hidden until a first-page response holds at least one category.
        showRecycleContent(false);

    }

    /**
     * A HashMap gives no fixed order, so the three pairs can appear in the query string in any
     * order, for example action=categories&page=1&limit=20.
     */
    private Map<String, String> getApiParams(int limit, int page) {
        Map<String, String> params = new HashMap<>(5);
        params.put("action", "categories");
        params.put("page", String.valueOf(page));
        params.put("limit", String.valueOf(limit));

        return params;
    }

    /**
     * Joins the entries as "key=value" pairs separated by "&". Keys and values are written exactly
     * as given.
     */
    private static String paramsToString(Map<String, String> params) {
        Set<Entry<String, String>> entries = params.entrySet();
        String[] paramsList = new String[entries.size()];
        int index = 0;

        //Make this into new param array format
        for (Entry<String, String> entry : entries) {
            paramsList[index++] = String.format("%s=%s", entry.getKey(), entry.getValue());
        }
        return TextUtils.join("&", paramsList);
    }

    private void loadPreviews() {
        showErrorLayout(false);
        // A first-page load always asks for page one, even when the view is recreated after paging.
        page = 1;
        loadPreviews(String.format("%s?%s",
                "https://wallpaper-api.example/api.php",
                paramsToString(getApiParams(limit, page))));
    }

    /**
     * Empties the list, centres the loader and scrolls to the top. It then sends the request with
     * the shared first-page listener, which replaces the items.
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

    private void loadPreviews(String url, Response.Listener<String> listener) {

        if(WalpConst.isNetworkAvailable(getActivity())) {
            final StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    url, listener, this);

            // Invalidating with fullExpire true marks the cached entry for this URL fully expired,
            // so Volley does not deliver a cached copy as the answer.
            VolleySingleton.getInstance(getActivity()).getCache().invalidate(stringRequest.getCacheKey(), true);
            // The retry policy is set before the request is queued; 20 s timeout with one retry.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            VolleySingleton.getInstance(getActivity()).addToRequestQueue(stringRequest);
        } else {
            // Offline: no request is sent, and the fragment switches straight to the error layout.
            showLoader(false);
            showErrorLayout(true);
            showAllContent(false);
            if(isNetworkAvailable()) {
                tvErrorMsg.setText(getActivity().getString(R.string.server_down));
                Toast.makeText(getActivity(), R.string.server_downT, Toast.LENGTH_SHORT).show();
            } else {
                tvErrorMsg.setText(getActivity().getString(R.string.message_error_connection));
                Toast.makeText(getActivity(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }


    private void stopRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    private void showErrorLayout(boolean show) {
        showView(mErrorLayout, show);
    }

    private void showLoader(boolean show) {
        showView(mLoaderContainer, show);
    }

    private void showAllContent(boolean show) {
        showView(swipeRefreshLayout, show);
    }

    private void showRecycleContent(boolean show) {
        showView(recyclerView, show);
    }

    /**
     * GONE rather than INVISIBLE, so hidden views take no layout space.
     */
    private void showView(View view, boolean show) {
        if (show) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * True only when an active network exists and reports itself connected. Every error path uses
     * it to pick between the server-down and bad-connection messages.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.error_button_retry) {
            // Retry goes ahead only when connected. Otherwise a toast is shown and the error
            // layout stays.
            if(isNetworkAvailable()) {
                refreshPreviews();
            } else {
                Toast.makeText(getActivity(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Does the same work as loadPreviews(url) and also resets paging state and hides the error
     * layout. The content becomes visible again only when processCategoryResponse receives a
     * non-empty category array.
     */
    private void refreshPreviews() {
        if(WalpConst.isNetworkAvailable(getActivity())) {
            // Pull-to-refresh and the retry button both restart from page 1 and discard the loaded
            // items, and a page request cut off earlier is not resent on resume.
            page = 1;
            onLoadMore = false;
            showErrorLayout(false);
            final String url = String.format("%s?%s",
                    "https://wallpaper-api.example/api.php", paramsToString(getApiParams(limit, page)));
            adapter.clearItems();

            tvLoading.setVisibility(View.GONE);

            paramsLoading.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            paramsLoading.addRule(RelativeLayout.CENTER_IN_PARENT);
            mLoaderContainer.setLayoutParams(paramsLoading);
            showLoader(true);
            recyclerView.scrollToPosition(0);

            final StringRequest stringRequest = new StringRequest(Request.Method.GET,
                    url, listener, this);

            VolleySingleton.getInstance(getActivity()).getCache().invalidate(stringRequest.getCacheKey(), true);
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                    1,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            VolleySingleton.getInstance(getActivity()).addToRequestQueue(stringRequest);
        } else {
            showLoader(false);
            showErrorLayout(true);
            showAllContent(false);
            if(isNetworkAvailable()) {
                tvErrorMsg.setText(getActivity().getString(R.string.server_down));
                Toast.makeText(getActivity(), R.string.server_downT, Toast.LENGTH_SHORT).show();
            } else {
                tvErrorMsg.setText(getActivity().getString(R.string.message_error_connection));
                Toast.makeText(getActivity(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Handles the first-page response: shows or hides content based on it, then replaces the
     * adapter items and stops the refresh spinner. Parse errors are reported as a server error.
     */
    private Response.Listener<String> listener = response -> {

        try {
            final CategoriesResponse categoryResponse = GSON.fromJson(response.replace("&amp;", "&"),
                    CategoriesResponse.class);

            // Gson returns null for an empty body, and processCategoryResponse then shows the
            // error layout. The getCount call below then throws, and the catch also routes the
            // failure to onErrorResponse.
            processCategoryResponse(categoryResponse);
            // Clears any items present, such as a next page that arrived first, so a first-page
            // response always replaces the list.
            if (adapter.getItemCount() > 0) {
                adapter.clearItems();
            }
            adapter.setServerCatCount(categoryResponse.getCount());
            adapter.addItems(categoryResponse.getCategories());

            showLoader(false);
            showRecycleContent(true);

            // Ends the pull-to-refresh spinner; this does nothing if no refresh was running.
            stopRefreshing();


        } catch (Exception e) {
            onErrorResponse(new ParseError(e));
        }
    };

    /**
     * A null response shows the error layout, and a non-empty category array shows the content. An
     * empty array changes no visibility. A null array throws here, and the listener's catch
     * handles it.
     */
    private void processCategoryResponse(CategoriesResponse response) {

        if (response == null) {
            hideGrid();
            showErrorLayout(true);
            showAllContent(false);
            if(isNetworkAvailable()) {
                tvErrorMsg.setText(getActivity().getString(R.string.server_down));
                Toast.makeText(getActivity(), R.string.server_downT, Toast.LENGTH_SHORT).show();
            } else {
                tvErrorMsg.setText(getActivity().getString(R.string.message_error_connection));
                Toast.makeText(getActivity(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
            }

        } else if (response.getCategories().length > 0){
            isServerResponse = 1;
            recyclerView.setVisibility(View.VISIBLE);
            showAllContent(true);
            showRecycleContent(true);

        }

    }

    private void hideGrid() {
        recyclerView.setVisibility(View.GONE);
    }

    private int isServerResponse = 0;
    @Override
    public void onItemClick(int position, String categoryJson, String url) {
        // Shared static counter in WalpConst, increased on each category tap.
        WalpConst.adCount++;
        scrollListener.setLoading(false);
        WallpapersActivity.start(getActivity(), categoryJson);
    }

    /**
     * Volley calls this for network errors, and the fragment's own parsers call it with a
     * ParseError. Both cases hide the list and loader and show the error layout.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

        isServerResponse = 0;

        if (error != null) {
            error.printStackTrace();
        }
        // Stops the pull-to-refresh spinner when the failed request came from a refresh.
        if(swipeRefreshLayout.isRefreshing()) {
            stopRefreshing();
        }

        showErrorLayout(true);
        showAllContent(false);
        showLoader(false);

        if(isNetworkAvailable()) {
            tvErrorMsg.setText(getActivity().getString(R.string.server_down));
            Toast.makeText(getActivity(), R.string.server_downT, Toast.LENGTH_SHORT).show();
        } else {
            tvErrorMsg.setText(getActivity().getString(R.string.message_error_connection));
            Toast.makeText(getActivity(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRefresh() {
        refreshPreviews();
    }

    @Override
    public void onResume() {
        super.onResume();

        // An empty adapter, for example after a refresh was cleared and then cancelled by onPause,
        // triggers a new first-page load.
        if (adapter.getItemCount() == 0) {
            loadPreviews();

        }
        // Resumes a page request that onPause cancelled mid-scroll; a body that cannot be read is
        // reported as a server error, as on the scroll path.
        if (onLoadMore) {
            // Uses the page stored when the cancelled request was sent, so the same page is
            // requested again rather than the next one.
            final Map<String, String> params = getApiParams(limit, page);

            showLoader(true);
            loadPreviews(String.format("%s?%s",
                    "https://wallpaper-api.example/api.php", paramsToString(params)),
                    response -> {
                        showLoader(false);
                        onLoadMore = false;
                        try {
                            final CategoriesResponse categoryResponse = GSON.fromJson(
                                    response.replace("&amp;", "&"), CategoriesResponse.class);
                            adapter.addItems(categoryResponse.getCategories());
                            adapter.setServerCatCount(categoryResponse.getCount());
                        } catch (Exception e) {
                            onErrorResponse(new ParseError(e));
                        }
                    });
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels queued requests that match any of the three filters. onLoadMore is left as it
        // is, so onResume can resend a cut-off page request.
        VolleySingleton.getInstance(getActivity()).cancelAll(new OrRequestFilter(
                new CategoriesRequestFilter(),
                new PreviewsRequestFilter(),
                new ImageRequestFilter()
        ));
        // Hides the loader so a cancelled request does not leave the spinner showing when the
        // fragment returns.
        showLoader(false);
        getActivity().overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );
    }

}
