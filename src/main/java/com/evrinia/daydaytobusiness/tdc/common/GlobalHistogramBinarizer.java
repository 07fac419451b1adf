package com.evrinia.daydaytobusiness.tdc.common;

import com.google.zxing.LuminanceSource;

/**
 * Global-histogram black point binarizer. Hands on to ZXing's GlobalHistogramBinarizer.
 */
public class GlobalHistogramBinarizer extends com.google.zxing.common.GlobalHistogramBinarizer {

	public GlobalHistogramBinarizer(LuminanceSource source) {
		super(source);
	}
}
