/*
 * Bridges Unity calls to the achievement API. Each public method starts an asynchronous
 * Achievement.loadAchievements request and answers through the inherited sendSuccessMessage or
 * sendFailureMessage, addressed by the caller's gameObjectName and guid. The list calls turn every
 * returned Achievement into a HashMap, in either the full form or the description form. The icon,
 * lock and unlock calls fetch the whole list, find the achievement whose id matches, and then
 * start a second asynchronous call on it, so their reply comes from the second listener. The
 * single shared instance is created eagerly and holds no mutable state.
 */
package net.talveren.asdk.unity;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.talveren.asdk.api.Achievement;
import net.talveren.asdk.api.IconDownloadListener;
import net.talveren.asdk.core.GLog;

import org.apache.http.HeaderIterator;

public class AchievementPlugin extends UnityMessageSender {
	private static final String TAG = "AchievementPlugin";
	
	/**
	 * Used as the count when the caller passes zero or less, and as the page size for the
	 * whole-list lookups that search by id.
	 */
	private static final int MAX_ACHIEVEMENT_COUNT = 65535;
	
	/**
	 * Created when the class loads; getInstance returns this same object on every call.
	 */
	private static AchievementPlugin plugin = new AchievementPlugin();
	
	private AchievementPlugin() {
		GLog.v(TAG, "Constructor: Achievement fetch");
	}
	
	public static AchievementPlugin getInstance() {
		return plugin;
	}
	
	public void loadAchievements(final String gameObjectName, final String guid, int startIndex, int count) {
		GLog.v(TAG, "loadAchievements");
		
		// Non-positive arguments become defaults. A start index of 0 or -5 becomes 1, and a count
		// of 0 becomes 65535, so a call with 0 and 0 requests the list from its first entry with
		// the largest page.
		int tmpStartIndex = startIndex;
		int tmpCount = count;
		if (tmpStartIndex <= 0)	tmpStartIndex = 1;
		if (tmpCount <= 0)	tmpCount = MAX_ACHIEVEMENT_COUNT;
		
		Achievement.loadAchievements(tmpStartIndex, tmpCount, new Achievement.AchievementListUpdateListener() {

			@Override
			public void onSuccess(int index, int totalListSize,
					Achievement[] requestedElements) {
				// index and totalListSize are ignored. The list keeps the order of
				// requestedElements, and an empty array still produces a success with an empty
				// list.
				List<HashMap<String, Object>> maps = new ArrayList<HashMap<String, Object>>();
				for (Achievement achi : requestedElements) {
					maps.add(toHashMap(achi));
				}
				sendSuccessMessage(gameObjectName, guid, maps);
			}

			@Override
			public void onFailure(int responseCode, HeaderIterator headers,
					String response) {
				sendFailureMessage(gameObjectName, guid, response);
			}
			
		});
	}
	
	/**
	 * Uses the same request and defaults as loadAchievements, but maps each entry through
	 * AchievementDescription, so the maps carry id and completed but not percentCompleted or
	 * lastReportedDate.
	 */
	public void loadAchievementDescriptions(final String gameObjectName, final String guid, int startIndex, int count) {
		GLog.v(TAG, "loadAchievementDescriptions");
		
		int tmpStartIndex = startIndex;
		int tmpCount = count;
		if (tmpStartIndex <= 0)	tmpStartIndex = 1;
		if (tmpCount <= 0)	tmpCount = MAX_ACHIEVEMENT_COUNT;
		
		Achievement.loadAchievements(tmpStartIndex, tmpCount, new Achievement.AchievementListUpdateListener() {
			
			@Override
			public void onSuccess(int index, int totalListSize,
					Achievement[] requestedElements) {
				List<HashMap<String, Object>> maps = new ArrayList<HashMap<String, Object>>();
				for (Achievement achi : requestedElements) {
					AchievementDescription ad = new AchievementDescription(achi);
					maps.add(toHashMap(ad));
				}
				sendSuccessMessage(gameObjectName, guid, maps);
			}
			
			@Override
			public void onFailure(int responseCode, HeaderIterator headers, String response) {
				sendFailureMessage(gameObjectName, guid, response);
			}
			
		});
	}
	
	/**
	 * Looks up the achievement by id in a full-list fetch and loads its icon; completed is only
	 * logged and does not change which icon is requested.
	 */
	public void loadIcon(final String gameObjectName, final String guid, final String achievementId, final boolean completed) {
		GLog.v(TAG, "loadIcon id=" + achievementId + " completed=" + completed);
		
		int startIndex = 1;
		int count = MAX_ACHIEVEMENT_COUNT;
		
		Achievement.loadAchievements(startIndex, count, new Achievement.AchievementListUpdateListener() {
			
			@Override
			public void onSuccess(int index, int totalListSize,
					Achievement[] requestedElements) {
				// Searches the list by id. A match replies later from the icon listener, while no
				// match answers at once with "Achievement not found".
				for (Achievement achi : requestedElements) {
					if (achi.getId().equals(achievementId)) {
						// The return right after this call keeps the not-found failure below from
						// also being sent for a matched id.
						achi.loadIcon(new IconDownloadListener() {
							
							@Override
							public void onSuccess(Bitmap image) {
								GLog.v(TAG, "success");
								// The payload is built by makeImageInfo from the id and the
								// downloaded bitmap.
								sendSuccessMessage(gameObjectName, guid, makeImageInfo(achievementId, image));
							}
							
							@Override
							public void onFailure(int responseCode,
									HeaderIterator headers, String response) {
								GLog.v(TAG, "failure");
								sendFailureMessage(gameObjectName, guid, response);
							}
						});
						return; // stop at the first match
					}
				}
				// Reached only when no element's id equals achievementId, which includes an empty
				// list.
				sendFailureMessage(gameObjectName, guid, "Achievement not found");
			}
			
			@Override
			public void onFailure(int responseCode, HeaderIterator headers,
					String response) {
				GLog.v(TAG, "failure");
				sendFailureMessage(gameObjectName, guid, response);
			}
			
		});
	}
	
	/**
	 * Uses the same lookup as loadIcon, then asks the matched achievement to lock itself; success
	 * carries a null payload.
	 */
	public void lock(final String gameObjectName, final String guid, final String achievementId) {
		GLog.v(TAG, "lock id=" + achievementId);
		
		int startIndex = 1;
		int count = MAX_ACHIEVEMENT_COUNT;
		
		Achievement.loadAchievements(startIndex, count, new Achievement.AchievementListUpdateListener() {
			
			@Override
			public void onSuccess(int index, int totalListSize,
					Achievement[] requestedElements) {
				for (Achievement achi : requestedElements) {
					if (achi.getId().equals(achievementId)) {
						// As in loadIcon, the return after this call ends the loop, so for a match
						// only the lock listener replies.
						achi.lock(new Achievement.AchievementChangeListener() {
							
							@Override
							public void onSuccess() {
								sendSuccessMessage(gameObjectName, guid, null);
							}
							
							@Override
							public void onFailure(int responseCode,
									HeaderIterator headers, String response) {
								sendFailureMessage(gameObjectName, guid, response);										
							}
						});
						return; // stop at the first match
					}
				}
				sendFailureMessage(gameObjectName, guid, "Achievement not found");			
			}
			
			@Override
			public void onFailure(int responseCode, HeaderIterator headers,
					String response) {
				sendFailureMessage(gameObjectName, guid, response);		
			}
			
		});
	}
	
	/**
	 * Mirrors lock but calls unlock on the matched achievement; the same success, failure and
	 * not-found replies apply.
	 */
	public void unlock(final String gameObjectName, final String guid, final String achievementId) {
		Log.v(TAG, "unlock id=" + achievementId);
		
		int startIndex = 1;
		int count = MAX_ACHIEVEMENT_COUNT;
		
		Achievement.loadAchievements(startIndex, count, new Achievement.AchievementListUpdateListener() {
			
			@Override
			public void onSuccess(int index, int totalListSize,
					Achievement[] requestedElements) {
				for (Achievement achi : requestedElements) {
					if (achi.getId().equals(achievementId)) {
						achi.unlock(new Achievement.AchievementChangeListener() {
							
							@Override
							public void onSuccess() {
								sendSuccessMessage(gameObjectName, guid, null);
							}
							
							@Override
							public void onFailure(int responseCode,
									HeaderIterator headers, String response) {
								sendFailureMessage(gameObjectName, guid, response);
							}
						});
						return; // stop at the first match
					}
				}
				sendFailureMessage(gameObjectName, guid, "Achievement not found");				
			}
			
			@Override
			public void onFailure(int responseCode, HeaderIterator headers,
					String response) {
				sendFailureMessage(gameObjectName, guid, response);							
			}
			
		});
	}
	
	/**
	 * Builds the full map for one achievement, or an empty map for null. Completion is all or
	 * nothing: unlocked gives completed true and percentCompleted 100.0, and locked gives false
	 * and 0.0. lastReportedDate is always null.
	 */
	private HashMap<String, Object> toHashMap(Achievement achi) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (achi != null) {
			map.put("lastReportedDate", null);
			map.put("hidden", achi.isSecret());
			if (achi.isUnlocked()) {
				map.put("completed", true);
				map.put("percentCompleted", 100.0);
			} else {
				map.put("completed", false);
				map.put("percentCompleted", 0.0);
			}
			map.put("id", achi.getId());
			// description
			AchievementDescription ad = new AchievementDescription(achi);
			map.put("title", ad.title);
			map.put("image", ad.image);
			map.put("achievedDescription", ad.achievedDescription);
			map.put("unachievedDescription", ad.unachievedDescription);
			map.put("hidden", ad.hidden);			
			map.put("points", ad.points);
		}
		return map;
	}

	/**
	 * Builds the description map with eight keys copied from the fields, or an empty map for null.
	 */
	private HashMap<String, Object> toHashMap(AchievementDescription ad) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (ad != null) {
			map.put("id", ad.id);
			map.put("title", ad.title);	
			map.put("image", ad.image);	
			map.put("achievedDescription", ad.achievedDescription);	
			map.put("unachievedDescription", ad.unachievedDescription);	
			map.put("hidden", ad.hidden);	
			map.put("points", ad.points);
			map.put("completed", ad.completed);
		}
		return map;
	}
	
	/**
	 * A non-static inner class, so each instance belongs to an AchievementPlugin; it is built only
	 * inside this class.
	 */
	public class AchievementDescription {		
		public String id;
		public String title;
		public Bitmap image;
		public String achievedDescription;
		public String unachievedDescription;
		public boolean hidden;
		public int points;
		public boolean completed;
		
		public AchievementDescription(Achievement achi) {
			// With a null achievement every field keeps its default: null strings and image, false
			// flags and 0 points.
			if (achi != null) {
				id = achi.getId();
				title = achi.getName();
				
				// Both descriptions are filled from the same getDescription text, so the two keys
				// in the maps always match.
				achievedDescription = achi.getDescription();
				unachievedDescription = achi.getDescription();
				
				hidden = achi.isSecret();
				points = achi.getScore();
				
				// the icon is loaded separately via loadIcon
				image = null;
				
				if (achi.isUnlocked()) {
					completed = true;
				} else {
					completed = false;
				}
			}
		}
	}
	
}
