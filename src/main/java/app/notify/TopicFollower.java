package app.notify;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vp.vpserver.client.model.selritia.SelriTiaClientRefreshHash;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.orm.PersistentException;

import app.project.InstanceConfig;
import core.log.Log2;

/**
 * Starts or stops a user's following of a discussion topic of a published diagram. The follows of
 * an organization are kept in its repository folder as topic-follows.json: the user info ids of
 * the followers by topic id.
 */
public class TopicFollower {

	private static final String FILE_NAME = "topic-follows.json";

	private final int topicId;
	private final SelriTiaClientRefreshHash refreshHash;

	/**
	 * @param refreshHash the client's hash, whose user follows when no other user is named
	 */
	public TopicFollower(int topicId, SelriTiaClientRefreshHash refreshHash) {
		this.topicId = topicId;
		this.refreshHash = refreshHash;
	}

	/** The client's own user starts (true) or stops (false) following the topic. */
	public void follow(boolean follow) throws PersistentException {
		follow(follow, Integer.valueOf(refreshHash.getUserInfoId()));
	}

	/** The user of that user info id starts (true) or stops (false) following the topic. */
	public void follow(boolean follow, Integer userInfoId) throws PersistentException {
		String key = String.valueOf(topicId);
		synchronized (TopicFollower.class) {
			Map<String, TreeSet<Integer>> follows;
			try {
				follows = readFile();
			} catch (IOException | RuntimeException e) {
				throw new PersistentException(e);
			}
			TreeSet<Integer> followers = follows.computeIfAbsent(key, k -> new TreeSet<Integer>());
			if (follow) {
				followers.add(userInfoId);
			} else {
				followers.remove(userInfoId);
				if (followers.isEmpty()) {
					follows.remove(key);
				}
			}
			try {
				File file = getFile();
				file.getParentFile().mkdirs();
				Files.write(file.toPath(), new Gson().toJson(follows).getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new PersistentException(e);
			}
		}
	}

	/** The user info ids of the users who follow the topic. */
	public static Set<Integer> getFollowers(int topicId) {
		synchronized (TopicFollower.class) {
			Set<Integer> followers = read().get(String.valueOf(topicId));
			return followers != null ? followers : new TreeSet<Integer>();
		}
	}

	private static Map<String, TreeSet<Integer>> read() {
		try {
			return readFile();
		} catch (IOException | RuntimeException e) {
			Log2.error(e);
			return new TreeMap<String, TreeSet<Integer>>();
		}
	}

	private static Map<String, TreeSet<Integer>> readFile() throws IOException {
		File file = getFile();
		if (!file.isFile()) {
			return new TreeMap<String, TreeSet<Integer>>();
		}
		String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		Map<String, TreeSet<Integer>> follows = new Gson().fromJson(json,
				new TypeToken<TreeMap<String, TreeSet<Integer>>>() {
				}.getType());
		return follows != null ? follows : new TreeMap<String, TreeSet<Integer>>();
	}

	private static File getFile() {
		return new File(InstanceConfig.getCurrentOrganization().getRepositoryFolder(), FILE_NAME);
	}
}
