package com.zenvodor.sdk;

import static org.junit.Assert.*;

import android.content.res.AssetManager;
import java.io.*;
import java.util.zip.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void start() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ZenvodorApplication);
        assertEquals("10001", ZenvodorSDK.getInstance().getAppId());
        File f = File.createTempFile("assets", ".apk");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry("assets/zenvodor_config.xml"));
            z.write("<x/>".getBytes());
            z.closeEntry();
        }
        AssetManager am = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(am, f.getPath());
        InputStream in = am.open("zenvodor_config.xml");
        assertEquals('<', in.read());
    }
}
