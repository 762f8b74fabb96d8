/*
 * Lets the user edit the list of SOS contacts of one kind, SMS or e-mail, chosen by the
 * "contact_type" extra. The starting list arrives as parallel name and info string arrays, from
 * the intent extras or, after recreation, from the saved state, and is copied into contacts, which
 * the inner adapter renders. The plus button and the add text open a contact picker;
 * onActivityResult loads the picked contact in the background and shows an error, duplicate or
 * confirm dialog, and only Yes in the confirm dialog appends it. Tapping a row removes it; Save
 * returns the list joined with "#-#-#", Cancel returns RESULT_CANCELED.
 */
package com.taldevio.sos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.taldevio.lib.DRApp;
import com.taldevio.lib.R;
import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;

import java.util.ArrayList;
import java.util.List;

public class ContactsList extends ListActivity {
    
    contactsListAdapter mAdapter;
    Resources mResources;
    /**
     * The one list behind the adapter; every change to it must be followed by
     * mAdapter.notifyDataSetChanged() or the ListView shows stale rows.
     */
    List<contactHolder> contacts = new ArrayList<contactHolder>();
    
    private final ContactAccessor mContactAccessor = ContactAccessor.getInstance();
    /**
     * Picked contact waiting for confirmation; these are saved in onSaveInstanceState so that Yes
     * in the confirm dialog still adds the right contact after the activity is recreated.
     */
    private String selContactName;
    private String selContactInfo;
    
    /**
     * Only used in onCreate to seed contacts; later edits go to contacts, not to these arrays.
     */
    private String[] arrContactNames;
    private String[] arrContactInfos;
    /**
     * Also used as the picker request code, so onActivityResult gets it back as requestCode.
     */
    int contactType;
    
    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_EMPTY_INFO = 1;
    static final int DIALOG_USE_CONTACT = 2;
    static final int DIALOG_DUPLICATE_CONTACT = 3;
    
    DRApp app;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        app = (DRApp)getApplication();
        // When appType is -1 the activity closes at once and no view or listener is set up.
        if (DRApp.appType == -1) {
        	this.finish();
        } else {
	        Bundle b = getIntent().getExtras();
			if (b != null) {
				contactType = b.getInt("contact_type");
	            arrContactNames = b.getStringArray("contact_names");
	            arrContactInfos = b.getStringArray("contact_infos");
	        }
			
			// Read after the intent extras, so saved arrays replace the intent ones; contactType
			// is not saved and always comes from the intent.
			if (savedInstanceState != null) {
		    	arrContactNames = savedInstanceState.getStringArray("contact_names");
		    	arrContactInfos = savedInstanceState.getStringArray("contact_infos");
		    	selContactName = savedInstanceState.getString("sel_contact_name");
		    	selContactInfo = savedInstanceState.getString("sel_contact_info");
	    	}
	        
	        // Names and infos are paired by index, so the info array must be at least as long as
	        // the names array.
	        if ((arrContactNames != null) && (arrContactNames.length > 0)) {
	        	contacts.clear();
	        	for (int i = 0; i < arrContactNames.length; i++) {
	        		contacts.add(new contactHolder(arrContactNames[i], arrContactInfos[i]));
	        	}
	        }
	        
	        // Must come before setContentView, which Android requires for window features.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.contacts_list);
	        
	        mResources = getResources();
	        TextView mTitle = (TextView) findViewById(R.id.main_title);
	        int titleId;
	        // 4 = SMS contacts, 5 = e-mail contacts
	        switch (contactType) {
	        case 4:
	        	titleId = R.string.sos_sms_contacts;
	        	break;
	        case 5:
	        	titleId = R.string.sos_email_contacts;
	        	break;
	        default:
	        	titleId = R.string.app_name;
	        }
	        mTitle.setText(mResources.getString(titleId));
	
	        mAdapter = new contactsListAdapter(this);
	        setListAdapter(mAdapter);
	        
	        ImageButton plusButton = (ImageButton) findViewById(R.id.plus_button);
	        plusButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                // Passing contactType as request code tells onActivityResult whether to read
	                // the phone number or the e-mail address.
	                startActivityForResult(mContactAccessor.getPickContactIntent(), contactType);
	            }
	        });
	        TextView addText = (TextView) findViewById(R.id.contact_add);
	        addText.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	startActivityForResult(mContactAccessor.getPickContactIntent(), contactType);
	            }
	        });
	        
	        Button saveButton = (Button) findViewById(R.id.save_button);
	        saveButton.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		// Example: contacts (A, a@x) and (B, b@x) give names "A#-#-#B" and infos
	        		// "a@x#-#-#b@x"; an empty list returns two empty strings. Countdown splits on
	        		// the same separator.
	        		String retContactNames = "";
	        		String retContactInfos = "";
	        		int cs = contacts.size();
	        		for (int i = 0; i < cs; i++) {
	        			contactHolder ch = contacts.get(i);
	        			retContactNames += ch.contactName;
	        			retContactInfos += ch.contactInfo;
	        			if (i < cs - 1) {
	        				retContactNames += "#-#-#";
	        				retContactInfos += "#-#-#";
	        			}
	        		}
	        		Intent returnIntent = new Intent();
	        		returnIntent.putExtra("contact_names", retContactNames);
	        		returnIntent.putExtra("contact_infos", retContactInfos);
	        		setResult(RESULT_OK, returnIntent);
	        		finish();
	        	}
	        });
	        
	        Button cancelButton = (Button) findViewById(R.id.cancel_button);
	        cancelButton.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		setResult(RESULT_CANCELED, new Intent());
	        		finish();
	        	}
	        });
        }
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A cancelled pick does nothing.
    	if (resultCode == RESULT_OK){
    		Uri contactData = data.getData();
    		loadContactInfo(contactData, requestCode);
    	}
    }

    private void loadContactInfo(Uri contactUri, int contactType) {
    	// Copied into a final local so the anonymous task can read it; onPostExecute runs on the
    	// UI thread, which is why the fields and dialogs are touched only there.
    	final int cType = contactType;
        AsyncTask<Uri, Void, ContactInfo> task = new AsyncTask<Uri, Void, ContactInfo>() {
            @Override
            protected ContactInfo doInBackground(Uri... uris) {
                return mContactAccessor.loadContact(getContentResolver(), uris[0]);
            }
            @Override
            protected void onPostExecute(ContactInfo result) {
                showContactInfo(result);
            }
            private void showContactInfo(ContactInfo info) {
                selContactName = info.getDisplayName();
                switch (cType) {
            	case 4:
            		selContactInfo = info.getPhoneNumber();
            		break;
            	case 5:
            		selContactInfo = info.getEmailAddr();
            		break;
            	default:
            		selContactInfo = null;
            		break;
            	}
                
                // Checks in order: no phone or e-mail for this type, then an exact duplicate, else
                // ask to add.
                if (selContactInfo == null) {
                	showDialog(DIALOG_EMPTY_INFO);
                } else if (containsContact()) {
                	showDialog(DIALOG_DUPLICATE_CONTACT);
                } else {
                	showDialog(DIALOG_USE_CONTACT);
                }
            }
        };
        task.execute(contactUri);
    }
    
    /**
     * A match needs both equal name (null-safe) and equal info, so the same person with a
     * different number is not a duplicate.
     */
    private boolean containsContact() {
    	for (int i = 0; i < contacts.size(); i++) {
    		contactHolder ch = contacts.get(i);
    		if ((ch.contactName == null ? selContactName == null : ch.contactName.equals(selContactName)) && (ch.contactInfo.equals(selContactInfo))) {
    			return true;
    		}
    	}
    	return false;
    }

    @Override
    protected void onListItemClick (ListView l, View v, int position, long id) {
    	// position is the index in contacts, since the adapter maps rows one to one onto that
    	// list.
    	contacts.remove(position);
    	mAdapter.notifyDataSetChanged();
    }
    
    private class contactHolder {
    	String contactName;
    	String contactInfo;
    	
    	public contactHolder(String cName, String cInfo) {
			contactName = cName;
			contactInfo = cInfo;
		}
    }
    
    private class contactsListAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        public contactsListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            viewHolder holder;
            
            // Inflates a row only when no recycled view is given, and caches its two TextViews in
            // the tag so recycled rows skip findViewById.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_contact, null);
                
                holder = new viewHolder();
                holder.contactName = (TextView) convertView.findViewById(R.id.contact_name);
                holder.contactInfo = (TextView) convertView.findViewById(R.id.contact_info);
                
                convertView.setTag(holder);
            } else {
                holder = (viewHolder) convertView.getTag();
            }
            
            contactHolder ch = contacts.get(position);
            holder.contactName.setText(ch.contactName);
            holder.contactInfo.setText(ch.contactInfo);
            
            return convertView;
        }

        private class viewHolder {
            TextView contactName;
            TextView contactInfo;
        }

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			contactHolder ch = contacts.get(position);
            return ch.contactName;
		}
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Flattens contacts back into the parallel arrays that onCreate reads.
		int cSize = contacts.size();
		String[] contactNames = new String[cSize];
		String[] contactInfos = new String[cSize];
		for (int i = 0; i < cSize; i++) {
			contactHolder ch = contacts.get(i);
			contactNames[i] = ch.contactName;
			contactInfos[i] = ch.contactInfo;
		}
		
		outState.putStringArray("contact_names", contactNames);
		outState.putStringArray("contact_infos", contactInfos);
		outState.putString("sel_contact_name", selContactName);
		outState.putString("sel_contact_info", selContactInfo);
	}

	@Override
	public void onStart() {
       super.onStart();
       FlurryAgent.onStartSession(this, DRApp.sFlurryKey);
       FlurryAgent.setReportLocation(false);
       ExceptionHandler.register(this, "http://www.vendor.example/voyager/crashtrace.php");
       if (app.bckgrService != null) {
       	app.bckgrService.hideButtons();
       }
       app.paused = true;
	}

    @Override
	protected void onPause() {
		super.onPause();
		app.paused = false;
	}

    @Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		if ((!app.paused) && (app.bckgrService != null)) {
			app.bckgrService.showButtons();
		}
		app.paused = false;
	}
    
    @Override
	public Dialog onCreateDialog(int id) {
    	// Each dialog is built once per id; the empty messages give onPrepareDialog a message area
    	// to fill with the current text before every showing.
    	AlertDialog dialog = null;
    	switch(id) {
    	case DIALOG_EMPTY_INFO:
    	case DIALOG_DUPLICATE_CONTACT:
    		AlertDialog.Builder errDialog = new AlertDialog.Builder(this);
    		errDialog.setTitle(R.string.Error);
    		errDialog.setIcon(android.R.drawable.ic_dialog_alert);
    		errDialog.setPositiveButton(R.string.OK, null);
			errDialog.setMessage("");
    		dialog = errDialog.create();
    		break;
    	case DIALOG_USE_CONTACT:
    		AlertDialog.Builder ynDialog = new AlertDialog.Builder(this);
    		ynDialog.setTitle(R.string.Confirm);
    		ynDialog.setIcon(R.drawable.ic_btn_round_plus);
    		// Not cancelable, so the user must answer Yes or No.
    		ynDialog.setCancelable(false);
    		ynDialog.setNegativeButton(R.string.No, null);
    		ynDialog.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Appends the picked fields as they stand when Yes is pressed.
					contacts.add(new contactHolder(selContactName, selContactInfo));
					mAdapter.notifyDataSetChanged();
				}
			});
			ynDialog.setMessage("");
    		dialog = ynDialog.create();
    		break;
    	}
    	
        return dialog;
    }
	
    @Override
	public void onPrepareDialog(int id, Dialog dialog) {
		AlertDialog d = (AlertDialog) dialog;
		switch(id) {
		case DIALOG_EMPTY_INFO:
			// Type 5 shows the missing e-mail text; any other type shows the missing phone text.
			d.setMessage(getText(contactType == 5 ? R.string.sos_empty_email : R.string.sos_empty_phone)); 
			break;
		case DIALOG_USE_CONTACT:
			d.setMessage(getText(R.string.sos_add_contact_confirm) + "\n\n" + selContactName + "\n" + selContactInfo);
			break;
		case DIALOG_DUPLICATE_CONTACT:
			d.setMessage(getText(R.string.sos_duplicate_contact));
			break;
		}
	}
}
