/*
 * JobScheduler job that sends one heartbeat per run and keeps itself scheduled under job id 512.
 * onStartJob starts a HeartBeatTask whose listener calls jobFinished on success or failure, and
 * onDestroy builds a fresh JobInfo and schedules it again. From API 24 the job is a one-shot with
 * a one-minute window, so rescheduling in onDestroy is what makes it run again; below that it is
 * periodic at SdkConst.HEART_BEAT_INTERVAL. The static helpers fetch the scheduler, build the
 * JobInfo, and schedule or cancel it.
 */
package com.privirix.qcsdk.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.privirix.qcsdk.SdkConst;
import com.privirix.qcsdk.task.HeartBeatTask;

/**
 * 心跳上报的 JobService，需要 android 5.0 以上
 * */

public class HeartJobService extends JobService {

    public static final String TAG = "HeartJobService";
    /**
     * Every schedule and cancel here targets this id, so scheduling replaces the pending job
     * rather than adding one.
     */
    private static final int mJobId = 512;

    @Override
    public void onCreate() {
        super.onCreate();
    }



    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Log.i(TAG, "JobService onStartJob");
        try {
            Log.i(TAG, "The game is called regularly the heart method，Run heart_beat_task");

            // Both listener outcomes end the job the same way, so the scheduler does not retry a
            // failed report.
            HeartBeatTask heartBeatTask = new HeartBeatTask(
                    this,
                    TAG,
                    new OnReportHeartListener() {
                        @Override
                        public void onSuccess(Object tag) {
                            doJobFinished(jobParameters);
                        }

                        @Override
                        public void onFailure(int statusCode, String responseBody, Exception e) {
                            doJobFinished(jobParameters);
                        }
                    });

            HeartBeatTask.TaskParams biTaskParams = new HeartBeatTask.TaskParams();
            heartBeatTask.doTask(biTaskParams);
        }catch (Exception e){
            e.printStackTrace();
            Log.e(TAG, "The game is called regularly the heart method，Exception:  " + e.getMessage());
        }

        return true;//true，等待调用jobFinished()表明工作已经完成，false则会立即调用jobFinished()表明完成；
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.i(TAG, "JobService onStopJob");
        //Return true to indicate to the JobManager whether you'd like to reschedule this job based on the retry criteria provided at at the time of job creation.
        return false;//返回false会终结此次工作，翻译解释：返回true，表示你需要根据重试的条件，给JobManager提供重新生成一个job的请求。在Job创建的时候已经已经提供了.
    }

    public static JobScheduler getJobScheduler(Context context) {
        JobScheduler tm = null;
        // From API 23 the typed getSystemService(Class) is used; before that, the string name with
        // a cast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tm = context.getSystemService(JobScheduler.class);
        }else{
            tm = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }
        return tm;
    }

    public static void scheduleJob(JobScheduler scheduler, JobInfo jobInfo){
        if(scheduler != null) {
            // Cancelling first drops any pending job with the same id before the new JobInfo is
            // scheduled.
            scheduler.cancel(mJobId);
            scheduler.schedule(jobInfo);
        }
    }

    public static void cancelJob(JobScheduler scheduler){
        Log.i(TAG, "JobService cancelJob");
        if(scheduler != null) {
            scheduler.cancel(mJobId);
            // cancelAll also removes every other job this app has scheduled, not only id 512.
            scheduler.cancelAll();
        }
    }

    public static void cancelAllJob(JobScheduler scheduler){
        Log.i(TAG, "JobService cancelAllJob");
        if(scheduler != null) {
            scheduler.cancelAll();
        }
    }

    public static JobInfo getJobInfo(Context context){

        JobInfo jobInfo = null;
        // Both variants need some network and back off linearly from one minute after a failure.
        // On API 24 and later the minimum latency and override deadline are both 60,000 ms, so the
        // job runs about one minute after scheduling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // api>=24,最小延迟时间  BackoffCriteria 退避/降低 标准
            jobInfo = new JobInfo.Builder(mJobId, new ComponentName(context,
                    HeartJobService.class))
                    .setBackoffCriteria(1000*60L, JobInfo.BACKOFF_POLICY_LINEAR)
                    //JobInfo.BACKOFF_POLICY_EXPONENTIAL指数类型或者是 JobInfo.BACKOFF_POLICY_LINEAR类型
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(1000*60L)
                    .setOverrideDeadline(1000*60L).build();
        }else{
            // api<24,周期执行
            jobInfo = new JobInfo.Builder(mJobId, new ComponentName(context, HeartJobService.class))
                    .setBackoffCriteria(1000*60L, JobInfo.BACKOFF_POLICY_LINEAR)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(SdkConst.HEART_BEAT_INTERVAL).build();
        }
        return jobInfo;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "JobService onDestroy");
        // Each destroy schedules the job again; because scheduleJob cancels the old id first,
        // repeated destroys leave a single pending job.
        try{
            // 重新调度job
            JobScheduler scheduler = HeartJobService.getJobScheduler(HeartJobService.this);
            JobInfo info = HeartJobService.getJobInfo(HeartJobService.this);
            HeartJobService.scheduleJob(scheduler, info);
        }catch (NullPointerException e1){
            e1.printStackTrace();
            Log.e(TAG, "JobService onDestroy err: "+ e1.getMessage());
        }catch (Exception e2){
            e2.printStackTrace();
            Log.e(TAG, "JobService err: "+ e2.getMessage());
        }

    }

    public void doJobFinished(JobParameters jobParameters){
        Log.i(TAG, "JobService doJobFinished");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            // wantsReschedule is false on both branches, leaving the repeat to the reschedule in
            // onDestroy.
            jobFinished(jobParameters, false);
        }else{
            jobFinished(jobParameters, false);
        }
    }

}
