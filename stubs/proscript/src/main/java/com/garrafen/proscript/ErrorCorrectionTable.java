package com.garrafen.proscript;

/**
 * Stand-in for the pad library's error correction table: the bytes the pad holds.
 */
public final class ErrorCorrectionTable {
    private final byte[] table;

    public ErrorCorrectionTable(byte[] table) {
        this.table = table.clone();
    }

    public byte[] getTable() {
        return table.clone();
    }
}
