/*
 * Checks browsing against the server through AppTestSupport. The helpers are startHome or
 * homeController, which wait for the three home tabs; loaded, which waits for a list to reach a
 * count; recordRequests, which lists the URLs queued from then on; and serverAnswers, serverDown
 * and network, which change what the server and the phone do. Most tests scroll a grid to load
 * more pages, tap a row, and decode the started intent's JSON extras with Gson to see which items
 * were passed on. serverBack runs after each test so that a proxy set to take the server down does
 * not carry over to the next test.
 */
package com.belrono.wwallpro;

import static com.belrono.wwallpro.AppTestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrono.wwallpro.walpactivities.WalpHomeActivity;
import com.belrono.wwallpro.walpactivities.WalpPictureActivity;
import com.belrono.wwallpro.walpactivities.WallpapersActivity;
import com.belrono.wwallpro.walpfragments.WalpCategoriesFragment;
import com.belrono.wwallpro.walpfragments.WalpRecentFragment;
import com.belrono.wwallpro.walpfragments.WalpTrendingFragment;
import com.belrono.wwallpro.walpmodel.VolleySingleton;
import com.belrono.wwallpro.walpmodel.entities.Category;
import com.belrono.wwallpro.walpmodel.entities.Preview;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The qualifiers fix the screen at 360 by 640 dp, which decides how many rows fit and so when a
 * scroll reaches the end of the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowseTest {

    /**
     * The proxy settings are JVM-wide system properties, so they must be cleared here or later
     * tests would also find the server down.
     */
    @After
    public void serverBack() {
        AppTestSupport.serverDown(false);
    }

    private static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.recycler_grid);
    }

    /**
     * Waits until there are at least count items. waitUntil fails the test after 20 s.
     */
    private static RecyclerView loaded(View root, int count) {
        RecyclerView list = root.findViewById(R.id.recycler_grid);
        AppTestSupport.waitUntil(count + " items", () -> list.getAdapter().getItemCount() >= count);
        return list;
    }

    /**
     * PREVIEWS holds a JSON array of Preview objects.
     */
    private static Preview[] previewsOf(Intent picture) {
        return new Gson().fromJson(picture.getStringExtra(WalpPictureActivity.PREVIEWS), Preview[].class);
    }

    @Test
    public void recentTabPagesNewestFirstUntilTheServerCount() {
        WalpHomeActivity home = AppTestSupport.startHome();
        RecyclerView grid = loaded(AppTestSupport.fragment(home, WalpRecentFragment.class).getView(), 15);
        // Recording starts after page one, so only the later page loads are listed.
        List<String> requests = AppTestSupport.recordRequests();
        while (grid.getAdapter().getItemCount() < 40) AppTestSupport.scrollToEnd(grid);
        // One more scroll and 500 ms of idling give the app the chance to ask for a page 4 it must
        // not request.
        AppTestSupport.scrollToEnd(grid);
        AppTestSupport.idle(500);
        assertEquals(40, grid.getAdapter().getItemCount());
        assertTrue("no page past the server's count: " + requests, requests.stream().noneMatch(u -> u.contains("page=4")));

        AppTestSupport.scrollTo(grid, 0);
        // Waits until Picasso has put the first thumbnail in place before tapping.
        ImageView first = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_view);
        AppTestSupport.waitUntil("the first thumbnail", () -> first.getDrawable() != null);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent picture = shadowOf(home).getNextStartedActivity();
        assertEquals(WalpPictureActivity.class.getName(), picture.getComponent().getClassName());
        // Newest first: the first row is 40.jpg, and the picture screen receives all 40 loaded
        // items.
        assertEquals("40.jpg", picture.getStringExtra(WalpPictureActivity.ID));
        assertEquals(40, previewsOf(picture).length);
    }

    @Test
    public void trendingTabShowsTheMostDownloadedFirst() {
        WalpHomeActivity home = AppTestSupport.startHome();
        RecyclerView grid = loaded(AppTestSupport.fragment(home, WalpTrendingFragment.class).getView(), 15);
        // Taps the second row. The previews start with ids 9 and 20, and the current position
        // passed on is 1.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent picture = shadowOf(home).getNextStartedActivity();
        Preview[] previews = previewsOf(picture);
        assertEquals(9, previews[0].getId());
        assertEquals(20, previews[1].getId());
        assertEquals(1, picture.getIntExtra(WalpPictureActivity.CURRENT_POSITION, -1));
        assertTrue(previews[1].getUrl().endsWith("/pic_v/20.jpg"));
    }

    @Test
    public void refreshStartsAgainAtPageOne() {
        WalpHomeActivity home = AppTestSupport.startHome();
        WalpRecentFragment recent = AppTestSupport.fragment(home, WalpRecentFragment.class);
        RecyclerView grid = loaded(recent.getView(), 30);
        List<String> requests = AppTestSupport.recordRequests();
        // Called directly, so the request is queued and the list is cleared before the next
        // assertion runs.
        recent.onRefresh();
        // page=1 must either be followed by & or end the URL. A URL with page=12 passes a plain
        // contains("page=1") but fails both of these checks.
        assertTrue(requests.get(0), requests.get(0).contains("page=1&") || requests.get(0).endsWith("page=1"));
        assertEquals(0, grid.getAdapter().getItemCount());
        AppTestSupport.waitUntil("page one again", () -> grid.getAdapter().getItemCount() >= 15);
        // Once page one has arrived, the pull-to-refresh spinner must have stopped.
        assertFalse(((SwipeRefreshLayout) recent.getView().findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void aRecreatedTrendingViewStartsAgainAtPageOne() {
        WalpHomeActivity home = AppTestSupport.startHome();
        WalpTrendingFragment trending = AppTestSupport.fragment(home, WalpTrendingFragment.class);
        RecyclerView grid = loaded(trending.getView(), 15);
        while (grid.getAdapter().getItemCount() < 30) AppTestSupport.scrollToEnd(grid);
        // commitNow detaches and reattaches at once, destroying the fragment's view and building a
        // new RecyclerView.
        home.getSupportFragmentManager().beginTransaction().detach(trending).commitNow();
        home.getSupportFragmentManager().beginTransaction().attach(trending).commitNow();
        // The new view loads page one again, so its first row is once more id 9 rather than
        // something later.
        RecyclerView again = loaded(trending.getView(), 15);
        AppTestSupport.scrollTo(again, 0);
        again.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(9, previewsOf(shadowOf(home).getNextStartedActivity())[0].getId());
    }

    @Test
    public void firstPagesThatCannotBeReadShowTheError() {
        // Every previews request gets cut-off JSON. This is set before startHome so that the first
        // pages of both tabs already receive it.
        AppTestSupport.serverAnswers("action=previews", "{\"count\":40,\"previews\":[");
        WalpHomeActivity home = AppTestSupport.startHome();
        for (Fragment tab : new Fragment[]{AppTestSupport.fragment(home, WalpRecentFragment.class),
                AppTestSupport.fragment(home, WalpTrendingFragment.class)}) {
            View root = tab.getView();
            AppTestSupport.waitUntil("the error layout", () -> shown(root.findViewById(R.id.layout_error_connection)));
            assertFalse(shown(root.findViewById(R.id.loader_container)));
            assertEquals(home.getString(R.string.server_down),
                    ((TextView) root.findViewById(R.id.error_message)).getText().toString());
        }
    }

    @Test
    public void resumedPageLoadsThatCannotBeReadShowTheError() {
        // With a null body, page 2 up to page 9 fail with a ServerError. find also matches page=2
        // inside page=20, while page=1 reaches the server.
        AppTestSupport.serverAnswers("page=[2-9]", null);
        ActivityController<WalpHomeActivity> home = AppTestSupport.homeController();
        // The category screen is an activity, so its decor view serves as the root searched below.
        ActivityController<WallpapersActivity> category = openCategory(3, "Nature");
        View[] screens = {AppTestSupport.fragment(home.get(), WalpRecentFragment.class).getView(),
                AppTestSupport.fragment(home.get(), WalpCategoriesFragment.class).getView(),
                AppTestSupport.fragment(home.get(), WalpTrendingFragment.class).getView(),
                category.get().getWindow().getDecorView()};
        for (View root : screens) {
            // The first page loads, and scrolling to the end asks for page 2, which fails.
            AppTestSupport.scrollToEnd(loaded(root, 3));
            AppTestSupport.waitUntil("the failed next page", () -> shown(root.findViewById(R.id.layout_error_connection)));
        }

        // The failed pages are now answered with cut-off JSON, so a retry gets a body that cannot
        // be read.
        AppTestSupport.serverAnswers("page=[2-9]", "{\"count\":40,");
        List<String> requests = AppTestSupport.recordRequests();
        home.pause();
        category.pause();
        // Each screen asks again for its failed page on resume.
        home.resume();
        category.resume();
        for (View root : screens) {
            AppTestSupport.waitUntil("the unreadable page", () -> !shown(root.findViewById(R.id.loader_container)));
            assertTrue(shown(root.findViewById(R.id.layout_error_connection)));
        }
        // Exactly one new request per screen, four in all, which shows that no page is asked for
        // twice.
        assertEquals("each page is asked for again: " + requests, 4, requests.size());
    }

    @Test
    @Config(qualifiers = "w360dp-h360dp-xhdpi")
    public void aRefreshAfterACutOffPageLoadDoesNotRepeatIt() {
        ActivityController<WalpHomeActivity> home = AppTestSupport.homeController();
        View root = AppTestSupport.fragment(home.get(), WalpRecentFragment.class).getView();
        RecyclerView grid = loaded(root, 15);
        // Scrolled to the end while offline: the next page's load is cut off and left to onResume.
        AppTestSupport.network(false);
        AppTestSupport.scrollToEnd(grid);
        AppTestSupport.network(true);
        // Retry reloads from page one, so the count settles at exactly 15.
        root.findViewById(R.id.error_button_retry).performClick();
        AppTestSupport.waitUntil("page one again", () -> grid.getAdapter().getItemCount() == 15);
        home.pause().resume();
        AppTestSupport.idle(500);
        // After pause and resume the page load that was cut off is not sent again, so the count
        // stays at 15.
        assertEquals(15, grid.getAdapter().getItemCount());
    }

    @Test
    public void errorLayoutFollowsConnectivityAndRetryLoadsAgain() {
        WalpHomeActivity home = AppTestSupport.startHome();
        WalpTrendingFragment trending = AppTestSupport.fragment(home, WalpTrendingFragment.class);
        View root = trending.getView();
        loaded(root, 15);
        View error = root.findViewById(R.id.layout_error_connection);
        TextView message = root.findViewById(R.id.error_message);

        // The server is unreachable but the network is on, so the message shown is server_down.
        AppTestSupport.serverDown(true);
        trending.onRefresh();
        AppTestSupport.waitUntil("the error layout", () -> shown(error));
        assertEquals(home.getString(R.string.server_down), message.getText().toString());

        AppTestSupport.network(false);
        // With no network the message changes immediately, without waiting for a response.
        trending.onRefresh();
        assertEquals(home.getString(R.string.message_error_connection), message.getText().toString());
        // Retrying while offline keeps the error layout shown.
        root.findViewById(R.id.error_button_retry).performClick();
        assertTrue(shown(error));

        AppTestSupport.serverDown(false);
        AppTestSupport.network(true);
        // With the server and network back, retry hides the error at once and page one loads
        // again.
        root.findViewById(R.id.error_button_retry).performClick();
        assertFalse(shown(error));
        loaded(root, 15);
    }

    @Test
    public void categoriesTabPagesTheListAndATapOpensThatCategory() {
        WalpHomeActivity home = AppTestSupport.startHome();
        View root = AppTestSupport.fragment(home, WalpCategoriesFragment.class).getView();
        RecyclerView list = loaded(root, 3);
        // The first page holds 3 categories; scrolling to the end loads the second page, bringing
        // the total to 5.
        AppTestSupport.scrollToEnd(list);
        AppTestSupport.waitUntil("the second page", () -> list.getAdapter().getItemCount() == 5);

        AppTestSupport.scrollTo(list, 0);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Nature", ((TextView) row.findViewById(R.id.category_name)).getText().toString());
        ImageView picture = row.findViewById(R.id.image_view);
        AppTestSupport.waitUntil("the category picture", () -> picture.getDrawable() != null);
        row.performClick();
        // The CATEGORY extra is the row's Category as JSON, so id 3 and Nature must come back out
        // of it.
        Intent wallpapers = shadowOf(home).getNextStartedActivity();
        assertEquals(WallpapersActivity.class.getName(), wallpapers.getComponent().getClassName());
        Category category = new Gson().fromJson(wallpapers.getStringExtra(WallpapersActivity.CATEGORY), Category.class);
        assertEquals(3, category.getId());
        assertEquals("Nature", category.getName());
    }

    /**
     * Builds the same intent a category tap would. The empty url is irrelevant because the screen
     * is checked by its id and name.
     */
    private static ActivityController<WallpapersActivity> openCategory(int id, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallpapersActivity.class)
                .putExtra(WallpapersActivity.CATEGORY, new Gson().toJson(new Category(id, name, "")));
        return Robolectric.buildActivity(WallpapersActivity.class, intent).setup();
    }

    @Test
    public void categoryScreenShowsItsWallpapersPagedAndOpensThePicture() {
        // A page size of 6 means 6 items first and then the rest. Reaching 11 means category 3 has
        // 11 wallpapers, split 6 and 5.
        VolleySingleton.CATEGORIES_WALLPAPERS_LIMIT = 6;
        WallpapersActivity screen = openCategory(3, "Nature").get();
        assertEquals("Nature", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        RecyclerView grid = loaded(screen.getWindow().getDecorView(), 6);
        while (grid.getAdapter().getItemCount() < 11) AppTestSupport.scrollToEnd(grid);

        AppTestSupport.scrollTo(grid, 0);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent picture = shadowOf(screen).getNextStartedActivity();
        Preview[] previews = previewsOf(picture);
        // All 11 loaded items are passed on, with id 38 first.
        assertEquals(11, previews.length);
        assertEquals(38, previews[0].getId());
        assertNotNull(picture.getStringExtra(WalpPictureActivity.ID));

        View error = screen.findViewById(R.id.layout_error_connection);
        AppTestSupport.serverDown(true);
        // A failed refresh shows the error layout, and retrying once the server is back hides it
        // and loads the first 6 items again.
        screen.onRefresh();
        AppTestSupport.waitUntil("the error layout", () -> shown(error));
        AppTestSupport.serverDown(false);
        screen.findViewById(R.id.error_button_retry).performClick();
        assertFalse(shown(error));
        loaded(screen.getWindow().getDecorView(), 6);
    }

    @Test
    public void aFirstPageShorterThanTheLimitAsksForNoMore() {
        // With a limit of 10, the first page of category 5 holds only 9 items, which marks it as
        // the last page.
        VolleySingleton.CATEGORIES_WALLPAPERS_LIMIT = 10;
        WallpapersActivity screen = openCategory(5, "Space").get();
        RecyclerView grid = loaded(screen.getWindow().getDecorView(), 9);
        List<String> requests = AppTestSupport.recordRequests();
        // Scrolling to the end and idling 300 ms must queue no request at all.
        AppTestSupport.scrollToEnd(grid);
        AppTestSupport.idle(300);
        assertEquals(9, grid.getAdapter().getItemCount());
        assertTrue(requests.toString(), requests.isEmpty());
    }
}
