/*
 * Stores installed app records in the table APP$IN$T and creates that table on demand. insertAPP
 * creates the table before its first insert. buildControlInstanciaTable picks the Oracle or SQL
 * Server column list by the connection's dialect and runs the DDL in an autonomous transaction.
 * getNextID and getAppByID read the same table, and the caller puts the ID from getNextID into the
 * DTO before calling insertAPP.
 */
package br.com.meldaria.modelcore.snkstore.app;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.snkstore.model.APPDTO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ArmazenamentoAPP {

    /**
     * Keys into the columns map that select the table layout for each database dialect.
     */
    private static final String ORACLE = "ORC";
    private static final String SQL_SERVER = "SQL";
    private static final String TABLENAME = "APP$IN$T";
    /**
     * Filled once in the static block with one column list per dialect. Both lists give the same
     * columns in the same order.
     */
    private static Map<String, Collection<ColumnDef>> columns = null;

    static {
        columns = new HashMap<>();

        //Estrutura tabela ORACLE
        Collection<ColumnDef> columnsOracle = new ArrayList<>();
        // The numbers are sizes. 10 renders as NUMBER(10), while 0 leaves the type without a size.
        columnsOracle.add(new ColumnDef("NUPAC","NUMBER",10,true,true));
        columnsOracle.add(new ColumnDef("ID","NUMBER",10,true,true));
        columnsOracle.add(new ColumnDef("SEQUENCIA","NUMBER",10,true,true));
        columnsOracle.add(new ColumnDef("TIPO","VARCHAR2",3,false,false));
        columnsOracle.add(new ColumnDef("NOMEARQ","VARCHAR2",100,false,false));
        columnsOracle.add(new ColumnDef("TITULO","VARCHAR2",100,false,false));
        columnsOracle.add(new ColumnDef("CONFIG","BLOB",0,false,false));

        columns.put(ORACLE, columnsOracle);

        //Estrutura tabela SQLSERVER
        Collection<ColumnDef> columnsSqlServer = new ArrayList<>();
        // The SQL Server integers pass size 0, so they render with no parentheses, for example
        // "NUPAC INTEGER NOT NULL".
        columnsSqlServer.add(new ColumnDef("NUPAC","INTEGER",0,true,true));
        columnsSqlServer.add(new ColumnDef("ID","INTEGER",0,true,true));
        columnsSqlServer.add(new ColumnDef("SEQUENCIA","INTEGER",0,true,true));
        columnsSqlServer.add(new ColumnDef("TIPO","VARCHAR",3,false,false));
        columnsSqlServer.add(new ColumnDef("NOMEARQ","VARCHAR",100,false,false));
        columnsSqlServer.add(new ColumnDef("TITULO","VARCHAR",100,false,false));
        columnsSqlServer.add(new ColumnDef("CONFIG","IMAGE",0,false,false));

        columns.put(SQL_SERVER, columnsSqlServer);

    }

    public static void insertAPP(APPDTO appDTO) throws Exception {

        // The table is checked and, if absent, created before the session for the insert is
        // opened.
        if(!DataDictionaryUtils.tabelaExiste("APP$IN$T")){
            buildControlInstanciaTable();
        }

        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            NativeSql sqlInsert = new NativeSql(jdbc);
            // Parameters are bound by name, so the order of the setNamedParameter calls below does
            // not matter.
            sqlInsert.appendSql(" INSERT INTO APP$IN$T (NUPAC, ID, SEQUENCIA, TIPO, NOMEARQ, TITULO, CONFIG) " +
                                "VALUES (:NUPAC, :ID, :SEQUENCIA, :TIPO, :NOMEARQ, :TITULO, :CONFIG)");

            sqlInsert.setNamedParameter("NUPAC", appDTO.getNuPac());
            sqlInsert.setNamedParameter("ID", appDTO.getId());
            sqlInsert.setNamedParameter("SEQUENCIA", appDTO.getSequencia());
            sqlInsert.setNamedParameter("TIPO", appDTO.getTipo());
            sqlInsert.setNamedParameter("NOMEARQ", appDTO.getNomeArq());
            sqlInsert.setNamedParameter("CONFIG", appDTO.getConfig());
            sqlInsert.setNamedParameter("TITULO", appDTO.getTitulo());

            sqlInsert.executeUpdate();
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

    }

    /**
     * Returns 1 when the table does not exist or holds no rows, otherwise MAX(ID) plus 1. For
     * example, a highest ID of 7 gives 8. The value is only computed here, and nothing is inserted
     * or reserved.
     */
    public static BigDecimal getNextID() throws Exception {
        BigDecimal ret = null;

        if(!DataDictionaryUtils.tabelaExiste("APP$IN$T")){
            ret = new BigDecimal(1);
        } else {
            JdbcWrapper jdbc = null;
            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                jdbc.openSession();

                NativeSql sqlMax = new NativeSql(jdbc);
                sqlMax.appendSql("SELECT MAX(ID) FROM APP$IN$T");

                ResultSet rset = sqlMax.executeQuery();

                if (rset.next()) {
                    BigDecimal lastID = rset.getBigDecimal(1);

                    // MAX over an empty table yields a single row with SQL NULL, which is why null
                    // is mapped to 1.
                    if (lastID == null) {
                        ret = new BigDecimal(1);
                    } else {
                        ret = lastID.add(new BigDecimal(1));
                    }
                }
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }

        return ret;
    }

    private static void buildControlInstanciaTable() throws Exception {
        // The CREATE TABLE runs in its own transaction through JapeSession, apart from any
        // transaction the caller holds.
        JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
            @Override
            public Object run() throws Exception {
                JdbcWrapper jdbc = null;

                try {
                    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                    jdbc.openSession();

                    int dialect = jdbc.getDialect();
                    // dialeto 0 corresponde ao Oracle
                    boolean isOracle = dialect == 0;

                    // Any dialect other than 0 uses the SQL Server definitions.
                    Collection<ColumnDef> cols = null;
                    if (isOracle) {
                        cols = columns.get(ORACLE);
                    } else {
                        cols = columns.get(SQL_SERVER);
                    }

                    StringBuffer buf = new StringBuffer();
                    Statement stm = jdbc.getConnection().createStatement();

                    // Builds one statement. For Oracle it starts "CREATE TABLE APP$IN$T ( NUPAC
                    // NUMBER(10) NOT NULL,ID NUMBER(10) NOT NULL,...", and a comma goes before
                    // every column but the first.
                    buf.append("CREATE TABLE ").append(TABLENAME).append(" ( ");
                    boolean isFirst = true;
                    for (ArmazenamentoAPP.ColumnDef def : cols) {
                        if (!isFirst) {
                            buf.append(",");
                        }
                        buf.append(def.buildColumnScript(dialect));
                        isFirst = false;
                    }
                    buf.append(" ) ");

                    stm.executeUpdate(buf.toString());
                    stm.close();

                } catch (Exception e) {
                    throw e;
                } finally {
                    JdbcWrapper.closeSession(jdbc);
                }
                return null;
            }
        });
    }

    public static Collection<APPDTO> getAppByID(BigDecimal id) throws Exception {
        Collection<APPDTO> result = new ArrayList<>();

        // Unlike getNextID, a missing table here is an error rather than an empty result.
        if(!DataDictionaryUtils.tabelaExiste("APP$IN$T")){
            throw (Exception) SKError.registry(TSLevel.ERROR,"-",new Exception("Não foi possível realizar a busca pelo aplicativo."));
        } else {
            JdbcWrapper jdbc = null;
            try {
                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                jdbc.openSession();

                NativeSql sqlMax = new NativeSql(jdbc);
                sqlMax.appendSql("SELECT * FROM APP$IN$T WHERE ID=:ID");
                sqlMax.setNamedParameter("ID", id);

                ResultSet rset = sqlMax.executeQuery();

                APPDTO app = null;
                // Every row with this ID becomes its own DTO, so several NUPAC or SEQUENCIA
                // entries under one ID all come back. No match returns an empty collection.
                while (rset.next()) {
                    app = new APPDTO();
                    app.setNuPac(rset.getBigDecimal("NUPAC"));
                    app.setId(rset.getBigDecimal("ID"));
                    app.setSequencia(rset.getBigDecimal("SEQUENCIA"));
                    app.setNomeArq(rset.getString("NOMEARQ"));
                    app.setTipo(rset.getString("TIPO"));
                    app.setConfig(rset.getBytes("CONFIG"));
                    app.setTitulo(rset.getString("TITULO"));
                    result.add(app);
                }
            } finally {
                JdbcWrapper.closeSession(jdbc);
            }
        }

        return result;
    }

    /**
     * Describes one column for the generated CREATE TABLE.
     */
    private static class ColumnDef {
        public String name;
        public String type;
        public int size;
        public boolean notNull;
        /**
         * Only the six-argument constructor sets this. The five-argument one leaves it null, so no
         * DEFAULT clause is written.
         */
        public String defaultValue;
        public boolean isPK;


        public ColumnDef(String name, String type, int size, boolean notNull, boolean isPK, String defaultValue) {
            this.name = name;
            this.type = type;
            this.size = size;
            this.notNull = notNull;
            this.isPK = isPK;
            this.defaultValue = defaultValue;
        }

        public ColumnDef(String name, String type, int size, boolean notNull, boolean isPK) {
            this(name, type, size, notNull, false, null);
        }

        /**
         * Builds the column as name, type, optional size, DEFAULT and NOT NULL. For example, TIPO
         * with VARCHAR2, size 3 and notNull false gives "TIPO VARCHAR2(3)", and CONFIG with BLOB
         * and size 0 gives "CONFIG BLOB".
         */
        public String buildColumnScript(int dialect) {

            StringBuffer buf = new StringBuffer();
            buf.append(name).append(" ").append(type);

            if (size > 0) {
                buf.append("(").append(size).append(")");
            }

            if (StringUtils.isNotEmpty(defaultValue)) {
                buf.append(" DEFAULT ").append(defaultValue);
            }

            if (notNull) {
                buf.append(" NOT NULL");
            }

            if (isPK) {
                buf.append("  PRIMARY KEY ");
            }

            return buf.toString();
        }
    }
}
