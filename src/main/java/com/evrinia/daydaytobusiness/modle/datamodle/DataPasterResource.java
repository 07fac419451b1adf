package com.evrinia.daydaytobusiness.modle.datamodle;

import com.lidroid.xutils.db.annotation.Table;

/**
 * 图标类
 */
@Table(name = "DataPasterResource")
public class DataPasterResource extends DatabaseResource {
}
