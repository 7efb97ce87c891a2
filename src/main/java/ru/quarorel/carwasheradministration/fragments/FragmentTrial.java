/*
 * Trial request form. OK sends no server request; instead it builds an email intent to a fixed
 * address, with a body formatted from the typed name and phone. It shows an app chooser for that
 * intent and then finishes the host activity. The fragment registers with Request the same way the
 * login screen does, but only onStartRequest acts, and every other callback is empty.
 */
package ru.quarorel.carwasheradministration.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import ru.quarorel.carwasheradministration.R;
import ru.quarorel.carwasheradministration.serverside.Request;
import ru.washermobile.Common;
import ru.washermobile.Service;

import static ru.quarorel.carwasheradministration.settings.Consts.*;

public class FragmentTrial extends Fragment implements Request.OnLoadDataListener {
    /**
     * Single recipient of the trial request email.
     */
    private static final String EMAIL_ADRESS = "info@service.example";
    private ProgressBar mProgressBar;
    private EditText mEditName;
    private EditText mEditPhone;
    private Request mRequest;

    @Override
    public void onResume() {
        super.onResume();
        // Listens again after each resume, matching the removal in onPause.
        if (mRequest != null) mRequest.setOnLoadDataListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRequest != null) mRequest.removeOnLoadDataListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_trial, container, false);
        // The progress bar becomes visible only through onStartRequest, for a request tagged
        // MAIN_ACTIVITY.
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progress);
        mRequest = Request.getRequest();
        mRequest.setOnLoadDataListener(this);
        mEditName = (EditText) rootView.findViewById(R.id.edittext_name);
        mEditPhone = (EditText) rootView.findViewById(R.id.edittext_phone);
        Button ok = (Button) rootView.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to apps that handle email messages.
                intent.setType("message/rfc822");
                // EXTRA_EMAIL takes an array of addresses; here it holds just one.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ EMAIL_ADRESS });
                intent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.send_email_subject));
                // The body template takes the name first and the phone second; empty fields are
                // sent as empty text.
                intent.putExtra(Intent.EXTRA_TEXT,  String.format(getActivity().getResources().getString(R.string.send_email_text), mEditName.getText().toString(), mEditPhone.getText().toString()));
                startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.send_email)));
                // The activity closes right after the chooser starts, so returning from the mail
                // app does not show this form again.
                getActivity().finish();

            }
        });
        return rootView;
    }

    @Override
    public void onStartRequest(int current_screen) {
        // Reacts to screen MAIN_ACTIVITY as the login screen does, though this fragment sends no
        // request itself.
        if (current_screen == MAIN_ACTIVITY)
            mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * These callbacks do nothing on this screen; the listener interface requires them.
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
    }

    @Override
    public void onDefaultPhoneNumberResponse(Service.DefaultPhoneNumberResponse resp, int current_screen) {
    }

    @Override
    public void onRegisterResponse(Common.RegisterResponse res, int current_screen) {

    }

    @Override
    public void onServiceListResponse(final Service.ServiceListResponse resp, final int current_screen) {
    }
}
