/*
 * One picture file and its date, passed between components as a Parcelable; its identity is the
 * file path alone.
 */
package com.evrinia.daydaytobusiness.modle;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 相册中的一张图片
 */
public class PhotoItem implements Parcelable {
	private String imageUri;	//图片文件路径
	private long date;

	public PhotoItem(String imageUri, long date) {
		this.imageUri = imageUri;
		this.date = date;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them, path then date; changing one order
	 * without the other mixes up the values.
	 */
	protected PhotoItem(Parcel in) {
		imageUri = in.readString();
		date = in.readLong();
	}

	public String getImageUri() {
		return imageUri;
	}

	public void setImageUri(String imageUri) {
		this.imageUri = imageUri;
	}

	/**
	 * Two items are equal when their paths match, two null paths counting as a match; the date is
	 * ignored, so one file with different dates counts once in a set.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof PhotoItem))
			return false;
		PhotoItem other = (PhotoItem) obj;
		return imageUri == null ? other.imageUri == null : imageUri.equals(other.imageUri);
	}

	@Override
	public int hashCode() {
		return imageUri == null ? 0 : imageUri.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(imageUri);
		dest.writeLong(date);
	}

	public static final Creator<PhotoItem> CREATOR = new Creator<PhotoItem>() {
		@Override
		public PhotoItem createFromParcel(Parcel in) {
			return new PhotoItem(in);
		}

		@Override
		public PhotoItem[] newArray(int size) {
			return new PhotoItem[size];
		}
	};
}
