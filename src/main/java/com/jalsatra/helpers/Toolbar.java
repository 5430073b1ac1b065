/*
 * Wraps a toolbar layout found in a given view or in the activity and exposes chainable setters
 * that reveal optional buttons and attach their click handlers. init hides the search button,
 * search field and close button. search(...) shows the search button and feeds debounced text to
 * an OnSearch callback, while the search and close buttons swap between the button and the field.
 * The static searchText is reassigned by each Toolbar that is built, and hideSearchKeyboard works
 * from it and MainActivity.self, so the keyboard can be hidden without an instance.
 */
package com.jalsatra.helpers;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvovio.framework.FD;
import com.jakewharton.rxbinding4.widget.RxTextView;
import com.jalsatra.Config;
import com.jalsatra.R;
import com.jalsatra.activities.MainActivity;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.Timer;
import java.util.concurrent.TimeUnit;

public class Toolbar {

    private final View toolbar;
    private TextView title;
    private View searchButton;
    public static EditText searchText;
    /** This toolbar's own search field, which its buttons and search() use. */
    private EditText ownSearchText;
    private View close;
    private CharSequence prevText;

    private Timer timer = new Timer();
    private OnSearch onSearch;
    private View back;
    private View add;
    private View history;
    private View map;
    private View list;
    private Disposable searchDisposable;
    private View calendar;

    /**
     * Passes the current text to onSearch right away instead of waiting for the debounce. onSearch
     * is set in search(...), and that is also where the search button first becomes visible.
     */
    View.OnClickListener onSearchClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchButton.setVisibility(View.GONE);
            close.setVisibility(View.VISIBLE);
            ownSearchText.setVisibility(View.VISIBLE);
            onSearch.onSearch(ownSearchText.getText().toString());
            ownSearchText.requestFocus();
            Config.showKeyboard(activity, ownSearchText);
        }
    };
    /**
     * Hides the field and keyboard but keeps its text, and does not call onSearch again.
     */
    View.OnClickListener onCloseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchButton.setVisibility(View.VISIBLE);
            close.setVisibility(View.GONE);
            ownSearchText.setVisibility(View.GONE);
            hideSearchKeyboard();
        }
    };
    /**
     * The activity must implement NavigationListener, or this cast throws ClassCastException.
     */
    View.OnClickListener onBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideSearchKeyboard();
            ((NavigationListener) activity).navigateUp();
        }
    };
    private Activity activity;

    public Toolbar(Activity activity, View view) {
        this.activity = activity;
        this.toolbar = view.findViewById(R.id.toolbar);
        init();
    }

    public Toolbar(Activity activity) {
        this.activity = activity;
        this.toolbar = activity.findViewById(R.id.toolbar);
        init();
    }

    private void init() {
        title = toolbar.findViewById(R.id.title);
        searchButton = toolbar.findViewById(R.id.search);
        // The instance field serves this toolbar's own handlers, and the static one is overwritten
        // so hideSearchKeyboard reaches the newest field.
        searchText = ownSearchText = toolbar.findViewById(R.id.searchText);
        close = toolbar.findViewById(R.id.close);
        back = toolbar.findViewById(R.id.back);
        history = toolbar.findViewById(R.id.history);
        map = toolbar.findViewById(R.id.map);
        list = toolbar.findViewById(R.id.list);
        calendar = toolbar.findViewById(R.id.calendar);
        add = toolbar.findViewById(R.id.add);

        searchButton.setVisibility(View.GONE);
        ownSearchText.setVisibility(View.GONE);
        close.setVisibility(View.GONE);

        // Handlers are bound by view id inside toolbar, so the ids used here must exist in its
        // layout.
        FD.view().click(toolbar, onSearchClick, R.id.search);
        FD.view().click(toolbar, onCloseClick, R.id.close);
        FD.view().click(toolbar, onBackClick, R.id.back);

    }

    public Toolbar title(String t) {
        title.setText(t);
        return this;
    }

    public Toolbar title(int id) {
        title.setText(id);
        return this;
    }

    public Toolbar search(OnSearch onSearch) {
        this.onSearch = onSearch;
        searchButton.setVisibility(View.VISIBLE);
        // An earlier subscription is disposed first, so calling search twice does not send each
        // change to two callbacks.
        if (searchDisposable != null && !searchDisposable.isDisposed()) searchDisposable.dispose();
        // For example, typing a, ab and abc within 500 ms gives a single onSearch("abc") 500 ms
        // after the last keystroke, delivered on the main thread.
        searchDisposable = RxTextView.textChangeEvents(ownSearchText)
            .debounce(500, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(t -> {
                Log.i("search", t.getText().toString());
                onSearch.onSearch(t.getText().toString());
            });
        return this;
    }

    public Toolbar back() {
        back.setVisibility(View.VISIBLE);
        return this;
    }

    public Toolbar back(boolean back) {
        this.back.setVisibility(back ? View.VISIBLE : View.GONE);
        return this;
    }

    public Toolbar history(View.OnClickListener clickListener) {
        this.history.setVisibility(View.VISIBLE);
        FD.view().click(toolbar, clickListener, R.id.history);
        return this;
    }

    public Toolbar add(View.OnClickListener clickListener) {
        this.add.setVisibility(View.VISIBLE);
        FD.view().click(toolbar, clickListener, R.id.add);
        return this;
    }

    public Toolbar calendar(View.OnClickListener clickListener) {
        this.calendar.setVisibility(View.VISIBLE);
        FD.view().click(toolbar, clickListener, R.id.calendar);
        // Only the calendar button also gets Util.linkTouch.
        this.calendar.setOnTouchListener(Util.linkTouch);
        return this;
    }

    public Toolbar map(View.OnClickListener clickListener) {
        this.map.setVisibility(View.VISIBLE);
        FD.view().click(toolbar, clickListener, R.id.map);
        return this;
    }

    /**
     * Unlike the other setters this returns nothing, so it must end a chain.
     */
    public void list(View.OnClickListener clickListener) {
        this.list.setVisibility(View.VISIBLE);
        FD.view().click(toolbar, clickListener, R.id.list);
    }

    public static void hideSearchKeyboard() {
        // Does nothing until a Toolbar has been built and MainActivity.self is set.
        if (searchText != null && MainActivity.self != null) {
            Config.hideKeyboard(MainActivity.self, searchText);
        }
    }

    public interface OnSearch {

        void onSearch(String s);
    }

}
