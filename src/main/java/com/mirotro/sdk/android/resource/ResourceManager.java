/*
 * Each package type goes through two steps, in order. First, check posts the versions in use to
 * the server; when the server reports a newer package with a URL, check keeps it in the pending
 * map. Then update downloads that pending package into the type's folder and hands the zip to
 * extract. Extraction runs on one shared background thread, writes the package into a folder named
 * after its version, and only then saves that version to preferences. currentConfig reads the
 * saved version back, so a folder is used only after its extraction has fully finished.
 */
package com.mirotro.sdk.android.resource;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.mirotro.sdk.android.HttpUtils;
import com.mirotro.sdk.android.MirotroLog;
import com.mirotro.sdk.android.MirotroLogic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hot update of the SDK's resource package and of the user center's (Xinyoushe) package.
 * A check asks the Mirotro server for the newest package of a type; an update downloads it,
 * extracts it to files/mirotro_res/&lt;type&gt;/&lt;version&gt;/ and keeps the new version in
 * preferences, so it holds across a restart. Every callback runs on the main thread.
 */
public class ResourceManager {
    private static final String TAG = "[ResourceManager]";
    /**
     * Each type names both its preference key (type + "_res_version") and its folder under
     * files/mirotro_res, so renaming a type also hides whatever is installed under the old name.
     */
    static final String TYPE_SDK = "sdk";
    static final String TYPE_XINYOUSHE = "xinyoushe";
    private static final String PREFS = "mirotro_resource";
    private static final String CHECK_PATH = "/service_user/api/v3/client/sdk/resource/check";

    private static ResourceManager sInstance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Static and single-threaded, so extractions of both types run one after another and never
     * write at the same time.
     */
    private static final ExecutorService extractor = Executors.newSingleThreadExecutor();
    /** Packages found by the last check of each type and not installed yet. */
    private final Map<String, Package> pending = new HashMap<>();
    /**
     * The application context, set by check from its activity or filled in lazily by context(); it
     * stays null until one of them finds a context.
     */
    private Context mContext;
    /**
     * Sent as "version" in every check and reported in the config of both types, while the
     * resource versions are kept per type.
     */
    private String sdkDefaultVersion = "";
    private int sdkDefaultResourceVersion = 0;

    /**
     * Creates the one shared instance lazily; synchronized so that two first callers cannot each
     * create one.
     */
    public static synchronized ResourceManager getInstance() {
        if (sInstance == null) {
            sInstance = new ResourceManager();
        }
        return sInstance;
    }

    public void setSdkDefaultVersion(String version) {
        sdkDefaultVersion = version == null ? "" : version;
    }

    /** The resource version bundled with the app, used until a newer one is installed. */
    public void setSdkDefaultResourceVersion(int version) {
        sdkDefaultResourceVersion = version;
    }

    public ResourceConfig getSdkCurrentConfig() {
        return currentConfig(TYPE_SDK, sdkDefaultResourceVersion);
    }

    /**
     * The user center has no bundled version, so its default is 0 and any stored version above 0
     * counts as installed.
     */
    public ResourceConfig getXinyousheCurrentConfig() {
        return currentConfig(TYPE_XINYOUSHE, 0);
    }

    public void checkSDKUpdate(Activity activity, UpdateCallback callback) {
        check(activity, TYPE_SDK, getSdkCurrentConfig(), callback);
    }

    /** Checks the user center's package. */
    public void checkZenvodorUpdate(Activity activity, UpdateCallback callback) {
        check(activity, TYPE_XINYOUSHE, getXinyousheCurrentConfig(), callback);
    }

    public void updateSdk(DownloadCallback downloadCallback, ExtractCallback extractCallback) {
        update(TYPE_SDK, downloadCallback, extractCallback);
    }

    public void updateXinyoushe(DownloadCallback downloadCallback, ExtractCallback extractCallback) {
        update(TYPE_XINYOUSHE, downloadCallback, extractCallback);
    }

    private ResourceConfig currentConfig(String type, int defaultVersion) {
        Context context = context();
        // With no context, stored is 0 and the bundled config is returned.
        int stored = context == null ? 0 : prefs(context).getInt(type + "_res_version", 0);
        // A newer bundled version (after an app update) wins over an older download.
        if (stored <= defaultVersion || context == null) {
            // Equal versions also land here: bundled 5 and stored 5 give version 5 with a null
            // folder, so the bundled copy is used.
            return new ResourceConfig(sdkDefaultVersion, defaultVersion, null);
        }
        // Bundled 5 and stored 7 give version 7 with the folder files/mirotro_res/sdk/7, which is
        // the folder extract wrote for that version.
        return new ResourceConfig(sdkDefaultVersion, stored, new File(typeDir(context, type), String.valueOf(stored)));
    }

    private void check(Activity activity, String type, ResourceConfig current, UpdateCallback callback) {
        if (activity != null) {
            // The application context outlives the activity, and update relies on this field,
            // since it takes no activity of its own.
            mContext = activity.getApplicationContext();
        }
        MirotroLogic logic = MirotroLogic.getInstance();
        final String baseUrl = logic.GetBaseUrl();
        Map<String, Object> body = new HashMap<>();
        body.put("appId", logic.MirotroAppId == null ? "" : logic.MirotroAppId);
        body.put("platform", "android");
        body.put("type", type);
        // current holds the installed or bundled versions from currentConfig; the server compares
        // them with its newest package.
        body.put("version", current.getVersion());
        body.put("resVersion", current.getResourceVersion());
        MirotroLog.logD(TAG + " check " + type + " params=" + body);
        HttpUtils.post(baseUrl + CHECK_PATH, body, new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject root = new JSONObject(response);
                    // A missing code reads as -1, so a reply without one is treated as an error.
                    int code = root.optInt("code", -1);
                    JSONObject data = root.optJSONObject("data");
                    if (code != 0 || data == null) {
                        callback.onError("code " + code + ": " + root.optString("message"));
                        return;
                    }
                    int version = data.optInt("resVersion", 0);
                    String url = data.optString("url", "");
                    // The server's package is not newer than the one in use, so any package kept
                    // by an earlier check is dropped and update cannot install it.
                    if (version <= current.getResourceVersion()) {
                        pending.remove(type);
                        callback.onNoUpdateNeeded();
                        return;
                    }
                    // A newer version without a URL is reported as an error and leaves any earlier
                    // pending package in place.
                    if (url.isEmpty()) {
                        callback.onError("no package url");
                        return;
                    }
                    long size = data.optLong("size", 0);
                    // Relative URLs get the base URL, so "/files/sdk_7.zip" becomes baseUrl +
                    // "/files/sdk_7.zip"; anything starting with "http" is kept as it is. A
                    // missing size becomes 0, which makes every reported speed "0KB/s".
                    pending.put(type, new Package(version, size, url.startsWith("http") ? url : baseUrl + url));
                    callback.onUpdateNeeded(version, size);
                } catch (JSONException e) {
                    callback.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                callback.onError(error);
            }
        });
    }

    private void update(String type, DownloadCallback downloadCallback, ExtractCallback extractCallback) {
        Package pkg = pending.get(type);
        Context context = context();
        // A package must first be stored by a successful check of the same type; otherwise the
        // error is posted to downloadCallback on the main thread and nothing is downloaded.
        if (pkg == null || context == null) {
            mainHandler.post(() -> downloadCallback.onError("no package to download"));
            return;
        }
        File dir = typeDir(context, type);
        // The zip sits beside the version folders and is named by version, e.g.
        // files/mirotro_res/sdk/7.zip.
        File zip = new File(dir, pkg.version + ".zip");
        final long start = System.nanoTime();
        HttpUtils.downloadFile(pkg.url, zip, new HttpUtils.DownloadCallback() {
            private int lastProgress = -1;

            @Override
            public void onProgress(int progress) {
                // HttpUtils reports every buffer; only changes are passed on.
                if (progress == lastProgress) {
                    return;
                }
                lastProgress = progress;
                // Held at no less than 1 ms, so a report right at the start cannot divide by zero.
                long millis = Math.max(1, (System.nanoTime() - start) / 1_000_000);
                // The speed is estimated from the expected size, not from the bytes read. For a
                // size of 10485760 at 50% after 2000 ms, 5242880 * 1000 / 2000 gives 2621440 B/s,
                // shown as "2.5MB/s".
                downloadCallback.onProgress(progress, speedText(pkg.size * progress / 100 * 1000 / millis));
            }

            @Override
            public void onSuccess(File file) {
                // Download success is reported before extraction starts; the version is not
                // installed until extractCallback.onSuccess.
                downloadCallback.onSuccess();
                extract(context, type, pkg.version, file, new File(dir, String.valueOf(pkg.version)), extractCallback);
            }

            @Override
            public void onError(String error) {
                downloadCallback.onError(error);
            }
        });
    }

    private void extract(Context context, String type, int version, File zip, File out, ExtractCallback callback) {
        extractor.execute(() -> {
            try {
                // Clears what an earlier attempt at the same version left behind, so no stale
                // files mix with the new ones.
                deleteRecursively(out);
                // The trailing separator makes the prefix check exact: with a root of
                // ".../sdk/7/", a path in ".../sdk/70" does not pass.
                String root = out.getCanonicalPath() + File.separator;
                try (ZipFile zipFile = new ZipFile(zip)) {
                    int total = zipFile.size();
                    int done = 0;
                    Enumeration<? extends ZipEntry> entries = zipFile.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        File file = new File(out, entry.getName());
                        // An entry may not leave the package's folder ("../x").
                        if (!file.getCanonicalPath().startsWith(root)) {
                            // One bad entry aborts the whole extraction through the catch below,
                            // which removes whatever was written.
                            throw new IOException("bad entry: " + entry.getName());
                        }
                        if (entry.isDirectory()) {
                            file.mkdirs();
                        } else {
                            // Parent folders are created here because a zip may list a file before
                            // its directory entry, or without one.
                            file.getParentFile().mkdirs();
                            try (InputStream in = zipFile.getInputStream(entry);
                                 OutputStream os = new FileOutputStream(file)) {
                                byte[] buffer = new byte[8192];
                                int n;
                                while ((n = in.read(buffer)) != -1) {
                                    os.write(buffer, 0, n);
                                }
                            }
                        }
                        // Progress counts entries, not bytes: the 3rd of 8 entries gives 3 * 100 /
                        // 8 = 37. An empty zip never reaches this line, so total is never 0 here.
                        final int progress = ++done * 100 / total;
                        mainHandler.post(() -> callback.onProgress(progress));
                    }
                }
                zip.delete();
                // commit writes synchronously and returns its result, so a failed save becomes an
                // error and the new folder is deleted rather than left unrecorded.
                if (!prefs(context).edit().putInt(type + "_res_version", version).commit()) {
                    throw new IOException("version not saved");
                }
                mainHandler.post(() -> {
                    // The pending package is cleared only after the version is saved; by then
                    // currentConfig already returns the new version.
                    pending.remove(type);
                    callback.onSuccess();
                });
            } catch (IOException | RuntimeException e) {
                MirotroLog.logE(TAG + " extract failed: " + e.getMessage());
                // On any failure the version folder and the zip are deleted and preferences keep
                // the previous version, so currentConfig goes on returning the old resources.
                deleteRecursively(out);
                zip.delete();
                mainHandler.post(() -> callback.onError("Extract failed: " + e.getMessage()));
            }
        });
    }

    private Context context() {
        // Falls back to the context MirotroLogic holds, taking its application context so that no
        // activity is kept here.
        if (mContext == null && MirotroLogic.getInstance().getContext() != null) {
            mContext = MirotroLogic.getInstance().getContext().getApplicationContext();
        }
        return mContext;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static File typeDir(Context context, String type) {
        return new File(context.getFilesDir(), "mirotro_res/" + type);
    }

    /**
     * Uses binary units: 1048576 B/s and above shows MB with one decimal, and anything lower shows
     * whole KB, e.g. 524288 gives "512KB/s".
     */
    private static String speedText(long bytesPerSecond) {
        if (bytesPerSecond >= 1024 * 1024) {
            return String.format(Locale.US, "%.1fMB/s", bytesPerSecond / 1024f / 1024f);
        }
        return (bytesPerSecond / 1024) + "KB/s";
    }

    private static void deleteRecursively(File file) {
        // listFiles gives null for a plain file or a missing path, which is where the recursion
        // stops.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // The result of delete is ignored; on a missing path it simply returns false.
        file.delete();
    }

    /**
     * A newer package found by check: its resource version, the size of its zip in bytes as the
     * server sent it (0 if absent), and its absolute download URL.
     */
    private static final class Package {
        final int version;
        final long size;
        final String url;

        Package(int version, long size, String url) {
            this.version = version;
            this.size = size;
            this.url = url;
        }
    }

    /**
     * The resources in use: SDK version, resource version, and the folder of an installed
     * package (null while the bundled resources are used).
     */
    public static final class ResourceConfig {
        private final String version;
        private final int resourceVersion;
        /**
         * null means the bundled resources are in use; otherwise this is the folder extract wrote
         * for resourceVersion.
         */
        private final File resourceDir;

        ResourceConfig(String version, int resourceVersion, File resourceDir) {
            this.version = version;
            this.resourceVersion = resourceVersion;
            this.resourceDir = resourceDir;
        }

        public String getVersion() {
            return version;
        }

        public int getResourceVersion() {
            return resourceVersion;
        }

        public File getResourceDir() {
            return resourceDir;
        }
    }
}
