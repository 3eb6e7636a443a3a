/*
 * Builds a receiver that turns battery broadcasts into the shared TalkNow battery fields. A change
 * updates the percentage, a low broadcast sets the low flag, and an okay or power-connected
 * broadcast clears it.
 */
package com.zaltara.talknow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

/**
 * Keeps TalkNow.mBatteryLevel (percent) and TalkNow.mBatteryIsLow from the battery broadcasts.
 */
public class BatteryHandler {

	public static BroadcastReceiver getBroadcastReceiver() {
		return new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
					// A missing level stays -1 and is skipped. For example, level 45 on scale 50
					// gives 4500 / 50 = "90".
					if (level >= 0 && scale > 0) {
						TalkNow.mBatteryLevel = String.valueOf(level * 100 / scale);
					}
				} else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
					TalkNow.mBatteryIsLow = true;
				} else if (Intent.ACTION_BATTERY_OKAY.equals(action)
						|| Intent.ACTION_POWER_CONNECTED.equals(action)) {
					TalkNow.mBatteryIsLow = false;
				}
			}
		};
	}
}
