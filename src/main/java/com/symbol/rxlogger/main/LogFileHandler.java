package com.symbol.rxlogger.main;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Handles writing to log files on the SDCARD. Takes care of rotating files when
 * they get to a size limit
 */
public class LogFileHandler {
	public static final String TAG = "LogFileHandler";
	public static final int DEFAULT_COUNT = 2;
	public static final int DEFAULT_MAX_SIZE = 512; // in kilobytes

	/**
	 * number of files to keep
	 */
	private int mCount = DEFAULT_COUNT;

	/**
	 * number of bytes each log file will have
	 */
	private int mLimit = DEFAULT_MAX_SIZE * 1024;

	private String mHeaders = null;

	/**
	 * base name that will be used to create actual files
	 */
	private String mBaseFileName = "";

	/**
	 * extension to append to file name
	 */
	private String mExtension = null;

	/**
	 * Streams to manage the current output file
	 */
	private MeasuredStream mOutputStream;
	private OutputStreamWriter mWriter;

	/**
	 * Contructor
	 * 
	 * @param filename
	 *            Base name of output file. Example: <code>/sdcard/messages/</code>
	 * @param headers
	 *            Header line written to empty files, or null
	 * @param extension
	 *            File extension. Example: <code>.csv</code>
	 * @param numFiles
	 *            Number of files to append. Example: <code>5</code>
	 * @param fileSize
	 *            Size of file in kilobytes. Example: <code>512</code>
	 */
	public LogFileHandler(String filename, String headers, String extension, int numFiles, int fileSize)
	{
		super();
		mBaseFileName = filename;
		mHeaders = headers;
		mExtension = extension != null ? extension : ".csv";
		mCount = numFiles;
		// Size is given in kilobytes and stored in bytes, so 512 becomes 524288. A negative result
		// is clamped to 0 in openFiles, and 0 turns off rotation after writes.
		mLimit = fileSize * 1024;
		openFiles();
	}

	public LogFileHandler() {
		this("", null, null, DEFAULT_COUNT, DEFAULT_MAX_SIZE);
	}

	/**
	 * Contructor for standard parameters
	 * 
	 * @param filename
	 *            Base name of output file. Example: <code>/sdcard/messages/</code>
	 * @param headers
	 *            Header line written to empty files, or null
	 * @param extension
	 *            File extension. Example: <code>.csv</code>
	 */
	public LogFileHandler(String filename, String headers, String extension)
	{
		this(filename, headers, extension, DEFAULT_COUNT, DEFAULT_MAX_SIZE);
	}

	private void open(File fname) throws IOException
	{
		// The existing length seeds the byte count, so appending to a file that already has data
		// still rotates at the same limit.
		int len = (int) fname.length();
		Log.d(TAG, "Opening " + fname + ", current size: " + len);
		// create parent directories as necessary
		fname.getAbsoluteFile().getParentFile().mkdirs();
		// create stream to manage file
		FileOutputStream fout = new FileOutputStream(fname.toString(), true);
		// wrap in a buffered stream for efficiency
		BufferedOutputStream bout = new BufferedOutputStream(fout);
		// we wrap the fileoutputstream in bufferedoutput and measure the writes
		// to it
		mOutputStream = new MeasuredStream(bout, len);
		// create a text stream to convert strings too
		mWriter = new OutputStreamWriter(mOutputStream);
		// don't close mOutputStream or mWriter here.
		if (len == 0)
		{
			// write headers if any
			try
			{
				// Headers go only into a file that was empty when opened. A file that already has
				// data is assumed to start with them.
				if (mHeaders != null)
				{
					Log.i(TAG, "File is empty, writing headers");
					mWriter.write(mHeaders + "\n");
				}
			} catch (IOException ex)
			{
				Log.e(TAG, "Error writing headers to " + fname, ex);
			}
		}
	}

	private Boolean checkValidHeaders(File fname) {
		Boolean bRet = false;
		if (mHeaders == null)
		{
			// There is no header, use of of existing file...
			bRet = true;
		} else
		{
			try
			{
				FileInputStream fin = new FileInputStream(fname);
				BufferedReader br = new BufferedReader(new InputStreamReader(fin, Charset.forName("UTF-8")));
				String lineToCheck = br.readLine();
				// This is only called for a non-empty file, so at least one line can be read.
				if (lineToCheck.contentEquals(mHeaders))
				{
					// Headers match, use existing file
					bRet = true;
				}
				br.close();
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return bRet;
	}

	/**
	 * Returns a file based on the base name and the sequence number passed in. For example if the source
	 * filename is <code>/sdcard/message</code>, the extension is <code>.csv</code> and the sequence number is
	 * <code>2</code> then the resulting filename will be <code>/sdcard/message2.csv</code>.
	 * 
	 * @param i
	 *            A sequence number (count)
	 * @return A file
	 */
	File getFile(int i)
	{
		// The sequence number goes between the base name and the extension. Index 0 is always the
		// file currently written.
		return new File(mBaseFileName + i + mExtension);
	}

	/**
	 * Sets up log files and output streams. Rotates files if necessary. If an error occurs then mOutputStream is set to
	 * null.
	 */
	private void openFiles()
	{
		// make sure our limit is never -ve
		if (mLimit < 0)
		{
			// Clamping keeps the pre-write check in publish from rotating before every message.
			mLimit = 0;
		}
		// get reference to first file
		File first = getFile(0);

		// A non-empty file 0 whose first line differs from the current headers is rotated away, so
		// file 0 always starts with the current headers. rotate reopens file 0 itself.
		if (first.length() > 0 && !checkValidHeaders(first))
		{
			rotate();
		} else
		{
			try
			{
				open(first);
			} catch (IOException ioe)
			{
				Log.e(TAG, "Exception opening log file:" + ioe.getMessage());
				// With both streams null, publish drops every message until the handler is
				// rebuilt.
				mOutputStream = null;
				mWriter = null;
			}
		}
	}

	/**
	 * Close output streams (freeing up resources)
	 */
	public synchronized void close()
	{
		Log.d(TAG, "closing log file:" + mBaseFileName);
		if (mOutputStream != null)
		{
			try
			{
				mOutputStream.close();
			} catch (IOException ioe)
			{
				Log.e(TAG, "Error closing log file", ioe);
			}
		}
	}

	/**
	 * Publishes message on logHandler's output streams
	 * 
	 * @param message
	 *            text message
	 */
	public synchronized void publish(String message)
	{

		if (mWriter != null && message != null)
		{
			final String state = Environment.getExternalStorageState();

			// When external storage is not mounted, messages are dropped without being written.
			if (!state.equals(Environment.MEDIA_MOUNTED))
			{
				// can't write file
				return;
			}
			// do we need to rotate the log?
			if (mCount < 2)
			{
				// get length in bytes
				int len = message.getBytes().length;
				try
				{
					// Counts bytes in the writer's encoding. If that encoding is not supported,
					// the platform-default length above is kept.
					len = message.getBytes(mWriter.getEncoding()).length;
				} catch (UnsupportedEncodingException e1)
				{
					// If something goes wrong use the old way
				}
				// With a single file, rotation wipes the contents, so the check happens before
				// writing. For example, written 524000 plus 500 new bytes exceeds 524288, so the
				// file is purged first.
				int sz = mOutputStream.written + len;
				if (mLimit == 0 || mLimit >= sz)
				{
					// no need to rotate yet
				} else
				{
					Log.i(TAG, "About to purge file:" + mLimit + ">" + len + " + " + mOutputStream.written);
					rotate();
				}
			}
			// try to write message if it isn't blank
			try
			{
				// An empty message writes nothing, but the flush and the size check below still
				// run.
				if (message.length() > 0)
				{
					// Each entry always ends with exactly one newline; messages that already end with one are
					// written as they are.
					if (message.endsWith("\n"))
					{
						mWriter.write(message);
					} else
					{
						mWriter.write(message + "\n");
					}
				}
			} catch (IOException ioe)
			{
				Log.e(TAG, "Error writing to log file " + mBaseFileName, ioe);
			}

			// Since the message has been written to an file, protect against file corruption.
			try
			{
				// The flush is also needed for the size check below. The writer encodes into its
				// own buffer, and written only grows once those bytes reach MeasuredStream.
				mWriter.flush(); // Flush to ensure all that is written to the file
			} catch (IOException ioe)
			{
				Log.e(TAG, "Error flushing log file " + mBaseFileName, ioe);
			}

			// now that the message has been written, see if we need to rotate
			// the log file
			if (mLimit > 0 && mOutputStream.written >= mLimit)
			{
				// A limit of 0 never triggers this check.
				rotate();
			}
		}
	}

	/**
	 * Rotates the current log file by renaming existing files. If log file doesn't exist, creates it. Re-opens output
	 * streams at the end.
	 */
	private synchronized void rotate()
	{
		// close runs first so buffered data reaches the file before it is renamed or deleted.
		Log.d(TAG, "Rotating log files");

		// flush and close current stream before continuing
		close();

		// Files are shifted from the highest index down, so none is overwritten before it has
		// moved. With mCount 3, file 1 becomes 2 and then file 0 becomes 1. The old file 2 is
		// discarded.
		if (mCount > 1)
		{
			// rename existing files. Discard last one
			for (int i = mCount - 2; i >= 0; i--)
			{
				File f1 = getFile(i); // original file
				File f2 = getFile(i + 1); // renamed file
				if (f1.exists())
				{
					if (f2.exists())
					{
						f2.delete(); // delete any existing file
					}
					f1.renameTo(f2); // rename file
				}
			}
		} else
		{
			Log.i(TAG, "Only 1 log file - purge contents.");
			File f1 = getFile(0);
			// Deleting file 0 means open sees length 0, so it rewrites the headers and the count
			// restarts from 0.
			f1.delete();
		}
		// open output streams
		try
		{
			open(getFile(0));
		} catch (IOException ioe)
		{
			Log.e(TAG, "Exception opening file after rotate", ioe);
		}
	}

	/**
	 * A simple outputstream that remembers the number of bytes written. We use this to check the size of the current
	 * output without actually writing to disk.
	 */
	private class MeasuredStream extends OutputStream {

		OutputStream out;

		/**
		 * Number of bytes written to this stream
		 */
		int written = 0;

		/**
		 * init is the file's length on disk, so the count covers the whole file and not just this
		 * session.
		 */
		MeasuredStream(OutputStream os, int init)
		{
			out = os;
			written = init;
		}

		@Override
		public void write(int c) throws IOException
		{
			out.write(c);
			written++;
		}

		@Override
		public void write(byte[] buff) throws IOException
		{
			out.write(buff);
			// The count includes bytes still held in the buffered stream below, not only bytes
			// already on disk.
			written += buff.length;
		}

		@Override
		public void write(byte[] buff, int off, int len) throws IOException
		{
			out.write(buff, off, len);
			written += len;
		}

		@Override
		public void flush() throws IOException
		{
			out.flush();
		}

		@Override
		public void close() throws IOException
		{
			out.close();
		}

	}
}
