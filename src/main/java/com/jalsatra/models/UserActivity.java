/*
 * Turns activity records from the JSON API into UserActivity objects, each holding a Song, an
 * Action and a quantity. initAll maps a JSONArray element by element through the constructor,
 * which converts the action string through Action.init. getActionImage then maps the resulting
 * Action to a drawable for display.
 */
package com.jalsatra.models;

import com.ralvovio.framework.model.FDModel;
import com.jalsatra.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserActivity extends FDModel<UserActivity>{

    public enum Action {
        PICK,VOTE,FAVORITE, PLAY, ADD,NONE;

        /**
         * Matches the API action string exactly and case-sensitively; any other string, including
         * the empty one, yields NONE.
         */
        public static Action init(String action) {
            if (action.equals("pick")) {
                return PICK;
            } else if (action.equals("vote")) {
                return VOTE;
            } else if (action.equals("add_to_favorites")) {
                return FAVORITE;
            } else if (action.equals("playnow")) {
                return PLAY;
            } else if (action.equals("add_to_queue")) {
                return ADD;
            }
            return NONE;
        }
    }


    Calendar date;
    Song song;
    Action action;
    Integer quantity;

    public UserActivity(JSONObject item){
        this.id = item.optLong("id");
        this.song = new Song(item.optJSONObject("song"));
        // optString returns an empty string rather than null for a missing key, so a missing
        // action becomes NONE.
        this.action = Action.init(item.optString("action"));
        this.quantity = item.optInt("quantity");
    }

    public static List<UserActivity> initAll(JSONArray array){
        List<UserActivity> activities = new ArrayList<>();
        // A null array gives an empty list, never null.
        if (array == null) {
            return activities;
        }
        for(int i = 0; i < array.length(); i++){
            activities.add(new UserActivity(array.optJSONObject(i)));
        }
        return activities;
    }

    public Action getAction(){
        return this.action;
    }

    public Song getSong() {
        return this.song;
    }

    public int getActionImage() {
        if (this.action == Action.PICK) return R.drawable.ic_crosshairs;
        if (this.action == Action.VOTE) return R.drawable.expand_less;
        if (this.action == Action.FAVORITE) return R.drawable.ic_heart_out;
        if (this.action == Action.PLAY) return R.drawable.ic_fire;
        if (this.action == Action.ADD) return R.drawable.ic_plus_small;
        // NONE, and so any unrecognised action string, falls back to the bg drawable.
        return R.drawable.bg;
    }

    public Integer getQuantity(){
        return this.quantity;
    }

}
