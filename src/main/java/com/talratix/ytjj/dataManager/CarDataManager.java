/*
 * Keeps remembered cars in one SQLite table, which is opened when the object is built and held
 * until closeDB(). Rows are converted to Car by findAll() and from Car by values(). Every lookup
 * goes by plate number, and the column's NOCASE collation compares ASCII letters without case, so
 * 鲁F12345 and 鲁f12345 are the same row.
 */
package com.talratix.ytjj.dataManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talratix.ytjj.entity.Car;
import com.talratix.ytjj.entity.ListData;

import java.util.ArrayList;
import java.util.List;

/**
 * 记住的车辆，存于 SQLite；车牌不区分大小写，一个车牌只存一辆车
 */
public class CarDataManager {
	private SQLiteDatabase db;

	public CarDataManager(Context context) {
		db = new SQLiteOpenHelper(context, "car.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE car (number TEXT PRIMARY KEY COLLATE NOCASE, vin TEXT, type INTEGER, autoprompt INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
	}

	public List<ListData> findAll() {
		List<ListData> list = new ArrayList<ListData>();
		// The column order must match the Car constructor: type, vin, number, autoprompt.
		Cursor cursor = db.rawQuery("SELECT type, vin, number, autoprompt FROM car", null);
		while (cursor.moveToNext()) {
			list.add(new Car(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3)));
		}
		cursor.close();
		return list;
	}

	public boolean exist(String number) {
		Cursor cursor = db.rawQuery("SELECT 1 FROM car WHERE number = ?", new String[] { number });
		boolean exist = cursor.moveToFirst();
		cursor.close();
		return exist;
	}

	public void insert(Car car) {
		// A number that is already stored breaks the primary key. SQLiteDatabase.insert then
		// returns -1 instead of throwing, and that result is dropped here.
		db.insert("car", null, values(car));
	}

	public void update(Car car) {
		// The match ignores case, and the number column is rewritten too, so updating a stored
		// 鲁F12345 with 鲁f12345 leaves 鲁f12345.
		db.update("car", values(car), "number = ?", new String[] { car.getNumber() });
	}

	public void delete(String number) {
		db.delete("car", "number = ?", new String[] { number });
	}

	public void closeDB() {
		db.close();
	}

	private ContentValues values(Car car) {
		ContentValues values = new ContentValues();
		values.put("number", car.getNumber());
		values.put("vin", car.getVin());
		values.put("type", car.getType());
		values.put("autoprompt", car.getAutoprompt());
		return values;
	}
}
