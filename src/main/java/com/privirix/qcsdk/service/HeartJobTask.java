/*
 * onStart posts a runnable that runs a HeartBeatTask one minute later and then reposts itself
 * every SdkConst.HEART_BEAT_INTERVAL milliseconds until onDestroy removes it. isRunning only
 * reflects calls to onStart and onDestroy.
 */
package com.privirix.qcsdk.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.privirix.qcsdk.SdkConst;
import com.privirix.qcsdk.task.HeartBeatTask;

/**
 * 心跳上报，安卓5.0及以上使用
 * */
public class HeartJobTask {
	public static final String TAG = "HeartJobTask";

	private Context mContext;
	private boolean isRunning = false;
	private Handler threadHandler;
	public Handler getThreadHandler() {
		if (threadHandler == null) {
			// Bound to the main looper, so every heartbeat runs on the UI thread.
			threadHandler = new Handler(Looper.getMainLooper());
		}
		return threadHandler;
	}

	public boolean isTaskRunning(){
		return isRunning;
	}

	public void onStart(Context context) {
		Log.i(TAG, "onStart");
		this.mContext = context;
		isRunning = true;
		// Clearing pending posts first keeps a second onStart from running two loops side by side.
		this.getThreadHandler().removeCallbacks(heartBeatRunnable);
		this.getThreadHandler().removeCallbacksAndMessages(null);
		this.getThreadHandler().postDelayed(heartBeatRunnable, 1000*60L);//每1分钟上报一次
	}

	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		this.getThreadHandler().removeCallbacks(heartBeatRunnable);//移除心跳线程
		this.getThreadHandler().removeCallbacksAndMessages(null);
		isRunning = false;
	}

	private Runnable heartBeatRunnable = new Runnable() {
		@Override
		public void run() {
			try{
				HeartBeatTask.TaskParams biTaskParams = new HeartBeatTask.TaskParams();
				HeartBeatTask heartBeatTask = new HeartBeatTask(mContext, TAG, null);
				heartBeatTask.doTask(biTaskParams);

				getThreadHandler().postDelayed(this, SdkConst.HEART_BEAT_INTERVAL);//毫秒(1秒) * 60 = 1分钟执行一次
			}catch (Exception e){
				e.printStackTrace();
				Log.e(TAG, "The game is called regularly the heart method，Exception:  " + e.getMessage());
			}

		}
	};



}
