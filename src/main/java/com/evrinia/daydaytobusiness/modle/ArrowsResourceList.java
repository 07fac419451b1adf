/*
 * Response envelope whose data field holds the list of ArrowsResource items.
 */
package com.evrinia.daydaytobusiness.modle;

import java.util.List;

public class ArrowsResourceList extends ResourceList {
	public List<ArrowsResource> data;
}
