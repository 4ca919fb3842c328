/*
 * Shows a preview bubble beside a key. The bubble square goes on one side of the key rectangle, is
 * mapped through the caller's transform, and moves to the other side if it leaves the screen
 * horizontally. It is drawn in a transparent layout added to the window's content view. A separate
 * PopupWindow holding an empty view covers the key and bubble, grown by padding, so taps there run
 * the click action; release detaches the layout and dismisses the popup.
 */
package com.galtarix.inputmethod.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.galtarix.inputmethod.latin.R;

public final class PreviewPopup implements PreviewPanel {
    private final RelativeLayout container;
    private final View clickTarget;
    /**
     * Margin in pixels added on every side of the popup's touch area, converted from a
     * density-independent integer resource.
     */
    private final float padding;
    /**
     * Full display size in pixels; show checks only the bubble's left and right edges against it.
     */
    private final RectF screenBounds;
    private final PopupWindow popup;
    private final PreviewBubbleView bubble;

    public PreviewPopup(Context context, View anchor) {
        Resources res = context.getResources();
        padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                res.getInteger(R.integer.preview_bubble_padding), res.getDisplayMetrics());

        DisplayMetrics dm = res.getDisplayMetrics();
        screenBounds = new RectF(0f, 0f, dm.widthPixels, dm.heightPixels);

        container = new RelativeLayout(context);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        container.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // May be null, in which case the container, and with it the bubble, is left unattached.
        ViewGroup contentRoot = findContentRoot(anchor);

        bubble = new PreviewBubbleView(context);
        container.addView(bubble);

        if (contentRoot != null) {
            contentRoot.addView(container);
        }

        popup = new PopupWindow(context);
        popup.setBackgroundDrawable(null);

        this.clickTarget = new View(context);
        // The popup's only content is this empty view, which has no background and serves as the
        // tap target for setClickAction.
        popup.setContentView(this.clickTarget);
    }

    @Nullable
    private static ViewGroup findContentRoot(View anchor) {
        View decorView = anchor.getRootView();
        if (decorView == null) {
            return null;
        }
        ViewGroup contentRoot = decorView.findViewById(android.R.id.content);
        if (contentRoot == null) {
            return null;
        }
        return contentRoot;
    }

    /**
     * Builds a square whose side is the key's height, top-aligned with the key and touching its
     * left or right edge, then maps it through transform. Example: key (100, 50, 160, 90) has
     * height 40, so the left square is (60, 50, 100, 90) and the right one (160, 50, 200, 90)
     * before mapping.
     */
    private static final RectF computeBubbleRect(Matrix transform, RectF rect, boolean preferLeft) {
        float h = rect.height();
        RectF r;
        if (preferLeft) {
            r = new RectF(rect.left - h, rect.top, rect.left, rect.top + h);
        } else {
            r = new RectF(rect.right, rect.top, rect.right + h, rect.top + h);
        }
        transform.mapRect(r);
        return r;
    }

    @Override
    public void hide() {
        bubble.setVisibility(View.GONE);
        popup.dismiss();
    }

    @Override
    public void show(Matrix transform, RectF keyRect, boolean preferLeft) {
        RectF bubbleRect = computeBubbleRect(transform, keyRect, preferLeft);

        // Switches side at most once; the other square is used even if it also leaves the screen.
        if (bubbleRect.left < screenBounds.left || screenBounds.right < bubbleRect.right) {
            // Try another side
            bubbleRect = computeBubbleRect(transform, keyRect, !preferLeft);
        }
        bubble.setDrawBounds(bubbleRect);

        RectF popupBounds = new RectF();
        // The popup area is the mapped key rectangle joined with the bubble, then grown by
        // padding, since a negative inset enlarges the rectangle.
        transform.mapRect(popupBounds, keyRect);
        popupBounds.union(bubbleRect);
        popupBounds.inset(-padding, -padding);

        int[] posOnScreen = new int[2];
        // The rectangles are compared with screen bounds, so the container's screen origin is
        // subtracted to place both the bubble and the popup.
        container.getLocationOnScreen(posOnScreen);

        int xOffset = posOnScreen[0];
        int yOffset = posOnScreen[1];

        bubble.setX(bubbleRect.left - xOffset);
        bubble.setY(bubbleRect.top - yOffset);
        bubble.setVisibility(View.VISIBLE);

        // A popup already showing is moved and resized in place; otherwise its size is set before
        // showAtLocation. The int casts truncate the float coordinates.
        if (popup.isShowing()) {
            popup.update((int) popupBounds.left - xOffset, (int) popupBounds.top - yOffset,
                    (int) popupBounds.width(), (int) popupBounds.height());
        } else {
            popup.setWidth((int) popupBounds.width());
            popup.setHeight((int) popupBounds.height());
            popup.showAtLocation(container, Gravity.NO_GRAVITY,
                    (int) popupBounds.left - xOffset,
                    (int) popupBounds.top - yOffset);
        }
    }

    @Override
    public void setClickAction(Runnable action) {
        // Each call replaces the previous listener, so only the latest action runs on a tap.
        clickTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        });
    }

    @Override
    public void release() {
        if (container != null) {
            ViewParent parent = container.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(container);
            }
            container.removeAllViews();
        }
        if (popup != null) {
            popup.dismiss();
        }
    }

    /**
     * Fills a bounds-sized area with the background color, then fills a resource polygon scaled to
     * the same size. Only the width and height of bounds are used; the owner positions the view
     * through setX and setY.
     */
    private static class ShapeDrawView extends View {
        private final Path shapePath;
        private final int backgroundColor;
        private final int shapeColor;

        private final Path outlinePath = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix matrix = new Matrix();
        private final RectF bounds = new RectF();

        public ShapeDrawView(Context context, int shapeCoordsResId, int shapeScaleResId,
                             int backgroundColorResId, int shapeColorResId) {
            super(context);

            Resources res = context.getResources();
            this.shapePath = buildShapePath(res, shapeCoordsResId, shapeScaleResId);
            this.backgroundColor = res.getColor(backgroundColorResId);
            this.shapeColor = res.getColor(shapeColorResId);
        }

        /**
         * Reads the array as consecutive x, y pairs, so it must hold an even count: the first pair
         * starts the path, each later pair adds a line, and the path is closed. Values are divided
         * by the scale integer, so with scale 100 the point (50, 100) becomes (0.5, 1.0).
         */
        private static Path buildShapePath(Resources res, int shapeCoordsResId, int shapeScaleResId) {
            float scale = 1.0f / res.getInteger(shapeScaleResId);
            int[] shapeCoords = res.getIntArray(shapeCoordsResId);

            Path path = new Path();
            for (int i = 0; i < shapeCoords.length; i += 2) {
                if (i == 0) {
                    path.moveTo(shapeCoords[i] * scale, shapeCoords[i + 1] * scale);
                } else {
                    path.lineTo(shapeCoords[i] * scale, shapeCoords[i + 1] * scale);
                }
            }
            path.close();
            return path;
        }

        public void setDrawBounds(RectF rect) {
            bounds.set(rect);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setColor(backgroundColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0f, 0f, bounds.width(), bounds.height(), paint);

            matrix.reset();
            // Stretches the unit-sized shape to the bounds; the fill style set above also applies
            // to the path.
            matrix.postScale(bounds.width(), bounds.height());

            shapePath.transform(matrix, outlinePath);

            paint.setColor(shapeColor);

            canvas.drawPath(outlinePath, paint);
        }
    }

    private final static class PreviewBubbleView extends ShapeDrawView {
        public PreviewBubbleView(Context context) {
            super(context, R.array.preview_bubble_shape,  R.integer.preview_bubble_shape_scale,
                    R.color.preview_bubble_background,  R.color.preview_bubble_shape);
        }
    }
}
