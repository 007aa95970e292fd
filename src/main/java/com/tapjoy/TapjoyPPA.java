package com.tapjoy;

/**
 * Holds action id constants only and has no state or behaviour.
 */
public class TapjoyPPA {

	/**
	 * TapjoyPPA action_id for creating the first character.
	 */
	public static final String TJC_CREATEFIRSTCHARACTER = "YOUR_TAPJOY_ACTION_ID";
}
