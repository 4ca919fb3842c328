package nested.scroll;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

/**
 * Takes the insets for view v and returns a WindowInsetsCompat result.
 */
public interface WindowInsetsListener {

    WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets);
}
