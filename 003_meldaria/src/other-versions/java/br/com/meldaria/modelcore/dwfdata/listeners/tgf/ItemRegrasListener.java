/*
 * Fills derived fields on each inserted row. SEQUENCIA comes first, from the highest existing
 * value for the same CODREGRA. The ends of the principal and secondary ranges, CODINSTPRINCFIN and
 * CODINSTSECFIN, follow. Those ends depend on the grau, analitico and mascara JapeSession
 * properties set by whoever starts the save. setSequencia uses the event's JdbcWrapper, so its
 * query runs on the same connection as the insert.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ItemRegrasListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
	DynamicVO itemRegrasVO = (DynamicVO) event.getVo();
	setSequencia(itemRegrasVO, event.getJdbcWrapper());
	setCodInstPrincFin(itemRegrasVO);
	setCodInstSecFin(itemRegrasVO);
    }

    private void setSequencia(DynamicVO itemRegrasVO, JdbcWrapper jdbc) throws Exception {
	NativeSql nativeSql = null;
	try {
	    nativeSql = new NativeSql(jdbc);
	    // MAX over no rows yields a single row holding NULL, so the first item of a rule gets 1.
	    // Otherwise it gets the next number; for example, a highest SEQUENCIA of 4 gives 5.
	    nativeSql.appendSql("SELECT MAX(SEQUENCIA) AS ULTIMO ");
	    nativeSql.appendSql("FROM TGFITR ");
	    nativeSql.appendSql("WHERE ");
	    nativeSql.appendSql("CODREGRA = :CODREGRA ");
	    nativeSql.setNamedParameter("CODREGRA", itemRegrasVO.asBigDecimal("CODREGRA"));
	    ResultSet rset = nativeSql.executeQuery();

	    if (rset.next()) {
		itemRegrasVO.setProperty((String) "SEQUENCIA",rset.getBigDecimal("ULTIMO") == null ? BigDecimal.ONE
			: rset.getBigDecimal("ULTIMO").add(BigDecimal.ONE));
	    }
	} finally {
	    // Runs in finally, so the query's resources are released even when it throws.
	    NativeSql.releaseResources(nativeSql);
	}
    }

    private void setCodInstPrincFin(DynamicVO itemRegrasVO) throws Exception {
	int grau = 0;
	String analitico = "N";
	String mascara = null;
        boolean ehDuplicacao = JapeSession.getPropertyAsBoolean("central.certificacao.duplicando.itemregra", false);
        
	if (JapeSession.getProperty("grau.entidade") != null) {
	    // The property is parsed as a decimal integer; a non-numeric value throws
	    // NumberFormatException, which propagates out of beforeInsert.
	    grau = Integer.valueOf((String)JapeSession.getProperty("grau.entidade"));
	}
	if (JapeSession.getProperty("analitico.entidade") != null) {
	    analitico = (String)JapeSession.getProperty("analitico.entidade");
	}
	if (JapeSession.getProperty("mascara.entidade") != null) {
	    mascara = (String)JapeSession.getProperty("mascara.entidade");
	}
	
	// This branch runs when a mask parameter is named, analitico is "N" and grau is above 0. The
	// end is then CODINSTPRINC plus the offset computed from that mask and grau; for example,
	// CODINSTPRINC 100 with an offset of 99 gives 199. Otherwise CODINSTPRINC is copied only when
	// CODINSTPRINCFIN is 0 or the row is being duplicated, so a non-zero end set by the caller is
	// kept.
	if(StringUtils.getEmptyAsNull(mascara) != null && analitico.equals("N") && grau > 0){
	    int maiorGrauPrincipal = BuilderHierarqUtil.maiorMascaraPossivelGrau((String)MGECoreParameter.getParameter(mascara, 0), grau);
		int codInstPrincFim = itemRegrasVO.asInt("CODINSTPRINC") + maiorGrauPrincipal;
		itemRegrasVO.setProperty("CODINSTPRINCFIN", BigDecimal.valueOf(codInstPrincFim));
	} else if (itemRegrasVO.asInt("CODINSTPRINCFIN") == 0 || ehDuplicacao){
		itemRegrasVO.setProperty("CODINSTPRINCFIN", itemRegrasVO.getProperty("CODINSTPRINC"));
	}
	
    }
    
    private void setCodInstSecFin(DynamicVO itemRegrasVO) throws Exception {
	int grau = 0;
	String analitico = "N";
	String mascara = null;
	
	if (JapeSession.getProperty("grau.entidade.secundaria") != null) {
	    grau = Integer.valueOf((String)JapeSession.getProperty("grau.entidade.secundaria"));
	}
	if (JapeSession.getProperty("analitico.entidade.secundaria") != null) {
	    analitico = (String)JapeSession.getProperty("analitico.entidade.secundaria");
	}
	if (JapeSession.getProperty("mascara.entidade.secundaria") != null) {
	    mascara = (String)JapeSession.getProperty("mascara.entidade.secundaria");
	}
	
	// Follows the same rule as the principal range, but starts from CODINSTSECINI and has no
	// duplication override.
	if(StringUtils.getEmptyAsNull(mascara) != null && analitico.equals("N") && grau > 0){
	    int maiorGrauPrincipal = BuilderHierarqUtil.maiorMascaraPossivelGrau((String)MGECoreParameter.getParameter(mascara, 0), grau);
		int codInstSecFim = itemRegrasVO.asInt("CODINSTSECINI") + maiorGrauPrincipal;
		itemRegrasVO.setProperty("CODINSTSECFIN", BigDecimal.valueOf(codInstSecFim));
	} else if (itemRegrasVO.asInt("CODINSTSECFIN") == 0){
		itemRegrasVO.setProperty("CODINSTSECFIN", itemRegrasVO.getProperty("CODINSTSECINI"));
	}
    }
}
