package com.velvalix.booksdk.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvalix.booksdk.bean.NetConnect;
import com.velvalix.booksdk.tool.Utils;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts a NetConnect with the connection's state whenever the system reports a change.
 */
public class NetworkConnectChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        EventBus.getDefault().post(new NetConnect(Utils.isNetworkConnected(context)));
    }
}
