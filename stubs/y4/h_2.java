// Stand-in for the Play services Task: a result or an error, handed to listeners on the main thread.
package y4;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class h_2<T> {
    private final List<d_2<T>> listeners = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    public void complete(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
        complete = true;
        for (d_2<T> listener : listeners) {
            notify(listener);
        }
        listeners.clear();
    }

    private void notify(final d_2<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(h_2.this);
            }
        });
    }

    /** addOnCompleteListener(listener) */
    public h_2<T> c(d_2<T> listener) {
        if (complete) {
            notify(listener);
        } else {
            listeners.add(listener);
        }
        return this;
    }

    /** isSuccessful() */
    public boolean o() {
        return complete && exception == null;
    }

    /** getException() */
    public Exception k() {
        return exception;
    }

    /** getResult() */
    public T l() {
        return result;
    }
}
