/*
 * Holds process-wide static state shared across screens (favorite songs, current venue and
 * location) plus linear lookups over song and model lists. Each lookup scans from the front,
 * returns the first match, and returns null when nothing matches or the list is empty.
 */
package com.jalsatra;

import android.location.Location;

import com.ralvovio.framework.model.FDModel;
import com.jalsatra.models.Song;
import com.jalsatra.models.Venue;

import java.util.ArrayList;
import java.util.List;

public class DB {
    public static List<Song> favorites = new ArrayList<>();

    public static Venue currentVenue;
    public static Location currentLocation;

    public static <T extends FDModel> T getById(List<T> list, long id) {
        for (T item : list) {
            if (item.getId() == id) {
                return  item;
            }
        }

        return null;
    }

    public static Song getById(List<Song> list, String mooziId) {
        for (Song item : list) {
            if (item.getMooziId().equals(mooziId)) {
                return  item;
            }
        }

        return null;
    }
    
    public static Song getByPlaybackId(List<Song> list, long playbackId) {
        for (Song item : list) {
            if (item.getPlaybackId() == playbackId) {
                return  item;
            }
        }

        return null;
    }
}
