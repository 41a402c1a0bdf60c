// Stand-in for TagView (com.github.tommykw:TagView), which no registry here serves: one
// clickable tag per item, side by side in a row that scrolls sideways.
package com.github.tommykw.tagview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class TagView<T> extends HorizontalScrollView {
    private final LinearLayout row;
    private TagClickListener<T> clickListener;

    public TagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        addView(row);
    }

    public void setTags(List<T> items, DataTransform<T> transform) {
        row.removeAllViews();
        for (final T item : items) {
            TextView tag = new TextView(getContext());
            tag.setText(transform.transfer(item));
            tag.setTextColor(Color.WHITE);
            tag.setBackgroundColor(Color.rgb(0x37, 0x47, 0x4F));
            tag.setPadding(24, 12, 24, 12);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(8, 8, 8, 8);
            tag.setOnClickListener(view -> {
                if (clickListener != null) clickListener.onTagClick(item);
            });
            row.addView(tag, params);
        }
    }

    public void setClickListener(TagClickListener<T> listener) {
        this.clickListener = listener;
    }

    public interface TagClickListener<T> {
        void onTagClick(T source);
    }
}
