package com.zalsavan.intelligence.rag.vector;

import java.sql.SQLException;

/** A failed pgvector JDBC operation, keeping the SQL state (null when the driver gave none). */
public final class PgvectorRequestException extends RuntimeException {
    private final String sqlState;

    public PgvectorRequestException(String message, String sqlState, SQLException cause) {
        super(message, cause);
        this.sqlState = sqlState;
    }

    public String sqlState() {
        return sqlState;
    }
}
