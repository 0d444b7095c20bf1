/*
 * Base class for a foreground service that calls the onHeartBeat hook on a fixed schedule using a
 * java.util.Timer. onCreate promotes the service to foreground and then calls onStartService. Each
 * onStartCommand rebuilds the timer and task from getDelayExecutedMillis and getHeartBeatMillis,
 * and onDestroy calls onStopService and cancels them. Subclasses supply the five hooks;
 * onHeartBeat runs on the timer's background thread, not the main thread.
 */
package com.privirix.qcsdk.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public abstract class AbsHeartBeatService extends Service
{
	public static final String TAG = "HeartBeatService";

	/**
	 * Notification id passed to startForeground on every API level.
	 */
	private static final int ID = 10;

	/**
	 * These initial instances are replaced in onStartCommand before anything is scheduled.
	 */
	private Timer timer = new Timer();
	private TimerTask timerTask = new TimerTask()
	{
		@Override
		public void run() {
			onHeartBeat();
		}
	};

	/**
	 * 该心跳服务不提供绑定，直接返回 null
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind()");
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Going to the foreground first matters because a service launched with
		// startForegroundService must call startForeground soon after it is created.
		startService();
		Log.d(TAG, "onCreate()");
		onStartService();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand()");
		try {
			// A period of zero or less schedules nothing and leaves the existing timer and task
			// untouched.
			if(getHeartBeatMillis() > 0){
				Log.d(TAG, "Start monitoring heartbeat service");
				//重置心跳时间
				if(timer != null) {
					// A cancelled Timer cannot accept new tasks and a TimerTask cannot be
					// scheduled twice, so both are built fresh on every start command.
					timer.cancel();
					timer.purge();
					timer = null;
				}
				if(timer == null) {
					timer = new Timer();
				}

				if(timerTask != null) {
					timerTask.cancel();
					timerTask = null;
				}

				timerTask = new TimerTask() {
					@Override
					public void run() {
						onHeartBeat();
					}
				};

				System.currentTimeMillis();

				/**
				 * delay为延迟时间。 单位毫秒
				 * period为循环时间。 单位毫秒
				 */
				timer.schedule(timerTask, getDelayExecutedMillis(), getHeartBeatMillis());
			}
		}catch (IllegalStateException e1){
			e1.printStackTrace();
			Log.e(TAG, "onStartCommand, error: "+ e1.getMessage());
		}catch (Exception e2){
			e2.printStackTrace();
			Log.e(TAG, "onStartCommand, err: "+ e2.getMessage());
		}
		// START_NOT_STICKY means that if the system kills the process, the service is not
		// recreated until something starts it again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
		onStopService();
		try{
			if(timer != null){
				timer.cancel();
				timer.purge();
			}
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}

	}

	private void startService() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channel = "service";
			// From Android 8.0 a foreground notification needs a channel; IMPORTANCE_NONE with
			// minimum priority keeps it as unobtrusive as the platform allows.
			NotificationChannel mChannel = new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_NONE);
			mChannel.setLightColor(Color.BLUE);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(mChannel);
			Notification notification = new NotificationCompat.Builder(this, channel)
					.setOngoing(true).setPriority(Notification.PRIORITY_MIN).setCategory(Notification.CATEGORY_SERVICE).build();
			startForeground(ID, notification);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			startForeground(ID, new Notification());
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			startForeground(ID, new Notification());
		}
	}

	public abstract void onStartService();

	public abstract void onHeartBeat();

	public abstract void onStopService();

	public abstract long getDelayExecutedMillis();

	public abstract long getHeartBeatMillis();
}
