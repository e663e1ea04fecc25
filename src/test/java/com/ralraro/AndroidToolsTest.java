/*
 * Checks the AndroidTools plugin under Robolectric against a live Activity: asset lookups and
 * listings, the batch copy that is started, stepped file by file and ended, single-file and
 * whole-folder copies, view intents for packages and links, a progress dialog shown from the main
 * thread and from another thread, external storage, bundle data and battery level. Each test gets
 * a fresh Activity published through UnityPlayer.currentActivity, an initialised AndroidTools and
 * its own temporary output folder. Several tests read the asset folder "data", which holds a.bin,
 * c.txt and sub/b.bin.
 */
package com.ralraro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AndroidToolsTest {
	/**
	 * MIME type that both install calls must put on their intent.
	 */
	private static final String APK = "application/vnd.android.package-archive";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Activity activity;
	private AndroidTools tools;
	private String out;

	@Before
	public void start() {
		// setup drives the Activity through create, start and resume, so dialogs and started
		// intents can be observed on it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Must be set before Init, which returns false when it is null (see
		// initNeedsACurrentActivity).
		UnityPlayer.currentActivity = activity;
		tools = new AndroidTools();
		tools.Init();
		// Ends in a slash because the tests and CopyAFile append relative paths straight onto this
		// prefix, e.g. out + "data/a.bin".
		out = tmp.getRoot().getPath() + "/";
	}

	private static String read(File file) throws Exception {
		// Decodes with the platform default charset; the asset contents compared below are plain
		// ASCII, so exact comparison holds.
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void initNeedsACurrentActivity() {
		// start already called Init on this object, so a second call on it must also succeed.
		assertTrue(tools.Init());
		UnityPlayer.currentActivity = null;
		// A fresh object, so the result reflects the cleared currentActivity and not the earlier
		// Init.
		assertFalse(new AndroidTools().Init());
	}

	@Test
	public void assetChecksTellFilesFoldersAndMissingNames() {
		assertTrue(tools.DataExist("data"));
		assertFalse(tools.DataExist("none"));
		assertTrue(tools.FileExistEx("data/a.bin"));
		// FileExistEx is true only for a file: "data" is a folder and gives false, while
		// DataExist("data") gave true.
		assertFalse(tools.FileExistEx("data"));
		assertFalse(tools.FileExistEx("none"));
		assertTrue(tools.FileExist("data/a.bin"));
		assertFalse(tools.FileExist("data/none.bin"));
	}

	@Test
	public void getFolderFilesListsAFolder() {
		// containsAll rather than equals, since the test fixes neither the listing order nor
		// whether the sub entry appears.
		assertTrue(Arrays.asList(tools.GetFolderFiles("data")).containsAll(Arrays.asList("a.bin", "c.txt")));
	}

	@Test
	public void batchCopyCopiesEveryFileInOrder() throws Exception {
		// Begin counts files recursively: two at the top plus sub/b.bin makes 3, and the top-level
		// files are listed before the subfolder's.
		assertEquals(3, tools.BeginCopyDataFiles("data"));
		assertEquals("data/a.bin", tools.GetNeedCopyFileName(0));
		assertEquals("data/c.txt", tools.GetNeedCopyFileName(1));
		assertEquals("data/sub/b.bin", tools.GetNeedCopyFileName(2));
		// An index past the end gives "" rather than throwing.
		assertEquals("", tools.GetNeedCopyFileName(3));
		// The target folders are made before the batch copies into them.
		new File(out + "data/sub").mkdirs();
		// Each call copies the next listed file and returns 1; three calls walk indices 0, 1 and
		// 2.
		for (int i = 0; i < 3; i++) assertEquals(1, tools.CopyAFile(out));
		assertEquals("first asset\n", read(new File(out + "data/a.bin")));
		assertEquals("second\n", read(new File(out + "data/c.txt")));
		assertEquals("in a subfolder\n", read(new File(out + "data/sub/b.bin")));
		tools.EndCopyDataFile();
		// After EndCopyDataFile a new batch counts 3 again, not 6, so ending clears the list.
		assertEquals(3, tools.BeginCopyDataFiles("data"));
	}

	@Test
	public void secondBatchStartsAtItsFirstFile() throws Exception {
		new File(out + "data/sub").mkdirs();
		tools.BeginCopyDataFiles("data");
		tools.CopyAFile(out);
		tools.CopyAFile(out);
		// Deleting a.bin and restarting shows Begin resets the position: the next copy rewrites
		// a.bin (index 0) rather than sub/b.bin (index 2).
		new File(out + "data/a.bin").delete();
		assertEquals(3, tools.BeginCopyDataFiles("data"));
		tools.CopyAFile(out);
		assertEquals("first asset\n", read(new File(out + "data/a.bin")));
	}

	@Test
	public void batchEdges() {
		// A name with no asset folder behind it is counted as one file whose name is the name
		// itself.
		assertEquals(1, tools.GetDataFiles("none"));
		assertEquals("none", tools.GetNeedCopyFileName(0));

		tools.BeginCopyDataFiles("data");
		// Copying into a folder that does not exist still returns 1, and the folder is not
		// created.
		assertEquals(1, tools.CopyAFile(out + "missing/"));
		assertFalse(new File(out + "missing").exists());
	}

	@Test
	public void copyAFileMakesParentFolders() throws Exception {
		// This two-argument form creates x/y itself, whereas the batch tests prepare their
		// folders.
		tools.CopyAFile("data/c.txt", out + "x/y/c.txt");
		assertEquals("second\n", read(new File(out + "x/y/c.txt")));
	}

	@Test
	public void copyAssetsCopiesAFolderReplacingOldFiles() throws Exception {
		File old = new File(out + "a.bin");
		// The stale content is longer than the asset, so the exact match below shows the file is
		// replaced rather than overwritten in place with a leftover tail.
		Files.write(old.toPath(), "stale bytes, longer than the asset".getBytes());
		// The folder's files land directly in out, without a data/ level.
		tools.CopyAssets("data", out);
		assertEquals("first asset\n", read(old));
		assertEquals("second\n", read(new File(out + "c.txt")));
	}

	@Test
	public void installIntentsViewThePackage() {
		// Both install calls send a view intent with a file Uri and the package MIME type; only
		// InstallApk adds FLAG_ACTIVITY_NEW_TASK.
		tools.InstallApk("/sdcard/game.apk");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(new File("/sdcard/game.apk")), intent.getData());
		assertEquals(APK, intent.getType());
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		tools.InstallApp("/sdcard/other.apk");
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.fromFile(new File("/sdcard/other.apk")), intent.getData());
		assertEquals(APK, intent.getType());
		assertEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Test
	public void openUrlViewsTheUrl() {
		// The link reaches the view intent unchanged, as Uri.parse of the same text.
		tools.OpenUrl("https://example.com/news");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("https://example.com/news"), intent.getData());
	}

	@Test
	public void progressDialogShowsAndCancels() throws Exception {
		// On the test's main thread the dialog shows at once, with the title and message given.
		tools.ShowProgressDialog("Update", "Downloading");
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Update", shadowOf(dialog).getTitle().toString());
		assertEquals("Downloading", shadowOf(dialog).getMessage().toString());
		tools.CancleProgressDialog();
		assertFalse(dialog.isShowing());

		// The second round runs on another thread, as a Unity script thread would. The main looper
		// is idled after join so anything posted to it has run before checking. The result is a
		// new dialog that ended closed.
		Thread unity = new Thread(() -> {
			tools.ShowProgressDialog("Update", "Downloading");
			tools.CancleProgressDialog();
		});
		unity.start();
		unity.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(dialog, ShadowDialog.getLatestDialog());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void storageGivesPathAndFreeBytesWhenMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String path = Environment.getExternalStorageDirectory().getPath();
		// Registers 2,000,000 total blocks with 1,000,000 free and 1,000,000 available; at the
		// 4096-byte block size ShadowStatFs reports, 1,000,000 × 4096 = 4,096,000,000 bytes.
		ShadowStatFs.registerStats(path, 2000000, 1000000, 1000000);
		assertEquals(path, tools.GetSDCardPath());
		assertEquals(4096000000L, tools.GetInstallAssetsSDCardSize());

		// Once storage is not mounted, the path is empty and the size is zero.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertEquals("", tools.GetSDCardPath());
		assertEquals(0, tools.GetInstallAssetsSDCardSize());
	}

	@Test
	public void bundleComesFromTheManifest() {
		// The values come from the package info of the app under test.
		assertEquals("com.ralraro.game", tools.GetBundleId());
		assertEquals(7, tools.GetBundleVersionCode());
		assertEquals("1.2.3", tools.GetBundleVersion());
	}

	@Test
	public void batteryLevelIsLevelOverScale() {
		// Before any battery broadcast exists the level is -1.
		assertEquals(-1f, tools.GetBatteryLevel(), 0);
		// Sent sticky so a later query still finds it; level 45 over scale 100 gives 0.45.
		activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
		assertEquals(0.45f, tools.GetBatteryLevel(), 1e-6);
	}
}
