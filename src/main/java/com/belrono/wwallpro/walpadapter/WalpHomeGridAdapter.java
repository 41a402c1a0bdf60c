/*
 * Feeds a RecyclerView grid of Preview thumbnails, each cell sized to the given width and height
 * and loaded by Picasso at that size, with a spinner until the image arrives. addItems appends
 * previews, rebuilds one JSON string of all previews with "ico_v" swapped for "pic_v", and
 * notifies only the inserted range. A cell click passes its current adapter position, the preview
 * URL and that JSON to the ItemClickListener. serverPreviewCount is only stored and returned for
 * callers.
 */
package com.belrono.wwallpro.walpadapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.belrono.wwallpro.R;
import com.belrono.wwallpro.walpmodel.entities.Preview;

import java.util.ArrayList;
import java.util.Arrays;

public class WalpHomeGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "HomeGridAdapter";
    private ArrayList<Object> mData = new ArrayList<Object>();
    private ArrayList<Preview> previews = new ArrayList<Preview>();
    private LayoutInflater inflater;
    private int previewWidth;
    private int previewHeight;
    private ItemClickListener listener;
    private int serverPreviewCount;
    private String previewsString;

    public WalpHomeGridAdapter(Activity activity, int imageWidth, int imageHeight, ItemClickListener listener) {
        this.inflater = activity.getLayoutInflater();
        this.previewWidth = imageWidth;
        this.previewHeight = imageHeight;
        this.listener = listener;
    }
    @Override
    public int getItemViewType(int position) {
        // A single view type, so every cell uses MyViewHolder.
        return 0;
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyViewHolder(inflater.inflate(R.layout.walpgrid_item, parent, false), previewWidth, previewHeight);
    }
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewholder, int position) {
        // A non-Preview entry or a holder of another type leaves the cell as it was last bound.
        if (mData.get(position) instanceof Preview) {
            if (viewholder instanceof MyViewHolder) {
                final MyViewHolder myViewHolder = (MyViewHolder)viewholder;
                if (mData.get(position) instanceof Preview) {
                    final Preview preview   = (Preview) mData.get(position);
                    // The spinner is shown again on each bind because holders are recycled and may
                    // carry a spinner hidden by an earlier load; the error callbacks leave it
                    // visible.
                    myViewHolder.progressBar.bringToFront();
                    myViewHolder.progressBar.setVisibility(View.VISIBLE);
                    Picasso.get().load(preview.getUrl())
                            .resize(previewWidth, previewHeight)
                            .into(myViewHolder.thumbnail, new Callback() {
                                @Override
                                public void onSuccess() {
                                    myViewHolder.progressBar.setVisibility(View.GONE);
                                }

                                public void onError() {

                                }

                                @Override
                                public void onError(Exception e) {

                                }
                            });
                    myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // getAdapterPosition is read at click time so it reflects items
                            // inserted since binding; it is RecyclerView.NO_POSITION (-1) if the
                            // item is no longer in the adapter.
                            listener.onItemClick(myViewHolder.getAdapterPosition(), preview.getUrl(),previewsString);
                        }
                    });
                }
            }
        }
    }
    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Both lists are emptied and every cell is dropped with one full change notification.
     */
    public void clearItems() {
        mData.clear();
        previews.clear();
        this.notifyDataSetChanged();
    }

    public void addItems(final Preview[] preview) {
        mData.addAll(Arrays.asList(preview));
        previews.addAll(Arrays.asList(preview));
        // The JSON covers every preview added so far, not just this batch; replaceAll treats
        // "ico_v" as a regex with no special characters and replaces it everywhere in the string,
        // including fields other than the URL.
        Gson gson = new Gson();
        previewsString = gson.toJson(previews);
        previewsString = previewsString.replaceAll("ico_v","pic_v");
        // The start is the old size: with 10 items and 5 added, positions 10 to 14 are reported as
        // inserted, and an empty array reports nothing.
        this.notifyItemRangeInserted(mData.size() - preview.length, preview.length);
    }

    public void setServerPreviewCount(int count) {
        this.serverPreviewCount = count;
    }

    public int getServerPreviewCount() {
        return this.serverPreviewCount;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        SpinKitView progressBar;
        MyViewHolder(View view, int imageWidth, int imageHeight) {
            super(view);
            // Fixed layout params make every cell exactly the size the images are resized to.
            view.setLayoutParams(new RecyclerView.LayoutParams(imageWidth, imageHeight));
            this.progressBar   = view.findViewById(R.id.progress_bar);
            this.progressBar.bringToFront();
            this.progressBar.setVisibility(View.VISIBLE);
            this.thumbnail = view.findViewById(R.id.image_view);
        }
    }
    /**
     * previewsJson is the full JSON string built in addItems.
     */
    public interface ItemClickListener {
        void onItemClick(int position, String previewUrl, String previewsJson);
    }
}
