/*
 * Waits one second after the broadcast arrives, then starts UsesUpdateService and shows a long
 * "Boot Completed" toast; if starting the service throws, the exception is printed and the toast
 * is not shown.
 */
package com.melvetro.batterysaver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.melvetro.batterysaver.service.UsesUpdateService;

public class BootCompletedReceiver extends BroadcastReceiver {

	public BootCompletedReceiver() {
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		// A Handler made without a looper argument posts to the looper of the thread running
		// onReceive.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {

				try {
					context.startService(new Intent(context, UsesUpdateService.class));
					Toast.makeText(context, "Boot Completed",
							Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 1 * 1000);

	}
}
