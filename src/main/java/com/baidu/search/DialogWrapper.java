/*
 * Activity with no title bar that shows one alert dialog chosen by the int extra DIALOG_ID and
 * closes itself once a button is pressed. onCreate picks the case, showDialog makes the framework
 * call onCreateDialog, and every button listener ends in finish(); an unknown ID is logged and the
 * activity finishes at once.
 */
package com.baidu.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;

import com.baidu.search.other.Util;

public class DialogWrapper extends Activity {
	public static final String DIALOG_ID = "dialog_id";
	private static final String TAG = "BaiduSearch." + DialogWrapper.class.getSimpleName();
	public static final int DIALOG_INVALID = -1;
	public static final int DIALOG_CHANGE_NON_MARKET_APP = 1;
	public static final int DIALOG_UPDATE_FILE_ERROR = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_wrapper);
        
		Intent intentParent = getIntent();
        
        // A missing extra yields DIALOG_INVALID (-1), which goes to the default branch.
        int nDialogID = intentParent.getIntExtra(DIALOG_ID, DIALOG_INVALID);
        switch (nDialogID) {
        case DIALOG_CHANGE_NON_MARKET_APP:
			// If non-market installs are already allowed, no dialog is shown and the activity
			// closes.
			if (getNonMarketAppSetting() == 0) { // only show dialog when non market app is not allowed
				showDialog(DIALOG_CHANGE_NON_MARKET_APP);
			} else {
				finish();
			}
        	break;
        case DIALOG_UPDATE_FILE_ERROR:
        	showDialog(nDialogID);
        	break;
        default:
        	Util.LogD(TAG, "Dialog ID not found: " + nDialogID);
        	finish();
        	break;
        }
	}
	
	/**
	 * Reads the INSTALL_NON_MARKET_APPS secure setting, using 0 when it is absent, so an unset
	 * value counts as not allowed.
	 */
	private int getNonMarketAppSetting() {
		return Settings.Secure.getInt(getContentResolver(), android.provider.Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
	}
	
    /**
     * Builds the dialog for the IDs that onCreate passes to showDialog; any other id gets a dialog
     * from the bare builder, with no title, message or buttons.
     */
    protected Dialog onCreateDialog(int id) {
    	AlertDialog.Builder adb = new AlertDialog.Builder(this);
		// Shared by both dialogs, so dismissing either one also ends this wrapper activity.
		DialogInterface.OnClickListener oclClose = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};
		
    	switch(id) {
    	case DIALOG_CHANGE_NON_MARKET_APP: {
    		DialogInterface.OnClickListener ocl =
    			new DialogInterface.OnClickListener() {
                // Opens the system application settings screen, where the user can change the
                // setting, then finishes this activity.
                public void onClick(DialogInterface dialog, int which) {
                	Util.LogD(TAG, "user allowed to install non-market apps");
					Intent intentChangeAppSettings = new Intent();
					intentChangeAppSettings.setAction(Settings.ACTION_APPLICATION_SETTINGS);
					startActivity(intentChangeAppSettings);
					finish();
                }
            };
		
			adb.setIcon(android.R.drawable.ic_dialog_info);
			adb.setTitle(R.string.allow_install_non_market);
			adb.setMessage(R.string.allow_install_non_market_detail);
			adb.setPositiveButton(R.string.yes, ocl);
			adb.setNegativeButton(R.string.no, oclClose);
		
            break;
    	}
        case DIALOG_UPDATE_FILE_ERROR: {
        
			adb.setIcon(android.R.drawable.ic_dialog_alert);
			adb.setTitle(R.string.app_name);
			adb.setMessage(R.string.update_file_error);
			adb.setPositiveButton(R.string.close, oclClose);
        	
            break;
        }
		}
    
		return adb.create();
	}
}
