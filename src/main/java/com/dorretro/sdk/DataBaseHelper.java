/*
 * Opens the SQLite database that holds the ORMLite tables for BidItemClass and ActionClass through
 * one shared, reference-counted helper. Each getHelper call must be matched by one close. The
 * database is closed and the singleton dropped only when the count returns to zero, after which
 * getHelper builds a fresh instance.
 */
package com.dorretro.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

class DataBaseHelper extends OrmLiteSqliteOpenHelper{
	private static final String DATABASE_NAME = "swCore.db";
	private static final int DATABASE_VERSION = 2;
	
	private static final AtomicInteger usageCounter = new AtomicInteger(0);
	private static DataBaseHelper helper = null;
	
	private Dao<BidItemClass, Integer> BidItemDao = null;
	private Dao<ActionClass, Integer> HistoryDao  = null;


	private DataBaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public static synchronized DataBaseHelper getHelper(Context context) {
		// The first caller's context creates the helper; contexts passed later are ignored while
		// it lives.
		if (helper == null) helper = new DataBaseHelper(context);
		usageCounter.incrementAndGet();
		return helper;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try { 
			//Create the tables
			TableUtils.createTable(connectionSource, BidItemClass.class);
			TableUtils.createTable(connectionSource, ActionClass.class);			
		
		} catch (SQLException e) { 
			// Rethrowing unchecked makes opening the database fail instead of leaving it without
			// tables.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Only the step from version 1 to 2 is handled, by adding the ActionClass table; any other
		// version pair leaves the schema untouched.
		if(oldVersion == 1 && newVersion == 2){
			try {
				TableUtils.createTable(connectionSource, ActionClass.class);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public Dao<ActionClass, Integer> getActionDao() throws SQLException {
		if (HistoryDao == null) {
			HistoryDao = getDao(ActionClass.class);
		}
		return HistoryDao;
	}

	public Dao<BidItemClass, Integer> getBidItemDao() throws SQLException {
		if (BidItemDao == null) {
			BidItemDao = getDao(BidItemClass.class);
		}
		return BidItemDao;
	}
	
	@Override
	public void close() {
		synchronized (DataBaseHelper.class) {
			// Only the close that brings the count to zero really closes the database. Clearing
			// the cached DAOs and the singleton then makes the next getHelper and DAO getters
			// start over.
			if (usageCounter.decrementAndGet() == 0) {
				super.close();
				BidItemDao = null;
				HistoryDao = null;
				helper = null;
			}
		}
	}
	
	public void clearTable()
	{
		try {
			// Deletes all rows but keeps both schemas. An SQLException is printed and swallowed;
			// if the first table fails, the second is not cleared.
			TableUtils.clearTable(getConnectionSource(), ActionClass.class);
			TableUtils.clearTable(getConnectionSource(), BidItemClass.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
