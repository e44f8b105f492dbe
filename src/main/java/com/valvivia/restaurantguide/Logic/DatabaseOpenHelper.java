package com.valvivia.restaurantguide.Logic;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

public class DatabaseOpenHelper extends SQLiteOpenHelper
{
	private static String DB_PATH = "/data/data/com.valvivia.restaurantguide/databases/";
	private static String DB_NAME = "mytabledb.jpg";
 	/**
 	 * Raising this makes SQLiteOpenHelper call onUpgrade the next time an older file is opened.
 	 */
 	private static final int databaseVersion = 1;
 
 	public DatabaseOpenHelper(Context context) 
 	{
    	// Passing an absolute path as the name makes SQLiteOpenHelper open the file at exactly
    	// that location.
    	super(context, DB_PATH + DB_NAME, null, databaseVersion);    	
 	}   

 	@Override
	public void onCreate(SQLiteDatabase db)
	{
 		
	}
 	
 	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
 		
	}
 
 	public void createDataBase() throws IOException
 	{
 	}
 
	private boolean checkDataBase()
	{
    	return false;
    }
 
    private void copyDataBase() throws IOException
    {
    }
}
