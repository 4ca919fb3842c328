// Stand-in for the Android-Image-Cropper library's view (not served): shows the image with a crop frame whose nearest corner follows the finger.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    private final RectF frame = new RectF();
    private final Paint paint = new Paint();

    public CropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        paint.setColor(Color.YELLOW);
    }

    /** Where the image is drawn, in view coordinates. */
    private RectF imageBounds() {
        final Drawable d = getDrawable();
        final RectF r = new RectF();
        if (d != null) {
            r.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            getImageMatrix().mapRect(r);
            r.offset(getPaddingLeft(), getPaddingTop());
        }
        return r;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        frame.set(imageBounds());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final RectF image = imageBounds();
        final float x = Math.max(image.left, Math.min(image.right, event.getX()));
        final float y = Math.max(image.top, Math.min(image.bottom, event.getY()));
        if (x - frame.left < frame.right - x) {
            frame.left = x;
        } else {
            frame.right = x;
        }
        if (y - frame.top < frame.bottom - y) {
            frame.top = y;
        } else {
            frame.bottom = y;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(frame, paint);
    }

    /** The frame in the pixels of a bitmap of the given size; the whole bitmap before layout. */
    Rect getCropRect(int width, int height) {
        final RectF image = imageBounds();
        if (image.isEmpty() || frame.isEmpty()) {
            return new Rect(0, 0, width, height);
        }
        final Rect r = new Rect(
                (int) ((frame.left - image.left) / image.width() * width),
                (int) ((frame.top - image.top) / image.height() * height),
                (int) Math.ceil((frame.right - image.left) / image.width() * width),
                (int) Math.ceil((frame.bottom - image.top) / image.height() * height));
        r.intersect(0, 0, width, height);
        return r;
    }

    /** What the crop screen hands back: the cropped file, or the error. */
    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        /** The cropped image. */
        public Uri getUri() {
            return uri;
        }

        /** What went wrong, if anything. */
        public Exception getError() {
            return error;
        }
    }
}
