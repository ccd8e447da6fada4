/*
 * Checks on insert and update that a quotation item's unit of measure fits its product. On insert
 * it also fills the minimum number of responses from the parameter mge.cotacao.minimo.respostas
 * when none was given.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class ItemCotacaoListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validaVolume(vo);
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Only a null RESPMINCOT is defaulted; a value set by the caller, zero included, is kept.
		if(vo.getProperty("RESPMINCOT") == null) {
			vo.setProperty("RESPMINCOT", (BigDecimal) MGECoreParameter.getParameter("mge.cotacao.minimo.respostas"));
		}
		validaVolume(vo);
	}

	/**
	 * Skips the check when CODVOL, CODPROD or the Produto reference is null, and passes a unit
	 * equal to the product's own CODVOL. Otherwise TGFVOA must list the pair: a product based on
	 * UN saved with CX fails unless CX is registered for it.
	 */
	public static void validaVolume(DynamicVO vo) throws Exception {
		String codVol = vo.asString("CODVOL");
		BigDecimal codProd = vo.asBigDecimal("CODPROD");
		if (codVol != null && codProd != null) {
			DynamicVO prodVO = vo.asDymamicVO("Produto");
			if (prodVO != null && !codVol.equals(prodVO.asString("CODVOL"))) {
				if (NativeSql.getBigDecimal("COUNT(1)", "TGFVOA", "CODPROD=? AND CODVOL=?", new Object[] { codProd, codVol }).intValue() == 0) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E01868", new java.lang.Exception("O volume " + '\"' + codVol + '\"' + " não existe para o produto " + '\"' + codProd + " - " + prodVO.asString("DESCRPROD") + '\"' + "." ));
				}
			}
		}
	}
}
