/*
 * Bridges a Unity game to Android: it checks for bundled assets and copies them out to storage,
 * opens install and browser intents, shows a blocking spinner, and reports storage, version and
 * battery details. Most calls go through mActivity, which Init sets from
 * UnityPlayer.currentActivity and several other methods fill lazily when it is still null. Bulk
 * copies run in steps. BeginCopyDataFiles fills mCopyFiles with asset paths. The caller then
 * copies them one at a time, either with CopyAFile(outPath) or by index through
 * GetNeedCopyFileName and CopyAFile(strFile, outPath). EndCopyDataFile resets the list and the
 * cursor.
 */
package com.ralraro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AndroidTools {
	/**
	 * Activity whose assets, package manager and intents are used here; it stays null until Init
	 * or a lazy fill runs, and methods without that fill need one of those first.
	 */
	private Activity mActivity;
	
	/**
	 * Returns false and leaves mActivity null when Unity has no current activity yet.
	 */
	public boolean Init(){
		mActivity = UnityPlayer.currentActivity;
		if (mActivity == null){
			Log.d("Unity", "mActivity == null");
			return false;
		}
		return true;
	}
	
	/**
	 * Free bytes are the available block count times the block size: 1000 blocks of 4096 bytes
	 * give 4,096,000. The multiply is done in long, so large volumes do not overflow int.
	 */
	private long GetSDFreeSize(String sdcardPath) {
		long blockSize;
		long availCount;
		StatFs sf = new StatFs(sdcardPath);
		blockSize = sf.getBlockSize();
		availCount = sf.getAvailableBlocks();
		return availCount * blockSize;
	}
	
	// functions to extract data files from bin in android
	
	public boolean DataExist(String path){
		// A folder counts as present only when listing it returns at least one name; an empty
		// listing or a failed listing both give false.
		Log.d("Unity", "check data"+path);
		boolean exist = false;
		try {
			exist = mActivity.getResources().getAssets().list(path).length != 0;
		} catch (IOException e) {
			e.printStackTrace();
			exist = false;
		}
		return exist;
	}
	
	/**
	 * A name counts only if it opens as a stream; GetDataFiles relies on this to tell files, which
	 * it adds, from names it walks into.
	 */
	public boolean FileExistEx(String filename) {
		try {
			// AssetManager.open throws an IOException if the file cannot
			// be found in the apk
			InputStream bis = mActivity.getResources().getAssets().open(filename);
			bis.close();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * True when the folder that holds the name (the assets root for a name with no '/') lists the
	 * name's last part.
	 */
	public boolean FileExist(String filename) {
		try
		{
			// For "data/sub/a.bin" slash is 8, so "data/sub" is listed and compared with "a.bin";
			// with no slash it is -1, the root "" is listed, and substring(0) is the whole name.
			int slash = filename.lastIndexOf('/');
			String[] files = mActivity.getResources().getAssets().list(slash < 0 ? "" : filename.substring(0, slash));
			if (files == null) return false;
			for (int i = 0; i < files.length; i++)
			{
	            if (files[i] != null && files[i].equals(filename.substring(slash + 1)))
	            	return true;
			}
		}
		catch (IOException e) {
			return false;
		}
		return false;
	}
	
	public int CopyAFile(String outPath)
	{
		// The output is outPath joined directly to the asset path, so outPath should end with "/":
		// "/sdcard/x/" and "data/a.bin" give "/sdcard/x/data/a.bin". Parent folders are not
		// created here, and get throws once the cursor passes the end of mCopyFiles, so stop after
		// as many calls as BeginCopyDataFiles returned.
		CopyFile(mCopyFiles.get(mCurrCopy), outPath+mCopyFiles.get(mCurrCopy));
		mCurrCopy++;
		
		// Returns 1 whether or not CopyFile succeeded, since CopyFile only logs its failures.
		return 1;
	}
	
	private void CopyFile(String strFile, String outPath)
	{
		// Both streams close even when a read or write throws; any exception, such as a missing
		// asset or an unwritable path, is logged and swallowed, leaving an absent or partial
		// output file.
		try (InputStream bis = mActivity.getResources().getAssets().open(strFile);
				FileOutputStream ous = new FileOutputStream(outPath)) {
			int       length;
			// Reads in 1 MiB chunks until read returns -1 at end of stream.
			byte    []buffer = new byte[1024*1024];
			
			while( (length = bis.read(buffer)) > 0) {
				ous.write(buffer,0,length);
			}
			
		}catch(Exception e) {  
			Log.d("Unity",e.toString());
		} 
	}
	
	/**
	 * Resets the state read by CopyAFile(outPath) and GetNeedCopyFileName, so the next
	 * BeginCopyDataFiles starts from nothing.
	 */
	public void EndCopyDataFile()
	{
		mCopyFiles.clear();
		mCopyFolders.clear();
		mCurrCopy = 0;		
	}
	
	public void InstallApk(String path)
	{
		Intent intent = new Intent();  
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)) ,"application/vnd.android.package-archive");  
		mActivity.startActivity(intent); 
	}
	
	/**
	 * Dialog shared by ShowProgressDialog and CancleProgressDialog; it is only read and written
	 * inside runnables posted with runOnUiThread.
	 */
	ProgressDialog mProgressDialog = null;
	public void ShowProgressDialog(final String title, final String message){
		if(mActivity != null){
			// Creating and showing the dialog must happen on the UI thread, so the work is posted
			// and this call returns before the dialog appears. A second show before a cancel
			// replaces the reference, and after that only the newer dialog can be cancelled.
			mActivity.runOnUiThread(new Runnable() {      
				@Override      
				public void run() {          
					mProgressDialog = new ProgressDialog(UnityPlayer.currentActivity);  
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgressDialog.setTitle(title);
					mProgressDialog.setMessage(message);
					mProgressDialog.setIndeterminate(false);
		            // Back and outside touches cannot dismiss it, so only CancleProgressDialog
		            // removes it.
		            mProgressDialog.setCancelable(false);
		            mProgressDialog.setCanceledOnTouchOutside(false);
		            mProgressDialog.show();
				}
			});
		}
	}
	
	/**
	 * Runs on the UI thread after any ShowProgressDialog posted before it, so it cancels that dialog.
	 */
	public void CancleProgressDialog() {
		if(mActivity != null){
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mProgressDialog != null) {
						mProgressDialog.cancel();
						mProgressDialog = null;
					}
				}
			});
		}
	}
	
	/**
	 * Names containing "." are copied as files and all others are walked as folders. An empty path
	 * means the assets root, which takes no leading "/".
	 */
	public void CopyAssets(String path, String OutPath) 
	{ 
		if (mActivity == null)
		{
			mActivity = UnityPlayer.currentActivity;
		}
		String[] fileNames;
		try { 
			// If the listing throws, the call returns with nothing copied; a folder that lists as
			// empty still gets its output folder created below.
			fileNames = mActivity.getResources().getAssets().list(path);
		} catch (IOException e){
			return;
		}
		File outFolder = new File(OutPath);
		// mkdirs creates every missing parent, so OutPath may be several levels deep.
		if (!outFolder.exists()) outFolder.mkdirs();

		for (int i = 0; i < fileNames.length; i++) { 
			// Each entry has its own try, so an I/O error on one asset is printed and the loop
			// moves on to the rest.
			try {
				String fileName = fileNames[i];
				if (fileName.contains(".")) {
					File outFile = new File(outFolder, fileName);
					if(outFile.exists()) outFile.delete();

					InputStream is;
					if (path.length() != 0) {
						is = mActivity.getResources().getAssets().open(path + "/" + fileName);
					}
					else {    // assets 侄目录
						is = mActivity.getResources().getAssets().open(fileName);
					}
					// The try (is; ...) form closes the input stream that is already open together
					// with the output, even when a read or write throws.
					try (is; OutputStream out = new FileOutputStream(outFile)) {
						// Copies 63 bytes per read, so a 1000-byte file takes 16 reads that return
						// data.
						byte[] b = new byte[63];
						int cnt = 0;
						while ((cnt = is.read(b)) > 0) {
							out.write(b, 0, cnt);
						}
					}
				} else {
					// At the root the child output is OutPath + name + "/", while deeper levels
					// also add "/" before the name. OutPath "/x/" and folder "a/b" therefore give
					// "/x/a//b/", which java.io.File normalizes to "/x/a/b".
					if (path.length() == 0)
						CopyAssets(fileName, OutPath + fileName + "/");
					else
						CopyAssets(path + "/" + fileName, OutPath + "/" + fileName + "/");
				}
			} 
			catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		} 
	} 
///////////////
	
	// 一些辅助类方法

	public long GetInstallAssetsSDCardSize() {
		// Returns 0 unless external storage is mounted read-write, since MEDIA_MOUNTED excludes
		// the read-only state; otherwise it returns the free bytes at the storage root.
		String sStatus = Environment.getExternalStorageState();
		if (!sStatus.equals(Environment.MEDIA_MOUNTED)) {
			return 0;
		}
		return GetSDFreeSize(Environment.getExternalStorageDirectory().getPath());
	}

	public void OpenUrl(String url) {
		// Uses UnityPlayer.currentActivity directly, not mActivity; if no app can view the URI,
		// startActivity throws ActivityNotFoundException to the caller.
		Uri uri = Uri.parse(url);  
		Intent  intent = new Intent(Intent.ACTION_VIEW, uri);  
		UnityPlayer.currentActivity.startActivity(intent);  
	}
	
	public String GetBundleId() {
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		return mActivity.getPackageName();
	}
	
	public int GetBundleVersionCode() {
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		
		// Stays 0 when the package lookup fails; this is the integer build number, while
		// GetBundleVersion gives the display string.
		int versionCode = 0;
		
		try {
			PackageInfo packageInfo = mActivity.getPackageManager()
					.getPackageInfo(mActivity.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return versionCode;
	}
	
	
	public String GetBundleVersion() {
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		// Returns "" when the lookup fails, and null if the package declares no version name.
		String versionName = "";
		try {
			PackageInfo packageInfo = mActivity.getPackageManager()
					.getPackageInfo(mActivity.getPackageName(), 0);
			versionName = packageInfo.versionName;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	public String GetSDCardPath() {
		String sStatus = Environment.getExternalStorageState();
		// Returns "" rather than null when storage is not mounted.
		if (!sStatus.equals(Environment.MEDIA_MOUNTED)) {
			return "";
		}
		return Environment.getExternalStorageDirectory().getPath();
	}
	
	public void InstallApp(String filepath)
	{
		if (mActivity == null)
			mActivity = UnityPlayer.currentActivity;
		// Same install intent as InstallApk, but without FLAG_ACTIVITY_NEW_TASK, so it starts from
		// the activity's own task.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(filepath)),"application/vnd.android.package-archive");
		mActivity.startActivity(intent);
	}
	
	String[] errorInfoStrings = {"","1","2","3","4",}; 
	String errorString; 

	StringBuffer strBuffer = new StringBuffer(100); 
	
	String mTitleInfo; 
	String mMessageInfo; 
	String mPositiveButton;
	
	public float GetBatteryLevel(){
		try{
			if (mActivity == null)
				mActivity = UnityPlayer.currentActivity; 
			IntentFilter filter = new IntentFilter();  
	        filter.addAction(Intent.ACTION_BATTERY_CHANGED);  
	        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns
	        // its last intent at once and keeps no listener.
	        Intent batteryInfoIntent = mActivity.registerReceiver(null, filter);  
	        
	        if (batteryInfoIntent != null) {
	        	int level = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);  
	        	int scale = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);  
	        	
	        	// Level over scale gives a fraction: 45 of 100 gives 0.45. A level or scale of 0
	        	// or absent, a null intent, or any exception all lead to -1, so a fully drained
	        	// battery also reads -1.
	        	if (level > 0 && scale > 0)
	        		return (float) level / scale;
	        }
		}
		catch (Exception e) {
			Log.d("Unity",e.toString());
		} 
		return -1.0F;
	}
		
	// end 功能代码	
	
	// 临时需要拷贝文件
	List<String> mCopyFiles = new ArrayList<String>(128);
	List<String> mCopyFolders = new ArrayList<String>(128);
	/**
	 * Index into mCopyFiles of the next file CopyAFile(outPath) copies.
	 */
	int mCurrCopy = 0;
	
	/**
	 * Clears the list and starts the cursor at its first file.
	 */
	public int BeginCopyDataFiles(String path)
	{
		mCopyFiles.clear();
		mCurrCopy = 0;
		// The list was just cleared, so the returned count equals mCopyFiles.size().
		return GetDataFiles(path);

	}
	
	/**
	 * Appends every asset file under path to mCopyFiles, depth first, and returns how many it
	 * added. For example, "data" holding a.bin and sub/b.bin adds "data/a.bin" and
	 * "data/sub/b.bin" and returns 2. A path that lists as empty is added as itself.
	 */
	public int GetDataFiles(String path)
	{
		int aSize = 0;
		String[] fileNames;
		if (mActivity == null)
			mActivity = UnityPlayer.currentActivity;
		
		try {
			fileNames = mActivity.getResources().getAssets().list(path);
		} catch (IOException e){
			Log.d("Unity","search error..." + e.toString());
			return 0;
		}
		
		if (fileNames.length > 0){
			for (int i = 0; i < fileNames.length; i++) { 
				String fileName = fileNames[i];
				if (path.length() > 0) {
					// A child that opens as a stream is added as a file; any other child is
					// treated as a folder and walked, and its count is added.
					if (FileExistEx(path + "/" + fileName)) {
						mCopyFiles.add(path + "/" + fileName);
						aSize++;
					}else{
						aSize += GetDataFiles(path + "/" + fileName);
					}

				} else {    // assets 侄目录
						
					if (FileExistEx(fileName)) {
						mCopyFiles.add(fileName);
						aSize++;
					}else{
						aSize += GetDataFiles(fileName);
					}
						
						
				}
			}	
		}
		else
		{
			mCopyFiles.add(path);
			aSize++;
		}
		
		return aSize;
	}
	
	public String[] GetFolderFiles(String path)
	{
		String[] fileNames = null;
		if (mActivity == null)
			mActivity = UnityPlayer.currentActivity;
		
		try {
			fileNames = mActivity.getResources().getAssets().list(path);
		} catch (IOException e){
			// Returns bare child names without the path prefix, or null when listing throws.
			return null;
		}
		return fileNames;
	}
	
	public String GetNeedCopyFileName(int Idx)
	{
		// An index past the end gives "" instead of throwing, so a loop over indices can stop at
		// an empty name; a negative Idx still reaches get and throws.
		if (mCopyFiles.size() <= Idx) return "";
		
		return mCopyFiles.get(Idx);
	}
	
	public void CopyAFile(String strFile, String outPath)
	{
		if (mActivity == null) {
			mActivity = UnityPlayer.currentActivity;
		}
		try {
			// Unlike the cursor version, this deletes any old output and creates missing parent
			// folders first, so outPath may point into folders that do not exist yet.
			File outFile = new File(outPath);
			if (outFile.exists()) outFile.delete();
			File parFile = outFile.getParentFile();
			
			if (!parFile.exists()) {
				parFile.mkdirs();
			}
			
			// An IOException such as a missing asset is logged and the call returns normally; the
			// old file is already deleted by then, so no output or only part of one is left.
			try (InputStream is = mActivity.getResources().getAssets().open(strFile);
					OutputStream out = new FileOutputStream(outFile)) {
				byte[] b = new byte[63];
				int cnt = 0;
				while ((cnt = is.read(b)) > 0) {
					out.write(b, 0, cnt);
				}
			}
			
		} catch (IOException e){
			Log.d("Unity",e.toString());
		}
	}
}
