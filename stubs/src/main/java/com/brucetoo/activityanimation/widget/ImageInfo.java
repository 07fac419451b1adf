/*
 * Stand-in for com.brucetoo.activityanimation.widget.ImageInfo (the activity-animation library,
 * not served by any registry), written for this app. The app only passes it around as a
 * Parcelable type and reads none of its members, so it carries nothing.
 */
package com.brucetoo.activityanimation.widget;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageInfo implements Parcelable {

	public ImageInfo() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	public static final Creator<ImageInfo> CREATOR = new Creator<ImageInfo>() {
		@Override
		public ImageInfo createFromParcel(Parcel source) {
			return new ImageInfo();
		}

		@Override
		public ImageInfo[] newArray(int size) {
			return new ImageInfo[size];
		}
	};
}
