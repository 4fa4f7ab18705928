package com.zenvodor.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;

/**
 * Shared test plumbing. Robolectric keeps one class loader for all tests of a run, so the SDK's
 * singletons outlive a test: tests clear them afterwards, and the next test's application start
 * builds them anew.
 */
public final class TestSupport {

    private static final String[] CORE_SINGLETONS = {
            "com.zenvodor.sdk.ZenvodorSDK",
            "com.zenvodor.sdk.ZenvodorLogic",
            "com.zenvodor.sdk.manager.Factory",
            "com.zenvodor.sdk.manager.ChannelMapping",
            "com.zenvodor.sdk.manager.UserManager",
            "com.zenvodor.sdk.manager.PayManager",
            "com.zenvodor.sdk.manager.AnalyticsManager",
            "com.zenvodor.sdk.manager.ShareManager",
    };

    private TestSupport() {}

    /** The game's activity: serves {@link #assets} when a test set them, else the app's. */
    public static class GameActivity extends Activity {
        public static AssetManager assets;

        @Override
        public AssetManager getAssets() {
            return assets != null ? assets : super.getAssets();
        }
    }

    /** A context over base that serves the given assets. */
    public static Context serving(Context base, AssetManager assets) {
        return new ContextWrapper(base) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    /** The application's start, as ZenvodorApplication runs it, with the given assets; the game activity serves them too. */
    public static void startApp(AssetManager assets) {
        GameActivity.assets = assets;
        Application app = RuntimeEnvironment.getApplication();
        ZenvodorSDK.getInstance().onAppAttachBaseContext(app, serving(app, assets));
        ZenvodorSDK.getInstance().onAppCreate(app);
    }

    /** Clears the game activity's assets, the core singletons and those of the given classes (static fields of their own type). */
    public static void resetSingletons(String... moreClasses) {
        GameActivity.assets = null;
        try {
            Field initDone = Class.forName("com.zenvodor.sdk.manager.OaidManager").getDeclaredField("sInitDone");
            initDone.setAccessible(true);
            initDone.set(null, false);
            for (String name : CORE_SINGLETONS) {
                clear(name);
            }
            for (String name : moreClasses) {
                clear(name);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(String className) throws ReflectiveOperationException {
        Class<?> type = Class.forName(className);
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                    && field.getType() == type) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    /** An AssetManager that serves the given files (name to text) as assets. */
    public static AssetManager assets(Map<String, String> files) {
        try {
            File apk = File.createTempFile("test-assets", ".apk");
            apk.deleteOnExit();
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                for (Map.Entry<String, String> file : files.entrySet()) {
                    zip.putNextEntry(new ZipEntry("assets/" + file.getKey()));
                    zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
            }
            AssetManager assets = AssetManager.class.getConstructor().newInstance();
            AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
            return assets;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, letting background threads work; fails after 10 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
