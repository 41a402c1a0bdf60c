// Stand-in for SpinKit's DoubleBounce (com.github.ybq:Android-SpinKit), which no registry here
// serves: two still circles, a large pale one under a small dark one.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class DoubleBounce extends Sprite {
    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius / 2, paint);
    }
}
