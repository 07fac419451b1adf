/*
 * Static helpers with no shared state that start activities, convert colour strings, read the
 * status bar height, parse comma-separated geometry strings and build cache directory paths. The
 * intent helpers cover starting a class, starting for a result, picking an image, launching
 * another installed package and opening the image zoom screen. parseRectIndexPX reuses
 * parseRect(String) and parseValuesPX reuses parseValuePX; every other method stands alone.
 */
package com.evrinia.daydaytobusiness.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.os.Environment;
import android.support.v4.app.Fragment;

import com.evrinia.daydaytobusiness.context.ImageZoomActivity;

import java.io.File;
import java.lang.reflect.Field;

public class Util {

	/**
	 * 当前activity跳转
	 * 进行activity的跳转
	 * 
	 * @param context
	 * @param intent 跳转的Intent
	 * @param requstCode 请求码
	 */
	public static void skipIntentForResult(Activity context, Intent intent, int requstCode) {
		context.startActivityForResult(intent, requstCode);
	}

	/**
	 * fragment--activity中的Fragment跳转
	 * 进行activity的跳转
	 * 
	 * @param fragment
	 * @param pClass 下一个activity的类
	 */
	public static void skipIntent(Fragment fragment, Class pClass) {
		// The fragment must be attached, since its context is used to build the intent.
		Intent i = new Intent(fragment.getContext(), pClass);
		fragment.startActivity(i);
	}

	/**
	 * 当前activity跳转
	 * 进行activity的跳转
	 * 
	 * @param context
	 * @param pClass 下一个activity的类
	 */
	public static void skipIntent(Context context, Class pClass) {
		Intent i = new Intent(context, pClass);
		context.startActivity(i);
	}
	
	/**
	 * fragment--选择手机图片
	 * @param fragment
	 * @param request
	 */
	public static void pickImageIntent(Fragment fragment, int request) {
		// From a fragment, any image MIME type is requested through GET_CONTENT, and the result
		// goes to the fragment's onActivityResult with this request code.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		fragment.startActivityForResult(intent, request);
	}
	
	/**
	 * activity--选择手机图片
	 * @param activity
	 * @param request
	 */
	public static void pickImageIntent(Activity activity, int request) {
		// From an activity, ACTION_PICK is used with the image directory type instead of
		// GET_CONTENT.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("vnd.android.cursor.dir/image");
		activity.startActivityForResult(intent, request);
	}

    
    /**启动应用的全部
     * @param context 上下文
     * @param pkg 包名
     * @return 是否启动成功
     */
    public static final boolean startActivity(Context context, String pkg) {
    	boolean result = false;
        // A null or empty package name returns false without looking anything up.
        if (pkg != null && !pkg.equals("")) {
            PackageManager pm = context.getPackageManager();
            // This is null when the package is not installed or has no launcher activity, and the
            // method then returns false.
            Intent intent = pm.getLaunchIntentForPackage(pkg);

            if (intent != null) {
                // Only the component is copied into a fresh MAIN/LAUNCHER intent. NEW_TASK is
                // needed because the given context may not be an Activity.
                Intent newIntent = new Intent();
                newIntent.setComponent(new ComponentName(
                        intent.getComponent().getPackageName(), intent
                                .getComponent().getClassName()));
                newIntent.setAction(Intent.ACTION_MAIN);
                newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                newIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);

                if (intent != null) {
                    try {
                        context.startActivity(newIntent);
                        // True is set only after startActivity returns without throwing
                        // ActivityNotFoundException.
                        result = true;
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return result;
    }

	/**
	 * For input of 9 or more characters, the first 9 are kept and the last two are moved in front
	 * of the six colour digits. For example, "#11223344" becomes "#44112233". Shorter input
	 * starting with "#" is returned unchanged; anything else gives opaque white.
	 */
	public static String AlphaTohead(String pColor)
	{
		String sColor = "#FFFFFFFF";
		if(pColor.length() >= 9)
		{
			String alpha = pColor.substring(0, 9);
			sColor = "#" + alpha.substring(7)+alpha.substring(1, 7);
		}else if(pColor.startsWith("#"))
		{
			sColor = pColor;
		}
		return sColor;
	}
	
	public static int getBarHeight(Context context)
	{
		Class<?> c = null;
		Object obj = null;
		Field field = null;
		int x = 0, sbar = 38;
		try
		{
			// The internal dimen resource id is read by reflection and then resolved to pixels for
			// this context's display.
			c = Class.forName("com.android.internal.R$dimen");
			obj = c.newInstance();
			field = c.getField("status_bar_height");
			x = Integer.parseInt(field.get(obj).toString());
			sbar = context.getResources().getDimensionPixelSize(x);// 状态栏高度
		} catch (Exception e1)
		{
			e1.printStackTrace();
		}
		// If any reflective step or the lookup throws, the fallback of 38 pixels is returned.
		return sbar;
	}
	

	
	/**
	 * 解析矩阵数据
	 * 
	 * @param rect
	 * @return
	 */
	public static RectF parseRect(String rect)
	{
		// Expects "x,y,width,height" and turns it into edges. For example, "10,20,30,40" gives
		// left 10, top 20, right 40, bottom 60. Fewer than four parts throws.
		String rectStr[] = rect.split(",");
		float x = Float.parseFloat(rectStr[0]);
		float y = Float.parseFloat(rectStr[1]);
		return new RectF(x, y, Float.parseFloat(rectStr[2]) + x, Float.parseFloat(rectStr[3]) + y);
	}

	public static RectF parseRect(float[] pos)
	{
		// Arrays shorter than four values give null rather than a rectangle.
		if (pos.length >= 4)
		{
			return new RectF(pos[0], pos[1], pos[0] + pos[2], pos[1] + pos[3]);
		}
		return null;
	}

	public static float[] parseXY(String xy)
	{
		String[] temp = xy.split(",");
		return new float[] { Float.parseFloat(temp[0]), Float.parseFloat(temp[1]) };
	}

	public static RectF parseRectIndexPX(String rect)
	{
		// Every "px" is removed, so "10px,20px,30px,40px" parses like "10,20,30,40".
		String temp = rect.replace("px", "");
		return parseRect(temp);
	}

	public static float parseValuePX(String value)
	{
		// A value that StringUtil.isEmpty reports as empty yields 0 instead of a parse error.
		return StringUtil.isEmpty(value) ? 0 : Float.parseFloat(value.replace("px", ""));
	}

	public static float[] parseValuesPX(String values)
	{
		// String.split drops trailing empty parts, so "5,6,," produces two values, not four.
		String[] temp = values.split(",");
		float[] tempValues = new float[temp.length];

		for (int i = 0; i < tempValues.length; i++)
		{
			tempValues[i] = parseValuePX(temp[i]);
		}
		return tempValues;
	}


	/**
	 * ImageZoom跳转
	 * 进行activity的跳转
	 * 
	 * @param context
	 */
	public static void skipForImageZoom(Context context, String imagePath,String imageUri, int locationX, int locationY, int width, int height, String mActivity ) {
		// The image path, URI, on-screen position, size and the mActivity string are passed as
		// extras under these key names.
		Intent intent = new Intent (context, ImageZoomActivity.class);
		intent.putExtra("imageUri", imageUri);
		intent.putExtra("imagePath", imagePath);
		intent.putExtra("locationX", locationX);
		intent.putExtra("locationY", locationY);
		intent.putExtra("width", width);
		intent.putExtra("height", height);
		intent.putExtra("mActivity", mActivity);
		context.startActivity(intent);
	}

	/**
	 * 根据传入的uniqueName获取硬盘缓存的路径地址。
	 */
	public static String getDiskCacheDir(Context context, String uniqueName) {
		String cachePath = null;
		// When external storage is mounted, the app's own external files directory is preferred,
		// and the shared storage root is used only if that call returns null.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File ec = context.getExternalFilesDir(null);
			if (ec != null) {
				cachePath = ec.getPath();
			} else {
				cachePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			}
		}
		// When storage is not mounted, the system root directory is used if it exists.
		if (cachePath == null) {
			File fs = Environment.getRootDirectory();
			if (fs != null  && fs.exists()) {
				cachePath = fs.getPath();
			}
		}
		return cachePath + File.separator + uniqueName;
	}

	/**
	 * 获取SD卡缓存目录
	 * @param context
	 * @param dir
	 * @return 缓存目录路径
	 */
	public static String getSDCacheDir(Context context,String dir) {
		String cachePath = null;
		// Unlike getDiskCacheDir, this uses the shared external storage root directly when
		// mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			cachePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		}
		if (cachePath == null) {
			// Without mounted storage, the app's internal cache directory is used if it exists.
			File cacheDir = context.getCacheDir();
			if (cacheDir != null && cacheDir.exists()) {
				cachePath = cacheDir.getPath();
			}
		}
		return cachePath + File.separator + dir;
	}
}
