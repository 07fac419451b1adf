/*
 * Holds the string constant used to mark watermark-type stickers.
 */
package com.evrinia.daydaytobusiness.modle.datamodle;

/**
 * 水印类型
 */
public class MarkType {
    public static final String TYPE_STICKER = "watermark";
}
