/*
 * Creates the SQLite database file elmcom with three tables: commands, cars and scheduler.
 * onCreate runs only when the file does not exist yet; the upgrade and open hooks do nothing.
 */
package com.lansatec.gmpreheat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DbHelper extends SQLiteOpenHelper
{

    private static final int DATABASE_VERSION = 3;

    public DbHelper(Context context) {
        super(context, "elmcom", null, DATABASE_VERSION);
    }
    public void onCreate(SQLiteDatabase db) {
        // commands.carid has the same name as the cars key but no foreign key constraint, so
        // SQLite does not check its values.
        String qry = "create table commands (cid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,cname text,ccom text,carid INTEGER);";
        db.execSQL(qry);
        qry = "create table cars (carid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,carname text);";
        db.execSQL(qry);
        createSchedulerTable(db);
    }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    @Override
    public void onOpen(SQLiteDatabase db) {
    }
    void createSchedulerTable(SQLiteDatabase db)
    {
        String qry = "create table scheduler (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,son INTEGER,stime INTEGER,days text,sdate INTEGER,stype INTEGER);";
        db.execSQL(qry);
    }
}
