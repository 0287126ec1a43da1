/*
 * Holds one location fix as public fields and converts it to and from a caret-separated text line,
 * the form LocalStore parses from points.txt.
 */
package com.galbelix.hc.Classes.Utils;

import android.location.Location;

import java.util.Locale;

public class StoredLocation {

	public float Latitude;
	public float Longitude;
	public float Accuracy;
	public float Altitude;
	public float Bearing;
	public float Speed;
	public long Time;
	public String Provider;
	/**
	 * Set by no constructor here and not part of the text form.
	 */
	public String ID;

	public StoredLocation(float lat, float lon, float acc, float alt, float brng, float spd, long time, String prov) {
		this.Latitude = lat;
		this.Longitude = lon;
		this.Accuracy = acc;
		this.Altitude = alt;
		this.Bearing = brng;
		this.Speed = spd;
		this.Time = time;
		this.Provider = prov;
	}

	/**
	 * Coordinates and altitude are narrowed from double to float, which keeps about seven
	 * significant digits.
	 */
	public StoredLocation(Location loc) {
		this.Latitude = (float) loc.getLatitude();
		this.Longitude = (float) loc.getLongitude();
		this.Accuracy = loc.getAccuracy();
		this.Altitude = (float) loc.getAltitude();
		this.Bearing = loc.getBearing();
		this.Speed = loc.getSpeed();
		this.Time = loc.getTime();
		this.Provider = loc.getProvider();
	}

	@Override
	public String toString() {
		// Locale.ROOT keeps '.' as the decimal mark so Float.parseFloat can read it back. %f
		// writes six decimals, so 51.5 becomes "51.500000".
		return String.format(Locale.ROOT, "%f^%f^%f^%f^%f^%f^%d^%s", this.Latitude, this.Longitude, this.Accuracy, this.Altitude, //$NON-NLS-1$
				this.Bearing, this.Speed, this.Time, this.Provider);
	}

	/**
	 * Expects at least eight caret-separated fields in toString's order. Fewer throw
	 * ArrayIndexOutOfBoundsException, and bad numbers throw NumberFormatException.
	 */
	public StoredLocation(String sl) {
		String[] parts = sl.split("\\^"); //$NON-NLS-1$
		this.Latitude = Float.parseFloat(parts[0]);
		this.Longitude = Float.parseFloat(parts[1]);
		this.Accuracy = Float.parseFloat(parts[2]);
		this.Altitude = Float.parseFloat(parts[3]);
		this.Bearing = Float.parseFloat(parts[4]);
		this.Speed = Float.parseFloat(parts[5]);
		this.Time = Long.parseLong(parts[6]);
		this.Provider = parts[7];
	}
}
