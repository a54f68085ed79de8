/*
 * Creates and migrates the app's SQLite database of transactions, accounts, categories, projects
 * and planned entries. SQLiteOpenHelper compares the stored version with DB_VERSION and then calls
 * onCreate on a new file or onUpgrade on an older one. onCreate issues five CREATE TABLE IF NOT
 * EXISTS statements. That lets onUpgrade reuse it both to rebuild dropped tables and, at its end,
 * to add any table still absent. Sums, flags and the created and updated values are INTEGER
 * columns, and most columns are NOT NULL with defaults.
 */
package ncom.analytics.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ncom.analytics.component.StatsMiner;
import ncom.analytics.util.C;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Database Information
    static final String DB_NAME = "statsdata.db";

    // database version
    static final int DB_VERSION = 33;


    /**
     * Passing DB_VERSION makes SQLiteOpenHelper call onCreate for a new file, or onUpgrade when
     * the stored version is lower, the first time the database is opened.
     */
    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Every column except comments and extra is NOT NULL with a default, so an insert may omit
        // any of them; both currency columns default to StatsMiner.DEFAULT_CURRENCY written in
        // double quotes.
        String CREATE_TRANSACTIONS_TABLE = "CREATE TABLE IF NOT EXISTS transactions " +
                "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "account_id INTEGER NOT NULL DEFAULT 0," +
                "category_id INTEGER NOT NULL DEFAULT 0," +
                "project_id INTEGER NOT NULL DEFAULT 0," +
                "transfer_id INTEGER NOT NULL DEFAULT 0," +
                "sum INTEGER NOT NULL DEFAULT 0," +
                "currency CHAR(3) NOT NULL DEFAULT \""+StatsMiner.DEFAULT_CURRENCY+"\"," +
                "saldo_sum INTEGER NOT NULL DEFAULT 0," +
                "saldo_sum_total INTEGER NOT NULL DEFAULT 0," +
                "saldo_currency CHAR(3) NOT NULL DEFAULT \""+StatsMiner.DEFAULT_CURRENCY+"\"," +
                "location_provider VARCHAR(16) NOT NULL DEFAULT \"\"," +
                "accuracy INTEGER NOT NULL DEFAULT 0," +
                "latitude FLOAT NOT NULL DEFAULT 0," +
                "longitude FLOAT NOT NULL DEFAULT 0," +
                "created INTEGER NOT NULL DEFAULT 0," +
                "updated INTEGER NOT NULL DEFAULT 0," +
                "comments TEXT," +
                "extra TEXT," +
                "type_id INTEGER NOT NULL DEFAULT 1," +
                "in_planner INTEGER NOT NULL DEFAULT 1," +
                "transaction_status_id INTEGER NOT NULL DEFAULT 2," +
                "status_id INTEGER NOT NULL DEFAULT 0"+
                ");";

        String CREATE_ACCOUNT_TABLE = "CREATE TABLE IF NOT EXISTS account " +
                "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "title VARCHAR(255)," +
                "currency CHAR(3) NOT NULL DEFAULT \""+StatsMiner.DEFAULT_CURRENCY+"\"," +
                "balance INTEGER NOT NULL DEFAULT 0," +
                "icon VARCHAR(255) DEFAULT \"\"," +
                "show_on_main INTEGER NOT NULL DEFAULT 0," +
                "in_balance INTEGER NOT NULL DEFAULT 1," +
                "created INTEGER NOT NULL DEFAULT 0," +
                "updated INTEGER NOT NULL DEFAULT 0" +
                ");";

        // parent_id 0 marks a top-level category, which is the root CategoryHelper starts from;
        // inc and pos hold the depth and pre-order position that CategoryHelper.updateStructure
        // writes.
        String CREATE_CATEGORY_TABLE = "CREATE TABLE IF NOT EXISTS category " +
                "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "title VARCHAR(255)," +
                "default_sum INTEGER NOT NULL DEFAULT 0," +
                "monthly_limit INTEGER NOT NULL DEFAULT 0," +
                "is_income INTEGER NOT NULL DEFAULT 0," +
                "created INTEGER NOT NULL DEFAULT 0," +
                "updated INTEGER NOT NULL DEFAULT 0," +
                "parent_id INTEGER NOT NULL DEFAULT 0," +
                "type VARCHAR(16) DEFAULT \"\"," +
                "inc INTEGER NOT NULL DEFAULT 0," +
                "pos INTEGER NOT NULL DEFAULT 0" +
                ");";

        String CREATE_PROJECT_TABLE = "CREATE TABLE IF NOT EXISTS project " +
                "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "title VARCHAR(255)," +
                "created INTEGER NOT NULL DEFAULT 0," +
                "updated INTEGER NOT NULL DEFAULT 0" +
                ");";

        // This matches the version 24 table plus the status_id column that the version 25 step
        // adds, so a fresh install and an upgraded database end with the same planned columns.
        String CREATE_PLANNED_TABLE = "CREATE TABLE IF NOT EXISTS planned " +
                "(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "category_id INTEGER NOT NULL DEFAULT 0," +
                "project_id INTEGER NOT NULL DEFAULT 0," +
                "sum INTEGER NOT NULL DEFAULT 0," +

                "title VARCHAR(255)," +
                "comment TEXT," +

                "created INTEGER NOT NULL DEFAULT 0," +
                "updated INTEGER NOT NULL DEFAULT 0," +
                "status_id INTEGER NOT NULL DEFAULT 1" +
                ");";

        // Because every statement uses IF NOT EXISTS, onUpgrade can call this method on a database
        // that already has some tables; existing tables are left as they are and get no new
        // columns.
        db.execSQL(CREATE_TRANSACTIONS_TABLE);
        db.execSQL(CREATE_ACCOUNT_TABLE);
        db.execSQL(CREATE_CATEGORY_TABLE);
        db.execSQL(CREATE_PROJECT_TABLE);
        db.execSQL(CREATE_PLANNED_TABLE);
    }

    /**
     * A database below version 19 is rebuilt by the first step. From 19 on, steps run in ascending
     * order and each one fires for every older version. Dropped tables lose their data and are
     * rebuilt empty by onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This drops four tables, whose rows are lost anyway, and onCreate rebuilds them whole, so
        // none of the steps below runs on a dropped table.
        if (oldVersion < 19) {
            C.log("Upgrading DB to version 19", "DB_HELPER");
            // удаляем таблицы
            String DROP_TABLE_TRANSACTIONS = "DROP TABLE IF EXISTS " + "transactions";
            db.execSQL(DROP_TABLE_TRANSACTIONS);
            String DROP_TABLE_ACCOUNT = "DROP TABLE IF EXISTS " + "account";
            db.execSQL(DROP_TABLE_ACCOUNT);
            String DROP_TABLE_CATEGORY = "DROP TABLE IF EXISTS " + "category";
            db.execSQL(DROP_TABLE_CATEGORY);
            String DROP_TABLE_PROJECT = "DROP TABLE IF EXISTS " + "project";
            db.execSQL(DROP_TABLE_PROJECT);
            // The planned table is not among those dropped, so if it already exists this call
            // leaves it unchanged while the other four are rebuilt.
            onCreate(db);
            return;
        }
        // For oldVersion 26, the blocks for 27, 28 and 30 run in that order; no block targets 20,
        // 21, 29 or 31 to 33, so an oldVersion of 31 or above reaches only the final onCreate.
        if (oldVersion < 22) {
            C.log("Upgrading DB to version 22", "DB_HELPER");
            // добавляем parent id
            String ADD_COLUMN = "ALTER TABLE " + "category" + " ADD COLUMN parent_id INTEGER NOT NULL DEFAULT 0";
            db.execSQL(ADD_COLUMN);
        }
        if (oldVersion < 23) {
            C.log("Upgrading DB to version 23", "DB_HELPER");
            // добавляем лимит месячный
            String ADD_COLUMN = "ALTER TABLE " + "category" + " ADD COLUMN monthly_limit INTEGER NOT NULL DEFAULT 0";
            db.execSQL(ADD_COLUMN);
        }
        if (oldVersion < 24) {
            C.log("Upgrading DB to version 24", "DB_HELPER");
            // добавляем Планируемые платежи

            String CREATE_PLANNED_TABLE = "CREATE TABLE IF NOT EXISTS planned " +
                    "(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "category_id INTEGER NOT NULL DEFAULT 0," +
                    "project_id INTEGER NOT NULL DEFAULT 0," +
                    "sum INTEGER NOT NULL DEFAULT 0," +

                    "title VARCHAR(255)," +
                    "comment TEXT," +

                    "created INTEGER NOT NULL DEFAULT 0," +
                    "updated INTEGER NOT NULL DEFAULT 0" +
                    ");";

            // This table has no status_id yet; the version 25 block right after adds it, so that
            // ALTER depends on this block running first.
            db.execSQL(CREATE_PLANNED_TABLE);
        }

        if (oldVersion < 25) {
            C.log("Upgrading DB to version 25", "DB_HELPER");
            // добавляем статус для Планируемых платежей
            String ADD_COLUMN = "ALTER TABLE " + "planned" + " ADD COLUMN status_id INTEGER NOT NULL DEFAULT 1";
            db.execSQL(ADD_COLUMN);
        }

        if (oldVersion < 26) {
            C.log("Upgrading DB to version 26", "DB_HELPER");
            // добавляем колонку show_on_main
            String ADD_COLUMN = "ALTER TABLE " + "account" + " ADD COLUMN show_on_main INTEGER NOT NULL DEFAULT 0";
            db.execSQL(ADD_COLUMN);
        }

        if (oldVersion < 27) {
            C.log("Upgrading DB to version 27", "DB_HELPER");
            // добавляем колонку доходной или расходной категорий
            String ADD_COLUMN = "ALTER TABLE " + "category" + " ADD COLUMN is_income INTEGER NOT NULL DEFAULT 0";
            db.execSQL(ADD_COLUMN);
        }

        if (oldVersion < 28) {
            C.log("Upgrading DB to version 28", "DB_HELPER");
            // добавляем колонку для учета счета в балансе
            String ADD_COLUMN = "ALTER TABLE " + "account" + " ADD COLUMN in_balance INTEGER NOT NULL DEFAULT 1";
            db.execSQL(ADD_COLUMN);
        }

        if (oldVersion < 30) {
            C.log("Upgrading DB to version 30", "DB_HELPER");
            // добавляем колонку типа категории
            String ADD_COLUMN = "ALTER TABLE " + "category" + " ADD COLUMN type VARCHAR(16) DEFAULT \"\"";
            db.execSQL(ADD_COLUMN);
        }

        // This runs after the last step for every oldVersion from 19 on and adds any table still
        // missing, such as planned when it is absent; the columns of existing tables are not
        // touched.
        onCreate(db);
    }
}
