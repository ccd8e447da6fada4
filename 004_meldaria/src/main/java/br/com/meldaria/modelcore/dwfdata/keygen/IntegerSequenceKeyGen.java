package br.com.meldaria.modelcore.dwfdata.keygen;

import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.DatabaseStats;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.Pair;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Facilita a geração de PKs numericos para as tabelas TGMTRA,TSIRHI
 */
public class IntegerSequenceKeyGen implements KeyGenerator {

    /**
     * Id de versão para serialização da classe
     */
    private static final long serialVersionUID = 1L;

    /**
     * Maps each supported table to its key column and the block size scanned per query;
     * generateKey rejects any other table.
     */
    private static final Map<String, Pair> keyColumn = new HashMap<String, Pair>();

    static {
        keyColumn.put("TSIRHI", new Pair("CODCAMPO", BigDecimal.valueOf(50L)));

        keyColumn.put("TGMTRA", new Pair("NUMTRANSF", BigDecimal.valueOf(50000L)));
    }

    //Bloco de preenchimento de chaves prímarias
    private BigDecimal blockSize;

    /**
     * Instancia do jape query
     */
    private NativeSql sql;

    /**
     * Verifica se existe o parâmetro no TSIPAR
     */
    private boolean existsParameter = false;

    /**
     * Próxima chave gerada, gravada no TSIPAR
     */
    private BigDecimal result;

    /**
     * Retorna o próximo número lógico disponível na tabela da base de dados.
     * @param pkColumn coluna da Primary Key
     * @param tableName tabela
     * @param jdbc conexão usada na consulta
     * @param containMax valor inicial (exclusivo) do bloco pesquisado
     * @param containMin último valor conhecido, usado quando o bloco está vazio
     * @return próximo valor livre
     * @throws Exception em caso de erro na consulta
     */
    private BigDecimal getNextValueAvailable(String pkColumn, String tableName, JdbcWrapper jdbc, BigDecimal containMax, BigDecimal containMin) throws Exception {
        //Atributos para Query
        if (this.sql == null) {
            // The statement is built only once per generateKey call and reused by the recursive
            // calls, with only FLOOR and CEILING changing; the table and column are fixed by the
            // first build.
            this.sql = new NativeSql(jdbc);
            this.sql.appendSql("SELECT ");
            this.sql.appendSql("DISTINCT("+pkColumn+")");
            this.sql.appendSql(" FROM ");
            this.sql.appendSql(tableName);
            this.sql.appendSql(" WHERE ");
            this.sql.appendSql(pkColumn);
            this.sql.appendSql(" > :FLOOR AND ");
            this.sql.appendSql(pkColumn);
            this.sql.appendSql(" <= :CEILING");
            this.sql.appendSql(" ORDER BY 1");
            this.sql.setReuseStatements(true);
        }
        this.sql.setNamedParameter("FLOOR", containMax);
        this.sql.setNamedParameter("CEILING", containMax.add(blockSize));

        //Recuperando dados
        ResultSet rs = null;
        BigDecimal pk = containMax;
        BigDecimal tempPk = null;
        BigDecimal intervalSizeCounter = null;
        try {
            rs = this.sql.executeQuery();
            intervalSizeCounter = BigDecimal.ZERO;
            if(rs.next()){
                do{
                    tempPk = rs.getBigDecimal(1);
                    // compareTo ignores scale, so values such as 5 and 5.0 still count as
                    // consecutive.
                    if(tempPk.compareTo(pk.add(BigDecimal.ONE)) == 0){
                        pk = tempPk;
                        intervalSizeCounter = intervalSizeCounter.add(BigDecimal.ONE);
                    }
                    else{
                        // The first gap ends the run. With floor 100 and rows 101, 102 and 104 the
                        // result is 103, and if the first row is not 101 then 101 is returned.
                        return pk.add(BigDecimal.ONE);
                    }
                }while(rs.next());
                //Bloco incompleto: o próximo valor vem logo após o último encontrado
                if(intervalSizeCounter.compareTo(blockSize) != 0){
                    return tempPk.add(BigDecimal.ONE);
                }
            }
            else{
                // The block is empty. On the first call containMin equals the stored last key, so
                // the result is that key plus one.
                return containMin.add(BigDecimal.ONE);
            }
        }
        finally {
            JdbcUtils.closeResultSet(rs);
        }
        // Every key in (containMax, containMax + blockSize] is taken, so the search moves on to
        // the next block and passes the last key found as the fallback. For example, with
        // blockSize 50 and 101..150 all used, the next call scans (150, 200] and returns 151 if
        // that block is empty.
        return getNextValueAvailable(pkColumn, tableName, jdbc, containMax.add(blockSize), pk);
    }

    /**
     * Método de geração da PK
     * @param event evento de geração de chave
     * @return chave gerada
     */
    @Override
    public Object generateKey(KeyGenerateEvent event) throws PersistenceException {
        BigDecimal result = null;
        JdbcWrapper jdbc = null;
        try {
            long startTime = System.currentTimeMillis();
            //Pegando a TABELA e seu campo PRINCIPAL
            EntityMetaData entityMetaData = event.getEntityDAO().getEntity();
            final String table = entityMetaData.getEntityObject(entityMetaData.getMainObject()).getTable();
            //Pegando qual a coluna responsável pela PK da TABELA
            Pair keyPair = keyColumn.get(table);
            String pkColumn = keyPair == null ? null : (String)keyPair.getFirst();
            if(pkColumn == null)
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01108", new Exception("A tabela " + table + " não é válida para esse KeyGen"));
            //Pegando o tamanho do bloco de preenchimento de chaves
            blockSize = (BigDecimal)keyColumn.get(table).getSecond();
            //Instanciando a conexão com a base
            final JdbcWrapper jdbc2 = EntityFacadeFactory.getCoreFacade().getJdbcWrapper();
            jdbc = EntityFacadeFactory.getCoreFacade().getJdbcWrapper();
            jdbc.openSession();
            //Construção da query para buscar os parâmetros para executar a logica
            NativeSql query = new NativeSql(jdbc);
            // NUMDEC wins over INTEIRO, and the write below stores NUMDEC, so a stored value takes
            // precedence from then on.
            query.appendSql("SELECT CASE WHEN NUMDEC IS NOT NULL THEN NUMDEC ELSE INTEIRO END AS VALOR FROM TSIPAR WHERE CHAVE = 'MAXKEY_"+table+"' AND CODUSU = 0");
            ResultSet rs = query.executeQuery();
            boolean existsParameter = false;
            BigDecimal last = null;
            if(rs.next()){
                existsParameter = true;
                this.existsParameter = existsParameter;
                last = rs.getBigDecimal(1);
            }
            else {
                // Without a MAXKEY_ parameter the scan starts from zero, so the first key is 1
                // when that range is free.
                last = BigDecimal.ZERO;
            }
            //Buscando qual é o próximo número disponível para as PKs
            result = getNextValueAvailable(pkColumn, table, jdbc, last, last);
            // Kept in a field because the anonymous transaction body reads it through the outer
            // instance.
            this.result = result;
            //Atualizando o parâmetro no TSIPAR
            JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
                @Override
                public Object run() throws Exception {
                    PreparedStatement pstm = null;
                    jdbc2.openSession();
                    if (IntegerSequenceKeyGen.this.existsParameter) {
                        pstm = jdbc2.getConnection().prepareStatement("UPDATE TSIPAR SET NUMDEC = ? WHERE CHAVE = 'MAXKEY_" + table + "'");
                    } else {
                        pstm = jdbc2.getConnection().prepareStatement("INSERT INTO TSIPAR(CHAVE, DESCRICAO, TIPO, CODUSU, NUMDEC) VALUES ('MAXKEY_" + table + "', 'Última chave para " + table + "', 'I', 0, ?)");
                    }
                    pstm.setBigDecimal(1, IntegerSequenceKeyGen.this.result);
                    pstm.executeUpdate();
                    jdbc2.closeSession();
                    return null;
                }
            });
            DatabaseStats.get().regKeyGenCall(table, System.currentTimeMillis() - startTime);
        } catch (Exception e) {
            PersistenceException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            // Clearing the cached statement makes the next call rebuild it for its own table and
            // connection.
            NativeSql.releaseResources(this.sql);
            this.sql = null;
        }
        return result;
    }
}
