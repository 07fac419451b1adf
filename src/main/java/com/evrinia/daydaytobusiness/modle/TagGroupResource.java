/*
 * Tag category with an id, a name, summaries, preview icons, a group-package flag, a package
 * credit and its list of TagResource entries. All of this is read and written through plain
 * accessors, and list is also public.
 */
package com.evrinia.daydaytobusiness.modle;

import java.util.ArrayList;
import java.util.List;

public class TagGroupResource extends Resource{
	int cat_id;
	String cat_name;
	public List<TagResource> list;
	String summary;	//目录简介
	String list_summary; //列表简介
	String preview;	//目录预览图标
	String list_preview;	//列表使用的图标
	boolean is_package;	//是否为团购包
	int package_credit;	//包的积分

	public int getCat_id() {
		return cat_id;
	}

	public void setCat_id(int cat_id) {
		this.cat_id = cat_id;
	}

	public String getCat_name() {
		return cat_name;
	}

	public void setCat_name(String cat_name) {
		this.cat_name = cat_name;
	}

	/**
	 * Returns a new empty list when list is null without storing it, so items added to that result
	 * are lost. Call setList first to attach a list.
	 */
	public List<TagResource> getList() {
		return list == null ? new ArrayList<TagResource>() : list;
	}

	public void setList(List<TagResource> list) {
		this.list = list;
	}

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

	public String getList_summary() {
		return list_summary;
	}

	public void setList_summary(String list_summary) {
		this.list_summary = list_summary;
	}

	public String getPreview() {
		return preview;
	}

	public void setPreview(String preview) {
		this.preview = preview;
	}

	public String getList_preview() {
		return list_preview;
	}

	public void setList_preview(String list_preview) {
		this.list_preview = list_preview;
	}

	public boolean is_package() {
		return is_package;
	}

	public void setIs_package(boolean is_package) {
		this.is_package = is_package;
	}

	public int getPackage_credit() {
		return package_credit;
	}

	public void setPackage_credit(int package_credit) {
		this.package_credit = package_credit;
	}

}
