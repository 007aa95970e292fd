/*
 * Bridges Unity calls to the user API. Each public method takes gameObjectName and guid, starts an
 * asynchronous GreeUser request, and later answers through the inherited sendSuccessMessage or
 * sendFailureMessage, passing the same two values back with the result. Four of the methods first
 * load a user by id and then chain a second request on that user: friends, ignored ids, the ignore
 * check or a thumbnail. User objects are turned into string-keyed maps by toHashMap before being
 * sent. The state shared across calls is the single instance and the bitmap map that loadImage
 * fills.
 */
package net.talveren.asdk.unity;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.talveren.asdk.api.GreeUser;
import net.talveren.asdk.api.GreeUser.GreeIgnoredUserListener;
import net.talveren.asdk.api.GreeUser.GreeUserListener;
import net.talveren.asdk.api.IconDownloadListener;
import net.talveren.asdk.core.GLog;

import org.apache.http.HeaderIterator;

public class UserPlugin extends UnityMessageSender {

	private static final String TAG = "UserPlugin";
	
	/**
	 * Values of the imageSize argument to loadImage; any other value is handled like
	 * IMAGE_SIZE_STANDARD through the switch default.
	 */
	private static final int IMAGE_SIZE_SMALL = 0;
	private static final int IMAGE_SIZE_STANDARD = 1;
	private static final int IMAGE_SIZE_LARGE = 2;
	private static final int IMAGE_SIZE_HUGE = 3;
	
	/**
	 * Created eagerly when the class loads; with the private constructor, getInstance always
	 * returns this one object, so every caller shares loadedImages.
	 */
	private static UserPlugin plugin = new UserPlugin();
	
	/**
	 * Holds the last bitmap downloaded per user id; each successful thumbnail load overwrites the
	 * entry whatever its size, so it holds at most one image per user.
	 */
	private HashMap<String, Bitmap> loadedImages =  new HashMap<String, Bitmap>();

	private UserPlugin() {
		
	}
	
	public static UserPlugin getInstance() {
		return plugin;
	}
	
	/**
	 * Replies with the user's field map only when the lookup returns exactly one user; a null
	 * array, an empty result or several users all send "user not found".
	 */
	public void loadUserWithId(final String gameObjectName, final String guid, final String userId) {
		GLog.v(TAG, "loadUserWithId");
		GLog.v(TAG, "id = " + userId);
		
		GreeUser.loadUserWithId(userId, new GreeUserListener() {
			public void onSuccess(int statusCode, int contentLength, GreeUser[] users) {
				GLog.v(TAG, "loadUserWithId success");
				if (users == null || users.length != 1) {
					UserPlugin.sendFailureMessage(gameObjectName, guid, "user not found");
				} else {
					HashMap<String, Object> result = toHashMap(users[0]);
					UserPlugin.sendSuccessMessage(gameObjectName, guid, result);
				}
			}

			public void onFailure(int statusCode, HeaderIterator headers, String data) {
				GLog.v(TAG, "loadUserWithID failure");
				// The server's response body is passed through unchanged as the failure text.
				UserPlugin.sendFailureMessage(gameObjectName, guid, data);
			}
		});
	}
	
	/**
	 * Fires one lookup per id, all sharing a single GetPersonsListener that gathers the results
	 * and replies once. The first loop only logs the ids. With an empty array no lookup starts, so
	 * no reply is sent.
	 */
	public void loadUsers(String gameObjectName, String guid, String[] userIds) {
		GLog.v(TAG, "loadUsers");
		for (String id : userIds) {
			GLog.v(TAG, id);
		}
		// One listener serves every id; its counter and result list are what combine the separate
		// replies into one message.
		final GetPersonsListener listener = new GetPersonsListener(gameObjectName, guid, userIds);
		for (String id : userIds) {
			GreeUser.loadUserWithId(id, listener);
		}
	}

	/**
	 * Loads the user first, then pages through that user's friends; the reply is a list of field
	 * maps, one per friend.
	 */
	public void loadFriends(final String gameObjectName, final String guid, final String userId, final int startIndex, final int pageSize) {
		GLog.v(TAG, "loadFriends");
		GLog.v(TAG, "userId = " + userId);
		
		GreeUser.loadUserWithId(userId, new GreeUserListener() {

			public void onSuccess(int statusCode, int contentLength, GreeUser[] users) {
				if (users == null || users.length == 0) {
					UserPlugin.sendFailureMessage(gameObjectName, guid, "user not found.");
					return;
				}
				// Only an empty result is rejected, so if several users come back the first one is
				// used.
				GreeUser user = users[0];
				int start = startIndex;
				int size = pageSize;
				// Paging values below 1 are replaced: startIndex 0 becomes 1, and pageSize 0 or -5
				// becomes 65535, which asks for everything in one page.
				if (start < 1) start = 1;
				if (size < 1) size = 65535;
				user.loadFriends(start, size , new GreeUserListener() {
					public void onSuccess(int statusCode, int contentLength, GreeUser[] users) {
						List<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
						for(GreeUser user : users) {
							result.add(toHashMap(user));
						}
						UserPlugin.sendSuccessMessage(gameObjectName, guid, result);
					}

					public void onFailure(int statusCode, HeaderIterator headers, String data) {
						UserPlugin.sendFailureMessage(gameObjectName, guid, data);
					}
				});
			}

			public void onFailure(int statusCode, HeaderIterator headers, String data) {
				UserPlugin.sendFailureMessage(gameObjectName, guid, data);
			}
		});
	}


	/**
	 * Same two-step shape as loadFriends, but the range is fixed at 1 to 65535 and the ignored ids
	 * are sent as the raw string array.
	 */
	public void loadIgnoredUserIds(final String gameObjectName, final String guid, final String userId) {
		GLog.v(TAG, "loadIgnoreUserIds");
		GLog.v(TAG, "userid = " + userId);
		
		GreeUser.loadUserWithId(userId, new GreeUserListener() {

			public void onSuccess(int statusCode, int contentLength, GreeUser[] users) {
				if (users == null || users.length == 0) {
					UserPlugin.sendFailureMessage(gameObjectName, guid, "user not found.");
					return;
				}
				GreeUser user = users[0];
				user.loadIgnoredUserIds(1, 65535, new GreeIgnoredUserListener() {

					public void onSuccess(int statusCode, int contentLength,
							String[] ignoredIds) {
						GLog.v(TAG, "success");
						UserPlugin.sendSuccessMessage(gameObjectName, guid, ignoredIds);
					}

					public void onFailure(int statusCode,
							HeaderIterator headers, String data) {
						GLog.v(TAG, "failure");
						UserPlugin.sendFailureMessage(gameObjectName, guid, data);
					}
				});
			}

			public void onFailure(int statusCode, HeaderIterator headers,
					String data) {
				UserPlugin.sendFailureMessage(gameObjectName, guid, data);
			}
		});
	}

	
	/**
	 * Loads userId and asks whether that user ignores targetUserId; a result count other than one
	 * sends a failure with null text.
	 */
	public void isIgnoringUser(final String gameObjectName, final String guid, final String userId, final String targetUserId) {
		GLog.v(TAG, "isIgnoreingUser");
		
		GreeUser.loadUserWithId(userId, new GreeUserListener() {

			public void onSuccess(int statusCode, int contentLength, GreeUser[] users) {
				if (users.length != 1) {
					UserPlugin.sendFailureMessage(gameObjectName, guid, null);
				} else {
					GreeUser user = users[0];
					user.isIgnoringUserWithId(targetUserId, new GreeIgnoredUserListener() {

						public void onSuccess(int statusCode,
								int contentLength, String[] data) {
							GLog.v(TAG, "success");
							// Only null-ness is tested, so any non-null array, even an empty one,
							// is reported as true.
							if (data == null) {
								UserPlugin.sendSuccessMessage(gameObjectName, guid, false);
							} else {
								UserPlugin.sendSuccessMessage(gameObjectName, guid, true);
							}
						}

						public void onFailure(int statusCode,
								HeaderIterator headers, String data) {
							GLog.v(TAG, "failure");
							UserPlugin.sendFailureMessage(gameObjectName, guid, data);
						}
						
					});
					
				}
				
			}

			public void onFailure(int statusCode, HeaderIterator headers, String data) {
				UserPlugin.sendFailureMessage(gameObjectName, guid, data);

			}
		});
	}
	
	/**
	 * Loads the user, then picks the thumbnail call from imageSize. Every branch stores the bitmap
	 * in loadedImages under userId before replying with the result of makeImageInfo.
	 */
	public void loadImage(final String gameObjectName, final String guid, final String userId, final int imageSize) {
		GLog.v(TAG, "loadImage");
		
		GreeUser.loadUserWithId(userId, new GreeUserListener() {

			public void onFailure(int statusCode, HeaderIterator headers, String data) {
				UserPlugin.sendFailureMessage(gameObjectName, guid, data);
			}

			public void onSuccess(int statusCode, int contentLength, GreeUser[] users) {
				if (users == null || users.length == 0) {
					UserPlugin.sendFailureMessage(gameObjectName, guid, "user not found.");
					return;
				}
				
				final GreeUser user = users[0];
				
				// For example, imageSize 2 takes loadLargeThumbnail, while 1 or an unknown value
				// such as 7 reaches loadThumbnail through the shared case and default.
				switch (imageSize) {
				case IMAGE_SIZE_SMALL:
					user.loadSmallThumbnail(new IconDownloadListener() {

						public void onSuccess(Bitmap bitmap) {
							loadedImages.put(userId, bitmap);
							UserPlugin.sendSuccessMessage(gameObjectName, guid, makeImageInfo(userId, bitmap));
						}

						public void onFailure(int statusCode, HeaderIterator headers, String data) {
							UserPlugin.sendFailureMessage(gameObjectName, guid, data);
						}
					});
					break;
				case IMAGE_SIZE_LARGE:
					user.loadLargeThumbnail(new IconDownloadListener() {
						public void onSuccess(Bitmap bitmap) {
							loadedImages.put(userId, bitmap);
							UserPlugin.sendSuccessMessage(gameObjectName, guid, makeImageInfo(userId, bitmap));
						}
						public void onFailure(int statusCode, HeaderIterator headers,
								String data) {
							UserPlugin.sendFailureMessage(gameObjectName, guid, data);
						}
						
					});
					break;
				case IMAGE_SIZE_HUGE:
					user.loadHugeThumbnail(new IconDownloadListener() {
						public void onSuccess(Bitmap bitmap) {
							loadedImages.put(userId, bitmap);
							UserPlugin.sendSuccessMessage(gameObjectName, guid, makeImageInfo(userId, bitmap));
						}

						public void onFailure(int statusCode, HeaderIterator headers, String data) {
							UserPlugin.sendFailureMessage(gameObjectName, guid, data);
						}
					});
					break;
				case IMAGE_SIZE_STANDARD:
				default:
					user.loadThumbnail(new IconDownloadListener() {
						public void onSuccess(Bitmap bitmap) {
							loadedImages.put(userId, bitmap);
							UserPlugin.sendSuccessMessage(gameObjectName, guid, makeImageInfo(userId, bitmap));
						}
						public void onFailure(int statusCode, HeaderIterator headers,
								String data) {
							UserPlugin.sendFailureMessage(gameObjectName, guid, data);
						}
						
					});
						
					break;
				}
			}
			
		});
	}

	/**
	 * Copies seventeen profile fields into a map keyed by field name, storing each getter's value
	 * as returned. A null user yields an empty map rather than null. It is static and used by
	 * loadUserWithId, loadFriends and GetPersonsListener.
	 */
	public static HashMap<String, Object> toHashMap(GreeUser user) {
		GLog.v(TAG, "toHashMap");
		HashMap<String, Object> result = new HashMap<String, Object>();
		if (user != null) {
			result.put("aboutMe", user.getAboutMe());
			result.put("age", user.getAge());
			result.put("birthday", user.getBirthday());
			result.put("bloodType", user.getBloodType());
			result.put("displayName", user.getDisplayName());
			result.put("gender", user.getGender());
			result.put("hasApp", user.getHasApp());
			result.put("id", user.getId());
			result.put("language", user.getLanguage());
			result.put("nickname", user.getNickname());
			result.put("profileUrl", user.getProfileUrl());
			result.put("region", user.getRegion());
			result.put("subregion", user.getSubregion());
			result.put("timezone", user.getTimezone());
			result.put("userGrade", user.getUserGrade());
			result.put("userHash",  user.getUserHash());
			result.put("userType", user.getUserType());
		}
		return result;
	}
	
	
	/**
	 * Counts the lookups answered and replies once when the count equals the number of ids asked
	 * for.
	 */
	class GetPersonsListener implements GreeUserListener {
		private String gameObjectName;
		private String guid;
		/**
		 * Grows across replies in the order they arrive, so the maps need not follow the order of
		 * the ids asked for.
		 */
		private List<HashMap<String,Object>> result;
		private int received;
		private int idCount;

		public GetPersonsListener(String gameObjectName, String guid, String []ids) {
			this.gameObjectName = gameObjectName;
			this.guid = guid;
			this.result = new ArrayList<HashMap<String,Object>>();
			this.received = 0;
			this.idCount = ids.length;
		}
		
		/**
		 * Each failed lookup sends its own failure message straight away, and received is not
		 * advanced here.
		 */
		public void onFailure(int statusCode, HeaderIterator headers,
				String data) {
			GLog.v(TAG, "getPersons failure");
			UserPlugin.sendFailureMessage(gameObjectName, guid, data);
		}

		public void onSuccess(int statusCode, int contentLength,
				GreeUser[] users) {
			// The counter goes up once per reply, so an id that matches no user still counts.
			for(GreeUser user : users) {
				result.add(toHashMap(user));
			}
			received++;
			// Example: three ids give idCount 3; replies holding 1, 0 and 1 users send a list of
			// two maps after the third reply.
			if (received == idCount) {
				GLog.v(TAG, "getPersons success");
				UserPlugin.sendSuccessMessage(gameObjectName, guid, result);
			}
		}
	}


}
