package com.lantavan.lantavan.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.lantavan.lantavan.database.dao.CityAutocompleteDao;
import com.lantavan.lantavan.database.dao.CityAutocompleteHistoryDao;
import com.lantavan.lantavan.database.dao.SearchDao;
import com.lantavan.lantavan.model.CityAutocomplete;
import com.lantavan.lantavan.model.CityAutocompleteHistory;
import com.lantavan.lantavan.model.Search;

import java.sql.SQLException;

/**
 * Owns the SQLite file and the lazily built DAOs for the city, city history and search tables.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    // name of the database file for your application -- change to something appropriate for your app

    private static final String DATABASE_NAME = "lantavan.db";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 29;
    public CityAutocompleteDao cityDao = null;
    public CityAutocompleteHistoryDao cityHistoryDao = null;
    public SearchDao searchDao = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Builds the DAO on first call and caches it; if creation throws, null is returned and the
     * next call retries.
     */
    public CityAutocompleteDao getCityAutocompleteDao() {
        if (cityDao == null) {
            try {
                cityDao = DaoManager.createDao(getConnectionSource(), CityAutocomplete.class);
            } catch (SQLException e) {
                e.printStackTrace();
                Log.e("DatabaseHelper", "Error creating cityDao", e);
            }
        }

        return cityDao;
    }


    /**
     * This is called when the database is first created. Usually you should call createTable statements here to create
     * the tables that will store your data.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Counts which createTableIfNotExists call was reached, so the log names the table that
        // failed (1, 2 or 3).
        int num = 1;
        try {
            // The if-not-exists form lets onUpgrade call onCreate again without failing on tables
            // that survived.
            TableUtils.createTableIfNotExists(connectionSource, CityAutocomplete.class);
            num++;
            TableUtils.createTableIfNotExists(connectionSource, CityAutocompleteHistory.class);
            num++;
            TableUtils.createTableIfNotExists(connectionSource, Search.class);


        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Impossible de creer la table num " + num, e);
        }
        // This line runs even after a failure, because the exception is caught above.
        Log.i(DatabaseHelper.class.getName(), "Les differentes tables ont ete creees");
    }


    /**
     * This is called when your application is upgraded and it has a higher version number. This allows you to adjust
     * the various data to match the new version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
                          int oldVersion, int newVersion) {
        // Upgrades never migrate data: every table is dropped and rebuilt whatever the old and new
        // versions are.
        try {

            // The true flag ignores errors from a table that does not exist yet.
            TableUtils.dropTable(connectionSource, CityAutocomplete.class, true);
            TableUtils.dropTable(connectionSource, CityAutocompleteHistory.class, true);
            TableUtils.dropTable(connectionSource, Search.class, true);
            // If a drop throws, onCreate is skipped and the remaining tables keep their old
            // schema.
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(),
                    "Impossible de mettre a jour la base de donnees de la version " + oldVersion + " a "
                            + newVersion, e
            );
        }
    }


}
