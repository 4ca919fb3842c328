/*
 * An EditText that logs every key event it receives and lets one registered KeyPreImeListener see
 * each key before the input method does. If the listener returns true, the key is consumed there.
 * Otherwise normal pre-IME handling continues.
 */
package com.galreVan.galreVanKeyboard_dinki.typing;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

public class GameEditText extends EditText {
  public interface KeyPreImeListener {
    boolean onPreImeKey(int keyCode, KeyEvent event);
  }

  private KeyPreImeListener listener;

  public GameEditText(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public GameEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    Log.d("GameEditText", "dispatchKeyEvent " + event);
    return super.dispatchKeyEvent(event);
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    Log.d("GameEditText", "onKeyPreIme " + event);
    // With no listener set, or when the listener returns false, the event falls through to the
    // standard handling.
    if (listener != null && listener.onPreImeKey(keyCode, event)) {
      return true;
    }
    return super.onKeyPreIme(keyCode, event);
  }

  public void setListener(KeyPreImeListener listener) {
    this.listener = listener;
  }
}
