/*
 * Runs in the background to track battery level, estimate remaining time and keep an ongoing
 * notification up to date. onCreate seeds the records table once, saves one reading per minute
 * through updateRunnable, and recomputes the static timeLeft every five seconds through
 * estimateRunnable. Each battery broadcast passes the level to alertHelper for spoken alerts and
 * redraws the notification from timeLeft. alertHelper, timeLeft and timeCompensation are static so
 * that PowerConnectionReceiver can read or reset them while the service runs. onDestroy stops both
 * loops and unregisters the battery receiver.
 */
package com.melvetro.batterysaver.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.melvetro.batterysaver.BatteryLevelRecord;
import com.melvetro.batterysaver.BatteryUsesDatabase;
import com.melvetro.batterysaver.VoiceAlerter;
import com.melvetro.batterysaver.activity.FastChargingActivity;
import com.melvetro.batterysaver.activity.MainActivity;
import com.melvetro.batterysaver.activity.SettingActivity;
import com.mobileplus.battery.samsung.R;

import java.util.ArrayList;
import java.util.List;

public class UsesUpdateService extends Service {
	/**
	 * Static so PowerConnectionReceiver can speak through it; it stays null until onCreate runs.
	 */
	public static VoiceAlerter alertHelper = null;

	Handler updateHandler, estimateHandler;
	Runnable updateRunnable, estimateRunnable;
	BatteryUsesDatabase database = new BatteryUsesDatabase(this);
	List<BatteryLevelRecord> records;
	int counter = 0;
	/**
	 * Latest estimate in hours, written every five seconds by estimateRunnable and read by
	 * updateNotification; 0 means no estimate.
	 */
	public static float timeLeft = 0.00f;
	/**
	 * Percentage applied to timeLeft: subtracted while charging, added while discharging.
	 * PowerConnectionReceiver resets it to 0, and estimateRunnable decays it.
	 */
	public static float timeCompensation = 0.00f;
	SharedPreferences preferences;
	private Notification.Builder notificationBuilder;
	private String timeText;
	RemoteViews remoteViews;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		alertHelper = new VoiceAlerter(this);
		registerReceiver(this.batteryReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		database.onUpgrade(database.getWritableDatabase(), 1, 2);
		// Saves these eleven records only while "adddata" is true, then commits false so later
		// service starts skip them. Values use the same space-prefixed form that the estimator
		// trims before parsing.
		if (preferences.getBoolean("adddata", true)) {

			database.saveRecord(new BatteryLevelRecord(" 25", " 30"));
			database.saveRecord(new BatteryLevelRecord(" 26", " 29"));

			database.saveRecord(new BatteryLevelRecord(" 26", " 29"));
			database.saveRecord(new BatteryLevelRecord(" 26", " 29"));

			database.saveRecord(new BatteryLevelRecord(" 27", " 29"));

			database.saveRecord(new BatteryLevelRecord(" 27", " 28"));
			database.saveRecord(new BatteryLevelRecord(" 27", " 28"));

			database.saveRecord(new BatteryLevelRecord(" 28", " 28"));
			database.saveRecord(new BatteryLevelRecord(" 28", " 28"));
			database.saveRecord(new BatteryLevelRecord(" 28", " 28"));

			database.saveRecord(new BatteryLevelRecord(" 29", " 27"));

			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("adddata", false);
			editor.commit();

		}
		updateHandler = new Handler();
		// Every 60 seconds, saves the current level as the first field (with " 0" second) while
		// charging, or as the second field (with " 0" first) while discharging; any other status
		// saves nothing.
		updateRunnable = new Runnable() {
			@Override
			public void run() {
				Intent batteryStatus = getApplicationContext()
						.registerReceiver(null,
								new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				int level = batteryStatus.getIntExtra(
						BatteryManager.EXTRA_LEVEL, 0);
				int status = batteryStatus.getIntExtra(
						BatteryManager.EXTRA_STATUS,
						BatteryManager.BATTERY_STATUS_UNKNOWN);
				boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
				boolean isIdle = status == BatteryManager.BATTERY_STATUS_DISCHARGING;

				if (isCharging)
					database.saveRecord(new BatteryLevelRecord(" " + level,
							" " + 0));
				else if (isIdle)
					database.saveRecord(new BatteryLevelRecord(" " + 0, " "
							+ level));
				updateHandler.postDelayed(this, 60 * 1000);
			}

		};
		// Called directly so the first reading is saved immediately; each run then schedules the
		// next.
		updateRunnable.run();

		estimateHandler = new Handler();
		estimateRunnable = new Runnable() {
			@Override
			public void run() {
				// Rescheduled before any work, so the early returns below (when one kind of
				// reading is missing) still keep the five-second loop going.
				estimateHandler.postDelayed(this, 5 * 1000);

				Intent batteryStatus = getApplicationContext()
						.registerReceiver(null,
								new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				int level = batteryStatus.getIntExtra(
						BatteryManager.EXTRA_LEVEL, 0);
				int status = batteryStatus.getIntExtra(
						BatteryManager.EXTRA_STATUS,
						BatteryManager.BATTERY_STATUS_UNKNOWN);
				boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING;
				boolean isIdle = status == BatteryManager.BATTERY_STATUS_DISCHARGING;
				records = database.loadRecords();
				if (records.isEmpty()) {
					timeLeft = 0.00f;

				} else {
					List<Integer> chargefactor = new ArrayList<Integer>();
					int chargeCount = 0;
					List<Integer> idlefactor = new ArrayList<Integer>();
					int idleCount = 0;
					// Sorts the records by their nonzero fields: a nonzero charge level goes to
					// chargefactor and a nonzero idle level to idlefactor, so one record can feed
					// both lists. Adding at the running count appends, which keeps stored order.
					for (int i = 0; i < records.size(); i++) {
						if (Integer.parseInt(records.get(i).getChargeLevel().trim()) == 0) {

						} else {
							chargefactor
									.add(chargeCount,
											Integer.parseInt(records.get(i)
													.getChargeLevel().trim()));
							chargeCount++;
						}
						if (Integer.parseInt(records.get(i).getIdleLevel().trim()) == 0) {

						} else {
							idlefactor.add(idleCount,
									Integer.parseInt(records.get(i).getIdleLevel().trim()));
							idleCount++;
						}
					}
					int levels[];
					// Any status other than charging, including full or unknown, falls through to
					// the idle readings.
					if (isCharging) {
						if (chargefactor.isEmpty()) {
							// No readings of this kind yet
							timeLeft = 0.00f;
							return;
						} else {

							// Takes the newest 51 readings at most, newest first; for example,
							// chargefactor [40, 41, 41, 42] gives levels [42, 41, 41, 40].
							if (chargefactor.size() < 51) {
								levels = new int[chargefactor.size()];
							} else {
								levels = new int[51];
							}

							for (int i = 0; i < levels.length; i++) {
								levels[i] = chargefactor.get(chargefactor.size()
										- (i + 1));
							}

						}
					} else {
						if (idlefactor.isEmpty()) {
							// No readings of this kind yet
							timeLeft = 0.00f;
							return;
						} else {

							if (idlefactor.size() < 51) {
								levels = new int[idlefactor.size()];
							} else {
								levels = new int[51];
							}

							for (int i = 0; i < levels.length; i++) {
								levels[i] = idlefactor.get(idlefactor.size()
										- (i + 1));
							}

						}
					}
					// Each step is the absolute change between neighbouring readings when that
					// change is at most 1; a bigger jump counts as 1 while charging and 0
					// otherwise. For levels [42, 41, 41, 40] the steps are [1, 0, 1], an average
					// of 0.667.
					int steps[] = new int[levels.length - 1];
					for (int i = 1; i < levels.length; i++) {
						if (levels[i] > levels[i - 1]) {
							if (levels[i] - levels[i - 1] <= 1) {
								steps[i - 1] = levels[i] - levels[i - 1];
							} else {
								if (isCharging) {
									steps[i - 1] = 1;
								} else {
									steps[i - 1] = 0;
								}

							}
						} else {
							if (levels[i - 1] - levels[i] <= 1) {
								steps[i - 1] = levels[i - 1] - levels[i];
							} else {
								if (isCharging) {
									steps[i - 1] = 1;
								} else {
									steps[i - 1] = 0;
								}

							}
						}

					}
					float totalavg = 0;
					for (int step : steps) {
						totalavg += step;
					}
					totalavg = totalavg / steps.length;

					// With one reading per minute, 1/totalavg is minutes per percent, and dividing
					// by 60 gives hours: charging at level 42 with average 0.667 gives 1.5 × 58 /
					// 60 = 1.45 h. An average of 0 makes timeLeft infinite, which
					// updateNotification shows as placeholder text.
					if (isCharging) {
						timeLeft = (1 / totalavg) * (100 - level) / 60;
						// With compensation 10, a charging estimate of 1.45 h becomes 1.305 h.
						timeLeft = timeLeft - timeLeft
								* (timeCompensation / 100);
					} else if (isIdle) {
						timeLeft = (1 / totalavg) * level / 60;
						timeLeft = timeLeft + timeLeft
								* (timeCompensation / 100);
					} else {
						timeLeft = 0.00f;
					}
					// Lowers compensation by 0.083 per five-second tick, about one point per
					// minute (12 × 0.083 = 0.996). It is clamped at 0, and a negative value is
					// reset to 0.
					if (timeCompensation > 0) {
						timeCompensation = timeCompensation - 0.083f;
						if (timeCompensation < 0) {
							timeCompensation = 0;
						}
					} else {
						timeCompensation = 0;
					}
				}

			}
		};
		estimateRunnable.run();
	}

	/**
	 * When "btan" is on, hands the level, charging state, low and full texts, and the "btlevel"
	 * and "btfull" flags to alertHelper; the notification is refreshed with the level either way.
	 */
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
					BatteryManager.BATTERY_STATUS_UNKNOWN);
			boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING);

			if (preferences.getBoolean("btan", true)) {

				alertHelper
						.onStreamChanged(
								level,
								isCharging,
								getResources().getString(R.string.bt_low)
										.toString(),
								getResources().getString(R.string.bt_full)
										.toString(), preferences.getBoolean(
										"btlevel", true), preferences
										.getBoolean("btfull", true));
			}

			updateNotification(level);
		}
	};

	/**
	 * Creates the builder and remote views only on the first call, then reuses them and changes
	 * only the time text and icon. Tapping the body opens MainActivity, image1 opens
	 * SettingActivity and image2 opens FastChargingActivity, each with MainActivity's parent stack
	 * behind it.
	 */
	void updateNotification(int level) {
		if (notificationBuilder == null) {
			notificationBuilder = new Notification.Builder(this);
			remoteViews = new RemoteViews(getPackageName(),
					R.layout.notification_layout);
			remoteViews.setImageViewResource(R.id.image, R.drawable.icon);
			remoteViews.setImageViewResource(R.id.image1, R.drawable.settings);
			remoteViews.setImageViewResource(R.id.image2, R.drawable.fastcharge);

			remoteViews.setTextViewText(R.id.title, getString(R.string.app_name));
			notificationBuilder.setContent(remoteViews);
			Intent resultIntent = new Intent(this, MainActivity.class);
			TaskStackBuilder stackBuilder = TaskStackBuilder
					.create(this);
			stackBuilder.addParentStack(MainActivity.class);
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notificationBuilder.setContentIntent(resultPendingIntent);
			Intent resultIntent1 = new Intent(this, SettingActivity.class);
			TaskStackBuilder stackBuilder1 = TaskStackBuilder
					.create(this);
			stackBuilder1.addParentStack(MainActivity.class);
			stackBuilder1.addNextIntent(resultIntent1);
			PendingIntent resultPendingIntent1 = stackBuilder1.getPendingIntent(0,
					PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.image1,
					resultPendingIntent1);

			Intent resultIntent2 = new Intent(this, FastChargingActivity.class);
			TaskStackBuilder stackBuilder2 = TaskStackBuilder
					.create(this);
			stackBuilder2.addParentStack(MainActivity.class);
			stackBuilder2.addNextIntent(resultIntent2);
			PendingIntent resultPendingIntent2 = stackBuilder2.getPendingIntent(0,
					PendingIntent.FLAG_UPDATE_CURRENT);
			remoteViews.setOnClickPendingIntent(R.id.image2,
					resultPendingIntent2);
		}
		// A level of 0, which is also the default when the extra is missing, leaves the
		// notification unchanged.
		if (level != 0) {

			if (timeLeft <= 0.00f) {
				timeText = getResources().getString(R.string.timeleft)
						.toString()
						+ " "
						+ getResources().getString(R.string.est).toString();

			} else {
				if (Float.isInfinite(timeLeft)) {
					timeText = getResources().getString(R.string.timeleft)
							.toString()
							+ " "
							+ getResources().getString(R.string.est).toString();
				} else {
					// Splits the hours into whole hours and truncated minutes; for example, 1.45
					// shows as 1h 27m.
					int hrsLeft = (int) (timeLeft);
					int minsLeft = (int) ((timeLeft - hrsLeft) * 60);
					timeText = getResources().getString(R.string.timeleft)
							.toString()
							+ " "
							+ hrsLeft
							+ "h "
							+ minsLeft
							+ "m "
							+ "";

				}
			}

			remoteViews.setTextViewText(R.id.text, timeText);

			// Relies on the drawables from s1 onward having consecutive ids in level order, so
			// level 1 maps to s1 and each further percent to the next id.
			int icon = R.drawable.s1 + level - 1;
			notificationBuilder.setSmallIcon(icon).setOngoing(true);
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			// The "noti" preference chooses between posting and removing notification id 0; the
			// builder is updated in both cases.
			if (preferences.getBoolean("noti", true)) {
				notificationManager.notify(0, notificationBuilder.build());
			} else {
				notificationManager.cancel(0);
			}

		}
	}

	/**
	 * Stops both repeating runnables and the battery receiver; the static alertHelper and timeLeft
	 * keep their last values after the service ends.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		updateHandler.removeCallbacks(updateRunnable);
		estimateHandler.removeCallbacks(estimateRunnable);

		unregisterReceiver(this.batteryReceiver);
	}
}
