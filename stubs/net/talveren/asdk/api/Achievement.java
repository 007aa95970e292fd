package net.talveren.asdk.api;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.core.PlatformClient;

import static net.talveren.asdk.core.PlatformClient.answer;

/**
 * Stand-in for the talveren asdk's achievement (see GreeUser): the run puts the game's
 * achievements in achievements; lock and unlock change the local user's progress. An icon is a
 * placeholder square, gold when unlocked and grey when locked.
 */
public class Achievement {

	public interface AchievementListUpdateListener extends PlatformClient.FailureListener {
		void onSuccess(int index, int totalListSize, Achievement[] requestedElements);
	}

	public interface AchievementChangeListener extends PlatformClient.FailureListener {
		void onSuccess();
	}

	/** The game's achievements, in their order. */
	public static final List<Achievement> achievements = new ArrayList<Achievement>();

	private final String id, name, description;
	private final int score;
	private final boolean secret;
	private boolean unlocked;

	public Achievement(String id, String name, String description, int score, boolean secret) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.score = score;
		this.secret = secret;
	}

	public static void loadAchievements(int startIndex, int count, AchievementListUpdateListener listener) {
		Achievement[] page = PlatformClient.page(achievements, startIndex, count).toArray(new Achievement[0]);
		int total = achievements.size();
		answer(() -> listener.onSuccess(startIndex, total, page));
	}

	public void lock(AchievementChangeListener listener) {
		unlocked = false;
		answer(listener::onSuccess);
	}

	public void unlock(AchievementChangeListener listener) {
		unlocked = true;
		answer(listener::onSuccess);
	}

	public void loadIcon(IconDownloadListener listener) {
		int color = unlocked ? 0xFFFFC000 : 0xFF808080;
		answer(() -> listener.onSuccess(PlatformClient.placeholder(64, color)));
	}

	public String getId() { return id; }
	public String getName() { return name; }
	public String getDescription() { return description; }
	public int getScore() { return score; }
	public boolean isSecret() { return secret; }
	public boolean isUnlocked() { return unlocked; }
}
