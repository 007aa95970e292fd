package com.normevan.billing;

/**
 * The names and codes of the Android Market's in-app billing protocol (version 2): the request
 * Bundle keys, the market's broadcasts and their extras, and this app's own service actions.
 */
public class Consts {

	/** Response codes that the market answers with, in the order of their numbers. */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * The ordinals are the market's numbers, so the constants must keep this order. Example: 1
		 * gives RESULT_USER_CANCELED, while -1 or 7 gives RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			if (index < 0 || index >= values.length)
				return RESULT_ERROR;
			return values[index];
		}
	}

	/** States of an order in the market's signed purchase information. */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED
	}

	/**
	 * BillingService binds to MARKET_BILLING_SERVICE_ACTION inside this package only.
	 */
	public static final String MARKET_PACKAGE = "com.android.vending";
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";

	// Actions that BillingService is started with
	public static final String ACTION_CONFIRM_NOTIFICATION = "com.example.dungeons.CONFIRM_NOTIFICATION";

	// Broadcasts from the market, handed on to BillingService by BillingReceiver
	public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	// Extras of those intents
	public static final String NOTIFICATION_ID = "notification_id";
	/**
	 * Extras of PURCHASE_STATE_CHANGED: the signed JSON and its signature, passed on together.
	 */
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";
	/**
	 * Extras of RESPONSE_CODE. request_id matches the id that the market returned when the request
	 * was sent.
	 */
	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";

	// Keys of the request Bundles sent to the market, and their methods
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	/**
	 * makeRequestBundle always puts 2 under this key.
	 */
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
	public static final String BILLING_REQUEST_NONCE = "NONCE";

	public static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	public static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
	public static final String GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
	public static final String CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";

	// Keys of the market's response Bundles
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
	/**
	 * BillingService never stores a request under this id. A RESPONSE_CODE without request_id
	 * reads as it and finds no request.
	 */
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
}
