/*
 * Resource whose content is the StickerContent template parsed from the v2 list.
 */
package com.evrinia.daydaytobusiness.modle;

public class StickerResourceV2 extends Resource{
	
	public StickerContent content;
}
