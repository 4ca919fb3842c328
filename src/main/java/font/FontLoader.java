/*
 * Loads provider fonts away from the UI thread, with an LRU cache of 16 typefaces keyed by request
 * identifier and style. requestTypeface answers cache hits at once; otherwise it registers the
 * callback in pendingRequests under lock, so that concurrent requests for one key share one fetch
 * whose result reaches every waiting callback. requestTypefaceSync either loads on the calling
 * thread or waits on the shared executor with a timeout. Both paths end in loadTypeface, which
 * checks the cache, fetches, validates the status, builds the typeface and caches only successes.
 */
package font;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Process;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;
import androidx.core.util.Consumer;

/**
 * Helper class for loading fonts off the UI thread.
 */
class FontLoader {
    /**
     * Holds at most 16 typefaces; failed loads are never stored, so they are fetched again next
     * time.
     */
    final static LruCache<String, Typeface> typefaceCache =
            new LruCache<>(16);
    /**
     * Shared fallback executor, created with background thread priority and a 10000 ms keepalive
     * argument.
     */
    private final static ExecutorService executor =
            FontExecutors.createExecutor("fonts-androidx", Process.THREAD_PRIORITY_BACKGROUND,
                    10000 /* keepalive ms. */);
    /**
     * Guards pendingRequests; the cache is read and written outside this lock.
     */
    final static Object lock = new Object();
    /**
     * Maps a cache key to the callbacks waiting on its fetch; a present entry means a fetch for
     * that key is in flight.
     */
    final static SimpleArrayMap<String, ArrayList<Consumer<FontLoadResult>>>
            pendingRequests = new SimpleArrayMap<>();

    /**
     * Holds either a typeface with RESULT_OK or a failure status with a null typeface.
     */
    static final class FontLoadResult {

        final int statusCode;
        final Typeface typeface;

        FontLoadResult(int statusCode) {
            this.typeface = null;
            this.statusCode = statusCode;
        }

        @SuppressLint("WrongConstant")
        FontLoadResult(Typeface typeface) {
            this.typeface = typeface;
            this.statusCode = FontRequestCallback.RESULT_OK;
        }

        @SuppressLint("WrongConstant")
        boolean isSuccess() {
            return statusCode == FontRequestCallback.RESULT_OK;
        }
    }

    /**
     * Example: identifier "abc" with style 1 gives "abc-1".
     */
    private static String createCacheKey(FontRequest request, int style) {
        return request.getIdentifier() + "-" + style;
    }

    /**
     * Gets the status from the font fetch result with some validation to avoid using a non-success
     * status code when there are actually no results.
     */
    @SuppressLint("WrongConstant")
    private static int getResultStatus(FontsContractCompat.FontFamilyResult fontFetchResult) {
        // A non-OK family status keeps wrong certificates as its own reason and turns every other
        // status into a load error.
        if (fontFetchResult.getStatusCode() != FontsContractCompat.FontFamilyResult.STATUS_OK) {
            return fontFetchResult.getStatusCode() != FontsContractCompat.FontFamilyResult.STATUS_WRONG_CERTIFICATES
                    ? FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR : FontRequestCallback.FAIL_REASON_WRONG_CERTIFICATES;
        }

        FontsContractCompat.FontInfo[] entries = fontFetchResult.getFonts();
        // An OK status with no fonts is treated as not found.
        if (entries == null || entries.length == 0) {
            return FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND;
        }

        for (FontsContractCompat.FontInfo entry : entries) {
            int resultCode = entry.getResultCode();
            if (resultCode != FontsContractCompat.Columns.RESULT_CODE_OK) {
                // The first failing font decides: a negative code becomes a load error and a
                // positive one is passed through unchanged.
                return resultCode < 0 ? FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR : resultCode;
            }
        }
        return FontRequestCallback.RESULT_OK;
    }

    static FontLoadResult loadTypeface(String initialCacheKey,
                                       Context context, FontRequest request, int style) {
        // Check if we have the result in cache. If we do, we return it directly.
        Typeface typeface = typefaceCache.get(initialCacheKey);
        if (typeface != null) {
            return new FontLoadResult(typeface);
        }
        // If not we do an actual fetch.
        FontsContractCompat.FontFamilyResult fontFetchResult;
        try {
            // Fetches without a cancellation signal; a missing provider package becomes provider
            // not found.
            fontFetchResult = FontsContractCompat.fetchFonts(context, null, request);
        } catch (PackageManager.NameNotFoundException e) {
            return new FontLoadResult(FontRequestCallback.FAIL_REASON_PROVIDER_NOT_FOUND);
        }
        // The fetch was succesful, check if the result status is ok and make a typeface.
        int resultStatus = getResultStatus(fontFetchResult);
        if (resultStatus != FontRequestCallback.RESULT_OK) {
            return new FontLoadResult(resultStatus);
        }
        typeface = TypefaceCompat.createFromFontInfo(context, null,
                fontFetchResult.getFonts(), style);
        // createFromFontInfo can return null, which is reported as a load error.
        if (typeface != null) {
            typefaceCache.put(initialCacheKey, typeface);
            return new FontLoadResult(typeface);
        }
        return new FontLoadResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
    }

    static Typeface requestTypeface(final Context context, final FontRequest request,
                                    final int style, Executor executor, final FontResultCallback callback) {
        // On a cache hit the callback runs on the calling thread before the typeface is returned;
        // otherwise null is returned and the callback runs later.
        final String key = createCacheKey(request, style);
        final Typeface typeface = FontLoader.typefaceCache.get(key);
        if (typeface != null) {
            callback.onResult(new FontLoadResult(typeface));
            return typeface;
        }

        // Register a new callback in the request map.
        final Consumer<FontLoadResult> reply =
                new Consumer<FontLoadResult>() {
                    @Override
                    public void accept(FontLoadResult result) {
                        callback.onResult(result);
                    }
                };
        synchronized (FontLoader.lock) {
            // The pendingReplies stores the registered callback requests.
            // If the current request exists, we just combine them.
            ArrayList<Consumer<FontLoadResult>> pendingReplies =
                    FontLoader.pendingRequests.get(key);
            // An existing list means a fetch is already running, so the callback joins it and no
            // new fetch starts.
            if (pendingReplies != null) {
                pendingReplies.add(reply);
                return null;
            }
            pendingReplies = new ArrayList<>();
            pendingReplies.add(reply);
            FontLoader.pendingRequests.put(key, pendingReplies);
        }

        // Request a new fetch.
        Callable<FontLoadResult> fetcher = new Callable<FontLoadResult>() {
            @Override
            public FontLoadResult call() {
                return loadTypeface(key, context, request, style);
            }
        };
        // A null executor falls back to the shared background executor.
        executor = executor == null ? FontLoader.executor : executor;

        // The fetcher is executed and the reply sends the result.
        FontExecutors.execute(executor, fetcher, new Consumer<FontLoadResult>() {
            @Override
            public void accept(FontLoadResult result) {
                // The pending replies are retrieved using the cache key and the result is sent
                final ArrayList<Consumer<FontLoadResult>> replies;
                synchronized (FontLoader.lock) {
                    replies = FontLoader.pendingRequests.get(key);
                    // A missing entry means the replies were already delivered, so nothing is sent
                    // twice.
                    if (replies == null) {
                        return;
                    }
                    // The entry is removed under lock before delivery so a later request starts a
                    // fresh fetch, and the callbacks run outside the lock so they do not hold up
                    // other requests.
                    FontLoader.pendingRequests.remove(key);
                }
                for (int i = 0; i < replies.size(); i++) {
                    replies.get(i).accept(result);
                }
            }
        });
        return null;
    }

    static Typeface requestTypefaceSync(final Context context, final FontRequest request,
                                        final FontResultCallback callback, final int style, int timeoutInMillis) {
        // Check if we have a typeface in our in-memory cache
        final String key = createCacheKey(request, style);
        final Typeface typeface = FontLoader.typefaceCache.get(key);
        if (typeface != null) {
            callback.onResult(new FontLoadResult(typeface));
            return typeface;
        }
        // A timeout of -1 means loading on the calling thread.
        if (timeoutInMillis == -1) {
            // A timeout of -1 runs the fetch on the calling thread; other values use the shared
            // executor below.
            FontLoadResult result = loadTypeface(key, context, request, style);
            callback.onResult(result);
            return result.typeface;
        }

        // Request a new fetch.
        Callable<FontLoadResult> fetcher = new Callable<FontLoadResult>() {
            @Override
            public FontLoadResult call() {
                return loadTypeface(key, context, request, style);
            }
        };

        try {
            // Blocks for up to timeoutInMillis on the shared executor; an interrupt is reported to
            // the callback as a load error and returns null.
            FontLoadResult result = FontExecutors.executeSync(executor, fetcher, timeoutInMillis);
            callback.onResult(result);
            return result.typeface;
        } catch (InterruptedException e) {
            callback.onResult(new FontLoadResult(FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR));
            return null;
        }
    }
}
