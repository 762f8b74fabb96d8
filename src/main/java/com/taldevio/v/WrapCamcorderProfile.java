/*
 * Wraps CamcorderProfile so callers can read recording profiles and quality labels through one
 * class. The static initializer loads CamcorderProfile by name and throws RuntimeException if that
 * fails, so first use of this class fails where the class is missing. getInfo copies a profile's
 * fields into a Bundle, and checkAvailable stores MediaRecorder.setProfile as a reflected Method;
 * both write shared static fields on DRApp.
 */
package com.taldevio.v;

import android.media.CamcorderProfile;
import android.os.Bundle;

public class WrapCamcorderProfile {
    static {
        try {
            Class.forName("android.media.CamcorderProfile");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    static public CamcorderProfile get(int val) {
    	return CamcorderProfile.get(val);
    }

    public static Bundle getInfo(int val) {
    	CamcorderProfile profile = CamcorderProfile.get(val);
    	
    	Bundle b = new Bundle();
    	// With no profile for this id, an empty bundle is returned and the shared availability
    	// flag is cleared.
    	if (profile == null) {
    		DRApp.mCamProfileAvailable = false;
    		return b;
    	}
    	
    	b.putInt("audioBitRate", profile.audioBitRate);
    	b.putInt("audioChannels", profile.audioChannels);
    	b.putInt("audioCodec", profile.audioCodec);
    	b.putInt("audioSampleRate", profile.audioSampleRate);
    	b.putInt("duration", profile.duration);
    	b.putInt("fileFormat", profile.fileFormat);
    	b.putInt("quality", profile.quality);
    	b.putInt("videoBitRate", profile.videoBitRate);
    	b.putInt("videoCodec", profile.videoCodec);
    	b.putInt("videoFrameHeight", profile.videoFrameHeight);
    	b.putInt("videoFrameRate", profile.videoFrameRate);
    	b.putInt("videoFrameWidth", profile.videoFrameWidth);

    	return b;
    }
    
	static public void checkAvailable() {
		try {
			// Any lookup failure is swallowed, leaving DRApp.mSetProfile unchanged.
			DRApp.mSetProfile = android.media.MediaRecorder.class.getMethod("setProfile", android.media.CamcorderProfile.class);
		}
		catch (Throwable t) {
		}
		
		return;
	}
    
    static public String getQualityName(String s) {
    	String res;
    	// The text must be an integer or NumberFormatException is thrown; anything other than the
    	// high or low constant, including "-1" for CQ, yields "CQ".
    	switch (Integer.parseInt(s)) {
    	case CamcorderProfile.QUALITY_HIGH:		
    		res = "HQ";
    		break;
    	case CamcorderProfile.QUALITY_LOW:
    		res = "LQ";
    		break;
    	default:
    		res = "CQ";
    	}
    	
    	return res;
    }
    
    static final public int HQ = CamcorderProfile.QUALITY_HIGH;
    static final public int LQ = CamcorderProfile.QUALITY_LOW;
    static final public int CQ = -1;	
}
