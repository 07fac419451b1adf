/*
 * Stored template-detail data, tagged with its material id for lookup.
 */
package com.evrinia.daydaytobusiness.modle.datamodle;

import com.lidroid.xutils.db.annotation.Table;

/**
 * 模板详话类
 */
@Table(name = "DataTemDetailsResource")
public class DataTemDetailsResource extends DatabaseResource {
    public int material_id;
}
