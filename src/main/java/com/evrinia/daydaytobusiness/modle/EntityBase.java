/*
 * Gives subclasses a public int id field, 0 until assigned.
 */
package com.evrinia.daydaytobusiness.modle;

/**
 * 数据库实体基类，id 作为表的自增主键
 */
public class EntityBase {
	public int id;
}
