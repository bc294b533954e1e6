/*
 * Chooses a storage root directory and formats packed IPv4 addresses. getStoragePath chooses by
 * SDK level, product string and a build.prop property between the platform external storage
 * directory and getExternalLocation, which trims per-volume app directories back to their volume
 * root.
 */
package com.symbol.rxlogger.main;

import android.os.Build;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class Utility {
	public final static String TAG = "RxLoggerUtility";
	public final static String CONFIG_FILENAME = "config.xml";

	public static File getStoragePath(){
		return Utility.getStorageLocation();
	}
	
	private static File getStorageLocation() {
		File out = null;

		// Below KitKat, and on products matching the tested substring unless isProductOsx finds
		// its property, the platform external storage directory is used; otherwise
		// getExternalLocation decides.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			out = Environment.getExternalStorageDirectory();
		} else if (!Build.PRODUCT.contains("TC70")) {
			out = getExternalLocation();
		} else if (isProductOsx()) {
			out = getExternalLocation();
		} else {
			out = Environment.getExternalStorageDirectory();
		}

		return out;
	}

	private static File getExternalLocation() {
		String compString0 = "sdcard0";
		String compString1 = "sdcard1";
		File path0 = new File("/storage/sdcard0");
		File path1 = null;

		File f[] = RxLoggerApplication.getContext().getExternalFilesDirs(null);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			for (File file : f) {
				if (file != null) {
					if (file.getPath().contains(compString0)) {
						path0 = new File(
								trimStorageLocation(file.getPath()));
					}
					else if (file.getPath().contains(compString1)) {
						path1 = new File(
								trimStorageLocation(file.getPath()));
					}
				}
			}

			// A secondary-volume match wins; otherwise the primary match or the fixed sdcard0 path
			// is returned.
			return (path1 != null) ? path1 : path0;
		}

		else {
			// From Marshmallow on, only the volume count matters: more than one selects sdcard1.
			return (f.length > 1) ? new File("/storage/sdcard1")
					: new File("/storage/sdcard0");
		}
	}

	private static boolean isProductOsx() {
		try {
			String line = null;
			String osxString = "ro.symbol.osx.version";

			/* open build.prop to match the property */
			BufferedReader br = new BufferedReader(new FileReader(
					"/system/build.prop"));

			// Any line containing the property name counts; a missing or unreadable file yields
			// false.
			while ((line = br.readLine()) != null) {

				/* if the property is present, it is a OSX phone */
				if (line.contains(osxString))
					return true;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	private static String trimStorageLocation(String locString) {
		String sArr[] = locString.split("/");
		int len = sArr.length;
		String sep = "/";

		StringBuilder sbBuilder = new StringBuilder();

		// Drops the last four segments: "/storage/sdcard1/Android/data/pkg/files" keeps "",
		// "storage" and "sdcard1", giving "/storage/sdcard1". Inputs need more than four segments,
		// or the substring call throws.
		for (int i = 0; i < len - 4; i++) {
			sbBuilder.append(sArr[i]);
			sbBuilder.append(sep);
		}

		return sbBuilder
				.substring(0, sbBuilder.length() - sep.length());

	}

	public static String hexToIP(int hex){
		StringBuilder sb = new StringBuilder();
		sb.append((hex>>24)&0xFF).append(".");
		sb.append((hex>>16)&0xFF).append(".");
		sb.append((hex>>8)&0xFF).append(".");
		sb.append(hex&0xFF);

		return sb.toString();
	}

}
