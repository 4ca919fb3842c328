/*
 * Boots the app the way a launcher and the input-method framework would, and asserts nothing. It
 * resolves the package's launch intent to an activity class and builds that activity. It then
 * takes the first service that answers the input-method interface and binds it to an editor placed
 * in that activity. Both views are rendered to PNG files through shot, which measures, lays out,
 * draws and saves, in that order.
 */
package com.galreVan.galreVanKeyboard_dinki;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.inputmethodservice.InputMethodService;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start in its host here, Robolectric (not a test: `mvn test -Dtest=AppStart`). Opens the
 * launcher activity and the first input-method service that the manifest declares, bound to an
 * editor, and saves a screenshot of each under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The class name comes from the manifest through the package manager, so the activity
        // marked as launcher is the one opened.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        shot(activity.getWindow().getDecorView(), 480, 800, "launcher");

        // Takes index 0 of the services that handle the input-method action; if several are
        // declared, the returned order decides which one is started.
        ResolveInfo ime = context.getPackageManager()
                .queryIntentServices(new Intent(InputMethod.SERVICE_INTERFACE), 0).get(0);
        InputMethodService service = Robolectric.buildService(
                Class.forName(ime.serviceInfo.name).asSubclass(InputMethodService.class)).create().get();
        EditText editor = new EditText(activity);
        activity.setContentView(editor);
        EditorInfo info = new EditorInfo();
        // The calls follow the framework's order: startInput hands over the editor's connection
        // before the input view is created, installed and started.
        InputMethod method = (InputMethod) service.onCreateInputMethodInterface();
        method.startInput(editor.onCreateInputConnection(info), info);
        View input = service.onCreateInputView();
        service.setInputView(input);
        service.onStartInputView(info, false);
        // Height 0 lets the keyboard choose its own height at the display's width.
        shot(input, context.getResources().getDisplayMetrics().widthPixels, 0, "keyboard");
        System.out.println("started " + launch.getComponent().getClassName() + " and " + ime.serviceInfo.name
                + "; screenshots in target/screens/");
    }

    private static void shot(View view, int width, int height, String name) throws Exception {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), height == 0
                ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                : View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // A view that measures to zero height would make createBitmap throw, so the bitmap is at
        // least 1 pixel tall.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), Math.max(1, view.getMeasuredHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
