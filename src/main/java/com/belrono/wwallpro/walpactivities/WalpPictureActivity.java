/*
 * Shows wallpaper previews passed in as JSON in a full-screen pager and lets the user download,
 * set, favourite, share or inspect the current one. start packs the id, the previews JSON and the
 * position into the intent. onCreate then builds the progress dialog, the buttons and the pager in
 * that order, and onClick sends each button to onDownload, onSet, onFavourite, onShare or onInfo.
 * Downloads run in AsyncDownloader, which saves the file under the type-and-id name that
 * albumContainsImage looks for and reports back to setAsWallpaper or successDownload. Favourites
 * are stored in Realm, while the info dialog and the download counter use Volley requests.
 */
package com.belrono.wwallpro.walpactivities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.tommykw.tagview.DataTransform;
import com.github.tommykw.tagview.TagView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belrono.wwallpro.R;
import com.belrono.wwallpro.walpadapter.WalpDetailPagerAdapter;
import com.belrono.wwallpro.walpfragments.WalpRecentFragment;
import com.belrono.wwallpro.walpmodel.RealmFavourite;
import com.belrono.wwallpro.walpmodel.VolleySingleton;
import com.belrono.wwallpro.walpmodel.entities.Category;
import com.belrono.wwallpro.walpmodel.entities.Preview;
import com.belrono.wwallpro.walpmodel.enums.PREVIEW_TYPE;
import com.belrono.wwallpro.walpmodel.responses.InfoItemResponse;
import com.belrono.wwallpro.walputil.OnItemClickListener;
import com.belrono.wwallpro.walputil.PermissionManager;
import com.belrono.wwallpro.walputil.StorageHelper;
import com.belrono.wwallpro.walputil.Utils;
import com.belrono.wwallpro.walputil.filters.OrRequestFilter;
import com.belrono.wwallpro.walputil.filters.TagRequestFilter;
import com.belrono.wwallpro.walputil.listeners.ErrorListener;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalpPictureActivity extends AppCompatActivity implements Response.ErrorListener, View.OnClickListener {

    /**
     * Full-screen loading overlay shown by onInfo and hidden again by the info listener or by
     * onErrorResponse.
     */
    LinearLayout progressBar;
    public static final String PREVIEWS = "previews";
    public static final String CURRENT_POSITION = "current_position";
    private static final String TAG = "PictureActivity";
    public static final String ID = "id";
    private static final String DOWNLOAD = "download";
    private static final String IMAGE_JPEG = "image/jpeg";
    private ErrorListener errorListener;
    private ViewPager viewPager;
    private WalpDetailPagerAdapter adapter;
    ProgressDialog progressDialog;
    private Realm realm;
    RelativeLayout relativeLayout,relTopBar;
    /**
     * Holds the parsed info rows for the current picture; requestInfo clears it before each
     * request so rows from an earlier request never pile up.
     */
    List<InfoItemResponse> list = new ArrayList<InfoItemResponse>();
    private Button favouriteButton;
    /**
     * The type onDownload or onSet last chose; the album file is named after it and the id.
     */
    PREVIEW_TYPE previewType;
    View downloadButton, setButton, closeButton;
    Button shareButton, infoButton;
    private Preview firstItem;
    /**
     * One TagRequestFilter per download started; nothing removes entries, and onPause ORs them all
     * together to cancel matching Volley requests.
     */
    private ArrayList<RequestQueue.RequestFilter> filters = new ArrayList<>();
    /**
     * The last file reached by a download or an already-present album hit; the snackbar's OPEN
     * action reads it when tapped, not when the snackbar is built.
     */
    File savedFile;
    private AlertDialog dialog;
    Animation myAnim;
    MyBounceInterpolator interpolator;
    /**
     * Kept so that the progress dialog's Cancel button can cancel the running download.
     */
    AsyncDownloader myTask;
    /**
     * Human-readable size of the PIC_V image, filled by downloadWithAsyncForInfo before
     * requestInfo runs and read by showInfo.
     */
    String imageSize;
    /**
     * Tracks whether the controls are shown, so a single tap can toggle them; a long press always
     * sets it to false.
     */
    boolean isVisibleButton=true;
    /**
     * Keeps only the text after the last "/" of the id, e.g. "a/b/42" becomes "42". An id without
     * a slash gives lastIndexOf -1, so the whole string is kept.
     */
    public static void start(@NonNull Context context, @NonNull String id,
                             @NonNull String previews, int currentPosition) {
        Intent intent = new Intent(context, WalpPictureActivity.class);
        intent.putExtra(ID, id.substring(id.lastIndexOf("/") + 1));
        intent.putExtra(PREVIEWS, previews);
        intent.putExtra(CURRENT_POSITION, currentPosition);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fullscreen flag is added before setContentView so that the first layout pass already
        // runs without the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.walpactivity_picture);
        hideStatusBar();
        progressBar = findViewById(R.id.llProgressBar);
        errorListener = new ErrorListener(this, TAG);
        // Default Realm instance used by every favourite lookup and by the write transaction in
        // onFavourite.
        realm = Realm.getDefaultInstance();
        myAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);
        // Use custom animation interpolator to achieve the bounce effect
        interpolator = new MyBounceInterpolator(0.1, 20);
        myAnim.setInterpolator(interpolator);
        // One dialog is reused for every download: downloadWithAsync shows it, and
        // onProgressUpdate updates its bar and byte text.
        progressDialog = new ProgressDialog(this, R.style.DownloadDialogStyle);
        progressDialog.setMessage("Downloading...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        // Cancel can only be pressed while the dialog is visible. Because downloadWithAsync
        // assigns myTask on the UI thread right after show(), myTask is already set when this
        // runs.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int w) {
                progressDialog.dismiss();
                Toast.makeText(WalpPictureActivity.this, R.string.download_cancelled, Toast.LENGTH_SHORT).show();
                // Passing true interrupts the worker; doInBackground also polls isCancelled() in
                // its read loop and deletes the partial file.
                myTask.cancel(true);
            }
        });
        WallpaperManager.getInstance(this);
        relTopBar = findViewById(R.id.relTop);
        relativeLayout = findViewById(R.id.relativeLayout);
        // Buttons are wired before the pager because initViewPager's click listener and
        // checkFirstItem both use the button fields.
        initButtons();
        initViewPager();
    }
    /**
     * Downloads one image with OkHttp on a background thread into the app's album and reports byte
     * progress to the shared progress dialog. onPostExecute then either hands the file to the
     * wallpaper chooser (saveForCrop) or reports a finished download.
     */
    private class AsyncDownloader extends AsyncTask<Void, Long, File> {

        private String downloadUrl;    //String containing the download URL
        private String fileName;        //String containing the name of the file to be saved in the local storage
        private File album;
        /**
         * True when the file is downloaded so it can be set as wallpaper rather than only saved.
         */
        private boolean saveForCrop;

        private AsyncDownloader(final String fileURL, final String fileName, final boolean saveForCrop) {
            downloadUrl = fileURL;
            album = StorageHelper.getAlbum(getApplicationContext(), getResources().getString(R.string.app_name));
            this.fileName = fileName;
            this.saveForCrop = saveForCrop;
        }

        @Override
        protected File doInBackground(Void... params) {

            //Initialization
            InputStream input = null;
            // Connect and read timeouts are each 50 000 ms (50 s); a timeout surfaces as an
            // IOException and the task returns null.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(50000, TimeUnit.MILLISECONDS)
                    .readTimeout(50000, TimeUnit.MILLISECONDS).build();
            //Create a request to be executed soon
            okhttp3.Request request = new okhttp3.Request.Builder().url(downloadUrl).build();

            okhttp3.Response response = null;
            try {
                response = client.newCall(request).execute();
                // Any status other than 200, including other 2xx codes, is a failure: returning
                // null makes onPostExecute call successDownload(false, null).
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    //The bytes from the response will be written directly to this Stream object
                    input = response.body().byteStream();
                } else {
                    response.close();
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null; //...weep and return null
            }

            // The body is copied in 4096-byte chunks; total counts the bytes written so far.
            byte data[] = new byte[4096];           //buffer
            long total = 0;
            int count = -1;

            //Initialize the output file - it's a new System File in the Storage Directory
            File file = new File(album, fileName);
            //Get the length of the data to be downloaded
            long fileLength = response.body().contentLength();
            //Write to the file from 'input' stream
            BufferedOutputStream output = null;
            try {
                output = new BufferedOutputStream(new FileOutputStream(file));
                //Periodically update the reporter about the status of the operation
                publishProgress(total, fileLength);
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                    total += count;

                    //Refresh the current state of the operation by updating 'total'
                    publishProgress(total, fileLength);

                    //If cancel button has been pressed or the AsyncTask has been canceled for some other reason
                    //Stop the operation and delete the partly downloaded file
                    if (isCancelled()) {
                        // Removes the partial file and asks the media scanner to rescan its path
                        // before leaving the loop, so the half-written image is not kept.
                        file.delete();
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        Uri contentUri = Uri.fromFile(file);
                        mediaScanIntent.setData(contentUri);

                        sendBroadcast(mediaScanIntent);

                        break;
                    }
                }
                //Clean up
                output.flush();
                output.close();
                if (input != null) input.close();

                //If the operation has not been canceled by the user, return the file
                //Else, return null
                if (!isCancelled()) {
                    return file;
                } else {
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                response.close();
                if (output != null) try { output.close(); } catch (IOException ignored) { }
                file.delete();
            }
            // Reached only after an IOException while writing, with the partial file deleted;
            // onPostExecute then reports the download as failed.
            return null;
        }

        @Override
        protected void onPostExecute(File result) {

            if (result != null) {
                //The file is valid and the operation was successful
                StorageHelper.scanFile(WalpPictureActivity.this, result);
                if (saveForCrop) {
                    // Only the crop branch dismisses the dialog here; the other branch relies on
                    // successDownload to dismiss it.
                    progressDialog.dismiss();
                    setAsWallpaper(result);
                } else {
                    savedFile = result;
                    successDownload(true, savedFile.getAbsolutePath());
                }
            } else {
                successDownload(false, null);
            }
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // values[0] is the bytes written and values[1] the content length, as passed by
            // publishProgress; intValue truncates both to int.
            progressDialog.setMax(values[1].intValue());
            progressDialog.setProgress(values[0].intValue());
            // The text under the bar is the two byte counts, each formatted by
            // Utils.humanReadableByteCount with si=true and joined by " / ".
            String format = String.format("%s / %s",
                    Utils.humanReadableByteCount(values[0], true),
                    Utils.humanReadableByteCount(values[1], true));
            progressDialog.setProgressNumberFormat(format);
        }
    }

    @Override
    public void onPause() {
        //cancelAll remove all requests from this queue and can call their error
        // listener with a provided filter
        VolleySingleton.getInstance(this)
                .cancelAll(new OrRequestFilter(filters.toArray(new RequestQueue.RequestFilter[0])));
        super.onPause();
        //Disable Exit Transition
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    /**
     * Looks up the six action buttons and routes all of their clicks to this activity's onClick,
     * which switches on the view id.
     */
    private void initButtons() {

        downloadButton = findViewById(R.id.download_button);
        closeButton = findViewById(R.id.close_button);
        setButton = findViewById(R.id.set_button);
        favouriteButton = findViewById(R.id.favourite_button);
        shareButton = findViewById(R.id.share_button);
        infoButton = findViewById(R.id.info_button);

        closeButton.setOnClickListener(this);
        setButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        favouriteButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);

    }

    /**
     * Sets every control and the top bar INVISIBLE, the same set of views that the long-press
     * branch hides.
     */
    private void hideButtons() {
        downloadButton.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.INVISIBLE);
        setButton.setVisibility(View.INVISIBLE);
        favouriteButton.setVisibility(View.INVISIBLE);
        shareButton.setVisibility(View.INVISIBLE);
        infoButton.setVisibility(View.INVISIBLE);
        relTopBar.setVisibility(View.INVISIBLE);
    }

    private void initViewPager() {

        viewPager =  findViewById(R.id.view_pager);
        //Manage UI interaction
        adapter = new WalpDetailPagerAdapter(this, R.layout.walpactivity_wallpaper, new OnItemClickListener() {
            @Override
            public void onItemClick(String action) {
                if (TextUtils.equals(action,"long")) {
                    downloadButton.setVisibility(View.INVISIBLE);
                    closeButton.setVisibility(View.INVISIBLE);
                    setButton.setVisibility(View.INVISIBLE);
                    favouriteButton.setVisibility(View.INVISIBLE);
                    shareButton.setVisibility(View.INVISIBLE);
                    infoButton.setVisibility(View.INVISIBLE);
                    relTopBar.setVisibility(View.INVISIBLE);
                    isVisibleButton=false;
                    getWindow().getDecorView().setSystemUiVisibility(View.INVISIBLE);

                } else if (TextUtils.equals(action,"click")) {
                    if (!isVisibleButton) {
                        downloadButton.setVisibility(View.VISIBLE);
                        closeButton.setVisibility(View.VISIBLE);
                        setButton.setVisibility(View.VISIBLE);
                        favouriteButton.setVisibility(View.VISIBLE);
                        shareButton.setVisibility(View.VISIBLE);
                        infoButton.setVisibility(View.VISIBLE);
                        relTopBar.setVisibility(View.VISIBLE);
                        isVisibleButton = true;
                        getWindow().getDecorView().setSystemUiVisibility(View.VISIBLE);
                    } else {
                        downloadButton.setVisibility(View.INVISIBLE);
                        closeButton.setVisibility(View.INVISIBLE);
                        setButton.setVisibility(View.INVISIBLE);
                        favouriteButton.setVisibility(View.INVISIBLE);
                        shareButton.setVisibility(View.INVISIBLE);
                        infoButton.setVisibility(View.INVISIBLE);
                        relTopBar.setVisibility(View.INVISIBLE);
                        isVisibleButton = false;
                        getWindow().getDecorView().setSystemUiVisibility(View.INVISIBLE);
                    }
                }
            }

        });

        getResources().getConfiguration();
        // Called before any items are added so that the adapter picks its orientation before it
        // builds pages.
        adapter.setOrientationType();

        //Load the previews passed in the intent
        Type listType = new TypeToken<Preview[]>() {}.getType();
        // requireNonNull throws if the intent has no extras at all; the PREVIEWS string is decoded
        // by Gson into a Preview array.
        Preview[] previews = new Gson().fromJson(Objects.requireNonNull(getIntent().getExtras())
                .getString(PREVIEWS), listType);
        // The start position indexes straight into the array, so a position outside 0..length-1
        // throws here before the pager is set up.
        firstItem = previews[getIntent().getIntExtra(CURRENT_POSITION, 0)];

        adapter.addItems(previews);
        viewPager.setAdapter(adapter);
        // Uses firstItem instead of currentItem() because the pager's current item is only moved
        // to the start position later, by setCurrentItem below.
        checkFirstItem();

        //Refresh the favourite icon once scrolling settles
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                //no op
            }

            @Override
            public void onPageSelected(int i) {
                //no op
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // Both branches assign the value the flag already has, so scrolling never changes
                // control visibility.
                if (!isVisibleButton){
                    isVisibleButton=false;
                }
                else {
                    isVisibleButton=true;
                }
                // The favourite icon is refreshed only once scrolling settles, not on every
                // intermediate page.
                if (i == ViewPager.SCROLL_STATE_IDLE) {
                    checkIfInFavourites();
                }
            }
        });
        // Done last, after the adapter and the listener are attached, so the pager opens on the
        // page the caller chose.
        viewPager.setCurrentItem(getIntent().getIntExtra(CURRENT_POSITION, 0));
    }

    private void hideStatusBar() {
        // On KitKat and newer the window may extend past the screen decorations, so the picture
        // can sit under the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    @Override
    public void onBackPressed() {
        // Saves the page index in WalpRecentFragment's static field before finishing, so that
        // screen can read where the user stopped.
        WalpRecentFragment.gotoPosition = viewPager.getCurrentItem();
        finish();
    }

    /**
     * Builds the expected name from the type prefix and the id, e.g. PIC_V and "42" give
     * "pic_v42". It compares File objects, which are equal when their paths match, against the
     * album listing.
     */
    private boolean albumContainsImage(PREVIEW_TYPE type, String id) {
        File album = StorageHelper.getAlbum(this, getResources().getString(R.string.app_name));
        String fileName = String.format("%s%s", type.name().toLowerCase(), id);
        File imageFile = new File(album, fileName);
        List<File> albumFiles = Arrays.asList(album.listFiles());
        return albumFiles.contains(imageFile);
    }

    private void checkIfInFavourites() {
        // Skipped when the current page is not a Preview, because currentItem() would fail to cast
        // it.
        if (!isNativeAd()) {
            if (isFavourited(currentItem().getId())) {
                favouriteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_favorite_32dp), null, null);
            } else {
                favouriteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_favorite_border_32dp), null, null);
            }
        }
    }

    private void checkFirstItem() {
        if (isFavourited(firstItem.getId())) {
            favouriteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_favorite_32dp), null, null);
        } else {
            favouriteButton.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_favorite_border_32dp), null, null);
        }
    }


    /**
     * Shared Volley error handler for the info request: hides the loading overlay and shows the
     * bad_connection toast whatever the error was.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        progressBar.setVisibility(View.GONE);
        if (error != null) {
            error.printStackTrace();
        }
        Toast.makeText(WalpPictureActivity.this, R.string.bad_connection, Toast.LENGTH_SHORT).show();
    }

    /**
     * Stores the position and then runs onBackPressed, which stores the same position again and
     * finishes.
     */
    public void onClose() {
        WalpRecentFragment.gotoPosition = viewPager.getCurrentItem();
        onBackPressed();
    }

    private Preview currentItem() {
        // Casts without checking, so callers must make sure the current page holds a Preview; see
        // isNativeAd.
        return (Preview) adapter.getItem(viewPager.getCurrentItem());
    }

    private boolean isNativeAd() {
        return !(adapter.getItem(viewPager.getCurrentItem()) instanceof Preview);
    }

    private void setAsWallpaper(File result) {
        // The file is exposed through the FileProvider with authority package name +
        // ".fileprovider", and the read-permission flag lets the chosen app open that content URI.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", result);
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("mimeType", "image/*");
        startActivityForResult(Intent.createChooser(intent, "Set As"), 555);
    }

    /**
     * Downloads the image of the given type into the album
     */
    private void downloadWithAsync(String id, boolean saveForCrop, PREVIEW_TYPE previewType) {
        String fileName = String.format("%s%s", previewType.name().toLowerCase(), id);
        //Start the download and display a progress dialog
        progressDialog.show();
        // The URL is the image base, the lowercase type name and the id, e.g. type orsrc with id
        // "42" ends in "/orsrc/42"; the file name has the matching "orsrc42" form.
        myTask = new AsyncDownloader(String.format("%s/%s/%s", VolleySingleton.DOWNLOAD_URL,
                previewType.name().toLowerCase(), id), fileName, saveForCrop);
        myTask.execute();
        filters.add(new TagRequestFilter(DOWNLOAD + id));
    }

    private void downloadWithAsyncForInfo(String id) {
        // Always asks for the PIC_V image, whatever preview type the user last chose, and only to
        // read its size.
        String sizeUrl=String.format("%s/%s/%s", VolleySingleton.DOWNLOAD_URL,
                PREVIEW_TYPE.PIC_V.name().toLowerCase(), id);
        // The blocking connection runs on a worker thread, so a slow network never freezes the
        // screen; its result is handed back to the UI thread.
        new Thread(() -> {
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(sizeUrl);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(20000);
                urlConnection.setReadTimeout(20000);
                urlConnection.connect();
                // getContentLength returns -1 when the server sends no length; that value is
                // passed to the formatter as it is.
                long size = urlConnection.getContentLength();
                imageSize = Utils.humanReadableByteCount(size, true);
                // The metadata request starts only after the size is known, so showInfo can
                // display imageSize beside the category tags.
                runOnUiThread(() -> requestInfo());
            } catch (Exception e) {
                e.printStackTrace();
                // A failed lookup hides the overlay and tells the user, as a failed request does.
                runOnUiThread(() -> onErrorResponse(new VolleyError(e)));
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
        }).start();
    }

    private void performScan(String destination) {
        String[] path = new String[]{destination};
        MediaScannerConnection
                .scanFile(this, path, new String[]{"image/png", "image/jpeg"}, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        //no op
                    }
                });
    }

    private void successDownload(boolean result, String destination) {

        // Dismissed first on every path, including the already-in-album path in onDownload, where
        // the dialog was never shown.
        progressDialog.dismiss();
        if (result) {
            if (destination != null) {
                performScan(destination);
            }
            // The snackbar is built only when external storage is writable at this moment, even
            // though the file already exists.
            if (StorageHelper.isExternalStorageWritable()) {
                Snackbar snackbar = Snackbar.make(relativeLayout, R.string.downloaded, Snackbar.LENGTH_SHORT)
                        .setAction("OPEN", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Uri uri = FileProvider.getUriForFile(WalpPictureActivity.this, getPackageName() + ".fileprovider", savedFile);
                                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                                openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                                MimeTypeMap mime = MimeTypeMap.getSingleton();
                                String type = mime.hasExtension(extension) ? mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString())) : "*/*";
                                openIntent.setDataAndType(uri, type);
                                startActivity(openIntent);
                            }
                        });
                snackbar.setActionTextColor(getResources().getColor(R.color.selected_color));
                TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(Color.WHITE);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbar.getView().getLayoutParams();
                params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.snackbar_bottom));
                snackbar.getView().setLayoutParams(params);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.snackbar_background));
                snackbar.show();
            }

            // Reports the download to the server for the page on screen at callback time, which
            // can differ from the page where the download started if the user has swiped since.
            incrementDownloadCount(((Preview) adapter.getItem(viewPager.getCurrentItem())).getId());

        } else {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show();
        }
        hidePopup();
    }

    /**
     * Shows the overlay before the size lookup and the info request; the info listener or
     * onErrorResponse hides it again.
     */
    public void onInfo(String id) {
        progressBar.setVisibility(View.VISIBLE);
        downloadWithAsyncForInfo(id);
    }


    public void requestInfo() {
        list.clear();
        // Uses the numeric Preview id of the current page, not the URL-derived id passed to
        // onInfo.
        String url = VolleySingleton.INFO_URL + currentItem().getId();
        Request<String> request = new StringRequest(Request.Method.GET, url,
                listener, this);

        // Marks any cached response for this key as fully expired, so Volley fetches fresh data
        // instead of serving a stored reply.
        VolleySingleton.getInstance(this).getCache().invalidate(request.getCacheKey(), true);
        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Parses the info reply as a JSON array of objects with category_id, category, width and
     * height, fills list, and opens the dialog. A parse error is reported like a failed request.
     */
    private Response.Listener<String> listener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {

                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    InfoItemResponse item = new InfoItemResponse(object.getInt("category_id"),object.getString("category"), object.getString("width"), object.getInt("height"));
                    list.add(item);
                }
                showInfo(list);
                progressBar.setVisibility(View.GONE);

            } catch (Exception e) {
                e.printStackTrace();
                onErrorResponse(new ParseError(e));
            }
        }
    };
    /**
     * Saves the full-size image to the album. If the write permission is missing, it asks for it
     * with request code 1001, and onRequestPermissionsResult calls this again once it is granted.
     */
    public void onDownload(String id) {
        if (!StorageHelper.isExternalStorageWritable()) {
            //If storage isn't available on the device, download is not possible -> return
            return;
        }
        //Check if permission to write to external storage is granted
        if (PermissionManager.writePermissionAllowed(this)) {
            // Full downloads always use the orsrc type, whatever the screen size; onSet is the one
            // that chooses by screen.
            previewType = PREVIEW_TYPE.orsrc;
            //If it is, check first whether the requested image has already been downloaded once
            if (albumContainsImage(previewType, id)) {
                File album = StorageHelper.getAlbum(this, getResources().getString(R.string.app_name));
                String fileName = String.format("%s%s", previewType.name().toLowerCase(), id);
                File imageFile = new File(album, fileName);
                savedFile = imageFile;
                // A file already in the album counts as a finished download, so no network request
                // is made.
                successDownload(true, imageFile.getAbsolutePath());
                return;
            }
            //save the image to the album: start downloading the image
            downloadWithAsync(id, false, previewType);
        } else { // If permission to write to external storage is not granted, check whether user needs some explanation before requesting for permission
            if (PermissionManager.shouldShowExplanation(this)) {
                //The user needs some explanation - let them know why this app needs such permissions
                showPermissionExplanation(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //After showing the explanation, request for permission
                        PermissionManager.requestWriteStoragePermission(WalpPictureActivity.this, 1001);
                    }
                });
            } else {
                //If user needs no explanation, request for permission
                PermissionManager.requestWriteStoragePermission(WalpPictureActivity.this, 1001);
            }
        }
    }


    /**
     * Gets an image sized for the screen and hands it to the wallpaper chooser, downloading it
     * first if needed. A missing permission is requested with code PERMISSION_STORAGE_REQUEST.
     */
    public void onSet(String id) {

        if (!StorageHelper.isExternalStorageWritable()) {
            return;
        }
        //Check whether the permission to write to external storage is granted...
        if (PermissionManager.writePermissionAllowed(this)) {
            int screenWidth = Utils.getScreenMetric(WalpPictureActivity.this).widthPixels;
            int screenHeight = Utils.getScreenMetric(WalpPictureActivity.this).heightPixels;
            // Both dimensions must be strictly larger: 1080x1920 selects orsrc, while exactly
            // 720x1280 selects PIC_V.
            if (screenWidth > 720 && screenHeight > 1280) {
                previewType = PREVIEW_TYPE.orsrc;
            } else {
                previewType = PREVIEW_TYPE.PIC_V;
            }
            if (albumContainsImage(previewType, id)) {
                File album = StorageHelper.getAlbum(this, getResources().getString(R.string.app_name));
                String fileName = String.format("%s%s", previewType.name().toLowerCase(), id);
                File imageFile = new File(album, fileName);
                setAsWallpaper(imageFile);
            } else {
                downloadWithAsync(id, true, previewType);
            }

        } else { // If permission to write to external storage is not granted, check whether user needs some explanation before requesting for permission
            if (PermissionManager.shouldShowExplanation(this)) {
                //The user needs some explanation - let them know why this app needs such permissions
                showPermissionExplanation(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //After showing the explanation, request for permission
                        PermissionManager.requestWriteStoragePermission(WalpPictureActivity.this, PermissionManager.PERMISSION_STORAGE_REQUEST);
                    }
                });
            } else {
                //If user needs no explanation, request for permission
                PermissionManager.requestWriteStoragePermission(WalpPictureActivity.this, PermissionManager.PERMISSION_STORAGE_REQUEST);
            }
        }
    }

    /**
     * Toggles the current page's favourite inside one Realm write transaction, because
     * deleteFromRealm and createObject must run inside one. The icon is refreshed only after
     * commit.
     */
    public void onFavourite(int id, String url, String tags) {

        realm.beginTransaction();
        if (isFavourited(currentItem().getId())) {
            getRealmFavourite(currentItem().getId()).deleteFromRealm();
            Toast.makeText(WalpPictureActivity.this, R.string.message_favourite_removal, Toast.LENGTH_SHORT).show();
        } else {
            // The new favourite's primary key is the id argument as a string, e.g. 42 becomes
            // "42"; url, tags and the current time are stored with it.
            RealmFavourite favourite = realm.createObject(RealmFavourite.class, String.valueOf(id));
            favourite.setUrl(url);
            favourite.setTags(tags);
            favourite.setTime(System.currentTimeMillis());
            Toast.makeText(WalpPictureActivity.this, R.string.message_favourite_success, Toast.LENGTH_SHORT).show();
        }

        realm.commitTransaction();
        checkIfInFavourites();

    }

    private RealmFavourite getRealmFavourite(int id) {
        RealmQuery<RealmFavourite> query = realm.where(RealmFavourite.class);
        // Matches on the "id" field using the Preview's int id; findFirst returns null when
        // nothing matches, which isFavourited relies on.
        query.equalTo(ID, id);
        return query.findFirst();
    }

    private boolean isFavourited(int id) {
        return getRealmFavourite(id) != null;
    }

    private String currentId() {
        String url = currentItem().getUrl();
        // Keeps the text after the last "/" of the current URL, e.g. "…/img/42.jpg" gives
        // "42.jpg"; download, set, info and the permission retry all use this value.
        String id = url.substring(url.lastIndexOf("/") + 1);
        return id;
    }

    public void onShare() {
        StringBuilder string = new StringBuilder();
        string.append("Hey! Checkout this amazing Wallpex 4D Pro app at:\n")
                .append("https://play.google.com/store/apps/details?id=")
                .append(getPackageName());
        // Looks for the cached copy under the URL's last path segment; a missing or empty file has
        // length 0, and then nothing is shared.
        File imageFile = StorageHelper.getCacheImage(this, currentItem().getUrl().substring(currentItem().getUrl().lastIndexOf('/') + 1));
        if (imageFile.length() > 0) {
            Uri uri = FileProvider.getUriForFile(getApplicationContext(), getPackageName()
                    + ".fileprovider",imageFile);
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, string.toString());
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.setType(IMAGE_JPEG);
            startActivity(share);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        /*Check whether Permission has been granted or not. In case permission is
        granted to write to external storage, download the image automatically
        without having the user click the download button again*/
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == PermissionManager.PERMISSION_STORAGE_REQUEST) onSet(currentId());
            else if (requestCode == 1001) onDownload(currentId());
        }
    }


    private void showPermissionExplanation(DialogInterface.OnClickListener listener) {
        // The explanation text is the format_request_permision string with the app name filled in.
        String message = String.format(getString(R.string.format_request_permision), getString(R.string.app_name));

        AlertDialog.Builder  builder  = new AlertDialog.Builder (this);
        builder.setTitle("Permission Required!");
        // Not cancelable, so the user must press Grant, which runs the caller's listener, or
        // Cancel, which only closes the dialog.
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setNeutralButton("Grant",listener);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Sends a fire-and-forget GET that tells the server one more download happened; both success
     * and error callbacks ignore the outcome.
     */
    public void incrementDownloadCount(int id) {
        String url = VolleySingleton.DOWNLOAD_INCREMENT_URL + id;
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };

        // prepare the Request
        StringRequest getRequest = new StringRequest(Request.Method.GET, url, listener, errorListener);
        VolleySingleton.getInstance(this).addToRequestQueue(getRequest);
    }

    private void hidePopup() {
        // Dismisses the dialog only if it is showing and clears the reference, so a second call
        // does nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Opens a title-less dialog whose TagView shows one tag per category. A tapped tag opens
     * WallpapersActivity with that category serialized to JSON and an empty third field.
     */
    public void showInfo(List<InfoItemResponse> list) {

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.walpdialog_info);
        TagView tagView = dialog.findViewById(R.id.tagview);
        tagView.setTags(list, new DataTransform<InfoItemResponse>() {

            @Override
            public String transfer(final InfoItemResponse source) {
                // Called once per tag, so the ratio and size fields end up holding the last item's
                // width, height and imageSize.
                TextView tvRatio = dialog.findViewById(R.id.tvRatio);
                tvRatio.setText(String.format("%s x %s", source.getWidth(), source.getHeight()));
                TextView tvSize = dialog.findViewById(R.id.tvSize);
                tvSize.setText(imageSize);
               return source.getCategory();
            }
        });
        tagView.setClickListener(new TagView.TagClickListener<InfoItemResponse>() {
            @Override
            public void onTagClick(final InfoItemResponse source) {
                Category category = new Category(source.getCategory_id(),source.getCategory(), "");
                Gson gson = new Gson();
                String json = gson.toJson(category);
                WallpapersActivity.start(WalpPictureActivity.this, json);
            }
        });
      dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
    }
    /**
     * Damped oscillation f(t) = 1 - e^(-t/amplitude)·cos(frequency·t). With 0.1 and 20, t=0 gives
     * 1 - 1·1 = 0, and at t=1 the factor e^-10 is about 0.000045, so the value is almost exactly
     * 1, with the overshoot dying out early.
     */
    class MyBounceInterpolator implements Interpolator {
        private double mAmplitude;
        private double mFrequency;

        MyBounceInterpolator(double amplitude, double frequency) {
            mAmplitude = amplitude;
            mFrequency = frequency;
        }

        @Override
        public float getInterpolation(float time) {
            return (float) (-1 * Math.pow(Math.E, -time/ mAmplitude) *
                    Math.cos(mFrequency * time) + 1);
        }
    }
    @Override
    public void onClick(View v) {
        // Download, set and favourite cancel the bounce before restarting it, so repeated taps
        // restart the animation from the beginning; share restarts it without cancelling, and info
        // has no animation.
        switch (v.getId()) {
            case R.id.close_button:
                onClose();
                break;
            case R.id.download_button:
                myAnim.cancel();
                downloadButton.startAnimation(myAnim);
                onDownload(currentId());
                break;
            case R.id.set_button:
                myAnim.cancel();
                setButton.startAnimation(myAnim);
                onSet(currentId());
                break;
            case R.id.favourite_button:
                myAnim.cancel();
                favouriteButton.startAnimation(myAnim);
                // Passes the current Preview's id, URL and tags, which onFavourite stores when it
                // creates a new favourite.
                onFavourite(currentItem().getId(), currentItem().getUrl(), currentItem().getTags());
                break;
            case R.id.share_button:
                shareButton.startAnimation(myAnim);
                onShare();
                break;
            case R.id.info_button:
                onInfo(currentId());
                break;
        }
    }
}
