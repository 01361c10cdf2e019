/*
 * Reacts to power-connected and power-disconnected broadcasts. When UsesUpdateService is running,
 * it clears the service's static time compensation and, if the "btan" and "pschange" preferences
 * allow, speaks a notice through the service's static alertHelper. On connect it can also open
 * FastChargingActivity, whether or not the service runs. The running check guards every
 * alertHelper use, because that helper is only created in the service's onCreate.
 */
package com.melvetro.batterysaver.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import com.melvetro.batterysaver.activity.FastChargingActivity;
import com.melvetro.batterysaver.service.UsesUpdateService;
import com.mobileplus.battery.samsung.R;

public class PowerConnectionReceiver extends BroadcastReceiver {

	SharedPreferences preferences;

	/**
	 * Scans the running services and matches them by fully qualified class name; returns false
	 * when none match.
	 */
	@SuppressWarnings("deprecation")
	private boolean isServiceRunning(Class<?> serviceClass, Context ctx) {
		ActivityManager manager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		if (intent.getAction().equals("android.intent.action.ACTION_POWER_CONNECTED"))  {
			boolean ps=true;
			// "fc" defaults to true, so the activity opens on every connect unless that preference
			// has been turned off.
			boolean fc= preferences.getBoolean("fc",true);
			if (isServiceRunning(UsesUpdateService.class, context)) {
				UsesUpdateService.timeCompensation=0;
				ps = preferences.getBoolean("pschange", true);
				if (preferences.getBoolean("btan", true)&&ps) {
					String message = context.getResources()
							.getString(R.string.psconnected).toString();
					UsesUpdateService.alertHelper.speak(message, 0.5f);
				}
			}
			if(fc) {
				Intent in=new Intent(context.getApplicationContext(),FastChargingActivity.class);
				// NEW_TASK is needed to start an activity from a receiver's non-activity context;
				// together with CLEAR_TASK, any existing task for the activity is replaced.
				in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				context.startActivity(in);
			}
		} else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
			if (isServiceRunning(UsesUpdateService.class,context)) {
				UsesUpdateService.timeCompensation=0;
				boolean ps = preferences.getBoolean("pschange", true);
				if (preferences.getBoolean("btan", true)&&ps) {
					// Registering a null receiver for the sticky battery broadcast returns its
					// last value without subscribing; the level falls back to 0 if the extra is
					// absent.
					Intent batteryStatus = context.registerReceiver(null,
							new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
					int level = batteryStatus.getIntExtra(
							BatteryManager.EXTRA_LEVEL, 0);
					// Spoken text is the disconnect string, the level string, the level number and
					// then the prec string, joined by spaces.
					String message = context.getResources()
							.getString(R.string.psdisconnected).toString()
							+ " "
							+ context.getResources()
									.getString(R.string.btlevel_is).toString()
							+ " " + level
							+ context.getResources().getString(R.string.prec).toString()+" ";
					UsesUpdateService.alertHelper.speak(message, 0.5f);
				}
			}
		}
	}
}
