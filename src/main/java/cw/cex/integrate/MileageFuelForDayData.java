/*
 * Holder for one history-track point. ConnectionDirector.requestHistoryTrack parses it from seven
 * comma-separated fields in the order time, latitude, longitude, altitude, speed, direction,
 * behaviour flag.
 */
package cw.cex.integrate;

/**
 * 历史轨迹中的一个点：time 为 yyMMddHHmmss（UTC），dboFlag 为驾驶行为（0 无，1..6 见 R.string）
 */
public class MileageFuelForDayData {
	private String time;
	private double latitude;
	private double longitude;
	private float altitude;
	private float speed;
	private float direction;
	/**
	 * The track reply also carries per-flag totals, where the total for flag k sits at index k-1
	 * of the counts array.
	 */
	private int dboFlag;

	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }
	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
	public float getAltitude() { return altitude; }
	public void setAltitude(float altitude) { this.altitude = altitude; }
	public float getSpeed() { return speed; }
	public void setSpeed(float speed) { this.speed = speed; }
	public float getDirection() { return direction; }
	public void setDirection(float direction) { this.direction = direction; }
	public int getDboFlag() { return dboFlag; }
	public void setDboFlag(int dboFlag) { this.dboFlag = dboFlag; }
}
