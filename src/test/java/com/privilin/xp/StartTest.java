/*
 * Starts MainActivity through AppTest and checks what a start leaves behind: index.html loaded
 * into the web view, the DBManager helper opened, the plugin found and the task kept in front.
 * Other tests page through the first-start guide and close it, drive the web view client so the
 * splash fades, and start with cdvStartInBackground to send the task back.
 */
package com.privilin.xp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.privilin.xp.db.DBManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class StartTest extends AppTest {

    @Test
    public void startLoadsIndexOpensStoreAndFindsPlugin() {
        String loaded = shadowOf((WebView) webView().getView()).getLastLoadedUrl();
        System.out.println("MainActivity started; web view loaded " + loaded + "; plugin " + plugin);
        assertEquals("file:///android_asset/www/index.html", loaded);
        // A non-null static helper shows the store was opened during start.
        assertNotNull(ReflectionHelpers.getStaticField(DBManager.class, "helper"));
        assertNotNull(plugin);
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    private static int dot(ViewGroup dots, int i) {
        // Returns the resource the dot's drawable was made from: the current page's dot is
        // ic_rect_dot and the others are ic_circle_dot.
        return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void guideShowsOnFirstStartPagesAndCloses() {
        ViewPager pager = activity.findViewById(R.id.guide_view_pager);
        ViewGroup dots = activity.findViewById(R.id.ll);
        assertEquals(R.drawable.ic_rect_dot, dot(dots, 0));
        pager.setCurrentItem(1);
        assertEquals(R.drawable.ic_circle_dot, dot(dots, 0));
        assertEquals(R.drawable.ic_rect_dot, dot(dots, 1));
        // After moving to page 3 and idling, clicking btn and then 400 ms of looper time remove
        // the pager.
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(activity.findViewById(R.id.guide_view_pager));

        // A second start within the same test shows no guide, so closing it is kept beyond the
        // first activity.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(second.findViewById(R.id.guide_view_pager));
    }

    @Test
    public void splashFadesWhenIndexHasLoaded() {
        View splash = activity.splashView;
        assertNotNull(splash.getParent());
        WebView view = (WebView) webView().getView();
        String url = "file:///android_asset/www/index.html";
        // Both callbacks are called by hand for index.html. Then 900 ms of main-looper time lets
        // the splash fade, detach from its parent and have its field cleared.
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(splash.getParent());
        assertNull(activity.splashView);
    }

    @Test
    public void startInBackgroundMovesTaskBack() {
        Intent intent = new Intent().putExtra("cdvStartInBackground", true);
        MainActivity background = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(shadowOf(background).isTaskMovedToBack());
    }
}
