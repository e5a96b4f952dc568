/*
 * Holds one clothes row as read by ClothesDBUtility.getClothesItemModel, with ClassID taken from
 * the class column and X and Y from x and y.
 */
package com.raldelio.geobookar.clotheschange;

/**
 * 服装库模型
 *
 */
public class ClothesInfo {
	public int ID;
	public int ClassID;
	public String Name;
	public int X;
	public int Y;
	public String MinZu;
	public String Sex;

	@Override
	public String toString() {
		return "ID:" + ID + "," + "MinZu：" + MinZu + "," + "Sex:" + Sex + ","
				+ "ClassID:" + ClassID + "," + "Name:" + Name + "X:" + X + ","
				+ "Y:" + Y;
	}
}
