/*
 * Wraps the editor's InputConnection so that editing calls can be queued onto a background
 * "keyinput" HandlerThread when async mode is on, or run inline when it is off. Write-style calls
 * (commit, compose, batch edits, queued key events) capture the current connection and post a
 * task. Query-style calls and some actions first block in waitForPending until the pending count
 * reaches zero, then call the connection directly on the caller's thread, so they observe earlier
 * writes in order. pendingCount is shared between threads under the handler's monitor, and
 * completion is signalled on this object's monitor. updateInputConnection must run before the
 * other calls, since connection starts null.
 */
package app.guide;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.galreVan.galreVanKeyboard_dinki.SoftKeyboard;

public class AsyncInputConnection {
    private final SoftKeyboard keyboard;
    private InputConnection connection;
    private Handler handler;
    /**
     * Number of posted tasks not yet finished; it is read and changed only while holding the
     * handler's lock.
     */
    private int pendingCount;
    /**
     * Off by default, so until setAsyncEnabled(true) every call runs on the caller's thread.
     */
    private boolean asyncEnabled;

    public AsyncInputConnection(final SoftKeyboard keyboard) {
        this.keyboard = keyboard;

        // Background priority keeps queued edits from competing with UI work; the thread's looper
        // backs the handler that post uses.
        HandlerThread thread = new HandlerThread("keyinput", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    // Ends the "keyinput" thread once the tasks already queued have run; the keyboard calls it
    // when the service is destroyed.
    public void close() {
        handler.getLooper().quitSafely();
    }

    // Runs the task directly, or on the input thread while counting it as pending when async mode is on.
    private void post(final Runnable task) {
        if (!asyncEnabled) {
            task.run();
            return;
        }

        // The count is raised before posting, so a waitForPending racing with this call cannot see
        // zero while the task is queued.
        synchronized (handler) {
            ++pendingCount;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                task.run();
                synchronized (handler) {
                    --pendingCount;
                    // Only the task that brings the count back to zero wakes a waiter; earlier
                    // tasks leave it sleeping.
                    if (pendingCount == 0) {
                        synchronized (AsyncInputConnection.this) {
                            AsyncInputConnection.this.notify();
                        }
                    }
                }
            }
        });
    }

    // Blocks until all queued tasks have run, so synchronous calls see their effects.
    private void waitForPending() {
        if (!asyncEnabled) return;

        while (true) {
            synchronized (handler) {
                if (pendingCount == 0) return;
            }
            try {
                synchronized (this) {
                    // The 5 ms timeout makes the loop recheck the count even if the notify fired
                    // between the check above and this wait, which would otherwise be missed.
                    wait(5);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void beginBatchEdit() {
        // Captured now so the task acts on the connection current at call time, even if
        // updateInputConnection replaces it before the task runs.
        final InputConnection captured = connection;
        post(new Runnable() {
            @Override
            public void run() {
                captured.beginBatchEdit();
            }
        });
    }

    public void clearMetaKeyStates(int states) {
        waitForPending();

        connection.clearMetaKeyStates(states);
    }

    public void commitCompletion(final CompletionInfo text) {
        final InputConnection captured = connection;
        post(new Runnable() {
            @Override
            public void run() {
                captured.commitCompletion(text);
            }
        });
    }

    public void commitText(CharSequence text, final int newCursorPosition) {
        // The subSequence over the full length is taken before queuing, so the task holds a
        // sequence obtained at call time rather than reading the caller's object later.
        final CharSequence textCopy = text.subSequence(0, text.length());
        final InputConnection captured = connection;
        post(new Runnable() {
            @Override
            public void run() {
                captured.commitText(textCopy, newCursorPosition);
            }
        });
    }

    public void endBatchEdit() {
        final InputConnection captured = connection;
        post(new Runnable() {
            @Override
            public void run() {
                captured.endBatchEdit();
            }
        });
    }

    public void finishComposingText() {
        final InputConnection captured = connection;
        post(new Runnable() {
            @Override
            public void run() {
                captured.finishComposingText();
            }
        });
    }

    public int getCursorCapsMode(int reqModes) {
        waitForPending();

        return connection.getCursorCapsMode(reqModes);
    }

    public ExtractedText getExtractedText(ExtractedTextRequest request, int flags) {
        waitForPending();

        return connection.getExtractedText(request, flags);
    }

    public void performContextMenuAction(int id) {
        waitForPending();

        connection.performContextMenuAction(id);
    }

    public void performEditorAction(int editorAction) {
        waitForPending();

        connection.performEditorAction(editorAction);
    }

    public void sendDownUpKeyEvents(final int keyEventCode) {
        post(new Runnable() {
            @Override
            public void run() {
                // Routed through the keyboard instead of a captured connection, but it still keeps
                // its place in the queue behind earlier edits.
                keyboard.sendDownUpKeyEvents(keyEventCode);
            }
        });
    }

    public void sendKeyChar(final char c) {
        post(new Runnable() {
            @Override
            public void run() {
                keyboard.sendKeyChar(c);
            }
        });
    }

    public boolean sendKeyEvent(KeyEvent event) {
        // Unlike sendKeyEventQueued, this waits for queued edits and returns the connection's
        // result directly.
        waitForPending();

        return connection.sendKeyEvent(event);
    }

    public void sendKeyEventQueued(final KeyEvent event) {
        final InputConnection captured = connection;
        post(new Runnable() {
            @Override
            public void run() {
                captured.sendKeyEvent(event);
            }
        });
    }

    public void setAsyncEnabled(boolean enabled) {
        // Affects only later calls; tasks already posted still run on the thread.
        asyncEnabled = enabled;
    }

    public void setComposingText(final CharSequence text, final int newCursorPosition) {
        final InputConnection captured = connection;
        final CharSequence textCopy = text.subSequence(0, text.length());
        post(new Runnable() {
            @Override
            public void run() {
                captured.setComposingText(textCopy, newCursorPosition);
            }
        });
    }

    public void setSelection(int start, int end) {
        waitForPending();

        connection.setSelection(start, end);
    }

    public boolean updateInputConnection() {
        // Reports whether the keyboard currently has a connection to edit.
        connection = keyboard.getCurrentInputConnection();
        return connection != null;
    }
}
