/*
 * Drives a two-photo identity verification screen for an Activity. The user picks each photo from
 * the system gallery, and each picked image is checked, previewed and uploaded as a multipart POST
 * on a background thread. The returned URLs are then submitted, with the name and ID number,
 * through IdCardApplyTask. The Activity is expected to call init, then initViews, then route
 * button clicks, onRequestPermissionsResult and onActivityResult here, and finally call onDestroy.
 * Slot 1 and slot 2 each have their own request codes, message code, ImageView, bitmap and URL.
 * IdCardHandler receives upload results as Messages and stores each URL or resets the slot, except
 * when isConfigurationChanged has been set since that upload began.
 */
package com.privirix.qcsdk.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.privirix.android.channel.util.Base64Util;
import com.privirix.android.channel.util.CryptoUtil;
import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCConfigManager;
import com.privirix.qcsdk.SdkConst;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.task.IdCardApplyTask;
import com.privirix.qcsdk.util.BitmapUtil;
import com.privirix.qcsdk.util.DeviceInfoCache;
import com.privirix.qcsdk.util.PropertiesUtil;
import com.privirix.qcsdk.util.QCSdkToolkit;
import com.privirix.qcsdk.util.UriUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class ArtificialCertificationDelegate {
    private static final String TAG = ArtificialCertificationDelegate.class.getSimpleName();

    /**
     * Created when the class loads. getInstance always returns this one object, so each init call
     * replaces its Activity reference, name, ID number and handler.
     */
    private static ArtificialCertificationDelegate sInstance = new ArtificialCertificationDelegate();
    public static ArtificialCertificationDelegate getInstance() {
        return sInstance;
    }

    /**
     * Sent by the upload thread; which code arrives tells IdCardHandler which slot the returned
     * URL belongs to.
     */
    private static final int MSG_FINISH_UPLOAD1 = 2000;
    private static final int MSG_FINISH_UPLOAD2 = 2001;

    /**
     * Passed to requestPermissions for slot 1 and slot 2 respectively, so
     * onRequestPermissionsResult can reopen the gallery for the same slot.
     */
    private static final int REQ_PERMISSION_CODE1 = 100;
    private static final int REQ_PERMISSION_CODE2 = 101;

    private String[] mPermissionList = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Gallery request codes, one per slot; onActivityResult accepts only these two.
     */
    private static final int PHOTO_REQUEST_GALLERY1 = 10;
    private static final int PHOTO_REQUEST_GALLERY2 = 11;

    /**
     * Static like the views, URLs and bitmaps below, so the static IdCardHandler can reach them
     * without a delegate reference; null is tolerated by both showProgressBar and hideProgressBar.
     */
    protected static View mProgressView = null;
    private static ImageView img1 = null;// 正面图片控件
    private static ImageView img2 = null;// 手持证件照图片控件
    private static String mUrl1 = null;// 正面图片
    private static String mUrl2 = null;// 手持证件照图片
    private static Bitmap imageBitmap1 = null;// 正面单独bitmap
    private static Bitmap imageBitmap2 = null;// 手持证件照单独bitmap

    /**
     * Cleared at the start of each upload. While true, IdCardHandler ignores upload results and no
     * success toast is shown; callers set it through setIsConfigurationChanged.
     */
    private static boolean isConfigurationChanged = false;// 屏幕方向改变

    /**
     * Held weakly so the singleton doesn't keep the Activity alive; every use checks both the
     * reference and its target for null.
     */
    private WeakReference<Activity> mActivty;
    /**
     * Read from the intent extras "name" and "idCard" in init; onClickSubmitButton refuses to
     * submit while either is empty.
     */
    private String name = null;// 用户真实姓名String
    private String idCard = null;// 用户身份证号

    /**
     * Null until init and again after onDestroy; an upload thread that finds it null drops its
     * result.
     */
    private IdCardHandler mHandler = null;

    /**
     * Must run before the other methods: without it checkPermission and openSystemGallery return
     * without effect, and no upload result is delivered. A null intent leaves the name and ID
     * number from an earlier call in place.
     */
    public void init(Activity activity, Intent inent) {
        mActivty = new WeakReference<Activity>(activity);
        if (inent != null) {
            name = inent.getStringExtra("name");
            idCard = inent.getStringExtra("idCard");
        }

        // Handler's no-argument constructor binds it to the calling thread's Looper, so init has
        // to run on a thread that has one, such as the main thread, where results can touch the
        // views.
        mHandler = new IdCardHandler(activity);
    }

    /**
     * onActivityResult and IdCardHandler write to img1 and img2 directly, so this must be called
     * before any image is picked.
     */
    public void initViews(View progressView, ImageView imageView1, ImageView imageView2) {
        mProgressView = progressView;

        img1 = imageView1;
        img2 = imageView2;
    }

    /**
     * Clearing both URLs makes onClickSubmitButton refuse to submit until both photos are uploaded
     * again; the preview bitmaps are recycled too.
     */
    public void reSetting() {
        mUrl1 = null;
        mUrl2 = null;
        BitmapUtil.recycleBitmap(imageBitmap1);
        BitmapUtil.recycleBitmap(imageBitmap2);
    }

    public static boolean isIsConfigurationChanged() {
        return isConfigurationChanged;
    }

    /**
     * Setting true before an upload finishes makes IdCardHandler skip that result, leaving the
     * progress view, preview and URL untouched.
     */
    public static void setIsConfigurationChanged(boolean isConfigurationChanged) {
        ArtificialCertificationDelegate.isConfigurationChanged = isConfigurationChanged;
    }

    /**
     * 显示进度条
     */
    private void showProgressBar() {
        if (mProgressView != null) {
            mProgressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏进度条
     */
    private static void hideProgressBar() {
        if (mProgressView != null) {
            mProgressView.setVisibility(View.GONE);
        }
    }

    /**
     * reqCode selects the slot: 1 means slot 1, any other value means slot 2. When permissions are
     * missing, the gallery is opened later from onRequestPermissionsResult instead.
     */
    public void onClickUploadImg(int reqCode) {
        if (checkPermission(reqCode)) {
            openSystemGallery(reqCode);
        }
    }

    /**
     * Checks run in order and stop at the first failure with its toast: name and ID number from
     * init, then the slot 1 URL, then the slot 2 URL. Each URL is set only when IdCardHandler
     * handles a successful upload.
     */
    public void onClickSubmitButton(Activity activity) {

        IdCardApplyTask task;

        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idCard)) {
            CtxUtil.showToast(R.string.qc_err_hint_input_real_name_info);
            return;
        }
        if(TextUtils.isEmpty(mUrl1)){
            CtxUtil.showToast(R.string.qc_err_hint_apply_url_1);
            return;
        }
        if(TextUtils.isEmpty(mUrl2)){
            CtxUtil.showToast(R.string.qc_err_hint_apply_url_2);
            return;
        }

        // The submission goes to IdCardApplyTask with the Activity passed to this method, not the
        // one held from init.
        IdCardApplyTask.TaskParams params = new IdCardApplyTask.TaskParams();
        params.id_card_name = name;
        params.id_card = idCard;
        params.photo_1 = mUrl1;
        params.photo_2 = mUrl2;

        task = new IdCardApplyTask();
        task.setActivityRef(activity);
        task.doTask(params);
    }

    /**
     * 权限申请
     */
    private boolean checkPermission(int requestCode) {
        // Returns false without requesting anything if init hasn't run or the Activity is gone, so
        // no gallery opens.
        if (null == mActivty) {
            return false;
        }
        Activity activity = mActivty.get();
        if (activity == null) {
            return false;
        }
        // Below API 23 permissions are granted at install time, so the check is skipped and true
        // is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only permissions not yet granted are requested. Example: write granted and read
            // denied gives a one-element request for read only.
            List<String> denidLst = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(
                    activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                denidLst.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(
                    activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                denidLst.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (denidLst.size() != 0) {
                String[] permissions = denidLst.toArray(new String[0]);
                if (requestCode == 1) {
                    ActivityCompat.requestPermissions(activity, permissions, REQ_PERMISSION_CODE1);
                } else {
                    ActivityCompat.requestPermissions(activity, permissions, REQ_PERMISSION_CODE2);
                }
                // false means the gallery will be opened by onRequestPermissionsResult once the
                // user answers the request.
                return false;
            }

        }
        return true;
    }

    /**
     * 打开系统相册
     */
    private void openSystemGallery(int requestCode) {
        if (null == mActivty) {
            return;
        }
        Activity activity = mActivty.get();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        if (requestCode == 1) {
            activity.startActivityForResult(intent, PHOTO_REQUEST_GALLERY1);
        } else {
            activity.startActivityForResult(intent, PHOTO_REQUEST_GALLERY2);
        }
    }

    /**
     * Other request codes are ignored. The gallery reopens only when the first and second grant
     * results are both granted; any other outcome shows a toast asking for permissions.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQ_PERMISSION_CODE1 || requestCode == REQ_PERMISSION_CODE2) {
            boolean permissionFlag = false;
            boolean permissionFlag2 = false;
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionFlag = true;
            }
            if (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                permissionFlag2 = true;
            }

            if (grantResults.length > 0 && permissionFlag && permissionFlag2) {
                if (requestCode == REQ_PERMISSION_CODE1) {
                    openSystemGallery(1);
                } else {
                    openSystemGallery(2);
                }
            } else {
                CtxUtil.showToast("请授权必要权限");
            }
        }
    }

    /**
     * A picked image must pass these checks before use: a size above 2 as returned by
     * UriUtil.getFileOrFilesSize is rejected, the type from getMIMEType must be the string jpg or
     * png, and the Activity must still exist. A non-OK result or another request code is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && (requestCode == PHOTO_REQUEST_GALLERY1 || requestCode == PHOTO_REQUEST_GALLERY2)) {

            Uri uri = data.getData();
            String imagePath = UriUtil.convertUriToPath(CtxUtil.getAppContext(), uri);

            double fileOrFilesSize = UriUtil.getFileOrFilesSize(imagePath, 3);
            Log.i(TAG, "onActivityResult size :" + fileOrFilesSize);
            if (fileOrFilesSize > 2) {
                CtxUtil.showToast("图片的大小不能大于2M");
                return;
            }

            Log.i(TAG, "onActivityResult imagePath :" + imagePath);
            String type = UriUtil.getMIMEType(imagePath);
            Log.i(TAG, "onActivityResult type :" + type);
            if (!"jpg".equals(type) && !"png".equals(type)) {
                CtxUtil.showToast("图片格式必须为：JPG、PNG");
                return;
            }

            if (null == mActivty) {
                return;
            }
            if (mActivty.get() == null) {
                return;
            }
            // The preview is decoded, halved with factor 0.5, then resized to 441 by 338 for the
            // ImageView; the upload sends the file at imagePath, not this bitmap.
            Bitmap bitmap = BitmapUtil.file2Bitmap(mActivty.get(), imagePath);
            bitmap = UriUtil.scaleBitmap(bitmap, 0.5f);

            // The gallery request code decides the slot, so the stored bitmap, the ImageView and
            // the upload index always match.
            if (requestCode == PHOTO_REQUEST_GALLERY1) {
                imageBitmap1 = BitmapUtil.scaleBitmap(bitmap, 441, 338);
                img1.setImageBitmap(imageBitmap1);

                upLoadImg(new File(imagePath), 1);
            } else {
                imageBitmap2 = BitmapUtil.scaleBitmap(bitmap, 441, 338);
                img2.setImageBitmap(imageBitmap2);

                upLoadImg(new File(imagePath), 2);
            }
        }
    }

    /**
     * Starts one thread per upload. The thread posts the result URL, empty on failure, with the
     * slot's message code, so IdCardHandler applies it on the Looper thread.
     */
    private void upLoadImg(final File uploadFile, final int index) {
        try {
            final String uploadUrl = "https://sdk.example/v3/account/id-card-upload";

            // Clearing the flag here means a configuration change recorded before this upload
            // doesn't suppress its result; only one set after the upload starts does.
            isConfigurationChanged = false;
            showProgressBar();
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    String url_path = sednUploadService(uploadUrl, uploadFile);
                    // Read once: onDestroy may clear mHandler while this thread runs.
                    Handler handler = mHandler;
                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        if (index == 1) {
                            msg.what = MSG_FINISH_UPLOAD1;
                        } else {
                            msg.what = MSG_FINISH_UPLOAD2;
                        }
                        msg.obj = url_path;
                        handler.sendMessage(msg);
                    }
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the headers, posts the file as one multipart part named file, and returns the url
     * field of the response's data object, or an empty string on any failure. Example body with
     * boundary B: --B, the Content-Disposition line with the file name, the Content-Type line, a
     * blank line, the file bytes, then --B--, each line ending in CRLF.
     */
    private String sednUploadService(String url_path, File upload_file) {
        // A random UUID makes it unlikely that the boundary string also appears inside the file
        // bytes.
        String boundary = UUID.randomUUID().toString();
        String PREFIX = "--";
        String LINE_END = "\r\n";
        String CONTENT_TYPE = "multipart/form-data";
        String CHARSET = "UTF-8";

        String rs_path = "";

        HttpURLConnection conn = null;
        DataOutputStream dos = null;

        // Headers are gathered first and copied onto the connection after its fixed properties.
        // X-Env-Mode, X-Sdk-Version and X-Device-Os are always set; the rest are added only when
        // non-null, or non-empty where TextUtils.isEmpty is checked.
        Map<String, String> hds = new HashMap<>();
        {
            // Authorization is sent only when there is a current account and it has an auth
            // string.
            QCAccountDesc acct = QCAccountDesc.getCurrAcct();
            if (acct != null) {
                String auth = acct.getAuthString();
                if (auth != null) {
                    hds.put("Authorization", auth);
                }
            }

            String cm = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
            if (!TextUtils.isEmpty(cm)) {
                hds.put("X-Channel-Mark", cm);
            }

            String sdkVer = SdkConst.SDK_VERSION_NAME;
            String osVer = DeviceInfoCache.getInstance().getVersionRelease();
            String devModel = DeviceInfoCache.getInstance().getProductModel();
            String devBrand = DeviceInfoCache.getInstance().getProductBrand();
            String netOp = DeviceInfoCache.getInstance().getSimOperator(CtxUtil.getAppContext());
            String netType = DeviceInfoCache.getInstance().getNetworkState(CtxUtil.getAppContext());

            String gameId = PropertiesUtil.getPropertyValue("kGameId");
            String gameVer = QCConfigManager.getGameSettingsInst().getGameVersion();
            String androidId = DeviceInfoCache.getInstance().getAndroidId(CtxUtil.getAppContext());
            String IMEI = DeviceInfoCache.getInstance().getImei(CtxUtil.getAppContext());
            String oaid = DeviceInfoCache.getInstance().getOaid();
            String jksFpMd5 = CryptoUtil.getPackageJksFpMd5(CtxUtil.getAppContext());
            String pkgname = CtxUtil.getAppPackageName();

            // The mode header follows whether the app is debuggable, not the build of the SDK.
            if (CtxUtil.isDebuggable(CtxUtil.getAppContext())) {
                //指示当前请求的服务器类型：
                //正式服：值为"release"；测试服：值为"debug".
                hds.put("X-Env-Mode", "debug");
            } else {
                hds.put("X-Env-Mode", "release");
            }
            if (gameId != null) {
                hds.put("X-Game-Id", gameId);
            }
            if (gameVer != null) {
                hds.put("X-Game-Version", gameVer);
            }
            if (pkgname != null) {
                hds.put("X-Game-Package", pkgname);
            }
            if (jksFpMd5 != null) {
                hds.put("X-Game-Sign", jksFpMd5);
            }

            hds.put("X-Sdk-Version", sdkVer);
            hds.put("X-Device-Os", "android " + osVer);
            if (IMEI != null) {
                hds.put("X-Device-Imei", IMEI);
            }
            if (oaid != null) {
                hds.put("X-Device-Oaid", oaid);
            }
            if (androidId != null) {
                hds.put("X-Device-AndroidId", androidId);
            }
            // Model, brand and operator names are sent Base64-encoded through Base64Util; the
            // other values are sent as they are.
            if (!TextUtils.isEmpty(devModel)) {
                hds.put("X-Device-Terminal", Base64Util.stringToBase64(devModel));
            }
            if (!TextUtils.isEmpty(devBrand)) {
                hds.put("X-Device-Brand", Base64Util.stringToBase64(devBrand));
            }
            if (!TextUtils.isEmpty(netOp)) {
                hds.put("X-Net-Operators", Base64Util.stringToBase64(netOp));
            }
            if (!TextUtils.isEmpty(netType)) {
                hds.put("X-Net-Type", netType);
            }
        }

        int res;
        String result = null;
        try {
            URL url = new URL(url_path);
            conn = (HttpURLConnection) url.openConnection();
            // A read that exceeds 10 seconds throws, which lands in the catch below and returns an
            // empty string.
            conn.setReadTimeout(10 * 1000); // 读取超时
            conn.setDoInput(true);// 允许输入
            conn.setDoOutput(true);// 允许输出
            conn.setUseCaches(false); // 不允许使用缓存
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", CHARSET);
            conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + boundary);

            for (String key : hds.keySet()) {
                conn.setRequestProperty(key, hds.get(key));
            }

            if (upload_file == null) {
                // 文件为空时直接跳过上传操作
                return "";
            } else {
                dos = new DataOutputStream(conn.getOutputStream());
                StringBuilder sb = new StringBuilder();
                sb.append(PREFIX).append(boundary).append(LINE_END);
                sb.append("Content-Disposition: form-data; name=\"").append("file")
                        .append("\"; filename=\"")
                        .append(upload_file.getName()).append("\"")
                        .append(LINE_END);
                sb.append("Content-Type: ")
                        .append("application/octet-stream; charset=")
                        .append(CHARSET).append(LINE_END);
                sb.append(LINE_END);
                dos.writeBytes(sb.toString());

                // The file is copied in 1024-byte chunks straight into the request body.
                InputStream is = new FileInputStream(upload_file);
                byte[] bytes = new byte[1024];
                int len;
                while ((len = is.read(bytes)) != -1) {
                    dos.write(bytes, 0, len);
                }
                is.close();
                dos.writeBytes(LINE_END);
                // The boundary with -- on both sides closes the multipart body.
                dos.writeBytes(PREFIX + boundary + PREFIX + LINE_END);
                dos.flush();

                // getResponseCode sends the request and waits for the status; only 200 leads to
                // reading and decoding the body.
                res = conn.getResponseCode();

                Log.d(TAG, "imgUpload , response code:" + res);
                if (res == 200) {
                    is = conn.getInputStream();
                    StringBuffer sb1 = new StringBuffer();
                    int ss;
                    // Each byte becomes one char, so the raw response text is rebuilt byte by byte
                    // before HttpEncFunc.decode turns it into the JSON parsed below.
                    while ((ss = is.read()) != -1) {
                        sb1.append((char) ss);
                    }
                    result = sb1.toString();

                    result = QCSdkToolkit.HttpEncFunc.decode(result);
                    Log.i(TAG, "imgUpload response result:" + result);
                }
                dos.close();
                conn.disconnect();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "上传失败：" + e.getMessage());
            return "";
        }

        // A non-200 HTTP status returns the still-empty rs_path. Otherwise the JSON must carry
        // code 200 and data.url. Any other code shows its message as a toast and returns empty,
        // and 401 also logs the account out while the Activity exists. A JSON error leaves rs_path
        // empty.
        if (res == 200) {
            try {
                JSONObject jo = new JSONObject(result);
                int code = jo.getInt("code");

                if (200 != code) { //200 为服务器正常返回
                    CtxUtil.showToast(jo.getString("message"));

                    if (401 == code) {
                        // 未登录（Unauthorized）
                        if (mActivty != null && mActivty.get() != null) {
                            QCAccountManager.getInstance().logout(mActivty.get(), null);
                        }
                    }
                    return "";
                }

                JSONObject jObj = jo.getJSONObject("data");
                rs_path = jObj.getString("url");

                try {
                    Log.i(TAG, "上传成功");
                    // The success toast is skipped once a configuration change has been flagged or
                    // after onDestroy has cleared mHandler.
                    if (isConfigurationChanged == false) {
                        if (mHandler != null) {
                            CtxUtil.showToast("上传成功");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "JSONObject ：" + e.getMessage());
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "JSONObject ：" + e.getMessage());
            }
        }

        return rs_path;
    }

    /**
     * Static, so it holds no reference to the delegate and reaches the slot state through the
     * static fields. The Activity is held weakly, and a result is dropped if the Activity has gone
     * or isConfigurationChanged is true.
     */
    private static class IdCardHandler extends Handler {
        private final WeakReference<Activity> activityRef;

        public IdCardHandler(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            final Activity activity = activityRef.get();
            if (msg.what == MSG_FINISH_UPLOAD1 || msg.what == MSG_FINISH_UPLOAD2) {
                if (activity != null) {

                    if (isConfigurationChanged == false) {

                        hideProgressBar();

                        String url_path;

                        url_path = (String) msg.obj;

                        // An empty URL marks a failed upload: the slot's preview goes back to the
                        // placeholder drawable, its bitmap is recycled, and the slot's URL keeps
                        // its previous value. A non-empty URL is stored for onClickSubmitButton.
                        if (msg.what == MSG_FINISH_UPLOAD1) {
                            if (TextUtils.isEmpty(url_path)) {
                                CtxUtil.showToast("证件照正面上传失败，请重试！");
                                img1.setImageBitmap(null);
                                img1.setImageResource(R.drawable.upload_img);
                                BitmapUtil.recycleBitmap(imageBitmap1);
                            } else {
                                mUrl1 = url_path;
                            }
                        } else {
                            if (TextUtils.isEmpty(url_path)) {
                                CtxUtil.showToast("手持证件照上传失败，请重试！");
                                img2.setImageBitmap(null);
                                img2.setImageResource(R.drawable.upload_img);
                                BitmapUtil.recycleBitmap(imageBitmap2);
                            } else {
                                mUrl2 = url_path;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With mHandler cleared, running upload threads drop their results. The static URLs are not
     * cleared here; reSetting does that.
     */
    public void onDestroy() {
        mHandler = null;
        BitmapUtil.recycleBitmap(imageBitmap1);
        BitmapUtil.recycleBitmap(imageBitmap2);
    }
}
