package com.valvivia.restaurantguide.Logic;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseOpenHelper extends SQLiteOpenHelper
{
	private static String DB_PATH = "/data/data/com.valvivia.restaurantguide/databases/";
	private static String DB_NAME = "mytabledb.jpg";
	private Context myContext;
 	/**
 	 * Raising this makes SQLiteOpenHelper call onUpgrade the next time an older file is opened.
 	 */
 	private static final int databaseVersion = 1;
 
 	public DatabaseOpenHelper(Context context) 
 	{
    	// Passing an absolute path as the name makes SQLiteOpenHelper open the file at exactly
    	// that location: the app's own databases folder, which is DB_PATH's first value on a
    	// device. DB_PATH follows it, so hosts without /data/data find the file too.
    	super(context, context.getDatabasePath(DB_NAME).getPath(), null, databaseVersion);
    	DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
    	myContext = context;
 	}   

 	@Override
	public void onCreate(SQLiteDatabase db)
	{
 		
	}
 	
 	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
 		
	}
 
	/**
	 * Installs the bundled database (assets/mytabledb.jpg) at DB_PATH when none is there yet. An
	 * installed one is kept, with the rows added to it since.
	 */
 	public void createDataBase() throws IOException
 	{
 		if (!checkDataBase())
 		{
 			new File(DB_PATH).mkdirs();
 			copyDataBase();
 		}
 	}
 
	private boolean checkDataBase()
	{
    	return new File(DB_PATH + DB_NAME).exists();
    }
 
    private void copyDataBase() throws IOException
    {
    	InputStream input = myContext.getAssets().open(DB_NAME);
    	OutputStream output = new FileOutputStream(DB_PATH + DB_NAME);
    	byte[] buffer = new byte[1024];
    	int length;
    	while ((length = input.read(buffer)) > 0)
    	{
    		output.write(buffer, 0, length);
    	}
    	output.flush();
    	output.close();
    	input.close();
    }
}
