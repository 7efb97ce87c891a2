/*
 * Lets the client view and manage their phone numbers on one screen, working through the shared
 * Request object. onCreate registers this activity as the listener and asks for the phone list.
 * The add button sends a number. Its response is kept in mAddPhoneNumberResponse and enables the
 * confirm button, which sends the typed code with that response's id. Each successful response
 * tagged PHONES_MANAGER_ACTIVITY hides the progress bar, and every one except the list response
 * asks for the list again, so the ListView is rebuilt from server data after each add, confirm,
 * delete or default change. The listener is removed in onPause and set again in onResume.
 */
package ru.quarorel.carwasheradministration;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.quarorel.carwasheradministration.serverside.Request;
import ru.quarorel.carwasheradministration.settings.Settings;
import ru.quarorel.carwasheradministration.util.Clock;
import ru.quarorel.carwasheradministration.util.Utils;
import ru.washermobile.Common;
import ru.washermobile.Service;

import static ru.quarorel.carwasheradministration.settings.Consts.*;

/**
 * Every Request callback is implemented, but those for prices, service data, the service list and
 * registration are empty; this screen sends none of those requests.
 */
public class PhonesManagerActivity extends FragmentActivity implements Request.OnLoadDataListener {

	/**
	 * Shared request sender from Request.getRequest(), assigned in onCreate before onResume and
	 * onPause use it.
	 */
	private Request mRequest;
	private ListView mListPhone;
	private Button button_get_code;
	private Button button_complete_code;
	private EditText edit_add_number, edit_add_code;
	/**
	 * Server reply to the most recent add-number request; null until one arrives, and while it is
	 * null a click on the confirm button sends nothing.
	 */
	private Service.AddPhoneNumberResponse mAddPhoneNumberResponse;
	/**
	 * Adapter data, replaced on each phone-list response: position 0 holds a local placeholder
	 * with id 0, and the server's phones follow in their order, so the server's phone at index 2
	 * shows at position 3.
	 */
	private List<Service.PhoneItem> mPhones;
	/**
	 * Made visible by onStartRequest and hidden again by each response or error handler for this
	 * screen.
	 */
	private ProgressBar mProgressBar;

	@SuppressLint("SimpleDateFormat")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.main, menu);
		// The menu_time item's title shows the current time, for example "…14:05"; it is set once
		// here and then kept current by the clock below.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		final Calendar cal = Calendar.getInstance();
		final MenuItem timeMenuItem = menu.findItem(R.id.menu_time);
		timeMenuItem.setTitle(sdf.format(cal.getTime()));
		// Only minute ticks rewrite the title, since the format has no seconds field.
		Clock c = new Clock(this);
		c.AddClockTickListner(new Clock.OnClockTickListner() {

			@Override
			public void OnSecondTick(Time currentTime) {
				// Do nothing.
			}

			@Override
			public void OnMinuteTick(Time currentTime) {

				timeMenuItem.setTitle(sdf.format(Calendar.getInstance()
						.getTime()));
			}

		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean produce_value = false;

		switch (item.getItemId()) {

		// The action-bar up button explicitly starts MainActivity and finishes this screen; any
		// other item goes to the superclass.
		case android.R.id.home:
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			produce_value = true;
			break;

		default:
			produce_value = super.onOptionsItemSelected(item);
			break;
		}
		return produce_value;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Crash reporting is registered on each resume, and the listener is re-attached to undo
		// its removal in onPause.
		checkForCrashes();
		mRequest.setOnLoadDataListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		mRequest.removeOnLoadDataListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_phones_manager);

		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getString(R.string.str_actionbar_phone_manager));
		getActionBar().setIcon(R.drawable.ic_launcher);
		ImageView info = (ImageView) findViewById(R.id.help);
		info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(PhonesManagerActivity.this)
						.setTitle(null)
						.setMessage(R.string.str_activity_settings_info)
						.setNeutralButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// do nothing
									}
								}).show();
			}
		});
		edit_add_number = (EditText) findViewById(R.id.edit_add_number);
		button_get_code = (Button) findViewById(R.id.button_get_code);
		edit_add_code = (EditText) findViewById(R.id.edit_add_code);
		button_complete_code = (Button) findViewById(R.id.button_complete_code);
		mListPhone = (ListView) findViewById(R.id.listview_with_radio);
		mRequest = Request.getRequest();
		// The listener is set before the first list request, so the reply to that request can
		// reach this activity.
		mRequest.setOnLoadDataListener(this);
		Service.PhoneListRequest.Builder req = Service.PhoneListRequest
				.newBuilder().setClient(Settings.getClient());
		mRequest.sendMessage(req, PHONE_LIST_REQUEST, PHONES_MANAGER_ACTIVITY);
		// Confirmation makes sense only after a number has been added, so the button stays
		// disabled until onAddphoneNumberResponse enables it.
		button_complete_code.setEnabled(false);
		button_get_code.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A number is sent only if Utils.isPhone accepts the field text; otherwise an
				// error dialog with a single OK button appears and no request goes out.
				if (Utils.isPhone(edit_add_number.getText().toString())) {

					Service.AddPhoneNumberRequest.Builder req = Service.AddPhoneNumberRequest
							.newBuilder()
							.setClient(Settings.getClient())
							.setNumber(edit_add_number.getText().toString());
					mRequest.sendMessage(req, ADDPHONE_NUMBER_REQUEST, PHONES_MANAGER_ACTIVITY);

				} else {

					AlertDialog.Builder builder = new AlertDialog.Builder(
							PhonesManagerActivity.this);
					builder.setTitle(getResources().getString(
							R.string.str_error_dialog));
					builder.setMessage(getResources().getString(
							R.string.str_error_dialog_text));
					builder.setNegativeButton(getResources().getString(
							android.R.string.ok),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});

					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
		button_complete_code.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends the typed code as it is, with the id taken from the last add response, so
				// the server can match the code to that pending number.
				if (mAddPhoneNumberResponse != null) {
					Service.ConfirmPhoneNumberRequest.Builder req = Service.ConfirmPhoneNumberRequest
							.newBuilder()
							.setClient(Settings.getClient())
							.setCode(edit_add_code.getText().toString())
							.setId(mAddPhoneNumberResponse.getId());
					mRequest.sendMessage(req, CONFIRM_PHONE_NUMBER_REQUEST, PHONES_MANAGER_ACTIVITY);
				}
			}
		});

		// The update check is registered once per creation, unlike the crash check, which runs on
		// every resume.
		checkForUpdates();
	}

	@Override
	public void onBackPressed() {

		// Back only finishes this screen, whereas the up button also starts MainActivity.
		this.finish();
	}

	@Override
	public void onStartRequest(int current_screen) {
		// PHONES_MANAGER_ACTIVITY tags requests sent from this screen; the shared Request object
		// reports to its listener, and other screens' requests are ignored here.
		if (current_screen == PHONES_MANAGER_ACTIVITY) {
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPricesResponce(Service.PricesResponse response, int current_screen) {

	}

	@Override
	public void onChangePriceResponse(Service.ChangePriceResponse resp,
			int current_screen) {

	}

	@Override
	public void onPhoneListResponse(final Service.PhoneListResponse phonelist,
			final int current_screen) {
		// Replies tagged for other screens are ignored, as in every handler here.
		if (current_screen == PHONES_MANAGER_ACTIVITY) {

			// All view changes in response handlers are posted through runOnUiThread.
			runOnUiThread(new Runnable() {

				@SuppressLint("NewApi")
				@Override
				public void run() {
					mProgressBar.setVisibility(View.GONE);
					// A new list is built each time, so rows removed locally are gone and the
					// server's current list is shown.
					mPhones = new ArrayList<Service.PhoneItem>();
					mPhones.add(Service.PhoneItem
							.newBuilder()
							.setId(0)
							.setNumber(
									PhonesManagerActivity.this
											.getString(R.string.str_no_telephone))
							.setStatus(Service.PhoneItem.PhoneStatus.NEW)
							.setIsDefault(false).build());
					mPhones.addAll(phonelist.getPhonesList());

					// An anonymous ArrayAdapter binds each PhoneItem to the radio-button row
					// layout, inflating it only when no convertView is supplied.
					ArrayAdapter<Service.PhoneItem> adapter = new ArrayAdapter<Service.PhoneItem>(
							PhonesManagerActivity.this,
							R.layout.item_radiobutton_with_phone,
							R.id.textview1, mPhones) {
						@Override
						public View getView(final int position,
								View convertView, ViewGroup parent) {
							View v = convertView;

							if (v == null) {
								LayoutInflater vi = (LayoutInflater) PhonesManagerActivity.this
										.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								v = vi.inflate(
										R.layout.item_radiobutton_with_phone,
										null);
							}
							final TableRow table = (TableRow) v
									.findViewById(R.id.table_la);

							final ImageButton button_remove_phone = (ImageButton) v
									.findViewById(R.id.button_remove_phone);
							// Each closure captures the row position from this getView call, and
							// both delete and default requests look up mPhones by it.
							button_remove_phone.setTag(position);
							button_remove_phone
									.setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											AlertDialog.Builder builder = new AlertDialog.Builder(
													PhonesManagerActivity.this);
											builder.setMessage(getContext()
													.getResources().getString(
															R.string.str_delete));
											builder.setCancelable(true);

											builder.setPositiveButton(
													getContext()
															.getResources()
															.getString(
																	R.string.str_button_yes),
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int id) {
															// The delete request carries the server id at this
															// position. The row is then removed locally at once,
															// and the delete response later triggers a fresh
															// list request that replaces mPhones.
															Service.DeletePhoneNumberRequest.Builder req = Service.DeletePhoneNumberRequest
																	.newBuilder()
																	.setClient(
																			Settings.getClient())
																	.setId(mPhones
																			.get(position)
																			.getId());
															mRequest.sendMessage(
																	req,
																	DELETE_PHONE_NUMBER_REQUEST,
																	PHONES_MANAGER_ACTIVITY);
															mPhones.remove(position);
															notifyDataSetChanged();

														}
													});
											builder.setNegativeButton(
													getContext()
															.getResources()
															.getString(
																	R.string.str_button_no),
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int id) {
															// Choosing "no" just closes the dialog without
															// sending anything.
															dialog.cancel();
														}
													});

											AlertDialog alert = builder
													.create();
											alert.show();
										}
									});

							final TextView phone_number = (TextView) v
									.findViewById(R.id.textview1);

							final TextView status = (TextView) v
									.findViewById(R.id.textview2);

							final RadioButton r = (RadioButton) v
									.findViewById(R.id.radiobutton);
							r.setTag(position);
							// The radio button mirrors the server's isDefault flag; the
							// placeholder is built with isDefault false, so it starts unchecked.
							if (mPhones.get(position).getIsDefault()) {

								r.setChecked(true);
								notifyDataSetChanged();

							} else {

								r.setChecked(false);
							}

							table.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									// Position 0 is the placeholder, so it sends id 0; other rows
									// send their phone's server id. The radio is checked at once,
									// and the list refresh that follows the default response
									// redraws the server's state.
									if (position != 0) {
										Service.DefaultPhoneNumberRequest.Builder req = Service.DefaultPhoneNumberRequest
												.newBuilder()
												.setClient(Settings.getClient())
												.setId(mPhones.get(position)
														.getId());
										mRequest.sendMessage(req, DEFAULT_PHONE_NUMBER_REQUEST, PHONES_MANAGER_ACTIVITY);
									} else {
										Service.DefaultPhoneNumberRequest.Builder req = Service.DefaultPhoneNumberRequest
												.newBuilder()
												.setClient(Settings.getClient())
												.setId(0);
										mRequest.sendMessage(req, DEFAULT_PHONE_NUMBER_REQUEST, PHONES_MANAGER_ACTIVITY);
									}
									r.setChecked(true);
								}
							});

							// The placeholder is recognised by its text matching str_no_telephone.
							// It stays selectable but has no status line, and its delete button is
							// invisible yet still takes up space.
							if (mPhones
									.get(position)
									.getNumber()
									.equals(PhonesManagerActivity.this
											.getString(R.string.str_no_telephone))) {
								r.setEnabled(true);
								table.setEnabled(true);
								phone_number.setEnabled(true);
								phone_number
										.setText(PhonesManagerActivity.this
												.getString(R.string.str_no_telephone));
								status.setVisibility(View.GONE);
								button_remove_phone.setVisibility(View.INVISIBLE);
							} else {
								status.setVisibility(View.VISIBLE);
								button_remove_phone.setVisibility(View.VISIBLE);
								phone_number.setText(mPhones.get(position)
										.getNumber());

								// A NEW (unverified) number shows a red status and has its radio,
								// row and text disabled, so it cannot be chosen as default; a
								// CONFIRMED number shows a black status and has them enabled.
								switch (mPhones.get(position).getStatus()) {
								case NEW:
									status.setText(PhonesManagerActivity.this
											.getString(R.string.str_activity_settings_status_not_verified));
									status.setTextColor(getResources().getColor(
											R.color.red));
									phone_number.setEnabled(false);
									table.setEnabled(false);
									r.setEnabled(false);
									break;

								case CONFIRMED:
									status.setText(PhonesManagerActivity.this
											.getString(R.string.str_activity_settings_status_verified));
									status.setTextColor(getResources().getColor(
											R.color.black));
									r.setEnabled(true);
									table.setEnabled(true);
									phone_number.setEnabled(true);
									break;
								}
							}

							return v;
						}
					};

					// Attaching a new adapter redraws the whole list from mPhones.
					adapter.notifyDataSetChanged();
					mListPhone.setAdapter(adapter);

				}
			});

		}
	}

	@Override
	public void onAddphoneNumberResponse(
			final Service.AddPhoneNumberResponse addPhoneNumberResponse,
			final int current_screen) {

		// After a successful add, the list is requested again so the new number appears. The
		// response is kept for the confirm step, and the confirm button is enabled.
		if (current_screen == PHONES_MANAGER_ACTIVITY) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressBar.setVisibility(View.GONE);
					Service.PhoneListRequest.Builder req = Service.PhoneListRequest
							.newBuilder().setClient(Settings.getClient());
					mRequest.sendMessage(req, PHONE_LIST_REQUEST, PHONES_MANAGER_ACTIVITY);
					mAddPhoneNumberResponse = addPhoneNumberResponse;
					button_complete_code.setEnabled(true);
				}
			});
		}
	}

	@Override
	public void onConfirmPhoneNumberResponse(
			final Service.ConfirmPhoneNumberResponse confirmPhoneNumberResponse,
			final int current_screen) {
		// After confirmation, the confirm button is disabled again until the next add, both input
		// fields are cleared, and the list is reloaded so the number shows as verified.
		if (current_screen == PHONES_MANAGER_ACTIVITY) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mProgressBar.setVisibility(View.GONE);
					button_complete_code.setEnabled(false);
					edit_add_number.setText("");
					edit_add_code.setText("");
					Service.PhoneListRequest.Builder req = Service.PhoneListRequest
							.newBuilder().setClient(Settings.getClient());
					mRequest.sendMessage(req, PHONE_LIST_REQUEST, PHONES_MANAGER_ACTIVITY);
				}
			});
		}
	}

	@Override
	public void onDeletePhoneNumberResponse(
			Service.DeletePhoneNumberResponse deletePhoneNumberResponse,
			final int current_screen) {
		// The server's list is fetched again after a delete, replacing the local removal made in
		// the dialog.
		if (current_screen == PHONES_MANAGER_ACTIVITY) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressBar.setVisibility(View.GONE);
					Service.PhoneListRequest.Builder req = Service.PhoneListRequest
							.newBuilder().setClient(Settings.getClient());
					mRequest.sendMessage(req, PHONE_LIST_REQUEST, PHONES_MANAGER_ACTIVITY);

				}
			});
		}
	}

	@Override
	public void onServiceDataResponse(Service.ServiceDataResponse resp,
			final int current_screen) {

	}

	@Override
	public void onChangeServiceDataResponse(Service.ChangeServiceDataResponse resp,
			int current_screen) {

	}

	@Override
	public void onError(String message,
			Common.RequestError.ErrorType errorType,
			int current_screen) {
		// A failed request of this screen hides the progress bar and says so.
		if (current_screen == PHONES_MANAGER_ACTIVITY) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressBar.setVisibility(View.GONE);
					Toast.makeText(PhonesManagerActivity.this, R.string.str_error, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	@Override
	public void onDefaultPhoneNumberResponse(
			Service.DefaultPhoneNumberResponse defaultPhoneNumberResponse,
			final int current_screen) {
		// A default change only reloads the list, which redraws the radio buttons from the new
		// isDefault flags.
		if (current_screen == PHONES_MANAGER_ACTIVITY) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mProgressBar.setVisibility(View.GONE);
					Service.PhoneListRequest.Builder req = Service.PhoneListRequest
							.newBuilder().setClient(Settings.getClient());
					mRequest.sendMessage(req, PHONE_LIST_REQUEST, PHONES_MANAGER_ACTIVITY);
				}
			});
		}
	}

	@Override
	public void onServiceListResponse(Service.ServiceListResponse resp,
			int current_screen) {

	}

	@Override
	public void onRegisterResponse(Common.RegisterResponse res, int current_screen) {

	}

	private void checkForCrashes() {
		// Registers the HockeyApp crash manager with the app key stored in resources.
		CrashManager.register(this, getString(R.string.hockeyAppKey));
	}

	private void checkForUpdates() {
		// Registers the HockeyApp update manager with the same resource key used for crashes.
		UpdateManager.register(this, getString(R.string.hockeyAppKey));
	}
}
