/*
 * Loads the service's settings from the server into a form and sends the edited values back.
 * onCreate registers the activity as listener of the shared Request, then sends a service-data
 * request, and the matching callback fills the fields on the UI thread. Save parses the wire
 * volume and sends a change request. A successful answer opens MainActivity and closes this
 * screen, and an error shows a toast and keeps the form. onPause removes the listener and onResume
 * sets it again.
 */
package ru.quarorel.carwasheradministration;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.quarorel.carwasheradministration.serverside.Request;
import ru.quarorel.carwasheradministration.settings.Settings;
import ru.quarorel.carwasheradministration.util.Clock;
import ru.washermobile.Common;
import ru.washermobile.Service;

import static ru.quarorel.carwasheradministration.settings.Consts.*;

/**
 * Edits the service's title, description, site and wire volume. It loads them on create, saves
 * them through the shared Request, and reacts only to callbacks tagged SETTINGS_ACTIVITY.
 */
public class SettingsActivity extends FragmentActivity  implements
Request.OnLoadDataListener
{
	/**
	 * Shows the address from the loaded data. It is only displayed and is not part of the change
	 * request sent on save.
	 */
	private TextView your_address;
	private EditText edit_firm_name;
	private EditText edit_firm_discription;
	private EditText edit_firm_site;
	private EditText edit_wire_volume;
	private Button button_cancel;
	private Button button_save;
	/**
	 * The shared instance from Request.getRequest(). This activity is set as its listener in
	 * onCreate and onResume and removed in onPause.
	 */
	private Request mRequest;
	private ProgressBar mProgressBar;

	
	/**
	 * The annotation silences the lint warning for a SimpleDateFormat built without a locale. The
	 * menu's time item is titled with the current local time as year-month-day hours:minutes. A
	 * new Clock is created on each call, and its minute callback rewrites that title; the second
	 * callback does nothing.
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.main, menu);
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Calendar cal = Calendar.getInstance();
		final MenuItem timeMenuItem = menu.findItem(R.id.menu_time);
		timeMenuItem.setTitle(sdf.format(cal.getTime()));
		Clock clock = new Clock(this);
		clock.AddClockTickListner(new Clock.OnClockTickListner(){

			@Override
			public void OnSecondTick(Time currentTime) {
			}
			@Override
			public void OnMinuteTick(Time currentTime) {
    				timeMenuItem.setTitle(sdf.format(Calendar.getInstance().getTime()));
			}
		});
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Up, enabled in onCreate, simply finishes this screen rather than navigating to a parent
	    // activity.
	    switch (item.getItemId()) {
	    // Respond to the action bar's Up/Home button
	    case android.R.id.home:
	    	finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	@Override
	public void onBackPressed(){
		// Back also just finishes, the same as Up and the Cancel button.
		finish();
	}
	/**
	 * Sets the listener again after onPause removed it. The crash manager is registered on every
	 * resume, not only once.
	 */
	public void onResume(){
		super.onResume();
        checkForCrashes();
        if(mRequest!=null)
        	mRequest.setOnLoadDataListener(SettingsActivity.this);
	}
	@Override
	public void onPause(){
		super.onPause();
		if(mRequest!=null)
			mRequest.removeOnLoadDataListener(SettingsActivity.this);
	}
	
	/**
	 * The activity becomes the listener before the load request is sent, so its answer has a
	 * receiver. The form views are looked up after sending; the response handler reaches them only
	 * inside runOnUiThread.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		mProgressBar = (ProgressBar)findViewById(R.id.progress);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.drawable.ic_launcher);
		getActionBar().setTitle(getString(R.string.str_actionbar_settings));
		mRequest = Request.getRequest();
		mRequest.setOnLoadDataListener(SettingsActivity.this);
		final Service.ServiceDataRequest.Builder req = Service.ServiceDataRequest.newBuilder()
			.setClient(Settings.getClient());
		// onStartRequest and both data callbacks compare against SETTINGS_ACTIVITY. A request sent
		// with another tag is ignored here.
		mRequest.sendMessage(req, 
				SERVICE_DATA_REQUEST,
			SETTINGS_ACTIVITY);
		edit_firm_name = (EditText)findViewById(R.id.edit_firm_name);
		edit_firm_discription = (EditText)findViewById(R.id.edit_firm_discription);
		edit_firm_site = (EditText)findViewById(R.id.edit_firm_site);
		edit_wire_volume = (EditText)findViewById(R.id.edit_wire_volume);
		button_cancel = (Button)findViewById(R.id.button_cancel);
		button_save = (Button)findViewById(R.id.button_save);
		your_address = (TextView)findViewById(R.id.your_address);
		button_cancel.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	finish();
		    }
		});
		button_save.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// Integer.parseInt accepts an optional sign and digits only, so "-5" passes while
		    	// "", " 12" or "12.5" throw and stop the save here.
		    	int wirevolume;
		    	try {
		    		wirevolume = Integer.parseInt(edit_wire_volume.getText().toString());
		    	} catch (NumberFormatException e) {
		    		// Empty or non-numeric volume: ask the user to check the input
		    		Toast.makeText(SettingsActivity.this, R.string.str_check_data, Toast.LENGTH_SHORT).show();
		    		return;
		    	}
				// Sends title, description, site and volume from the current form text. Nothing is
				// sent until the volume parses.
				final Service.ChangeServiceDataRequest.Builder req = Service.ChangeServiceDataRequest.newBuilder()
					.setClient(Settings.getClient())
					.setAbstract(edit_firm_discription.getText().toString())
					.setTitle(edit_firm_name.getText().toString())
					.setUrl(edit_firm_site.getText().toString())
					.setWirevolume(wirevolume);
				mRequest.sendMessage(req, 
						CHANGE_SERVICE_DATA_REQUEST,
					SETTINGS_ACTIVITY);
		    }
		});
		// The update check is registered once per creation, while the crash check runs on each
		// resume.
		checkForUpdates();
	}


	@Override
	public void onStartRequest(int current_screen) {
        // Shown only for tag SETTINGS_ACTIVITY. The two data callbacks and onError hide it again.
        if (current_screen == SETTINGS_ACTIVITY) {
            mProgressBar.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * This screen does nothing with price, phone, service-list or registration answers. These
	 * empty methods only fulfil Request.OnLoadDataListener.
	 */
	@Override
	public void onPricesResponce(Service.PricesResponse response,
			int current_screen) {
	}

	@Override
	public void onChangePriceResponse(Service.ChangePriceResponse resp,
			int current_screen) {
	}

	@Override
	public void onPhoneListResponse(Service.PhoneListResponse phonelist,
			int current_screen) {
	}

	@Override
	public void onAddphoneNumberResponse(Service.AddPhoneNumberResponse resp,
			int current_screen) {
	}

	@Override
	public void onConfirmPhoneNumberResponse(
			Service.ConfirmPhoneNumberResponse resp, int current_screen) {
	}

	@Override
	public void onDeletePhoneNumberResponse(
			Service.DeletePhoneNumberResponse resp, int current_screen) {
	}

	@Override
	public void onServiceDataResponse(final Service.ServiceDataResponse resp,
			int current_screen) {
        // Only the answer to this screen's own load fills the form. The integer volume is shown as
        // text, so 40 becomes "40", which Save parses back.
        if (current_screen == SETTINGS_ACTIVITY) {
        	runOnUiThread(new Runnable() {
        	     public void run() {
        	    	 mProgressBar.setVisibility(View.GONE);
        	    		edit_firm_name.setText(resp.getTitle());
        	    		edit_firm_discription.setText(resp.getAbstract());
        	    		edit_firm_site.setText(resp.getUrl());
        	    		edit_wire_volume.setText(String.valueOf(resp.getWirevolume()));
        	    		your_address.setText(resp.getAddress());	
        	        }
        	});        	
        }	
	}
	@Override
	public void onChangeServiceDataResponse(final Service.ChangeServiceDataResponse resp, int current_screen) {
        if (current_screen == SETTINGS_ACTIVITY) {
        	runOnUiThread(new Runnable() {
       	     public void run() {
       	    	 mProgressBar.setVisibility(View.GONE);
       	    	 // OK starts a new MainActivity and closes settings. ERROR keeps the form and
       	    	 // shows the check-data toast. Any other code only hides the progress bar.
       	    	 switch(resp.getCode()){
       	    	 case OK:
       	    		Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
       	    		startActivity(intent);
       	    		finish();
       	    		 break;
				case ERROR:
	    	        Toast.makeText(SettingsActivity.this, R.string.str_check_data, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
       	    	 }
       	     }
        });
        }
		
	}
	
	@Override
	public void onError(String message, Common.RequestError.ErrorType type,
			int current_screen) {
		// A failed load or save hides the progress bar and says so; the form stays.
		if (current_screen == SETTINGS_ACTIVITY) {
			runOnUiThread(new Runnable() {
				public void run() {
					mProgressBar.setVisibility(View.GONE);
					Toast.makeText(SettingsActivity.this, R.string.str_error, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void onDefaultPhoneNumberResponse(Service.DefaultPhoneNumberResponse resp,
			int current_screen) {
		
	}

	@Override
	public void onServiceListResponse(Service.ServiceListResponse resp,
			int current_screen) {
		
	}

	@Override
	public void onRegisterResponse(Common.RegisterResponse res, int current_screen) {
		
	}
	
	/**
	 * Registers this activity with the crash manager under the key from string resources.
	 */
	private void checkForCrashes() {
		CrashManager.register(this, getString(R.string.hockeyAppKey));
	}

	/**
	 * Same key, used for the update manager's registration.
	 */
	private void checkForUpdates() {
		UpdateManager.register(this, getString(R.string.hockeyAppKey));
	}


}
