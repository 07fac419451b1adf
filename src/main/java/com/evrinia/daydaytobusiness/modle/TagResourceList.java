/*
 * Response envelope whose data field holds the list of TagResource items.
 */
package com.evrinia.daydaytobusiness.modle;

import java.util.List;

public class TagResourceList extends ResourceList {
	public List<TagResource> data;
}
