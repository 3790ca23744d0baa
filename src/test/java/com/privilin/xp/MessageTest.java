/*
 * Tests the app's configuration and message actions and its handling of JPush broadcasts. push()
 * sends a broadcast shaped like JPush's, with the app package as category and a JSON extra holding
 * msgType and childType. It then runs the main looper, so the receiver has handled the broadcast
 * before the test goes on. Outcomes are read through plugin actions, through Robolectric shadows
 * of the media player and vibrator, or through the JavaScript last evaluated in the Cordova
 * WebView.
 */
package com.privilin.xp;

import static cn.jpush.android.api.JPushInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class MessageTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends a broadcast the way the JPush service does: its action, the app's category, extras. */
    private void push(String action, String extra) {
        // The title NT and alert NA become a notification's title and content, as
        // pushedMessagesAreListedReadAndDeleted checks.
        app.sendBroadcast(new Intent(action).addCategory(app.getPackageName()).putExtra(EXTRA_EXTRA, extra)
                .putExtra(EXTRA_NOTIFICATION_TITLE, "NT").putExtra(EXTRA_ALERT, "NA"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject ok(String action, JSONObject arg) throws Exception {
        JSONObject r = call(action, arg).json(5);
        // On failure the whole reply is shown as the assertion message.
        assertEquals(r.toString(), 200, r.getInt("code"));
        return r;
    }

    private String lastJs() {
        // The shadow WebView records the last script passed to evaluateJavascript.
        return shadowOf((WebView) webView().getView()).getLastEvaluatedJavascript();
    }

    @Test
    public void configIsStoredAndReadBack() throws Exception {
        // Before any config is stored, getConfig answers 100.
        assertEquals(100, call("getConfig", new JSONObject()).json(5).getInt("code"));
        ok("updateConfig", new JSONObject().put("config", "{\"lang\":\"en\"}"));
        assertEquals("en", ok("getConfig", new JSONObject()).getJSONObject("data").getString("lang"));
        // Config text that is not a JSON object is refused with -1.
        assertEquals(-1, call("updateConfig", new JSONObject().put("config", "en")).json(5).getInt("code"));
    }

    @Test
    public void setAliasKeepsMessagesPerUserAndRecordsConsent() throws Exception {
        ok("setAlias", new JSONObject().put("alias", "u1"));
        // setAlias also stores the privacy consent flag in the default shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("UserAgreedToPrivacyPolicy", false));
        // Received while u1 is the alias, so the message counts only for u1.
        push(ACTION_NOTIFICATION_RECEIVED, "{\"msgType\":\"notice\",\"childType\":0}");
        ok("setAlias", new JSONObject().put("alias", "u2"));
        assertEquals(0, ok("hasNewMessage", new JSONObject()).getJSONObject("data").getInt("notice"));
        ok("setAlias", new JSONObject().put("alias", "u1"));
        assertEquals(1, ok("hasNewMessage", new JSONObject()).getJSONObject("data").getInt("notice"));
    }

    @Test
    public void pushedMessagesAreListedReadAndDeleted() throws Exception {
        push(ACTION_MESSAGE_RECEIVED, "{\"msgType\":\"device\",\"childType\":3,\"title\":\"T\",\"content\":\"C\"}");
        push(ACTION_NOTIFICATION_RECEIVED, "{\"msgType\":\"notice\",\"childType\":0}");
        JSONObject n = ok("hasNewMessage", new JSONObject()).getJSONObject("data");
        assertEquals(1, n.getInt("device"));
        assertEquals(1, n.getInt("notice"));
        JSONObject d = ok("getMessage", new JSONObject().put("msgType", "device")).getJSONArray("data").getJSONObject(0);
        // For a message push, title, content and childType come from the JSON extra.
        assertEquals("T C 3", d.getString("title") + " " + d.getString("content") + " " + d.getInt("childType"));
        JSONArray notice = ok("getMessage", new JSONObject().put("msgType", "notice")).getJSONArray("data");
        assertEquals("NT NA", notice.getJSONObject(0).getString("title") + " " + notice.getJSONObject(0).getString("content"));
        String ids = d.getLong("id") + "," + notice.getJSONObject(0).getLong("id");
        // Comma-separated ids select messages of either type; the notice comes first.
        JSONArray both = ok("getMessage", new JSONObject().put("ids", ids)).getJSONArray("data");
        assertEquals("notice", both.getJSONObject(0).getString("msgType"));
        assertEquals(2, both.length());
        // Messages can be marked read by ids or by type.
        ok("readMessage", new JSONObject().put("ids", String.valueOf(d.getLong("id"))));
        ok("readMessage", new JSONObject().put("msgType", "notice"));
        n = ok("hasNewMessage", new JSONObject()).getJSONObject("data");
        assertEquals(0, n.getInt("device") + n.getInt("notice"));
        ok("delMessage", new JSONObject().put("ids", ids));
        assertEquals(0, ok("getMessage", new JSONObject().put("ids", ids)).getJSONArray("data").length());
        // Without ids, delMessage answers -1.
        assertEquals(-1, call("delMessage", new JSONObject()).json(5).getInt("code"));
    }

    @Test
    public void deviceAlarmRingsUntilStopped() throws Exception {
        // the phone: a playable default ringtone, alarm volume up
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created; the last one is the ringtone's.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        // Any data source is given default media info, so the player can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo());
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        push(ACTION_MESSAGE_RECEIVED, "{\"msgType\":\"device\",\"childType\":1}");
        MediaPlayer player = players.get(players.size() - 1);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(player.isPlaying());
        assertTrue(shadowOf(vibrator).isVibrating());
        // both repeat until stopped
        assertTrue(player.isLooping());
        // A repeat index of 0 makes the vibration pattern loop from its start (-1 would mean no
        // repeat).
        assertEquals(0, shadowOf(vibrator).getRepeat());
        ok("stopSystemRingtone", new JSONObject());
        assertFalse(player.isPlaying());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void signOutPushSignsThePageOut() {
        push(ACTION_MESSAGE_RECEIVED, "{\"msgType\":\"logout\"}");
        assertEquals("javascript:system_signout()", lastJs());
    }

    @Test
    public void tappedNotificationOpensItsPage() {
        // Each pair is a pushed payload and the page function its tap must call.
        String[][] cases = {{"{\"msgType\":\"device\",\"childType\":20}", "system_goRemind()"},
                {"{\"msgType\":\"notice\",\"childType\":7}", "system_goFeedbacklist()"},
                {"{\"msgType\":\"device\",\"childType\":1}", "system_goMessage(1)"},
                {"{\"msgType\":\"notice\",\"childType\":0}", "system_goMessage(2)"}};
        for (String[] c : cases) {
            push(ACTION_NOTIFICATION_OPENED, c[0]);
            // A tap starts MainActivity with the OPEN_MESSAGE extra set.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertTrue(started.getBooleanExtra("com.privilin.xp.OPEN_MESSAGE", false));
            // Delivers the intent to the running activity, whose handling makes the page call the
            // function.
            controller.newIntent(started);
            assertEquals("javascript:" + c[1], lastJs());
        }
    }
}
