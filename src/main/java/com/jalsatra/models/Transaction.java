/*
 * Records a purchase read from server JSON: id, price, vote count, status and creation time parsed
 * with Config.parseDate. Every field is final and set only in the constructor, and initAll maps
 * the array element by element in order.
 */
package com.jalsatra.models;

import com.ralvovio.framework.model.FDModel;
import com.jalsatra.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Transaction extends FDModel<Transaction> {
	private final int votes;
	private final Calendar createdAt;
	private final String status;
	private final double price;

	public Transaction(JSONObject json) {

		this.id = json.optLong("id");
		// optDouble gives NaN when price is absent or not numeric, unlike the 0 that optInt gives.
		this.price = json.optDouble("price");
		this.votes = json.optInt("votes");
		this.status = json.optString("status");
		this.createdAt = Config.parseDate(json.optString("created_at"));
	}

	public static List<Transaction> initAll(JSONArray json) {

		List<Transaction> data = new ArrayList<>();
		for (int i = 0; i < json.length(); i += 1) {
			data.add(new Transaction(json.optJSONObject(i)));
		}
		return data;
	}

	public double getPrice() {
		return price;
	}

	public int getVotes() {
		return votes;
	}

	public Calendar getCreatedAt() {
		return createdAt;
	}

	public String getStatus() {
		return status;
	}
}
