package com.symbol.rxlogger.ui.snapshot;

import java.io.File;
import java.io.Serializable;

/**
 * The SnapshotItem class represents one path in the
 * Snapshot Preferences list. For now it is reasonable
 * to create a list where one entry is the "Dynamic
 * Data" and the remaining are static data paths.
 *
 */
public class SnapshotItem implements Serializable {

	private static final long serialVersionUID = 0L;
	
	/**
	 * These defaults describe the dynamic entry. A null File keeps them.
	 */
	boolean mDynamic = true;
	String mSnapshotPath = "";
	
	SnapshotItem(File snapshotPath) {
		
		if (snapshotPath != null) {
			mDynamic = false;
			mSnapshotPath = snapshotPath.getAbsolutePath();
		}
	}

	/**
	 * A String path stays dynamic only when it names an existing directory. Files and missing
	 * paths are static.
	 */
	public SnapshotItem(String path) {
		this.mSnapshotPath = path;

		File snap = new File(path);
		if (!snap.isDirectory()) {
			mDynamic = false;
		}
	}
	
	public SnapshotItem(File snapshotPath, boolean dynamic) {
		this(snapshotPath);
		mDynamic = dynamic;
	}
	
	public SnapshotItem(String path, boolean dynamic) {
		this(path);
		mDynamic = dynamic;
	}
	
	public String getPath() {
		return mSnapshotPath;
	}
	
	public boolean isDynamic() {
		return mDynamic;
	}
	
	@Override
	public String toString() {
		// For example, "/a/b/snap.txt" is shown as "snap.txt".
		return (mDynamic ? "View Current" : (new File(mSnapshotPath).getName()));
	}
}
