package com.norlevo.childhealth.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.norlevo.childhealth.activity.FunctionMainActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Unread push items behind the badges, kept per user in one SQLite table. The type column holds
 * the push positionType: 1 new remote auscultation request, 2 fan waiting for the doctor's
 * approval, 11 a family's request accepted. The file lies in FunctionMainActivity.userDbFolderPath
 * when that is set, otherwise in the app's database folder.
 */
public class UmUnReadDB {
    private static final String DB_NAME = "um_unread.db";
    private static final String TABLE = "um_unread";

    private static final int TYPE_TELAUSCULTATION = 1;
    private static final int TYPE_DOCTOR_FANS_WAIT = 2;
    private static final int TYPE_CUSTOM_ADD_SUCCESS = 11;

    private final Context context;
    private SQLiteDatabase db;

    public UmUnReadDB(Context context) {
        this.context = context.getApplicationContext();
    }

    public void connectDB() {
        File file;
        if (FunctionMainActivity.userDbFolderPath.isEmpty()) {
            file = context.getDatabasePath(DB_NAME);
        } else {
            file = new File(FunctionMainActivity.userDbFolderPath, DB_NAME);
        }
        File folder = file.getParentFile();
        if (folder != null) {
            folder.mkdirs();
        }
        db = SQLiteDatabase.openOrCreateDatabase(file, null);
    }

    public void createTable() {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "type INTEGER NOT NULL, "
                + "data_id INTEGER, "
                + "info TEXT, "
                + "create_time INTEGER)");
    }

    // 远程听诊

    public boolean hasTelauscultationData(int id) {
        return has(TYPE_TELAUSCULTATION, id);
    }

    public void addTelauscultation(int id, String info) {
        add(TYPE_TELAUSCULTATION, id, info);
    }

    public int getTelauscultationDataCount() {
        return count(TYPE_TELAUSCULTATION);
    }

    /**
     * Ids of the unread remote auscultation reports, oldest first.
     */
    public ArrayList<Integer> getTelauscultationDatas() {
        ArrayList<Integer> ids = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT data_id FROM " + TABLE + " WHERE type = ? ORDER BY _id",
                new String[]{String.valueOf(TYPE_TELAUSCULTATION)})) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getInt(0));
            }
        }
        return ids;
    }

    public void deleteTelauscultationData(int id) {
        db.delete(TABLE, "type = ? AND data_id = ?",
                new String[]{String.valueOf(TYPE_TELAUSCULTATION), String.valueOf(id)});
    }

    // 医生粉丝待审核

    public boolean hasDoctorFansWait(int id) {
        return has(TYPE_DOCTOR_FANS_WAIT, id);
    }

    public void addDoctorFansWait(int id, String info) {
        add(TYPE_DOCTOR_FANS_WAIT, id, info);
    }

    public int getDoctorFansWaitDataCount() {
        return count(TYPE_DOCTOR_FANS_WAIT);
    }

    public void deleteAllDoctorFansWaitData() {
        deleteAll(TYPE_DOCTOR_FANS_WAIT);
    }

    // 家长添加成功

    public boolean hasCustomAddSuccess(int id) {
        return has(TYPE_CUSTOM_ADD_SUCCESS, id);
    }

    /**
     * Stores one unread item without an id, so hasCustomAddSuccess never matches it and every
     * such push counts.
     */
    public void addCustomAddSuccess() {
        ContentValues values = new ContentValues();
        values.put("type", TYPE_CUSTOM_ADD_SUCCESS);
        values.put("create_time", System.currentTimeMillis());
        db.insert(TABLE, null, values);
    }

    public int getCustomAddSuccessDataCount() {
        return count(TYPE_CUSTOM_ADD_SUCCESS);
    }

    public void deleteAllCustomAddSuccess() {
        deleteAll(TYPE_CUSTOM_ADD_SUCCESS);
    }

    private boolean has(int type, int id) {
        return DatabaseUtils.queryNumEntries(db, TABLE, "type = ? AND data_id = ?",
                new String[]{String.valueOf(type), String.valueOf(id)}) > 0;
    }

    private void add(int type, int id, String info) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("data_id", id);
        values.put("info", info);
        values.put("create_time", System.currentTimeMillis());
        db.insert(TABLE, null, values);
    }

    private int count(int type) {
        return (int) DatabaseUtils.queryNumEntries(db, TABLE, "type = ?",
                new String[]{String.valueOf(type)});
    }

    private void deleteAll(int type) {
        db.delete(TABLE, "type = ?", new String[]{String.valueOf(type)});
    }
}
