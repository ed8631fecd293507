/*
 * Receives system and app broadcasts and starts background services in response. Boot completion
 * starts both the hot word service and the updater service, the app's hot word update action
 * restarts only the hot word service, and a connectivity change starts it only when the network
 * reports CONNECTED. The string passed to startHotWordSvc labels which event caused the start.
 */
package com.baidu.search.other;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

public class EventRecv extends BroadcastReceiver {

    private final static String TAG            = "BaiduSearch.EventRecv";
    @Override
    public void onReceive(Context arg0, Intent arg1) {

        String strAction = arg1.getAction();
        Util.LogD(TAG, "EventRecv: "+strAction);
        
        if (strAction.equals("android.intent.action.BOOT_COMPLETED")) {
            // when device boot complete, start HotWordSvc and the updater service
            Util.LogD(TAG, "================== system boot completed ==================");
            Util.startHotWordSvc(arg0, "boot_complete");
            Util.startUpdaterSvc(arg0,1);
        } else if (strAction.equals("com.baidu.search.HOTWORD_UPDATING")) {
            // when the update interval is reached, restart HotWordSvc
            Util.LogD(TAG, "================== update interval reached ==================");
            Util.startHotWordSvc(arg0, "timer_activated");
        } else if (strAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Bundle b = arg1.getExtras();
            // The network info is read from the broadcast extras; any state other than CONNECTED,
            // such as a disconnect, starts nothing.
            NetworkInfo  ni = (NetworkInfo) b.get(ConnectivityManager.EXTRA_NETWORK_INFO);
            
            NetworkInfo.State ns = ni.getState();
            if(ns ==  NetworkInfo.State.CONNECTED){ 
                // when ( back ) connected to network, start HotWordSvc
                Util.LogD(TAG, "================== network connected ==================");
                Util.startHotWordSvc(arg0, "network_connected");
            }
        }
    }
}
