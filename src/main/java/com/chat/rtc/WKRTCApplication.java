/*
 * Starts the call module along with the process: it readies toasts, begins activity tracking,
 * registers the call command content with the IM message manager and then initializes
 * WKRTCManager.
 */
package com.chat.rtc;

import android.app.Application;

import com.xinbida.wukongim.WKIM;

import util.ActivityStack;
import util.ToastHelper;

public class WKRTCApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ToastHelper.getInstance().init(this);
        registerActivityLifecycleCallbacks(ActivityStack.getInstance());
        WKIM.getInstance().getMsgManager().registerContentMsg(WKRTCCommandContent.class);
        WKRTCManager.getInstance().init(this);
    }
}
