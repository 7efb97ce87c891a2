package ru.quarorel.carwasheradministration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import ru.quarorel.carwasheradministration.fragments.FragmentLogin;
import ru.quarorel.carwasheradministration.fragments.FragmentTrial;
import ru.quarorel.carwasheradministration.settings.Settings;

/**
 * Launcher. The "extra" extra is "extra" after TRIAL_EXPIRED (trial form) and "password" after
 * PASSWORD_MISMATCH (login form with the error). The account id is the device's Google account.
 */
public class LoginActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		String extra = getIntent().getStringExtra("extra");
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		if (accounts.length > 0) {
			Settings.setId(this, accounts[0].name);
		}
		Fragment fragment;
		if ("extra".equals(extra)) {
			fragment = new FragmentTrial();
		} else if (accounts.length == 0) {
			// Without an account there is no id to sign in with, so no form is shown.
			Toast.makeText(this, R.string.add_account, Toast.LENGTH_LONG).show();
			startActivity(new Intent(android.provider.Settings.ACTION_ADD_ACCOUNT));
			finish();
			return;
		} else if (extra == null && Settings.getPassword(this) != null) {
			// MainActivity sends the stored password; a wrong one brings the user back here.
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		} else {
			fragment = new FragmentLogin();
			if ("password".equals(extra)) {
				fragment.setArguments(new Bundle());
			}
		}
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
	}
}
