/*
 * Bridges Unity calls to the FriendCode API. Each public method starts one asynchronous FriendCode
 * request whose listener replies once through the inherited sendSuccessMessage or
 * sendFailureMessage, using the caller's gameObjectName and guid. Results become simple types
 * first: a code becomes a map with code and expireTime, friends become an array of user id
 * strings, the owner becomes one id string, and verify and delete succeed with a null payload.
 * Every failure forwards the response text.
 */
package net.talveren.asdk.unity;

import java.util.HashMap;

import net.talveren.asdk.api.FriendCode;
import net.talveren.asdk.core.GLog;

import org.apache.http.HeaderIterator;

public class FriendCodePlugin extends UnityMessageSender {
	private static final String TAG = "FriendCodePlugin";
	/**
	 * An eager singleton that getInstance returns.
	 */
	private static FriendCodePlugin plugin = new FriendCodePlugin();
	
	private FriendCodePlugin() {
	}
	
	public static FriendCodePlugin getInstance() {
		return plugin;
	}
	
	public void loadCode(final String gameObjectName, final String guid) {
		GLog.v(TAG, "loadCode");
		FriendCode.loadCode(new FriendCode.CodeListener() {
			
			@Override
			public void onSuccess(FriendCode.Code code) {
				HashMap<String, Object> map = toHashMap(code);
				sendSuccessMessage(gameObjectName, guid, map);
			}
			
			@Override
			public void onFailure(int responseCode, HeaderIterator headers,
					String response) {
				sendFailureMessage(gameObjectName, guid, response);
			}
		});
	}

	public void loadFriends(final String gameObjectName, final String guid,
			int startIndex, int count) {
		GLog.v(TAG, "loadFriends");
		
		// Values below 1 fall back to defaults. A start of 0 becomes 1, and a count of -1 becomes
		// 65535, the same ceiling AchievementPlugin uses.
		int tmpStartIndex = startIndex;
		int tmpCount = count;
		if (tmpStartIndex < 1) tmpStartIndex = 1;
		if (tmpCount < 1) tmpCount = 65535;
		
		FriendCode.loadFriends(tmpStartIndex, tmpCount, new FriendCode.EntryListGetListener() {
			
			@Override
			public void onSuccess(int startIndex, int itemsPerPage,
					int totalResults, FriendCode.Data[] entries) {
				// Keeps only the user ids, in entry order. The paging values are ignored, and an
				// empty entries array gives an empty array.
				String[] ids = new String[entries.length];
				for (int i = 0; i < entries.length; i++) {
					ids[i] = entries[i].getUserId();
				}
				sendSuccessMessage(gameObjectName, guid, ids);
			}
			
			@Override
			public void onFailure(int responseCode, HeaderIterator headers,
					String response) {
				sendFailureMessage(gameObjectName, guid, response);
			}
		});
	}

	public void loadOwner(final String gameObjectName, final String guid) {
		GLog.v(TAG, "loadOwner");
		FriendCode.loadOwner(new FriendCode.OwnerGetListener() {
			
			@Override
			public void onSuccess(FriendCode.Data owner) {
				// Sends only the owner's user id string, not the whole owner object.
				sendSuccessMessage(gameObjectName, guid, owner.getUserId());
			}
			
			@Override
			public void onFailure(int responseCode, HeaderIterator headers,
					String response) {
				sendFailureMessage(gameObjectName, guid, response);
			}
		});
	}

	public void requestCode(final String gameObjectName, final String guid,
			String expireTime) {
		GLog.v(TAG, "requestCode");
		// expireTime is passed on unchanged as a string, with no parsing here.
		FriendCode.requestCode(expireTime, new FriendCode.CodeListener() {
			
			@Override
			public void onSuccess(FriendCode.Code code) {
				HashMap<String, Object> map = toHashMap(code);
				sendSuccessMessage(gameObjectName, guid, map);
			}
			
			@Override
			public void onFailure(int responseCode, HeaderIterator headers,
					String response) {
				sendFailureMessage(gameObjectName, guid, response);
			}
		});
	}

	public void verifyCode(final String gameObjectName, final String guid,
			String code) {
		GLog.v(TAG, "verifyCode code=" + code);
		FriendCode.verifyCode(code, new FriendCode.SuccessListener() {
			
			@Override
			public void onSuccess() {
				sendSuccessMessage(gameObjectName, guid, null);
			}
			
			@Override
			public void onFailure(int responseCode, HeaderIterator headers,
					String response) {
				sendFailureMessage(gameObjectName, guid, response);
			}
		});
	}

	public void deleteCode(final String gameObjectName, final String guid) {
		GLog.v(TAG, "deleteCode");
		FriendCode.deleteCode(new FriendCode.SuccessListener() {
			
			@Override
			public void onSuccess() {
				sendSuccessMessage(gameObjectName, guid, null);
			}
			
			@Override
			public void onFailure(int responseCode, HeaderIterator headers,
					String response) {
				sendFailureMessage(gameObjectName, guid, response);
			}
		});
	}
	
	/**
	 * A null code gives an empty map; otherwise code and expireTime are copied as the getters
	 * return them.
	 */
	private HashMap<String, Object> toHashMap(FriendCode.Code code) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (code != null) {
			map.put("code", code.getCode());
			map.put("expireTime", code.getExpireTime());
		}
		return map;
	}

}
