package com.symbol.rxlogger.ui.utils;

import android.os.FileObserver;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * FileTailer watches the tail end of a file and calls a follower for each new line since the last read. If no follower is given, new lines are
 * only logged.
 * */

public class FileTailer implements IFileFollower {
	String mPath;

	long mMark; // file offset read up to
	private static final String TAG = "FileTailer";
	IFileFollower mFollower; // receives new lines
	Tailer mObserver;
	/* watch for modification or move of the file */
	static final int TAILER_MASK = FileObserver.MODIFY | FileObserver.MOVE_SELF;
	boolean mTailing;
	Object mObserverSync;

	public boolean isTailing() {
		return mTailing;
	}

	public FileTailer(String path, boolean from_beginning, IFileFollower notifiee) {
		mPath = path;
		File f = new File(path);
		// Unless from_beginning is set, the mark starts at the current file length, so only text
		// appended after construction is reported.
		mMark = from_beginning ? 0 : f.length();
		// With no follower given, this instance follows itself and new lines are only logged by
		// onNewLine below.
		mFollower = (notifiee != null) ? notifiee : this;
		mObserverSync = new Object();
		mTailing = false;
		mObserver = new Tailer(mPath, TAILER_MASK);
	}

	public FileTailer(String path, IFileFollower notifiee) {
		this(path, false, notifiee);
	}

	public void resetObserver(String new_path) {
		synchronized (mObserverSync) {
			mPath = new_path;
			resetObserver();
		}
	}

	void resetObserver() {
		Log.i(TAG, "Resetting Tailer:" + mPath + " Tailing:" + mTailing + " obvr:" + mObserver);
		synchronized (mObserverSync) {
			// Captured before stopTailing clears mTailing, so watching resumes only if it was
			// active.
			boolean was_tailing = mTailing;
			stopTailing();
			File f = new File(mPath);
			if (!f.exists()) {
				long t0 = SystemClock.uptimeMillis();
				// Waits up to five sleeps of 10, 20, 30, 40 and 50 ms, 150 ms in all, for the file
				// to reappear.
				for (int i = 1; i < 6 && !f.exists(); i++) {
					try {
						Thread.sleep(10 * i);
					} catch (InterruptedException ignore) {
					}
				}
				long delta = SystemClock.uptimeMillis() - t0;
				Log.d(TAG, delta + "ms for new file.");
				if (!f.exists()) {
					Log.w(TAG, "Still does not exist.");
					waitForNew();
					return;
				}
			}
			// The new Tailer watches the current mPath, and the zero mark makes the new file read
			// from its start.
			mObserver = new Tailer(mPath, TAILER_MASK);
			mMark = 0;
			if (was_tailing) {
				Log.i(TAG, "Was tailing, read new file up to end.");
				asyncNotifyNewLines();
				startTailing();
			}
		}
	}

	/** Reads new lines on a background thread. */
	void asyncNotifyNewLines() {
		Log.i(TAG, "Create new thread fr:" + Thread.currentThread().getId());

		new Thread(new Runnable() {
			public void run() {
				Log.i(TAG, "Reading new lines fr:" + Thread.currentThread().getId());
				notifyNewLines();
			}
		}).start();
	}

	void waitForNew() {
		Log.e(TAG, "TODO: Watch path for new/create:" + mPath);
	}

	/** @param prime_for_current if true, pending lines are read on a background thread before watching starts. */
	public void startTailing(boolean prime_for_current) {
		if (prime_for_current) {
			asyncNotifyNewLines();
		}
		synchronized (mObserverSync) {
			mTailing = true;
			if (mObserver != null) {
				mObserver.startWatching();
			}
		}
	}

	public void startTailing() {
		startTailing(false);
	}

	public void stopTailing() {
		synchronized (mObserverSync) {
			mTailing = false;
			if (mObserver != null) {
				mObserver.stopWatching();
			}
		}
	}

	/** Reads the file from the last mark and passes each new line to the follower. */
	synchronized void notifyNewLines() {
		FileInputStream fin = null;
		BufferedReader reader = null;
		try {
			fin = new FileInputStream(mPath);
			File f = new File(mPath);
			long delta = f.length() - mMark;
			// A file shorter than the mark was replaced, so it is read again from offset 0. For
			// example, mark 500 and length 200 give delta -300, and all 200 bytes are read.
			if (delta < 0) {
				mMark = 0; // beware size < mMark
				delta = f.length();
			}
			else
				fin.skip(mMark);
			if (delta != 0) {
				// The whole gap is buffered at once; a gap too large for memory ends in the
				// OutOfMemoryError handler below.
				byte[] buf = new byte[(int) delta];
				int did = 0;
				try {
					// A single read may return fewer bytes; the mark advances only by what was
					// read, and stays put if the read throws.
					did = fin.read(buf, 0, buf.length);
				} catch (IOException e1) {
					// ignore, it will continue
					e1.printStackTrace();
				} finally {
					closeStream(fin);
					fin = null;
				}
				mMark += did;
				Log.d(TAG, "Read:" + did + " new Mark:" + mMark);
				if (did > 0) {
					ByteArrayInputStream bin = new ByteArrayInputStream(buf, 0, did);
					// Uses the platform default charset. A line split across two reads reaches the
					// follower as two pieces.
					reader = new BufferedReader(new InputStreamReader(bin));
					String line;
					while ((line = reader.readLine()) != null) {
						mFollower.onNewLine(line);
					}
				}
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "File not found:" + e.getMessage());
		} catch (IOException ioe) {
			Log.e(TAG, "IO Exc reading new lines:" + ioe.getMessage());
		} catch (OutOfMemoryError memory_full) {
			Log.e(TAG, "OutOfMemoryError :" + memory_full.getMessage());
		} finally {
			closeStream(fin);
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ioex) {
					Log.e(TAG, "Closing reader:" + ioex.getMessage());
				}
			}
		}
	}

	void closeStream(InputStream sin) {
		if (sin != null) {
			try {
				sin.close();
			} catch (IOException ioex) {
				Log.e(TAG, "Closing InputStream");
			}
		}
	}

	public void onEvent(int event, String path) {
		switch (event) {
		case FileObserver.MOVE_SELF:
			// After a move, the path is watched again and the next file is read from its start.
			mMark = 0;
			resetObserver();
			break;

		case FileObserver.MODIFY:
			notifyNewLines();
			break;

		default:
			Log.w(TAG, "Unexpected event:" + event);
		}
	}

	class Tailer extends FileObserver {
		public Tailer(String path, int mask) {
			super(path, mask);
		}

		public void onEvent(int event, String path) {
			FileTailer.this.onEvent(event, path);
		}
	}

	@Override
	public void onNewLine(String nl) {
		Log.w(TAG, "follower not set. New line:" + nl);
	}

}
