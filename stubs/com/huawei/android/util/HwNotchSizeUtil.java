// Stand-in for the system class of a Huawei phone that GameUtils.hasNotchInScreenHuaWei loads by
// name. The device is not rebuilt: the answer is whatever a caller sets as this phone's state.
package com.huawei.android.util;

public class HwNotchSizeUtil {
	public static boolean notch;

	public static boolean hasNotchInScreen() {
		return notch;
	}
}
