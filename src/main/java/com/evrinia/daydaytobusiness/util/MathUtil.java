package com.evrinia.daydaytobusiness.util;

/**
 * Plane geometry for touch handling.
 */
public class MathUtil {

	/**
	 * Euclidean distance between (x1,y1) and (x2,y2).
	 */
	public static float distancePoints(float x1, float y1, float x2, float y2) {
		float dx = x1 - x2;
		float dy = y1 - y2;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * The same on {x, y} arrays.
	 */
	public static float distancePoints(float[] point1, float[] point2) {
		return distancePoints(point1[0], point1[1], point2[0], point2[1]);
	}

	/**
	 * Angle in degrees of the vector from (x2,y2) to (x1,y1): atan2(y1 - y2, x1 - x2).
	 */
	public static float calculateDegree(float x1, float y1, float x2, float y2) {
		double radians = Math.atan2(y1 - y2, x1 - x2);
		return (float) Math.toDegrees(radians);
	}
}
