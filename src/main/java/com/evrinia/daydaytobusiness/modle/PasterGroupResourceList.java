/*
 * Response envelope whose data list starts empty rather than null.
 */
package com.evrinia.daydaytobusiness.modle;

import java.util.ArrayList;
import java.util.List;

public class PasterGroupResourceList extends ResourceList {
	public List<PasterGroupResource> data = new ArrayList<PasterGroupResource>();
}
