/*
 * Calls the open platform's HTTP API on background AsyncTasks and keeps what comes back through
 * Account. Each public method packs its arguments into a HashMap, and the matching inner task
 * hands params[0] to CustomHttpURLConnection.requestPost. The task then parses a JSON reply made
 * of errcode plus data.listDate. The token task saves the first access_token, the register task
 * saves the first tqUid, and both device tasks rebuild and save the whole Equipment list. The
 * tasks share only the outer context, and they report the outcome solely by logging in
 * onPostExecute, so callers get no direct result.
 */
package com.bellemex.entrancelibrary;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description: 访问网络
 * @ClassName CustomHttpURL
 */

public class CustomHttpURL {

    /**
     * Used for the PackageManager lookup, the Toasts and every Account save; the inner tasks read
     * it from the outer instance.
     */
    private Context context;
    /**
     * A reply counts as success only when errcode equals 1; any other value makes the task return
     * false.
     */
    private static final int SUCCESS_CODE = 1;//返回成功代码
    private static final int ERR_CODE = 0;//返回错误代码

    /**
     * 构造函数
     * @param context
     */
    public CustomHttpURL(Context context) {
        this.context = context;
    }

    /**
     * 获取access token（访问权限）
     */
    public void getAccessToke() {
        // Reads the app id and secret from manifest meta-data and stops while either still holds
        // its placeholder text; call this from the main thread, since both Toast and
        // AsyncTask.execute expect one.
        ApplicationInfo appInfo = null;//获取当前APP的信息
        try {
            appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String access_appid = String.valueOf(appInfo.metaData.get("com.jinke.api.access_appId"));
            String access_secret = String.valueOf(appInfo.metaData.get("com.jinke.api.access_secret"));
            // An exact match on the placeholder is the only value refused here; anything else is
            // sent to the server as it is.
            if (access_appid.equals("替换成自己的appid")) {
                Utils.loge("请在AndroidManifest中填入自己在平台申请的Appid进行鉴权,否则不能对门禁设备操作!");
                Toast.makeText(context, "请在AndroidManifest中填入自己在平台申请的Appid进行鉴权,否则不能对门禁设备操作!", Toast.LENGTH_LONG).show();
                return;
            }
            if (access_secret.equals("替换成自己的secret")) {
                Utils.loge("请在AndroidManifest中填入自己在平台申请的secret进行鉴权,否则不能对门禁设备操作!");
                Toast.makeText(context, "请在AndroidManifest中填入自己在平台申请的secret进行鉴权,否则不能对门禁设备操作!", Toast.LENGTH_LONG).show();
                return;
            }

            // appid and secret become the parameters of the token request.
            HashMap<String, String> map = new HashMap<>();
            map.put("appid", access_appid);
            map.put("secret", access_secret);
            new accessTokeAsyncTask().execute(map);
        } catch (PackageManager.NameNotFoundException e) {
            // Only a missing package is caught, and no request is started in that case.
            e.printStackTrace();
        }
    }


    /**
     * The caller supplies the token, for example one saved earlier by getAccessToke; on success
     * the task saves the returned tqUid through Account.saveUserID, the id that getDevicesList and
     * getSaveDevice take.
     */
    public void getUserRegister(String access_token, String ownerPhone, String userPhone, String userName) {
        HashMap<String, String> map = new HashMap<>();

        map.put("access_token", access_token);
        map.put("ownerPhone", ownerPhone);//业主手机号码
        map.put("userPhone", userPhone);//用户手机号码
        map.put("userName", userName);//用户姓名

        new userRegisterAsyncTask().execute(map);
    }


    /**
     * 获取用户下的门锁列表
     *
     * @param tqUid 用户ID
     * @param type  设备类型
     */
    public void getDevicesList(String tqUid, String type) {
        HashMap<String, String> map = new HashMap<>();
        map.put("tqUid", tqUid);
        map.put("type", type);
        // Only tqUid and type are sent; the parsed list reaches callers only through
        // Account.saveDevices.
        new devicesListAsyncTask().execute(map);
    }

    /**
     * 保存门锁
     *
     * @param tqUid 用户ID
     * @param type  设备类型
     */
    public void getSaveDevice(String tqUid, String type) {
        // Builds the same two parameters as getDevicesList, and its task posts them to the same
        // platform/getDeviceList path.
        HashMap<String, String> map = new HashMap<>();
        map.put("tqUid", tqUid);
        map.put("type", type);
        new saveDeviceAsyncTask().execute(map);
    }

    /**
     * 获取access token（访问权限）
     */
    class accessTokeAsyncTask extends AsyncTask<HashMap<String, String>, Void, Boolean> {

        @Override
        protected Boolean doInBackground(HashMap<String, String>... params) {
            // Base address each task appends its own path to.
            String url = "http://api-development.platform.example/OpenPlatform/";
            try {
                // Runs on the AsyncTask worker thread, so the blocking request never holds up the
                // UI thread.
                String result = CustomHttpURLConnection.requestPost(url + "platform/token", params[0]);

                // A null or empty body is a failure and is not parsed.
                if (null == result || result.equals("")) {
                    return false;
                }
                JSONObject object = new JSONObject(result);

                // getInt throws if errcode is absent, and the catch below turns that into false.
                if (SUCCESS_CODE == object.getInt("errcode")) {
                    JSONObject body = object.getJSONObject("data");
                    JSONArray listData = body.getJSONArray("listDate");
                    // An empty listDate holds no token, so the task fails here rather than
                    // throwing on index 0.
                    if (0 == listData.length()) return false;
                    String token = listData.getJSONObject(0).getString("access_token");

                    // JSONObject.getString throws for an absent key instead of returning null, so
                    // a missing access_token normally ends in the catch block.
                    if (null == token) return false;
                    Account.saveToken(context, token);
                    return true;
                }
                return false;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Runs on the main thread after doInBackground; the outcome is only logged.
            if (aBoolean)
                Utils.loge("鉴权成功！");
            else
                Utils.loge("鉴权失败，请输入正确的accessKey、secretKey！");
        }
    }

    class userRegisterAsyncTask extends AsyncTask<HashMap<String, String>, Void, Boolean> {

        @Override
        protected Boolean doInBackground(HashMap<String, String>... params) {
            String url = "http://api-development.platform.example/OpenPlatform/";
            try {
                // Reads the same reply shape as the token call, but takes tqUid from the first
                // element.
                String result = CustomHttpURLConnection.requestPost(url + "platform/userRegister", params[0]);
                if (null == result || result.equals("")) {
                    return false;
                }

                JSONObject object = new JSONObject(result);

                if (SUCCESS_CODE == object.getInt("errcode")) {
                    JSONObject body = object.getJSONObject("data");
                    JSONArray listData = body.getJSONArray("listDate");
                    if (0 == listData.length()) return false;
                    String tqUid = listData.getJSONObject(0).getString("tqUid");

                    if (null == tqUid) return false;
                    // Only the first element's tqUid is kept; any further elements are ignored.
                    Account.saveUserID(context, tqUid);
                    return true;
                }
                return false;

            } catch (Exception e) {
                e.printStackTrace();
                // This task also logs the exception text, unlike the others.
                Utils.loge(String.valueOf(e));
            }
            return false;

        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean)
                Utils.loge("------ 获取用户ID成功！--------");
            else
                Utils.loge("------ 获取用户ID失败！--------");
        }
    }

    /**
     * 保存门锁类
     */
    class saveDeviceAsyncTask extends AsyncTask<HashMap<String, String>, Void, Boolean> {
        @Override
        protected Boolean doInBackground(HashMap<String, String>... params) {
            String url = "http://api-development.platform.example/OpenPlatform/";
            try {
                // Posts to platform/getDeviceList and handles the reply exactly as
                // devicesListAsyncTask does.
                String result = CustomHttpURLConnection.requestPost(url + "platform/getDeviceList", params[0]);

                if (null == result || result.equals("")) {
                    return false;
                }
                JSONObject object = new JSONObject(result);

                if (SUCCESS_CODE == object.getInt("errcode")) {
                    JSONObject body = object.getJSONObject("data");
                    JSONArray listData = body.getJSONArray("listDate");

                    // Built fresh on every call; an empty listDate still counts as success and
                    // saves an empty list.
                    ArrayList<Equipment> equipmentArrayList = new ArrayList<>();

                    for (int i = 0; i < listData.length(); i++) {

                        Equipment equipment = new Equipment();
                        JSONObject obj = listData.getJSONObject(i);
                        Utils.loge(obj.toString());
                        // getString throws on a missing MAC_Addr, deviceId or deviceName, which
                        // drops the whole list: nothing is saved and the task returns false.
                        equipment.setMAC_Addr(obj.getString("MAC_Addr"));
                        equipment.setDeviceId(obj.getString("deviceId"));
                        equipment.setDeviceName(obj.getString("deviceName"));
                        equipmentArrayList.add(equipment);

                    }
                    // Saving comes only after every element has parsed, so this path never saves
                    // part of a list.
                    Account.saveDevices(context, equipmentArrayList);
                    return true;
                }
                return false;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // True here means the list was fetched and saved.
            if (aBoolean)
                Utils.loge("------ 鉴权成功！--------");
            else
                Utils.loge("------ 鉴权失败，请输入正确的accessKey、secretKey！");
        }
    }

    /**
     * 获取设备列表类
     */
    class devicesListAsyncTask extends AsyncTask<HashMap<String, String>, Void, Boolean> {

        @Override
        protected Boolean doInBackground(HashMap<String, String>... params) {
            String url = "http://api-development.platform.example/OpenPlatform/";
            try {
                String result = CustomHttpURLConnection.requestPost(url + "platform/getDeviceList", params[0]);

                if (null == result || result.equals("")) {
                    return false;
                }
                JSONObject object = new JSONObject(result);

                if (SUCCESS_CODE == object.getInt("errcode")) {
                    JSONObject body = object.getJSONObject("data");
                    // getJSONArray throws when data has no listDate array, and the call then
                    // fails.
                    JSONArray listData = body.getJSONArray("listDate");

                    ArrayList<Equipment> equipmentArrayList = new ArrayList<>();

                    for (int i = 0; i < listData.length(); i++) {

                        Equipment equipment = new Equipment();
                        JSONObject obj = listData.getJSONObject(i);
                        Utils.loge(obj.toString());
                        equipment.setMAC_Addr(obj.getString("MAC_Addr"));
                        equipment.setDeviceId(obj.getString("deviceId"));
                        equipment.setDeviceName(obj.getString("deviceName"));
                        equipmentArrayList.add(equipment);

                    }
                    // The two device tasks differ only in which public method starts them.
                    Account.saveDevices(context, equipmentArrayList);
                    return true;
                }
                return false;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean)
                Utils.loge("------ 鉴权成功！--------");
            else
                Utils.loge("------ 鉴权失败，请输入正确的accessKey、secretKey！");
        }
    }


}
