package com.evrinia.daydaytobusiness.tdc;

import com.google.zxing.Binarizer;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;

/**
 * The binarized image. Hands on to ZXing's BinaryBitmap, which computes the black matrix once.
 */
public class BinaryBitmap {

	private final com.google.zxing.BinaryBitmap bitmap;

	public BinaryBitmap(Binarizer binarizer) {
		bitmap = new com.google.zxing.BinaryBitmap(binarizer);
	}

	/**
	 * @throws NotFoundException when the image cannot be binarized
	 */
	public BitMatrix getBlackMatrix() throws NotFoundException {
		return bitmap.getBlackMatrix();
	}
}
