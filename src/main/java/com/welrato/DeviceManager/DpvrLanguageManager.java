/*
 * Sends date, time, time-zone and language change requests to a system component, and reads the
 * locales the runtime offers. Every request goes out as the same broadcast action, with a "change"
 * bundle whose "command" key names the request and whose other keys carry its arguments. A
 * process-wide instance from Instance fills the language array and a language-to-Locale map when
 * it is built, and setLanguage relies on both to check a language and pick a default country.
 * resetSystemTime runs a background task that reads the Date header of an HTTP response, then
 * sends the date and time broadcasts in turn on the main thread.
 */
package com.welrato.DeviceManager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;

import com.welrato.Utils.LogUtil;
import com.welrato.Wifi.DpvrWifiManager;

import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 用于修改系统的语言，区域
 */

public class DpvrLanguageManager {

    /**
     * Static, so the context from the most recent constructor call is shared by every instance;
     * resetSystemTime and GetNetTimeTask read it and silently do nothing while it is null.
     */
    private static Context mContext;
    /**
     * One action serves every broadcast here; the receiver tells requests apart only by the
     * "command" string inside the "change" bundle.
     */
    private static final String ACTION_DEVICE_TIMEZONE_CONTROL = "com.welrato.intent.action.DEVICE_TIMEZONE_CONTROL";

    private static DpvrLanguageManager languageManager;
    /**
     * Cache filled once by getSupportLanguageList; containLanguage treats null as no language
     * supported.
     */
    private String[] supportLanguageArr;
    /**
     * Maps each language code to its Locales that have a non-empty country, with no repeated
     * language/country pair; built together with supportLanguageArr.
     */
    private HashMap<String,List<Locale>> languageMap;

    private static final String TAG = "DpvrManager_Language:";

    /**
     * Building the language cache here lets containLanguage and getCountriesByLanguage work as
     * soon as an instance exists; logging does not use mContext, so assigning it afterwards is
     * fine.
     */
    public DpvrLanguageManager(Context context){
        getSupportLanguageList();
        mContext = context;
    }

    /**
     * Lazy singleton without synchronization; the context only counts on the first call, and later
     * calls return the existing instance with its context unchanged.
     */
    public static DpvrLanguageManager Instance(Context context){
        if(languageManager == null){
            languageManager = new DpvrLanguageManager(context);
        }
        return languageManager;
    }

    /**
     * 设置时区
     * @param timeZone
     */
    public void setSystemTimeZone(Context context, String timeZone){
        // The zone string is forwarded unchecked; only the receiver interprets it.
        Log("setTimeZone: " + timeZone);
        Intent intent = new Intent(ACTION_DEVICE_TIMEZONE_CONTROL);
        Bundle bundle = new Bundle();
        bundle.putString("command", "timezone");
        bundle.putString("timezone", timeZone);
        intent.putExtra("change", bundle);
        context.sendBroadcast(intent);
    }

    /**
     * 手动设置系统日期
     * @param context
     * @param year
     * @param month
     * @param day
     */
    public void setSystemDate(Context context, int year, int month, int day) {
        // Values are forwarded as given; when called from GetNetTimeTask the month is
        // Calendar.MONTH, which counts from 0, so a date in March arrives as month 2.
        Log("setSystemDate: " + year + "-" + month + "-" + day);
        Intent intent = new Intent(ACTION_DEVICE_TIMEZONE_CONTROL);
        Bundle bundle = new Bundle();
        bundle.putString("command", "date");
        bundle.putInt("year", year);
        bundle.putInt("month", month);
        bundle.putInt("day", day);
        intent.putExtra("change", bundle);
        context.sendBroadcast(intent);
    }

    /**
     * 手动设置系统时间
     *
     * @param context
     * @param hour
     * @param minute
     */
//    just use 24-hour;
    public void setSystemTime(Context context, int hour, int minute) {
        // Hour is in 24-hour form, e.g. 3 pm is sent as 15; no seconds are sent.
        Log("setSystemTime : " + hour + ":" + minute);
        Intent intent = new Intent(ACTION_DEVICE_TIMEZONE_CONTROL);
        Bundle bundle = new Bundle();
        bundle.putString("command", "time");
        bundle.putInt("hour", hour);
        bundle.putInt("minute", minute);
        intent.putExtra("change", bundle);
        context.sendBroadcast(intent);
    }

    /**
     * 联网重置时间
     */
    public void resetSystemTime(){

        // Without a context from construction, or without a network, the call returns with no
        // result or callback.
        if(mContext == null){
            return;
        }
        if(!DpvrWifiManager.getInstance(mContext).isNetworkAvailable(mContext)){
            return;
        }

        // A new task is made on every call because an AsyncTask instance can be executed only
        // once.
        GetNetTimeTask getNetTimeTask = new GetNetTimeTask();
        getNetTimeTask.execute();
    }

    /**
     * 联网取时间的task
     */
    public class GetNetTimeTask extends AsyncTask<Void,Void,int[]> {

        /**
         * Runs on the main thread after doInBackground; a null result means the request failed and
         * nothing is changed. Date is broadcast before time, as two separate broadcasts.
         */
        @Override
        protected void onPostExecute(int[] time) {
            super.onPostExecute(time);

            if(mContext == null){
                Log(TAG + "mContext == null");
                return;
            }
            if (time == null) {
                return;
            }

            setSystemDate(mContext, time[0], time[1],  time[2]);
            setSystemTime(mContext, time[3], time[4]);
        }

        /**
         * Connects with a 5-second connect timeout and converts the response's Date header from
         * epoch milliseconds. Returns {year, month from 0, day, hour, minute, second}, or null if
         * any exception occurs.
         */
        @Override
        protected int[] doInBackground(Void... params) {
            // 年、月、日、时、分、秒
            int[] time = new int[6];
            try {
                // 取得资源对象
                URL url = new URL("http://www.time.ac.cn/");
                // 生成连接对象
                URLConnection uc = url.openConnection();
                // 发出连接
                uc.setConnectTimeout(5000);
                uc.connect();
                // 读取网站日期时间
                long ld = uc.getDate();
                // Calendar.getInstance uses the device's default time zone, so the fields are
                // local time in the current zone.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(ld);
                time[0] = calendar.get(Calendar.YEAR);
                time[1] = calendar.get(Calendar.MONTH);
                time[2] = calendar.get(Calendar.DAY_OF_MONTH);
                time[3] = calendar.get(Calendar.HOUR_OF_DAY);
                time[4] = calendar.get(Calendar.MINUTE);
                time[5] = calendar.get(Calendar.SECOND);
                Log(time[0] + "-" + time[1] + "-" + time[2] + "  " + time[3] + ":" + time[4] + ":" + time[5]);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return time;
        }
    }

    /**
     * 设置系统语言
     * @param context
     * @param language  如"zh"
     * @param country   如"CN"
     */
    public void setLanguage(Context context, String language,String country){

        // Only languages in supportLanguageArr pass. With an empty country, the first country from
        // getCountriesByLanguage is used, in available-locale order, or an empty string if the
        // language has none.
        Log("setLanguage called language = " + language);

        int languageIndex = containLanguage(language);
        if(languageIndex == -1) {
            Log("required language does not exist");
            return ;
        }

        if(TextUtils.isEmpty(country)){
            String tempCountry = "";
            if(getCountriesByLanguage(language) != null && getCountriesByLanguage(language).length > 0) {
                tempCountry = getCountriesByLanguage(language)[0];
            }
            country = tempCountry;
        }

        Intent intent = new Intent(ACTION_DEVICE_TIMEZONE_CONTROL);
        Bundle bundle = new Bundle();
        bundle.putString("command", "language");
        // The locale travels as a one-entry LocaleList parcelable under "language", so language
        // and country arrive together.
        bundle.putParcelable("language", new LocaleList(new Locale(language, country)));
        intent.putExtra("change", bundle);
        context.sendBroadcast(intent);
    }

    /**
     * 获取设备系统当前支持的语言列表
     */
    public String[] getSupportLanguageList() {
        // Later calls return the cached array. The first call collects each distinct language code
        // from Locale.getAvailableLocales in first-seen order and builds languageMap, rescanning
        // all locales once per language.
        Log("getSupportLanguageList called");

        if (supportLanguageArr != null) {
            return supportLanguageArr;
        }
        Locale[] locales = Locale.getAvailableLocales();


        List<String> languageList = new ArrayList<>();
        // List.contains keeps first-seen order and drops repeats, e.g. en_US followed by en_GB
        // adds "en" once.
        for (int i = 0; i < locales.length; i++) {
            if (!languageList.contains(locales[i].getLanguage())) {
                languageList.add(locales[i].getLanguage());
            }
        }

        int listSize = languageList.size();
        String[] languageArr = new String[listSize];
        languageMap = new HashMap<>();

        for (int i = 0; i < languageArr.length; i++) {
            languageArr[i] = languageList.get(i);
            languageMap.put(languageList.get(i),getLocaleListByLanguage(languageList.get(i)));
        }

        supportLanguageArr = languageArr;

        return languageArr;
    }

    /**
     * 获取当前系统语言
     * @return
     */
    public String getCurrentLanguage(){
        // Reads the JVM default locale; a setLanguage broadcast does not change it directly.
        String curLanguage = Locale.getDefault().getLanguage();
        Log("getCurrentLanguage = " + curLanguage);
        return curLanguage;
    }

    /**
     * 获取当前系统的归属地
     * @return
     */
    public String getCurrentCountry(){
        String country = Locale.getDefault().getCountry();
        Log("getCurrentCountry = " + country);
        return country;
    }

    /**
     * 判断是否包含指定的语言
     * @param language
     * @return
     */
    public int containLanguage(String language){

        // The constructor always builds the cache, so null here only occurs if that build did not
        // complete.
        if(supportLanguageArr == null){
            return -1;
        }

        for(int i = 0; i < supportLanguageArr.length; i++){
            // Exact, case-sensitive match on the language code, so "ZH" does not match "zh" and
            // null matches nothing.
            if(supportLanguageArr[i].equals(language)){
                Log("return index = " + i);
                return i;
            }
        }

        return -1;
    }

    /**
     * 获取指定语言的国家简称
     * @param resLanguage
     * @return
     */
    public String[] getCountriesByLanguage(String resLanguage){
        // Scans the map entries rather than calling get; countries keep the order of the stored
        // Locale list, and an unknown language gives null rather than an empty array.
        for(Map.Entry<String, List<Locale>> entry : languageMap.entrySet()){
            String language = entry.getKey();
            if(language.equals(resLanguage)){
                String[] countries = new String[entry.getValue().size()];
                for(int j = 0; j < countries.length; j++){
                    countries[j] = entry.getValue().get(j).getCountry();
                }
                return countries;

            }
        }

        return null;
    }

    /**
     *根据语言取得所有的Locale
     */
    private List<Locale> getLocaleListByLanguage(String aLanguage){
        // Keeps only locales of aLanguage that carry a country, so a bare language-only locale is
        // skipped; containLocale drops later locales that share language and country but differ in
        // script or variant.
        Locale[] localeList = Locale.getAvailableLocales();
        int length = localeList.length;
        List<Locale> mLocaleList = new ArrayList<>();

        for (int i = 0; i < length; i++) {
            if(localeList[i].getLanguage().equals(aLanguage)
                    && !TextUtils.isEmpty(localeList[i].getCountry())){
                if(!containLocale(mLocaleList,localeList[i])){
                    mLocaleList.add(localeList[i]);
                }

            }
        }

        return mLocaleList;
    }


    /**
     * Compares language and country only. An empty list returns false before the null check, while
     * a null newLocale against a non-empty list counts as present.
     */
    private boolean containLocale(List<Locale> locales,Locale newLocale){
        if(locales == null || locales.size() < 1){
            return false;
        }

        if(newLocale == null){
            return true;
        }
        int length = locales.size();

        for(int i =0 ;i < length; i++){
            Locale locale = locales.get(i);
            if(locale.getLanguage().equals(newLocale.getLanguage())
                    && locale.getCountry().equals(newLocale.getCountry())){
                return true;
            }
        }

        return false;
    }


    /**
     * Routes every message through LogUtil at info level under TAG.
     */
    private void Log(String msg){
        LogUtil.i(TAG,msg);
    }

    /**
     * 显示当前的时间
     */
    public void printCurSystemTime(){
        // Only logs; Date.toString formats in the default time zone.
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        Log("curSystemTime = " + date.toString());
    }
}
