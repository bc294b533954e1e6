/*
 * Maps the local copy directory tree onto remote FTP paths under a per-device folder.
 * GetListRecursive walks the local tree depth-first. GenerateDirsToFTP uses it to list every
 * remote directory that must exist, parents before children, and GenerateFilesToFTP uses it to
 * list every local file to send. GetFTPLocation turns one local file into its remote path.
 */
package com.symbol.rxlogger.pushpullclientplugin;

import android.os.Build;

import java.io.File;
import java.util.ArrayList;

public class PushPullClientFiles {

	// Private Data Members
	private PushPullClientConfig ppcc = null;
	/**
	 * Static, so every instance shares one value and the most recent constructor call sets it.
	 */
	private static String PPC_FTP_ROOT_UID;
	
	public PushPullClientFiles(PushPullClientConfig ppccReceived) {
		ppcc = ppccReceived;
		
		// unique identifier used as the base directory on the ftp server
		String build = Build.ID.substring(Build.ID.length() - 6);
		// Build.ID must have at least six characters, or substring throws.
		PPC_FTP_ROOT_UID = Build.MODEL + "_" + build + "_" + Build.SERIAL;
	}
	
	/**
	 * Returns absolute paths in pre-order, with each directory before its contents; it always
	 * recurses into subdirectories, even when only files are listed.
	 */
	public ArrayList<String> GetListRecursive(String strDir, boolean bListOfFiles) {
		ArrayList<String> lstDirs = new ArrayList<String>();

		File f = new File(strDir);
		File[] pathToFile = f.listFiles();
		
		// listFiles gives null for a missing path, a non-directory or an unreadable one, which
		// yields an empty list.
		if(pathToFile != null) {
			for (File eachFile : pathToFile) {
				if (bListOfFiles) {
					if (eachFile.isFile()) 
						lstDirs.add(eachFile.getAbsolutePath());
				} else {
					if (eachFile.isDirectory()) 
				  		lstDirs.add(eachFile.getAbsolutePath());
				}
			
				if (eachFile.isDirectory())
					lstDirs.addAll(GetListRecursive(eachFile.getAbsolutePath(), bListOfFiles));
				
			} 
			
		}
		return lstDirs; 
	}	
	
    public ArrayList<String> GenerateDirsToFTP() {
		ArrayList<String> lstCurrentToUploadDirs = new ArrayList<String>();
		
		// Needs getCopyDir to end with "/": for "/sdcard/logs/" the search starts at index 11,
		// finds the slash at 7, and the substring 8..12 gives "logs".
		int lastDirIndex = ppcc.getCopyDir().lastIndexOf("/", ppcc.getCopyDir().length() - 2);
		String lastPushDir = ppcc.getCopyDir().substring(lastDirIndex + 1, ppcc.getCopyDir().length() - 1);
	
		String ftpPushRoot = ppcc.getRemotePushDir();
		// For "/push/dev/" the split gives "", "push" and "dev"; empty parts are skipped, adding
		// "/push/" then "/push/dev/".
		String [] ftpPushRootFolders = ftpPushRoot.split(File.separator);
		String folder = "";
		for(int i=0; i < ftpPushRootFolders.length; i++) {
			String currentFolder = ftpPushRootFolders[i]; 
			if(currentFolder.length() != 0) {
				 folder = folder.concat(File.separator).concat(currentFolder);
				 lstCurrentToUploadDirs.add(folder.concat(File.separator));
			}
		}
		// The remote push dir is concatenated directly with the device id, so it is expected to
		// end with a separator.
		lstCurrentToUploadDirs.add(ftpPushRoot + PPC_FTP_ROOT_UID + File.separator);
		lstCurrentToUploadDirs.add(ftpPushRoot + PPC_FTP_ROOT_UID + File.separator + lastPushDir + File.separator);
		
		ArrayList<String> lstPushFullSetDirs = GetListRecursive(ppcc.getCopyDir(), false);

		for (String strSubDir : lstPushFullSetDirs) {
			int lastIndexPushDir = ppcc.getCopyDir().length();
			// Removing the copy-dir prefix (trailing slash included) turns "/sdcard/logs/a/b" into
			// "a/b/", giving root + id + "/logs/a/b/".
			String newSubDir = strSubDir.substring(lastIndexPushDir, strSubDir.length()); 
			if(!newSubDir.endsWith(File.separator)) newSubDir = newSubDir.concat(File.separator);
			lstCurrentToUploadDirs.add(ftpPushRoot + PPC_FTP_ROOT_UID + File.separator + lastPushDir + File.separator + newSubDir);
		}
		return (lstCurrentToUploadDirs);
	}

    public ArrayList<String> GenerateFilesToFTP() {
		ArrayList<String> lstCurrentFiles = GetListRecursive(ppcc.getCopyDir(), true);
	
		return (lstCurrentFiles);
	}

    public String GetFTPLocation(String filePath) {
		String strRet = null;
		File f = new File(filePath);
		
		// Returns null for a path that does not exist.
		if (f.exists()) {
			String strAbsPath = f.getAbsolutePath();
			int indexPushDir = ppcc.getCopyDir().length();
			// For "/sdcard/logs/a/x.txt" this leaves "a/x.txt", so the result is root + id +
			// "/logs/a/x.txt".
			String strRemovePushDir = strAbsPath.substring(indexPushDir, strAbsPath.length());  
			int lastDirIndex = ppcc.getCopyDir().lastIndexOf("/", ppcc.getCopyDir().length() - 2);
			String lastPushDir = ppcc.getCopyDir().substring(lastDirIndex + 1, ppcc.getCopyDir().length() - 1);
			strRet = ppcc.getRemotePushDir() + PPC_FTP_ROOT_UID + File.separator + lastPushDir + File.separator + strRemovePushDir;
			
		}
		return (strRet);
	}

}
