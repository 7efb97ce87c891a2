/*
 * Runs the main administration screen: three swipeable pages for orders, waitings and history,
 * each kept in step with an action bar tab. On creation it builds the client from stored settings
 * and requests the service list. That response stores the services and company type, asks for the
 * phone list and registers for GCM push, then sends the push id to the server. Server replies come
 * through the Request.OnLoadDataListener callbacks, which post their UI work with runOnUiThread;
 * the integer screen code sent with each request picks which branch handles the reply. The
 * listener and the push broadcast receiver are attached in onResume and detached in onPause, and
 * tab counters live in static fields that the pager adapter reads when building titles.
 */
package ru.quarorel.carwasheradministration;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.quarorel.carwasheradministration.fragments.HistorySectionFragment;
import ru.quarorel.carwasheradministration.fragments.OrdersSectionFragment;
import ru.quarorel.carwasheradministration.fragments.WaitingsSectionFragment;
import ru.quarorel.carwasheradministration.serverside.Request;
import ru.quarorel.carwasheradministration.services.GcmIntentService;
import ru.quarorel.carwasheradministration.settings.Settings;
import ru.quarorel.carwasheradministration.util.Clock;
import ru.quarorel.carwasheradministration.util.Clock.OnClockTickListner;
import ru.washermobile.Common;
import ru.washermobile.Common.CallStatus;
import ru.washermobile.Common.ChangePushIdRequest;
import ru.washermobile.Common.RequestError;
import ru.washermobile.Service.AddPhoneNumberResponse;
import ru.washermobile.Service.CallsListRequest;
import ru.washermobile.Service.ChangePriceResponse;
import ru.washermobile.Service.ChangeServiceDataResponse;
import ru.washermobile.Service.ConfirmPhoneNumberResponse;
import ru.washermobile.Service.DefaultPhoneNumberRequest;
import ru.washermobile.Service.DefaultPhoneNumberResponse;
import ru.washermobile.Service.DeletePhoneNumberResponse;
import ru.washermobile.Service.PhoneItem;
import ru.washermobile.Service.PhoneItem.PhoneStatus;
import ru.washermobile.Service.PhoneListRequest;
import ru.washermobile.Service.PhoneListResponse;
import ru.washermobile.Service.PricesResponse;
import ru.washermobile.Service.ServiceDataResponse;
import ru.washermobile.Service.ServiceListRequest;
import ru.washermobile.Service.ServiceListResponse;

import static ru.quarorel.carwasheradministration.settings.Consts.*;

/**
 * Acts as the tab listener that moves the pager, and as the listener for every reply of the shared
 * Request object.
 */
@SuppressLint("SimpleDateFormat") public class MainActivity extends FragmentActivity implements ActionBar.TabListener, Request.OnLoadDataListener {

	private ViewPager mViewPager;

	/**
	 * Labels and counters are static because the static AppSectionsPagerAdapter reads them in
	 * getPageTitle; labels are loaded in onCreate, and counters start at 0 until updateTitle sets
	 * them.
	 */
	private static String sTabOrder;
	private static String sTabWaiting;
	private static String sTabHistory;
	private static int mOrdersCount = 0;
	private static int mWaitingCount = 0;
	private Request mRequest;
	private GoogleCloudMessaging mGcm;
	private String mRegId;
	/**
	 * Sender id passed to GoogleCloudMessaging.register in registerInBackground.
	 */
	private String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private ActionBar mActionBar;
	private TextView mTitle;
	/**
	 * Confirmed phones shown in the picker plus the appended "no telephone" entry; rebuilt each
	 * time the picker opens, and index-aligned with the dialog items.
	 */
	private List<PhoneItem> mPhoneItem;
	private AppSectionsPagerAdapter mAppSectionsPagerAdapter;
	private String mAccountId;
	private ProgressBar mProgressBar;
	/**
	 * Request code handed to the Play Services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		final MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.main, menu);

		// The clock item gets its title right away, then Clock refreshes it on each minute tick;
		// second ticks are ignored.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		final Calendar cal = Calendar.getInstance();
		final MenuItem timeMenuItem = menu.findItem(R.id.menu_time);
		timeMenuItem.setTitle(sdf.format(cal.getTime()));
		final Clock c = new Clock(this);
		c.AddClockTickListner(new OnClockTickListner() {

			@Override
			public void OnSecondTick(final Time currentTime) {

			}

			@Override
			public void OnMinuteTick(final Time currentTime) {
			
				timeMenuItem.setTitle(sdf.format(Calendar.getInstance().getTime()));
			}
		});

		return true;
	}

	@Override
	public void onResume() {

		super.onResume();
		// onPause removed this listener from the shared Request, so it must be attached again on
		// every resume.
		if (mRequest != null) {
			mRequest.setOnLoadDataListener(this);
		}
		checkForCrashes();
		// Registered here and unregistered in onPause; the two must stay paired, since
		// unregistering a receiver that was never registered throws IllegalArgumentException.
		registerReceiver(mPushReceiver, new IntentFilter(GcmIntentService.NOTIFICATION));
		final PhoneListRequest.Builder phone = PhoneListRequest.newBuilder().setClient(Settings.getClient());
		// Code PHONE_SHOW makes onPhoneListResponse only put the default phone in the title,
		// without opening the picker.
		mRequest.sendMessage(phone, PHONE_LIST_REQUEST, PHONE_SHOW);
		// Marks the app as open only while this screen is resumed; onPause sets it back to false.
		Settings.setAppOpen(this, true);
		GcmIntentService.cancelNotification(this);
	}

	@Override
	public void onPause() {

		super.onPause();
		if (mRequest != null) {
			mRequest.removeOnLoadDataListener(this);
		}
		unregisterReceiver(mPushReceiver);
		Settings.setAppOpen(this, false);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		sTabOrder = getResources().getString(R.string.str_tab_order);
		sTabWaiting = getResources().getString(R.string.str_tab_waiting);
		sTabHistory = getResources().getString(R.string.str_tab_history);
		mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(getSupportFragmentManager());
		// Request is shared through getRequest, so replies for any caller may reach this activity
		// while it is the listener.
		mRequest = Request.getRequest();
		mRequest.setOnLoadDataListener(this);
		mAccountId = Settings.getId(this);
		// Every later request copies this client from Settings.getClient, so it has to be stored
		// before the first sendMessage below.
		Settings.setClient(Common.Client.newBuilder().setId(mAccountId).setLang("ru").setPassword(Settings.getPassword(this)).build());
		final ServiceListRequest.Builder services = ServiceListRequest.newBuilder().setClient(Settings.getClient());
		// Code MAIN_ACTIVITY routes to onServiceListResponse. That handler then requests the phone
		// list and starts push registration.
		mRequest.sendMessage(services, SERVICE_LIST_REQUEST, MAIN_ACTIVITY);
		mActionBar = getActionBar();
		mActionBar.setIcon(R.drawable.ic_launcher);
		// The custom title view has two taps: text1 opens the phone picker and text2 reloads the
		// three lists.
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mActionBar.setCustomView(R.layout.item_actionbar_title);
		mTitle = (TextView) mActionBar.getCustomView().findViewById(R.id.text1);
		mTitle.setText(R.string.str_choose_phone);
		mTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				mProgressBar.setVisibility(View.VISIBLE);
				final PhoneListRequest.Builder phone = PhoneListRequest.newBuilder().setClient(Settings.getClient());
				// Code MAIN_ACTIVITY makes onPhoneListResponse open the phone picker. The progress
				// bar shown above is hidden there or in onError.
				mRequest.sendMessage(phone, PHONE_LIST_REQUEST, MAIN_ACTIVITY);
			}
		});
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		mViewPager.setAdapter(mAppSectionsPagerAdapter);
		// The adapter has three pages, so a limit of 3 keeps every page's fragment alive while
		// swiping.
		mViewPager.setOffscreenPageLimit(3);
		// Selecting the matching tab on swipe goes through onTabSelected, so a swipe also reloads
		// all three lists.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(final int position) {

				mAppSectionsPagerAdapter.getPageTitle(position);
				mActionBar.setSelectedNavigationItem(position);
			}
		});
		// One tab per adapter page, so tab index and page index always match; updateTitle relies
		// on this with getTabAt.
		for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {
			mActionBar.addTab(mActionBar.newTab().setText(mAppSectionsPagerAdapter.getPageTitle(i)).setTabListener(this));
		}
		final TextView refresh = (TextView) getActionBar().getCustomView().findViewById(R.id.text2);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				if (Settings.getClient() != null) {
					// Same three requests as updateOrders: first 30 of each list. Codes are
					// FROM_POUSH_WAITINGS (confirmed), FROM_POUSH_ORDERS (created or submitted) and
					// HISTORY_SECTION_FRAGMENT (completed, dated now in epoch seconds).
					final CallsListRequest.Builder waitings = CallsListRequest.newBuilder().setClient(Settings.getClient()).addStatus(CallStatus.CONFIRMED).setLimit(30).setOffset(0);
					mRequest.sendMessage(waitings, CALLS_LIST_REQUEST, FROM_POUSH_WAITINGS);
					final CallsListRequest.Builder orders = CallsListRequest.newBuilder().setClient(Settings.getClient()).addStatus(CallStatus.CREATED).addStatus(CallStatus.SUBMITTED).setLimit(30).setOffset(0);
					mRequest.sendMessage(orders, CALLS_LIST_REQUEST, FROM_POUSH_ORDERS);
					final CallsListRequest.Builder history = CallsListRequest.newBuilder().setClient(Settings.getClient()).setDate((int) (System.currentTimeMillis() / 1000L)).addStatus(CallStatus.COMPLETED).setLimit(30).setOffset(0);
					mRequest.sendMessage(history, CALLS_LIST_REQUEST, HISTORY_SECTION_FRAGMENT);
				}
			}
		});
		// Only the cancel button records that the first run is over; after the OK button the
		// dialog appears again on the next onCreate.
		if (!Settings.getNotFirstTime(this)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.first_time));
			builder.setCancelable(true);
			builder.setPositiveButton(getResources().getString(R.string.first_time_ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					final Intent intent = new Intent(MainActivity.this, ServicesAndPricesActivity.class);
					startActivity(intent);
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.first_time_cancel), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
					Settings.setNotFirstTime(MainActivity.this, true);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		// When launched from a push notification of type CLIENT_IN_PLACE, the notification's
		// "extra" text is shown in a dialog.
		if (getIntent().getExtras() != null && GcmIntentService.CLIENT_IN_PLACE.equals(getIntent().getExtras().getString("type"))) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getIntent().getExtras().getString("extra"));
			builder.setCancelable(true);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
		// Update checks run once per creation, while crash checks run on every resume.
		checkForUpdates();
	}

	/**
	 * Callbacks this screen does not act on are left empty; the listener interface requires them.
	 */
	@Override
	public void onStartRequest(int current_screen) {

	}

	@Override
	public void onPricesResponce(PricesResponse resp, int current_screen) {

	}

	@Override
	public void onChangePriceResponse(ChangePriceResponse resp, int current_screen) {

	}

	@Override
	public void onPhoneListResponse(final PhoneListResponse phonelist, final int current_screen) {

		// MAIN_ACTIVITY means the user asked to pick a phone. Any other code only refreshes the
		// title.
		if (current_screen == MAIN_ACTIVITY) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					mProgressBar.setVisibility(View.GONE);
					// An empty server list shows a toast and no picker, so the synthetic "no
					// telephone" entry is never offered alone.
					if (phonelist.getPhonesCount() != 0) {
						final ArrayList<PhoneItem> phones = new ArrayList<PhoneItem>();
						phones.addAll(phonelist.getPhonesList());
						// The synthetic entry has id 0 and status CONFIRMED so it survives the
						// filter below and always ends up last in mPhoneItem.
						phones.add(PhoneItem.newBuilder().setId(0).setNumber(getResources().getString(R.string.str_no_telephone)).setIsDefault(false).setStatus(PhoneStatus.CONFIRMED).build());
						mPhoneItem = new ArrayList<PhoneItem>();
						for (int i = 0; i < phones.size(); i++) {
							// Keeps only CONFIRMED phones; e.g. server phones A (confirmed) and B
							// (pending) give mPhoneItem = [A, no telephone].
							switch (phones.get(i).getStatus()) {
								case CONFIRMED:
									mPhoneItem.add(phones.get(i));
									break;
								default:
									break;
							}
						}
						// items[i] is the number of mPhoneItem[i]; switchPhone maps the clicked
						// index back to a phone through this order.
						final CharSequence[] items = new CharSequence[mPhoneItem.size()];
						for (int i = 0; i < mPhoneItem.size(); i++) {
							items[i] = mPhoneItem.get(i).getNumber();
						}
						switchPhone(items, mPhoneItem);
					} else {
						Toast.makeText(MainActivity.this, R.string.str_empty_phones, Toast.LENGTH_SHORT).show();
					}
				}
			});

		} else {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					mProgressBar.setVisibility(View.GONE);
					final ArrayList<PhoneItem> phones = new ArrayList<PhoneItem>();
					phones.addAll(phonelist.getPhonesList());
					// If several phones are marked default the last one wins; with none marked,
					// the title keeps its current text.
					for (int i = 0; i < phones.size(); i++) {
						if (phones.get(i).getIsDefault()) {
							mTitle.setText(phones.get(i).getNumber());
						}
					}
				}
			});
		}
	}

	@Override
	public void onAddphoneNumberResponse(AddPhoneNumberResponse resp, int current_screen) {

	}

	@Override
	public void onConfirmPhoneNumberResponse(ConfirmPhoneNumberResponse resp, int current_screen) {

	}

	@Override
	public void onDeletePhoneNumberResponse(DeletePhoneNumberResponse resp, int current_screen) {

	}

	@Override
	public void onServiceDataResponse(ServiceDataResponse resp, int current_screen) {

	}

	@Override
	public void onChangeServiceDataResponse(ChangeServiceDataResponse resp, int current_screen) {

	}

	@Override
	public void onError(final String message, final RequestError.ErrorType type, final int current_screen) {
		
		runOnUiThread(new Runnable() {
		
			@Override
			public void run() {
			
				// Only MAIN_ACTIVITY requests are tied to the progress bar, so other failures leave
				// it alone.
				if (current_screen == MAIN_ACTIVITY) {
					mProgressBar.setVisibility(View.GONE);
				}
				// Both handled types clear the stored password, open LoginActivity with "extra"
				// set to "extra" or "password", and finish this screen; other types only affect
				// the progress bar above.
				if (type != null) {
					if (type == RequestError.ErrorType.TRIAL_EXPIRED) {
						final Intent i = new Intent(MainActivity.this, LoginActivity.class);
						i.putExtra("extra", "extra");
						Settings.setPassword(getApplicationContext(), null);
						startActivity(i);
						finish();
					}
					if (type == RequestError.ErrorType.PASSWORD_MISMATCH) {
						final Intent i = new Intent(MainActivity.this, LoginActivity.class);
						i.putExtra("extra", "password");
						Settings.setPassword(getApplicationContext(), null);
						startActivity(i);
						finish();
					}
				}
			}
		});
	}

	@Override
	public void onDefaultPhoneNumberResponse(DefaultPhoneNumberResponse resp, int current_screen) {

	}

	@Override
	public void onServiceListResponse(final ServiceListResponse resp, int current_screen) {

		if (current_screen == MAIN_ACTIVITY) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {

					// The first service's type becomes the company type; a client with no
					// services yet keeps the stored one.
					if (resp.getServicesCount() > 0) {
						Settings.setCompanyType(MainActivity.this, resp.getServices(0).getType());
					}
					// Services are stored before the phone request and push registration so later
					// screens can read them from Settings.
					Settings.setService(resp.getServicesList());
					final PhoneListRequest.Builder phone = PhoneListRequest.newBuilder().setClient(Settings.getClient());
					mRequest.sendMessage(phone, PHONE_LIST_REQUEST, PHONE_SHOW);
					// Push registration is skipped when Play Services is unavailable;
					// checkPlayServices may also show a dialog or finish the activity.
					if (checkPlayServices()) {
						mGcm = GoogleCloudMessaging.getInstance(MainActivity.this);
						mRegId = getRegistrationId(MainActivity.this);
						registerInBackground();				
					}					
				}
			});
		}
	}
	
	@Override
	public void onRegisterResponse(Common.RegisterResponse res, int current_screen) {

	}
	
	/**
	 * Page 0 is orders, 1 is waitings and any other index is history; fragments are created on
	 * demand by getItem.
	 */
	public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {

		public AppSectionsPagerAdapter(final FragmentManager fm) {

			super(fm);

		}

		@Override
		public Fragment getItem(final int i) {

			Fragment fragment;
			switch (i) {
				case 0:
					fragment = new OrdersSectionFragment();
					break;
				case 1:
					fragment = new WaitingsSectionFragment();
					break;
				default:
					fragment = new HistorySectionFragment();
					break;
			}
			return fragment;
		}

		/**
		 * POSITION_NONE tells ViewPager on notifyDataSetChanged to treat every page as changed.
		 */
		@Override
		public int getItemPosition(final Object object) {

			return POSITION_NONE;
		}

		@Override
		public int getCount() {

			return 3;
		}

		@Override
		public CharSequence getPageTitle(final int position) {

			// Example: position 0 with mOrdersCount 5 gives three spaces, the order label, " ( 5
			// )" and four spaces; history never shows a count.
			return position == 0 ? "   " + sTabOrder + " ( " + mOrdersCount + " )    " : position == 1 ? "   " + sTabWaiting + " ( " + mWaitingCount + " )    " : "   " + sTabHistory + "   ";
		}
	}

	/**
	 * Expects each NOTIFICATION broadcast to carry extras with an "extra" string, which it shows
	 * in an OK dialog.
	 */
	private BroadcastReceiver mPushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
			builder.setMessage(intent.getExtras().getString("extra"));
			builder.setCancelable(true);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				}
			});
			final AlertDialog alert = builder.create();
			alert.show();
		}
	};

	/**
	 * position is a screen code, not a tab index. ORDERS_SECTION_FRAGMENT updates orders and
	 * WAITING_SECTION_FRAGMENT updates waiting. Any other code just redraws the history label and
	 * ignores counter.
	 */
	public void updateTitle(int position, int counter) {

		// Example: updateTitle(ORDERS_SECTION_FRAGMENT, 4) sets mOrdersCount to 4 and rebuilds tab
		// 0's text from the adapter, so the title format lives only in getPageTitle.
		switch (position) {
			case ORDERS_SECTION_FRAGMENT:
				mOrdersCount = counter;
				mActionBar.getTabAt(0).setText(mAppSectionsPagerAdapter.getPageTitle(0));
				break;
			case WAITING_SECTION_FRAGMENT:
				mWaitingCount = counter;
				mActionBar.getTabAt(1).setText(mAppSectionsPagerAdapter.getPageTitle(1));
				break;
			default:
				mActionBar.getTabAt(2).setText(mAppSectionsPagerAdapter.getPageTitle(2));
				break;
		}
	}

	@Override
	public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction fragmentTransaction) {

	}

	@Override
	public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction fragmentTransaction) {

		// Any tab selection moves the pager and reloads all three lists, not just the selected
		// one.
		mViewPager.setCurrentItem(tab.getPosition());
		updateOrders();
	}

	@Override
	public void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction fragmentTransaction) {

	}

	private void switchPhone(final CharSequence[] items, final List<PhoneItem> phones) {

		if (items != null) {
			// Preselects the last entry, the "no telephone" item, unless a phone is default; e.g.
			// [A, B, none] with B default preselects 1, with none default preselects 2.
			int position = phones.size() - 1;
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.str_telephone));
			for (int i = 0; i < phones.size(); i++) {
				if (phones.get(i).getIsDefault()) {
					position = i;
				}
			}
			builder.setSingleChoiceItems(items, position, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int item) {

					// The title shows the picked number at once, before the server answers the
					// default-phone request.
					mTitle.setText("" + items[item]);
					if (phones.size() != item) {
						final DefaultPhoneNumberRequest.Builder req = DefaultPhoneNumberRequest.newBuilder().setClient(Settings.getClient()).setId(phones.get(item).getId());
						mRequest.sendMessage(req, DEFAULT_PHONE_NUMBER_REQUEST, MAIN_ACTIVITY);
					} 
					dialog.dismiss();
				}
			});
			final AlertDialog alert = builder.create();
			alert.show();
		} else {
			Toast.makeText(this, R.string.str_empty_phones, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Static, so it can be called without an activity instance; it goes to Request.getRequest()
	 * directly and sends nothing until a client is stored.
	 */
	public static void updateOrders() {

		if (Settings.getClient() != null) {
			final CallsListRequest.Builder waitings = CallsListRequest.newBuilder().setClient(Settings.getClient()).addStatus(CallStatus.CONFIRMED).setLimit(30).setOffset(0);
			Request.getRequest().sendMessage(waitings, CALLS_LIST_REQUEST, FROM_POUSH_WAITINGS);
			final CallsListRequest.Builder orders = CallsListRequest.newBuilder().setClient(Settings.getClient()).addStatus(CallStatus.CREATED).addStatus(CallStatus.SUBMITTED).setLimit(30).setOffset(0);
			Request.getRequest().sendMessage(orders, CALLS_LIST_REQUEST, FROM_POUSH_ORDERS);
			// The date is the current time in whole seconds; e.g. 1,700,000,000,123 ms becomes
			// 1,700,000,000.
			final CallsListRequest.Builder history = CallsListRequest.newBuilder().setClient(Settings.getClient()).setDate((int) (System.currentTimeMillis() / 1000L)).addStatus(CallStatus.COMPLETED).setLimit(30).setOffset(0);
			Request.getRequest().sendMessage(history, CALLS_LIST_REQUEST, HISTORY_SECTION_FRAGMENT);

		}
	}

	/**
	 * Returns true only on SUCCESS; a recoverable error shows the resolution dialog and returns
	 * false, and any other error finishes the activity and returns false.
	 */
	private boolean checkPlayServices() {
		
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				finish();
			}
			return false;
		}
		
		return true;
	}
	
	/**
	 * GoogleCloudMessaging.register blocks on the network, so it runs on an AsyncTask; on
	 * IOException nothing is stored or sent, and registration runs again on the next MAIN_ACTIVITY
	 * service list reply.
	 */
	private void registerInBackground() {
		
		new AsyncTask<Object, Object, Object>() {
		
			@Override
			protected Object doInBackground(Object... params) {
				
				String msg;
				try {
					if (mGcm == null) {
						mGcm = GoogleCloudMessaging.getInstance(MainActivity.this);
					}
					mRegId = mGcm.register(SENDER_ID);
					msg = "Device registered, registration ID="+mRegId;
					// Storing comes before sending because sendRegistrationIdToBackend reads the
					// id back from Settings.
					storeRegistrationId(MainActivity.this, mRegId);
					sendRegistrationIdToBackend();
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}
			
		}.execute(null, null, null);
	}
	
	/**
	 * Returns "" when no id is stored or it was saved under another version code; e.g. an id
	 * stored under version 3 is rejected once the app reports 4.
	 */
	private String getRegistrationId(Context context){
		
		String registrationId = Settings.getRegistrationId(this);
		if (registrationId.isEmpty()) {
			return "";
		}		   
		
		// A stored id is only valid for the app version it was registered with
		int registeredVersion = Settings.getAppVersion(this);
		int currentVersion = getAppVersion(context);		
		if (registeredVersion != currentVersion) {		    
			return "";
		}
		
		return registrationId; 
	}
	
	/**
	 * Reads this package's own versionCode; a NameNotFoundException is rethrown as a
	 * RuntimeException.
	 */
	private static int getAppVersion(Context context) {
		
		try {		    
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);		    
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		    throw new RuntimeException("Could not get package name: " + e);
		}
	}	
	
	/**
	 * Saving the version beside the id is what lets getRegistrationId reject ids from an earlier
	 * build.
	 */
	private void storeRegistrationId(Context context, String regId){
		
		int app_version = getAppVersion(context);
		Settings.setRegistrationId(this, regId);
		Settings.setAppVersion(this, app_version);
	}
	
	private void sendRegistrationIdToBackend() {

		// The server receives the id with a "g:" prefix, under screen code 0, which no handler in
		// this activity acts on.
		final ChangePushIdRequest.Builder message = ChangePushIdRequest.newBuilder().setClient(Settings.getClient()).setPushid("g:"+Settings.getRegistrationId(this));
		Request.getRequest().sendMessage(message, CHANGE_PUSH_ID_REQUEST, 0);
		Log.d("!!!", "Reg_ID_SENDED");
	}
	
	/**
	 * HockeyApp crash check, run from onResume with the key from resources.
	 */
	private void checkForCrashes() {
		CrashManager.register(this, getString(R.string.hockeyAppKey));
	}
	
	private void checkForUpdates() {
		UpdateManager.register(this, getString(R.string.hockeyAppKey));
	}
}
