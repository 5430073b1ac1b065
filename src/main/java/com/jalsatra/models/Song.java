/*
 * Holds a song entry parsed from server JSON, with its votes, order, premium flag and attached
 * users, and exposes a Database table through fd(). increaseVotes and decreaseVotes change the
 * local vote and used-vote counts together, bounded to 0 through 10 used votes, and canVoteUp and
 * canVoteDown check the same bounds plus the logged user's coins. sortKey packs the premium flag,
 * votes and recency into a fixed-width string so songs can be ordered by string comparison.
 */
package com.jalsatra.models;

import android.util.Log;

import com.ralvovio.framework.database.Database;
import com.ralvovio.framework.model.FDModel;
import com.jalsatra.DB;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Song extends FDModel<Song> implements Serializable {
	private String name;
	private String mooziId;
	private String artistName;
	private int duration;
	private String photo;
	private int vote;
	private int usedVotes;
	private int action;
	private int order;
	private long externalId;
	private long lastVoteAt;
	private String status;
	private long playbackId;
	private boolean isPremium;
	private List<User> users = new ArrayList<>();
	private final int currentTime;
	public long dedicatedTo;

	public Song(JSONObject json) {

		this.mooziId = json.optString("id");
		this.name = json.optString("title");
		this.artistName = json.optString("artist_name");
		this.duration = json.optInt("duration");
		this.photo = json.optString("cover_url");
		this.vote = json.optInt("votes_count");
		this.usedVotes = json.optInt("used_votes");
		this.action = json.optInt("action");
		this.externalId = json.optLong("external_id");
		this.playbackId = json.optLong("playback_id");
		this.order = json.optInt("order_index");
		// Premium only when premium_by holds a JSON object; optJSONObject gives null for a missing
		// key or a value of any other type.
		this.isPremium = json.optJSONObject("premium_by") != null;
		this.status = json.optString("status");
		this.currentTime = json.optInt("current_time");
		this.lastVoteAt = json.optLong("last_vote_at");

		// When several user arrays are present the later assignment wins: votes_users replaces
		// picks_users, and a premium_by object replaces both.
		if (json.has("picks_users")) {
			this.users = User.initAll(json.optJSONArray("picks_users"));
		}
		if (json.has("votes_users")) {
			this.users = User.initAll(json.optJSONArray("votes_users"));
		}

		// Only a premium_by object names the user; false or null skips this.
		if (json.has("premium_by")
				&& (json.optJSONObject("premium_by") != null)) {
			this.users = new ArrayList<>();
			this.users.add(new User(json.optJSONObject("premium_by")));
		}

		// A negative server vote count is clamped to zero before sortKey runs.
		if (vote < 0) {
			vote = 0;
		}

		Log.i("Song.sort", sortKey());
	}

	public static List<Song> initAll(JSONArray json) {

		List<Song> data = new ArrayList<>();
		for (int i = 0; i < json.length(); i += 1) {
			data.add(new Song(json.optJSONObject(i)));
		}
		return data;
	}


	public String getName() {
		return name;
	}

	public String getMooziId() {
		return mooziId;
	}

	public String getArtistName() {
		return artistName;
	}

	public int getDuration() {
		return duration;
	}

	public String getPhoto() {
		return photo;
	}

	public int getVote() {
		return vote;
	}

	public int getUsedVotes() {
		return usedVotes;
	}

	public List<User> getUsers() {
		return users;
	}

	public int getAction() {
		return action;
	}

	public long getExternalId() {
		return externalId;
	}

	public String getStatus() {
		return status;
	}

	public int getOrder() {
		return order;
	}

	public boolean isPremium() {
		return isPremium;
	}

	public long getPlaybackId() {
		return playbackId;
	}

	public int getCurrentTime() {
		return currentTime;
	}

	public void increaseVotes() {
		// Capped at 10 used votes; beyond that the call does nothing, so vote and usedVotes always
		// move in step.
		if (usedVotes >= 10) {
			return;
		}
		vote += 1;
		usedVotes += 1;
	}

	public void decreaseVotes() {
		// Stops at zero used votes, so a vote is taken back only after one was given.
		if (usedVotes <= 0) {
			return;
		}
		vote -= 1;
		usedVotes -= 1;
	}

	public void setVote(int vote) {
		this.vote = vote;
	}

	public void setLastVoteAt(long lastVoteAt) {
		this.lastVoteAt = lastVoteAt;
	}

	/**
	 * One premium digit (2 for premium, 1 otherwise), votes as three digits and a ten-digit value
	 * that is larger for a smaller order index or an earlier last vote. E.g. a non-premium song
	 * with 5 votes, order 3 and no last vote gives "1" + "005" + "9999999996". More than 999 votes
	 * widen the votes field.
	 */
	public String sortKey() {
		String premium = "1";

		if (isPremium) {
			premium = "2";
		}

		int votes = vote;

		if (vote < 0) {
			votes = 0;
		}
		votes = Math.max(votes, 0);
		long order = (9999999999L - this.order);

		// A recorded last vote replaces the order index as the tiebreak.
		if (lastVoteAt > 0) {
			order = 9999999999L - lastVoteAt;
		}

		return String.format(Locale.US, "%s%03d%010d", premium, votes, order);
	}

	public void setUsedVotes(int votes) {
		usedVotes = votes;
	}

	/**
	 * Table for Song rows in the framework database.
	 */
	public static Database<Song>.Table fd() {
		return fd(Song.class);
	}

	/**
	 * Finds the user by id through DB.getById, adds it when absent and diff is positive, and
	 * removes it when present and diff is zero; any other combination, including a negative diff,
	 * leaves the list as it is.
	 */
	public void mergeUser(User user, int diff) {
		User found = DB.getById(users, user.getId());

		if (found == null && diff > 0) {
			users.add(user);
		}
		if (found != null && diff == 0) {
			users.remove(found);
		}
	}

	public boolean canVoteUp() {
		// Reads the stored logged user on each call; with no one logged in, voting up is refused.
		User logged = User.getLogged();
		if (logged == null) {
			return false;
		}
		return getUsedVotes() < 10
				&& logged.getAvailableCoins() > 0;
	}

	public boolean canVoteDown() {
		return getUsedVotes() > 0;
	}
}
