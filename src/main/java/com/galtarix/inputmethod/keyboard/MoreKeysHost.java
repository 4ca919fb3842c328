/*
 * Declares what a host of extra keys must support: showing a panel for a pressed view and key at a
 * given column and row, attaching to a container, reporting codes and keys by index, taking touch
 * down, move and up events with pointer id and time, and dismissing. A PanelCallback gets show,
 * bind and close events, and NO_OP ignores them.
 */
package com.galtarix.inputmethod.keyboard;

import android.view.View;
import android.view.ViewGroup;

public interface MoreKeysHost {
    /**
     * Listener for panel events.
     */
    interface PanelCallback {
        void onShow();
        void onBind(MoreKeysHost host);
        void onClose();
    }

    /**
     * Default implementation of the [PanelCallback] interface that does nothing.
     */
    PanelCallback NO_OP = new PanelCallback() {
        @Override
        public void onShow() {  }
        @Override
        public void onBind(MoreKeysHost host) {}
        @Override
        public void onClose() { }
    };

    void dismissPanel();
    void showPanel(View pressedView, PanelCallback moreKeysActionListener, int moreKeysColumn,
            int moreKeysRow, Key key);
    boolean isShowing();
    void attachTo(ViewGroup container);
    int getKeyCodeAt(int index);
    int getKeyAt(int index);
    void onTouchDown(int x, int y, int pointerId, long eventTime);
    void onTouchMove(int x, int y, int pointerId, long eventTime);
    void onTouchUp(int x, int y, int pointerId, long eventTime);
    void dismissMoreKeys();
}
