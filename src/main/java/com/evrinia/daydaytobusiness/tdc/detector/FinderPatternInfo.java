package com.evrinia.daydaytobusiness.tdc.detector;

import com.google.zxing.qrcode.detector.FinderPattern;

/**
 * The three finder patterns of one QR code (bottom-left, top-left, top-right), as ZXing orders
 * them.
 */
public class FinderPatternInfo {

	private final com.google.zxing.qrcode.detector.FinderPatternInfo info;

	public FinderPatternInfo(com.google.zxing.qrcode.detector.FinderPatternInfo info) {
		this.info = info;
	}

	public FinderPattern getTopLeft() {
		return info.getTopLeft();
	}

	public FinderPattern getTopRight() {
		return info.getTopRight();
	}
}
