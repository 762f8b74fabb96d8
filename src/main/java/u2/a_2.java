package u2;

import java.io.InputStream;

import app.network.g_2;

/**
 * Upload key passed to e is the remote path; CloudManager builds it from the remote folder plus
 * the file's base name.
 */
public interface a_2 extends v2.a_2, w2.a_2 {

	g_2 c();
	String a();
	void e(String uploadKey, InputStream is, long fileSize, boolean removePreviousCopy);
}
