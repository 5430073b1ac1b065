// Stand-in for Stripe's Card model (Stripe billing isn't run here): what the card input gives
// (number, expiry, CVC), its brand and last four digits, and the check of those before use
// (Luhn checksum, expiry not past, CVC length). fromJson reads a card object's brand, last4 and
// expiry.
package com.stripe.android.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * Holds card number, expiry and CVC, derives brand and last four digits, and validateCard checks
 * the Luhn sum, expiry and CVC length.
 */
public class Card {
    private final String number;
    private final String cvc;
    private final int expMonth;
    private final int expYear;
    private final String brand;
    private final String last4;

    public Card(String number, int expMonth, int expYear, String cvc) {
        this.number = number;
        this.expMonth = expMonth;
        this.expYear = expYear;
        this.cvc = cvc;
        this.brand = brandOf(number);
        this.last4 = number.length() > 4 ? number.substring(number.length() - 4) : number;
    }

    private Card(String brand, String last4, int expMonth, int expYear) {
        this.number = null;
        this.cvc = null;
        this.brand = brand;
        this.last4 = last4;
        this.expMonth = expMonth;
        this.expYear = expYear;
    }

    public static Card fromJson(JSONObject json) {
        if (json == null || !"card".equals(json.optString("object"))) return null;
        return new Card(json.optString("brand"), json.optString("last4"), json.optInt("exp_month"), json.optInt("exp_year"));
    }

    public String getBrand() {
        return brand;
    }

    public String getLast4() {
        return last4;
    }

    public boolean validateCard() {
        return validNumber() && validExpiry() && cvc != null && cvc.matches("\\d+")
                && cvc.length() == ("American Express".equals(brand) ? 4 : 3);
    }

    private boolean validNumber() {
        if (number == null || !number.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private boolean validExpiry() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH) + 1;
        return expMonth >= 1 && expMonth <= 12 && (expYear > year || (expYear == year && expMonth >= month));
    }

    /**
     * Stripe's Card also recognises JCB, Diners Club and UnionPay; this stub names only Visa,
     * American Express, Discover and MasterCard and gives "Unknown" otherwise.
     */
    private static String brandOf(String number) {
        if (number.startsWith("4")) return "Visa";
        if (number.startsWith("34") || number.startsWith("37")) return "American Express";
        if (number.startsWith("6011") || number.startsWith("65")) return "Discover";
        if (number.matches("\\d{4}.*")) {
            int prefix2 = Integer.parseInt(number.substring(0, 2));
            int prefix4 = Integer.parseInt(number.substring(0, 4));
            if ((prefix2 >= 51 && prefix2 <= 55) || (prefix4 >= 2221 && prefix4 <= 2720)) return "MasterCard";
        }
        return "Unknown";
    }

    JSONObject sourceCardJson() throws JSONException {
        return new JSONObject().put("brand", brand).put("last4", last4).put("exp_month", expMonth).put("exp_year", expYear);
    }
}
