/*
 * Entry activity that routes by intent action and then finishes. A missing or MAIN action opens
 * IntroActivity, while any other action is forwarded to Voyager with its data, MIME type and
 * extras.
 */
package com.taldevio.v;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.taldevio.activities.IntroActivity;
import com.taldevio.activities.Voyager;

public class Launch extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		final Intent intent = getIntent();
		
		String action = intent.getAction();
		
		if(action == null) action = Intent.ACTION_MAIN;
		
		if(action.equals(Intent.ACTION_MAIN)) {
			
			final Intent voyagerIntent = new Intent(this, IntroActivity.class);
			
			startActivity(voyagerIntent);
			
		} else {
			
			final Intent voyagerIntent = new Intent(this, Voyager.class);
			
			voyagerIntent.setAction(action);
			// Data and type are set together because setting either one alone clears the other.
			voyagerIntent.setDataAndType(intent.getData(), intent.getType());
			voyagerIntent.putExtras(intent);
			startActivity(voyagerIntent);
			
		}
		
		finish();
		
	}
	
	@Override
	protected void onDestroy() {
	
		super.onDestroy();
	
	}
	
}
