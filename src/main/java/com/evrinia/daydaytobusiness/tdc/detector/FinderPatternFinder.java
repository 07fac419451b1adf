package com.evrinia.daydaytobusiness.tdc.detector;

import com.evrinia.daydaytobusiness.tdc.ResultPoint;
import com.evrinia.daydaytobusiness.tdc.ResultPointCallback;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.multi.qrcode.detector.MultiFinderPatternFinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Finds every set of three QR finder patterns in a black/white matrix, so that several codes in
 * one image can be visited in turn. The search is handed on to ZXing's MultiFinderPatternFinder.
 */
public class FinderPatternFinder {

	private final MultiFinderPatternFinder finder;

	public FinderPatternFinder(BitMatrix image, final ResultPointCallback resultPointCallback) {
		com.google.zxing.ResultPointCallback callback = null;
		if (resultPointCallback != null) {
			callback = new com.google.zxing.ResultPointCallback() {
				@Override
				public void foundPossibleResultPoint(com.google.zxing.ResultPoint point) {
					resultPointCallback.foundPossibleResultPoint(new ResultPoint(point.getX(), point.getY()));
				}
			};
		}
		finder = new MultiFinderPatternFinder(image, callback);
	}

	/**
	 * @param hints ZXing decode hints, may be null
	 * @return a new, modifiable list with one entry per code found, largest modules first
	 * @throws NotFoundException when no complete set of three patterns is found
	 */
	public List<FinderPatternInfo> find(Map<DecodeHintType, ?> hints) throws NotFoundException {
		com.google.zxing.qrcode.detector.FinderPatternInfo[] infos = finder.findMulti(hints);
		List<FinderPatternInfo> list = new ArrayList<FinderPatternInfo>(infos.length);
		for (com.google.zxing.qrcode.detector.FinderPatternInfo info : infos) {
			list.add(new FinderPatternInfo(info));
		}
		return list;
	}
}
