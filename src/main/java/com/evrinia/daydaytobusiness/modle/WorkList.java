/*
 * Holds one favorite entry parsed from JSON: its favorite and work ids, a creation time string and
 * a nested WorkImgInfo. That nested object carries the material id, material type and picture, and
 * exposes them through getters and setters while its fields stay package-private.
 */
package com.evrinia.daydaytobusiness.modle;

import java.io.Serializable;

//我的收藏json bean
public class WorkList implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public int favorite_id;
	public String created_at;
	public WorkImgInfo content;
	public int work_id;
	
	
	
	/**
	 * As a non-static inner class it keeps a reference to its enclosing WorkList, so Java
	 * serialization writes that object too; this works because WorkList is Serializable as well.
	 */
	public class WorkImgInfo implements Serializable{
	  int material_id;
	  int material_type;
	  String picture;
	public int getMaterial_id() {
		return material_id;
	}
	public void setMaterial_id(int material_id) {
		this.material_id = material_id;
	}
	public int getMaterial_type() {
		return material_type;
	}
	public void setMaterial_type(int material_type) {
		this.material_type = material_type;
	}
	public String getPicture() {
		return picture;
	}
	public void setPicture(String picture) {
		this.picture = picture;
	}

	}
}
