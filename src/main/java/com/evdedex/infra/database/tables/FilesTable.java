package com.evdedex.infra.database.tables;

/**
 * The "files" table: one row per file of a message.
 */
public class FilesTable {

    /**
     * Stored by ordinal in the loadStatus column: new values go at the end.
     */
    public enum LoadStatus {
        /**
         * Ordinal 0. Inserting a constant before it, or reordering, changes what stored rows read
         * back as.
         */
        NOT_STARTED
    }
}
