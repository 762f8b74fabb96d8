package app.upload;

import android.os.AsyncTask;

import androidx.documentfile.provider.DocumentFile;

import app.util.AppUtils;
import app.util.StorageManager;

public class CleanFolderAsync extends AsyncTask<String, Void, Void> {

	public interface OnTaskFinished {
		public void onFinish();
	}

	private OnTaskFinished mOnTaskFinished;

	public void setOnFinished(OnTaskFinished onTaskFinished) {
		mOnTaskFinished = onTaskFinished;
	}

	public CleanFolderAsync() {
	}

	@Override
	protected Void doInBackground(String... params) {
		String folderName = params[0];
		AppUtils.log("cleanFolder: " + folderName);

		DocumentFile contentFolder = StorageManager.getInstance().getStorageRoot().findFile(folderName);
		if (contentFolder != null && contentFolder.isDirectory()) {
			DocumentFile[] content = contentFolder.listFiles();
			for (int i = 0; i < content.length; i++) {
				content[i].delete();
			}
			AppUtils.log("cleanFolder deleted: " + content.length);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void unused) {
		super.onPostExecute(unused);

		if (mOnTaskFinished != null) {
			mOnTaskFinished.onFinish();
		}
	}
}
