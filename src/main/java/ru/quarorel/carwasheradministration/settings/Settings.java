/*
 * Stores app settings in two ways: persistent values in one private SharedPreferences file, read
 * and written through typed helpers, and the loaded client and service list, held only in static
 * fields. Each public getter and setter pair maps to a fixed key. A getter returns its type's
 * default when the key was never written: false for booleans, 0 for ints, and either null or an
 * empty string for strings, depending on the accessor. Setters write with commit, so the value is
 * persisted before the call returns.
 */
package ru.quarorel.carwasheradministration.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import ru.washermobile.Common;

/**
 * Класс содержит значения настроек из Settings
 */
public class Settings {
	/**
	 * All keys live in this single file; renaming it makes every stored value read back as its
	 * default.
	 */
	private static final String PREFERENCES_NAME = "CarWasherAdministrator";

	/**
	 * These are held only in memory, so they are null in a new process until set again;
	 * GcmIntentService and Resources check for null before using them.
	 */
	private static Common.Client mClient;
	private static List<Common.Service> mService;

	public static boolean getNotFirstTime(Context context) {
		return getBoolean(context, "first_time_time");
	}

	public static void setNotFirstTime(Context context, boolean is_first_time) {
		// The flag is stored exactly as passed, under the key that getNotFirstTime reads; no
		// negation happens on either side.
		setBoolean(context, "first_time_time", is_first_time);
	}

	public static String getPassword(Context context) {
		// Defaults to null, unlike the accessors that default to an empty string, so callers must
		// handle null when nothing was saved.
		return getString(context, "password", null);
	}

	public static void setPassword(Context context, String password) {
		setString(context, "password", password);
	}

	public static boolean getAppOpen(Context context) {
		// GcmIntentService reads this flag to decide whether a client-in-place message is
		// broadcast to the running activity instead of shown as a notification.
		return getBoolean(context, "open");
	}

	public static void setAppOpen(Context context, boolean open) {
		setBoolean(context, "open", open);
	}

	public static String getId(Context context) {
		return getString(context, "id", null);
	}

	public static void setId(Context context, String id) {
		setString(context, "id", id);
	}

    public static String getRegistrationId(Context context) {
        // A missing registration reads as an empty string, not null.
        return getString(context, "RegistrationId", "");
    }

    public static void setRegistrationId(Context context, String id) {
        setString(context, "RegistrationId", id);
    }

	public static void setAppVersion(Context context, int app_version) {
		setInt(context, "app_version", app_version);
	}

	public static int getAppVersion(Context context) {
		return getInt(context, "app_version");
	}

	public static void setCompanyType(Context context, int companyType) {
		setInt(context, "comp_type", companyType);
	}

	public static int getCompanyType(Context context) {
		return getInt(context, "comp_type");
	}

	public static Common.Client getClient() {
		return mClient;
	}

	public static void setClient(Common.Client client) {
		Settings.mClient = client;
	}

	public static List<Common.Service> getService() {
		return mService;
	}

	public static void setService(List<Common.Service> service) {
		Settings.mService = service;
	}

	public static String getClientId(Context context) {
		return getString(context, "ClientId", "");
	}

	public static void setClientId(Context context, String id) {
		Settings.setString(context, "ClientId", id);
	}

	public static String getClientLang(Context context) {
		return getString(context, "ClientLang", "");
	}

	public static void setClientLang(Context context, String client_lang) {
		Settings.setString(context, "ClientLang", client_lang);
	}

	public static String getClientPushId(Context context) {
		return getString(context, "PushId", "");
	}

	public static void setClientPushId(Context context, String push_id) {
		Settings.setString(context, "PushId", push_id);
	}


	/**
	 * Общая функция для записи String SharedPreference
	 */
	private static void setString(Context context, String key, String value) {
		final SharedPreferences.Editor settings = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		settings.putString(key, value);
		// commit writes synchronously on the calling thread; its boolean result is not checked
		// here.
		settings.commit();
	}

	/**
	 * Общая функция для получения String SharedPreference
	 */
	private static String getString(Context context, String key, String defVal) {
		final SharedPreferences settings = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);

		return settings.getString(key, defVal);
	}


	/**
	 * Общая функция для записи Int SharedPreference
	 */
	private static void setInt(Context context, String key, int value) {
		final SharedPreferences.Editor settings = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		settings.putInt(key, value);
		settings.commit();
	}

	/**
	 * Общая функция для получения Int SharedPreference
	 */
	private static int getInt(Context context, String key) {
		final SharedPreferences settings = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);

		// Unwritten int keys read as 0, so a stored app version or company type of 0 cannot be
		// told apart from an absent one.
		return settings.getInt(key, 0);
	}

	/**
	 * Общая функция для записи Boolean SharedPreference
	 */
	private static void setBoolean(Context context, String key, boolean value) {
		final SharedPreferences.Editor settings = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		settings.putBoolean(key, value);
		settings.commit();
	}

	/**
	 * Общая функция для получения Boolean SharedPreference
	 */
	private static boolean getBoolean(Context context, String key) {
		final SharedPreferences settings = context.getSharedPreferences(
				PREFERENCES_NAME, Context.MODE_PRIVATE);

		// Unwritten flags read as false, so a flag such as "open" is false until something sets
		// it.
		return settings.getBoolean(key, false);
	}

}
