package com.evrinia.daydaytobusiness.modle.datamodle;

/**
 * 数据库下载类
 */
public class DatabaseResource {
    /**作为数据库自动存取的id*/
    public int id;
    /**数据的gson解析形式*/
    public String data_gson;
    /**作为写入和更新的依据*/
    public long timestamp;
}
