/*
 * Validates item tax rows before insert, update and delete, but only when the session property
 * validar.modificacao.nota.imposto.item is true. All three callbacks share one routine, and its
 * two flags select the phase. Insert fills defaults and checks the tax against its incidence,
 * update repeats the incidence checks, and delete skips both. Every phase ends by asking
 * ComercialUtils whether the parent CabecalhoNota may be modified.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

public class ImpostoItemNotaListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO impostoItemVO = (DynamicVO) event.getVo();
		validaModificacaoNota(impostoItemVO, false, true);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO impostoItemVO = (DynamicVO) event.getVo();
		validaModificacaoNota(impostoItemVO, true, false);
	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO impostoItemVO = (DynamicVO) event.getVo();
		validaModificacaoNota(impostoItemVO, false, false);
	}

	private void validaModificacaoNota(DynamicVO impostoItemVO, boolean editando, boolean inserindo) throws Exception {
		// The property defaults to false, so unless it is set no row is changed or checked.
		boolean validarModificacaoDeNota = JapeSession.getPropertyAsBoolean("validar.modificacao.nota.imposto.item", Boolean.FALSE);
		if (validarModificacaoDeNota) {
			if (inserindo) {
				// Null numeric fields are stored as zero, and empty RETEMFIN and PERCVLR receive N
				// and P, so later checks see concrete values.
				impostoItemVO.setProperty("BASE", impostoItemVO.asBigDecimalOrZero("BASE"));
				impostoItemVO.setProperty("BASERED", impostoItemVO.asBigDecimalOrZero("BASERED"));
				impostoItemVO.setProperty("VLRREPRED", impostoItemVO.asBigDecimalOrZero("VLRREPRED"));
				impostoItemVO.setProperty("PAUTA", impostoItemVO.asBigDecimalOrZero("PAUTA"));
				impostoItemVO.setProperty("ALIQUOTA", impostoItemVO.asBigDecimalOrZero("ALIQUOTA"));
				impostoItemVO.setProperty("VALOR", impostoItemVO.asBigDecimalOrZero("VALOR"));
				impostoItemVO.setProperty("TIPO", impostoItemVO.asBigDecimalOrZero("TIPO"));
				impostoItemVO.setProperty("CST", impostoItemVO.asBigDecimalOrZero("CST"));
				impostoItemVO.setProperty("VLRCRED", impostoItemVO.asBigDecimalOrZero("VLRCRED"));
				impostoItemVO.setProperty("IVA", impostoItemVO.asBigDecimalOrZero("IVA"));
				if (StringUtils.getEmptyAsNull(impostoItemVO.asString("RETEMFIN")) == null) {
					impostoItemVO.setProperty("RETEMFIN", "N");
				}
				if (StringUtils.getEmptyAsNull(impostoItemVO.asString("PERCVLR")) == null) {
					impostoItemVO.setProperty("PERCVLR", "P");
				}
			}
			if (inserindo || editando) {
				int imposto = impostoItemVO.asInt("CODIMP");
				// CODINC is compared as the text of its BigDecimal. A null CODINC becomes null and
				// fails the check below.
				String incidencia = impostoItemVO.asBigDecimal("CODINC") == null ? null : impostoItemVO.asBigDecimal("CODINC").toString();
				if (imposto == 0) {
					throw new Exception("Defina o Imposto.");
				}
				if (StringUtils.getEmptyAsNull(incidencia) == null) {
					throw new Exception("Defina a Incidência.");
				}
				final String msg = "Incidência de %s não pode ser %s ou %s";
				// Each rule is a substring test on a pair string, so CODINC 2 matches both 2-0 and
				// 1-2. With CODIMP 1 it fails here as ICMS; with CODIMP 5 it passes here and fails
				// in the next block as INSS.
				if ("2-0".indexOf(incidencia) > -1) {
					if (imposto == 1) {
						throw new Exception(String.format(msg, "ICMS", "Geral", "Serviço"));
					} else if (imposto == 2) {
						throw new Exception(String.format(msg, "ST", "Geral", "Serviço"));
					} else if (imposto == 3) {
						throw new Exception(String.format(msg, "IPI", "Geral", "Serviço"));
					}
				}
				if ("1-2".indexOf(incidencia) > -1) {
					if (imposto == 5) {
						throw new Exception(String.format(msg, "INSS", "Produto", "Serviço"));
					} else if (imposto == 6) {
						throw new Exception(String.format(msg, "PIS", "Produto", "Serviço"));
					} else if (imposto == 7) {
						throw new Exception(String.format(msg, "COFINS", "Produto", "Serviço"));
					} else if (imposto == 8) {
						throw new Exception(String.format(msg, "IRF", "Produto", "Serviço"));
					}
				}
				// ISS (4) and CSSL (9) are rejected for incidence 0 or 1.
				if ("0-1".indexOf(incidencia) > -1) {
					if (imposto == 4) {
						throw new Exception(String.format(msg, "ISS", "Geral", "Produto"));
					} else if (imposto == 9) {
						throw new Exception(String.format(msg, "CSSL", "Geral", "Produto"));
					}
				}
			}
			// The parent header is loaded by the item's NUNOTA. editando is passed through, so
			// both insert and delete reach podeModificarNota with false.
			DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", impostoItemVO.asBigDecimal("NUNOTA"));
			ComercialUtils.podeModificarNota(cabVO, "CabecalhoNota", editando, true);
		}
	}

}
