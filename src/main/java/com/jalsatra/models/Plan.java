/*
 * Describes a plan built either from server JSON (price, coins and add-on counts) or from local
 * text. getTitle and getAddons return the local text or description when it is non-empty, and
 * otherwise format string resources from the numeric fields. The text-and-boolean constructor sets
 * withTokens, and the text-and-description constructor sets earn.
 */
package com.jalsatra.models;

import android.content.Context;

import com.ralvovio.framework.model.FDModel;
import com.jalsatra.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Plan extends FDModel<Plan> {

	/**
	 * Empty defaults make a JSON-built plan fall through to the formatted resources in getTitle
	 * and getAddons.
	 */
	private String text = "";
	private String desc = "";
	private boolean withTokens;
	private boolean earn;
	private double price;
	private double coins;
	private int addToQueue;
	private int playNow;
	private String mziWallet;
	private String mzgWallet;


	public Plan(String text, boolean withTokens) {
		this.text = text;
		this.withTokens = withTokens;
	}

	public Plan(String text, String desc) {
		this.text = text;
		this.desc = desc;
		earn = true;
	}

	public Plan(JSONObject json) {

		this.id = json.optLong("id");
		this.price = json.optDouble("price");
		this.coins = json.optDouble("coins");
		this.addToQueue = json.optInt("add_to_queue");
		this.playNow = json.optInt("playnow");
	}

	public static List<Plan> initAll(JSONArray json) {
		List<Plan> data = new ArrayList<>();
		for (int i = 0; i < json.length(); i += 1) {
			data.add(new Plan(json.optJSONObject(i)));
		}
		return data;
	}

	/**
	 * descs must be at least as long as texts, or indexing throws; any extra descriptions are
	 * ignored.
	 */
	public static List<Plan> initAll(String[] texts, String[] descs) {
		List<Plan> data = new ArrayList<>();
		for (int i = 0; i < texts.length; i += 1) {
			data.add(new Plan(texts[i], descs[i]));
		}
		return data;
	}

	public String getTitle(Context context) {
		if(text.length() > 0) {
			return text;
		}
		// Coins are rounded to a long and price passed unrounded, e.g. 12.6 coins at price 4.99
		// pass 13 and 4.99 to the format.
		return context.getString(R.string.plans_item_title, Math.round(coins), price);
	}

	public String getAddons(Context context) {
		if(desc.length() > 0) {
			return desc;
		}
		// Add-to-queue is checked first, so a plan with both counts shows only the add-to-queue
		// line.
		if (addToQueue > 0) {
			return context.getString(R.string.plans_item_addons, addToQueue, context.getString(R.string.add_to_queue));
		}
		if (playNow > 0) {
			return context.getString(R.string.plans_item_addons, playNow, context.getString(R.string.play_it_now));
		}
		return "";
	}

	public boolean isWithTokens() {
		return withTokens;
	}

	public boolean isEarn() {
		return earn;
	}

	/**
	 * True in the same cases in which getAddons goes past its final empty return.
	 */
	public boolean hasAddons() {
		return addToQueue > 0 || playNow > 0 || desc.length() > 0;
	}
}
