// Replacement for the database access of the outside parameter engine (br.com.meldaria.parameter): how it gets
// a JDBC connection. Written for the callers of br.com.meldaria.parameter.client.
package br.com.meldaria.parameter.client;

import java.sql.Connection;
import java.sql.SQLException;

/** Hands the parameter engine a JDBC connection for one read, and takes it back. */
public interface ConnectionSupplier {

    Connection getConnection() throws SQLException;

    /** Gives the connection back after the read (closes it, unless the supplier shares it). */
    default void release(Connection connection) throws SQLException {
        connection.close();
    }
}
