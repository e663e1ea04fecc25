/*
 * Gives a Unity game screen and package helpers: it decides whether the display has a notch and
 * then reports a top inset, checks whether a package is installed, and shows or hides a shared
 * spinner. GetSafeAreaWidth runs five separate notch probes and counts a notch if any one is true.
 * Three probes reach vendor system classes or properties by reflection, one queries a system
 * feature, and one reads the platform DisplayCutout. The first four catch and log their own errors
 * and answer false, so a missing vendor class counts as no notch.
 */
package com.ralraro;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.List;

public class GameUtils {
	/**
	 * Single spinner shared by showAlertView and closeAlertView; it is created once and reused for
	 * later messages.
	 */
	static ProgressDialog progressDialog = null;

	/**
	 * Returns the platform status_bar_height dimension in pixels when any probe is true. It
	 * returns 0 when none is true, when getIdentifier finds no such dimension and gives 0, or when
	 * anything throws. All five probes run before the check, so each one logs its own outcome.
	 */
	public static int GetSafeAreaWidth(){
		try {
			boolean hasNotchInScreenHuaWei = hasNotchInScreenHuaWei();
			boolean hasNotchInScreenOPPO   = hasNotchInScreenOPPO();
			boolean hasNotchInScreenViVo   = hasNotchInScreenViVo();
			boolean hasNotchInScreenXiaoMi = hasNotchInScreenXiaoMi();
			boolean hasNotchInScreenP      = hasNotchInScreenAndroidP();
			if(hasNotchInScreenHuaWei || hasNotchInScreenOPPO || hasNotchInScreenViVo || hasNotchInScreenXiaoMi || hasNotchInScreenP){
				final Resources resources = UnityPlayer.currentActivity.getResources();
				int resourceId = resources.getIdentifier("status_bar_height","dimen","android");
				if (resourceId > 0) {
					return resources.getDimensionPixelSize(resourceId);
				}
			}
		} catch (Exception e) {
			Log.e("Unity", e.toString());
		}
		return 0;
	}
	//华为机型适配
	public static boolean hasNotchInScreenHuaWei(){
		boolean ret = false;
		try {
			// Loads a vendor utility class by name and calls its no-argument hasNotchInScreen; on
			// devices without that class the ClassNotFoundException is logged and false is
			// returned.
			ClassLoader cl = UnityPlayer.currentActivity.getClassLoader();
			Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
			Method hasNotchInScreen = HwNotchSizeUtil.getMethod("hasNotchInScreen");
			ret = (boolean) hasNotchInScreen.invoke(HwNotchSizeUtil);
		} catch (ClassNotFoundException e) {
			Log.e("Unity", "HUAWEI1:" + e.toString());
		} catch (NoSuchMethodException e) {
			Log.e("Unity", "HUAWEI2:" + e.toString());
		} catch (Exception e) {
			Log.e("Unity", "HUAWEI3:" + e.toString());
		}
		return ret;
	}
	//OPPO机型适配
	public static boolean hasNotchInScreenOPPO() {
		boolean ret = false;
		try {
			// True only when the device declares the named system feature.
			ret = UnityPlayer.currentActivity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
		} catch (Exception e) {
			Log.e("Unity", "OPPO:" + e.toString());
		}
		return ret;
	}
	//VIVO机型适配
	public static boolean hasNotchInScreenViVo() {
		boolean ret = false;
		try {
			ClassLoader cl = UnityPlayer.currentActivity.getClassLoader();
			Class FtFeature = cl.loadClass("android.util.FtFeature");
			// Scans the declared methods for one named isFeatureSupport, ignoring case, and calls
			// it with 0x20; if several match, the last answer wins.
			Method[] methods = FtFeature.getDeclaredMethods();

			if (methods != null) {
				for (int i = 0; i < methods.length; i++) {
					Method method = methods[i];
					if (method.getName().equalsIgnoreCase("isFeatureSupport")) {
						ret = (boolean) method.invoke(FtFeature, 0x00000020);
					}
				}
			}
		} catch (ClassNotFoundException e) {
			Log.e("Unity", "VIVO1:" + e.toString());
		} catch (Exception e) {
			Log.e("Unity", "VIVO3:" + e.toString());
		}
		return ret;
	}
	//小米系统适配
	public static boolean hasNotchInScreenXiaoMi(){
		boolean ret = false;
		try {
			ClassLoader cl = UnityPlayer.currentActivity.getClassLoader();
			// android.os.SystemProperties is a hidden platform class, so its get(String) is
			// reached by reflection; the property must equal "1" for a notch.
			Class SystemProperties = cl.loadClass("android.os.SystemProperties");
			Method get = SystemProperties.getMethod("get", String.class);
			Object notch = get.invoke(SystemProperties, "ro.miui.notch");
			if (notch != null && "1".equals(notch))
			{
				ret = true;
			}
			Log.e("Unity", "[Xiaomi]curResult:"+ret);
		} catch (ClassNotFoundException e) {
			Log.e("Unity", "error hasNotchInScreen_Xiaomi ClassNotFoundException");
		} catch (NoSuchMethodException e) {
			Log.e("Unity", "error hasNotchInScreen_Xiaomi NoSuchMethodException");
		} catch (Exception e) {
			Log.e("Unity", "error hasNotchInScreen_Xiaomi Exception:"+e.getMessage());
		}
		return ret;
	}
	//Android P 安卓P官方适配
	@TargetApi(Build.VERSION_CODES.P)
	public static boolean hasNotchInScreenAndroidP() {
		boolean ret = false;
		DisplayCutout displayCutout = null;
		//获取刘海屏信息
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			// Only API 28 and later have DisplayCutout; older versions return false without
			// touching the window.
			View decorView = UnityPlayer.currentActivity.getWindow().getDecorView();
			WindowInsets windowInsets = decorView.getRootWindowInsets();
			// getRootWindowInsets is null until the decor view is attached, so a call before that
			// returns false.
			if (windowInsets != null) {
				displayCutout = windowInsets.getDisplayCutout();
				if (displayCutout != null) {
					List<Rect> rects = displayCutout.getBoundingRects();
					if (rects.size() > 0) {
						ret = true;
					}
					// A notch counts only when cutout rectangles exist and the top safe inset is
					// positive, so a cutout that leaves the top inset at 0 gives false.
					if(ret && displayCutout.getSafeInsetTop() > 0){
						ret = true;
					} else {
						ret = false;
					}
				}
			}
		}
		return ret;
	}
	
	public static boolean checkApkExist(String packageName) {
		try {
			// getApplicationInfo throws NameNotFoundException for a package it cannot find, which
			// maps to false.
			UnityPlayer.currentActivity.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}
	
	public static void showAlertView(String message) {
		// Nothing here is posted to the UI thread, unlike AndroidTools.ShowProgressDialog, so
		// callers must already be on it; later calls reuse the dialog and change only its message.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(UnityPlayer.currentActivity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	public static void closeAlertView() {
		// Dismisses only a dialog that is showing and keeps the object so the next showAlertView
		// can reuse it.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
