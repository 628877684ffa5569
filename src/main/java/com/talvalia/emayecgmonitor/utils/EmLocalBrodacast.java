/*
 * Sends an in-process broadcast asking the home list to refresh, and subscribes receivers to it,
 * through a LocalBroadcastManager the caller supplies; both methods use the same action string, so
 * the two copies must stay identical.
 */
package com.talvalia.emayecgmonitor.utils;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class EmLocalBrodacast {

    /**
     * 发送更新首页列表广播
     */
    public static void sendUpdateHomeList(LocalBroadcastManager manager) {
        Intent intent = new Intent("com.talvalia.emayecg.local_broadcast");
        manager.sendBroadcast(intent);
    }

    /**
     * 注册更新首页列表广播
     */
    public static void registerUpdateHomeList(LocalBroadcastManager manager, BroadcastReceiver broadcastReceiver) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.talvalia.emayecg.local_broadcast");
        manager.registerReceiver(broadcastReceiver, intentFilter);
    }

}
