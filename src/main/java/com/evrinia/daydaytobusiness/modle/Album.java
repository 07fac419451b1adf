/*
 * Holds one image folder: its title, folder path and photos, all set once by the constructor.
 */
package com.evrinia.daydaytobusiness.modle;

import java.util.ArrayList;

/**
 * 一个相册（图片所在的文件夹）
 */
public class Album {
	private String title;
	private String albumUri;	//文件夹路径
	private ArrayList<PhotoItem> photos;

	public Album(String title, String albumUri, ArrayList<PhotoItem> photos) {
		this.title = title;
		this.albumUri = albumUri;
		// The caller's list is kept, not copied.
		this.photos = photos;
	}

	public String getTitle() {
		return title;
	}

	public String getAlbumUri() {
		return albumUri;
	}

	public ArrayList<PhotoItem> getPhotos() {
		return photos;
	}
}
