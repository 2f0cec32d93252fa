package com.evdedex.infra.utils;

/**
 * How a stored message or user row is encrypted. Stored by ordinal: new values go at the end.
 */
public enum EncryptionVersion {
    /**
     * Ordinal 0; reordering the constants changes how stored rows are read.
     */
    NONE
}
