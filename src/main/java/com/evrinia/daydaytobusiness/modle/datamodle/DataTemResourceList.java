package com.evrinia.daydaytobusiness.modle.datamodle;

import com.lidroid.xutils.db.annotation.Table;

/**
 * 模板接口类
 */
@Table(name = "DataTemResourceList")
public class DataTemResourceList extends DatabaseResource{
}
