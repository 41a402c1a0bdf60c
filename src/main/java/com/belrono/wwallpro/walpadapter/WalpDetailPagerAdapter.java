/*
 * Builds ViewPager pages from Preview items: each page inflates the given layout, loads its image
 * with Picasso into a Target, and reports taps and long presses to the click listener as "click"
 * and "long". The inflated root view is both added to the container and returned as the page key,
 * so isViewFromObject compares by identity and destroyItem removes that same view. Each loaded
 * bitmap is also written to the storage cache under the image's file name.
 */
package com.belrono.wwallpro.walpadapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import com.github.ybq.android.spinkit.SpinKitView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.belrono.wwallpro.R;
import com.belrono.wwallpro.walpmodel.entities.Preview;
import com.belrono.wwallpro.walputil.OnItemClickListener;
import com.belrono.wwallpro.walputil.StorageHelper;

import java.util.ArrayList;
import java.util.Arrays;

public class WalpDetailPagerAdapter extends PagerAdapter {
    public static final String TAG = "DetailPagerAdapter";
    private final OnItemClickListener itemClickListener;
    /**
     * Page order and count come from this list; addItems appends to it and to previews in the same
     * call.
     */
    private ArrayList<Object> mData = new ArrayList<Object>();
    private ArrayList<Preview> previews = new ArrayList<Preview>();
    private LayoutInflater  mInflater;
    private int mLayoutResource;
    public WalpDetailPagerAdapter(Context context, int layoutResource, OnItemClickListener clickListener) {
        mInflater = LayoutInflater.from(context);
        mLayoutResource = layoutResource;
        this.itemClickListener = clickListener;
    }
    /**
     * A null array makes Arrays.asList throw before either list changes.
     */
    public void addItems(final Preview[] preview) {
        mData.addAll(Arrays.asList(preview));
        previews.addAll(Arrays.asList(preview));
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only a RelativeLayout root is removed, so the layout resource given to the constructor
        // needs a RelativeLayout root for pages to leave the container.
        if (object instanceof RelativeLayout) {
            RelativeLayout view = (RelativeLayout) object;
            container.removeView(view);
        }
    }
    @Override
    public int getCount() {
        return mData.size();
    }
    public Object getItem(int position) {
        return mData.get(position);
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Preview prev = (Preview) getItem(position);
        String imgurl = prev.getUrl();
        // Every "/ico_v/" segment becomes "/pic_v/"; for ".../ico_v/a.jpg" the page loads
        // ".../pic_v/a.jpg", and URLs without that segment pass through unchanged.
        imgurl = imgurl.replace("/ico_v/","/pic_v/");
        NormalDetailHolder holder = new NormalDetailHolder(mInflater.inflate(mLayoutResource, container, false));
        holder.loadPreview(imgurl);
        container.addView(holder.itemView);
        return holder.itemView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void setOrientationType() {
    }

    /**
     * Holds one page's image view and spinner; its touch listeners forward to the adapter's
     * itemClickListener, which must not be null.
     */
    private class NormalDetailHolder extends ViewHolder {
        ImageView wallpaperImage;
        SpinKitView progressBar;
        NormalDetailHolder(View layout) {
            super(layout);
            progressBar   = itemView.findViewById(R.id.progress_bar);
            wallpaperImage = itemView.findViewById(R.id.image_view);
            wallpaperImage.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    itemClickListener.onItemClick("long");
                    // false leaves the long press unconsumed, so on release the click listener
                    // also runs and the listener receives "long" then "click".
                    return false;
                }
            });
            wallpaperImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClickListener.onItemClick("click");
                }
            });
        }
        private void loadPreview(String url) {

            // Takes the text after the last '/': ".../pic_v/a.jpg" gives "a.jpg", and a URL with
            // no '/' gives the whole string since lastIndexOf returns -1.
            final String cacheFileName = url.substring(url.lastIndexOf('/') + 1);
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    wallpaperImage.setImageBitmap(bitmap);
                    progressBar.setVisibility(View.GONE);
                    // Saved only after the image is shown and the spinner hidden, using the page
                    // view's context.
                    StorageHelper.saveBitmapCache(itemView.getContext(), bitmap, cacheFileName);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // The spinner is hidden on failure too, leaving an empty page and a toast.
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(itemView.getContext(), R.string.bad_connection, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            // Picasso keeps targets weakly; the tag holds a strong reference
            wallpaperImage.setTag(target);
            Picasso.get().load(url).into(target);
        }
    }
    /**
     * Minimal holder base that keeps the page's root view for subclasses.
     */
    private abstract class ViewHolder {
        View itemView;
        ViewHolder(View view) {
            this.itemView = view;
        }
    }
}
