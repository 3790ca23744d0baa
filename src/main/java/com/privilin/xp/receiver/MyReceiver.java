/*
 * Handles JPush broadcasts. Received messages and notifications are stored through DBManager
 * unless they announce a logout, which is rebroadcast as remoteNotiLogout instead. Device messages
 * also start a looping alarm tone with vibration. Opening a notification relaunches MainActivity
 * with the message type. The alarm lives in static fields, so a later stopRingtone call, from
 * another receiver instance or from other code, can end it.
 */
package com.privilin.xp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.privilin.xp.MainActivity;
import com.privilin.xp.db.DBManager;

import org.json.JSONObject;

/**
 * 极光推送的消息：存入本地消息，设备告警响铃并震动，远程登出发出 remoteNotiLogout，
 * 点开通知打开 MainActivity 的消息页
 */
public class MyReceiver extends BroadcastReceiver {
    private static final String TAG = "MyReceiver";

    /**
     * Static because the system creates a fresh receiver object for each broadcast, and instance
     * fields would lose the handles needed to stop the alarm.
     */
    private static Ringtone ringtone;
    private static Vibrator vibrator;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }
        String action = intent.getAction();
        // parseExtra falls back to an empty object, so a missing or malformed extra gives msgType
        // "" and childType -1 instead of an exception.
        JSONObject extra = parseExtra(bundle.getString(JPushInterface.EXTRA_EXTRA));
        String msgType = extra.optString("msgType");
        int childType = extra.optInt("childType", -1);
        if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action) || JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(action)) {
            if ("logout".equals(msgType)) {
                // 账号在别处登录，通知页面登出
                context.sendBroadcast(new Intent("remoteNotiLogout"));
                return;
            }
            boolean isMessage = JPushInterface.ACTION_MESSAGE_RECEIVED.equals(action);
            // Values in the extra JSON win; otherwise the title and body come from the message
            // fields for custom messages or from the notification fields for notifications.
            String title = extra.optString("title", bundle.getString(isMessage ? JPushInterface.EXTRA_TITLE : JPushInterface.EXTRA_NOTIFICATION_TITLE));
            String content = extra.optString("content", bundle.getString(isMessage ? JPushInterface.EXTRA_MESSAGE : JPushInterface.EXTRA_ALERT));
            DBManager.insertMsg(context, msgType, childType, title, content);
            if ("device".equals(msgType)) {
                startRingtone(context);
            }
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
            Intent i = new Intent(context, MainActivity.class);
            i.putExtra("com.privilin.xp.OPEN_MESSAGE", true);
            i.putExtra("msgType", msgType);
            i.putExtra("childType", childType);
            // NEW_TASK is required to start an activity from a receiver context; SINGLE_TOP with
            // CLEAR_TOP reuses a running MainActivity and delivers the extras to it instead of
            // stacking another copy.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(i);
        } else {
            Log.d(TAG, "onReceive: " + action);
        }
    }

    private static JSONObject parseExtra(String extra) {
        try {
            return new JSONObject(extra);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * 设备告警：默认铃声循环播放并震动，直到 stopRingtone
     */
    private static synchronized void startRingtone(Context context) {
        // Stopping first leaves at most one tone and one vibration running when alarms arrive back
        // to back.
        stopRingtone();
        ringtone = RingtoneManager.getRingtone(context.getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        if (ringtone != null) {
            ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            // setLooping exists only from API 28; on older systems the tone plays once while the
            // vibration keeps repeating.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ringtone.setLooping(true);
            }
            ringtone.play();
        }
        vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // Timings are off 0 ms, on 800 ms, off 800 ms, and repeat index 0 loops the pattern
            // until cancel is called.
            vibrator.vibrate(VibrationEffect.createWaveform(new long[]{0, 800, 800}, 0));
        }
    }

    public static synchronized void stopRingtone() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }
}
