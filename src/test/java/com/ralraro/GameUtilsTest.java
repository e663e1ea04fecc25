/*
 * Checks GameUtils' static helpers under Robolectric: the per-maker notch checks, the Android P
 * cutout check, the safe-area width built on them, installed-package lookup and the shared alert
 * dialog. The maker checks are driven through the static flags of HwNotchSizeUtil and FtFeature, a
 * PackageManager system feature and a system property. The cutout check is driven through the
 * Activity's window insets. Each test starts from reset shared state and sets only what it needs.
 */
package com.ralraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Rect;
import android.util.FtFeature;
import android.view.DisplayCutout;
import android.view.ViewRootImpl;

import com.huawei.android.util.HwNotchSizeUtil;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameUtilsTest {
	private Activity activity;

	@Before
	public void start() {
		// setup attaches a window with a root view; checksFailSoft uses create alone to get an
		// Activity without one.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// Static flags keep whatever an earlier test set, so each test starts with no notch and no
		// feature bits.
		HwNotchSizeUtil.notch = false;
		FtFeature.features = 0;
	}

	private void setCutout(DisplayCutout cutout) {
		// Puts the cutout into the root's insets state and clears the root's last computed insets,
		// so the next read is rebuilt with it.
		ViewRootImpl root = activity.getWindow().getDecorView().getViewRootImpl();
		root.getInsetsController().getState().setDisplayCutout(cutout);
		ReflectionHelpers.setField(root, "mLastWindowInsets", null);
	}

	@Test
	public void safeAreaIsTheStatusBarHeightWhenACheckFindsANotch() {
		// With no flag set, no check finds a notch and the width is 0.
		assertEquals(0, GameUtils.GetSafeAreaWidth());
		HwNotchSizeUtil.notch = true;
		Resources res = activity.getResources();
		// The expected width is the platform status_bar_height dimension; it must be positive for
		// the comparison to mean anything.
		int height = res.getDimensionPixelSize(res.getIdentifier("status_bar_height", "dimen", "android"));
		assertTrue(height > 0);
		assertEquals(height, GameUtils.GetSafeAreaWidth());
	}

	@Test
	public void makersNotchChecksGiveTrueAndFalse() {
		assertFalse(GameUtils.hasNotchInScreenHuaWei());
		HwNotchSizeUtil.notch = true;
		assertTrue(GameUtils.hasNotchInScreenHuaWei());

		assertFalse(GameUtils.hasNotchInScreenOPPO());
		shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
		assertTrue(GameUtils.hasNotchInScreenOPPO());

		// Bit 0x10 alone gives false and 0x20 gives true.
		FtFeature.features = 0x10;
		assertFalse(GameUtils.hasNotchInScreenViVo());
		FtFeature.features = 0x20;
		assertTrue(GameUtils.hasNotchInScreenViVo());

		// The Xiaomi check reads ro.miui.notch and takes "1" as a notch.
		ShadowSystemProperties.override("ro.miui.notch", "0");
		assertFalse(GameUtils.hasNotchInScreenXiaoMi());
		ShadowSystemProperties.override("ro.miui.notch", "1");
		assertTrue(GameUtils.hasNotchInScreenXiaoMi());
	}

	@Test
	public void androidPCheckFindsATopCutout() {
		assertFalse(GameUtils.hasNotchInScreenAndroidP());
		// A top inset of 80 with a bounding rect on the top edge, 400..680 across and 0..80 down,
		// counts as a notch.
		setCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(400, 0, 680, 80), null, null));
		assertTrue(GameUtils.hasNotchInScreenAndroidP());
	}

	@Test
	public void checksFailSoft() {
		// The same cutout on the left edge gives false, so only a top cutout counts.
		setCutout(new DisplayCutout(Insets.of(80, 0, 0, 0), new Rect(0, 400, 80, 680), null, null, null));
		assertFalse(GameUtils.hasNotchInScreenAndroidP());

		// An Activity that was only created has no root view to ask, and the check gives false
		// instead of throwing.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).create().get();
		assertFalse(GameUtils.hasNotchInScreenAndroidP());

		HwNotchSizeUtil.notch = true;
		// With no current Activity the width is 0, even though the Huawei flag says there is a
		// notch.
		UnityPlayer.currentActivity = null;
		assertEquals(0, GameUtils.GetSafeAreaWidth());
	}

	@Test
	public void checkApkExistFindsInstalledPackages() {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other.game";
		// Registering with the shadow PackageManager makes the package visible to lookups by name.
		shadowOf(activity.getPackageManager()).installPackage(other);
		assertTrue(GameUtils.checkApkExist("com.other.game"));
		assertFalse(GameUtils.checkApkExist("com.missing.game"));
	}

	@Test
	public void alertViewShowsReusesAndCloses() {
		// The dialog lives in a static field, so it is cleared for this test to start without one.
		GameUtils.progressDialog = null;
		GameUtils.showAlertView("Loading");
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Loading", shadowOf(dialog).getMessage().toString());

		// A second show while the dialog is open reuses it and only changes its message.
		GameUtils.showAlertView("Still loading");
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertEquals("Still loading", shadowOf(dialog).getMessage().toString());

		GameUtils.closeAlertView();
		assertFalse(dialog.isShowing());
	}
}
