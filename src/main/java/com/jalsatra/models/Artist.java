/*
 * Builds artists from server JSON and converts them to and from JSON text with Gson.
 */
package com.jalsatra.models;

import com.ralvovio.framework.model.FDModel;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Artist extends FDModel<Artist> {
	String name;
	String photo;

	public Artist(JSONObject json) {

		// The id comes from external_id. Missing keys give 0 or an empty string rather than
		// throwing.
		this.id = json.optLong("external_id");
		this.name = json.optString("name");
		this.photo = json.optString("image_url");
	}

	public static List<Artist> initAll(JSONArray json) {

		List<Artist> data = new ArrayList<>();
		for (int i = 0; i < json.length(); i += 1) {
			// A non-object element gives null from optJSONObject, and the constructor then throws.
			data.add(new Artist(json.optJSONObject(i)));
		}
		return data;
	}


	public String getName() {
		return name;
	}


	public String getPhoto() {
		return photo;
	}

	/**
	 * Gson serialises the fields reflectively, and decode builds an artist from that text.
	 */
	public String encode() {
		return new Gson().toJson(this);
	}

	public static Artist decode(String artistJson) {
		return new Gson().fromJson(artistJson, Artist.class);
	}
}
