/*
 * Shows saved favourites from the default Realm in a grid, newest first by their time field. The
 * Realm instance is opened in onCreate and closed in onDestroy. Every onResume builds a fresh
 * adapter over a new sorted query, so the grid reflects favourites changed while the screen was
 * hidden. Cell sizes are computed once in onCreate and passed to each new adapter.
 */
package com.belrono.wwallpro.walpactivities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrono.wwallpro.R;
import com.belrono.wwallpro.walpadapter.WalpMyRecyclerViewAdapter;
import com.belrono.wwallpro.walpmodel.RealmFavourite;

import io.realm.Realm;
import io.realm.Sort;

public class WalpFavouritesActivity extends AppCompatActivity {

    /**
     * Starts this screen from any caller's context without extras.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, WalpFavouritesActivity.class);
        context.startActivity(intent);
    }
    private int previewWidth;
    private int previewHeight;
    private TextView messageView;
    private RecyclerView recyclerView;
    /**
     * Owned by this activity: every query in setUpRecyclerView runs on it, and it must stay open
     * until onDestroy closes it.
     */
    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.walpactivity_favourites);
        realm = Realm.getDefaultInstance();
        recyclerView = findViewById(R.id.recycler_view);
        messageView = findViewById(R.id.message);
        initPreviewSizes(getResources().getConfiguration().orientation);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_24dp);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
            getSupportActionBar().setTitle(R.string.menu_favourites);
        }

    }

    /**
     * Uses the same sizing as the downloads screen. One cell width is the screen width minus
     * paddings divided by columns_count, with a 16:9 portrait or 9:16 landscape height. Two half
     * paddings are then added to each side.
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

    private void setUpRecyclerView() {
        WalpMyRecyclerViewAdapter adapter = new WalpMyRecyclerViewAdapter(this, realm.where(RealmFavourite.class).sort("time", Sort.DESCENDING).findAll(), true, previewWidth, previewHeight);
        // Uses columns_count, the same value initPreviewSizes divided the width by.
        recyclerView.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.columns_count)));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // Runs a separate count query. The message text is only set when the table is empty and is
        // not cleared here later.
        if (realm.where(RealmFavourite.class).count() == 0) {
            messageView.setText(R.string.message_favourites_empty);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate on first start and again on every return, replacing the adapter each
        // time.
        setUpRecyclerView();
    }
}
