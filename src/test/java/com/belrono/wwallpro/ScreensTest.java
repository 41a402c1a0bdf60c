/*
 * Robolectric tests of the favourites, downloads and settings screens. Favourites are made by
 * pressing the picture screen's favourite button once per page, and downloads by writing small
 * files into the album folder that StorageHelper names. The screens are then started and driven
 * through row views, confirmation dialogs and preference click listeners. Each test checks what
 * leaves the screen: the next started intent and its extras, files on disk, adapter item counts,
 * shown messages and toasts.
 */
package com.belrono.wwallpro;

import static com.belrono.wwallpro.AppTestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belrono.wwallpro.walpactivities.WalpDownloadActivity;
import com.belrono.wwallpro.walpactivities.WalpFavouritesActivity;
import com.belrono.wwallpro.walpactivities.WalpPictureActivity;
import com.belrono.wwallpro.walpactivities.WalpSettingActivity;
import com.belrono.wwallpro.walpmodel.entities.Preview;
import com.belrono.wwallpro.walputil.StorageHelper;
import com.belrono.wwallpro.walputil.Utils;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/**
 * The tests take rows by adapter position, which needs a laid-out screen; the qualifiers fix it at
 * 360 by 640 dp, extra-high density, for every test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreensTest {
    /**
     * Base of the preview URLs built by favourite(). Picture 12 becomes this base plus 12.jpg, and
     * the favourites screen later passes that last segment, "12.jpg", as the picture ID (see the
     * first test).
     */
    private static final String IMAGES = "https://wallpapers.example/images/pic_v/";

    @Before
    public void storage() {
        // Reports external storage as mounted before each test, so storage checks in the screens
        // see it as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private static <T extends Activity> T start(Class<T> type) {
        // setup() takes the screen through create, start and resume; the idle that follows lets
        // work the screen posted run before the caller looks at its views.
        T activity = Robolectric.buildActivity(type).setup().get();
        AppTestSupport.idle(50);
        return activity;
    }

    /** Favourites the given pictures one after another on the picture screen. */
    private static void favourite(int... ids) throws Exception {
        // Each preview gets empty tags and a 180 by 320 size; the array reaches the picture screen
        // as JSON in the PREVIEWS extra, in the order of the ids.
        Preview[] previews = new Preview[ids.length];
        for (int i = 0; i < ids.length; i++) previews[i] = new Preview(ids[i], IMAGES + ids[i] + ".jpg", "", 180, 320);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WalpPictureActivity.class)
                .putExtra(WalpPictureActivity.PREVIEWS, new Gson().toJson(previews));
        WalpPictureActivity picture = AppTestSupport.launch(intent);
        ViewPager pager = picture.findViewById(R.id.view_pager);
        for (int i = 0; i < ids.length; i++) {
            // The button acts on the page shown, so the pager moves to page i before each click.
            pager.setCurrentItem(i);
            picture.findViewById(R.id.favourite_button).performClick();
            // A short pause keeps consecutive favourites apart in time; the first test expects
            // newest first, so 38, 12, 40 must come back as 40, 12, 38.
            Thread.sleep(5);
        }
    }

    @Test
    public void favouritesShowNewestFirstAndOpenThePictureScreenOverThem() throws Exception {
        // Favourited in the order 38, 12, 40, so the grid must list 40, 12, 38.
        favourite(38, 12, 40);
        WalpFavouritesActivity screen = start(WalpFavouritesActivity.class);
        RecyclerView grid = screen.findViewById(R.id.recycler_view);
        assertEquals(3, grid.getAdapter().getItemCount());
        ImageView thumbnail = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_view);
        // Waits until row 0 has its thumbnail drawable before tapping row 1.
        AppTestSupport.waitUntil("the thumbnail", () -> thumbnail.getDrawable() != null);

        // Row 1 holds picture 12: the intent must carry its file name as ID, position 1, and the
        // whole list in the grid's newest-first order.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent picture = shadowOf(screen).getNextStartedActivity();
        assertEquals("12.jpg", picture.getStringExtra(WalpPictureActivity.ID));
        assertEquals(1, picture.getIntExtra(WalpPictureActivity.CURRENT_POSITION, -1));
        Preview[] previews = new Gson().fromJson(picture.getStringExtra(WalpPictureActivity.PREVIEWS), Preview[].class);
        assertEquals(40, previews[0].getId());
        assertEquals(12, previews[1].getId());
        assertEquals(38, previews[2].getId());
    }

    @Test
    public void aTapOnAFavouriteBeingReboundDoesNothing() throws Exception {
        favourite(38);
        ActivityController<WalpFavouritesActivity> screen = Robolectric.buildActivity(WalpFavouritesActivity.class).setup();
        AppTestSupport.idle(50);
        // The row view is taken before the pause and resume below; the tap afterwards goes to this
        // earlier view and must start nothing.
        View row = ((RecyclerView) screen.get().findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0).itemView;
        screen.pause().resume();
        row.performClick();
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    @Test
    public void withoutFavouritesTheScreenSaysSo() {
        WalpFavouritesActivity screen = start(WalpFavouritesActivity.class);
        assertEquals(screen.getString(R.string.message_favourites_empty),
                ((TextView) screen.findViewById(R.id.message)).getText().toString());
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    private static File album(String name) throws Exception {
        // The three bytes only make the file exist; the tests check names, intents and existence,
        // never content.
        File file = new File(StorageHelper.getAlbum(RuntimeEnvironment.getApplication(), "Wallpapers"), name);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        return file;
    }

    @Test
    public void downloadsListTheAlbumOpenAndShareAFileAndDeleteIt() throws Exception {
        // Granting storage first lets the screen list the album at once, unlike the permission
        // test below.
        AppTestSupport.allowStorage();
        File first = album("orsrc38.jpg");
        File second = album("pic_v12.jpg");
        WalpDownloadActivity screen = start(WalpDownloadActivity.class);
        RecyclerView grid = screen.findViewById(R.id.recyclerView);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertFalse(shown(screen.findViewById(R.id.message)));
        View row = grid.findViewHolderForAdapterPosition(0).itemView;
        // The order of the two files is not asserted, so the name shown in row 0 decides which
        // file the intents and the delete concern.
        String name = ((TextView) row.findViewById(R.id.content)).getText().toString();

        row.findViewById(R.id.image).performClick();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Opening goes through the app's FileProvider authority, under its external path, with row
        // 0's file name and the JPEG type.
        assertEquals(Uri.parse("content://com.belrono.wwallpro.fileprovider/external/Wallpapers/" + name), view.getData());
        assertEquals("image/jpeg", view.getType());

        row.findViewById(R.id.shareID).performClick();
        // Sharing starts a chooser; the ACTION_SEND it wraps sits in its EXTRA_INTENT and must
        // stream the same content URI as the view intent.
        Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(view.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // Delete asks first; the positive button of the latest dialog confirms it.
        row.findViewById(R.id.deleteID).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(50);
        // Only row 0's file is gone: the grid drops to one item, the screen stays open and the
        // other file survives.
        assertFalse(new File(first.getParent(), name).exists());
        assertEquals(1, grid.getAdapter().getItemCount());
        assertFalse(screen.isFinishing());
        assertTrue(first.exists() || second.exists());
    }

    @Test
    public void deletingTheLastDownloadClosesTheScreen() throws Exception {
        AppTestSupport.allowStorage();
        File only = album("orsrc38.jpg");
        WalpDownloadActivity screen = start(WalpDownloadActivity.class);
        RecyclerView grid = screen.findViewById(R.id.recyclerView);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deleteID).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button leaves the file in place; the second attempt confirms, and removing
        // the last file finishes the screen.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTestSupport.idle(50);
        assertTrue("cancel keeps it", only.exists());

        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deleteID).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTestSupport.idle(50);
        assertFalse(only.exists());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void withoutPermissionDownloadsAskForItAndListTheAlbumOnceGranted() throws Exception {
        album("orsrc38.jpg");
        WalpDownloadActivity screen = start(WalpDownloadActivity.class);
        // The file already exists, but without storage permission the screen asks with request
        // code 1001 and shows its message instead of the list.
        assertEquals(1001, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertTrue(shown(screen.findViewById(R.id.message)));

        AppTestSupport.allowStorage();
        // The grant is handed to the screen with the same code 1001; it then lists the one file
        // and hides the message.
        screen.onRequestPermissionsResult(1001, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertFalse(shown(screen.findViewById(R.id.message)));
    }

    private static void click(PreferenceFragment settings, String key) {
        Preference preference = settings.findPreference(key);
        // Calls the preference's own click listener as a tap would; a preference without one gives
        // null here and fails the test.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void settingsShowTheAlbumAndOpenPolicyShareCacheAndStorage() {
        WalpSettingActivity screen = start(WalpSettingActivity.class);
        PreferenceFragment settings = (PreferenceFragment) screen.getFragmentManager()
                .findFragmentByTag(WalpSettingActivity.FRAGMENT_TAG_SETTING);
        String album = StorageHelper.getAlbum(screen, "Wallpapers").getAbsolutePath();
        // The Storage preference's summary is the album folder's absolute path.
        assertEquals(album, settings.findPreference("Pref.Key.Storage").getSummary().toString());

        click(settings, "Pref.Key.Privacy");
        // Privacy opens the Utils.Privacy address; Recommend starts a share chooser.
        assertEquals(Uri.parse(Utils.Privacy), shadowOf(screen).getNextStartedActivity().getData());
        click(settings, "Pref.Key.Recommend");
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivity().getAction());

        // A 4 by 4 bitmap cached as 38.jpg: the first Cache click deletes it without a toast, the
        // second finds nothing cached and shows message_cache_not_available.
        StorageHelper.saveBitmapCache(screen, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "38.jpg");
        click(settings, "Pref.Key.Cache");
        assertFalse(StorageHelper.getCacheImage(screen, "38.jpg").exists());
        assertNull(ShadowToast.getLatestToast());
        click(settings, "Pref.Key.Cache");
        assertEquals(screen.getString(R.string.message_cache_not_available), ShadowToast.getTextOfLatestToast());

        click(settings, "Pref.Key.Storage");
        // With no app for a resource/folder view of the album the Storage click starts nothing;
        // once a viewer is registered for that exact intent, the same click opens the album path.
        assertNull("no folder viewer", shadowOf(screen).getNextStartedActivity());
        Intent folder = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(album), "resource/folder");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "files.viewer";
        viewer.activityInfo.name = "files.viewer.Folder";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(folder, viewer);
        click(settings, "Pref.Key.Storage");
        assertEquals(Uri.parse(album), shadowOf(screen).getNextStartedActivity().getData());
    }
}
