package com.taldevio.asynctasks;

import android.os.AsyncTask;

import com.taldevio.util.Helper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class SplitFileAsync extends AsyncTask<String, Void, Long> {

	public static final long BYTES_PER_SPLIT = 1024 * 512;

	public interface OnSplitFileListener {
		public void onSplitFileFinished(long totalParts);
	}

	private OnSplitFileListener mOnSplitFileListener;

	public void setOnSplitFileListener(OnSplitFileListener onSplitFileListener) {
		mOnSplitFileListener = onSplitFileListener;
	}

	public SplitFileAsync() {
	}

	/**
	 * Splits a file into parts of BYTES_PER_SPLIT bytes.
	 * param 0 fileNamePath
	 * param 1 splitParts path prefix
	 * return number of parts written, 0 on failure
	 */
	@Override
	protected Long doInBackground(String... params) {
		String fileNamePath = (String) params[0];
		String splitPartsPathPrefix = (String) params[1];
		
		RandomAccessFile raf = null;
		long numSplits = 0; 	//from source file
		Long totalSplits = 0L;	//total parts

		try {
			// Maximum buffer size used to split file
			int maxReadBufferSize = 8 * 1024;

			BufferedOutputStream bw = null;

			raf = new RandomAccessFile(new File(fileNamePath), "r");

			long sourceSize = raf.length();

			numSplits = sourceSize / BYTES_PER_SPLIT;
			long remainingBytes = sourceSize % BYTES_PER_SPLIT;
			int fileCounter = 1;

			// split main file into equal parts
			for (fileCounter = 1; fileCounter <= numSplits; fileCounter++) {
				// write multipart files.
				String partFile = splitPartsPathPrefix
						+ String.valueOf(fileCounter);
				bw = new BufferedOutputStream(new FileOutputStream(new File(
						partFile)));

				// check if read buffer size is greater than maximum read buffer
				// size
				// if it is the case read requries loop until desired bytes are
				// reads
				if (BYTES_PER_SPLIT > maxReadBufferSize) {
					long numReads = BYTES_PER_SPLIT / maxReadBufferSize;
					long numRemainingRead = BYTES_PER_SPLIT
							% maxReadBufferSize;
					for (int i = 0; i < numReads; i++) {
						readWrite(raf, bw, maxReadBufferSize);
					}
					if (numRemainingRead > 0) {
						readWrite(raf, bw, numRemainingRead);
					}
				} else {
					readWrite(raf, bw, BYTES_PER_SPLIT);
				}
				bw.close();
			}

			if (remainingBytes > 0) {
				numSplits++;
				// write last file containing remaining bytes
				String partFile = splitPartsPathPrefix
						+ String.valueOf(numSplits);
				bw = new BufferedOutputStream(new FileOutputStream(new File(
						partFile)));
				readWrite(raf, bw, remainingBytes);
				bw.close();
			}

			if (raf != null) {
				raf.close();
			}

			totalSplits = numSplits;

		} catch (IOException e) {
			totalSplits = 0L;
			Helper.writeDebug("splitting file failed, IO exception: " + e.getMessage());
		}
		Helper.writeDebug("splitting finished: " + totalSplits);

		return totalSplits;
	}

	@Override
	protected void onPostExecute(Long totalParts) {
		super.onPostExecute(totalParts);
		
		if (mOnSplitFileListener != null) {
			mOnSplitFileListener.onSplitFileFinished(totalParts);
		}

	}

	/**
	 * Reads numBytes bytes from raf and writes them to bw.
	 */
	private void readWrite(RandomAccessFile raf, BufferedOutputStream bw,
			long numBytes) throws IOException {
		byte[] buf = new byte[(int) numBytes];
		int val = raf.read(buf);
		if (val != -1) {
			bw.write(buf);
		}
	}
}
