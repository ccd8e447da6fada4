/*
 * Builds a formula evaluator whose "FUNCIONARIO" type is defined by SQL text read from the
 * TFPCMV.sql resource, using the JDBC wrapper of the DWF entity facade. The Variaveis class is a
 * plain holder of public code, date and MANUAL fields with no behaviour of its own.
 */
package br.com.meldaria.modelcore.mgeben.model;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.construtor.expressoes.ConstrutorExpressoesHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class AvaliadorFolhaBeneficioHelper {

    /**
     * Each call creates a new evaluator and reloads the SQL, so nothing is cached between calls.
     */
    public static AvaliadorFormula inicializaContexto() throws Exception {
        AvaliadorFormula avaliador = new AvaliadorFormula();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        JdbcWrapper jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
        // Only the SQL text buffer of the loaded query is used; it is registered as text, not
        // executed here.
        StringBuffer sqlTFPFBE = loadTFPCMV(jdbcWrapper).getSqlBuf();
        ConstrutorExpressoesHelper.registryTypeSql(avaliador, "FUNCIONARIO", sqlTFPFBE.toString());
        return avaliador;
    }
    
    public static NativeSql loadTFPCMV(JdbcWrapper jdbcWrapper) throws Exception {
    	NativeSql nsql = new NativeSql(jdbcWrapper);
		// The resource name is resolved relative to this class, so TFPCMV.sql must sit in the same
		// package on the classpath.
		nsql.loadSql(AvaliadorFolhaBeneficioHelper.class, "TFPCMV.sql");
		return nsql;
    }
    
    public static class Variaveis {
    	
    	public BigDecimal CODCMV;
    	public BigDecimal CODEMP;
    	public BigDecimal CODFUNC;
    	public BigDecimal CODCBE;
    	public BigDecimal SEQUENCIA;
    	public BigDecimal CODEVENTO;
    	public Timestamp REFERENCIA;
    	public BigDecimal CODSIND;
    	public Timestamp DTNASCFUN;
    	public BigDecimal CODCARGO;
    	public BigDecimal CODBEN;
    	public Timestamp DTNASCDEP;
    	public String MANUAL;
    }
}
