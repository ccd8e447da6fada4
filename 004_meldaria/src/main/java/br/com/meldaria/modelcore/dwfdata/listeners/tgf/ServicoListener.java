/*
 * Guards service records, the product entries whose USOPROD is S, before insert and update.
 * Inserts are forced to USOPROD S, and updates are refused for the record whose old CODPROD is 0
 * and for any change of USOPROD away from S. Both paths validate the Simples Nacional share type
 * (on update only when TIPOSN changes) and reject an income nature whose validity has ended.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.SimplesNacionalUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

import javax.naming.OperationNotSupportedException;

public class ServicoListener extends PersistenceEventAdapter
{
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception
	{
		DynamicVO servicoVO = (DynamicVO) event.getVo();

		servicoVO.setProperty("USOPROD", "S"); // somente serviços

		SimplesNacionalUtils.validarTipoPartilhaAnexo(servicoVO.asBigDecimalOrZero("TIPOSN"));

		validarDataFimNaturezaRendimento(servicoVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception
	{
		DynamicVO servicoVO = (DynamicVO) event.getVo();
		ModifingFields modFields = event.getModifingFields();

		// Checks the stored key, so service 0 is blocked even if the edit tries to change its
		// code.
		if (BigDecimal.ZERO.equals(modFields.getOldValue("CODPROD")))
		{
			throw (OperationNotSupportedException) SKError.registry(TSLevel.ERROR, "CORE_E04057", new OperationNotSupportedException("Não é permitido fazer alterações no Serviço 0."));
		}

		validarDataFimNaturezaRendimento(servicoVO);

		if (modFields.isModifing("USOPROD") && !"S".equals(servicoVO.getProperty("USOPROD")))
		{
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04058", new IllegalArgumentException("Apenas serviços são permitidos nesta entidade!"));
		}

		if (modFields.isModifing("TIPOSN"))
		{
			SimplesNacionalUtils.validarTipoPartilhaAnexo(servicoVO.asBigDecimalOrZero("TIPOSN"));
		}
	}

	/**
	 * Fails when CODNATREND points to an income nature whose DTFIMVAL is before today, comparing
	 * dates only; a missing code, a failed lookup or an absent end date all pass.
	 */
	private void validarDataFimNaturezaRendimento(final DynamicVO produtoVO) throws Exception
	{
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO natRendVO = null;
		try
		{
			natRendVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CadastroNaturezaRendimentos", produtoVO.asBigDecimal("CODNATREND"));
		}
		catch (Exception e)
		{}
		// An end date of yesterday gives a positive comparison and rejects the record, while an
		// end date of today gives zero and passes.
		if ((natRendVO != null) && (natRendVO.asTimestamp("DTFIMVAL") != null)
				&& TimeUtils.compareOnlyDates(TimeUtils.getNow(), natRendVO.asTimestamp("DTFIMVAL") == null ? TimeUtils.getNow() : natRendVO.asTimestamp("DTFIMVAL")) > 0)
		{
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06791", new Exception("A Natureza de Rendimento \"" + produtoVO.asBigDecimal("CODNATREND") + "\" fora da validade."));
		}
	}

}
