/*
 * Mark resource that is either a bundled drawable or an image file at a path, tagged with one of
 * the TYPE codes. deleteFile removes the file behind a path-based entry.
 */
package com.evrinia.daydaytobusiness.modle;

import java.io.File;

public class LocalMarkResource extends Resource {
	public int drawableId = -1; // 本地资源ID
	public int type; // 类型
	public String path; // 图片路径
	public static final int TYPE_CREATE_STICKER = 1; // 自定义水印
	public static final int TYPE_STICKER = 2; // 其他水印
	public static final int TYPE_CREATE_TDC = 3; // 自定义标签
	public static final int TYPE_TDC = 4; // 其他标签
	public static final int TYPE_CREATE_PASTER = 5; // 自定义贴纸
	public static final int TYPE_PASTER = 6; // 其他贴纸

	public LocalMarkResource() {
	}

	public LocalMarkResource(int drawableId, int type) {
		this.drawableId = drawableId;
		this.type = type;
	}

	/**
	 * Leaves drawableId at its default of -1.
	 */
	public LocalMarkResource(String path, int type) {
		this.path = path;
		this.type = type;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setType(int type) {
		this.type = type;
	}

	// 删除本地文件
	public void deleteFile() {
		// No-op when path is null or no file exists there.
		if (path != null) {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		}
	}
}
