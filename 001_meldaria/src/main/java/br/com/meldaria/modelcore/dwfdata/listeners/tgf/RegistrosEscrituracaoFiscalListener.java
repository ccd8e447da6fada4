/*
 * Checks fiscal bookkeeping register rows on both insert and update through one validation. The
 * register code must start with its block letter. For blocks C and D of type zero, generating the
 * register also requires generating entries, exits or both.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

/**
 * Classe ADP para validar se registro EFR está alimentado corretamente.
 */

public class RegistrosEscrituracaoFiscalListener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		this.validateEFR(vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		this.validateEFR(vo);

	}

	private void validateEFR(DynamicVO efrVO) throws Exception {
		// This is a plain prefix test: BLOCO C accepts REGISTRO C100 but rejects D100.
		if (!efrVO.asString("REGISTRO").startsWith(efrVO.asString("BLOCO"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03586", new Exception("Registro deve iniciar com a mesma letra do Bloco."));
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// The block row is fetched by (CODEMP, BLOCO, TIPO); its BLOCO, not the register's,
		// decides the C/D case below.
		DynamicVO efbVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("BlocosEscrituracaoFiscal",
				new Object[] { efrVO.asBigDecimal("CODEMP"), efrVO.asString("BLOCO"), efrVO.asBigDecimal("TIPO") });

		// TIPO null counts as zero here through asBigDecimalOrZero. E.g. GERARREGISTRO S, TIPO 0,
		// block C, and neither generate flag set to S throws CORE_E03587.
		if ("S".equals(efrVO.asString("GERARREGISTRO")) &&
				(BigDecimal.ZERO.compareTo(efrVO.asBigDecimalOrZero("TIPO")) == 0) &&
				("C".equals(efbVO.asString("BLOCO")) || "D".equals(efbVO.asString("BLOCO"))) &&
				!"S".equals(efrVO.asString("GERARENTRADA")) &&
				!"S".equals(efrVO.asString("GERARSAIDA"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03587", new Exception("Se 'Gerar Registro' está marcado, marque também 'Gerar Entrada' e/ou 'Gerar Saída'."));
		}
	}
}
