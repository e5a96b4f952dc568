/*
 * Holds one clothes_type row, its _id and Name, as read by ClothesDBUtility.getClothesTypeList.
 */
package com.raldelio.geobookar.clotheschange;

/**
 * 服装分类模型
 *
 */
public class ClothesTypeInfo {
	public int ID;
	public String Name;
}
