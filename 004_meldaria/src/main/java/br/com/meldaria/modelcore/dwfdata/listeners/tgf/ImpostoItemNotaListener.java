/*
 * Validates and normalizes a note item's tax rows before insert, update and delete. When the
 * session property "validar.modificacao.nota.imposto.item" is set, validaModificacaoNota defaults
 * empty fields on insert. On insert and update it also checks the tax code against its incidence
 * and fills VLRCREDPR. In every case it then lets ComercialUtils.podeModificarNota decide whether
 * the owning note header may change. A second session property triggers the special INSS
 * calculation. Updates also raise a reduced PIS/COFINS base by the recalculated discount.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

public class ImpostoItemNotaListener extends PersistenceEventAdapter
{
	/**
	 * Session property key; when true, insert and update run processarCalculoInssEspecial on the
	 * row (insert without modified fields, update with them).
	 */
	public static final String VALIDACAO_CALCULO_INSS_ESPECIAL_ORIGEM_POPUP_TGFDIN = "validacao.calculo.inss.especial.origem.poup.tgfdin";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception
	{
		DynamicVO impostoItemVO = (DynamicVO) event.getVo();

		// The flags are (editando, inserindo): insert passes (false, true), update (true, false)
		// and delete (false, false), so delete only checks the note header.
		validaModificacaoNota(impostoItemVO, false, true);

		if(JapeSession.getPropertyAsBoolean(VALIDACAO_CALCULO_INSS_ESPECIAL_ORIGEM_POPUP_TGFDIN, false)){
			OutrosImpostosUtil.processarCalculoInssEspecial(impostoItemVO, null, "ImpostoItemNota");
		}

		// Runs after the INSS calculation, so IDALIQ is cleared on the final state of any row
		// marked DIGITADO.
		this.limparAliquotas(impostoItemVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception
	{
		DynamicVO impostoItemVO = (DynamicVO) event.getVo();

		validaModificacaoNota(impostoItemVO, true, false);

		if(JapeSession.getPropertyAsBoolean(VALIDACAO_CALCULO_INSS_ESPECIAL_ORIGEM_POPUP_TGFDIN, false)){
			ModifingFields modFields = event.getModifingFields();
			OutrosImpostosUtil.processarCalculoInssEspecial(impostoItemVO, modFields, "ImpostoItemNota");
		}
		this.limparAliquotas(impostoItemVO);


		// The old values supply the previous base used by validaDescontoBasePisCofins.
		DynamicVO impostoOldVO = (DynamicVO) event.getOldVO();
		this.validaDescontoBasePisCofins(impostoItemVO, impostoOldVO);
	}

	/***
	 * Após alteração da base de PIS e COFINS é necessário considerar o desconto referente
	 * @param impostoItemVO
	 * @param oldVO
	 * @throws Exception
	 */
	private void validaDescontoBasePisCofins(DynamicVO impostoItemVO, DynamicVO oldVO) throws Exception
	{
		boolean paramDistJDConf = MGECoreParameter.getParameterAsBoolean("com.dist.desconto.confirmacao.nota");
		// Applies to tax codes 6 and 7 (PIS and COFINS per the incidence messages) with CODINC 0
		// and a non-zero ALIQUOTADESON, and only while the desconto-confirmacao parameter is off.
		if(Arrays.asList(6,7).contains(impostoItemVO.asInt("CODIMP"))
				&& 0 == impostoItemVO.asInt("CODINC")
				&& !BigDecimalUtil.isNullOrZero(impostoItemVO.asBigDecimal("ALIQUOTADESON"))
				&& !paramDistJDConf
		)
		{
			ImpostosHelpper helpper = new ImpostosHelpper();

			BigDecimal nuNota = impostoItemVO.asBigDecimal("NUNOTA");
			BigDecimal sequencia = impostoItemVO.asBigDecimal("SEQUENCIA");
			BigDecimal base = impostoItemVO.asBigDecimal("BASE");
			BigDecimal oldBase = oldVO.asBigDecimal("BASE");
			// Example: old base 1000 and a recalculated amount of 50 give 1050; if the user
			// lowered BASE to 900, then 900 < 1000 and 1050 > 900, so BASE and BASERED become 1050
			// and, at ALIQUOTADESON 2, VALORDESON becomes 21.00.
			BigDecimal novaBase = oldBase.add(helpper.recalculaBasePisCofins(nuNota, sequencia));

			if(base.compareTo(oldBase) < 0 && novaBase.compareTo(base) > 0)
			{
				impostoItemVO.setProperty("BASE", novaBase);
				impostoItemVO.setProperty("BASERED", novaBase);
				impostoItemVO.setProperty("VALORDESON", BigDecimalUtil.getRounded(novaBase.multiply(impostoItemVO.asBigDecimal("ALIQUOTADESON")).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2));
			}
		}

	}

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception
	{
		DynamicVO impostoItemVO = (DynamicVO) event.getVo();

		validaModificacaoNota(impostoItemVO, false, false);
	}

	private void validaModificacaoNota(DynamicVO impostoItemVO, boolean editando, boolean inserindo) throws Exception
	{
		// Defaults to false, so without the session property the whole method, including the
		// header check, does nothing.
		boolean validarModificacaoDeNota = JapeSession.getPropertyAsBoolean("validar.modificacao.nota.imposto.item", Boolean.FALSE);		
		if (validarModificacaoDeNota)
		{			
			if (inserindo)
			{
				// Null numerics become zero on insert so the checks and the VLRCREDPR arithmetic
				// below never see null.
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

				// Empty flags default to "N" for RETEMFIN and "P" for PERCVLR.
				if (StringUtils.getEmptyAsNull(impostoItemVO.asString("RETEMFIN")) == null)
				{
					impostoItemVO.setProperty("RETEMFIN", "N");
				}
				if (StringUtils.getEmptyAsNull(impostoItemVO.asString("PERCVLR")) == null)
				{
					impostoItemVO.setProperty("PERCVLR", "P");
				}
			}
			if (inserindo || editando)
			{
				int imposto = impostoItemVO.asInt("CODIMP");
				BigDecimal codInc = impostoItemVO.asBigDecimal("CODINC");
				// A missing CODINC stays null and is rejected just below as an undefined
				// incidence.
				String incidencia = codInc == null ? null : codInc.toString();

				if (imposto == 0)
				{
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05199", new Exception("Defina o Imposto."));
				}
				if (StringUtils.getEmptyAsNull(incidencia) == null)
				{
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05200", new Exception("Defina a Incidência."));
				}
				String msg = "Incidência de %s não pode ser %s ou %s";

				// Matching is a substring test on "2-0", so incidence 2 or 0 matches; for example,
				// ICMS (code 1) with incidence 0 is refused.
				if ("2-0".indexOf(incidencia) > -1)
				{
					if (imposto == 1)
					{
						throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05203", new Exception(String.format(msg, "ICMS", "Geral", "Serviço")));
					}
					else if (imposto == 2)
					{
						throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05202", new Exception(String.format(msg, "ST", "Geral", "Serviço")));
					}
					else if (imposto == 3)
					{
						throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05201", new Exception(String.format(msg, "IPI", "Geral", "Serviço")));
					}
				}
				// Incidence 1 or 2 matches here and is refused for INSS, PIS, COFINS and IRF
				// (codes 5 to 8).
				if ("1-2".indexOf(incidencia) > -1)
				{
					if (imposto == 5)
					{
						throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05207", new Exception(String.format(msg, "INSS", "Produto", "Serviço")));
					}
					else if (imposto == 6)
					{
						throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05206", new Exception(String.format(msg, "PIS", "Produto", "Serviço")));
					}
					else if (imposto == 7)
					{
						throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05205", new Exception(String.format(msg, "COFINS", "Produto", "Serviço")));
					}
					else if (imposto == 8)
					{
						throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05204", new Exception(String.format(msg, "IRF", "Produto", "Serviço")));
					}
				}

				// Incidence 0 or 1 matches here and is refused for ISS (4) and CSSL (9); other tax
				// codes pass every check.
				if ("0-1".indexOf(incidencia) > -1)
				{
					if (imposto == 4)
					{
						throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05209", new Exception(String.format(msg, "ISS", "Geral", "Produto")));
					}
					else if (imposto == 9)
					{
						throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05208", new Exception(String.format(msg, "CSSL", "Geral", "Produto")));
					}
				}
				// Preenche o VLRCREDPR
				preencheVlrCredPr(impostoItemVO);
			}
			// The owning header is loaded by the row's NUNOTA on every flagged insert, update and
			// delete.
			DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", impostoItemVO.asBigDecimal("NUNOTA"));

			// Receives editando, so the header check distinguishes edits from inserts and deletes.
			ComercialUtils.podeModificarNota(cabVO, "CabecalhoNota", editando, true);

		}
	}

	private void limparAliquotas(DynamicVO impostoItemVO) throws Exception, PersistenceException {
		Boolean campoDigitadoPreenchido = impostoItemVO.asBoolean("DIGITADO");
		// A manually entered (DIGITADO) row loses its IDALIQ link, so it keeps the values as
		// typed.
		if(campoDigitadoPreenchido)
		{
			impostoItemVO.setProperty("IDALIQ",null);
		}
	}

	private void preencheVlrCredPr(DynamicVO impostoItemVO)
	{

		// Only rows with CODIMP 1 and CODINC 1 get VLRCREDPR; any other row keeps whatever it
		// carries.
		if (impostoItemVO.asBigDecimalOrZero("CODIMP").compareTo(BigDecimal.ONE) == 0 && 
				impostoItemVO.asBigDecimalOrZero("CODINC").compareTo(BigDecimal.ONE) == 0)
		{

			// The division keeps the product's scale with HALF_UP before rounding to two places;
			// for example, VALOR 200 and PERCREDPR 12.5 give 200 × 12.5 / 100 = 25.00.
			impostoItemVO.setProperty("VLRCREDPR", BigDecimalUtil.getRounded(impostoItemVO.asBigDecimalOrZero("VALOR").multiply(impostoItemVO.asBigDecimalOrZero("PERCREDPR")).divide(BigDecimal.valueOf(100), RoundingMode.HALF_UP), 2));
		}
	}

}
