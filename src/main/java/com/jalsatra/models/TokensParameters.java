/*
 * Holds wallet addresses and exchange rates read from JSON. Both wallet fields read the same
 * "wallet" key, so they always hold equal values, and a missing rate becomes 0.
 */
package com.jalsatra.models;

import org.json.JSONObject;

public class TokensParameters {

	private final String mziWallet;
	private final String mzgWallet;
	private final int mziRate;
	private final int mzgRate;

	public TokensParameters(JSONObject json) {

		this.mziWallet = json.optString("wallet");
		this.mzgWallet = json.optString("wallet");
		this.mziRate = json.optInt("mzi_rate");
		this.mzgRate = json.optInt("mzg_rate");
	}

	public String getMziWallet() {
		return mziWallet;
	}

	public String getMzgWallet() {
		return mzgWallet;
	}

	public int getMzgRate() {
		return mzgRate;
	}

	public int getMziRate() {
		return mziRate;
	}
}
