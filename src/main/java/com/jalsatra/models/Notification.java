/*
 * Builds notifications from server JSON, parsing the creation time with Config.parseDate. initAll
 * keeps only entries whose title and body are not the literal text "null". The getters expose the
 * parsed values without changing them.
 */
package com.jalsatra.models;

import com.ralvovio.framework.model.FDModel;
import com.jalsatra.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Notification extends FDModel<Notification> {
	int mooziId;
	String title;
	String body;
	String type;
	String relatedId;
	private final String image;
	/**
	 * Boxed, but optBoolean always returns a value, so isInvitationActive never unboxes null on an
	 * instance built here.
	 */
	Boolean invitationActive;
	Calendar createdAt;

	public Notification(JSONObject json) {

		// The server id goes to mooziId, not to the inherited id.
		this.mooziId = json.optInt("id");
		this.title = json.optString("title");
		this.body = json.optString("body");
		this.type = json.optString("record_type");
		this.relatedId = json.optString("record_id");
		this.image = json.optString("image_url");
		this.invitationActive = json.optBoolean("invitation_available");
		this.createdAt = Config.parseDate(json.optString("created_at"));
	}

	public static List<Notification> initAll(JSONArray json) {

		List<Notification> data = new ArrayList<>();
		for (int i = 0; i < json.length(); i += 1) {
			Notification notification = new Notification(json.optJSONObject(i));
			// A missing title or body becomes an empty string and is kept; only the four-letter
			// text "null" drops the entry.
			if (!notification.body.equals("null") && !notification.title.equals("null")) {
				data.add(notification);
			}
		}
		return data;
	}

	public int getMooziId() {
		return mooziId;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public Calendar getCreatedAt() {
		return createdAt;
	}

	public String getType() {
		return type;
	}

	public String getRelatedId() {
		return relatedId;
	}

	public String getImage() {
		return image;
	}

	public boolean isInvitationActive() {
		return invitationActive;
	}
}
