/*
 * Contract for a preview placed beside a transformed key rectangle, with hide, click action and
 * release.
 */
package com.galtarix.inputmethod.keyboard;

import android.graphics.Matrix;
import android.graphics.RectF;

public interface PreviewPanel {
    void show(Matrix transform, RectF keyRect, boolean preferLeft);
    void hide();
    void setClickAction(Runnable action);
    void release();
}
