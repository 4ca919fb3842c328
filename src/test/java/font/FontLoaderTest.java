/*
 * Checks under Robolectric that FontLoader reports a font request whose provider authority no
 * package supplies to every waiting caller, through both its synchronous and its asynchronous
 * entry points. It then checks that the failed result is not kept in FontLoader.typefaceCache.
 */
package font;

import static org.junit.Assert.*;

import android.content.Context;

import androidx.core.provider.FontRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FontLoaderTest {
    @Test
    public void aMissingProviderIsReportedToEveryWaitingCallerAndNotCached() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FontRequest request = new FontRequest("no.such.fonts", "no.such.package", "Sans",
                Collections.singletonList(Collections.singletonList(new byte[] {1})));
        List<Integer> codes = Collections.synchronizedList(new ArrayList<>());
        // The synchronous call gives null and still hands its status to the callback. The final
        // assertion counts it among the three codes.
        assertNull(FontLoader.requestTypefaceSync(context, request, r -> codes.add(r.statusCode), 0, -1));
        assertNull(FontLoader.requestTypeface(context, request, 0, null, r -> codes.add(r.statusCode)));
        // A second identical request is made while the first may still be pending, so the test
        // checks that each caller is told, not only the first.
        assertNull(FontLoader.requestTypeface(context, request, 0, null, r -> codes.add(r.statusCode)));
        // Polls up to 100 times, 20 ms apart (about two seconds in all), running the main looper's
        // queued tasks each time, because the asynchronous callbacks are posted there. The loop
        // stops early once three codes have arrived.
        for (int i = 0; i < 100 && codes.size() < 3; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(List.of(-1, -1, -1), codes);
        // A failed lookup must leave nothing cached under this key.
        assertNull(FontLoader.typefaceCache.get("no.such.fonts-0"));
    }
}
