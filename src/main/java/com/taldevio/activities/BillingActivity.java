/*
 * Shows an in-app billing menu, for overlay credit packs or for donations depending on the boolean
 * "donate" extra, and returns the outcome to the caller as an activity result. onCreate connects a
 * BillingService to a PurchaseObserver through ResponseHandler and asks whether billing is
 * supported. The observer's onBillingSupported callback then fills the shared fields mCatalog,
 * mBuyItems and mPayTitle before opening the payment dialog, whose click handler reads them. A
 * confirmed purchase finishes with RESULT_OK and the item id and payload as extras, while cancels,
 * failures and redirects to a web page finish with RESULT_CANCELED. Flurry usage events are sent
 * along the way.
 */
package com.taldevio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.util.AppUtils;
import app.util.ServerSync;

import com.taldevio.lib.DRApp;
import com.taldevio.lib.billing.BillingService;
import com.taldevio.lib.billing.BillingService.RequestPurchase;
import com.taldevio.lib.billing.BillingService.RestoreTransactions;
import com.taldevio.lib.billing.Consts.PurchaseState;
import com.taldevio.lib.billing.Consts.ResponseCode;
import com.taldevio.lib.billing.PurchaseObserver;
import com.taldevio.lib.billing.ResponseHandler;
import com.taldevio.v.R;
import com.flurry.android.FlurryAgent;
import com.nullwire.trace.ExceptionHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BillingActivity extends Activity {
    private enum Managed { MANAGED, UNMANAGED };

	DRApp app;

	SharedPreferences	settings;

    private MyPurchaseObserver mPurchaseObserver;
    private BillingService mBillingService;
    private Handler mHandler;
    /**
     * Set once in onCreate from the "donate" extra, and false when there are no extras. It picks
     * the catalog shown, the Flurry event names and the web destination offered when billing is
     * unavailable.
     */
    private boolean mDonateAction = false;

    public static final int BILLING_RESULT_CODE = 2;
    
    private static final int DIALOG_PAYMENT = 0;
    private static final int DIALOG_NOBILLING = 1;
    /**
     * mCatalog and mBuyItems are parallel arrays: the row index the user taps is used directly as
     * an index into mCatalog, so entry i of mBuyItems must describe mCatalog[i].
     */
    private CatalogEntry[] mCatalog;
    private CharSequence[] mBuyItems;
    /**
     * String resource id used as the payment dialog title, set together with the two arrays in
     * onBillingSupported.
     */
    private int mPayTitle;

    /**
     * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
     * messages to this application so that we can update the UI.
     */
    private class MyPurchaseObserver extends PurchaseObserver {
        public MyPurchaseObserver(Handler handler) {
            super(BillingActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            if (supported) {
                // Only the first four entries have labels in payOptions, so only they can be
                // picked from the dialog. Entry 0 is an explanation row, not a product.
                CatalogEntry[] pCatalog = new CatalogEntry[] {
                		new CatalogEntry("0",   "why_ovrl", R.string.Ovrl_question, Managed.UNMANAGED),
                		new CatalogEntry("2.99","overlay_credit_50", R.string.ovrl_buy_credits_50, Managed.UNMANAGED),
                		new CatalogEntry("4.99","overlay_credit_100", R.string.ovrl_buy_credits_100, Managed.UNMANAGED),
                		new CatalogEntry("4.99","overlay_credit_month", R.string.ovrl_buy_credits_month, Managed.UNMANAGED),
                		new CatalogEntry("0.99","test_min", R.string.ovrl_buy_credits_test, Managed.UNMANAGED),
                		new CatalogEntry("0", "android.test.purchased", R.string.android_test_purchased, Managed.UNMANAGED),
                        new CatalogEntry("0", "android.test.canceled", R.string.android_test_canceled, Managed.UNMANAGED),
                        new CatalogEntry("0", "android.test.refunded", R.string.android_test_refunded, Managed.UNMANAGED),
                        new CatalogEntry("0", "android.test.item_unavailable", R.string.android_test_item_unavailable, Managed.UNMANAGED)
                	};
                // Labels are built from the catalog amounts: pCatalog[1] gives "US$2.99 - "
                // followed by the ovrl_buy_credits_50 text.
                CharSequence[] payOptions = new CharSequence[] {
                		getText(R.string.Ovrl_question),
                		"US$"+pCatalog[1].usdAmount + " - "+getText(R.string.ovrl_buy_credits_50),
                		"US$"+pCatalog[2].usdAmount + " - "+getText(R.string.ovrl_buy_credits_100),
                		"US$"+pCatalog[3].usdAmount + " - "+getText(R.string.ovrl_buy_credits_month)
                		};

                CatalogEntry[] dCatalog = new CatalogEntry[] {
                		new CatalogEntry("0",   "why_donate", R.string.Why_donate, Managed.UNMANAGED),
                		new CatalogEntry("6",   "donate_6", R.string.donate_large, Managed.UNMANAGED),
                		new CatalogEntry("4",   "donate_4", R.string.donate_medium, Managed.UNMANAGED),
                		new CatalogEntry("2",   "donate_2", R.string.donate_small, Managed.UNMANAGED),
                		new CatalogEntry("0",   "donate_other", R.string.donate_other, Managed.UNMANAGED)
                		};
                // Five rows that match dCatalog one to one. Rows 0 and 4 are handled in the dialog
                // without starting a purchase.
                CharSequence[] donateOptions = new CharSequence[] {
                		getText(R.string.Why_donate),
                		"US$"+dCatalog[1].usdAmount + " - "+getText(R.string.donate_large),
                		"US$"+dCatalog[2].usdAmount + " - "+getText(R.string.donate_medium),
                		"US$"+dCatalog[3].usdAmount + " - "+getText(R.string.donate_small),
                		getText(R.string.donate_other)
                		};
                
                // These fields must be set before the showDialog call below, because
                // onCreateDialog builds the payment dialog from them. A managed dialog is created
                // only on its first showDialog call and is reused after that.
                if (mDonateAction) {
                	mPayTitle = R.string.Donate;
                	mBuyItems = donateOptions;
                	mCatalog = dCatalog;
                	
                } else {
                	mPayTitle = R.string.Ovrl_buy_credits;
                	mBuyItems = payOptions;
                	mCatalog = pCatalog;
                }
                
		        showDialog(DIALOG_PAYMENT);
            } else {
		        showDialog(DIALOG_NOBILLING);
            }
        }

        @Override
        public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
        	
            // Only PURCHASED is acted on here; other purchase states are ignored and the activity
            // stays open.
            if (purchaseState == PurchaseState.PURCHASED) {
            	Locale loc = Locale.getDefault();
            	Map<String, String> flurryParam = new HashMap<String, String>();
            	flurryParam.put("item", itemId);
            	// developerPayload is reported as the amount, matching the "amount" extra put in
            	// the result below.
            	flurryParam.put("amount", developerPayload);
            	flurryParam.put("locale", loc.getDisplayName(Locale.ENGLISH));
            	if (mDonateAction)
                	FlurryAgent.onEvent("donatePurchased", flurryParam);
            	else
            		FlurryAgent.onEvent("billingPurchased", flurryParam);

                Toast.makeText(BillingActivity.this, R.string.Payment_received, Toast.LENGTH_LONG).show();
                
                Intent resultIntent = new Intent();
				resultIntent.putExtra("itemId", itemId);
				resultIntent.putExtra("amount", developerPayload);
				// Started without a request code (the file browser), the purchase is reported to
				// the server by the caller when it resumes.
				if (getCallingActivity() == null) {
					app.purchasedItem = itemId;
					app.currency = developerPayload;
				}

				// The result intent carries the item id and payload for callers that started this
				// activity with startActivityForResult.
				BillingActivity.this.setResult(RESULT_OK, resultIntent);
				BillingActivity.this.finish();

            }
        }

        @Override
        public void onRequestPurchaseResponse(RequestPurchase request,
                ResponseCode responseCode) {
            // RESULT_OK needs no action here, because success is handled when
            // onPurchaseStateChange reports PURCHASED. Any other code ends the activity, and both
            // calls pass askToPay true, so returnCancel logs no event and shows no toast.
            if (responseCode != ResponseCode.RESULT_OK) {
            	if (responseCode == ResponseCode.RESULT_USER_CANCELED)
            		returnCancel(true, "billingCanceled", "donateCanceled");
            	else
            		returnCancel(true, "billingFailed", "donateFailed");
            }
        }

        /**
         * Restore results are ignored; nothing in this activity requests a restore.
         */
        @Override
        public void onRestoreTransactionsResponse(RestoreTransactions request,
                ResponseCode responseCode) {
        }
    }

    /**
     * Ends the activity with RESULT_CANCELED and an empty intent. Only when askToPay is false does
     * it first log the donate or billing event name, chosen by mDonateAction, with the locale, and
     * show the Payment_failed toast. The no-billing dialog passes false; the payment dialog and
     * the purchase responses pass true.
     */
    private void returnCancel(boolean askToPay, String flurryEventBilling, String flurryEventDonate) {
    	if (!askToPay) {
    		String flurryEvent = mDonateAction?flurryEventDonate:flurryEventBilling;
            Locale loc = Locale.getDefault();
            Map<String, String> flurryParam = new HashMap<String, String>();
            flurryParam.put("locale", loc.getDisplayName(Locale.ENGLISH));
            FlurryAgent.onEvent(flurryEvent, flurryParam);

			Toast.makeText(BillingActivity.this, R.string.Payment_failed, Toast.LENGTH_LONG).show();
	    }
    	
		setResult(RESULT_CANCELED, new Intent());
		finish();
    }

    /**
     * Builds a login URL from the stored credentials and the default locale. Each value is
     * URL-encoded as UTF-8, so a username "a b" becomes ID=a+b, and a US English locale ends with
     * DRVcountry=USA&DRVlang=en. additional is appended unencoded and without a separator, so
     * callers must start it with '&' or pass an empty string.
     */
    public static String getOvrlLoginUrl(SharedPreferences settings, String additional) {
	    String ppURLstr, username, password;
    	Locale loc = Locale.getDefault();

    	ppURLstr = new String("http://www.vendor.example/overlays/login.php");

	    try {
	    	ppURLstr = ppURLstr + "?"+"submit=1";
	        username = settings.getString("taldevio_username", "");
	        ppURLstr = ppURLstr + "&"+"ID="+URLEncoder.encode(username,"UTF-8");
	        password = settings.getString("taldevio_password", "");
	        ppURLstr = ppURLstr + "&"+"Password="+URLEncoder.encode(password,"UTF-8");
	        ppURLstr = ppURLstr + "&"+"DRVcountry="+URLEncoder.encode(loc.getISO3Country(),"UTF-8");
	        ppURLstr = ppURLstr + "&"+"DRVlang="+URLEncoder.encode(loc.getLanguage(),"UTF-8");
	        ppURLstr += additional;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return ppURLstr;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras returns null when the intent has no extras, and mDonateAction then stays
        // false. getBoolean also yields false when the key is absent.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            mDonateAction = b.getBoolean("donate");
        }
        
    	app = (DRApp) getApplication();
    	settings = PreferenceManager.getDefaultSharedPreferences(this);

        mHandler = new Handler();
        mPurchaseObserver = new MyPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(this);
        // The observer is registered before the support check so that the answer delivered through
        // onBillingSupported has a listener. A false return shows the no-billing dialog at once;
        // otherwise the payment dialog waits for onBillingSupported.
        ResponseHandler.register(mPurchaseObserver);
        if (!mBillingService.checkBillingSupported())
	        showDialog(DIALOG_NOBILLING);
    }

	@Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
        ExceptionHandler.register(this, "http://www.vendor.example/voyager/crashtrace.php");
        // Registered again here because onStop unregisters it, so purchase callbacks resume when
        // the activity comes back to the foreground.
        ResponseHandler.register(mPurchaseObserver);
    }
	
	@Override
	protected void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(this);
        ResponseHandler.unregister(mPurchaseObserver);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        if (mBillingService != null) {
        	// Releases the billing service when the activity is destroyed. The null check covers a
        	// destroy that happens before onCreate assigned it.
        	mBillingService.unbind();
        }
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	}

	/**
	 * One menu row. usdAmount is both shown in the label and passed to requestPurchase. sku
	 * identifies either a product or one of the special rows the dialog handles itself.
	 */
	private static class CatalogEntry {
	    public String usdAmount;
	    public String sku;
	    public int nameId;
	    public Managed managed;

	    public CatalogEntry(String amount, String skuId, int nameId, Managed managed) {
	        this.usdAmount = amount;
	        this.sku = skuId;
	        this.nameId = nameId;
	        this.managed = managed;
	    }
    }

	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder buildr;
        switch (id) {
        case DIALOG_PAYMENT:
        	// Built once from mPayTitle and mBuyItems, which onBillingSupported sets before it
        	// calls showDialog.
        	buildr = new AlertDialog.Builder(this).setTitle(mPayTitle);
        	dialog =
        		buildr.setItems(mBuyItems, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int item) {
		        		AppUtils.log("credits option: "+item);
		        		// item is the tapped row and indexes mCatalog directly. The three sku
		        		// checks catch the rows that are not products; any other sku starts a
		        		// purchase.
		        		if (mCatalog[item].sku.equals("why_ovrl")) {

		        			// finish() only schedules the close, so the lines after it still run:
		        			// the message screen opens while this activity ends with
		        			// RESULT_CANCELED.
		        			setResult(Activity.RESULT_CANCELED, new Intent());
		        			finish();

		        			Bundle addBundle = new Bundle();
		        			addBundle.putString("id", "ovrl_answer");
		        			Intent intent = new Intent(BillingActivity.this, DisplayMsgFullscreen.class);
		        			intent.putExtras(addBundle);
		        			BillingActivity.this.startActivity(intent);

						}
		        		else if (mCatalog[item].sku.equals("why_donate")) {

		        			setResult(Activity.RESULT_CANCELED, new Intent());
		        			finish();

		        			Bundle addBundle = new Bundle();
		        			// Unlike the overlay row, this row passes the sku itself as the
		        			// message id.
		        			addBundle.putString("id", mCatalog[item].sku);
		        			Intent intent = new Intent(BillingActivity.this, DisplayMsgFullscreen.class);
		        			intent.putExtras(addBundle);
		        			BillingActivity.this.startActivity(intent);

		        		} else
                		if (mCatalog[item].sku.equals("donate_other")) {
                			
			            	Locale loc = Locale.getDefault();
			            	Map<String, String> flurryParam = new HashMap<String, String>();
			            	// Logged with an empty parameter map, unlike the other events.
			            	FlurryAgent.onEvent("donateOnServer", flurryParam);
			            	
		        			setResult(Activity.RESULT_CANCELED, new Intent());
		        			finish();

		        			try {
		        				BillingActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/voyager/m/donate")));
					        } catch (ActivityNotFoundException e1) {
					            // If no app can open the URL, startActivity throws
					            // ActivityNotFoundException, and a toast is shown instead.
					            Toast.makeText(BillingActivity.this, R.string.External_app_err, Toast.LENGTH_LONG).show();
					        }
		        		}
		        		else
		        			if (!mBillingService.requestPurchase(mCatalog[item].sku, mCatalog[item].usdAmount)) {
		        				// When requestPurchase returns false, the no-billing dialog offers
		        				// the web alternative. When it returns true, the activity waits
		        				// for the observer callbacks.
		        				showDialog(DIALOG_NOBILLING);
			        	    }
		        	}
		        	
		        }).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int item) {
                		// The Cancel button and the back key (onCancel below) both end the
                		// activity quietly, because askToPay true skips the event and the toast.
                		returnCancel(true, "billingCanceledDialog", "donateCanceledDialog");
                	}
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
                		returnCancel(true, "billingCanceledDialog", "donateCanceledDialog");
					}
                	
                }).create();
                break;
                
        case DIALOG_NOBILLING:
			// The event is logged when this dialog is first built. Managed dialogs are cached, so
			// a later showDialog for this id does not log it again.
			Locale loc = Locale.getDefault();
			Map<String, String> flurryParam = new HashMap<String, String>();
			flurryParam.put("locale", loc.getDisplayName(Locale.ENGLISH));
			FlurryAgent.onEvent("billingNotSupported", flurryParam);
        	
        	buildr = new AlertDialog.Builder(this).setTitle(R.string.No_billing_title);
    		dialog = buildr.setMessage(R.string.No_billing)
                    .setPositiveButton(R.string.Pay_server, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
			            	Locale loc = Locale.getDefault();
			            	Map<String, String> flurryParam = new HashMap<String, String>();
			            	flurryParam.put("locale", loc.getDisplayName(Locale.ENGLISH));
			            	
		                    String ppURLstr;
                			// Donations go to a fixed donate page. Credit purchases go to the
                			// login URL from ServerSync.buildLoginUrl with no extra query.
                			if (mDonateAction) {
			                    ppURLstr = new String("http://www.vendor.example/voyager/m/donate");
				            	FlurryAgent.onEvent("donateOnServer", flurryParam);
                			} else {
		                        ppURLstr = ServerSync.buildLoginUrl(settings, "");
				            	FlurryAgent.onEvent("billingOnServer", flurryParam);
                			}
		                    
                        	// The caller always receives RESULT_CANCELED from this path; a payment
                        	// made on the web is not reported back through this activity.
                        	setResult(Activity.RESULT_CANCELED, new Intent());
                        	finish();

                        	try {
                        		BillingActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ppURLstr)));
            			    } catch (ActivityNotFoundException e1) {
            		            Toast.makeText(BillingActivity.this, R.string.External_app_err, Toast.LENGTH_LONG).show();
            		        }
                        }
                    })
                    .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                    		// Declining the web option passes askToPay false, so the failure event
                    		// and the Payment_failed toast come before finishing.
                    		returnCancel(false, "billingNoCanceledDialog", "donateNoCanceledDialog");
                        }

                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
                    		returnCancel(false, "billingNoCanceledDialog", "donateNoCanceledDialog");
						}		                	
                    }).create();  
                
                break;
         }
         return dialog;
     }
}
