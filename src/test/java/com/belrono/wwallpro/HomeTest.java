/*
 * Robolectric tests of the home screen. Starting it loads limits from the server into static
 * VolleySingleton fields before the tab pager is filled. A settings request that fails or cannot
 * be parsed shows an error panel whose retry button sends it again. The options menu, back key and
 * navigation drawer each start the expected screen or intent. The server switch is shared across
 * tests, and the @After hook turns it back on.
 */
package com.belrono.wwallpro;

import static com.belrono.wwallpro.AppTestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.belrono.wwallpro.walpactivities.WalpDownloadActivity;
import com.belrono.wwallpro.walpactivities.WalpFavouritesActivity;
import com.belrono.wwallpro.walpactivities.WalpHomeActivity;
import com.belrono.wwallpro.walpactivities.WalpSettingActivity;
import com.belrono.wwallpro.walpmodel.VolleySingleton;
import com.belrono.wwallpro.walputil.Utils;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * The fixed screen qualifiers give every test the same phone-sized resources, so view lookups
 * resolve against one layout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTest {

    @After
    public void serverBack() {
        // This runs even after a failed assertion, so a test that left the server down cannot make
        // later tests see errors.
        AppTestSupport.serverDown(false);
    }

    @Test
    public void homeStoresTheServerLimitsThenShowsTabsOnCategories() {
        WalpHomeActivity home = AppTestSupport.startHome();
        // These four values come from the settings answer. Seeing them set proves the request
        // finished before the tabs were checked.
        assertEquals(3, VolleySingleton.CATEGORIES_LIMIT);
        assertEquals(6, VolleySingleton.CATEGORIES_WALLPAPERS_LIMIT);
        assertEquals(15, VolleySingleton.RECENT_WALLPAPERS_LIMIT);
        assertEquals(15, VolleySingleton.TRENDING_WALLPAPERS_LIMIT);
        ViewPager pager = home.findViewById(R.id.pager);
        TabLayout tabs = home.findViewById(R.id.tab);
        // The pager opens on index 1 rather than 0, and the tab strip matches it. Selecting tab 0
        // must then move the pager as well.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, tabs.getSelectedTabPosition());
        tabs.getTabAt(0).select();
        assertEquals(0, pager.getCurrentItem());

        // A RoboMenuItem carrying only the settings id is enough to drive the handler. Robolectric
        // records the start instead of running it, so the test reads the next started intent.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        assertEquals(WalpSettingActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The first back press only warns with a toast and keeps the activity alive. The second
        // press, right after, finishes it.
        home.onBackPressed();
        assertEquals("Tap again to exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    /** Starts the home screen and waits for its retry button beside the given message. */
    private static WalpHomeActivity homeWithTheError(int message) {
        // setup() runs the whole create, start and resume cycle, so the settings request is
        // already sent. The retry button appears only after it fails, hence the wait.
        WalpHomeActivity home = Robolectric.buildActivity(WalpHomeActivity.class).setup().get();
        AppTestSupport.waitUntil("the retry button", () -> shown(home.findViewById(R.id.error_button_retry)));
        // The message text tells which failure path ran: server_down for a bad answer,
        // message_error_connection when no network is reported.
        assertEquals(home.getString(message), ((TextView) home.findViewById(R.id.error_message)).getText().toString());
        return home;
    }

    @Test
    public void failedSettingsShowTheErrorAndRetrySendsThemAgain() {
        // With the server down the settings request fails. The server is brought back before the
        // click so that the retry can succeed.
        AppTestSupport.serverDown(true);
        WalpHomeActivity home = homeWithTheError(R.string.server_down);
        Button retry = home.findViewById(R.id.error_button_retry);

        AppTestSupport.serverDown(false);
        retry.performClick();
        // The button hides as soon as it is clicked, before any answer arrives.
        assertFalse(shown(retry));
        // Success is awaited through both the stored limit and the pager getting an adapter.
        AppTestSupport.waitUntil("the settings", () -> VolleySingleton.RECENT_WALLPAPERS_LIMIT == 15
                && ((ViewPager) home.findViewById(R.id.pager)).getAdapter() != null);
    }

    @Test
    public void unreadableSettingsShowTheErrorAndRetry() {
        // The answer is cut off mid-JSON, so the request itself succeeds but its body cannot be
        // parsed. The same server_down message is expected.
        AppTestSupport.serverAnswers("action=settings", "{\"category_limit\":");
        homeWithTheError(R.string.server_down);
    }

    @Test
    public void failedSettingsWithoutNetworkSayThereIsNoConnection() {
        AppTestSupport.serverDown(true);
        // When no network is reported as well, the message becomes the connection error.
        AppTestSupport.network(false);
        Button retry = homeWithTheError(R.string.message_error_connection).findViewById(R.id.error_button_retry);
        retry.performClick();
        // The panel and its button stay visible because no request is sent.
        assertTrue("no network: nothing is sent", shown(retry));
    }

    @Test
    public void drawerOpensFavouritesDownloadsShareAndPrivacy() {
        WalpHomeActivity home = AppTestSupport.startHome();
        // Drawer entries are triggered through the menu directly, without opening the drawer.
        Menu menu = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();

        menu.performIdentifierAction(R.id.fav, 0);
        assertEquals(WalpFavouritesActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        menu.performIdentifierAction(R.id.downloads, 0);
        assertEquals(WalpDownloadActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // Share wraps a send intent in a chooser. The inner text must end with the app's store id
        // query.
        menu.performIdentifierAction(R.id.share, 0);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.belrono.wwallpro"));

        menu.performIdentifierAction(R.id.privacy, 0);
        Intent privacy = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // The privacy entry opens the Utils.Privacy address with a VIEW intent.
        assertEquals(Uri.parse(Utils.Privacy), privacy.getData());
    }
}
