package app.upload;

import android.os.AsyncTask;

import androidx.documentfile.provider.DocumentFile;

import com.taldevio.lib.DRApp;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.util.AppUtils;
import app.util.StorageManager;

public class ResumeChecker extends AsyncTask<String, Void, Long> {

	public static final long BYTES_PER_SPLIT = 1024 * 1024 * 5;

	public interface OnCheckResult {
		public void onResult(int partCount);
	}

	private OnCheckResult mOnCheckResult;
	private final DocumentFile source;

	public void setOnCheckResult(OnCheckResult onCheckResult) {
		mOnCheckResult = onCheckResult;
	}

	public ResumeChecker(DocumentFile source) {
		this.source = source;
	}

	/**
	 * Splits the source into parts of BYTES_PER_SPLIT bytes in the Upload folder.
	 * param 0 part name prefix
	 * return number of parts written, 0 on failure
	 */
	@Override
	protected Long doInBackground(String... params) {
		String splitPartsPrefix = params[0];
		
		InputStream raf = null;
		long numSplits = 0; 	//from source file
		Long totalSplits = 0L;	//total parts

		try {
			// Maximum buffer size used to split file
			int maxReadBufferSize = 8 * 1024;

			BufferedOutputStream bw = null;

			DocumentFile uploadFolder = StorageManager.getInstance().getStorageRoot().findFile("Upload");
			raf = DRApp.appContext().getContentResolver().openInputStream(source.getUri());

			long sourceSize = source.length();

			numSplits = sourceSize / BYTES_PER_SPLIT;
			long remainingBytes = sourceSize % BYTES_PER_SPLIT;
			int fileCounter = 1;

			// split main file into equal parts
			for (fileCounter = 1; fileCounter <= numSplits; fileCounter++) {
				// write multipart files.
				bw = openPart(uploadFolder, splitPartsPrefix + String.valueOf(fileCounter));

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
				bw = openPart(uploadFolder, splitPartsPrefix + String.valueOf(numSplits));
				readWrite(raf, bw, remainingBytes);
				bw.close();
			}

			if (raf != null) {
				raf.close();
			}

			totalSplits = numSplits;

		} catch (IOException e) {
			totalSplits = 0L;
			AppUtils.log("splitting file failed, IO exception: " + e.getMessage());
		}
		AppUtils.log("splitting finished: " + totalSplits);

		return totalSplits;
	}

	@Override
	protected void onPostExecute(Long totalParts) {
		super.onPostExecute(totalParts);
		
		if (mOnCheckResult != null) {
			mOnCheckResult.onResult(totalParts.intValue());
		}

	}

	private BufferedOutputStream openPart(DocumentFile uploadFolder, String partName) throws IOException {
		DocumentFile part = uploadFolder.createFile("application/octet-stream", partName);
		if (part == null) {
			throw new IOException("cannot create " + partName);
		}
		return new BufferedOutputStream(DRApp.appContext().getContentResolver().openOutputStream(part.getUri()));
	}

	/**
	 * Reads numBytes bytes from raf and writes them to bw.
	 */
	private void readWrite(InputStream raf, BufferedOutputStream bw,
			long numBytes) throws IOException {
		byte[] buf = new byte[(int) numBytes];
		int done = 0;
		while (done < numBytes) {
			int val = raf.read(buf, done, (int) numBytes - done);
			if (val == -1) {
				break;
			}
			done += val;
		}
		bw.write(buf, 0, done);
	}
}
