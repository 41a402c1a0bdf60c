/*
 * Shows the user's favourite wallpapers from a Realm collection as a list of thumbnails, each
 * loaded and resized by Picasso while a progress bar shows. The constructor serializes the whole
 * collection, as it is at that moment, into one JSON list of Preview objects. Every tap sends that
 * list to WalpPictureActivity, together with the tapped item's URL and its adapter position.
 */
package com.belrono.wwallpro.walpadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.belrono.wwallpro.R;
import com.belrono.wwallpro.walpactivities.WalpPictureActivity;
import com.belrono.wwallpro.walpmodel.RealmFavourite;
import com.belrono.wwallpro.walpmodel.entities.Preview;

import io.realm.OrderedRealmCollection;
import io.realm.RealmRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class WalpMyRecyclerViewAdapter extends RealmRecyclerViewAdapter<RealmFavourite, WalpMyRecyclerViewAdapter.MyViewHolder> {
    public static final String TAG = "MyRecyclerViewAdapter";

    /**
     * JSON array with one Preview per favourite, in collection order. It is built once in the
     * constructor and shared by every holder's click listener.
     */
    private String previewJson;
    /**
     * Target size in pixels for each Picasso thumbnail. The same values are also written into
     * every Preview in the JSON.
     */
    int previewWidth, previewHeight;

    public WalpMyRecyclerViewAdapter(Context context,
                                    OrderedRealmCollection<RealmFavourite> data,
                                    boolean autoUpdate,int previewWidth, int previewHeight
                                    ) {
        super(data, autoUpdate);
        setPreviewDimen(previewWidth, previewHeight);

        Gson gson = new Gson();
        List<Preview> previews = new ArrayList<>();

        // The loop follows the collection's order, so a position in the adapter points to the same
        // entry in the JSON list as long as the collection has not changed.
        for (RealmFavourite favourite : data) {
            previews.add(new Preview(favourite.getId(),favourite.getUrl(),
                    favourite.getTags(), previewWidth, previewHeight));
        }

        previewJson = gson.toJson(previews);
    }

    public void setPreviewDimen(int previewWidth, int previewHeight) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ProgressBar progressBar;
        LinearLayout linearLayout;

        MyViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.image_view);
            progressBar = view.findViewById(R.id.progress_bar);

            // The listener is attached once per holder and reads the position only when tapped, so
            // a recycled holder opens whichever item it currently shows.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // getAdapterPosition() is NO_POSITION (-1) while the item is being removed or
                    // rebound; a tap then does nothing.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    WalpPictureActivity.start(view.getContext(), getItem(getAdapterPosition()).getUrl(), previewJson, getAdapterPosition());
                }
            });
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.walpitem_favourite, parent, false);
        return new MyViewHolder(view);


    }

    @Override
    public void onBindViewHolder(final MyViewHolder myViewHolder, int i) {
        // Picasso cancels any earlier load into the same ImageView. On success it hides this
        // holder's progress bar. On error it only prints the trace, so the bar stays visible.
        Picasso.get()
                .load(getItem(i).getUrl())
                .resize(previewWidth, previewHeight).into(myViewHolder.imageView, new Callback() {
            @Override
            public void onSuccess() {
                myViewHolder.progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }
}
