/*
 * Rejects an update to a note header when its recorded down payment is below the minimum set by
 * its negotiation type, provided its operation type affects finance. The check is skipped entirely
 * while a complement note is being confirmed.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class Entrada extends RegraAdapter {

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
		
		if(confirmando && ehNotaComplemento)
			return;
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
		EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
		// The new VO is populated through the CabecalhoNota DAO before its TipoNegociacao and
		// TipoOperacao references are read.
		dao.populateDeattachedValueObject(cabVO, null, true);
		DynamicVO tipoNegociacaoVO = (DynamicVO) cabVO.asDymamicVO("TipoNegociacao");
		DynamicVO tipoOperacaoVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
		double vlrEntrada = 0d;

		if ((tipoNegociacaoVO.asDouble("PERCMINENTRADA") > 0d) && (tipoOperacaoVO.asInt("ATUALFIN") != 0)) {
			
			// The minimum is the note value less interest, times the percentage, rounded to two
			// places. VLRNOTA 1000, VLRJURO 100 and PERCMINENTRADA 10 give 90.00, so a stored
			// entry of 89.99 fails.
			vlrEntrada = BigDecimalUtil.getRoundedDouble((cabVO.asDouble("VLRNOTA") - cabVO.asDouble("VLRJURO")) * tipoNegociacaoVO.asDouble("PERCMINENTRADA") / 100d,2);
			if (ComercialUtils.getValorEntrada(cabVO.asBigDecimal("NUNOTA")).doubleValue() < vlrEntrada) {
				DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(new Locale("pt", "BR"));
				// The localized pt-BR pattern uses a dot for grouping and a comma for decimals, so
				// 1234.5 appears as 1.234,50 in the message.
				df.applyLocalizedPattern("###.##0,00");
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01337", new IllegalArgumentException("Valor da Entrada deve ser no mínimo " + df.format(vlrEntrada) + "!"));
			}
		}
	}


}
