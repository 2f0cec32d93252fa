package com.evdedex.infra.database;

/**
 * Base of the repositories: each works on one table of the SDK's database through {@link #getDB()}.
 */
public class BaseDBRepository {

    private final DatabaseTable mTable;

    public BaseDBRepository(String tableName) {
        // The table object holds only the name; the database is looked up again on every call.
        mTable = new DatabaseTable(tableName);
    }

    protected DatabaseTable getDB() {
        return mTable;
    }
}
