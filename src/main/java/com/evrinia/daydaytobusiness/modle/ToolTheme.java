/*
 * Holds the top side-menu JSON: a list of entries with name, picture URL and modified time.
 */
package com.evrinia.daydaytobusiness.modle;

import java.util.ArrayList;

	//顶部侧滑菜单json bean
public class ToolTheme {

		public class ToolThemeData{
			public long modified_at;
			public String pic_url;
			public String name;
		}

	public ArrayList<ToolThemeData> data;
	}
