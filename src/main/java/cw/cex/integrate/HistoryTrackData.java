/*
 * Serializable holder for the display values of one playback point. Unlike MileageFuelForDayData,
 * it has no driving-behaviour flag, and it names the heading "direction" and the altitude
 * "elevation".
 */
package cw.cex.integrate;

import java.io.Serializable;

/**
 * 回放时一个轨迹点的显示数据（时间、位置、速度、方向、海拔），也交给轨迹数据页面
 */
public class HistoryTrackData implements Serializable {
	/**
	 * The version id is fixed, so serialized copies stay readable as long as the field layout
	 * stays compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The time text is stored as the caller supplies it; no format is checked here.
	 */
	private String trackTime;
	private double trackLatitude;
	private double trackLongitude;
	/**
	 * Speed, direction and elevation are stored as floats exactly as set, with no unit conversion.
	 */
	private float trackSpeed;
	private float trackDirection;
	private float trackElevation;

	public String getTrackTime() { return trackTime; }
	public void setTrackTime(String trackTime) { this.trackTime = trackTime; }
	public double getTrackLatitude() { return trackLatitude; }
	public void setTrackLatitude(double trackLatitude) { this.trackLatitude = trackLatitude; }
	public double getTrackLongitude() { return trackLongitude; }
	public void setTrackLongitude(double trackLongitude) { this.trackLongitude = trackLongitude; }
	public float getTrackSpeed() { return trackSpeed; }
	public void setTrackSpeed(float trackSpeed) { this.trackSpeed = trackSpeed; }
	public float getTrackDirection() { return trackDirection; }
	public void setTrackDirection(float trackDirection) { this.trackDirection = trackDirection; }
	public float getTrackElevation() { return trackElevation; }
	public void setTrackElevation(float trackElevation) { this.trackElevation = trackElevation; }
}
