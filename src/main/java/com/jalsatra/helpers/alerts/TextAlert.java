/*
 * Shows an alert whose body is a single inflated text view holding a message. The render overloads
 * and the three-argument constructor store title and message first and only then call render();
 * customView() reads the stored message when it builds the view.
 */
package com.jalsatra.helpers.alerts;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jalsatra.R;

public class TextAlert extends JalsatraAlert {
	private CharSequence message;

	/**
	 * Passes a null title and does not call render(), so nothing is shown until one of the render
	 * overloads supplies text.
	 */
	public TextAlert(Context context) {
		super(context, null);
	}

	public TextAlert render(String title, String message) {
		this.title = title;
		this.message = message;
		render();
		return this;
	}

	/**
	 * Resolves both string resource ids through the context before rendering, so the alert holds
	 * plain text rather than ids.
	 */
	public TextAlert render(int titleId, int messageId) {
		this.title = context.getString(titleId);
		this.message = context.getString(messageId);
		render();
		return this;
	}

	public TextAlert(Context context, String title, CharSequence message) {
		super(context, title);
		this.message = message;
		render();
	}

	@Override
	protected View customView() {
		// Inflated with no parent, so the caller decides where the view is attached.
		TextView textView = (TextView) layoutInflater.inflate(R.layout.alert_text, null);
		textView.setText(message);
		return textView;
	}
}
