/*
 * Wraps a venue record from the JSON API, keeping both the parsed fields and the raw JSON text.
 * initAll builds one Venue per array element. getDistanceFormatted and sortKey turn the distance
 * into a label and an ordering, and canCheckIn compares it with the location accuracy held in DB.
 * json and fromJson round-trip the object through Gson.
 */
package com.jalsatra.models;

import com.ralvovio.framework.model.FDModel;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.jalsatra.DB;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Venue extends FDModel<Venue> implements Serializable {

    private String name,address,city,image;
    private double distance, lat,lng;
    private boolean online, beta;
    private String jsonString;

    public Venue(JSONObject item){
        this.id = item.optLong("id");
        this.name = item.optString("name");
        this.address = item.optString("address");
        this.city = item.optString("city");
        this.image = item.optString("image_url");
        // A missing distance defaults to 0, which getDistanceFormatted treats as unknown and
        // renders as an empty string.
        this.distance = item.optDouble("distance",0);
        this.online = item.optBoolean("online");
        this.lat = item.optDouble("lat");
        this.lng = item.optDouble("lng");
        this.beta = item.optBoolean("beta");
        this.jsonString = item.toString();
    }

    public static List<Venue> initAll(JSONArray array){
        List<Venue> venues = new ArrayList<>();
        for(int i = 0; i < array.length(); i++){
            venues.add(new Venue(array.optJSONObject(i)));
        }
        return venues;
    }

    public LatLng getPosition(){
        return new LatLng(lat,lng);
    }

    public String getName(){
        return this.name;
    }
    public String getAddress(){
        return this.address;
    }
    public String getCity(){
        return this.city;
    }
    public String getImage() {
        return this.image;
    }
    public double getDistance(){
        return this.distance;
    }
    public boolean isOnline(){
        return this.online;
    }
    public String getDistanceFormatted(){
        if(this.distance == 0){
            return "";
        }

        // The branches test the exact product, so 1609 gives 0.99967, which is neither 1.0 nor
        // whole and prints as "1.00 miles".
        double miles = distance * .0006213;
        if (miles == 1.0) {
            return "1 mile";
        } else if (miles == Math.round(miles)) {
            return String.format("%.0f miles", miles);
        } else  {
            return String.format("%.2f miles", miles);
        }

    }
    public boolean canCheckIn(){
        if(this.beta) return true;

        // The radius is the location accuracy but never below 100: no location and an accuracy of
        // 40 both give 100, while 80 gives 80. The venue must also be online.
        double accuracy = DB.currentLocation == null ? 0 : DB.currentLocation.getAccuracy();
        if(accuracy <= 50){
            accuracy = 100;
        }
        return (this.distance <= accuracy && this.online);
    }
    /**
     * Online venues sort first: online at 250.7 gives "00000250", which is 250, and offline at 250
     * gives "10000250". The order holds while the truncated distance fits in seven digits.
     */
    public int sortKey(){
        String comp = "";
        if (this.online){
            comp += "0";
        }else{
            comp += "1";
        }
        comp += String.format("%07d", (int)this.distance);
        return Integer.valueOf(comp);
    }

    public String getJsonString() {
        return jsonString;
    }


    public String json(){
        return new Gson().toJson(this);
    }

    public static Venue fromJson(String json){
        return new Gson().fromJson(json, Venue.class);
    }
}
