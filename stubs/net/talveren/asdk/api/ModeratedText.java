package net.talveren.asdk.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.PlatformClient;

import static net.talveren.asdk.core.PlatformClient.answer;
import static net.talveren.asdk.core.PlatformClient.fail;

/**
 * Stand-in for the talveren asdk's moderated text (see GreeUser): a text that the signed-in user
 * posts, for the platform's moderators to check. A new or changed text is being checked; only its
 * author may change or delete it. The moderators' side is the run's: it may set the status.
 */
public class ModeratedText {

	private static final String TAG = "ModeratedText";

	public static final String STATUS_BEING_CHECKED = "0";

	public interface ModeratedTextListener extends PlatformClient.FailureListener {
		void onSuccess(ModeratedText[] textInfo);
	}

	public interface SuccessListener extends PlatformClient.FailureListener {
		void onSuccess();
	}

	/** The platform's texts by id. */
	public static final Map<String, ModeratedText> texts = new LinkedHashMap<String, ModeratedText>();
	private static int lastTextId;

	private final String textId, appId, authorId;
	private String content;
	public String status = STATUS_BEING_CHECKED;

	private ModeratedText(String textId, String appId, String authorId, String content) {
		this.textId = textId;
		this.appId = appId;
		this.authorId = authorId;
		this.content = content;
	}

	public static void create(String text, ModeratedTextListener listener) {
		String userId = Authorizer.getLocalUserId();
		if (userId == null) {
			fail(listener, 401, "not authorized");
		} else {
			ModeratedText created = new ModeratedText(String.valueOf(++lastTextId), Authorizer.getAppId(), userId, text);
			texts.put(created.textId, created);
			answer(() -> listener.onSuccess(new ModeratedText[] {created}));
		}
	}

	/** Answers the texts found among the ids. */
	public static void loadFromIds(String[] textIds, ModeratedTextListener listener) {
		if (textIds == null || textIds.length == 0) {
			fail(listener, 400, "no text id");
			return;
		}
		List<ModeratedText> found = new ArrayList<ModeratedText>();
		for (String textId : textIds) {
			if (texts.containsKey(textId)) found.add(texts.get(textId));
		}
		answer(() -> listener.onSuccess(found.toArray(new ModeratedText[0])));
	}

	public void update(String text, SuccessListener listener) {
		if (!authorId.equals(Authorizer.getLocalUserId())) {
			fail(listener, 403, "not the author");
		} else {
			content = text;
			status = STATUS_BEING_CHECKED;
			answer(listener::onSuccess);
		}
	}

	public void delete(SuccessListener listener) {
		if (!authorId.equals(Authorizer.getLocalUserId())) {
			fail(listener, 403, "not the author");
		} else {
			texts.remove(textId);
			answer(listener::onSuccess);
		}
	}

	public static void logTextInfo(ModeratedText[] textInfo) {
		for (ModeratedText text : textInfo) {
			GLog.v(TAG, text.textId + " by " + text.authorId + " (" + text.status + "): " + text.content);
		}
	}

	public String getTextId() { return textId; }
	public String getAppId() { return appId; }
	public String getAuthorId() { return authorId; }
	public String getContent() { return content; }
	public String getStatus() { return status; }
}
