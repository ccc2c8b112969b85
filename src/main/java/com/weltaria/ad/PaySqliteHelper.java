package com.weltaria.ad;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 订单数据库
 */
public class PaySqliteHelper extends SQLiteOpenHelper {

	private static PaySqliteHelper instance;

	private final Context appContext;

	private PaySqliteHelper(Context appContext) {
		super(appContext, "pay_orders.db", null, 1);
		this.appContext = appContext;
	}

	public static synchronized PaySqliteHelper getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		if (instance == null || instance.appContext != appContext) {
			instance = new PaySqliteHelper(appContext);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE orders (orderId TEXT PRIMARY KEY, tradeId TEXT, productId TEXT, "
				+ "productName TEXT, price REAL, status INTEGER, time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insertOrder(OrderRecord record) {
		ContentValues values = new ContentValues();
		values.put("orderId", record.orderId);
		values.put("tradeId", record.tradeId);
		values.put("productId", record.productId);
		values.put("productName", record.productName);
		values.put("price", record.price);
		values.put("status", record.status);
		values.put("time", System.currentTimeMillis());
		getWritableDatabase().insertWithOnConflict("orders", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateOrder(String orderId, int status, String tradeId) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		if (tradeId != null) values.put("tradeId", tradeId);
		getWritableDatabase().update("orders", values, "orderId = ?", new String[] { orderId });
	}
}
