/*
 * Shows and edits the price list of a car wash by service: one shared Request sends a prices
 * request on creation, and the answer is merged with the service list from Settings into MPrise
 * rows shown in a ListView. Save flattens the adapter's rows back into PriceItem messages and
 * sends them in a change-price request. Company type 1 prices each service by car type; any other
 * type prices it by wheel radius, and layouts, row expansion and response parsing all branch on
 * this same check. The activity is attached as the Request listener in onCreate and onResume and
 * detached in onPause, and callbacks act only when tagged with this screen's code.
 */
package ru.quarorel.carwasheradministration;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.quarorel.carwasheradministration.adapters.AdapterServicesAndPrices;
import ru.quarorel.carwasheradministration.models.MPrise;
import ru.quarorel.carwasheradministration.serverside.Request;
import ru.quarorel.carwasheradministration.serverside.Request.OnLoadDataListener;
import ru.quarorel.carwasheradministration.settings.Settings;
import ru.quarorel.carwasheradministration.util.Clock;
import ru.quarorel.carwasheradministration.util.Clock.OnClockTickListner;
import ru.washermobile.Common;
import ru.washermobile.Common.CarType;
import ru.washermobile.Common.DiscRadius;
import ru.washermobile.Common.RegisterResponse;
import ru.washermobile.Common.RequestError.ErrorType;
import ru.washermobile.Service.AddPhoneNumberResponse;
import ru.washermobile.Service.ChangePriceRequest;
import ru.washermobile.Service.ChangePriceResponse;
import ru.washermobile.Service.ChangeServiceDataResponse;
import ru.washermobile.Service.ConfirmPhoneNumberResponse;
import ru.washermobile.Service.DefaultPhoneNumberResponse;
import ru.washermobile.Service.DeletePhoneNumberResponse;
import ru.washermobile.Service.PhoneListResponse;
import ru.washermobile.Service.PriceItem;
import ru.washermobile.Service.PricesRequest;
import ru.washermobile.Service.PricesResponse;
import ru.washermobile.Service.ServiceDataResponse;
import ru.washermobile.Service.ServiceListResponse;

import static ru.quarorel.carwasheradministration.settings.Consts.*;

public class ServicesAndPricesActivity extends FragmentActivity implements OnLoadDataListener {

	private TextView mButtonCancel;
	private TextView mButtonSave;
	private ListView mList;
	/**
	 * Shared instance from Request.getRequest(); it stays non-null after onCreate, and only its
	 * listener registration changes with the lifecycle.
	 */
	private Request mRequest;
	/**
	 * Null until the first prices response is shown; the save handler uses this to skip sending.
	 */
	private AdapterServicesAndPrices mAdapter;
	private ProgressBar mProgressBar;
	/**
	 * Holds the server's items after a prices response, then is replaced by the flattened list
	 * built on save.
	 */
	private List<PriceItem> mPrises;
	/**
	 * Set by the first error-triggered resend and not cleared anywhere here, so an activity
	 * instance retries the prices request at most once.
	 */
	private boolean mRetried;

	@SuppressLint("SimpleDateFormat")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = new MenuInflater(ServicesAndPricesActivity.this);
		inflater.inflate(R.menu.main, menu);

		// Gives titles such as year-month-day then hour:minute in 24-hour form, with no seconds,
		// which is why only minute ticks update it.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Calendar c = Calendar.getInstance();

		// Set at once, since the first minute tick may be up to a minute away.
		final MenuItem timeMenuItem = menu.findItem(R.id.menu_time);
		timeMenuItem.setTitle(sdf.format(c.getTime()));

		Clock clock = new Clock(this);
		clock.AddClockTickListner(new OnClockTickListner() {

			// Ignored, because the title shows no seconds.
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
		boolean ret_value;
		// The home item is the up arrow enabled in onCreate; it behaves like Back, and other items
		// go to the default handling.
		switch (item.getItemId()) {
		case android.R.id.home:
			super.onBackPressed();
			ret_value = true;
			break;
		default:
			ret_value = super.onOptionsItemSelected(item);
			break;
		}
		return ret_value;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers the crash reporter on every resume, not only on first creation.
		checkForCrashes();
		if (mRequest != null) {
			// Registered again here because onPause removes it, so responses are handled while the
			// activity is in the foreground.
			mRequest.setOnLoadDataListener(ServicesAndPricesActivity.this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mRequest != null) {
			mRequest.removeOnLoadDataListener(ServicesAndPricesActivity.this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Company type 1 gets the car-type layout, other types the wheel layout; the save handler
		// and the response parser test the same value.
		if (Settings.getCompanyType(this) == 1) {
			setContentView(R.layout.activity_services_and_prices);
		} else {
			setContentView(R.layout.servises_and_prices_weel);
		}
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setIcon(R.drawable.ic_launcher);
		getActionBar().setTitle(getString(R.string.str_actionbar_services_and_prices));

		// Built now and sent at once; the retry in onError builds an identical request.
		PricesRequest.Builder pr = PricesRequest.newBuilder().setClient(Settings.getClient());
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		mRequest = Request.getRequest();
		mRequest.setOnLoadDataListener(this);
		// PRICES_REQUEST sends the prices request built above, tagged with screen
		// SERVICES_AND_PRICES_ACTIVITY.
		mRequest.sendMessage(pr, PRICES_REQUEST, SERVICES_AND_PRICES_ACTIVITY);

		mList = (ListView) findViewById(R.id.list_prise);

		mButtonCancel = (TextView) findViewById(R.id.button_cancel);
		mButtonCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mButtonSave = (TextView) findViewById(R.id.button_save);
		mButtonSave.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				// Before the prices have loaded there is no grid, so nothing is sent.
				if (mAdapter == null) {
					return;
				}
				ArrayList<MPrise> prises = mAdapter.getPrises();

				PriceItem.Builder prise_item;
				mPrises = new ArrayList<PriceItem>();
				// Each row becomes one PriceItem per column with the row id as sid: seven per
				// service for type 1, ten otherwise, so 3 services give 21 or 30 items.
				for (int i = 0; i < prises.size(); i++) {
					// The company type is read again for each row, so every row follows whichever
					// branch the stored setting gives.
					if (Settings.getCompanyType(getApplicationContext()) == 1) {
						// The AB column is sent under car type PASSENGERA.
						prise_item = PriceItem.newBuilder().setCartype(CarType.PASSENGERA).setPrice(prises.get(i).getPricePassengerAB()).setSid(prises.get(i).getId());
						mPrises.add(prise_item.build());
						prise_item = PriceItem.newBuilder().setCartype(CarType.PASSENGERC).setPrice(prises.get(i).getPricePassengerC()).setSid(prises.get(i).getId());
						mPrises.add(prise_item.build());
						prise_item = PriceItem.newBuilder().setCartype(CarType.PASSENGERD).setPrice(prises.get(i).getPricePassengerD()).setSid(prises.get(i).getId());
						mPrises.add(prise_item.build());
						prise_item = PriceItem.newBuilder().setCartype(CarType.PASSENGERE).setPrice(prises.get(i).getPricePassengerE()).setSid(prises.get(i).getId());
						mPrises.add(prise_item.build());
						prise_item = PriceItem.newBuilder().setCartype(CarType.CROSSOVER).setPrice(prises.get(i).getPriceCrossover()).setSid(prises.get(i).getId());
						mPrises.add(prise_item.build());
						prise_item = PriceItem.newBuilder().setCartype(CarType.OFFROAD).setPrice(prises.get(i).getPriceOffroad()).setSid(prises.get(i).getId());
						mPrises.add(prise_item.build());
						prise_item = PriceItem.newBuilder().setCartype(CarType.MINIBUS).setPrice(prises.get(i).getPriceMinibus()).setSid(prises.get(i).getId());
						mPrises.add(prise_item.build());
					} else {
						prise_item = PriceItem.newBuilder().setRadius(DiscRadius.R13).setPrice(prises.get(i).getPrise13()).setSid(prises.get(i).getId());
						mPrises.add(prise_item.build());
						prise_item = PriceItem.newBuilder().setRadius(DiscRadius.R14).setPrice(prises.get(i).getPrise14()).setSid(prises.get(i).getId());
						mPrises.add(prise_item.build());
						prise_item = PriceItem.newBuilder().setRadius(DiscRadius.R15).setPrice(prises.get(i).getPrise15()).setSid(prises.get(i).getId());
						mPrises.add(prise_item.build());
						prise_item = PriceItem.newBuilder().setRadius(DiscRadius.R16).setPrice(prises.get(i).getPrise16()).setSid(prises.get(i).getId());
						mPrises.add(prise_item.build());
						prise_item = PriceItem.newBuilder().setRadius(DiscRadius.R17).setPrice(prises.get(i).getPrise17()).setSid(prises.get(i).getId());
						mPrises.add(prise_item.build());
						prise_item = PriceItem.newBuilder().setRadius(DiscRadius.R18).setPrice(prises.get(i).getPrise18()).setSid(prises.get(i).getId());
						mPrises.add(prise_item.build());
						prise_item = PriceItem.newBuilder().setRadius(DiscRadius.R19).setPrice(prises.get(i).getPrise19()).setSid(prises.get(i).getId());
						mPrises.add(prise_item.build());
						prise_item = PriceItem.newBuilder().setRadius(DiscRadius.R20).setPrice(prises.get(i).getPrise20()).setSid(prises.get(i).getId());
						mPrises.add(prise_item.build());
						prise_item = PriceItem.newBuilder().setRadius(DiscRadius.R21).setPrice(prises.get(i).getPrise21()).setSid(prises.get(i).getId());
						mPrises.add(prise_item.build());
						prise_item = PriceItem.newBuilder().setRadius(DiscRadius.R22).setPrice(prises.get(i).getPrise22()).setSid(prises.get(i).getId());
						mPrises.add(prise_item.build());
					}
				}
				// All items go in one request with the client from Settings.
				ChangePriceRequest.Builder change_prise = ChangePriceRequest.newBuilder().setClient(Settings.getClient()).addAllPrices(mPrises);
				// CHANGE_PRICE_REQUEST sends the changed prices, tagged with the same screen code.
				mRequest.sendMessage(change_prise, CHANGE_PRICE_REQUEST, SERVICES_AND_PRICES_ACTIVITY);
			}
		});

		// Registers the update check once, on creation only.
		checkForUpdates();
	}

	@Override
	public void onStartRequest(int current_screen) {
		// Only events tagged SERVICES_AND_PRICES_ACTIVITY, the screen code this activity passes to
		// sendMessage, touch the progress bar.
		if (current_screen == SERVICES_AND_PRICES_ACTIVITY) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onChangePriceResponse(ChangePriceResponse resp, int current_screen) {
	}

	@Override
	public void onPricesResponce(final PricesResponse response, int current_screen) {
		// Without a service list from Settings there are no rows to build, so the response is
		// dropped.
		if (Settings.getService() != null) {
			if (current_screen == SERVICES_AND_PRICES_ACTIVITY) {
				// Views are only touched through runOnUiThread, so this callback does not need to
				// run on the main thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mProgressBar.setVisibility(View.GONE);
						mPrises = response.getPricesList();
						ArrayList<MPrise> prise = new ArrayList<MPrise>();
						List<Common.Service> services = Settings.getService();
						// Rows follow the order of the Settings service list; price items whose
						// sid matches no service are not shown.
						for (int i = 0; i < services.size(); i++) {
							MPrise item = new MPrise();
							item.setServiceTitle(services.get(i).getName());
							item.setId(services.get(i).getId());
							// Scans every price item for each service, so the cost is services
							// times items; if two items share a sid and column, the later one
							// wins, and a column with no item keeps the MPrise default.
							for (int j = 0; j < mPrises.size(); j++) {
								if (services.get(i).getId() == mPrises.get(j).getSid()) {
									if (Settings.getCompanyType(getApplicationContext()) == 1) {
										// A car type outside the seven handled cases is skipped.
										switch (mPrises.get(j).getCartype()) {
										case PASSENGERA:
											// The (int) cast drops any fractional part, e.g. 349.9
											// becomes 349, and the save handler sends these ints
											// back.
											item.setPricePassengerAB((int) mPrises.get(j).getPrice());
											break;
										case PASSENGERC:
											item.setPricePassengerC((int) mPrises.get(j).getPrice());
											break;
										case PASSENGERD:
											item.setPricePassengerD((int) mPrises.get(j).getPrice());
											break;
										case PASSENGERE:
											item.setPricePassengerE((int) mPrises.get(j).getPrice());
											break;
										case CROSSOVER:
											item.setPriceCrossover((int) mPrises.get(j).getPrice());
											break;
										case OFFROAD:
											item.setPriceOffroad((int) mPrises.get(j).getPrice());
											break;
										case MINIBUS:
											item.setPriceMinibus((int) mPrises.get(j).getPrice());
											break;
										default:
											break;
										}
									} else {
										// Only radii R13 to R22 are kept; others fall to the
										// default case and are skipped.
										switch (mPrises.get(j).getRadius()) {
										case R13:
											item.setPrise13((int) mPrises.get(j).getPrice());
											break;
										case R14:
											item.setPrise14((int) mPrises.get(j).getPrice());
											break;
										case R15:
											item.setPrise15((int) mPrises.get(j).getPrice());
											break;
										case R16:
											item.setPrise16((int) mPrises.get(j).getPrice());
											break;
										case R17:
											item.setPrise17((int) mPrises.get(j).getPrice());
											break;
										case R18:
											item.setPrise18((int) mPrises.get(j).getPrice());
											break;
										case R19:
											item.setPrise19((int) mPrises.get(j).getPrice());
											break;
										case R20:
											item.setPrise20((int) mPrises.get(j).getPrice());
											break;
										case R21:
											item.setPrise21((int) mPrises.get(j).getPrice());
											break;
										case R22:
											item.setPrise22((int) mPrises.get(j).getPrice());
											break;
										default:
											break;
										}
									}
								}
							}
							prise.add(item);

							// The row layout follows the same company-type choice as the screen
							// layout in onCreate.
							int res;
							if (Settings.getCompanyType(getApplicationContext()) == 1) {
								res = R.layout.item_row_price_list;
							} else {
								res = R.layout.item_row_price_list_weel;
							}
							// The adapter is rebuilt from the rows so far on each pass of the
							// outer loop; the one set after the last pass holds every service, and
							// an empty service list leaves mAdapter unset.
							mAdapter = new AdapterServicesAndPrices(ServicesAndPricesActivity.this, prise, Settings.getCompanyType(getApplicationContext()), res);
							mList.setAdapter(mAdapter);
						}
					}
				});
			}
		}
	}

	/**
	 * The remaining listener callbacks are part of OnLoadDataListener, and this activity does not
	 * act on them.
	 */
	@Override
	public void onDefaultPhoneNumberResponse(DefaultPhoneNumberResponse resp, int current_screen) {
	}

	@Override
	public void onPhoneListResponse(PhoneListResponse phonelist, int current_screen) {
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
	public void onServiceListResponse(ServiceListResponse resp, int current_screen) {
	}

	@Override
	public void onServiceDataResponse(ServiceDataResponse resp, int current_screen) {
	}

	@Override
	public void onChangeServiceDataResponse(ChangeServiceDataResponse resp, int current_screen) {
	}

	@Override
	public void onRegisterResponse(RegisterResponse res, int current_screen) {
	}

	@Override
	public void onError(String message, ErrorType type, int current_screen) {
		// Errors tagged for other screens are ignored and leave the progress bar as it is.
		if (current_screen == SERVICES_AND_PRICES_ACTIVITY) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mProgressBar.setVisibility(View.GONE);
					// Retry loading the prices once after an error; a second error is shown.
					if (mRetried) {
						// A second error only shows a short toast; the list stays as it was and
						// the user can still cancel.
						Toast.makeText(ServicesAndPricesActivity.this, R.string.str_error, Toast.LENGTH_SHORT).show();
						return;
					}
					// Set before resending, so an error on the resent request goes to the toast
					// branch.
					mRetried = true;
					PricesRequest.Builder pr = PricesRequest.newBuilder().setClient(Settings.getClient());
					mRequest.sendMessage(pr, PRICES_REQUEST, SERVICES_AND_PRICES_ACTIVITY);
				}
			});
		}
	}

	private void checkForCrashes() {
		// Uses the HockeyApp key from string resources; it is called on each resume.
		CrashManager.register(this, getString(R.string.hockeyAppKey));
	}

	private void checkForUpdates() {
		// Uses the same resource key as the crash reporter.
		UpdateManager.register(this, getString(R.string.hockeyAppKey));
	}

}
