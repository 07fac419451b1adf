/*
 * Empty subclass of TagResource mapped to its own CloundTagResource table.
 */
package com.evrinia.daydaytobusiness.modle;

import com.lidroid.xutils.db.annotation.Table;

@Table(name = "CloundTagResource")
public class CloundTagResource extends TagResource {
	
}
