/*
 * Represents a named time block with start and end times, a duration in seconds and its songs,
 * parsed from JSON. Instances sort by start time through compareTo. The duration helpers turn
 * seconds into a clock string or fractional hours, and getStartHour gives the start as fractional
 * hours of the day.
 */
package com.jalsatra.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Schedule implements Comparable<Schedule> {
	String name;
	Calendar start;
	Calendar end;
	int duration;
	List<Song> songs;

	public Schedule(JSONObject json) {

		this.name = json.optString("name");
		this.start = parseDate(json.optString("start"));
		this.end = parseDate(json.optString("end"));
		this.duration = json.optInt("duration");
		// A missing songs key passes null to Song.initAll, which then throws on json.length().
		this.songs = Song.initAll(json.optJSONArray("songs"));
	}

	public static List<Schedule> initAll(JSONArray json) {

		List<Schedule> data = new ArrayList<>();
		for (int i = 0; i < json.length(); i += 1) {
			data.add(new Schedule(json.optJSONObject(i)));
		}
		return data;
	}

	/**
	 * Parses day-month-year hours:minutes in the default locale and time zone. On a parse failure
	 * the stack trace is printed and the returned calendar keeps the current time.
	 */
	public static Calendar parseDate(String dateString) {
		String inputPattern = "dd-MM-yyyy HH:mm";

		SimpleDateFormat inputFormat = new SimpleDateFormat(inputPattern);
		Calendar calendar = Calendar.getInstance();
		try {
			Date date = inputFormat.parse(dateString);
			calendar.setTime(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return calendar;
	}


	@Override
	public int compareTo(Schedule other) {
		// Compares start calendars only, so blocks with equal starts compare as equal whatever
		// their names or ends.
		return this.start.compareTo(other.start);
	}

	public String getName() {
		return name;
	}

	public Calendar getStart() {
		return start;
	}

	public Calendar getEnd() {
		return end;
	}

	public int getDuration() {
		return duration;
	}

	public String getDurationString() {
		// Float division then truncation, e.g. 3725 s gives hours 1, minutes 62 - 60 = 2 and
		// seconds 3725 - 120 - 3600 = 5, so "1:02:05".
		int hours = (int) (duration / 3600.0f);
		int minutes = (int) (duration / 60.0f) - (hours * 60);
		int seconds = duration - (minutes * 60) - (hours * 60 * 60);

		if (hours > 0) {
			return hours + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
		}
		// Under an hour the hours part is left out, e.g. 125 s gives "2:05".
		return minutes + ":" + String.format("%02d", seconds);
	}

	public float getHourDuration() {
		// E.g. 5400 s gives 1.5.
		return (duration * 1.0f) / (60.0f * 60.0f);
	}

	public float getStartHour() {
		int hours = start.get(Calendar.HOUR_OF_DAY);
		// Minutes become a fraction of an hour, e.g. a 14:45 start gives 14.75.
		float minutes = start.get(Calendar.MINUTE) * 1.0f / 60.0f;
		return hours + minutes;
	}

	public List<Song> getSongs() {
		return songs;
	}

}
