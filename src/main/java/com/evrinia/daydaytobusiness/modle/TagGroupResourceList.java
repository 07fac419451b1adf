/*
 * Response envelope whose data list of TagGroupResource starts empty rather than null.
 */
package com.evrinia.daydaytobusiness.modle;

import java.util.ArrayList;
import java.util.List;

public class TagGroupResourceList extends ResourceList {
	public List<TagGroupResource> data = new ArrayList<TagGroupResource>();
}
