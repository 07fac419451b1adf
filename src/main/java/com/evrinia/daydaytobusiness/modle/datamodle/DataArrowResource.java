package com.evrinia.daydaytobusiness.modle.datamodle;

import com.lidroid.xutils.db.annotation.Table;

/**
 * 箭头素材类
 */
@Table(name = "DataArrowResource")
public class DataArrowResource extends DatabaseResource {
}
