package com.evrinia.daydaytobusiness.tdc;

/**
 * A point found in the image (pixel coordinates). Hands on to ZXing's ResultPoint.
 */
public class ResultPoint extends com.google.zxing.ResultPoint {

	public ResultPoint(float x, float y) {
		super(x, y);
	}
}
