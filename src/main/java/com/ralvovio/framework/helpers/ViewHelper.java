/*
 * get searches the root view if one was given, and the activity otherwise. The click overloads put
 * a listener on a view, or on a view found by id under a parent or in an activity.
 */
package com.ralvovio.framework.helpers;

import android.app.Activity;
import android.view.View;

/**
 * Looks views up in a root view or an activity, and sets click listeners on views by id.
 */
public class ViewHelper {
    private final View root;
    private final Activity activity;

    public ViewHelper(View root, Activity activity) {
        this.root = root;
        this.activity = activity;
    }

    public View get(int id) {
        return root != null ? root.findViewById(id) : activity.findViewById(id);
    }

    public void click(View view, View.OnClickListener listener) {
        view.setOnClickListener(listener);
    }

    public void click(View parent, View.OnClickListener listener, int id) {
        parent.findViewById(id).setOnClickListener(listener);
    }

    /**
     * Uses the activity passed as an argument, not the one this helper was built with.
     */
    public void click(Activity activity, View.OnClickListener listener, int id) {
        activity.findViewById(id).setOnClickListener(listener);
    }

    /**
     * Each id gets the same listener; passing no ids changes nothing.
     */
    public void multiClick(View parent, View.OnClickListener listener, int... ids) {
        for (int id : ids) {
            click(parent, listener, id);
        }
    }
}
