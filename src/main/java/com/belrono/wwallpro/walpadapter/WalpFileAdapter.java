/*
 * Lists files in a RecyclerView, each row showing the file name and a Picasso thumbnail resized to
 * the given preview size. Tapping the image forwards the row position to the listener, the share
 * icon sends the file through a FileProvider content URI to a chooser, and the delete icon asks
 * for confirmation, deletes the file, drops it from items and notifies the adapter. Deleting the
 * last file finishes the hosting activity, so the context passed in must be an Activity. The list
 * given to the constructor is stored by reference, so caller and adapter share the same items.
 */
package com.belrono.wwallpro.walpadapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.belrono.wwallpro.R;
import com.belrono.wwallpro.walputil.AdapterOnClickListener;

import java.io.File;
import java.util.ArrayList;

public class WalpFileAdapter extends RecyclerView.Adapter<WalpFileAdapter.CustomViewHolder> {
    public ArrayList<File> items;
    private Context mContext;
    AdapterOnClickListener listener;
    int previewWidth;
    int previewHeight;

    /**
     * Must be set before any image is tapped, since the click handler calls it without a null
     * check.
     */
    public void setListener(AdapterOnClickListener listener) {
        this.listener = listener;
    }

    public class CustomViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView,deleteID,shareID;
        TextView content;

        public CustomViewHolder(View itemView) {
            super(itemView);
            this.content = itemView.findViewById(R.id.content);
            this.imageView = itemView.findViewById(R.id.image);
            this.shareID = itemView.findViewById(R.id.shareID);

            this.deleteID  = itemView.findViewById(R.id.deleteID);


        }
    }

    public WalpFileAdapter(Context mContext, ArrayList<File> files,int previewWidth, int previewHeight) {
        this.items = files;
        this.mContext = mContext;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated against the parent to get its layout params but not attached; RecyclerView
        // attaches the view itself.
        View card = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.walpitem_download, viewGroup, false);
        return new CustomViewHolder(card);

    }

    @Override
    public void onBindViewHolder(CustomViewHolder customViewHolder, final int position) {

        final File file = items.get(position);
        customViewHolder.content.setText(file.getName());
        // Error and placeholder use the same drawable, so a file that fails to decode looks the
        // same as one still loading.
        Picasso.get().load(file.getAbsoluteFile())
                .error(R.drawable.man_user)
                .placeholder(R.drawable.man_user)
                .resize(previewWidth, previewHeight)
                .into(customViewHolder.imageView);
        customViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is the value captured when this row was bound.
                listener.onClick(view, position);

            }
        });
        customViewHolder.shareID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The authority is the package name plus ".fileprovider", for package
                // "com.belrono.wwallpro" that is "com.belrono.wwallpro.fileprovider"; a provider
                // with that authority must cover the file's folder, or getUriForFile throws.
                Uri fileUri =  FileProvider.getUriForFile(
                        mContext,
                        mContext.getApplicationContext()
                                .getPackageName() + ".fileprovider",
                        file);
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                // Grants the receiving app read access to the content URI, which it could not open
                // otherwise.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    mContext.startActivity(Intent.createChooser(shareIntent, "Share Image using"));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(mContext, "No application found to open this file.", Toast.LENGTH_LONG).show();

                }

            }
        });
        customViewHolder.deleteID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setTitle("Delete Alert!");
                alert.setMessage("Are you sure you want to delete this file?");
                // Not cancelable, so the dialog closes only through its two buttons.
                alert.setCancelable(false);

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Nothing happens
                        dialog.dismiss();
                    }
                });
                alert.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // A file that no longer exists is neither removed from items nor
                            // reported; the dialog just closes.
                            if (file.exists()) {
                                boolean deleted = file.delete();
                                // A file that could not be deleted stays listed. Removal relies on
                                // File.equals matching paths.
                                if (!deleted) {
                                    Toast.makeText(mContext, "File could not be deleted", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                items.remove(file);
                                // Later rows are rebound so their click handlers capture their new
                                // positions, and notifyDataSetChanged then refreshes every row.
                                notifyItemRemoved(position);
                                notifyItemRangeChanged(position, items.size());
                                notifyDataSetChanged();

                                Toast.makeText(mContext, "File Deleted Successfully!", Toast.LENGTH_SHORT).show();
                                // An empty list closes the host activity; the cast throws if
                                // mContext is not an Activity.
                                if (items.size() == 0) {
                                    ((Activity) mContext).finish();
                                }
                                if (deleted) {
                                    // Asks the media scanner to rescan the path so media listings
                                    // drop the deleted file; both callbacks do nothing.
                                    MediaScannerConnection.scanFile(mContext, new String[]{file.getPath(), file.getPath()}, new String[]{"image/jpg", "video/mp4"}, new MediaScannerConnection.MediaScannerConnectionClient() {
                                        @Override
                                        public void onMediaScannerConnected() {
                                        }

                                        @Override
                                        public void onScanCompleted(String fPath, Uri uri) {
                                        }
                                    });
                                }
                            }
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                AlertDialog alertDialog = alert.create();
                alertDialog.show();

            }
        });


    }

    @Override
    public int getItemCount() {
        // Reads the shared list, so the count shrinks as files are deleted.
        return (items.size());
    }
}
