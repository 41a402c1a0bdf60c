/*
 * Feeds a RecyclerView from a list of Category objects. onCreateViewHolder inflates
 * walpitem_category, and MyViewHolder looks up its picture and name views. onBindViewHolder sets
 * the name, has Picasso load the category URL into the picture, and installs a click handler that
 * passes the row position, the Gson JSON of the category and its URL to the ItemClickListener.
 * clearItems and addItems change the held list and then send RecyclerView the matching change
 * notice.
 */
package com.belrono.wwallpro.walpadapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.belrono.wwallpro.R;
import com.belrono.wwallpro.walpmodel.entities.Category;

import java.util.Arrays;
import java.util.List;

/**
 * List of categories, each row its picture and name; a click hands on the category as JSON, the
 * form WallpapersActivity.start takes.
 */
public class WalpCategoryListAdapter extends RecyclerView.Adapter<WalpCategoryListAdapter.MyViewHolder> {
    public static final String TAG = "CategoryListAdapter";
    private static final Gson GSON = new Gson();
    /**
     * The caller's list is kept, not copied, so clearItems and addItems change the caller's list
     * as well.
     */
    private final List<Category> categories;
    private final LayoutInflater inflater;
    private final ItemClickListener listener;
    /**
     * Starts at 0. It is only stored and handed back; nothing in this class reads it.
     */
    private int serverCatCount;

    public WalpCategoryListAdapter(List<Category> categories, Activity activity, ItemClickListener listener) {
        this.categories = categories;
        this.inflater = activity.getLayoutInflater();
        this.listener = listener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new MyViewHolder(inflater.inflate(R.layout.walpitem_category, parent, false));
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        final Category category = categories.get(position);
        holder.name.setText(category.getName());
        Picasso.get().load(category.getUrl()).into(holder.image);
        // A new listener is set on every bind, so a recycled row always carries the category it
        // currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, so it accounts for items inserted after this
                // row was bound. The JSON has the form {"id":3,"name":"Nature","url":"..."}.
                listener.onItemClick(holder.getAdapterPosition(), GSON.toJson(category), category.getUrl());
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public void clearItems() {
        categories.clear();
        // The whole list changed, so RecyclerView drops every row.
        this.notifyDataSetChanged();
    }

    public void addItems(final Category[] items) {
        categories.addAll(Arrays.asList(items));
        // The start index is derived after appending. For example, 3 existing items plus 2 new
        // gives size 5, so the range starts at 3 with count 2. An empty array notifies a range of
        // zero items.
        this.notifyItemRangeInserted(categories.size() - items.length, items.length);
    }

    public void setServerCatCount(int count) {
        this.serverCatCount = count;
    }

    public int getServerCatCount() {
        return this.serverCatCount;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView name;

        MyViewHolder(View view) {
            super(view);
            this.image = view.findViewById(R.id.image_view);
            this.name = view.findViewById(R.id.category_name);
        }
    }

    public interface ItemClickListener {
        void onItemClick(int position, String categoryJson, String url);
    }
}
