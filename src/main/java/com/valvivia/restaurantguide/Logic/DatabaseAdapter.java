package com.valvivia.restaurantguide.Logic;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;

public class DatabaseAdapter
{
	private DatabaseOpenHelper dbHelper;
	private SQLiteDatabase db;

	public DatabaseAdapter(Context context)
	{
		dbHelper = new DatabaseOpenHelper(context);
	}
	
	/**
	 * Installs the bundled database on first use and opens it. The other methods need an open
	 * adapter.
	 */
	public DatabaseAdapter open() throws SQLException
	{
		try
		{
			dbHelper.createDataBase();
		}
		catch (IOException e)
		{
			throw new SQLException("Unable to install the database", e);
		}
		db = dbHelper.getWritableDatabase();
		return this;
	}
	
	public void close()
	{		
		dbHelper.close();
	}
	
	public void beginTransaction()
	{		
		db.beginTransaction();
	}
	
	/**
	 * Commits what was done since beginTransaction.
	 */
	public void endTransaction()
	{		
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	public void execSQL(String sql)
	{
		db.execSQL(sql);
	}
	
	public Cursor rawQuery(String sql, String[] selectionArgs)
	{
		return db.rawQuery(sql, selectionArgs);
	}
}
