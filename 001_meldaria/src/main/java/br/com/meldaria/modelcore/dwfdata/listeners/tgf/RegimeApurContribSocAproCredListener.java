/*
 * Validates a contribution-regime record on insert and update. The end date may not precede the
 * start date, and a non-zero INDREGCUM is allowed only with CODINCTRIB 2.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class RegimeApurContribSocAproCredListener extends PersistenceEventAdapter 
{
	/**
	 * The CODINCTRIB value required whenever INDREGCUM is non-zero.
	 */
	private static final Integer INCIDENCIA_EXCLUSIVA_REGIME_CUMULATIVO = 2;
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO regimeApurVO = (DynamicVO) event.getVo();
		
		validaRegimeApuracao(regimeApurVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO regimeApurVO = (DynamicVO) event.getVo();
		
		validaRegimeApuracao(regimeApurVO);
	}
	
	private void validaRegimeApuracao(DynamicVO regimeApurVO) throws Exception
	{		
		// A null end date skips this check, and equal dates pass; an end date one day before the
		// start fails.
		if( regimeApurVO.asTimestamp("DTFIMREGIME")!=null && 
			regimeApurVO.asTimestamp("DTFIMREGIME").compareTo(regimeApurVO.asTimestamp("DTINIREGIME"))<0) 
		{
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00383", new Exception("Dt.Final Regime deve ser maior que a Dt.Inicial."));
		}
		
		// A null or 0 INDREGCUM passes. Any other value, such as 1, fails unless CODINCTRIB is 2.
		if(regimeApurVO.asBigDecimalOrZero("INDREGCUM").compareTo(BigDecimal.ZERO)!=0 && regimeApurVO.asInt("CODINCTRIB") != INCIDENCIA_EXCLUSIVA_REGIME_CUMULATIVO)
		{
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00384", new Exception("'Lucro Presumido/Critério Apuração' só é permitido se o campo 'Incidência tributária'  estiver igual a 'Incidência exclusivamente no regime cumulativo'"));
		}
	}
	
}
