/*
 * Hosts the Cordova web app and layers native UI over it. A launch image covers the page until the
 * bundled index page finishes loading. A four-page swipe guide appears once per app version when
 * the manifest enables it. onCreate sets up the window, optional SDK registration, a logout
 * broadcast receiver, storage and the page load, and onDestroy unregisters the receiver.
 * Notification taps arriving through onNewIntent are turned into calls to page JavaScript
 * functions, while activity and permission results go to the DeviceTask singleton.
 */
package com.privilin.xp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.privilin.xp.db.DBManager;
import com.privilin.xp.device.DeviceTask;
import com.privilin.xp.plugins.jsbridge.jsBridgePlugin;
import com.privilin.xp.receiver.MyReceiver;
import com.privilin.xp.util.Utils;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity implements ViewPager.OnPageChangeListener {


    /**
     * Root of the inflated guide overlay; it stays null when no guide is shown and is reset to
     * null once the guide has faded out, which the close handler checks.
     */
    private ViewGroup rootGuideViewGroup;
    private ViewPager mViewPager;
    private LinearLayout mDotLayout;
    private View[] mGuidePages;// 引导页面列表
    private ImageView[] dots; // 小点
    /**
     * Index of the page whose dot is highlighted; setCurrentDot compares against it to skip
     * redundant updates.
     */
    private int currentIndex;
    /**
     * Launch image overlay; it is non-null only until its fade-out finishes, and onMessage
     * schedules a fade only while it is non-null.
     */
    View splashView;

    /**
     * Answers the "remoteNotiLogout" broadcast by calling the page's system_signout function; it
     * is registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The web view or its engine may not exist when the broadcast arrives, so both are
            // checked before running script.
            if (appView != null && appView.getEngine() != null) {
                appView.getEngine().evaluateJavascript("javascript:system_signout()", null);
            }
        }
    };

    /**
     * Adapter over a fixed array of prebuilt views: each page object is the view itself, so
     * instantiateItem adds that view and isViewFromObject compares by identity.
     */
    public static class MyPagerAdapter extends PagerAdapter {
        private View[] mViews;

        MyPagerAdapter(View[] views) {
            mViews = views;
        }

        @Override
        public int getCount() {
            return mViews.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // 显示元素顺序 position: 0 --> count-1
            container.addView(mViews[position]);
            return mViews[position];
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removing the same instance lets it be added again when the pager brings the page
            // back into range.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout extends under the status bar, and the light-status-bar flag asks for dark
        // status icons.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        /* 防止意外息屏 */
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Push and social login SDKs are registered only when the stored privacy consent flag is
        // true; otherwise ThirdPartyLogins stays unregistered for this launch.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(jsBridgePlugin.USER_AGREED_TO_PRIVACY_POLICY, false)) {
            ThirdPartyLogins.register(this);
        }

        // Pairs with the unregisterReceiver call in onDestroy.
        registerReceiver(receiver, new IntentFilter("remoteNotiLogout"));
        DBManager.initDb(getApplicationContext());
        IoManager.getInstance().switchIoMode(1);

        /* 后台启动 app */
        Bundle bundle = getIntent().getExtras();
        // When started with cdvStartInBackground, the task moves to the back but the setup below
        // still runs, so the page loads without being shown.
        if (bundle != null && bundle.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // The page load starts before the splash overlay is added; onMessage removes the overlay
        // later, when this page reports onPageFinished.
        loadUrl(launchUrl);
        initSplash();

        ((WebView) appView.getView()).getSettings().setAllowFileAccess(true);
        ((WebView) appView.getView()).getSettings().setAllowUniversalAccessFromFileURLs(true);

        // The guide appears when the manifest meta-data showGuideView is true and the current
        // version name has no true entry in the didShowGuideView preferences. For example, after
        // an update the new version name has no key yet, so the guide appears again.
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            boolean showGuideView = applicationInfo.metaData.getBoolean("showGuideView", false);
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            SharedPreferences prefs = getApplication().getSharedPreferences("didShowGuideView", Context.MODE_PRIVATE);
            boolean didShow = prefs.getBoolean(version, false);
            if (!didShow && showGuideView) {
                initGuideView();
                // The flag is written as soon as the guide is added, not when it is dismissed, so
                // closing the app mid-guide still counts as shown.
                prefs.edit().putBoolean(version, true).apply();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "onCreate: ", e);
        }

    }

    /**
     * Inflates guide_page as an ImageView showing the launch drawable and adds it straight to the
     * decor view, so it covers the web content until onMessage removes it.
     */
    private void initSplash() {
        ImageView imageView = (ImageView) getLayoutInflater().inflate(R.layout.guide_page, null);
        splashView = imageView;
        imageView.setImageResource(R.drawable.launch);
        ViewGroup root = (ViewGroup) getWindow().getDecorView();
        root.addView(imageView);
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Acts only on onPageFinished for the bundled index page, where startsWith also matches a
        // query or fragment suffix, and only while the splash still exists; every message still
        // passes on to super.
        if ("onPageFinished".equals(id) && (data instanceof String) && ((String) data).startsWith("file:///android_asset/www/index.html") && splashView != null) {
            Log.e(TAG, "首页加载完成 onMessage: " + data);
            // After a 500 ms pause the splash fades from alpha 1 to 0 over 300 ms, then is
            // detached and the field cleared, so about 800 ms pass between page finish and
            // removal.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(splashView, "alpha", 1f, 0f);
                fadeOut.setDuration(300);
                fadeOut.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        ViewGroup root = (ViewGroup) splashView.getParent();
                        root.removeView(splashView);
                        splashView = null;
                    }
                });
                fadeOut.start();
            }, 500);
        }
        return super.onMessage(id, data);
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy: ");
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents carrying the OPEN_MESSAGE extra are routed. childType takes priority over
        // msgType, and -1 stands in when the childType extra is absent.
        boolean openMessage = intent.getBooleanExtra("com.privilin.xp.OPEN_MESSAGE", false);
        if (!openMessage) return;
        String msgType = intent.getStringExtra("msgType");
        int childType = intent.getIntExtra("childType", -1);
        if (20 == childType) {
            appView.getEngine().evaluateJavascript("javascript:system_goRemind()", null);
        } else if (7 == childType) {
            appView.getEngine().evaluateJavascript("javascript:system_goFeedbacklist()", null);
        } else {
            // Without a matching childType, "device" calls system_goMessage(1) and "notice" calls
            // system_goMessage(2); any other msgType does nothing.
            if ("device".equals(msgType)) {
                appView.getEngine().evaluateJavascript("javascript:system_goMessage(1)", null);
            } else if ("notice".equals(msgType)) {
                appView.getEngine().evaluateJavascript("javascript:system_goMessage(2)", null);
            }
        }
    }

    @Override
    protected void onResume() {
        // Reset on every resume, before the Cordova resume handling in super runs.
        jsBridgePlugin.waitForResume = false;
        super.onResume();
        /* 停止铃声和震动 */
        MyReceiver.stopRingtone();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When getInstance returns null, the result is not forwarded anywhere.
        DeviceTask task = DeviceTask.getInstance();
        if (task != null) {
            task.handleActivityResult(requestCode, resultCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    int permissionCheck = grantResults[0];
                }
                break;
            // Location permission results are handed, with their request code, to the current
            // DeviceTask if one exists.
            case Utils.REQUEST_LOCATION_PERMISSION:
                DeviceTask task = DeviceTask.getInstance();
                if (task != null) {
                    task.backFromSystemPage(requestCode);
                }
                break;
            default:
                break;

        }

    }

    /**
     * Builds the pager and dot indicators, then adds the guide to the content frame. The splash
     * was added later and directly to the decor view, so it is drawn over the guide until it
     * fades.
     */
    private void initGuideView() {
        ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(R.layout.guide_pages, null);
        rootGuideViewGroup = viewGroup;
        mViewPager = viewGroup.findViewById(R.id.guide_view_pager);
        mDotLayout = viewGroup.findViewById(R.id.ll);
        initData();
        initDots();
        mViewPager.addOnPageChangeListener(this);
        ViewGroup root = (ViewGroup) getWindow().getDecorView();
        root = root.findViewById(android.R.id.content);
        root.addView(viewGroup);
    }

    /**
     * Inflates the four page layouts in order. After the loop, page refers to the fourth one, so
     * the close button is looked up only there and that layout must contain R.id.btn.
     */
    private void initData() {
        mGuidePages = new View[4];
        int[] resIds = new int[]{R.layout.gp1_1080, R.layout.gp2_1080, R.layout.gp3_1080, R.layout.gp4_1080};
        View page = null;
        for (int i = 0; i < mGuidePages.length; i++) {
            page = getLayoutInflater().inflate(resIds[i], null);
            mGuidePages[i] = page;
        }
        Button view = page.findViewById(R.id.btn);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null checks keep repeated taps harmless: a tap after removal returns at
                // once, and if two fades overlap only the first end callback removes the view.
                if (rootGuideViewGroup == null) return;
                ObjectAnimator fadeOut = ObjectAnimator.ofFloat(rootGuideViewGroup, "alpha", 1f, 0f);
                fadeOut.setDuration(300);
                fadeOut.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (rootGuideViewGroup == null) return;
                        ViewGroup root = (ViewGroup) rootGuideViewGroup.getParent();
                        root.removeView(rootGuideViewGroup);
                        rootGuideViewGroup = null;
                    }
                });
                fadeOut.start();
            }
        });
        mViewPager.setAdapter(new MyPagerAdapter(mGuidePages));
        mViewPager.setBackgroundResource(R.drawable.gp_bg_1080);
    }

    /**
     * Takes the first mGuidePages.length children of the dot row, so the layout must hold at least
     * four dot views; only the first one starts highlighted.
     */
    private void initDots() {
        dots = new ImageView[mGuidePages.length];
        for (int i = 0; i < dots.length; i++) {
            dots[i] = (ImageView) mDotLayout.getChildAt(i);
        }
        currentIndex = 0;
        dots[currentIndex].setImageResource(R.drawable.ic_rect_dot);//第一页
    }

    private void setCurrentDot(int position) {
        // Positions outside the dot range, and re-selecting the current page, leave the dots
        // untouched.
        if (position < 0 || position > dots.length - 1 || currentIndex == position) {
            return;
        }
        // The new page's dot gets the rectangle drawable and the previous one reverts to the
        // circle.
        dots[position].setImageDrawable(null);
        dots[position].setImageResource(R.drawable.ic_rect_dot);
        dots[currentIndex].setImageDrawable(null);
        dots[currentIndex].setImageResource(R.drawable.ic_circle_dot);
        currentIndex = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The dots hide on the last page (index 3) and while dragging from page 2 more than 55% of
        // the way toward it. For example, position 2 with offset 0.6 hides them, and 0.5 keeps
        // them visible.
        if (3 == position || (2 == position && (positionOffset > 0.55))) {
            mDotLayout.setVisibility(View.INVISIBLE);
        } else {
            mDotLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Each settled swipe moves the highlight through setCurrentDot.
        setCurrentDot(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
