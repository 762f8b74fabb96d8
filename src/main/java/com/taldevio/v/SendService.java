/*
 * Runs as a started service that answers requests sent in start intents and replies through a
 * Messenger carried in the same intent. onStartCommand reads an integer request code, then returns
 * stored settings, records a new input path, looks up video lengths in VoyagerDatabase, deletes
 * generated files, or starts a background task. That task reads the stored speed, elevation,
 * latitude and longitude sequences for one video and writes five text files into a Conversions
 * folder under the card path: one timestamp per second plus one line per sample. Replies carry the
 * request code under the same key, so the receiver can tell them apart.
 */
package com.taldevio.v;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.taldevio.activities.Voyager;

import app.util.AppUtils;
import app.util.GeoUtils;
import app.util.VoyagerDatabase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SendService extends Service
	{
		// Messenger received with the start intent
		private Messenger mMessenger;
	
		// Preferences editor
		private SharedPreferences.Editor mPrefEditor;
	
		/**
		 * Prefix for every debug line this service writes through AppUtils.logDebug.
		 */
		private static final String TAG = "DRO: ";
	
		// Messenger 
		private static final String MESSENGER = "messenger";
	
		// Request
		private static final String REQUEST = "request";
		/**
		 * Request codes are read from the REQUEST extra and echoed back under the same key in each
		 * reply. The value 0, used when the extra is absent, matches no case, so such an intent is
		 * ignored.
		 */
		private static final int REQUEST_INFORMATION = 1;
		private static final int REQUEST_PREFERENCES = 2;
		public static final int REQUEST_FILE_DETAILS = 3;
		public static final int REQUEST_DELETE = 4;
		public static final int REQUEST_INPUT_PATH = 5;
		public static final int REQUEST_FILES_DETAILS = 6;
		public static final int REQUEST_NEW_INPUT_PATH = 7;

		// Miscellaneous
		private static final String FILE_NAME = "file_name";
		/**
		 * The reply keys differ from the preference keys they are read from. For example, the
		 * card_path setting goes out under "path", and the unit setting goes out under "units".
		 */
		private static final String PREF_PATH = "path";
		private static final String PREF_LOGGING = "logging";
		private static final String PREF_DATE_FORMAT = "date_format";
		private static final String PREF_UNITS = "units";
		private static final String PREF_DECIMAL_MARK = "decimal_mark";
		private static final String INFO_RESULT = "info_result";
		private static final String INPUT_PATH = "input_path";
		private static final String VIDEO_LENGTH = "video_length";
		private static final String FILES_NAMES = "files_names";
		private static final String FILES_DETAILS = "files_details";

	
		// Filenames' extensions
		private static final String EXT_TIME = "_time.txt";
		/**
		 * Suffixes appended to the video name without its extension. Generation and deletion build
		 * the same five names, so both must stay in step with these values.
		 */
		private static final String EXT_SPEED = "_speed.txt";
		private static final String EXT_ELEV = "_elev.txt";
		private static final String EXT_LAT = "_lat.txt";
		private static final String EXT_LON = "_lon.txt";
	
		/**
		 * Binding is not supported, so clients reach the service only through start intents and
		 * the Messenger they carry.
		 */
		@Override
		public IBinder onBind(Intent intent)
		{
			return null;
		}
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) 
		{	
			// START_STICKY lets the system restart the service with a null intent. Such an intent
			// carries no request and is only logged.
			if (intent == null)
			{
				AppUtils.logDebug(TAG + "intent null");
			}
			else
			{
				// Each start overwrites the shared messenger. A background task that finishes
				// later therefore replies to whichever messenger the most recent start stored.
				mMessenger = intent.getParcelableExtra(MESSENGER);
				Bundle bundle = new Bundle();
		    	Message msg = new Message();

				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				// The editor is used only when handling REQUEST_INPUT_PATH.
				mPrefEditor = settings.edit();
				
				int request = intent.getIntExtra(REQUEST, 0);
				
				switch(request)
				{
					case REQUEST_PREFERENCES:
						AppUtils.logDebug(TAG + "request for settings");
						// Each preference is read with a default from Voyager, so the reply has
						// every key filled even when nothing has been saved yet.
						bundle.putString(PREF_PATH, settings.getString("card_path", Voyager.cardPathPrefDef));
						bundle.putString(PREF_LOGGING, settings.getString("logging", Voyager.loggingPrefDef));
						bundle.putString(PREF_DATE_FORMAT, settings.getString("date_format", Voyager.dateFormatPrefDef));
						bundle.putString(PREF_UNITS, settings.getString("unit", Voyager.unitPrefDef));
						bundle.putInt(REQUEST, REQUEST_PREFERENCES);
						msg.setData(bundle);
						// A RemoteException, such as when the client process has gone, is logged
						// and the service carries on.
						try	{
							mMessenger.send(msg);
						}
						catch (RemoteException e) {
							AppUtils.logDebug(TAG + "RemoteException " + e.getMessage());
							e.printStackTrace();
						}
						break;
					case REQUEST_INFORMATION:
						String inFileName = intent.getStringExtra(FILE_NAME);
						// The output folder is the card path plus Conversions. The date format,
						// unit and decimal mark come from the intent rather than from preferences.
						String outPath = settings.getString("card_path", Voyager.cardPathPrefDef) + "/" + "Conversions";
						String dFormat = intent.getStringExtra(PREF_DATE_FORMAT);
						String u = intent.getStringExtra(PREF_UNITS);
						String dMark = intent.getStringExtra(PREF_DECIMAL_MARK);
						AppUtils.logDebug(TAG + "request for info: " + dFormat + " | " + u + " | " + dMark + " | " + inFileName);
						// Generation runs off the main thread, and the reply is sent later from
						// onPostExecute.
						new GenerateFilesTask(outPath).execute(inFileName, dFormat, u, dMark);
						break;
					case REQUEST_DELETE:
						String delPath = settings.getString("card_path", Voyager.cardPathPrefDef) + "/" + "Conversions";
						String delFileName = intent.getStringExtra(FILE_NAME);
						// Deletion runs synchronously on the main thread and sends no reply.
						deleteTextFiles(delPath, delFileName);
						break;
					case REQUEST_INPUT_PATH:
						String inPath = intent.getStringExtra(INPUT_PATH);
						AppUtils.logDebug(TAG + "input path changed to " + inPath);
						// commit writes the preference synchronously before onStartCommand
						// returns.
						mPrefEditor.putString("dro_input_path", inPath).commit();
						break;
					case REQUEST_FILES_DETAILS:
						AppUtils.logDebug(TAG + "request for files");
						ArrayList<String> inFilesArr = intent.getExtras().getStringArrayList(FILES_NAMES);
						ArrayList<ContentValues> outFilesArr = new ArrayList<ContentValues>();
						VoyagerDatabase db = VoyagerDatabase.getInstance(this);
						// Builds a list parallel to the input names. Entry i holds the length for
						// name i, or null when the database has no row for it, so the client can
						// match results by index.
						for (int i=0; i < inFilesArr.size(); i++)
						{
							Cursor dbCursor = null;
							dbCursor = db.findFileByName(inFilesArr.get(i));
							if (dbCursor == null || dbCursor.getCount() == 0)
							{
								AppUtils.logDebug(TAG + inFilesArr.get(i) + " not found");
								outFilesArr.add(null);
							}
							else
							{
								ContentValues vContentVals = new ContentValues();
								// The cursor is read without moving it first, so this depends on
								// findFileByName returning a cursor already on its row.
								vContentVals.put(VIDEO_LENGTH, dbCursor.getInt(dbCursor.getColumnIndex("length")));
								outFilesArr.add(vContentVals);
							}
							// Each cursor is closed within its own iteration, so cursors do not
							// pile up across a long list.
							if (dbCursor != null)
							{
								dbCursor.close();
							}
						}
						bundle.putParcelableArrayList(FILES_DETAILS, outFilesArr);
						bundle.putInt(REQUEST, REQUEST_FILES_DETAILS);
						msg.setData(bundle);
						try	{
							mMessenger.send(msg);
						}
						catch (RemoteException e) {
							AppUtils.logDebug(TAG + "RemoteException " + e.getMessage());
							e.printStackTrace();
						}				
						break;
				}
			}
			return START_STICKY;
		}
		
		/**
		 * Keeps the output folder so that onPostExecute can report it back alongside the result.
		 */
		private class GenerateFilesTask extends AsyncTask<String, Void, Boolean>
		{
			private final String mOutputPath;
		
			public GenerateFilesTask(String outputPath)
			{
				mOutputPath = outputPath;
			}
		
			@Override
			protected Boolean doInBackground(String... params)
			{
				// params[0]: inFileName, params[1]: date format, params[2]: unit, params[3]: decimal mark
	    		boolean result = generateTextFiles(mOutputPath, params[0], params[1], params[2], params[3]);
	    		AppUtils.logDebug(TAG + "result is " + result);
	    		return result;
			}
		
			@Override
			protected void onPostExecute(Boolean result)
			{	
				Bundle bundle = new Bundle();
		    	Message msg = new Message();
		    	
				bundle.putInt(REQUEST, REQUEST_INFORMATION);
				bundle.putString(PREF_PATH, mOutputPath);
				bundle.putBoolean(INFO_RESULT, result);
				msg.setData(bundle);
				
				try	{
					mMessenger.send(msg);
				}
				catch (RemoteException e) {
					AppUtils.logDebug(TAG + "RemoteException " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Returns true when all five files are written. It returns false without writing any file
		 * when the name escapes the folder, the folder cannot be made or the stored length is not
		 * positive. It stops at the first file that fails to write and leaves earlier files in
		 * place.
		 */
		private boolean generateTextFiles(String outputPath, String fileName, String dateFormat, String unit, String decimalMark)
		{
			boolean result = true;
			// fileName must contain a dot, because lastIndexOf otherwise returns -1 and substring
			// throws. For example, "a.b.mp4" yields "a.b".
			String fileNameWithoutExt = fileName.substring(0, fileName.lastIndexOf("."));
			// Only the time file path is checked, because the other four differ only in suffix and
			// resolve to the same folder. For example, a name of "../x.mp4" resolves outside
			// Conversions and is rejected.
			if (!isInsideFolder(outputPath, outputPath + "/" + fileNameWithoutExt + EXT_TIME))
			{
				AppUtils.logDebug(TAG + "invalid file name: " + fileName);
				return false;
			}
			// Create output folder
			File folder = new File(outputPath);
			folder.mkdirs();
			// mkdirs returns false when the folder already exists, so existence is checked instead
			// of its return value.
			if(!folder.exists())
			{
				AppUtils.logDebug(TAG + "could not create output folder: " + outputPath);
				result = false;
			}
			else
			{
				int vlength = 0;
				String[] speedArr = null, elevArr = null, latArr = null, lonArr = null;
				Cursor dbCursor = VoyagerDatabase.getInstance(this).findFileByName(fileName);
				// A missing row leaves vlength at 0, which is rejected below. A null or empty
				// sequence leaves its array null, so its file comes out empty.
				if (dbCursor != null && dbCursor.getCount() > 0)
				{
					vlength = dbCursor.getInt(dbCursor.getColumnIndex("length"));
					String speedSeqS = dbCursor.getString(dbCursor.getColumnIndex("speedSeq"));
					if (null != speedSeqS && speedSeqS.length() > 0)
						speedArr = speedSeqS.split(";");
					String elevSeqS = dbCursor.getString(dbCursor.getColumnIndex("elevSeq"));
					if (null != elevSeqS && elevSeqS.length() > 0)
						elevArr = elevSeqS.split(";");
					String latSeqS = dbCursor.getString(dbCursor.getColumnIndex("latSeq"));
					if (null != latSeqS && latSeqS.length() > 0)
						latArr = latSeqS.split(";");
					String lonSeqS = dbCursor.getString(dbCursor.getColumnIndex("lonSeq"));
					if (null != lonSeqS && lonSeqS.length() > 0)
						lonArr = lonSeqS.split(";");
				}				
				if (dbCursor != null)
				{
					dbCursor.close();
				}

				if (vlength <= 0)
				{
					AppUtils.logDebug(TAG + vlength + " is an invalid video length");
					result = false;
				}
				else
				{
					Calendar c = AppUtils.parseCalendar(fileName);
					// Create Time file
					SimpleDateFormat sdf = new SimpleDateFormat(dateFormat + " HH:mm:ss", Locale.US);
					FileWriter fileStream;
					try
					{
						fileStream = new FileWriter(outputPath + "/" + fileNameWithoutExt + EXT_TIME, false);
						// Writes vlength + 1 lines, one per second from the start time inclusive.
						// For example, a length of 3 starting at 10:00:00 gives 10:00:00 through
						// 10:00:03.
						for (int i=0; i <= vlength; i++)
						{
							String st = sdf.format(c.getTime()) + "\n";
							fileStream.write(st);
							c.add(Calendar.SECOND, 1);
						}
						fileStream.flush();
						fileStream.close();
					}
					catch (IOException e)
					{
						AppUtils.logDebug(TAG + "could not create timestamp file");
						// Any write failure returns at once, so the later files for this video are
						// not created.
						return false;
					}
					// When this is false, the four sample files are still created, because the
					// writer truncates them, but they stay empty since every loop is skipped.
					boolean hasGPS = GeoUtils.hasNonZeroValue(latArr, lonArr);
					// Create Speed file
					try
					{
						fileStream = new FileWriter(outputPath + "/" + fileNameWithoutExt + EXT_SPEED, false);
						if (null != speedArr && hasGPS)
						{
							// Writes one line per speed sample, where "-" marks a missing sample
							// and becomes "---".
							for (int i=0; i < speedArr.length; i++)
							{
								String st;
								if (speedArr[i].equals("-"))
								{
									st = "---";
								}
								else
								{
									// Any unit other than "m" converts km/h to mph using integer
									// parsing. For example, "100" gives 62.137, which rounds to
									// "62". A non-integer such as "12.5" fails to parse and
									// becomes "---".
									if (!unit.equals("m"))
									{
										try
										{
											st = speedArr[i];
									        st = "" + (Math.round(0.621371192*(Integer.parseInt(st))));
										}
										catch (NumberFormatException e)
										{
											st = "---";
										}
									}
									else
									{
										// In metric mode the stored text is written unchanged,
										// without parsing.
										st = speedArr[i];
									}
								}
								// "m" selects km/h, while "ft", "yd" or any other unit selects
								// mph.
								if (unit.equals("m"))
								{
									st += " km/h";
								}
								else {
									st += " mph";
								}
								fileStream.write(st + "\n");
							}
						}
						fileStream.flush();
						fileStream.close();				
					}
					catch (IOException e)
					{
						AppUtils.logDebug(TAG + "could not create speed file");
						return false;
					}
					// Create Elevation file
					try
					{
						fileStream = new FileWriter(outputPath + "/" + fileNameWithoutExt + EXT_ELEV, false);
						if (null != elevArr && hasGPS)
						{
							for (int i=0; i < elevArr.length; i++)
							{
								String st;
								if (elevArr[i].equals("-"))
								{
									st = "---";
								}
								else
								{
									try
									{
										st = elevArr[i];
										// Scales by 3.28 for ft and by 1.0936 for yd and rounds to
										// a whole number, so "100" becomes "328" or "109". Any
										// other unit, such as "m", keeps the stored text without
										// parsing.
										if (unit.equals("ft"))
										{
											st = "" + (Math.round(3.28*Integer.parseInt(st)));
									    }
										else if (unit.equals("yd"))
										{
											st = "" + (Math.round(1.0936*Integer.parseInt(st)));
										}
									}
									catch (NumberFormatException e)
									{
										st = "---";
									}
								}
								// The unit code itself becomes the suffix, as in "328 ft".
								st += " " + unit + "\n";
								fileStream.write(st);
							}
						}
						fileStream.flush();
						fileStream.close();				
					}
					catch (IOException e)
					{
						AppUtils.logDebug(TAG + "could not create elevation file");
						return false;
					}
					// Create Latitude file
					try
					{
						fileStream = new FileWriter(outputPath + "/" + fileNameWithoutExt + EXT_LAT, false);
						if (null != latArr && hasGPS)
						{
							for (int i=0; i < latArr.length; i++)
							{
								String st;
								// Only the exact text "0" counts as no fix and is written as "-".
								// A value such as "0.0" does not match.
								if (latArr[i].equals("0"))
								{
									st = "-";
								}
								else
								{
									// The decimal mark is normalised either way. With "," the text
									// "45.12" becomes "45,12"; otherwise any commas become dots.
									if (decimalMark.equals(","))
									{
										st = latArr[i].replace('.', ',');
									}
									else {
										st = latArr[i].replace(',', '.');
									}
								}
								// Each line starts with the localised label from resources, then
								// ": ", then the value.
								st = getText(R.string.lat) + ": " + st  + "\n";
								fileStream.write(st);
							}
						}
						fileStream.flush();
						fileStream.close();				
					}
					catch (IOException e)
					{
						AppUtils.logDebug(TAG + "could not create lat file");
						return false;
					}
					// Create Longitude file
					try
					{
						fileStream = new FileWriter(outputPath + "/" + fileNameWithoutExt + EXT_LON, false);
						if (null != lonArr && hasGPS)
						{
							for (int i=0; i < lonArr.length; i++)
							{
								String st;
								if (lonArr[i].equals("0"))
								{
									st = "-";
								}
								else
								{
									if (decimalMark.equals(","))
									{
										st = lonArr[i].replace('.', ',');
									}
									else {
										st = lonArr[i].replace(',', '.');
									}
								}
								// Follows the same rules as the latitude file but uses the
								// longitude label.
								st = getText(R.string.lon) + ": " + st  + "\n";
								fileStream.write(st);
							}
						}
						fileStream.flush();
						fileStream.close();				
					}
					catch (IOException e)
					{
						AppUtils.logDebug(TAG + "could not create lon file");
						return false;
					}
									
					AppUtils.logDebug(TAG + "files generated into " + outputPath);
				}
			}
			// result is still true here unless the folder or length check failed.
			return result;
		}
		
		/**
		 * Removes the five files generated for one video name. As in generateTextFiles, the name
		 * must contain a dot.
		 */
		private void deleteTextFiles(String delPath, String delFileName)
		{
			String noExt = delFileName.substring(0, delFileName.lastIndexOf("."));

			String st = delPath + "/" + noExt + EXT_TIME;
			// Applies the same containment check as generation. Only the first path needs it,
			// since the other four share its folder.
			if (!isInsideFolder(delPath, st))
			{
				AppUtils.logDebug(TAG + "invalid file name: " + delFileName);
				return;
			}
			File delFile = new File(st);
			// delete returns false for a file that does not exist. That is only logged, so a
			// missing file does not stop the remaining deletions.
			boolean success = delFile.delete();
			AppUtils.logDebug(TAG + "deleting " + st + " - " + success);

			st = delPath + "/" + noExt + EXT_SPEED;
			delFile = new File(st);
			success = delFile.delete();
			AppUtils.logDebug(TAG + "deleting " + st + " - " + success);

			st = delPath + "/" + noExt + EXT_ELEV;
			delFile = new File(st);
			success = delFile.delete();
			AppUtils.logDebug(TAG + "deleting " + st + " - " + success);

			st = delPath + "/" + noExt + EXT_LAT;
			delFile = new File(st);
			success = delFile.delete();
			AppUtils.logDebug(TAG + "deleting " + st + " - " + success);

			st = delPath + "/" + noExt + EXT_LON;
			delFile = new File(st);
			success = delFile.delete();
			AppUtils.logDebug(TAG + "deleting " + st + " - " + success);			
		}

		/**
		 * Resolves both paths canonically, which removes "." and ".." segments, and then requires
		 * the target to start with the folder plus a separator. The separator stops a sibling such
		 * as /sd/Conversions2/x from matching /sd/Conversions, and it is not added twice when the
		 * base already ends in one, as with the root. An IOException during resolution yields
		 * false.
		 */
		private static boolean isInsideFolder(String folderPath, String filePath)
		{
			try
			{
				String base = new File(folderPath).getCanonicalPath();
				String target = new File(filePath).getCanonicalPath();
				return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
			}
			catch (IOException e)
			{
				return false;
			}
		}
	}
