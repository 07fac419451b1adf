/*
 * Base for mark resources carrying an id, a credit and a modification time. Equality and hashing
 * use mark_id alone, so two resources with the same id count as equal.
 */
package com.evrinia.daydaytobusiness.modle;

import java.io.Serializable;

public class Resource extends EntityBase implements Serializable{
	public int mark_id; // id
	public int credit; // 积分
	public long modified_at; // 更新时间
	public Resource copy() {
		Resource res = new Resource();
		res.mark_id = this.mark_id;
		res.credit = this.credit;
		res.modified_at = this.modified_at;
		return res;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mark_id;
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		Resource other = (Resource) obj;
		if (mark_id != other.mark_id)
			return false;
		return true;
	}
}
