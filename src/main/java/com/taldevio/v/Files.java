/*
 * Trampoline activity that opens FilesList and finishes at once, so it does not stay in the back
 * stack.
 */
package com.taldevio.v;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.taldevio.activities.FilesList;

public class Files extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		final Intent intent = new Intent(this, FilesList.class);
		startActivity(intent);
		
		finish();
		
	}
	
}
