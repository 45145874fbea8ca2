/*
 * Persists the stored equipment list, an access token and a user id in the default
 * SharedPreferences, so any code with a Context can read them without an Account instance. The
 * equipment list is kept as one JSON array string under Constant.DEVICE_LIST. saveDevices writes
 * that string, getDevices parses it back, and removeDevices reads the list, filters it and writes
 * it again. Constructing an Account only calls getAccessToke on a new CustomHttpURL.
 */
package com.bellemex.entrancelibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Account {

    //正式版生产用外网地址
    public static final String regularUrl = "http://api-development.example/OpenPlatform/";
    //内网调试用地址
    public static final String debugUrl = "http://10.15.208.148:8080/OpenPlatform/";

    private Context context;

    public Account(Context context) {
        this.context = context;
        new CustomHttpURL(context).getAccessToke();
    }

    /**
     * Overwrites the whole stored list rather than appending to it, so callers must pass every
     * device they want to keep. If an entry throws JSONException while being filled, it is logged
     * and left out of the array, and the rest are still saved. commit() writes synchronously
     * before returning.
     */
    public static void saveDevices(Context context, List<Equipment> equipmentArrayList) {
        JSONArray jsonArray = new JSONArray();
        for (Equipment equipment : equipmentArrayList) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("MAC_Addr", equipment.getMAC_Addr());
                jsonObject.put("deviceId", equipment.getDeviceId());
                jsonObject.put("deviceName", equipment.getDeviceName());
                jsonObject.put("deviceNum", equipment.getDeviceNum());
                jsonObject.put("manufacturerId", equipment.getManufacturerId());
                jsonObject.put("deviceSecret", equipment.getDeviceSecret());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String json = jsonArray.toString();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(Constant.DEVICE_LIST, json).commit();
    }

    public static ArrayList<Equipment> getDevices(Context context) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Equipment equipment;
        String result = sp.getString(Constant.DEVICE_LIST, "");
        // Returns null when nothing was ever saved, but an empty list when an empty array was
        // saved, for example after removeDevices deleted the last entry, so callers must handle
        // both.
        if (null != result && !"".equals(result)) {
            ArrayList<Equipment> equipmentArrayList = new ArrayList<>();
            JSONArray jsonArray = new JSONArray();
            try {
                jsonArray = new JSONArray(result);
                for (int i = 0; i < jsonArray.length(); i++) {
                    equipment = new Equipment();
                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                    // MAC_Addr, deviceId and deviceName are required. A missing one throws, which
                    // ends the loop, and only the entries parsed before it are returned. The other
                    // three fields fall back to null when absent.
                    equipment.setMAC_Addr(jsonObj.getString("MAC_Addr"));
                    equipment.setDeviceId(jsonObj.getString("deviceId"));
                    equipment.setDeviceName(jsonObj.getString("deviceName"));
                    equipment.setDeviceNum(jsonObj.optString("deviceNum", null));
                    equipment.setManufacturerId(jsonObj.optString("manufacturerId", null));
                    equipment.setDeviceSecret(jsonObj.optString("deviceSecret", null));
                    equipmentArrayList.add(equipment);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return equipmentArrayList;
        } else {
            return null;
        }
    }

    public static void removeDevices(Context context, String MAC_Addr) {
        ArrayList<Equipment> equipmentArrayList = getDevices(context);
        if (null == equipmentArrayList) {
            return;
        }
        // Matching ignores case, so AA:BB and aa:bb count as the same device, and every match is
        // removed, not just the first. The loop runs backwards so that remove(i) never shifts
        // entries that are still to be visited.
        for (int i = equipmentArrayList.size() - 1; i >= 0; i--) {
            if (equipmentArrayList.get(i).getMAC_Addr().equalsIgnoreCase(MAC_Addr)) {
                equipmentArrayList.remove(i);
            }
        }
        saveDevices(context, equipmentArrayList);
    }


    /**
     * Token and user id share the preferences file with the device list under their own keys. Each
     * getter returns null until the matching save has run.
     */
    public static void saveToken(Context context, String token) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("token", token).commit();
    }

    public static String getToken(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("token", null);
    }

    public static void saveUserID(Context context, String userID) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString("tqUid", userID).commit();
    }

    public static String getUserID(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString("tqUid", null);
    }
}
