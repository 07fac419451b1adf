/*
 * Empty subclass of PasterResource mapped to its own CloundPasterResource database table.
 */
package com.evrinia.daydaytobusiness.modle;

import com.lidroid.xutils.db.annotation.Table;

@Table(name = "CloundPasterResource")
public class CloundPasterResource extends PasterResource {
	
}
