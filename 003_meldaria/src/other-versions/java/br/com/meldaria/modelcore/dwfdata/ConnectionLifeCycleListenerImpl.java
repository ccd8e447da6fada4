/*
 * Prepares each newly opened JDBC connection: afterOpen first sets the SQL Server session
 * language, then records the current user in the database session through a stored procedure. Both
 * steps turn failures into IllegalStateException, so a failure in either aborts afterOpen. Nothing
 * is done before close.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.core.ConnectionInfoProvider;
import br.com.meldaria.jape.core.ConnectionLifeCycleListener;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.mbean.SankhyawMBeanData;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Statement;

public class ConnectionLifeCycleListenerImpl implements ConnectionLifeCycleListener {
    /**
     * Read once at class load; Boolean.valueOf gives true only for the text true in any case, so
     * any other property value selects the three-argument procedure.
     */
    private static boolean addThreadInfoOnConnection = Boolean.valueOf(System.getProperty("skw.add.thread.info.oracle.session", "true")).booleanValue();

    public void afterOpen(Connection connection, ConnectionInfoProvider provider) {
        defineLanguage(connection, provider);
        defineLoggedUser(connection, provider);
    }

    private void defineLoggedUser(Connection connection, ConnectionInfoProvider provider) {
        if ((provider.isOracle()) || (provider.isSqlServer())) {
            // A null data-source name still proceeds; only a non-null name other than this one
            // skips the session setup.
            if ((provider.getDsName() != null) && (!provider.getDsName().equals("java:/MGEDS"))) {
                return;
            }
            CallableStatement stm = null;
            try {
                BigDecimal codusu = BigDecimal.ZERO;
                // Counted before the call, so attempts that later fail are counted too.
                SankhyawMBeanData.getInstance().incExecSetSession();
                try {
                    // If no authentication is available or reading it throws, codusu stays zero.
                    AuthenticationInfo auth = AuthenticationInfo.getCurrent();
                    codusu = auth.getUserID();
                } catch (Exception ex) {
                }
                if (addThreadInfoOnConnection) {
                    stm = connection.prepareCall("{call Stp_Set_Session2(?, ?, ?, ?)}");
                    stm.setBigDecimal(1, codusu);
                    stm.setBigDecimal(2, new BigDecimal(-1));
                    stm.setBigDecimal(3, new BigDecimal(-1));
                    // Fourth argument example: user 5 on thread main gives u= 5, t_name= main.
                    stm.setString(4, "u= " + codusu + ", t_name= " + Thread.currentThread().getName());
                } else {
                    stm = connection.prepareCall("{call Stp_Set_Session(?, ?, ?)}");
                    stm.setBigDecimal(1, codusu);
                    stm.setBigDecimal(2, new BigDecimal(-1));
                    stm.setBigDecimal(3, new BigDecimal(-1));
                }
                stm.execute();
            } catch (Exception ex) {
                ex.printStackTrace();
                // The message names whichever procedure the flag selected.
                throw new IllegalStateException("Falha ao executar a procedure " + (addThreadInfoOnConnection ? "Stp_Set_Session2" : "Stp_Set_Session") + ". Erro: " + ex.getMessage());
            } finally {

                if (stm != null) {
                    try {
                        stm.close();
                    } catch (Exception ex) {
                    }
                }
            }

        }
    }

    private void defineLanguage(Connection connection, ConnectionInfoProvider provider) {
        Statement s = null;
        try {
            if (provider.isSqlServer()) {
                s = connection.createStatement();
                s.executeUpdate("SET LANGUAGE BRAZILIAN");
            }
        } catch (Exception e) {
            // initCause keeps the original SQL error as the cause, since the exception is built
            // without one.
            IllegalStateException error = new IllegalStateException();
            error.initCause(e);
            throw error;
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    public void beforeClose(Connection connection, ConnectionInfoProvider provider) {
    }
}
