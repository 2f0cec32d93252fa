package com.evdedex.infra.errors;

/**
 * Codes that identify each logged error.
 */
public enum ErrorCode {
    /**
     * LPLog.e writes the constant's name ahead of the message, for example "ERR_000000C2: ...".
     */
    ERR_000000C2,
    ERR_000000D9,
    ERR_000000DA,
    ERR_00000164,
    ERR_00000165,
    ERR_00000166,
    ERR_0000016C,
    ERR_0000016H
}
