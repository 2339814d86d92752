/*
 * Keeps one cached VIP string per process, fills it from SharedPreferences or an asynchronous HTTP
 * GET keyed by a device id, and treats it as valid while its JSON "ex_time", in seconds, lies in
 * the future. loadVipInfo reads the cache first and asks the server only when the cache is empty.
 * loadVipInfoFromRemote always asks and falls back to the cache on error. Responses and
 * updateVipInfo overwrite and persist the field, while setVipstr changes memory only.
 */
package com.obreren.gold.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dtflys.forest.Forest;

import org.json.JSONObject;

public class UserSession {
    
    private static final String PREF_NAME = "user_session";
    private static final String KEY_VIP_STR = "vip_str";
    
    /**
     * Created lazily by getInstance without locking.
     */
    private static UserSession instance;

    private String vipstr;
    
    private UserSession() {

        // Starting empty makes isVipValid return false until a value is loaded.
        vipstr = "";

    }
    
    public static UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
        }
        return instance;
    }
    
    /**
     * 判断用户VIP是否有效
     *
     * @return true-VIP有效，false-非VIP或已过期
     */
    public boolean isVipValid() {
        // 检查vipstr是否为空或无效
        if (vipstr == null || vipstr.isEmpty() || vipstr.equals("0")) {
            return false;
        }
        
        try {
            // 解析JSON格式的VIP字符串
            JSONObject vipJson = new JSONObject(vipstr);
            // A missing ex_time yields 0, which the current time always exceeds, so the result is
            // false.
            long exTime = vipJson.optLong("ex_time", 0);
            
            // 判断VIP是否未超时（exTime的单位为秒，当前时间需转换为秒）
            long currentTime = System.currentTimeMillis() / 1000; // 当前时间戳（秒）
            // For example, ex_time 1700000100 against a current time of 1700000000 seconds gives
            // true, and equal values give false.
            return currentTime < exTime;
        } catch (Exception e) {
            Log.e("UserSession", "解析VIP信息失败", e);
            // Text that is not a JSON object, such as "abc", ends here and counts as not VIP.
            return false;
        }
    }
    
    private void loadFromPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // An absent key yields "", which loadVipInfo takes as a cue to query the server.
        vipstr = prefs.getString(KEY_VIP_STR, "");

    }
    
    private void saveToPreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(KEY_VIP_STR, vipstr);

        editor.apply();
    }
    
    public void loadVipInfoFromRemote(Context context) {
        // 获取设备唯一标识
        String deviceId = DeviceIdUtil.getUniqueDeviceId(context);
        Forest.get("http://api.vipservice.example/?op=pay_info")
                .addQuery("device_id", deviceId)
                .async() // 异步调用
                .onSuccess((data, req, res) -> {

                    try {

                        // Stores the body as it arrives, without parsing it, so a malformed reply
                        // is only rejected later by isVipValid.
                        vipstr = data.toString();
                        saveToPreferences(context);

                        Log.e("UserSession", "VIP信息加载成功: " + vipstr);

                    } catch (Exception e) {
                        Log.e("UserSession", "VIP信息解析失败", e);
                    }

                })
                .onError((ex, req, res) -> {
                    Log.e("UserSession", "VIP信息加载失败", ex);
                    // 加载失败时尝试从缓存加载
                    loadFromPreferences(context);
                })
                .execute();
    }
    
    
    public void loadVipInfo(Context context) {
        // 先从缓存加载，缓存为空时再请求远程
        loadFromPreferences(context);
        // A cached "0" is not empty, so it skips the request even though isVipValid treats it as
        // invalid.
        if (vipstr.isEmpty()) {
            String deviceId = DeviceIdUtil.getUniqueDeviceId(context);

            Forest.get("http://api.vipservice.example/?op=pay_info")
                    .addQuery("device_id", deviceId)
                    .async() // 异步调用
                    .onSuccess((data, req, res) -> {

                        try {

                            vipstr = data.toString();
                            saveToPreferences(context);

                            Log.e("UserSession", "VIP信息加载成功: " + vipstr);
                        } catch (Exception e) {
                            Log.e("UserSession", "VIP信息解析失败", e);
                        }

                    })
                    .onError((ex, req, res) -> {
                        // There is no cache fallback here, so vipstr keeps the value loaded just
                        // before the request.
                        Log.e("UserSession", "VIP信息加载失败", ex);
                    })
                    .execute();
        }
    }
    
    public void updateVipInfo(Context context, String vipstr) {

        this.vipstr = vipstr;

        saveToPreferences(context);

    }

    public String getVipstr() {
        return vipstr;
    }

    public void setVipstr(String vipstr) {
        // Not persisted, so the next cache load replaces it.
        this.vipstr = vipstr;
    }
}
