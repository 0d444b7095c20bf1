/*
 * Singleton that starts and stops the periodic heartbeat. From Android 5.0 it runs a HeartJobTask
 * on the main looper; below that it starts HeartBeatService. The two-argument methods wrap
 * Context.startService and stopService and consult isServiceRunning first, so starting a service
 * that is already running and stopping one that is not are both skipped.
 */
package com.privirix.qcsdk.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;

public class HeartBeatDelegate {

	private static final String TAG = HeartBeatDelegate.class.getSimpleName();
	/**
	 * Built eagerly when the class loads, so getInstance never returns null.
	 */
	private static HeartBeatDelegate sInstance = new HeartBeatDelegate();//创建一个唯一的实例
	private ActivityManager activityManager = null;//只是把它抽出来，为了节省资源效率
	/**
	 * Kept across calls so that isTaskRunning can stop a second start from posting another
	 * heartbeat loop.
	 */
	private HeartJobTask mHeartJobTask;//安卓5.0以及以上版本使用

	private HeartBeatDelegate(){
	}

	public static HeartBeatDelegate getInstance(){
		return sInstance;
	}

	/**
	 * 启动定时计划任务
	 *
	 * @param context
	 */
	public void startService(Context context){
		Log.d(TAG, "startService");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if(mHeartJobTask == null){
				mHeartJobTask = new HeartJobTask();
			}

			if(!mHeartJobTask.isTaskRunning()) {
				mHeartJobTask.onStart(context);//安卓5.0以上才用线程调用
			}
		} else {
			//安卓5.0以下才用service
			this.startService(context, HeartBeatService.class);
		}

	}

	/**
	 * 应用守护服务
	 * @param context
	 * @param serviceClass
	 */
	public void startService(Context context, Class<? extends Service> serviceClass) {
		// A null context or class does nothing; start failures are printed and swallowed.
		if(context != null && serviceClass != null) {
			if (!this.isServiceRunning(context, serviceClass.getCanonicalName())) {
				try {
					// From Android 8.0 a background start must go through startForegroundService,
					// which AbsHeartBeatService.onCreate satisfies by calling startForeground.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //8.0才用
						context.startForegroundService(new Intent(context, serviceClass));
						Log.d(TAG, "start Service method:startForegroundService");
					} else {
						context.startService(new Intent(context, serviceClass));
						Log.d(TAG, "start Service method:startService");
					}
				}catch (Exception e){
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * 停止定时计划任务
	 *
	 * @param context
	 */
	public void stopService(Context context) {

		Log.d(TAG, "stopService");
		// On 5.0 and later this stops only a HeartJobTask created by an earlier startService call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (mHeartJobTask != null) {
				if (mHeartJobTask.isTaskRunning()) {
					mHeartJobTask.onDestroy();
				}
			}
		} else {
			this.stopService(context, HeartBeatService.class);
		}
	}

	/**
	 * 停止应用守护服务
	 * @param context
	 * @param serviceClass
	 */
	public void stopService(Context context, Class<? extends Service> serviceClass){
		if(context != null && serviceClass != null) {
			if (this.isServiceRunning(context, serviceClass.getCanonicalName())) {
				try {
					context.stopService(new Intent(context, serviceClass));
					Log.d(TAG, "stop Service method");
				}catch (Exception e){
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * 检测Service是否在运行
	 *
	 * @param context
	 * @param className
	 */
	public boolean isServiceRunning(Context context, String className){
		if(TextUtils.isEmpty(className)){
			return false;
		}else{
			// Compares each running service's class name with className and returns true at the
			// first match, or false when the list runs out; a null or empty name always gives
			// false.
			Iterator serviceIterator = this.getActivityManager(context).getRunningServices(Integer.MAX_VALUE).iterator();

			ActivityManager.RunningServiceInfo serviceInfo;
			do {
				if(!serviceIterator.hasNext()) {
					return false;
				}

				serviceInfo = (ActivityManager.RunningServiceInfo)serviceIterator.next();
			} while(!serviceInfo.service.getClassName().equals(className));

			return true;
		}
	}

	public ActivityManager getActivityManager(Context context){
		// Cached from the first context passed; contexts given in later calls are ignored.
		if(this.activityManager == null) {
			this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		}
		return this.activityManager;
	}
}
