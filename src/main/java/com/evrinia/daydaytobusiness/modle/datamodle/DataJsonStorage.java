/*
 * Stores a serialized data string under a string primary key, with a timestamp, in its own table.
 */
package com.evrinia.daydaytobusiness.modle.datamodle;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

@Table(name = "DataJsonStorage")
public class DataJsonStorage {
    @Id
    public String id;
    public String data_gson;
    public long timestamp;
}
