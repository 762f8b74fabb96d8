/*
 * Uploads one stored recording to a fixed server as a multipart/form-data POST on its own thread,
 * which the constructor starts. run first rescues the last files when asked to, then opens the
 * connection. It writes metadata fields from the database row and login preferences through
 * writeParam, streams the file, reads the server's reply and records the outcome in the row's
 * "uploadCode" field. writeParam and handleFailedUpload depend on the conn and dos fields that run
 * sets. Exceptions end in handleFailedUpload, which stores the HTTP response code or -1 and posts
 * the failure dialog.
 */
package com.taldevio.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

class UploadThread extends java.lang.Thread{
	
	/**
	 * Row id used to fetch the upload's metadata and to record its result.
	 */
	long 	dbId;
	boolean videoLastFile;
	String 	rescueToPath;
	String 	uploadFileNamePath;
	boolean delFile;

	/**
	 * Upper bound on the bytes read from the file per loop pass.
	 */
	private static final int MAX_BUFFER_SIZE = 100000;

	
	
	/**
	 * Shared with writeParam and handleFailedUpload, so both rely on run having opened them first.
	 */
	HttpURLConnection conn = null;
	DataOutputStream dos = null;        
	DataInputStream inStream = null;
	String lineEnd = "\r\n";
	String twoHyphens = "--";
	/**
	 * Each form part opens with "--" plus this boundary, and the body closes with "--" plus the
	 * boundary plus "--".
	 */
	String boundary =  "*****";
	
	Context		mContext	= null;
	Handler		mHandler	= null;
 
	
	UploadThread(long dbIdIn, boolean videoLastFileIn,
					String rescueToPathIn, 
					String uploadFileNamePathIn, 
					boolean delFileIn,
					Context mContextIn,
					Handler mHandlerIn){
		dbId 				= dbIdIn;
	  	videoLastFile 		= videoLastFileIn;
	  	rescueToPath 		= rescueToPathIn;
	  	uploadFileNamePath 	= uploadFileNamePathIn;
	  	delFile 			= delFileIn;
	  	mContext			= mContextIn;
	  	mHandler			= mHandlerIn;

	  	// Crash reporting is registered with the given context before the thread runs.
	  	ExceptionHandler.register(mContext, "http://upload-server.example/crashtrace.php");	  	
	  	
	  	// Starting here means constructing the object begins the upload, after every field above
	  	// has been assigned.
	  	start();
	   }

    public void run () { 
        int size = 0;
        
        
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		if (videoLastFile){
			// Rescue the last files; the upload then uses the rescued file
			uploadFileNamePath = Helper.rescueLastFiles(dbId, rescueToPath, mContext, mHandler);
			// An empty path means nothing could be rescued, so the thread ends without changing
			// uploadCode or showing a dialog.
			if (uploadFileNamePath.equals("")) return;
		}
		
		
		
		try{
			String urlStr = "http://upload-server.example/upload.php";
			
			conn = (HttpURLConnection) ( new URL(urlStr) ).openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true); 
			conn.setUseCaches(false);
			// Chunked streaming lets the body go out without a precomputed Content-Length or
			// buffering the whole file.
			conn.setChunkedStreamingMode(1024000);
			
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+this.boundary);
			
			String info;
			try{
				dos = new DataOutputStream( conn.getOutputStream() );          

				// If the row is missing, no metadata fields are sent, but credentials and the file
				// still are.
				Cursor content = Voyager.mDbAdapter.fetch(dbId);
				if (content != null && content.getCount() > 0){
					// Kept only for the out-of-memory error report.
					size = content.getInt(content.getColumnIndex("size"));
					writeParam("f", String.valueOf(content.getInt(content.getColumnIndex("fileType"))));
					writeParam("t", content.getString(content.getColumnIndex("title")));
					writeParam("d", content.getString(content.getColumnIndex("descr")));
					writeParam("la", content.getString(content.getColumnIndex("latSeq")));
					writeParam("lo", content.getString(content.getColumnIndex("lonSeq")));
					writeParam("sp", content.getString(content.getColumnIndex("speedSeq")));
					writeParam("el", content.getString(content.getColumnIndex("elevSeq")));
					content.close();
				}
				
				// Missing credentials are sent as empty strings.
				writeParam("u", settings.getString("taldevio_username", ""));
				writeParam("p", settings.getString("taldevio_password", ""));
				writeParam("v", settings.getString("taldevio_visib", Voyager.taldevioVisibPrefDef));
	
				dos.writeBytes(this.twoHyphens + this.boundary + this.lineEnd);
				// The full local path is sent as the file name.
				dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" +
								uploadFileNamePath + "\"" + this.lineEnd);
				dos.writeBytes(this.lineEnd);
		
				FileInputStream fileInputStream = new FileInputStream(uploadFileNamePath);
		
				//Available bytes
				int bytesAvailable = fileInputStream.available();
				// With 250000 bytes available, the reads are 100000, 100000 and 50000. Then
				// available() gives 0, bufferSize becomes 0 and read returns 0, which ends the
				// loop. An empty file sends no bytes.
				int bufferSize = Math.min(bytesAvailable, UploadThread.MAX_BUFFER_SIZE);
				//bytesRead and file data
				byte[] buffer = new byte[bufferSize];
		   
				int byteRead = fileInputStream.read(buffer, 0, bufferSize);
				while(byteRead > 0)
				{
					dos.write(buffer, 0, byteRead);
					bytesAvailable = fileInputStream.available();
					bufferSize = Math.min(bytesAvailable, UploadThread.MAX_BUFFER_SIZE);
					byteRead = fileInputStream.read(buffer , 0,bufferSize);
				}
				dos.writeBytes(lineEnd);
				dos.writeBytes(this.twoHyphens + this.boundary + this.twoHyphens + this.lineEnd);
		
				fileInputStream.close();
				dos.flush();
				dos.close();
	
	
				// This waits for the response, and an error status throws an IOException, which
				// reaches handleFailedUpload.
				inStream = new DataInputStream (conn.getInputStream());
				info="";
				
			} catch (OutOfMemoryError e) {
				Helper.writeDebug("OutOfMemoryError for file: "+uploadFileNamePath, null);
				// -2 marks out-of-memory, apart from -1 and HTTP status codes.
				Voyager.mDbAdapter.updateIntField(dbId, "uploadCode", -2);
				// upload failed dialog
				Helper.showDialogBckgr(mContext, mHandler, 9, null, null);
				FlurryAgent.onError("uploadThread", ""+size, "OutOfMemory");
				return;
			}

			String str;

			// Each reply line is logged as it arrives.
			while ((str = inStream.readLine()) != null){
				Helper.writeDebug("Server Response: "+str, null);

				info+=str+"\n";
			}
			
			inStream.close();
			
			// upload completed dialog
			Helper.showDialogBckgr(mContext, mHandler, 8, null, null);
					
			// On success the record is either deleted or marked with uploadCode 0.
			if (delFile) Helper.deleteFile(dbId, "");
			else Voyager.mDbAdapter.updateIntField(dbId, "uploadCode", 0);
	
		    }catch (FileNotFoundException e) {
				handleFailedUpload(e);
		    }catch (MalformedURLException e) {
				handleFailedUpload(e);
		    }catch (UnknownHostException e) {
				handleFailedUpload(e);
		    }catch (IOException ioe) {
		    	handleFailedUpload(ioe);
		    } catch (Exception e){
		    	handleFailedUpload(e);
		    }		  
	}
    
	
	private void writeParam(String param, String value){
		try{
    		dos.writeBytes(this.twoHyphens + this.boundary + this.lineEnd);
    		dos.writeBytes("Content-Disposition: form-data; name=\"" + param + "\"" + this.lineEnd);
    		dos.writeBytes(this.lineEnd);
    		dos.writeBytes(value);
    		dos.writeBytes(this.lineEnd);
		} catch (IOException ioe){
			handleFailedUpload(ioe);
		}
	}
	private void handleFailedUpload(Exception e){
		Helper.writeDebug("handleFailedUpload error: "+e.getMessage(), null);
		// Stays -1 when no connection exists or reading its status fails.
		int errorCode = -1;
		try{
			if (conn != null)
				errorCode = conn.getResponseCode();
			Helper.writeDebug("Failed upload code: "+errorCode, null);
		}catch (IOException ioe){
			Helper.writeDebug("Upload error: "+ioe.getMessage(), null);
		} catch (Exception e2){
			Helper.writeDebug("Upload error: "+e2.getMessage(), null);
		}
		
		Voyager.mDbAdapter.updateIntField(dbId, "uploadCode", errorCode);
		// upload failed dialog
		Helper.showDialogBckgr(mContext, mHandler, 9, null, null);
	}
}
