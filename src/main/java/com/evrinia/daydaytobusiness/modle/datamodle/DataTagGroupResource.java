package com.evrinia.daydaytobusiness.modle.datamodle;

import com.lidroid.xutils.db.annotation.Table;

/**
 * 标签素材组类
 */
@Table(name = "DataTagGroupResource")
public class DataTagGroupResource extends DatabaseResource{
}
