/*
 * Response envelope carrying a material's purchase state and the user's credit.
 */
package com.evrinia.daydaytobusiness.modle;

/**
 * 方法描述：素材购买状态
 */
public class MaterialBuyStateResource extends ResourceList {
	public Data data;

	public class Data {
		/** 是否拥有购买权 */
		public boolean result;
		/** 是否购买过 */
		public boolean has_buy;
		/** 积分 */
		public int user_credit;
	}
}
