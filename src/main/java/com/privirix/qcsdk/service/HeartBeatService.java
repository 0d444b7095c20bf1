/*
 * Concrete heartbeat service used below Android 5.0. The timer thread calls onHeartBeat, which
 * hands off through a main-looper Handler, so each HeartBeatTask runs on the main thread. The
 * first run comes after one minute and later runs every SdkConst.HEART_BEAT_INTERVAL milliseconds.
 */
package com.privirix.qcsdk.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.privirix.qcsdk.SdkConst;
import com.privirix.qcsdk.task.HeartBeatTask;

public class HeartBeatService extends AbsHeartBeatService
{
	private final Handler mainThreadHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			try {
				Log.i(TAG, "The game is called regularly the heart method，Run heart_beat_task");
				HeartBeatTask.TaskParams biTaskParams = new HeartBeatTask.TaskParams();
				// A null listener means the outcome of each report is not observed.
				HeartBeatTask heartBeatTask = new HeartBeatTask(HeartBeatService.this, TAG, null);
				heartBeatTask.doTask(biTaskParams);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "The game is called regularly the heart method，Exception:  " + e.getMessage());
			}
		}
	};

	@Override
	public void onStartService() {

	}

	@Override
	public void onHeartBeat() {
		Message msg = new Message();
		// handleMessage does not read the what value; any message triggers one heartbeat.
		msg.what = 1;
		this.mainThreadHandler.sendMessage(msg);
	}

	@Override
	public void onStopService() {

	}

	@Override
	public long getDelayExecutedMillis() {
		return 1000*60L;
	}

	@Override
	public long getHeartBeatMillis() {
		return SdkConst.HEART_BEAT_INTERVAL;
	}

}
