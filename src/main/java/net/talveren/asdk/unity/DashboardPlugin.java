/*
 * Opens the dashboard screen. launch parses an optional JSON string with Gson into DashboardParam,
 * turns its non-empty fields into a sorted TreeMap, and passes that map with the screen type to
 * Dashboard.launch on UnityPlayer.currentActivity. Nothing is reported back to Unity.
 */
package net.talveren.asdk.unity;

import com.unity3d.player.UnityPlayer;

import java.util.TreeMap;

import net.talveren.asdk.api.ui.Dashboard;
import net.talveren.asdk.core.GLog;
import net.talveren.vendor.com.google.gson.Gson;

public class DashboardPlugin {

	private static final String TAG = "DashboardPlugin";
	
	private static DashboardPlugin plugin = new DashboardPlugin();
	
	private DashboardPlugin() {
		
	}
	
	public static DashboardPlugin getInstance() {
		return plugin;
	}
	
	public void launch(int type, String json) {
		GLog.v(TAG, "launch");
		GLog.v(TAG, "json = " + json);
		DashboardParam param = new DashboardParam();
		// Null or empty json keeps the default object, whose fields are all null, so
		// Dashboard.launch receives an empty map.
		if (json != null && json.length() > 0) {
			Gson gson = new Gson();
			param = gson.fromJson(json, DashboardParam.class);
			GLog.v(TAG, param.toString());
		}
		Dashboard.launch(UnityPlayer.currentActivity, type, param.getTreeMap());
	}

	/**
	 * Gson fills these fields by matching JSON keys to the field names, for example
	 * "leaderboard_id".
	 */
	class DashboardParam {

		@SuppressWarnings("unused")
		public String app_id = null;
		@SuppressWarnings("unused")
		public String user_id = null;
		@SuppressWarnings("unused")
		public String leaderboard_id = null;
		@SuppressWarnings("unused")
		public String extra_url = null;

		public DashboardParam() {

		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("appId = " + app_id + "\n");
			sb.append("userId = " + user_id + "\n");
			sb.append("leaderboardId = " + leaderboard_id + "\n");
			sb.append("extraUrl = " + extra_url + "\n");
			return sb.toString();
		}

		/**
		 * Copies only fields that are non-null and non-empty, so {"user_id":"42","extra_url":""}
		 * gives {user_id=42}. The TreeMap keeps the keys in alphabetical order.
		 */
		public TreeMap<String, Object> getTreeMap() {

			TreeMap<String, Object> map = new TreeMap<String, Object>();
			if (app_id != null && app_id.length() > 0) {
				map.put("app_id", app_id);
			}
			if (user_id != null && user_id.length() > 0) {
				map.put("user_id", user_id);
			}
			if (leaderboard_id != null && leaderboard_id.length() > 0) {
				map.put("leaderboard_id", leaderboard_id);
			}
			if (extra_url != null && extra_url.length() > 0) {
				map.put("extra_url", extra_url);
			}
			return map;
		}
	}

}
