/*
 * Models an app user parsed from server JSON and keeps the logged-in user in framework storage
 * under "loggedUser". The constructor reads profile fields, then update() re-reads the changeable
 * profile fields and setupVotes() the coin and add-on balances; both can run again on an existing
 * instance with newer JSON. save() stores JSON rebuilt by toJson(), and getLogged() builds a new
 * User from that text on each call, so edits to a returned instance last only after save(). logout
 * clears storage before asking the server to log out and ignores the reply.
 */
package com.jalsatra.models;

import android.util.Log;

import com.ralvovio.framework.FD;
import com.ralvovio.framework.api.ResponseHandler;
import com.ralvovio.framework.helpers.SubJson;
import com.ralvovio.framework.model.FDModel;
import com.google.gson.Gson;
import com.jalsatra.api.JalsatraAPI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class User extends FDModel<User> implements Serializable {
	/**
	 * Same "id" value as the inherited id, kept as an int.
	 */
	private int mooziId;
	private String email;
	private String name;
	private int picksCount;
	private int favouritesCount;
	private int visitsCount;
	private String image;
	private int checkins;
	private int playNow;
	private int friendsCount;
	private int addToQueue;
	private int votesCount;
	private int friendship;
	private int availableCoins;
	private int availableAddToQueue;
	private int availablePlayNow;
	private int blockedCoins;
	/**
	 * Not written by toJson, so a user reloaded through getLogged after save has canDedicate
	 * false.
	 */
	private boolean canDedicate;
	private String wallet;
	private String invitationLink;
	/**
	 * Exact text of the JSON the constructor received.
	 */
	private String jsonString;
	/**
	 * Not written by toJson, so a reloaded user has an empty updatedAt and getImage appends
	 * "?refresh=".
	 */
	private String updatedAt;


	public static final int FRIENDSHIP_NONE = 0;
	public static final int FRIENDSHIP_INVITED = 1;
	public static final int FRIENDSHIP_TO_ACCEPT = 2;
	public static final int FRIENDSHIP_FRIENDS = 3;

	public User(JSONObject json) {

		this.mooziId = json.optInt("id");
		this.id = json.optInt("id");
		this.email = json.optString("email");
		this.name = json.optString("name");
		this.picksCount = json.optInt("picks_count");
		// favouritesCount and votesCount both read votes_count.
		this.favouritesCount = json.optInt("votes_count");
		this.visitsCount = json.optInt("visits_count");
		this.image = json.optString("image_url");
		this.checkins = json.optInt("checkins_count");
		this.playNow = json.optInt("playnow_count");
		this.friendsCount = json.optInt("friends_count");
		this.addToQueue = json.optInt("add_to_queue_count");
		this.votesCount = json.optInt("votes_count");
		this.friendship = json.optInt("friendship_status");
		this.canDedicate = json.optBoolean("can_dedicate");
		this.wallet = json.optString("wallet");
		this.invitationLink = json.optString("invitation_link");
		this.updatedAt = json.optString("updated_at");
		// Captured before update and setupVotes run.
		this.jsonString = json.toString();

		// update() reassigns several fields set above with the same values; setupVotes() fills the
		// balances that the list above skips.
		update(json);
		setupVotes(json);
	}

	/**
	 * Uses the keys the constructor reads, so getLogged can rebuild the user from saved text.
	 * votes_count is written twice, from favouritesCount and from votesCount.
	 */
	private JSONObject toJson() {
		return FD.json().build(
				new SubJson("id", mooziId),
				new SubJson("email", email),
				new SubJson("name", name),
				new SubJson("picks_count", picksCount),
				new SubJson("votes_count", favouritesCount),
				new SubJson("visits_count", visitsCount),
				new SubJson("image_url", image),
				new SubJson("checkins_count", checkins),
				new SubJson("playnow_count", playNow),
				new SubJson("friends_count", friendsCount),
				new SubJson("add_to_queue_count", addToQueue),
				new SubJson("votes_count", votesCount),
				new SubJson("friendship_status", friendship),
				new SubJson("available_coins", availableCoins),
				new SubJson("add_to_queue", availableAddToQueue),
				new SubJson("playnow", availablePlayNow),
				new SubJson("blocked_coins", blockedCoins),
				new SubJson("wallet", wallet),
				new SubJson("invitation_link", invitationLink)
		);
	}

	/**
	 * Can be called alone to refresh balances from a response without touching profile fields;
	 * missing keys reset balances to 0.
	 */
	public void setupVotes(JSONObject user) {
		this.availableCoins = user.optInt("available_coins");
		this.availableAddToQueue = user.optInt("add_to_queue");
		this.availablePlayNow = user.optInt("playnow");
		this.blockedCoins = user.optInt("blocked_coins");
	}

	/**
	 * Absent keys reset name to an empty string and counts to 0; only image is kept when its key
	 * is missing.
	 */
	public void update(JSONObject json) {
		this.name = json.optString("name");
		this.checkins = json.optInt("checkins_count");
		this.playNow = json.optInt("playnow_count");
		this.friendsCount = json.optInt("friends_count");
		this.addToQueue = json.optInt("add_to_queue_count");
		this.votesCount = json.optInt("votes_count");
		this.friendship = json.optInt("friendship_status");

		if (json.has("image_url")) {
			this.image = json.optString("image_url");
		}
	}


	public static List<User> initAll(JSONArray json) {

		List<User> data = new ArrayList<>();
		for (int i = 0; i < json.length(); i += 1) {
			data.add(new User(json.optJSONObject(i)));
		}
		return data;
	}

	/**
	 * Returns null when nothing is stored or when parsing fails; any exception is logged and
	 * swallowed.
	 */
	public static User getLogged() {
		try {
			String json = (String) FD.storage().read("loggedUser");
			if (json == null) {
				return null;
			}
			return new User(new JSONObject(json));
		} catch (Exception e) {
			Log.i("logout", "logout from getLogged error");
			e.printStackTrace();
			return null;
		}
	}

	public static void save(User user) {
		Log.i("user save json", user.toJson().toString());
		Log.i("user save string", user.toString());
		// Only the fields in toJson are stored, so email, wallet and balances survive but
		// canDedicate and updatedAt do not.
		FD.storage().save("loggedUser", user.toJson().toString());
	}

	public static void logout() {
		// Cleared first, so getLogged returns null at once, whatever the server later replies.
		FD.storage().save("loggedUser", null);
		JalsatraAPI.logout(new ResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
			}

			@Override
			public void onFailure(JSONObject json) {
			}
		});
	}

	public int getMooziId() {
		return mooziId;
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	public int getPicksCount() {
		return picksCount;
	}

	public int getFavouritesCount() {
		return favouritesCount;
	}

	public int getVisitsCount() {
		return visitsCount;
	}

	public String getRawImage() {
		return image;
	}

	public String getImage() {
		// Appends updatedAt as a query parameter, e.g. image "a.jpg" and updatedAt "t1" give
		// "a.jpg?refresh=t1"; getRawImage returns the bare value.
		return image + "?refresh="+updatedAt;
	}

	public int getCheckins() {
		return checkins;
	}

	public int getPlayNow() {
		return playNow;
	}

	public int getFriendsCount() {
		return friendsCount;
	}

	public int getAddToQueue() {
		return addToQueue;
	}

	public int getVotesCount() {
		return votesCount;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getAvailableAddToQueue() {
		return availableAddToQueue;
	}

	public int getAvailablePlayNow() {
		return availablePlayNow;
	}

	public int getAvailableCoins() {
		return availableCoins;
	}

	public int getBlockedCoins() {
		return blockedCoins;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getFriendship() {
		return friendship;
	}

	public void setFriendship(int friendship) {
		this.friendship = friendship;
	}

	public boolean canDedicate() {
		return canDedicate;
	}

	public void decrementFriends() {
		// Changes only this instance; nothing is stored until save().
		friendsCount--;
	}

	public String getJsonString() {
		return jsonString;
	}

	public String getInvitationLink() {
		// The literal text "null" is treated like a missing value and becomes an empty string.
		if (invitationLink == null || invitationLink.equals("null")) {
			return "";
		}
		return invitationLink;
	}

	public String getWallet() {
		// Same rule as getInvitationLink: null or the text "null" gives an empty string.
		if (wallet == null || wallet.equals("null")) {
			return "";
		}
		return wallet;
	}

	public void setWallet(String wallet) {
		this.wallet = wallet;
	}

	@Override
	public String toString() {
		// Labels the coin balances available_votes and blocked_votes, unlike the available_coins
		// and blocked_coins keys in toJson.
		return " id=" + mooziId +
				" email=" + email +
				" name=" + name +
				" picks_count=" + picksCount +
				" votes_count=" + favouritesCount +
				" visits_count=" + visitsCount +
				" image_url=" + image +
				" checkins_count=" + checkins +
				" playnow_count=" + playNow +
				" friends_count=" + friendsCount +
				" add_to_queue_count=" + addToQueue +
				" votes_count=;" + votesCount +
				" friendship_status=" + friendship +
				" available_votes=" + availableCoins +
				" add_to_queue=" + availableAddToQueue +
				" playnow=" + availablePlayNow +
				" blocked_votes=" + blockedCoins;
	}

	/**
	 * Gson serialises every field, including jsonString, and decode builds a user from that text
	 * without running the constructor.
	 */
	public String encode() {
		return new Gson().toJson(this);
	}

	public static User decode(String userJson) {
		return new Gson().fromJson(userJson, User.class);
	}
}
