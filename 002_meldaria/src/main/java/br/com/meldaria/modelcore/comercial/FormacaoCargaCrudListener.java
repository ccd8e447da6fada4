/*
 * Enriches load-formation note headers. For each record it looks up the partner's route
 * description and the freight calculation type of the note's load order. Both are cached per key,
 * so each distinct partner, and each company and order pair, is queried once per result set. The
 * route text goes onto the nested Parceiro VO. The freight type is set as TIPCALCFRETEOC only when
 * the listener was built for the load-formation resource. beforeLoadRecord reuses afterResult for
 * a single record that lacks that field.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.OrdemCargaUtils;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FormacaoCargaCrudListener extends CRUDServiceListenerAdapter {
	
	/**
	 * True only when the constructor saw the load-formation resource id. It gates both declaring
	 * the extra column and filling it.
	 */
	private boolean insertStandAloneColumns = false;
	
	public FormacaoCargaCrudListener() {
		ServiceContext ctx = ServiceContext.getCurrent();
		// With no current service context, or with another resource id, the listener leaves
		// standAloneColumns unchanged and never fills TIPCALCFRETEOC.
		if (ctx != null){		
			String resourceID = ctx.getResourceId();
			if ("br.com.meldaria.mgecom.cad.formacaocarga".equals(resourceID)) {
				standAloneColumns = new ArrayList<String>();				
				standAloneColumns.add("TIPCALCFRETEOC");
				insertStandAloneColumns = true;
			}
		}		
	}	
	
	@Override
	public void beforeLoadRecord(DynamicVO cabecalhoNotaVO) throws Exception{	
		// Records that already carry TIPCALCFRETEOC are left as they are.
		if (insertStandAloneColumns && !cabecalhoNotaVO.containsProperty("TIPCALCFRETEOC")){
			
			// Wrapping the single VO in a list lets the batch logic in afterResult serve one
			// record.
			Collection<DynamicVO> collection = new ArrayList<DynamicVO>();
			collection.add(cabecalhoNotaVO);
			
			afterResult(collection);
		}		
	}
	
	@Override
	public void afterResult(Collection result)  throws Exception  {
		JdbcWrapper jdbc = null;
		NativeSql queRota = null;
		NativeSql queTipCalcFrete = null;
		
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
	
			Map<BigDecimal,String> rotaPorParceiro = new HashMap<BigDecimal, String>();
			Map<String,BigDecimal> tipCalcFretePorOC = new HashMap<String, BigDecimal>();
			
			queRota = new NativeSql(jdbc); 
			queRota.setReuseStatements(true);
			queRota.appendSql("SELECT R.DESCRROTA FROM TGFROT R");
			queRota.appendSql(" WHERE R.CODROTA IN(SELECT RTP.CODROTA FROM TGFRTP RTP WHERE RTP.CODPARC = :CODPARC) ");
			// Only the first matching row is read, so a partner linked to several routes gets
			// whichever route the database returns first.
			queRota.setMaxRows(1);
			
			queTipCalcFrete = new NativeSql(jdbc);
			queTipCalcFrete.setReuseStatements(true);
			queTipCalcFrete.appendSql("SELECT TIPCALCFRETE FROM TGFORD WHERE CODEMP = :CODEMP AND ORDEMCARGA = :ORDEMCARGA");
					 
			for (Iterator<DynamicVO> it = result.iterator(); it.hasNext();) {			
				DynamicVO vo = it.next();
				vo.setAceptTransientProperties(true);
				
				BigDecimal codParc = vo.asBigDecimalOrZero("CODPARC");
				String descrRota = null;
				// A missing route is cached as null too, so a partner without a route is not
				// queried again.
				if (rotaPorParceiro.containsKey(codParc)){
					descrRota = rotaPorParceiro.get(codParc);
				} else {		
					queRota.setNamedParameter("CODPARC", codParc);				
					ResultSet rs = null;
					try {
						rs = queRota.executeQuery();
						if (rs.next()) {
							descrRota = rs.getString("DESCRROTA");
						}
						rotaPorParceiro.put(codParc, descrRota);
					} finally {
						JdbcUtils.closeResultSet(rs);
					}
				}				
				
				// A null or blank description leaves the partner VO untouched.
				if (StringUtils.getEmptyAsNull(descrRota) != null) {
					DynamicVO parceiroVO = vo.asDymamicVO("Parceiro");
					parceiroVO.setProperty("DESCRROTA", descrRota);
				}
				
				// The company used for the load-order lookup comes from
				// OrdemCargaUtils.getEmpresaOC rather than directly from the note's CODEMP.
				BigDecimal codEmp = OrdemCargaUtils.getEmpresaOC(vo.asBigDecimalOrZero("CODEMP"), dwfFacade);
				BigDecimal ordemCarga = vo.asBigDecimalOrZero("ORDEMCARGA");
				// For example, company 1 with order 25 gives the cache key "1:25".
				String chaveOC = codEmp + ":" + ordemCarga;
				BigDecimal tipCalcFrete = null;
				if (tipCalcFretePorOC.containsKey(chaveOC)){
					tipCalcFrete = tipCalcFretePorOC.get(chaveOC);
				} else {				
					queTipCalcFrete.setNamedParameter("CODEMP", codEmp);
					queTipCalcFrete.setNamedParameter("ORDEMCARGA", ordemCarga);					
					ResultSet rs = null;
					try {
						rs = queTipCalcFrete.executeQuery();
						if (rs.next()) {							
							tipCalcFrete = rs.getBigDecimal("TIPCALCFRETE");
						}
						// A missing freight type is cached as zero through
						// BigDecimalUtil.getValueOrZero.
						tipCalcFretePorOC.put(chaveOC, BigDecimalUtil.getValueOrZero(tipCalcFrete));
					} finally {
						JdbcUtils.closeResultSet(rs);
					}
				}				
				
				if (insertStandAloneColumns){
					vo.setProperty("TIPCALCFRETEOC", tipCalcFrete);
				}
				
				vo = OrdemCargaUtils.calculaAtributosItensNota(vo);					
			}
		} finally {
			// Both statements are released before the session closes. This happens in finally, so
			// a failed query still frees them.
			NativeSql.releaseResources(queRota);
			NativeSql.releaseResources(queTipCalcFrete);
			JdbcWrapper.closeSession(jdbc);			
		}
	}
}
