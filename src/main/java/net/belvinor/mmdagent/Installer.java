/*
 * Unpacks the app's bundled assets into internal storage and records in private preferences which
 * app version did so. Callers can compare versionCode with installedVersionCode to decide whether
 * to install. copy walks each asset folder recursively and streams each file in 8 KB pieces.
 */
package net.belvinor.mmdagent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

class Installer {
	private final static String PREFERENCES = "installer";
	private final static String INSTALLED_VERSION_CODE = "installedVersionCode";

	private Context mContext;


	Installer(Context c) {
		mContext = c;
	}


	int versionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Installer", "", e);
			// Zero is also the default for installedVersionCode, so a failed lookup matches a
			// state where nothing is installed.
			return 0;
		}
	}


	int installedVersionCode() {
		return preferences().getInt(INSTALLED_VERSION_CODE, 0);
	}


	/**
	 * Copies the app's assets into getFilesDir(). The version is recorded only when every file was
	 * copied, so a failed install is tried again on the next start.
	 */
	void install() {
		AssetManager assets = mContext.getAssets();

		try {
			// The asset root also lists the framework's own folders; those are left out.
			List<String> system = Arrays.asList(Resources.getSystem().getAssets().list(""));
			for(String name : assets.list("")) {
				if(!system.contains(name))
					copy(assets, name, new File(mContext.getFilesDir(), name));
			}
			// commit writes the preference before returning, so a start right after this sees the
			// new version.
			preferences().edit().putInt(INSTALLED_VERSION_CODE, versionCode()).commit();
		} catch (IOException e) {
			Log.e("Installer", "install", e);
		}
	}


	//ファイルまたはフォルダを再帰的にコピー
	private void copy(AssetManager assets, String path, File dest) throws IOException {
		String[] names = assets.list(path);

		// A file lists no entries, so a non-empty list means a folder to recurse into. mkdirs runs
		// first so that its children have a place to go.
		if(names.length > 0) {
			dest.mkdirs();
			for(String name : names)
				copy(assets, path + "/" + name, new File(dest, name));
			return;
		}

		InputStream in = assets.open(path);
		OutputStream out = new FileOutputStream(dest);
		try {
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream, which ends the loop.
			for(int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
		} finally {
			out.close();
			in.close();
		}
	}


	private SharedPreferences preferences() {
		return mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
