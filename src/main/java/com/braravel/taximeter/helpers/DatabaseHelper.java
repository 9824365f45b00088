/*
 * SQLite storage for outgoing messages and downloaded media records. The save methods add rows to
 * VehicleStatus, TaxiData, PanicAlert and ErrorLog. Each matching pop method takes the first row
 * its query returns and sends that row's text through a SocketClient. TaxiData, PanicAlert and
 * ErrorLog rows are deleted straight after sending; VehicleStatus rows are deleted in one case
 * only. Media and customer rows are written only when their IMEI field equals the device's IMEI.
 * Every method opens its own database handle and closes it before returning, so no connection is
 * kept between calls.
 */
package com.braravel.taximeter.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper{		
	/**
	 * Holds the SQL text last run by deleteVehicleStatus or popErrorLog.
	 */
	private String lastQuery;
	
	public DatabaseHelper(Context context) {
		// The database file is "TaxiMeter" at schema version 1. Raising the version runs
		// onUpgrade, which drops every table and so loses all queued rows.
		super(context, "TaxiMeter", null, 1);		
	}
	
	/**
	 * Returns the MediaURL of the first 'vid' row, or an empty string if there is none. Index 7 is
	 * MediaURL in the column order set in onCreate (OID, MediaID, AdsName, ImeiNo, Lat, Lng,
	 * Radius, MediaURL, ...).
	 */
	public String getVideoUrl(){
		String url = "";
		SQLiteDatabase db = this.getReadableDatabase();		
		Cursor cursor = db.rawQuery("SELECT * FROM MediaData WHERE MediaType='vid'", null);
		if (cursor.getCount()>0) {		
			cursor.moveToFirst();
			url = cursor.getString(7);
		}			
		cursor.close();
		db.close();
		return url;		
	}	
	public void saveErrorLog(ErrorLogRecord record){
		SQLiteDatabase db = this.getWritableDatabase();		
		ContentValues values = new ContentValues();
		values.put("ErrorLogDetails", record.getDetails());		
		db.insert("ErrorLog", null, values);
		db.close();
	}
	
	public void savePanicAlert(PanicAlertRecord record){
		SQLiteDatabase db = this.getWritableDatabase();		
		ContentValues values = new ContentValues();
		values.put("PanicAlertValues", record.getValues());		
		db.insert("PanicAlert", null, values);
		db.close();
	}
	
	/**
	 * Sends at most one row per call, built as the stored text + "," + OID + ",@@". For example,
	 * text "##15,abc" in the row with OID 4 is sent as "##15,abc,4,@@". Only rows whose text
	 * starts with "##15" are deleted here. Any other row stays at the front of the queue until
	 * deleteVehicleStatus removes it by its OID, and until then every call sends it again.
	 */
	public void popVehicleStatus(SocketClient queue) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor=db.rawQuery("SELECT * FROM VehicleStatus", null);
		if (cursor.getCount()>0) {		
			cursor.moveToFirst();
			int oid=cursor.getInt(0);
			String message=cursor.getString(1) + "," + String.valueOf(oid) + ",@@";						
			queue.send(message);
			if(message.startsWith("##15")){
				db.execSQL("DELETE FROM VehicleStatus WHERE OID=" + oid);
			}
		}				
		cursor.close();
		db.close();
	}
	
	public void saveTaxiData(StringWrapper record){
		SQLiteDatabase db = this.getWritableDatabase();		
		ContentValues values = new ContentValues();
		values.put("TaxiDataValues", record.getValue());		
		db.insert("TaxiData", null, values);
		db.close();
	}

	public void saveVehicleStatus(StringContainer record){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();		
		
		values.put("VehicleStatusValues", record.getValue());
		
		db.insert("VehicleStatus", null, values);						
		db.close();
	}
	
	/**
	 * Deletes one VehicleStatus row by OID using a bound parameter. If no row has that OID, the
	 * existence check makes the call do nothing.
	 */
	public void deleteVehicleStatus(String rowId){		
		SQLiteDatabase db = this.getReadableDatabase();
		lastQuery = "SELECT * FROM VehicleStatus WHERE OID=?";
		Cursor cursor=db.rawQuery(lastQuery, new String[]{String.valueOf(rowId)});
		if (cursor.getCount()>0) {
			db.execSQL("DELETE FROM VehicleStatus WHERE OID=?", new Object[]{String.valueOf(rowId)});
		}			
		cursor.close();
		db.close();
	}
			
	
	/**
	 * values must hold at least 11 entries (indices 0 to 10), and index 3 is compared with the
	 * device IMEI. A null myImeiNo throws. When the IMEI matches, the row is upserted on
	 * MediaType, so the table keeps one row per media type and a new 'vid' entry overwrites the
	 * old one.
	 */
	public void saveMediaData(String[] values, SocketClient queue, String myImeiNo) {						
		SQLiteDatabase db = this.getWritableDatabase();		
		if(myImeiNo.equals(values[3])) {			
			ContentValues nValues = new ContentValues();			
			nValues.put("MediaType", values[0]);
			nValues.put("MediaID", values[1]);
			nValues.put("AdsName", values[2]);
			nValues.put("ImeiNo", values[3]);
			nValues.put("Lat", values[4]);		
			nValues.put("Lng", values[5]);
			nValues.put("Radius", values[6]);
			nValues.put("MediaURL", values[7]);
			nValues.put("PlayDate", values[8]);
			nValues.put("PlayTime", values[9]);
			nValues.put("PlayDuration", values[10]);
			// This local variable hides the field of the same name, so the field is not updated
			// here.
			String lastQuery = "SELECT * FROM MediaData WHERE MediaType=?";
			Cursor cursor = db.rawQuery(lastQuery, new String[]{String.valueOf(values[0])});							
			if(cursor.getCount()>0){
				db.update("MediaData", nValues, "MediaType=?", new String[]{String.valueOf(values[0])});				
			}
			else{
				db.insert("MediaData", null, nValues);
			}			
			cursor.close();
		}		
		// This check runs even when the IMEI did not match. If any stored row already has this
		// URL, an acknowledgement is sent; for example, values[1] = "12" sends "##06,12,true,@@".
		Cursor cursor=db.rawQuery("SELECT * FROM MediaData WHERE MediaURL=?", new String[]{String.valueOf(values[7])});
		if(cursor.getCount()>0){
			queue.send("##06," + values[1] + ",true,@@");
		}	
		cursor.close();
		db.close();
	}
	
	/**
	 * getReadableDatabase opens the database if it is not open yet, and the handle is then closed.
	 */
	public void closeDatabase(){
		SQLiteDatabase db = this.getReadableDatabase();
		if(db.isOpen() || db!=null){
			db.close();
		}
	}
	
	/**
	 * Sends the stored text exactly as saved, with no OID or terminator added, then deletes that
	 * row at once.
	 */
	public void popTaxiData(SocketClient queue) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor=db.rawQuery("SELECT * FROM TaxiData", null);
		if (cursor.getCount()>0) {		
			cursor.moveToFirst();
			int oid=cursor.getInt(0);
			queue.send(cursor.getString(1));			
			db.execSQL("DELETE FROM TaxiData WHERE OID=" + oid);
		}				
		cursor.close();
		db.close();
	}
	
	public void deletePanicAlert(String rowId){		
		SQLiteDatabase db = this.getReadableDatabase();		
		Cursor cursor=db.rawQuery("SELECT * FROM PanicAlert WHERE OID=?", new String[]{String.valueOf(rowId)});
		if (cursor.getCount()>0) {
			db.execSQL("DELETE FROM PanicAlert WHERE OID=?", new Object[]{String.valueOf(rowId)});
		}			
		cursor.close();
		db.close();
	} 
	
	/**
	 * Inserts values[1] as RowID and values[2] as ImeiNo only when values[2] equals the device
	 * IMEI. Nothing checks for duplicates, so repeated calls add repeated rows.
	 */
	public void saveCustomerData(String[] values, SocketClient queue, String myImeiNo) {						
		SQLiteDatabase db = this.getWritableDatabase();		
		if(myImeiNo.equals(values[2])) {			
			ContentValues nValues = new ContentValues();			
			nValues.put("RowID", values[1]);		    		    
			nValues.put("ImeiNo", values[2]);													
			db.insert("CustomerData", null, nValues);
		}				
		db.close();
	}
	
	/**
	 * Appends only ",<OID>" with no "@@" terminator; for example, text "X" in row 2 is sent as
	 * "X,2". The row is deleted right after sending.
	 */
	public void popPanicAlert(SocketClient queue) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor=db.rawQuery("SELECT * FROM PanicAlert", null);
		if (cursor.getCount()>0) {		
			cursor.moveToFirst();
			int oid=cursor.getInt(0);
			String message=cursor.getString(1) + "," + String.valueOf(oid);			
			queue.send(message);			
			db.execSQL("DELETE FROM PanicAlert WHERE OID=" + oid);
		}				
		cursor.close();
		db.close();
	}
	
	/**
	 * Sends the first error log entry without changes and deletes it, so repeated calls drain the
	 * log one entry at a time.
	 */
	public void popErrorLog(SocketClient queue) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		lastQuery = "SELECT * FROM ErrorLog";
		Cursor cursor=db.rawQuery(lastQuery, null);
		if (cursor.getCount()>0) {		
			cursor.moveToFirst();
			int oid=cursor.getInt(0);
			queue.send(cursor.getString(1));			
			db.execSQL("DELETE FROM ErrorLog WHERE OID=" + oid);
		}				
		cursor.close();
		db.close();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {				
		db.execSQL("CREATE TABLE VehicleStatus(OID INTEGER PRIMARY KEY AUTOINCREMENT,VehicleStatusValues VARCHAR(120))");		
		db.execSQL("CREATE TABLE TaxiData(OID INTEGER PRIMARY KEY AUTOINCREMENT,TaxiDataValues VARCHAR(120))");
		db.execSQL("CREATE TABLE PanicAlert(OID INTEGER PRIMARY KEY AUTOINCREMENT,PanicAlertValues VARCHAR(120))");
		db.execSQL("CREATE TABLE MediaData(OID INTEGER PRIMARY KEY AUTOINCREMENT,MediaID INTEGER,AdsName VARCHAR(30),ImeiNo VARCHAR(20),Lat VARCHAR(30),Lng VARCHAR(30),Radius REAL,MediaURL VARCHAR(300),PlayDate VARCHAR(20),PlayTime VARCHAR(20),PlayDuration INTEGER,MediaType INTEGER)");
		db.execSQL("CREATE TABLE ImageData(OID INTEGER PRIMARY KEY AUTOINCREMENT,RowID VARCHAR(20),ImeiNo VARCHAR(20),Date VARCHAR(15),Time VARCHAR(15),ImageValues VARCHAR(250),PacketCount INTEGER)");
		db.execSQL("CREATE TABLE CustomerData(OID INTEGER PRIMARY KEY AUTOINCREMENT,RowID VARCHAR(20),ImeiNo VARCHAR(20))");
		db.execSQL("CREATE TABLE ErrorLog(OID INTEGER PRIMARY KEY AUTOINCREMENT,ErrorLogDetails VARCHAR(400))");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
		db.execSQL("DROP TABLE IF EXISTS VehicleStatus");
		db.execSQL("DROP TABLE IF EXISTS TaxiData");
		db.execSQL("DROP TABLE IF EXISTS PanicAlert");
		db.execSQL("DROP TABLE IF EXISTS MediaData");
		db.execSQL("DROP TABLE IF EXISTS ImageData");
		db.execSQL("DROP TABLE IF EXISTS CustomerData");
		db.execSQL("DROP TABLE IF EXISTS ErrorLog");
		onCreate(db);
	}	
}
