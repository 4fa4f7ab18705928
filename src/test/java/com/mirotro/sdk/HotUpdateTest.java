/*
 * Tests the Mirotro hot update flow against a stub server: each test publishes an "sdk" package
 * zip, fakes the active network as Wi-Fi or cellular, starts the SDK and waits until init is
 * reported. Wi-Fi downloads without asking, cellular shows an update dialog first, and download or
 * extraction errors still end in init with the old resource version. Results are read from the
 * dialogs, the files under the app's mirotro_res/sdk directory and ResourceManager's resource
 * version; tearDown clears the server and singletons after each test.
 */
package com.mirotro.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.mirotro.sdk.android.MirotroUserV2.DownloadDialog;
import com.mirotro.sdk.android.MirotroUserV2.DownloadDialogFragment;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUser;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserCallback;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserConfig;
import com.mirotro.sdk.android.MirotroUserV2.UpdateDialog;
import com.mirotro.sdk.android.MirotroUserV2.UserManager;
import com.mirotro.sdk.android.resource.ResourceManager;
import com.unity3d.player.R;
import com.zenvodor.sdk.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.server.MirotroResourceRoutes;

/** Mirotro hot update: the check, the update and download dialogs, download and extraction. */
@RunWith(RobolectricTestRunner.class)
public class HotUpdateTest {

    /**
     * One support object per test; it owns the stub server and is closed in tearDown.
     */
    private final MirotroTestSupport m = new MirotroTestSupport();
    /**
     * Codes reported to the MirotroUserCallback by init(), e.g. "0".
     */
    private final List<String> inits = new ArrayList<>();

    @After
    public void tearDown() {
        m.close();
    }

    /** Publishes an "sdk" package with an index page and turns hot update on (or off) for the app. */
    private void publish(boolean hotUpdate, int version, Map<String, String> files) {
        // With hotUpdate false the published package is ignored, as the first test shows.
        m.server.app(MirotroTestSupport.APP_ID).hotUpdate = hotUpdate;
        m.server.putPackage("sdk", version, MirotroResourceRoutes.zip(files));
    }

    /**
     * Makes the active network report the given transport, which decides whether the update asks
     * first.
     */
    private static void network(int transport) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** MirotroUser.Init as a host calls it; init results go to {@link #inits}. */
    private void init(Activity activity) {
        MirotroUserConfig config = new MirotroUserConfig();
        config.MirotroAppId = MirotroTestSupport.APP_ID;
        config.baseUrl = m.server.baseUrl();
        MirotroUser.Init(activity, config, new MirotroUserCallback() {
            // code + "" turns 0 into "0".
            @Override public void InitCallback(int code, String msg) { inits.add(code + ""); }
            @Override public void LoginCallback(int code, String msg) { }
            @Override public void LogoutCallback(int code, String msg) { }
            @Override public void GameTimeOut(int code, String msg) { }
            @Override public void GuestLogin() { }
        });
    }

    private static File sdkDir() {
        // Extracted packages land under this directory, one subdirectory per version.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "mirotro_res/sdk");
    }

    private static int resourceVersion() {
        return ResourceManager.getInstance().getSdkCurrentConfig().getResourceVersion();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static UpdateDialog awaitUpdateDialog() {
        // Waits until the newest dialog is an UpdateDialog.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog);
        return (UpdateDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void hotUpdateOffGoesStraightToInit() {
        publish(false, 2, Map.of("index.html", "v2"));
        network(NetworkCapabilities.TRANSPORT_WIFI);
        // startGame goes through ZenvodorSDK, so init shows up in m.events rather than in inits.
        m.startGame();

        assertEquals(Arrays.asList("init:0"), m.events);
        // No dialog at all when hot update is off, and version 0 means no package was applied.
        assertEquals(null, ShadowDialog.getLatestDialog());
        assertEquals(0, resourceVersion());
        assertFalse(sdkDir().exists());
    }

    @Test
    public void updateOnWifiDownloadsExtractsKeepsTheVersionAndInits() throws Exception {
        publish(true, 2, Map.of("index.html", "v2", "js/main.js", "main()"));
        network(NetworkCapabilities.TRANSPORT_WIFI);
        m.startGame();

        // On Wi-Fi no question is asked: the download and extraction finish before init is
        // reported.
        assertEquals(Arrays.asList("init:0"), m.events);
        DownloadDialog dialog = (DownloadDialog) ShadowDialog.getLatestDialog();
        // The download dialog is already dismissed when init arrives, yet its views keep their
        // final texts.
        assertFalse(dialog.isShowing());
        // The r2 matches the version 2 published above.
        assertEquals("v3.8.0 | r2", text(dialog, R.id.mirotro_download_version));
        assertEquals("正在解壓資源…", text(dialog, R.id.mirotro_download_size));
        // The speed field is right-aligned to eight characters: "100%" gets four leading spaces.
        assertEquals("    100%", text(dialog, R.id.mirotro_download_speed));
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.mirotro_download_progress)).getProgress());
        assertEquals("main()", new String(Files.readAllBytes(new File(sdkDir(), "2/js/main.js").toPath())));
        // The downloaded zip is deleted once extracted into the 2 directory.
        assertFalse(new File(sdkDir(), "2.zip").exists());
        // the version holds across a restart (a new ResourceManager reads it back)
        TestSupport.resetSingletons("com.mirotro.sdk.android.resource.ResourceManager");
        assertEquals(2, resourceVersion());
    }

    @Test
    public void offWifiTheUpdateDialogAsksAndCancelInitsWithTheCurrentResources() {
        publish(true, 2, Map.of("index.html", "v2"));
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        init(Robolectric.buildActivity(Activity.class).setup().get());

        UpdateDialog dialog = awaitUpdateDialog();
        assertTrue(dialog.isShowing());
        assertEquals("發現新版本 v3.8.0 | r2", shadowOf(dialog).getTitle().toString());
        // 0.0M because the published zip holds only a few bytes.
        assertEquals("資源大小：0.0M，當前為非WIFI環境，是否更新新版本？", shadowOf(dialog).getMessage().toString());
        // Init waits on the user's answer.
        assertEquals(Arrays.asList(), inits);

        // Cancel skips the update; init still reports 0 and nothing is downloaded.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.await(() -> inits.contains("0"));
        assertFalse(dialog.isShowing());
        assertEquals(0, resourceVersion());
        assertFalse(sdkDir().exists());
    }

    @Test
    public void aDownloadErrorStillInits() {
        publish(true, 2, Map.of("index.html", "v2"));
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        init(Robolectric.buildActivity(Activity.class).setup().get());
        UpdateDialog update = awaitUpdateDialog();

        // version 2 is replaced before it is fetched: its download fails
        publish(true, 3, Map.of("index.html", "v3"));
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A failed download closes the dialogs and still reports init 0, keeping version 0.
        TestSupport.await(() -> inits.contains("0"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, resourceVersion());
    }

    @Test
    public void anExtractionErrorStillInitsAndWritesNothingOutsideThePackage() {
        // The ../ entry would resolve outside the package directory, so extraction fails.
        publish(true, 2, Map.of("index.html", "v2", "../escape.txt", "x"));
        network(NetworkCapabilities.TRANSPORT_WIFI);
        init(Robolectric.buildActivity(Activity.class).setup().get());

        // The flow ends in init 0 despite the failed extraction.
        TestSupport.await(() -> inits.contains("0"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new File(sdkDir(), "escape.txt").exists());
        // Neither the escaping file nor the version directory is left behind.
        assertFalse(new File(sdkDir(), "2").exists());
        assertEquals(0, resourceVersion());
    }

    @Test
    public void theFragmentPathShowsTheDialogFragments() {
        publish(true, 2, Map.of("index.html", "v2"));
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        init(activity);
        // The test expects this flag, set after Init returns, to route the update dialog through a
        // fragment tagged mirotro_update_dialog.
        UserManager.getInstance().setUseFragmentForUpdateDialog(true);

        // The fragment is looked up by tag because the dialog is added through the support
        // fragment manager.
        TestSupport.await(() -> activity.getSupportFragmentManager().findFragmentByTag("mirotro_update_dialog") != null);
        DialogFragment update = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("mirotro_update_dialog");
        AlertDialog dialog = (AlertDialog) update.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("發現新版本 v3.8.0 | r2", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.await(() -> inits.contains("0"));
        // Confirming downloads and applies version 2 on this path as well.
        assertEquals(2, resourceVersion());

        UserManager.getInstance().showDownloadDialog(activity);
        TestSupport.await(() -> activity.getSupportFragmentManager().findFragmentByTag("mirotro_download_dialog") != null);
        DownloadDialogFragment download = (DownloadDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("mirotro_download_dialog");
        Dialog shown = download.getDialog();
        assertEquals("vversion | rrelease", text(shown, R.id.mirotro_download_version));
        assertEquals(66, ((ProgressBar) shown.findViewById(R.id.mirotro_download_progress)).getProgress());
        // updateProgress sets bar, speed and size; " 1.2MB/s" shows the same eight-character
        // padding.
        download.updateProgress(80, "1.2MB/s", "8.0M/10.0M");
        assertEquals(" 1.2MB/s", text(shown, R.id.mirotro_download_speed));
        assertEquals("8.0M/10.0M", text(shown, R.id.mirotro_download_size));
        // setComplete removes the fragment, which dismisses its dialog.
        download.setComplete();
        TestSupport.await(() -> activity.getSupportFragmentManager().findFragmentByTag("mirotro_download_dialog") == null);
        assertFalse(shown.isShowing());
    }
}
