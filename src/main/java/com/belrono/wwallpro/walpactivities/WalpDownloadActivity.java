/*
 * Lists the plain files in a folder named after the app at the root of external storage as a grid,
 * and opens a tapped file in another app. onCreate sizes the cells and builds the adapter around
 * the files list. requestStoragePermission then either loads at once when write access is held or
 * starts a permission request. load fills the list through getListFiles and refreshes the adapter.
 * A tap turns the file into a FileProvider content URI and sends an ACTION_VIEW intent whose type
 * comes from the file extension.
 */
package com.belrono.wwallpro.walpactivities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrono.wwallpro.R;
import com.belrono.wwallpro.walpadapter.WalpFileAdapter;
import com.belrono.wwallpro.walputil.AdapterOnClickListener;
import com.belrono.wwallpro.walputil.PermissionManager;
import com.belrono.wwallpro.walputil.StorageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WalpDownloadActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    WalpFileAdapter fileAdapter;
    TextView noDataView;
    private int previewWidth;
    private int previewHeight;
    /**
     * Filled in place by load and read by adapter position in the click handler, so its order must
     * match what the grid shows.
     */
    ArrayList<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.walpactivity_download);
        recyclerView = findViewById(R.id.recyclerView);
        noDataView = findViewById(R.id.message);
        // Must run before the adapter is built, because previewWidth and previewHeight are only
        // set here and are passed to the adapter's constructor.
        initPreviewSizes(getResources().getConfiguration().orientation);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        fileAdapter = new WalpFileAdapter(WalpDownloadActivity.this, files, previewWidth, previewHeight);
        recyclerView.setAdapter(fileAdapter);
        recyclerView.setHasFixedSize(true);
        // When permission is already held this calls load synchronously, so the size check at the
        // end of onCreate already sees the loaded files.
        requestStoragePermission();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            Drawable backArrow = getResources().getDrawable(R.drawable.ic_arrow_back_24dp);
            getSupportActionBar().setHomeAsUpIndicator(backArrow);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.menu_downloads);
        }

        fileAdapter.setListener(new AdapterOnClickListener() {
            @Override
            public void onClick(View view, int position) {
                File file = files.get(position);
                // The authority must match a FileProvider declared for this package, otherwise
                // getUriForFile throws IllegalArgumentException.
                Uri uri = FileProvider.getUriForFile(WalpDownloadActivity.this, getPackageName() + ".fileprovider", file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                MimeTypeMap myMime = MimeTypeMap.getSingleton();
                String newMimeType = "*/*";
                if (myMime.hasExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))) {
                    newMimeType = myMime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
                }
                intent.setDataAndType(uri, newMimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Reached when no installed app accepts the intent; the toast is skipped if
                    // the activity is already finishing.
                    if (!isFinishing()) {
                        Toast.makeText(WalpDownloadActivity.this, "No application available", Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        });

        // Shows the empty message only when nothing was loaded by the time onCreate ends;
        // onRequestPermissionsResult sets it again after a late load.
        if (files.size() == 0) {
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Width left after both side paddings and one half padding per column is split evenly, then
     * given a 16:9 tall height in portrait or a 9:16 height in landscape, and both sides grow by
     * two half paddings. Example with 1080 px, 3 columns, side 16 and half 8: w = (1080 - 32 - 24)
     * / 3 = 341, and portrait h = 341 * 16 / 9 = 606, giving 357 x 622. In landscape h = 341 * 9 /
     * 16 = 191, giving 357 x 207.
     */
    private void initPreviewSizes(int orientation) {
        Resources resources = getResources();
        int colCount = resources.getInteger(R.integer.columns_count);
        int sidePadding = resources.getDimensionPixelSize(R.dimen.side_padding);
        int horizontalPadding = 2 * sidePadding;
        int halfSidePadding = resources.getDimensionPixelSize(R.dimen.half_side_padding);
        int totalColumnSpacing = colCount * halfSidePadding;
        int screenWidth = resources.getDisplayMetrics().widthPixels;
        int w = (screenWidth - horizontalPadding - totalColumnSpacing) / colCount;
        int h = orientation == Configuration.ORIENTATION_LANDSCAPE ? (w * 9) / 16 : (w * 16) / 9;
        int p = 2 * halfSidePadding;
        previewWidth = w + p;
        previewHeight = h + p;
    }

    /**
     * If storage is not writable it returns and the list stays empty. Without permission it
     * requests it with code 1001, first through the explanation dialog when a rationale should be
     * shown.
     */
    private void requestStoragePermission() {
        if (!StorageHelper.isExternalStorageWritable()) {
            return;
        }
        if (PermissionManager.writePermissionAllowed(this)) {
            load();
            return;
        }
        if (PermissionManager.shouldShowExplanation(this)) {
            showPermissionExplanation(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PermissionManager.requestWriteStoragePermission(WalpDownloadActivity.this, 1001);
                }
            });
        } else {
            PermissionManager.requestWriteStoragePermission(this, 1001);
        }

    }

    /**
     * Loads the album once the user grants the storage permission that requestStoragePermission
     * asked for with code 1001.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            load();
            noDataView.setVisibility(files.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    private void grantAllUriPermissions(Context context, Intent intent, Uri fileName) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolvedIntentActivities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        int i = 0;
        while (true) {
            int size = resolvedIntentActivities.size();
            if (i < size) {
                context.grantUriPermission(resolvedIntentActivities.get(i).activityInfo.packageName, fileName,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                i++;
            } else {
                return;
            }
        }
    }

    /**
     * The dialog cannot be cancelled by back or an outside tap. Grant runs okListener, and Cancel
     * only closes the dialog without requesting.
     */
    private void showPermissionExplanation(DialogInterface.OnClickListener okListener) {
        String explain = String.format(getString(R.string.format_request_permision), getString(R.string.app_name));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Permission Required!")
                .setCancelable(false)
                .setMessage(explain)
                .setNeutralButton("Grant", okListener)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * The folder is created on first use so listing it finds a directory. Its plain files are
     * appended to the list, then the whole list is reversed. Nothing clears the list first, so a
     * second call adds the same files again.
     */
    public void load() {
        File file = new File(Environment.getExternalStorageDirectory().getPath() + File.separator +
                getString(R.string.app_name) + File.separator);

        if (!file.exists()) {
            file.mkdirs();
        }
        files.addAll(getListFiles(file));
        Collections.reverse(files);
        fileAdapter.notifyDataSetChanged();

    }

    /**
     * Keeps only entries that are not directories and does not descend into subfolders. listFiles
     * returns null when the path is not a readable directory; the resulting exception is caught
     * and an empty list is returned.
     */
    private ArrayList<File> getListFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<>();
        try {
            for(File file : parentDir.listFiles()){
                if (!file.isDirectory()){
                    inFiles.add(file);
                }
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return inFiles;
    }
}
