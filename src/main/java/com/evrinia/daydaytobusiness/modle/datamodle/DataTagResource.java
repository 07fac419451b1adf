package com.evrinia.daydaytobusiness.modle.datamodle;

import com.lidroid.xutils.db.annotation.Table;

/**
 * 标签素材类
 */
@Table(name = "DataTagResource")
public class DataTagResource extends DatabaseResource{
}
