package com.valvivia.restaurantguide.Logic;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

public class DatabaseAdapter
{
	public DatabaseAdapter(Context context)
	{
	}
	
	/**
	 * open() and rawQuery() return null, so callers must not dereference their results.
	 */
	public DatabaseAdapter open() throws SQLException
	{
		return null;
	}
	
	public void close()
	{		
	}
	
	public void beginTransaction()
	{		
	}
	
	public void endTransaction()
	{		
	}
	
	public void execSQL(String sql)
	{
	}
	
	public Cursor rawQuery(String sql, String[] selectionArgs)
	{
		return null;
	}
}
