/*
 * Relays each received broadcast to BackgroundReceiver as an explicit broadcast that carries only
 * the original action, not its extras or data.
 */
package com.taldevio.v;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.taldevio.receivers.BackgroundReceiver;

public class BckgrReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {

		final Intent proxyIntent = new Intent(context, BackgroundReceiver.class);
		proxyIntent.setAction(intent.getAction());
		
		context.sendBroadcast(proxyIntent);
		
	}

}
