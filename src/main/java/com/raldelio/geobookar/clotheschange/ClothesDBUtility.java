/*
 * Reads clothing categories and clothing items from the bundled data.sqlite database through
 * DataBaseAdapter, and maps each row into a ClothesTypeInfo or ClothesInfo object. Each public
 * method opens its own adapter and runs one query. It then closes the cursor and the database
 * before returning, so callers keep no connection. When openDatabase returns null, the lists come
 * back empty and getClothesModel returns null.
 */
package com.raldelio.geobookar.clotheschange;

import android.content.Context;
import android.database.Cursor;

import com.dalrario.baselib.db.DataBaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 服装库数据操作封装
 *
 */
public class ClothesDBUtility {
	private static final String dataFileName = "data.sqlite";

	/**
	 * 获取所有分类
	 */
	public static List<ClothesTypeInfo> getClothesTypeList(Context context) {
		List<ClothesTypeInfo> list = new ArrayList<ClothesTypeInfo>();
		DataBaseAdapter obj = new DataBaseAdapter(context, "", dataFileName);
		if (obj.openDatabase() != null) {
			// Indexes 0 and 1 below follow the column order given here.
			Cursor cur = obj.GetData("clothes_type", "_id,Name", "", null);
			while (cur != null && cur.moveToNext()) {
				ClothesTypeInfo model = new ClothesTypeInfo();
				model.ID = cur.getInt(0);
				model.Name = cur.getString(1);
				list.add(model);
			}
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
			obj.close();
		}
		return list;
	}

	/**
	 * Reads by column index and does not move the cursor, so both queries must list their columns
	 * in exactly this order and position the cursor first.
	 */
	private static ClothesInfo getClothesItemModel(Cursor cur) {
		ClothesInfo model = new ClothesInfo();
		model.ID = cur.getInt(0);
		model.ClassID = cur.getInt(1);
		model.Name = cur.getString(2);
		model.X = cur.getInt(3);
		model.Y = cur.getInt(4);
		model.MinZu = cur.getString(5);
		model.Sex = cur.getString(6);
		return model;
	}

	public static List<ClothesInfo> getClothes(Context context, String where) {
		List<ClothesInfo> list = new ArrayList<ClothesInfo>();
		DataBaseAdapter obj = new DataBaseAdapter(context, "", dataFileName);
		if (obj.openDatabase() != null) {
			Cursor cur = obj.GetData("clothes",
					"_id,class,name,x,y,minzu,sex", where, "class ASC");
			while (cur != null && cur.moveToNext()) {
				list.add(getClothesItemModel(cur));
			}
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
			obj.close();
		}
		return list;
	}

	/**
	 * Reads only the first matching row, and yields null when no row has this _id.
	 */
	public static ClothesInfo getClothesModel(Context context, int clothesId) {
		ClothesInfo model = null;
		DataBaseAdapter obj = new DataBaseAdapter(context, "", dataFileName);
		if (obj.openDatabase() != null) {
			Cursor cur = obj.GetData("clothes",
					"_id,class,name,x,y,minzu,sex", "_id=" + clothesId, null);
			if (cur != null && cur.moveToNext()) {
				model = getClothesItemModel(cur);
			}
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
			obj.close();
		}
		return model;
	}
}
