/*
 * Shares decoded photos between elements by uri with a reference count and keeps a plain map of
 * other bitmaps such as frame masks. getImageCacheByUri creates an entry with count 1 or adds a
 * holder to an existing one, and recycleImageCacheByUri removes a holder and frees the entry when
 * none remain, so each get must be matched by one recycle.
 */
package com.evrinia.daydaytobusiness.templateedit;

import android.graphics.Bitmap;

import com.evrinia.daydaytobusiness.HlgApplication;
import com.evrinia.daydaytobusiness.util.ImageReadUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class TemImageManager {
	
	public static HashMap<String, ImageCache> pictureCache = new HashMap<String, ImageCache>();
	public static HashMap<String, Bitmap> otherImageCache = new HashMap<String, Bitmap>();
		
	
	/***
	 * 获得一个图片的绘制
	 * @param imageUri
	 * @return
	 */
	public static ImageCache getImageCacheByUri(String imageUri){
		ImageCache image = null;
		
		if(imageUri != null){
			
			if(pictureCache.containsKey(imageUri)){
				image = pictureCache.get(imageUri);
				// A second element using the same uri shares the bitmap and raises the count, e.g.
				// from 1 to 2.
				image.join();
			}else{
				image = new ImageCache(imageUri);
				pictureCache.put(imageUri, image);
			}
		}
		
		return image;
	}
	
	
	public static void recycleImageCacheByUri(String imageUri){
		if(pictureCache.containsKey(imageUri)){
			ImageCache imageCache = pictureCache.get(imageUri);
			imageCache.exit();
			
			// 释放
			if(imageCache.getCount() <= 0){
				imageCache.recycle();
				
				pictureCache.remove(imageUri);
			}
		}
	}
	
	public static class ImageCache{
		public String imageUri;
		private int count;
		/**
		 * A soft reference lets the system reclaim the bitmap under memory pressure; getImage then
		 * reads it again from imageUri.
		 */
		private SoftReference<Bitmap> softReferenceBit;
		
		public ImageCache(String imageUri){
			this.imageUri = imageUri;
			
			count = 1;
			
			Bitmap bitmap = ImageReadUtils.readBitmap(HlgApplication.getApp(), imageUri);
			softReferenceBit = new SoftReference<Bitmap>(bitmap);
		}
		
		public int getCount() {
			return count;
		}
		
		public void join(){
			this.count ++;
		}
		
		public void exit(){
			this.count--;
		}
		public Bitmap getImage() {
			
			Bitmap bitmap;
			
			if(softReferenceBit != null && softReferenceBit.get() != null){
				
				bitmap = softReferenceBit.get();
				
			}else{
				bitmap = ImageReadUtils.readBitmap(HlgApplication.getApp(), imageUri);
				softReferenceBit = null;
				softReferenceBit = new SoftReference<Bitmap>(bitmap);
				
				bitmap = softReferenceBit.get();
			}
			
			return bitmap;
		}
		
		public void recycle(){
			if(softReferenceBit != null){
				if(softReferenceBit.get() != null){
					softReferenceBit.get().recycle();
				}
				
				softReferenceBit.clear();
				softReferenceBit = null;
				
				System.gc();
			}
		}
		
	}

}
