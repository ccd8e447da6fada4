/*
 * Validates seller commission rows through one check shared by insert and update. The seller named
 * by CODVEND must be active and accept CM commission. PERCCOM must lie within 0 to 100. The DTINI
 * to DTFIM span may not exceed os.cm.periodo.max months when that parameter is positive. Outside
 * billing, the logged user and change time are stamped on the row.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class VendedorProdutoContratoListener extends PersistenceEventAdapter {
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		beforeSave(vo);
	}
	
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		beforeSave(vo);
	}

	private void beforeSave(DynamicVO vo) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		DynamicVO vendedorVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor", vo.asBigDecimal("CODVEND"));
		
		// Both flags must be exactly S; any other value, including null, ends in the CORE_E02132
		// error.
		if ("S".equals(vendedorVO.asString("ATIVO")) && "S".equals(vendedorVO.asString("COMCM"))) {
			// Both bounds are inclusive: 0 and 100 pass, while 100.5 fails.
			if ((vo.asBigDecimal("PERCCOM").doubleValue() < 0.0D) || (vo.asBigDecimal("PERCCOM").doubleValue() > 100.0D))
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02133", new MGEModelException("O percentual de comissão deve estar entre 0 e 100."));
			
			BigDecimal periodoMax = (BigDecimal) MGECoreParameter.getParameter("os.cm.periodo.max");
			// A parameter of 0 or less disables the limit. With 12, a month difference of 12
			// passes and 13 fails.
			if ((periodoMax.intValue() > 0) && (TimeUtils.getDifferenceInMonths(vo.asTimestamp("DTINI"), vo.asTimestamp("DTFIM")) > periodoMax.intValue())) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02134", 
						new MGEModelException(String.format("O período não pode ser superior a %d meses.", new Object[] { periodoMax.intValue() })));
			}
			
			// While the cm.faturando session flag is set, CODUSU and DHALTER keep the values
			// already on the row.
			boolean isFaturando = JapeSession.getPropertyAsBoolean("cm.faturando", Boolean.FALSE);
			if (!isFaturando) {
				vo.setProperty("CODUSU", JapeSessionContext.getRequiredProperty("usuario_logado"));
				vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
			}
		} else {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E02132", new MGEModelException("O Vendedor deve estar ativo e aceitar comissão em CM."));
		}
	}
}
