/*
 * Static helpers that set a view's gravity or height, or a window's height. Each one writes the
 * parameters back only when the value actually differs, so an unchanged value requests no new
 * layout.
 */
package app.guide;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public final class LayoutParamsUtil {
    /**
     * Only LinearLayout and FrameLayout parameters carry a gravity field here. Any other parameter
     * type throws IllegalArgumentException naming its class, so the view must already sit in one
     * of those parents.
     */
    public static void setGravity(View view, int gravity) {
        ViewGroup.LayoutParams params0 = view.getLayoutParams();
        if (params0 instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params =
                    ((LinearLayout.LayoutParams) view.getLayoutParams());
            if (params.gravity != gravity) {
                params.gravity = gravity;
                view.setLayoutParams(params);
            }
        } else if (params0 instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params =
                    ((FrameLayout.LayoutParams) view.getLayoutParams());
            if (params.gravity != gravity) {
                params.gravity = gravity;
                view.setLayoutParams(params);
            }
        } else {
            throw new IllegalArgumentException(
                    "Layout parameter doesn't have gravity: " + params0.getClass().getName());
        }
    }

    /**
     * The view must already have layout parameters. height is in pixels or is MATCH_PARENT or
     * WRAP_CONTENT.
     */
    public static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params.height != height) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    /**
     * The attributes are read, changed and passed back through setAttributes, because editing the
     * returned object alone does not update the window.
     */
    public static void setWindowHeight(Window window, int height) {
        WindowManager.LayoutParams params = window.getAttributes();
        if (params.height != height) {
            params.height = height;
            window.setAttributes(params);
        }
    }
}
