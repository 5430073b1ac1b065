/*
 * Builds one Offer from a JSON object from the server, or a list of offers from an array. Missing
 * keys give 0 for the id and empty strings for the text fields, as optLong and optString return
 * for absent keys.
 */
package com.jalsatra.models;

import com.ralvovio.framework.model.FDModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A venue's special offer, shown as a card in the venue details.
 */
public class Offer extends FDModel<Offer> {
	private String title;
	private String description;
	private String image;

	public Offer(JSONObject json) {
		this.id = json.optLong("id");
		this.title = json.optString("title");
		this.description = json.optString("description");
		// The image is read from the "image_url" key.
		this.image = json.optString("image_url");
	}

	public static List<Offer> initAll(JSONArray json) {

		List<Offer> data = new ArrayList<>();
		// One Offer is made per element, in array order; an empty array gives an empty list.
		for (int i = 0; i < json.length(); i += 1) {
			data.add(new Offer(json.optJSONObject(i)));
		}
		return data;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getImage() {
		return image;
	}
}
