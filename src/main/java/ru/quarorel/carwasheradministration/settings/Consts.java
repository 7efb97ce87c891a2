/*
 * Holds shared integer codes: request and response identifiers for the protocol, and identifiers
 * for screens and push-originated entry points. Each response code is its request code plus one,
 * so requests are odd and responses even; for example, PRICES_REQUEST 107 pairs with
 * PRICES_RESPONCE 108.
 */
package ru.quarorel.carwasheradministration.settings;

/**
 * Класс содержит константные данные приложения
 */
public class Consts {
	/**
	 * A compile-time constant, so the Java compiler folds any condition that tests it.
	 */
	public static final boolean RELEASE = true;

	/**
	 * Константа для обозначения, что код запроса завершился с ошибкой
	 */
	public static final int REQUEST_ERROR = 1;

	//Request params available values
	public static final int REGISTER_REQUEST = 3;
	/**
	 * A new request type needs an odd value not yet taken, with its response directly after it, to
	 * keep the plus-one pairing with the response block below.
	 */
	public static final int CHANGE_PUSH_ID_REQUEST = 5;
	public static final int CALLS_LIST_REQUEST = 101;
	public static final int COMMIT_CALL_REQUEST = 103;
	public static final int REJECT_CALL_REQUEST = 105;
	public static final int PRICES_REQUEST = 107;
	public static final int CHANGE_PRICE_REQUEST = 109;
	public static final int PHONE_LIST_REQUEST = 111;
	public static final int ADDPHONE_NUMBER_REQUEST = 113;
	public static final int CONFIRM_PHONE_NUMBER_REQUEST = 115;
	public static final int DELETE_PHONE_NUMBER_REQUEST = 117;
	public static final int SERVICE_DATA_REQUEST = 119;
	public static final int CHANGE_SERVICE_DATA_REQUEST = 121;
	public static final int SERVICE_LIST_REQUEST = 123;
	public static final int DEFAULT_PHONE_NUMBER_REQUEST = 125;
	public static final int COMPLETE_CALL_REQUEST = 127;

	public static final int REGISTER_RESPONSE = 4;
	public static final int CHANGE_PUSH_ID_RESPONCE = 6;
	public static final int CALLS_LIST_RESPONSE = 102;
	public static final int COMMIT_CALL_RESPONSE = 104;
	public static final int REJECT_CALL_RESPONSE = 106;
	public static final int PRICES_RESPONCE = 108;
	public static final int CHANGE_PRICE_RESPONSE = 110;
	public static final int PHONE_LIST_RESPONSE = 112;
	public static final int ADDPHONE_NUMBER_RESPONSE = 114;
	public static final int CONFIRM_PHONE_NUMBER_RESPONSE = 116;
	public static final int DELETE_PHONE_NUMBER_RESPONSE = 118;
	public static final int SERVICE_DATA_RESPONSE = 120;
	public static final int CHANGE_SERVICE_DATA_RESPONSE = 122;
	public static final int SERVICE_LIST_RESPONSE = 124;
	public static final int DEFAULT_PHONE_NUMBER_RESPONSE = 126;
	public static final int COMPLETE_CALL_RESPONSE = 128;

	/**
	 * These values fall in the same 1001 to 1013 range as the screen identifiers, but none
	 * collides with them, so both sets can share one int parameter without ambiguity.
	 */
	public static final int FROM_POUSH_ORDERS = 1008;
	public static final int FROM_POUSH_HISTORY = 1011;
	public static final int FROM_POUSH_WAITINGS = 1010;
	public static final int PHONE_SHOW = 1009;

	//Fragments and activities
	public static final int HISTORY_SECTION_FRAGMENT = 1001;
	public static final int ORDERS_SECTION_FRAGMENT = 1002;
	public static final int WAITING_SECTION_FRAGMENT = 1003;
	public static final int SERVICES_AND_PRICES_ACTIVITY = 1004;
	public static final int MAIN_ACTIVITY = 1005;
	public static final int PHONES_MANAGER_ACTIVITY = 1006;
	public static final int SETTINGS_ACTIVITY = 1007;

	/**
	 * Screen identifiers run from 1001 to 1007 and resume here at 1012, skipping 1008 to 1011,
	 * which the push values above use.
	 */
	public static final int FRAGMENT_LOGIN = 1012;
	public static final int FRAGMENT_TRIAL = 1013;
}
