/*
 * Lays out a full-size camera surface plus four 1-pixel guide lines at the quarter and
 * three-quarter positions in each direction. After every layout pass it reports the region between
 * those lines to a registered listener. Children are matched by view ID, and any unrecognized
 * child fills the whole layout.
 */
package com.wellelor.camera;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class CustomLayout extends FrameLayout {
    public CustomLayout(Context context) {
        super(context);
    }

    public CustomLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Called from onLayout on every layout pass, whether or not the size changed.
     */
    public interface CenterRectListener {
        void onCenterRectChanged(RectF centerRect);
    }

    /**
     * One RectF is reused for every report, so a listener that keeps the reference sees it
     * overwritten by the next layout.
     */
    private RectF centerRect = new RectF();
    private CenterRectListener centerRectListener = null;

    public void setCenterRectListener(CenterRectListener centerRectListener) {
        this.centerRectListener = centerRectListener;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed in this layout's own coordinates, not the parent's
        r -= l;
        b -= t;
        l = 0;
        t = 0;
        int count = getChildCount();
        // Guide positions are the floor of a quarter of the size. For 1080x1920, quarterWidth is
        // 270 and quarterHeight 480, so vertical lines sit at x 270 and 810 and horizontal lines
        // at y 480 and 1440, each one pixel thick.
        int quarterHeight = (int)Math.floor(getHeight() / 4f);
        int quarterWidth = (int)Math.floor(getWidth() / 4f);


        int verticalLeft1 = quarterWidth + l;
        int verticalLeft1Right = verticalLeft1 + 1;
        int horizontalTop1 = quarterHeight + t;
        int horizontalTop1Bottom = horizontalTop1 + 1;
        int verticalLeft2 = quarterWidth * 3 + l;
        int verticalLeft2Right = verticalLeft2 + 1;
        int horizontalTop2 = quarterHeight * 3 + t;
        int horizontalTop2Bottom = horizontalTop2 + 1;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // GONE children get no layout call at all, while INVISIBLE ones still get their slot.
            if (child.getVisibility() != GONE) {
                switch (child.getId()) {
                    case R.id.surface:
                        child.layout(l, t, r, b);
                        break;
                    case R.id.vertical_view1:
                        child.layout(verticalLeft1, t, verticalLeft1Right, b);
                        break;
                    case R.id.vertical_view2:
                        child.layout(verticalLeft2, t, verticalLeft2Right, b);
                        break;
                    case R.id.horizontal_view1:
                        child.layout(l, horizontalTop1, r, horizontalTop1Bottom);
                        break;
                    case R.id.horizontal_view2:
                        child.layout(l, horizontalTop2, r, horizontalTop2Bottom);
                        break;
                    default:
                        child.layout(l, t, r, b);
                        break;
                }
            }
        }

        if (centerRectListener != null) {
            // The rectangle starts just past the first lines and ends at the far edges of the
            // second ones; with the numbers above it is (271, 481, 811, 1441).
            centerRect.set(verticalLeft1Right, horizontalTop1Bottom, verticalLeft2Right, horizontalTop2Bottom);
            centerRectListener.onCenterRectChanged(centerRect);
        }
    }
}
