// Stand-in for Stripe's card input view (Stripe billing isn't run here), usable from XML: three
// fields in a row, card number, expiry (MM/YY) and CVC; getCard() gives what they hold, or null
// while one is empty or the expiry can't be read.
package com.stripe.android.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.stripe.android.model.Card;

public class CardInputWidget extends LinearLayout {
    private final EditText number;
    private final EditText expiry;
    private final EditText cvc;

    public CardInputWidget(Context context) {
        this(context, null);
    }

    public CardInputWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        number = field(context, "Card number", InputType.TYPE_CLASS_NUMBER, 3f);
        expiry = field(context, "MM/YY", InputType.TYPE_CLASS_DATETIME, 1.2f);
        cvc = field(context, "CVC", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 1f);
    }

    private EditText field(Context context, String hint, int inputType, float weight) {
        EditText field = new EditText(context);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        addView(field, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return field;
    }

    public Card getCard() {
        String digits = number.getText().toString().replaceAll("[\\s-]", "");
        String date = expiry.getText().toString().replaceAll("\\D", "");
        String code = cvc.getText().toString().trim();
        if (digits.isEmpty() || code.isEmpty() || (date.length() != 4 && date.length() != 6)) return null;
        int month = Integer.parseInt(date.substring(0, 2));
        int year = Integer.parseInt(date.substring(2));
        return new Card(digits, month, year < 100 ? 2000 + year : year, code);
    }
}
