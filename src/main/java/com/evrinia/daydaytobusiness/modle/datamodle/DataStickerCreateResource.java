package com.evrinia.daydaytobusiness.modle.datamodle;

import com.lidroid.xutils.db.annotation.Table;

/**
 * 贴纸素材类
 */
@Table(name = "DataStickerCreateResource")
public class DataStickerCreateResource extends DatabaseResource {
}
