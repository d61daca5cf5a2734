/*
 * Plain holder for one vehicle position fix. ConnectionDirector fills it from a POSITION reply,
 * and CarCoordinateManager caches it per user.
 */
package cw.cex.integrate;

/**
 * 车辆位置（一次定位）：经纬度为 WGS-84 度，time 为 yyMMddHHmmss（UTC）
 */
public class CarCoordinate {
	private double latitude;
	private double longitude;
	private float altitude;
	private float speed;
	/**
	 * The heading is stored as received from the server, with no normalisation into a range.
	 */
	private float orientation;
	private float precision;
	/**
	 * Kept as the raw string from the reply: twelve digits, two each for year, month, day, hour,
	 * minute and second, never parsed here.
	 */
	private String time;

	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
	public float getAltitude() { return altitude; }
	public void setAltitude(float altitude) { this.altitude = altitude; }
	public float getSpeed() { return speed; }
	public void setSpeed(float speed) { this.speed = speed; }
	public float getOrientation() { return orientation; }
	public void setOrientation(float orientation) { this.orientation = orientation; }
	public float getPrecision() { return precision; }
	public void setPrecision(float precision) { this.precision = precision; }
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }
}
