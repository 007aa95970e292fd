package net.talveren.asdk.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.PlatformClient;

import static net.talveren.asdk.core.PlatformClient.answer;
import static net.talveren.asdk.core.PlatformClient.page;

/**
 * Stand-in for the talveren asdk, a game platform's SDK for sign-in, social data and payments,
 * which no registry serves; here, a user of the platform. The platform's data lives in memory in
 * these classes: the run, as the server's side, puts users in users, with the ids of their friends
 * and of the users they ignore; the SDK's own write calls change it. Listeners are answered on the
 * main thread. A thumbnail is a placeholder square of the size asked for.
 */
public class GreeUser {

	public interface GreeUserListener extends PlatformClient.FailureListener {
		void onSuccess(int statusCode, int contentLength, GreeUser[] users);
	}

	public interface GreeIgnoredUserListener extends PlatformClient.FailureListener {
		void onSuccess(int statusCode, int contentLength, String[] ignoredIds);
	}

	/** The platform's users by id. */
	public static final Map<String, GreeUser> users = new LinkedHashMap<String, GreeUser>();

	public String id, nickname, displayName, aboutMe, age, birthday, bloodType, gender, language,
			profileUrl, region, subregion, timezone, userHash, userType;
	public boolean hasApp = true;
	public int userGrade = 1;
	public final List<String> friendIds = new ArrayList<String>();
	public final List<String> ignoredIds = new ArrayList<String>();

	public GreeUser(String id, String nickname) {
		this.id = id;
		this.nickname = nickname;
		this.displayName = nickname;
	}

	public static void loadUserWithId(String userId, GreeUserListener listener) {
		GreeUser user = users.get(userId);
		if (user == null) {
			PlatformClient.fail(listener, 404, "user not found: " + userId);
		} else {
			answer(() -> listener.onSuccess(200, 1, new GreeUser[] {user}));
		}
	}

	public void loadFriends(int startIndex, int count, GreeUserListener listener) {
		List<GreeUser> friends = new ArrayList<GreeUser>();
		for (String friendId : page(friendIds, startIndex, count)) {
			friends.add(users.get(friendId));
		}
		answer(() -> listener.onSuccess(200, friends.size(), friends.toArray(new GreeUser[0])));
	}

	public void loadIgnoredUserIds(int startIndex, int count, GreeIgnoredUserListener listener) {
		String[] ids = page(ignoredIds, startIndex, count).toArray(new String[0]);
		answer(() -> listener.onSuccess(200, ids.length, ids));
	}

	/** Answers the target's id when this user ignores it, else null. */
	public void isIgnoringUserWithId(String targetUserId, GreeIgnoredUserListener listener) {
		String[] ids = ignoredIds.contains(targetUserId) ? new String[] {targetUserId} : null;
		answer(() -> listener.onSuccess(200, ids == null ? 0 : 1, ids));
	}

	public void loadSmallThumbnail(IconDownloadListener listener) {
		loadThumbnail(25, listener);
	}

	public void loadThumbnail(IconDownloadListener listener) {
		loadThumbnail(48, listener);
	}

	public void loadLargeThumbnail(IconDownloadListener listener) {
		loadThumbnail(76, listener);
	}

	public void loadHugeThumbnail(IconDownloadListener listener) {
		loadThumbnail(190, listener);
	}

	private void loadThumbnail(int size, IconDownloadListener listener) {
		answer(() -> listener.onSuccess(PlatformClient.placeholder(size, 0xFF3366CC)));
	}

	public String getAboutMe() { return aboutMe; }
	public String getAge() { return age; }
	public String getBirthday() { return birthday; }
	public String getBloodType() { return bloodType; }
	public String getDisplayName() { return displayName; }
	public String getGender() { return gender; }
	public boolean getHasApp() { return hasApp; }
	public String getId() { return id; }
	public String getLanguage() { return language; }
	public String getNickname() { return nickname; }
	public String getProfileUrl() { return profileUrl; }
	public String getRegion() { return region; }
	public String getSubregion() { return subregion; }
	public String getTimezone() { return timezone; }
	public int getUserGrade() { return userGrade; }
	public String getUserHash() { return userHash; }
	public String getUserType() { return userType; }
}
