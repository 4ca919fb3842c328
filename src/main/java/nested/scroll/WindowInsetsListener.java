package nested.scroll;

import android.view.View;

/**
 * Takes the insets for view v and returns a WindowInsetsHolder result.
 */
public interface WindowInsetsListener {

    WindowInsetsHolder onApplyWindowInsets(View v, WindowInsetsHolder insets);
}
