/*
 * Login screen: on OK it stores a client in Settings built from the saved id, language "ru" and
 * the typed password, then sends a service list request through Request tagged MAIN_ACTIVITY. The
 * progress bar shows when that request starts. A reply for that tag stores the first service's
 * type and the password, starts MainActivity and finishes the current activity. An error for that
 * tag hides the progress bar and shows the incorrect-password message in red. The recover and
 * register buttons open web pages formatted with the saved id.
 */
package ru.quarorel.carwasheradministration.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.quarorel.carwasheradministration.MainActivity;
import ru.quarorel.carwasheradministration.R;
import ru.quarorel.carwasheradministration.serverside.Request;
import ru.quarorel.carwasheradministration.settings.Settings;
import ru.washermobile.Common;
import ru.washermobile.Service;

import static ru.quarorel.carwasheradministration.settings.Consts.*;

/**
 * Login screen. The typed password is sent with a service list request, and a reply for screen
 * MAIN_ACTIVITY opens MainActivity.
 */
public class FragmentLogin extends Fragment implements Request.OnLoadDataListener {
    private ProgressBar mProgressBar;
    private EditText edit;
    private TextView title;
    /**
     * Object from Request.getRequest(); this fragment registers itself on it as a listener and
     * removes itself in onPause.
     */
    private Request mRequest;
    /**
     * Format templates whose %s takes the id from Settings.
     */
    private String mURL = "http://register.service.example/register/account/%s";
    private String mURLrecover = "http://register.service.example/register/reset/%s";

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers after each pause, since onPause removed this listener.
        if (mRequest != null) mRequest.setOnLoadDataListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRequest != null) mRequest.removeOnLoadDataListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_registration, container, false);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        mRequest = Request.getRequest();
        // Registered here as well, so replies can reach the fragment as soon as its view exists.
        mRequest.setOnLoadDataListener(this);
        title = (TextView) rootView.findViewById(R.id.title);
        edit = (EditText) rootView.findViewById(R.id.edittext);
        Button ok = (Button) rootView.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The client built here holds the typed password; Settings ends up holding it, and
                // the request below reads it back.
                Common.Client.Builder client = Common.Client.newBuilder().setId(Settings.getId(getActivity())).setLang("ru").setPassword(edit.getText().toString());
                Settings.setClient(Common.Client.newBuilder().setId(Settings.getId(getActivity())).setLang("ru").build());
                Settings.setClient(client.build());
                Service.ServiceListRequest.Builder services = Service.ServiceListRequest.newBuilder().setClient(Settings.getClient());
                // MAIN_ACTIVITY tags this screen. onStartRequest, onError and onServiceListResponse
                // react only to that value.
                mRequest.sendMessage(services, SERVICE_LIST_REQUEST, MAIN_ACTIVITY);
            }
        });
        Button recover = (Button) rootView.findViewById(R.id.recover);
        recover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id from Settings fills the template, and the system opens whatever app
                // handles the resulting ACTION_VIEW URI.
                String url = String.format(mURLrecover, Settings.getId(getActivity()));
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        Button register = (Button) rootView.findViewById(R.id.register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = String.format(mURL, Settings.getId(getActivity()));
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        // Any arguments bundle, whatever it holds, makes the screen open with the
        // incorrect-password message in red.
        if (getArguments() != null) {
            title.setText(R.string.registration_password_incorrect);
            title.setTextColor(getActivity().getResources().getColor(R.color.red));
        }
        return rootView;
    }

    @Override
    public void onStartRequest(int current_screen) {
        // Requests tagged for other screens leave the progress bar alone.
        if (current_screen == MAIN_ACTIVITY)
            mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Replies this screen does not use are left empty; the listener interface requires these
     * methods.
     */
    @Override
    public void onPricesResponce(Service.PricesResponse response, int current_screen) {
    }

    @Override
    public void onChangePriceResponse(Service.ChangePriceResponse resp, int current_screen) {
    }

    @Override
    public void onPhoneListResponse(Service.PhoneListResponse phonelist, int current_screen) {
    }

    @Override
    public void onAddphoneNumberResponse(Service.AddPhoneNumberResponse resp, int current_screen) {
    }

    @Override
    public void onConfirmPhoneNumberResponse(Service.ConfirmPhoneNumberResponse resp, int current_screen) {
    }

    @Override
    public void onDeletePhoneNumberResponse(Service.DeletePhoneNumberResponse resp, int current_screen) {
    }

    @Override
    public void onServiceDataResponse(Service.ServiceDataResponse resp, int current_screen) {
    }

    @Override
    public void onChangeServiceDataResponse(Service.ChangeServiceDataResponse resp, int current_screen) {
    }

    @Override
    public void onError(String message, Common.RequestError.ErrorType type, final int current_screen) {
        // Callbacks may arrive while the fragment is detached, and without an activity there is
        // nothing to update. UI changes are posted to the main thread through runOnUiThread.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (current_screen == MAIN_ACTIVITY) {
                    mProgressBar.setVisibility(View.GONE);
                    title.setText(R.string.registration_password_incorrect);
                    title.setTextColor(getActivity().getResources().getColor(R.color.red));
                }
            }
        });
    }

    @Override
    public void onDefaultPhoneNumberResponse(Service.DefaultPhoneNumberResponse resp, int current_screen) {
    }

    @Override
    public void onRegisterResponse(Common.RegisterResponse res, int current_screen) {

    }

    @Override
    public void onServiceListResponse(final Service.ServiceListResponse resp, final int current_screen) {
        // Replies for other screens, or replies that arrive while the fragment is detached, are
        // ignored.
        if (current_screen == MAIN_ACTIVITY && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the first service's type is stored; an empty list leaves the stored one.
                    if (resp.getServicesCount() > 0)
                        Settings.setCompanyType(getActivity(), resp.getServices(0).getType());
                    mProgressBar.setVisibility(View.GONE);
                    // The password is saved only after a successful reply, and it is read again
                    // from the text field at that moment.
                    Settings.setPassword(getActivity(), edit.getText().toString());
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    getActivity().startActivity(intent);
                    // Finishing the host activity keeps the login screen out of the back stack
                    // once MainActivity is running.
                    getActivity().finish();
                }
            });
        }
    }
}
