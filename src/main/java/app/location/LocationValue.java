package app.location;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * A picked place: latitude, longitude and an optional map zoom (zero or less means none). It travels
 * as a geo URI, "geo:lat,lng" with "?z=zoom" when a zoom is set.
 */
public class LocationValue implements Parcelable {

    private final double latitude;
    private final double longitude;
    private final float zoom;

    public LocationValue(double latitude, double longitude) {
        this(latitude, longitude, 0f);
    }

    public LocationValue(double latitude, double longitude, float zoom) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
    }

    public LocationValue(Uri uri) {
        this(uri, 0f);
    }

    /**
     * Reads a geo URI; a URI without a zoom gets defaultZoom.
     */
    public LocationValue(Uri uri, float defaultZoom) {
        String part = uri.getSchemeSpecificPart();
        int query = part.indexOf('?');
        String[] position = (query < 0 ? part : part.substring(0, query)).split(",");
        latitude = Double.parseDouble(position[0].trim());
        longitude = Double.parseDouble(position[1].trim());
        float z = defaultZoom;
        if (query >= 0) {
            for (String param : part.substring(query + 1).split("&")) {
                if (param.startsWith("z=")) {
                    z = Float.parseFloat(param.substring(2));
                }
            }
        }
        zoom = z;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getZoom() {
        return zoom;
    }

    public Uri toUri() {
        String text = String.format(Locale.US, "geo:%s,%s", latitude, longitude);
        return Uri.parse(zoom > 0 ? text + "?z=" + zoom : text);
    }

    /**
     * A web map link to this place, labelled with the given text.
     */
    public Uri buildMapUrl(String label) {
        String query = String.format(Locale.US, "%s,%s", latitude, longitude);
        if (label != null && label.length() > 0) {
            query += "(" + label + ")";
        }
        return Uri.parse("https://maps.google.com/maps").buildUpon().appendQueryParameter("q", query).build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(zoom);
    }

    public static final Creator<LocationValue> CREATOR = new Creator<LocationValue>() {
        @Override
        public LocationValue createFromParcel(Parcel source) {
            return new LocationValue(source.readDouble(), source.readDouble(), source.readFloat());
        }

        @Override
        public LocationValue[] newArray(int size) {
            return new LocationValue[size];
        }
    };
}
