/*
 * Holds one login session's token, expiry and account facts in a single shared instance that is
 * never replaced. A new session is written into it with copy and cleared with reset, so references
 * obtained from getCurrAcct stay valid. toJson gives the game a subset of the fields, and
 * getAuthString and isJwtExpired derive the request header and the token's validity from jwt and
 * jwtExpire.
 */
package com.privirix.qcsdk.misc;

import android.text.TextUtils;

import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.task.QCTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account session: token, account facts and limits from the server. getCurrAcct is the one
 * current session. jwtExpire is epoch seconds (the server's expire_at).
 */
public class QCAccountDesc {
    private static final QCAccountDesc sCurrAcct = new QCAccountDesc();

    private int loginType;
    private String jwt;
    private long jwtExpire;
    private int acctType;
    private String acctName;
    private boolean realName;
    private int age;
    private String userLv;
    private String pubToken;
    private int vipLevel;
    private long playLimitQuota;
    private long payLimitOnce;
    private long payLimitMonth;
    private long payLimitLeft;
    private long guestCreateTime;
    /**
     * Records which entry point produced the session; reset puts it back to None.
     */
    private QCTask.Func srcFunc = QCTask.Func.None;

    public static QCAccountDesc getCurrAcct() {
        return sCurrAcct;
    }

    /**
     * Copies a freshly built object, so strings become null, numbers 0, realName false and srcFunc
     * None.
     */
    public void reset() {
        copy(new QCAccountDesc());
    }

    /**
     * Copies every field one by one; a field added to this class must be added here too, or copy
     * and reset will leave it stale.
     */
    public void copy(QCAccountDesc src) {
        loginType = src.loginType;
        jwt = src.jwt;
        jwtExpire = src.jwtExpire;
        acctType = src.acctType;
        acctName = src.acctName;
        realName = src.realName;
        age = src.age;
        userLv = src.userLv;
        pubToken = src.pubToken;
        vipLevel = src.vipLevel;
        playLimitQuota = src.playLimitQuota;
        payLimitOnce = src.payLimitOnce;
        payLimitMonth = src.payLimitMonth;
        payLimitLeft = src.payLimitLeft;
        guestCreateTime = src.guestCreateTime;
        srcFunc = src.srcFunc;
    }

    /** The session as handed to the game; null if it can't be built. */
    public JSONObject toJson() {
        // Only the token, its expiry, the user id (pubToken), age and the four limits go out;
        // acctName, vip level, login type and the rest stay inside. JSONObject.put with a null
        // value drops the key, so without a token no access-token key appears.
        try {
            JSONObject json = new JSONObject();
            json.put(SDKPubConst.kAccessToken, jwt);
            json.put(SDKPubConst.kAccessTokenExpire, jwtExpire);
            json.put(SDKPubConst.kUserId, pubToken);
            json.put(SDKPubConst.kAge, age);
            json.put(SDKPubConst.kPlayQuota, playLimitQuota);
            json.put(SDKPubConst.kPayLimitOnce, payLimitOnce);
            json.put(SDKPubConst.kPayLimitMonth, payLimitMonth);
            json.put(SDKPubConst.kPayLimitLeft, payLimitLeft);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    /** The Authorization header value, or null without a token. */
    public String getAuthString() {
        // Example: jwt "abc" gives "Bearer abc"; an empty string counts like null.
        return TextUtils.isEmpty(jwt) ? null : "Bearer " + jwt;
    }

    /** True without a token or once the expiry (epoch seconds) is reached. */
    public boolean isJwtExpired() {
        // Compares whole seconds: with jwtExpire 1000, the token counts as expired from the moment
        // currentTimeMillis reaches 1000000. A jwtExpire of 0, as after reset, always counts as
        // expired.
        return TextUtils.isEmpty(jwt) || System.currentTimeMillis() / 1000 >= jwtExpire;
    }

    /**
     * expireAt must be in epoch seconds, the unit isJwtExpired compares against; a millisecond
     * value would keep the token valid far too long.
     */
    public void setJwtAndExpire(String jwt, long expireAt) {
        this.jwt = jwt;
        this.jwtExpire = expireAt;
    }

    public String getJwt() { return jwt; }

    public long getJwtExpire() { return jwtExpire; }

    public int getLoginType() { return loginType; }

    public void setLoginType(int loginType) { this.loginType = loginType; }

    public int getAcctType() { return acctType; }

    public void setAcctType(int acctType) { this.acctType = acctType; }

    public String getAcctName() { return acctName; }

    public void setAcctName(String acctName) { this.acctName = acctName; }

    public boolean isRealName() { return realName; }

    public void setRealName(boolean realName) { this.realName = realName; }

    public int getAge() { return age; }

    public void setAge(int age) { this.age = age; }

    public String getUserLv() { return userLv; }

    public void setUserLv(String userLv) { this.userLv = userLv; }

    public String getPubToken() { return pubToken; }

    public void setPubToken(String pubToken) { this.pubToken = pubToken; }

    public int getVipLevel() { return vipLevel; }

    public void setVipLevel(int vipLevel) { this.vipLevel = vipLevel; }

    public void setPlayLimitQuota(long quota) { this.playLimitQuota = quota; }

    public void setPayLimitOnce(long limit) { this.payLimitOnce = limit; }

    public void setPayLimitMonth(long limit) { this.payLimitMonth = limit; }

    public void setPayLimitLeft(long left) { this.payLimitLeft = left; }

    public void setGuestCreateTime(long time) { this.guestCreateTime = time; }

    public QCTask.Func getSrcFunc() { return srcFunc; }

    public void setSrcFunc(QCTask.Func srcFunc) { this.srcFunc = srcFunc; }
}
