/*
 * Main screen that first downloads the server settings and only then builds the navigation drawer
 * and the three-tab pager. getSettings sends a GET through the shared Volley queue. The success
 * listener copies page limits into static VolleySingleton fields before setupNavigation creates
 * the fragments. onErrorResponse shows a retry button, and onClick resends the request through
 * retry.
 * The drawer routes to favourites, downloads, sharing and privacy, and back presses close the
 * drawer or need a second tap to exit.
 */
package com.belrono.wwallpro.walpactivities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belrono.wwallpro.R;
import com.belrono.wwallpro.WalpAppController;
import com.belrono.wwallpro.walpfragments.WalpCategoriesFragment;
import com.belrono.wwallpro.walpfragments.WalpRecentFragment;
import com.belrono.wwallpro.walpfragments.WalpTrendingFragment;
import com.belrono.wwallpro.walpmodel.VolleySingleton;
import com.belrono.wwallpro.walpmodel.responses.SettingsResponse;
import com.belrono.wwallpro.walputil.Utils;

import java.util.ArrayList;

public class WalpHomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, Response.ErrorListener, View.OnClickListener {
    private static final String TAG = "HomeActivity";
    private static final Gson GSON = new Gson();
    private DrawerLayout drawer;
    private ViewPager pager;
    private ProgressBar progressBar;
    private TextView tvErrorMsg;
    private Button retryButton;
    /**
     * Holds the last parsed settings; only the success listener assigns it.
     */
    private SettingsResponse settingsResponse;
    /**
     * Counts back presses that showed the exit toast; an odd value means the next back press
     * exits.
     */
    private int iExit = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.walpactivity_home);
        progressBar = findViewById(R.id.progress_bar);
        tvErrorMsg = findViewById(R.id.error_message);
        retryButton = findViewById(R.id.error_button_retry);
        // Until this request succeeds only the progress bar and error views are in use, so drawer
        // and pager setup wait for the response.
        getSettings();
        retryButton.setOnClickListener(this);
    }

    private void setupNavigation() {
        setupDrawer();
        setupPager();
    }

    private void getSettings() {
        Request<String> request = new StringRequest(Request.Method.GET, VolleySingleton.SETTINGS_URL, listener, this);
        // Marks any cached response for this request as fully expired, so the queue fetches fresh
        // settings instead of answering from cache.
        VolleySingleton.getInstance(this).getCache().invalidate(request.getCacheKey(), true);
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    private Response.Listener<String> listener = new Response.Listener<String>() {
        public void onResponse(String response) {
            progressBar.setVisibility(View.GONE);
            // If parsing or a later step throws, the failure is shown as a server error with the
            // retry button, and no drawer or pager is built.
            try {
                settingsResponse = GSON.fromJson(response, new TypeToken<SettingsResponse>() {
                }.getType());
                // The limits are stored before setupNavigation because that call is what creates
                // the fragments.
                VolleySingleton.CATEGORIES_LIMIT = settingsResponse.getCategory_limit();
                VolleySingleton.CATEGORIES_WALLPAPERS_LIMIT = settingsResponse.getWallpaper_limit();
                VolleySingleton.RECENT_WALLPAPERS_LIMIT = settingsResponse.getRecent_limit();
                VolleySingleton.TRENDING_WALLPAPERS_LIMIT = settingsResponse.getTrend_limit();
                setupNavigation();
            } catch (Exception e) {
                onErrorResponse(new ParseError(e));
            }
        }
    };


    /**
     * Both branches show the retry button. The message depends on whether a network is connected,
     * which separates a server problem from a missing connection.
     */
    public void onErrorResponse(VolleyError volleyError) {
        progressBar.setVisibility(View.GONE);
        if (volleyError != null) {
            volleyError.printStackTrace();
        }
        if (isNetworkAvailable()) {
            retryButton.setVisibility(View.VISIBLE);
            tvErrorMsg.setText(getString(R.string.server_down));
            Toast.makeText(this, R.string.server_downT, Toast.LENGTH_SHORT).show();
            return;
        }
        retryButton.setVisibility(View.VISIBLE);
        tvErrorMsg.setText(getString(R.string.message_error_connection));
        Toast.makeText(this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, so this returns
        // false then instead of throwing.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Sends the same settings request as getSettings, with a retry policy set on the request
     * object: 20000 ms initial timeout, one retry, backoff multiplier 1.0.
     */
    private void retry() {
        Request<String> request = new StringRequest(Request.Method.GET, VolleySingleton.SETTINGS_URL, listener, this);
        VolleySingleton.getInstance(this).getCache().invalidate(request.getCacheKey(), true);
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.error_button_retry:
                // Resends only when a network is connected; otherwise the retry button stays
                // visible and a toast explains why.
                if (isNetworkAvailable()) {
                    retryButton.setVisibility(View.GONE);
                    tvErrorMsg.setText("");
                    progressBar.setVisibility(View.VISIBLE);
                    retry();
                    return;
                }
                Toast.makeText(this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
                return;
            default:
                return;
        }
    }

    private void setupDrawer() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Syncs the hamburger icon with the drawer's current open state before it is tinted white.
        toggle.syncState();
        toggle.getDrawerArrowDrawable().setColor(getResources().getColor(R.color.white));
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list keeps the menu icons in their own colours. Home is then marked checked,
        // which onNavigationItemSelected reads to decide whether Home should act.
        navigationView.setItemIconTintList(null);
        navigationView.getMenu().findItem(R.id.home).setChecked(true);
        navigationView.getHeaderView(0);
    }

    private void setupPager() {
        pager = findViewById(R.id.pager);
        TabLayout tabLayout = findViewById(R.id.tab);
        // The titles drive FragAdapter. The tabs below are added in the same order, so tab index
        // 0, 1 and 2 match the Recent, Categories and Trending pages.
        ArrayList<String> tabs = new ArrayList<String>();
        tabs.add("Recent");
        tabs.add("Categories");
        tabs.add("Trending");

        TabLayout.Tab recent = tabLayout.newTab();
        recent.setIcon(R.drawable.ic_chrome);
        tabLayout.addTab(recent);

        TabLayout.Tab category = tabLayout.newTab();
        category.setIcon(R.drawable.ic_home);
        tabLayout.addTab(category);

        TabLayout.Tab trending = tabLayout.newTab();
        trending.setIcon(R.drawable.ic_whatshot);
        tabLayout.addTab(trending);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        pager.setAdapter(new FragAdapter(getSupportFragmentManager(), tabs));
        // With only three pages, a limit of 3 keeps every fragment alive while swiping.
        pager.setOffscreenPageLimit(3);

        // This listener moves the pager when a tab is picked, and the page-change listener added
        // below moves the tab highlight on swipe, so the two stay in step both ways.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Opens on index 1, the Categories page; set after the listeners so its tab is highlighted.
        pager.setCurrentItem(1);
    }


    private class FragAdapter extends FragmentStatePagerAdapter {

        private ArrayList<String> tabs;

        FragAdapter(FragmentManager fm, ArrayList<String> tabs) {
            super(fm);
            this.tabs = tabs;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            for (int i = 0; i < tabs.size(); i++) {
                if (tabs.get(position).contains("Categories")) {
                    fragment = new WalpCategoriesFragment();
                } else if (tabs.get(position).contains("Trending")) {
                    fragment = new WalpTrendingFragment().newInstance(tabs.get(position), 2);
                } else {
                    fragment = new WalpRecentFragment().newInstance(tabs.get(position), 1);
                }
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Sets the static flag on every resume; nothing in this class clears it.
        WalpAppController.isRunning = true;

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The drawer only exists once the settings have loaded
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }
        // Example: the first press with iExit 0 shows the toast and makes it 1, and the next press
        // sees an odd count and exits. The counter is never reset, so after the first toast every
        // later back press exits at once.
        if (iExit % 2 != 0) {
            super.onBackPressed();
            finish();
            return;
        }
        iExit++;
        Toast.makeText(this, "Tap again to exit.", Toast.LENGTH_SHORT).show();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.walpmenu_sample, menu);
        return super.onCreateOptionsMenu(menu);
    }


    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.settings:
                WalpSettingActivity.start(this);
                break;
        }
        // After the settings screen is started, the item still falls through to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.home) {
            // Acts only when Home is not checked, calling onBackPressed, which may close the
            // drawer, show the exit toast or exit.
            if (!((NavigationView) findViewById(R.id.nav_view)).getMenu().findItem(R.id.home).isChecked()) {
                onBackPressed();
            }
        } else if (id == R.id.fav) {
            WalpFavouritesActivity.start(this);
            // Making the item uncheckable keeps it from being shown as the selected entry when the
            // drawer is opened again.
            item.setCheckable(false);
        } else if (id == R.id.downloads) {
            Intent intent = new Intent(this, WalpDownloadActivity.class);
            startActivity(intent);
            item.setCheckable(false);
        } else if (id == R.id.share) {
            Utils.shareApp(this, getString(R.string.app_name));
        } else if (id == R.id.privacy) {
            Utils.showPrivacy(this);
        }
        ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        // The drawer is closed for every item just before this line. Returning true lets the
        // navigation view mark a checkable item as selected.
        return true;
    }

}
