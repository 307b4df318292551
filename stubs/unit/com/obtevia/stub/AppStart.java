/*
 * The host's part of a start, with Robolectric as the host: it creates the Application that the
 * manifest names (or the one that -Dapp names, as that flavour's manifest would), pairs the
 * stand-in unit, starts the manifest's launcher activity, and writes what the screen shows, its
 * visible texts and a PNG of the window, to target/app-start/.
 *   mvn -q test -Dtest=AppStart [-Dapp=com.obtevia.enigma.FICONTYPEeApplication]
 */
package com.obtevia.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtevia.enigma.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.pluginapi.config.GlobalConfigProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppStart.Host.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /** Robolectric, with the Application class that -Dapp names in place of the manifest's. */
    public static class Host extends RobolectricTestRunner {
        public Host(Class<?> test) throws InitializationError {
            // Unlike a plain RobolectricTestRunner, this runner swaps the injector's
            // GlobalConfigProvider for flavour(), so the -Dapp class becomes the Application for
            // every test it runs. An unknown class name fails the run with an
            // IllegalArgumentException.
            super(test, defaultInjector().bind(GlobalConfigProvider.class, Host::flavour).build());
        }

        static Config flavour() {
            String app = System.getProperty("app", "");
            if (app.isEmpty()) {
                return new Config.Builder().build();
            }
            try {
                return new Config.Builder().setApplication(Class.forName(app).asSubclass(Application.class)).build();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("no Application class " + app, e);
            }
        }
    }

    @Test
    public void start() throws Exception {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        StandInUnit unit = StandInUnit.pair(app);
        String model = app.getModel();
        if (model != null && model.length() == 4) {
            unit.model = model;
        }
        int version = Math.min(210, app.getMaxAvailabelVersion());
        unit.major = version / 100;
        unit.minor = version % 100;

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        File out = new File("target/app-start");
        out.mkdirs();
        View window = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        texts.add(app.getClass().getName() + " - " + launcher.getName());
        collectTexts(window, texts);
        Files.write(new File(out, "screen.txt").toPath(), texts);
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println(String.join("\n", texts));
        System.out.println("written to " + out.getAbsolutePath());
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
