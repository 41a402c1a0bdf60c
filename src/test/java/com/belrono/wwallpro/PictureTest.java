/*
 * Robolectric tests of the full-screen picture viewer, started the way a grid starts it: a Gson
 * list of previews plus the index to show. Each test drives one of the download, set-as, share,
 * favourite or info buttons. It then checks what the app leaves behind: album or cache files,
 * started intents, dialogs, toasts and Realm rows. Network failures are shaped through
 * AppTestSupport and two small local proxies built here, one that cuts a transfer and one that
 * stalls. Both proxy tests reset the server state in a finally block.
 */
package com.belrono.wwallpro;

import static com.belrono.wwallpro.AppTestSupport.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.belrono.wwallpro.walpactivities.WalpPictureActivity;
import com.belrono.wwallpro.walpactivities.WallpapersActivity;
import com.belrono.wwallpro.walpfragments.WalpRecentFragment;
import com.belrono.wwallpro.walpmodel.RealmFavourite;
import com.belrono.wwallpro.walpmodel.entities.Category;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PictureTest {
    /**
     * Preview URLs are IMAGES + id + ".jpg". Saved copies appear as orsrc38.jpg after a download
     * and pic_v38.jpg after set-as, as the tests check.
     */
    private static final String IMAGES = "https://wallpapers.example/images/pic_v/";

    @Before
    public void storage() {
        // Every test starts with external storage reported as mounted, the state the album checks
        // below assume.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The picture screen as a grid opens it: on one preview, over all of them. */
    private static WalpPictureActivity open(int position, int... ids) {
        List<Preview> previews = new ArrayList<>();
        // Each preview is 180 by 320 and tagged "tag" + id. For open(1, 40, 39, 38) the list is
        // 40, 39, 38 and the shown URL ends in 39.jpg.
        for (int id : ids) previews.add(new Preview(id, IMAGES + id + ".jpg", "tag" + id, 180, 320));
        // A plain Activity acts as the caller. start() launches from it, and the test takes the
        // recorded intent from its shadow.
        Activity grid = Robolectric.buildActivity(Activity.class).setup().get();
        WalpPictureActivity.start(grid, previews.get(position).getUrl(), new Gson().toJson(previews), position);
        // The recorded intent is launched as a real picture activity, so its extras arrive as the
        // app would receive them.
        return AppTestSupport.launch(shadowOf(grid).getNextStartedActivity());
    }

    private static File album(String name) {
        return new File(StorageHelper.getAlbum(RuntimeEnvironment.getApplication(), "Wallpapers"), name);
    }

    /**
     * The Snackbar sits in the decor view rather than the content view, so the lookup starts
     * there. Null means no snackbar action is shown.
     */
    private static View snackbarAction(Activity activity) {
        return activity.getWindow().getDecorView().findViewById(R.id.snackbar_action);
    }

    @Test
    public void pagerOpensOnThePositionCachesThePictureAndTogglesTheControls() {
        // Position 1 of ids 40, 39, 38 puts id 39 on screen, so its cache file is 39.jpg.
        WalpPictureActivity picture = open(1, 40, 39, 38);
        ViewPager pager = picture.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        File cached = StorageHelper.getCacheImage(picture, "39.jpg");
        AppTestSupport.waitUntil("the cached picture", () -> cached.length() > 0);

        View image = pager.getChildAt(0).findViewById(R.id.image_view);
        View download = picture.findViewById(R.id.download_button);
        // A tap hides the controls, a second tap shows them again, and a long press hides them.
        image.performClick();
        assertFalse(shown(download));
        image.performClick();
        assertTrue(shown(download));
        image.performLongClick();
        assertFalse(shown(download));

        // Closing leaves the pager position, 1, in the static WalpRecentFragment.gotoPosition.
        picture.findViewById(R.id.close_button).performClick();
        assertTrue(picture.isFinishing());
        assertEquals(1, WalpRecentFragment.gotoPosition);
    }

    @Test
    public void downloadSavesToTheAlbumOffersToOpenItAndCountsIt() {
        AppTestSupport.allowStorage();
        WalpPictureActivity picture = open(0, 38);
        // Recording starts after open and before the click, so the download-count request must
        // come from the download.
        List<String> requests = AppTestSupport.recordRequests();
        picture.findViewById(R.id.download_button).performClick();
        // The progress dialog is captured at once, while the download runs. Its max later equals
        // the saved file's length, so it counts bytes.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        File saved = album("orsrc38.jpg");
        AppTestSupport.waitUntil("the download", () -> !progress.isShowing());
        assertTrue(saved.length() > 0);
        assertEquals(saved.length(), progress.getMax());
        // After saving, the app reports the download to the API with action=download and the
        // picture id.
        AppTestSupport.waitUntil("the download count", () -> requests.contains(
                "https://wallpapers.example/api.php?action=download&id=38"));

        // The snackbar action opens the saved file through the app's FileProvider under
        // external/Wallpapers.
        snackbarAction(picture).performClick();
        Intent view = shadowOf(picture).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.belrono.wwallpro.fileprovider/external/Wallpapers/orsrc38.jpg",
                view.getData().toString());
    }

    @Test
    public void withoutStoragePermissionItAsksAndDownloadsOnceGranted() {
        // Without storage permission, the download button asks with request code 1001 and writes
        // nothing.
        WalpPictureActivity picture = open(0, 38);
        picture.findViewById(R.id.download_button).performClick();
        assertEquals(1001, shadowOf(picture).getLastRequestedPermission().requestCode);
        assertFalse(album("orsrc38.jpg").exists());

        AppTestSupport.allowStorage();
        // Granting through the callback with that same code resumes the download without another
        // click.
        picture.onRequestPermissionsResult(1001, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppTestSupport.waitUntil("the download", () -> album("orsrc38.jpg").length() > 0);
    }

    @Test
    public void whenAndroidSaysSoThePermissionIsExplainedFirst() {
        // When Android asks for a rationale, the set button shows an explanation dialog instead of
        // requesting. Its neutral button then requests with code 1000, distinct from the
        // download's 1001.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        WalpPictureActivity picture = open(0, 38);
        picture.findViewById(R.id.set_button).performClick();
        assertNull(shadowOf(picture).getLastRequestedPermission());
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        explanation.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // A short idle lets the request that follows the dialog click happen before the check.
        AppTestSupport.idle(50);
        assertEquals(1000, shadowOf(picture).getLastRequestedPermission().requestCode);
    }

    @Test
    public void aPictureAlreadyInTheAlbumIsNotFetchedAgain() throws Exception {
        AppTestSupport.allowStorage();
        WalpPictureActivity picture = open(0, 38);
        View download = picture.findViewById(R.id.download_button);
        download.performClick();
        File saved = album("orsrc38.jpg");
        AppTestSupport.waitUntil("the download", () -> saved.length() > 0);
        // Waiting for the progress dialog to close keeps the second click from overlapping the
        // first download.
        AppTestSupport.waitUntil("the dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());

        // Overwriting the file with a marker makes any refetch visible, since a new download would
        // replace "kept".
        Files.write(saved.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        // After the reset, any dialog seen belongs to the second click.
        ShadowDialog.reset();
        download.performClick();
        AppTestSupport.idle(300);
        assertNull("no download started", ShadowDialog.getLatestDialog());
        assertEquals("kept", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // An existing file still gets the open-it snackbar, just without a progress dialog.
        assertNotNull(snackbarAction(picture));
    }

    @Test
    public void aFailedDownloadIsReported() {
        AppTestSupport.allowStorage();
        // Id 99 fails to load, as the spinner test below shows, so both the viewer's load and the
        // download fail.
        WalpPictureActivity picture = open(0, 99);
        // The missing picture says bad_connection on its own; that toast comes first, not after the download's.
        AppTestSupport.waitUntil("the picture's failure", () -> ShadowToast.shownToastCount() > 0);
        picture.findViewById(R.id.download_button).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        AppTestSupport.waitUntil("the failure", () -> !progress.isShowing());
        assertEquals(picture.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        // A failed download leaves neither a file nor a snackbar.
        assertFalse(album("orsrc99.jpg").exists());
        assertNull(snackbarAction(picture));
    }

    @Test
    public void aDownloadCutOffPartWayLeavesNoFileAndTheNextTapFetchesItWhole() throws Exception {
        AppTestSupport.allowStorage();
        WalpPictureActivity picture = open(0, 38);
        // The viewer's own load finishes first, so the proxy's single accepted connection serves
        // the download.
        AppTestSupport.waitUntil("the picture", () -> StorageHelper.getCacheImage(picture, "38.jpg").length() > 0);
        // A proxy that tunnels one connection to the server and hangs up after 16 KiB of its
        // answer: past the handshake and headers, part-way through the 33 KB image.
        ServerSocket cutting = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // This runs on its own thread because accept blocks until the app connects through the
        // proxy set below.
        new Thread(() -> {
            // try-with-resources closes the listener and both sockets once the copy loop ends,
            // which the app sees as a cut connection.
            try (cutting; Socket app = cutting.accept();
                 Socket server = new Socket(InetAddress.getLoopbackAddress(), 443)) {
                InputStream fromApp = app.getInputStream();
                // The CONNECT request is read byte by byte, and each byte is shifted into last so
                // it holds the four most recent bytes. The loop stops at CR LF CR LF, the blank
                // line ending the headers, or at end of stream.
                for (int last = 0, c; last != 0x0d0a0d0a && (c = fromApp.read()) >= 0; ) last = last << 8 | c;
                // The 200 reply makes the client treat the socket as a tunnel to the server on
                // port 443.
                app.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                // App-to-server bytes are copied on a second thread so this one can limit the
                // server-to-app direction. The IOException raised when the sockets close ends that
                // thread quietly.
                new Thread(() -> {
                    try {
                        fromApp.transferTo(server.getOutputStream());
                    } catch (IOException closed) {
                    }
                }).start();
                byte[] buffer = new byte[16384];
                InputStream fromServer = server.getInputStream();
                // Each read asks for at most buffer.length - sent bytes, so no more than 16384
                // bytes in total reach the app. It also stops early if the server ends the stream.
                for (int sent = 0, n; sent < buffer.length
                        && (n = fromServer.read(buffer, 0, buffer.length - sent)) > 0; sent += n) {
                    app.getOutputStream().write(buffer, 0, n);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }).start();
        // The app's traffic is routed through the cutting proxy. The finally block resets the
        // server state whether or not the assertions pass.
        AppTestSupport.proxy(cutting.getLocalPort());
        View download = picture.findViewById(R.id.download_button);
        File saved = album("orsrc38.jpg");
        try {
            download.performClick();
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            AppTestSupport.waitUntil("the broken download", () -> !progress.isShowing());
            assertEquals(picture.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
            // A cut-off transfer must not leave a partial file in the album.
            assertFalse(saved.exists());
        } finally {
            AppTestSupport.serverDown(false);
        }

        // Without the proxy, a second click must start a fresh download, and the file must reach
        // the full length the dialog reports.
        ShadowDialog.reset();
        download.performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertNotNull("a new download started", progress);
        AppTestSupport.waitUntil("the download", () -> !progress.isShowing());
        assertEquals(progress.getMax(), saved.length());
    }

    @Test
    public void setAsWallpaperHandsTheScreenSizedPictureToTheChooser() {
        AppTestSupport.allowStorage();
        WalpPictureActivity picture = open(0, 38);
        // Set-as saves pic_v38.jpg in the album and hands it to an ATTACH_DATA intent inside a
        // chooser titled Set As.
        picture.findViewById(R.id.set_button).performClick();
        // The chooser starts after background work. peek waits for it without consuming it, so the
        // following get still finds it.
        AppTestSupport.waitUntil("the chooser", () -> shadowOf(picture).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(picture).getNextStartedActivity();
        assertEquals("Set As", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("content://com.belrono.wwallpro.fileprovider/external/Wallpapers/pic_v38.jpg",
                attach.getData().toString());
        assertTrue(album("pic_v38.jpg").length() > 0);
    }

    private static Object heart(Activity picture) {
        // The heart is the button's top compound drawable, index 1. Its source resource id tells
        // the filled heart from the outline.
        return shadowOf(((Button) picture.findViewById(R.id.favourite_button)).getCompoundDrawables()[1])
                .getCreatedFromResId();
    }

    @Test
    public void theHeartTogglesAFavouriteThatOutlivesARestart() {
        WalpPictureActivity picture = open(0, 38);
        assertEquals(R.drawable.ic_favorite_border_32dp, heart(picture));
        picture.findViewById(R.id.favourite_button).performClick();
        assertEquals(picture.getString(R.string.message_favourite_success), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_favorite_32dp, heart(picture));

        // Calling the application's onCreate again imitates a restart. The favourite must still be
        // in Realm with the preview's url and tags.
        RuntimeEnvironment.getApplication().onCreate();
        RealmFavourite saved = Realm.getDefaultInstance().where(RealmFavourite.class).equalTo("id", 38).findFirst();
        assertEquals(IMAGES + "38.jpg", saved.getUrl());
        assertEquals("tag38", saved.getTags());

        // A new viewer on the same id shows the filled heart. Tapping it removes the row, leaving
        // a count of 0.
        WalpPictureActivity again = open(0, 38);
        assertEquals(R.drawable.ic_favorite_32dp, heart(again));
        again.findViewById(R.id.favourite_button).performClick();
        assertEquals(picture.getString(R.string.message_favourite_removal), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_favorite_border_32dp, heart(again));
        assertEquals(0, Realm.getDefaultInstance().where(RealmFavourite.class).count());
    }

    @Test
    public void shareSendsTheCachedPictureWithTheStoreText() {
        WalpPictureActivity picture = open(0, 38);
        // Share sends the cached copy, cache/images/38.jpg through the FileProvider, so the test
        // waits for the cache first.
        File cached = StorageHelper.getCacheImage(picture, "38.jpg");
        AppTestSupport.waitUntil("the cached picture", () -> cached.length() > 0);
        picture.findViewById(R.id.share_button).performClick();
        Intent share = shadowOf(picture).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals(Uri.parse("content://com.belrono.wwallpro.fileprovider/cache/images/38.jpg"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.belrono.wwallpro"));
    }

    @Test
    public void infoShowsSizeRatioAndATagPerCategoryThatOpensIt() throws Exception {
        // By the assertions below, id 4 is 1080 by 1920 and has two category tags, the second
        // being Animals with id 7.
        WalpPictureActivity picture = open(0, 4);
        picture.findViewById(R.id.info_button).performClick();
        AppTestSupport.waitUntil("the info dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog info = ShadowDialog.getLatestDialog();
        // The loading overlay is hidden again once the dialog is up.
        assertFalse(shown(picture.findViewById(R.id.llProgressBar)));
        assertEquals("1080 x 1920", ((TextView) info.findViewById(R.id.tvRatio)).getText().toString());
        // The expected size is read from the same URL, so the check follows whatever the server
        // sends. humanReadableByteCount with true must give the string the dialog shows.
        long size = new java.net.URL(IMAGES + "4.jpg").openConnection().getContentLengthLong();
        assertEquals(Utils.humanReadableByteCount(size, true), ((TextView) info.findViewById(R.id.tvSize)).getText().toString());

        // The tags sit in the first child of the tag view, one view per tag.
        ViewGroup tags = (ViewGroup) ((ViewGroup) info.findViewById(R.id.tagview)).getChildAt(0);
        assertEquals(2, tags.getChildCount());
        assertEquals("Animals", ((TextView) tags.getChildAt(1)).getText().toString());
        tags.getChildAt(1).performClick();
        Intent wallpapers = shadowOf(picture).getNextStartedActivity();
        assertEquals(WallpapersActivity.class.getName(), wallpapers.getComponent().getClassName());
        assertEquals(7, new Gson().fromJson(wallpapers.getStringExtra(WallpapersActivity.CATEGORY), Category.class).getId());
    }

    @Test
    public void aPictureThatFailsToLoadStopsItsSpinnerAndSaysSo() {
        WalpPictureActivity picture = open(0, 99);
        View spinner = ((ViewPager) picture.findViewById(R.id.view_pager)).getChildAt(0).findViewById(R.id.progress_bar);
        // The spinner hides on a failed load as well as on success, and a bad_connection toast
        // follows.
        AppTestSupport.waitUntil("the failed picture", () -> !shown(spinner));
        assertEquals(picture.getString(R.string.bad_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoOnAStalledServerLeavesTheScreenFreeAndAFailedLookupSaysSo() throws Exception {
        WalpPictureActivity picture = open(0, 4);
        // The picture is cached first, so the silent proxy meets only the info lookup.
        AppTestSupport.waitUntil("the picture", () -> StorageHelper.getCacheImage(picture, "4.jpg").length() > 0);
        // A proxy that takes the connection, answers nothing and hangs up after two seconds.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        AppTestSupport.proxy(silent.getLocalPort());
        // Closing the listener after two seconds turns the stall into a failed lookup rather than
        // an endless wait.
        new Thread(() -> {
            try {
                Thread.sleep(2000);
                silent.close();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).start();
        try {
            View overlay = picture.findViewById(R.id.llProgressBar);
            long start = System.nanoTime();
            picture.findViewById(R.id.info_button).performClick();
            // The click must return within one second while the lookup hangs, so the lookup cannot
            // run on the main thread.
            assertTrue("the screen is not held up", System.nanoTime() - start < 1_000_000_000L);
            // The overlay shows during the wait and hides once the lookup fails.
            assertTrue(shown(overlay));
            AppTestSupport.waitUntil("the failed lookup", () -> !shown(overlay));
            assertEquals(picture.getString(R.string.bad_connection), ShadowToast.getTextOfLatestToast());
        } finally {
            AppTestSupport.serverDown(false);
        }
    }
}
