package com.taldevio.asynctasks;

import android.os.AsyncTask;

import com.taldevio.util.Helper;

import java.io.File;

public class CleanFolderAsync extends AsyncTask<String, Void, Void> {

	public interface OnCleanFolderListener {
		public void onCleanFolderFinished();
	}

	private OnCleanFolderListener mOnCleanFolderListener;

	public void setOnCleanFolderListener(OnCleanFolderListener onCleanFolder) {
		mOnCleanFolderListener = onCleanFolder;
	}

	public CleanFolderAsync() {
	}

	@Override
	protected Void doInBackground(String... params) {
		String folderPath = (String) params[0];
		Helper.writeDebug("cleanFolder: " + folderPath);

		File contentFolder = new File(folderPath);
		if (contentFolder.isDirectory()) {
			String[] content = contentFolder.list();
			for (int i = 0; i < content.length; i++) {
				File contentFile = new File(folderPath + "/" + content[i]);
				contentFile.delete();
			}
			Helper.writeDebug("cleanFolder deleted: " + content.length);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		super.onPostExecute(unused);

		if (mOnCleanFolderListener != null) {
			mOnCleanFolderListener.onCleanFolderFinished();
		}
	}
}
