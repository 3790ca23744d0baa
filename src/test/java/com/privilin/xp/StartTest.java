package com.privilin.xp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void startLoadsIndexAndFindsPlugin() {
        assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) webView().getView()).getLastLoadedUrl());
        assertNotNull(plugin);
    }
}
