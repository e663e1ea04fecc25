// Stand-in for the system class of a vivo phone that GameUtils.hasNotchInScreenViVo loads by name.
// The device is not rebuilt: it answers from the feature bits that a caller sets as this phone's.
package android.util;

public class FtFeature {
	public static int features;

	public static boolean isFeatureSupport(int mask) {
		return (features & mask) != 0;
	}
}
