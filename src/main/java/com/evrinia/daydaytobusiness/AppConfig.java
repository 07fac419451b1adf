/*
 * Collects one snapshot of build, telephony and package-version values into public fields, and
 * rewrites the cache-folder path fields. Everything happens in a single init pass that the
 * constructor runs, so the fields are filled as soon as the object exists. Nothing updates them
 * later unless init is called again. The path fields start as relative folder names that all begin
 * with hlg_download/, and init overwrites each one with the result of Util.getSDCacheDir. Code
 * that reads those paths therefore needs an instance that has already been built.
 */
package com.evrinia.daydaytobusiness;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evrinia.daydaytobusiness.util.Util;

public class AppConfig {
    /**
     * Relative folder names until init runs; after that each field holds the value returned by
     * Util.getSDCacheDir for it.
     */
    public String PATH_DATABASE_CACHE= "hlg_download/databaseCache/";
    public String PATH_IMAGE_CACHE= "hlg_download/imageCache/";

    public String PATH_PGC_CACHE="hlg_download/pgcCache/";
    public String PATH_IMAGE_MAKE="hlg_download/TTXS/";
    public String PATH_IMAGE_STICKER = "hlg_download/imageSticker/";
    public String PATH_IMAGE_TWO_DIEMNSION_CODE = "hlg_download/imageTDC/";
    public String PATH_IMAGE_DEFAULT = "hlg_download/imageDefault/";
	/**
	 * 设备及系统信息
	 */
	public String Product;
	/**
	 * Filled by init from android.os.Build and copied as-is; SDK is the string form of the API
	 * level, and VERSION_CODES_BASE is the fixed constant 1.
	 */
	public String CPU_ABI;
	public String TAGS;
	public int VERSION_CODES_BASE;
	public String MODEL;
	public String SDK;
	public String VERSION_RELEASE;
	public String DEVICE;
	public String DISPLAY;
	public String BRAND;
	public String BOARD;
	public String FINGERPRINT;
	public String ID;
	public String MANUFACTURER;
	public String USER;
	public String HARDWARE;
	public String HTTP_VERSION;
	/**
	 * Telephony values are read once in init; several getters can return null, so any reader of
	 * these String fields must allow for null.
	 */
	public String DeviceId_IMEI;
	public String DeviceSoftwareVersion;
	public String Line1Number;
	public String NetworkCountryIso;
	public String NetworkOperator;
	public String NetworkOperatorName;
	public int NetworkType;
	public int PhoneType;
	public String SimCountryIso;
	public String SimOperator;
	public String SimOperatorName;
	public String SimSerialNumber;
	public int SimState;
	public String SubscriberId_IMSI;
	public String VoiceMailNumber;
	public int VERSION_CODE;
	public String VERSION_NAME;

	/**
	 * Construction calls init right away, so the context must be able to supply the telephony and
	 * wifi system services.
	 */
	public AppConfig(Context context) { 
		init(context);
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public void init(Context context) {
        Product = Build.PRODUCT;
        CPU_ABI = Build.CPU_ABI;
        TAGS = Build.TAGS;
        VERSION_CODES_BASE = Build.VERSION_CODES.BASE;
        MODEL = Build.MODEL;
        SDK = Build.VERSION.SDK;

		VERSION_RELEASE = Build.VERSION.RELEASE;
		DEVICE = Build.DEVICE;
		DISPLAY = Build.DISPLAY;
		BRAND = Build.BRAND;
		BOARD = Build.BOARD;
		FINGERPRINT = Build.FINGERPRINT;
		ID = Build.ID;
		MANUFACTURER = Build.MANUFACTURER;
		USER = Build.USER;
		// HTTP_VERSION is a fixed literal and does not come from the device.
		HTTP_VERSION = "1.1";
		
		HARDWARE = Build.HARDWARE;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        DeviceId_IMEI = tm.getDeviceId();// 设备的唯一标识。TelephonyManager.PHONE_TYPE_CDMA设备返回MEID/ESN
        DeviceSoftwareVersion= tm.getDeviceSoftwareVersion();// 返回设备的软件版本号/当前号码,比如/IMEI/SV在手机的GSM手机
        Line1Number= tm.getLine1Number();// 返回当前号码为一个GSM手机。返回空值为CDMA
        NetworkCountryIso= tm.getNetworkCountryIso();// 当前注册的网络运营商的实际国家代码
        NetworkOperator= tm.getNetworkOperator();// 数字名称，相当于mnnnnnnnnn里/mcc/组合
        NetworkOperatorName= tm.getNetworkOperatorName();// 目前注册的网络运营商的实际名称
        NetworkType= tm.getNetworkType();// TelephonyManager.NETWORK_TYPE_xxxx中的一个
        PhoneType= tm.getPhoneType();// TelephonyManager.PHONE_TYPE_xxxx中的一个
        
        SimCountryIso= tm.getSimCountryIso();//Sim应登记国家代码的国际标准
        SimOperator= tm.getSimOperator();//运营商的MCC/MNC
        SimOperatorName= tm.getSimOperatorName();//运营商的服务提供商名称
        SimSerialNumber= tm.getSimSerialNumber();//用户Sim序列号
        SimState= tm.getSimState();// TelephonyManager.SIM_STATE_xxxx中的一个
        SubscriberId_IMSI= tm.getSubscriberId();// 用户IMSI号
        VoiceMailNumber= tm.getVoiceMailNumber();// 语音信包存储号码

        // If the package lookup throws NameNotFoundException, VERSION_CODE keeps its default 0 and
        // VERSION_NAME stays null.
        try {  
            PackageManager packageManager = context.getPackageManager();  
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);  
            VERSION_CODE = packInfo.versionCode;  
            VERSION_NAME = packInfo.versionName;  
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        String _id = tm.getDeviceId() ;
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String mac = wifi.getConnectionInfo().getMacAddress();

        _id = TextUtils.isEmpty(_id) ? mac : _id;

        if(TextUtils.isEmpty(_id)) Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) ;

        // Each call passes the current field value in and stores the result, so a second call to
        // init would pass in the already-rewritten path rather than the original relative name.
        PATH_DATABASE_CACHE= Util.getSDCacheDir(context, PATH_DATABASE_CACHE);
        PATH_IMAGE_CACHE= Util.getSDCacheDir(context, PATH_IMAGE_CACHE);
        PATH_PGC_CACHE= Util.getSDCacheDir(context, PATH_PGC_CACHE);
        PATH_IMAGE_MAKE= Util.getSDCacheDir(context, PATH_IMAGE_MAKE);
        PATH_IMAGE_STICKER= Util.getSDCacheDir(context, PATH_IMAGE_STICKER);
        PATH_IMAGE_TWO_DIEMNSION_CODE= Util.getSDCacheDir(context, PATH_IMAGE_TWO_DIEMNSION_CODE);
        PATH_IMAGE_DEFAULT=Util.getSDCacheDir(context,PATH_IMAGE_DEFAULT);
	}
}
