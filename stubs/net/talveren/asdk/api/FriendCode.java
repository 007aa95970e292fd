package net.talveren.asdk.api;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.PlatformClient;

import static net.talveren.asdk.core.PlatformClient.answer;
import static net.talveren.asdk.core.PlatformClient.fail;

/**
 * Stand-in for the talveren asdk's friend code (see GreeUser). The signed-in user asks for a code,
 * with an expiry as an ISO local date and time (or none when empty); another user who enters it
 * becomes one of the owner's friends by code, and the owner becomes that user's owner. A user
 * enters one code at most.
 */
public class FriendCode {

	public interface CodeListener extends PlatformClient.FailureListener {
		void onSuccess(Code code);
	}

	public interface EntryListGetListener extends PlatformClient.FailureListener {
		void onSuccess(int startIndex, int itemsPerPage, int totalResults, Data[] entries);
	}

	public interface OwnerGetListener extends PlatformClient.FailureListener {
		void onSuccess(Data owner);
	}

	public interface SuccessListener extends PlatformClient.FailureListener {
		void onSuccess();
	}

	public static class Code {
		private final String code, expireTime;

		Code(String code, String expireTime) {
			this.code = code;
			this.expireTime = expireTime;
		}

		public String getCode() { return code; }
		public String getExpireTime() { return expireTime; }

		boolean isExpired() {
			return expireTime.length() > 0 && LocalDateTime.now().isAfter(LocalDateTime.parse(expireTime));
		}
	}

	public static class Data {
		private final String userId;

		Data(String userId) {
			this.userId = userId;
		}

		public String getUserId() { return userId; }
	}

	/** Each user's code, by the owner's id. */
	public static final Map<String, Code> codes = new LinkedHashMap<String, Code>();
	/** For each user who entered a code, the code's owner. */
	public static final Map<String, String> owners = new LinkedHashMap<String, String>();

	/** The signed-in user's id; with no one signed in, the listener is answered so and null is returned. */
	private static String localUserId(PlatformClient.FailureListener listener) {
		String userId = Authorizer.getLocalUserId();
		if (userId == null) fail(listener, 401, "not authorized");
		return userId;
	}

	public static void requestCode(String expireTime, CodeListener listener) {
		String userId = localUserId(listener);
		if (userId == null) return;
		String expiry = expireTime == null ? "" : expireTime;
		try {
			if (expiry.length() > 0) LocalDateTime.parse(expiry);
		} catch (DateTimeParseException e) {
			fail(listener, 400, "invalid expire time: " + expiry);
			return;
		}
		Code code = new Code(UUID.randomUUID().toString().substring(0, 8).toUpperCase(), expiry);
		codes.put(userId, code);
		answer(() -> listener.onSuccess(code));
	}

	public static void loadCode(CodeListener listener) {
		String userId = localUserId(listener);
		if (userId == null) return;
		Code code = codes.get(userId);
		if (code == null) fail(listener, 404, "code not found");
		else answer(() -> listener.onSuccess(code));
	}

	public static void deleteCode(SuccessListener listener) {
		String userId = localUserId(listener);
		if (userId == null) return;
		if (codes.remove(userId) == null) fail(listener, 404, "code not found");
		else answer(listener::onSuccess);
	}

	public static void verifyCode(String code, SuccessListener listener) {
		String userId = localUserId(listener);
		if (userId == null) return;
		String ownerId = null;
		for (Map.Entry<String, Code> entry : codes.entrySet()) {
			if (entry.getValue().code.equals(code) && !entry.getValue().isExpired()) ownerId = entry.getKey();
		}
		if (ownerId == null) {
			fail(listener, 404, "code not found");
		} else if (ownerId.equals(userId) || owners.containsKey(userId)) {
			fail(listener, 409, "code not usable by this user");
		} else {
			owners.put(userId, ownerId);
			answer(listener::onSuccess);
		}
	}

	/** The users who entered the signed-in user's code. */
	public static void loadFriends(int startIndex, int count, EntryListGetListener listener) {
		String userId = localUserId(listener);
		if (userId == null) return;
		List<Data> friends = new ArrayList<Data>();
		for (Map.Entry<String, String> entry : owners.entrySet()) {
			if (entry.getValue().equals(userId)) friends.add(new Data(entry.getKey()));
		}
		Data[] page = PlatformClient.page(friends, startIndex, count).toArray(new Data[0]);
		answer(() -> listener.onSuccess(startIndex, count, friends.size(), page));
	}

	public static void loadOwner(OwnerGetListener listener) {
		String userId = localUserId(listener);
		if (userId == null) return;
		String ownerId = owners.get(userId);
		if (ownerId == null) fail(listener, 404, "owner not found");
		else answer(() -> listener.onSuccess(new Data(ownerId)));
	}
}
