/*
 * Holds one category of pasters: its id, its name and its list of PasterResource entries.
 */
package com.evrinia.daydaytobusiness.modle;

import java.util.List;

/**
 * 贴图分组
 */
public class PasterGroupResource extends Resource {
	int cat_id;
	String cat_name;
	public List<PasterResource> list;

	public String getCat_name() {
		return cat_name;
	}

	public List<PasterResource> getList() {
		return list;
	}
}
