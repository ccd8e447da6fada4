/*
 * Enforces each product's AGRUPMIN on note items at two moments, depending on the session property
 * CabecalhoNota.confirmando.nota. Outside confirmation, an item update is checked at once and
 * fails if its header status is "L"; otherwise a QTDNEG change discards the item's stored request.
 * During confirmation, a header update re-reads every stored item and builds one approval request
 * per offending item. Both paths need com.usa.liberacao.limite on and VALIDAAGRUPMIN = "L" on the
 * operation type.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;

public class LiberacaoAgrupamentoMinimo extends RegraAdapter
{
	/**
	 * Dispatches on the entity name of the pre-persist state; updates of any entity other than
	 * CabecalhoNota or ItemNota are ignored.
	 */
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception
	{
		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();

		if ("CabecalhoNota".equals(entityName))
			validarLiberacao(ctx);
		else if ("ItemNota".equals(entityName))
			limparValidarLiberacao(ctx);
	}

	/**
	 * Item path, skipped while the note is being confirmed because the header path covers that
	 * case.
	 */
	private void limparValidarLiberacao(ContextoRegra ctx) throws Exception
	{
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean usaLiberacaoLimite = (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");
		
		if (usaLiberacaoLimite && !confirmando) //Ja vêm validado na confirmacao quando nota confirmada
		{
			DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();
			// The header and its operation type are reached through the item VO's relations, not
			// through a separate query.
			DynamicVO cabVO = (DynamicVO) itemVO.asDymamicVO("CabecalhoNota");
			DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
			
			if ("L".equals(topVO.asString("VALIDAAGRUPMIN")))
			{
				// With header status "L", a bad quantity aborts the item save through an exception
				// rather than a pending request.
				if ("L".equals(cabVO.asString("STATUSNOTA")))
					validarAgrupamentoMinimo(itemVO);
				else
				{
					ModifingFields mf = ctx.getPrePersistEntityState().getModifingFields();
					
					// Only a QTDNEG change removes the item's stored code-78 request, keyed by
					// NUNOTA, TGFITE and SEQUENCIA, so the confirmation path can build a fresh one
					// from the new quantity.
					if (mf.isModifing("QTDNEG"))
						LiberacaoAlcadaHelper.apagaSolicitacoEvento(78, itemVO.asBigDecimal("NUNOTA"), "TGFITE", itemVO.asBigDecimal("SEQUENCIA"));
				}
			}
		}
	}

	/**
	 * Header path, run only during confirmation; headers already in status "L" are left alone.
	 */
	private void validarLiberacao(ContextoRegra ctx) throws Exception
	{
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean usaLiberacaoLimite = (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");
		
		if (usaLiberacaoLimite && confirmando) //Ja vem validado na edicao quando nota aberta
		{
			DynamicVO itemVO;
			DynamicVO prodVO;
			DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO dao = dwfFacade.getDAOInstance("CabecalhoNota");
			
			// The header VO is completed through the CabecalhoNota DAO before its TipoOperacao
			// relation is read.
			dao.populateDeattachedValueObject(cabVO, null, true);
		
			DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");

			if (!"L".equals(cabVO.asString("STATUSNOTA")) && "L".equals(topVO.asString("VALIDAAGRUPMIN"))) 
			{
				// Items come from the database, so this reflects what is already stored for the
				// note.
				Collection<DynamicVO> itens = getItens(cabVO.asBigDecimal("NUNOTA"));
				
				for (DynamicVO iteVO : itens) 
				{
					itemVO = iteVO;
					prodVO = (DynamicVO) itemVO.asDymamicVO("Produto");

					double agrupMin = prodVO.asDouble("AGRUPMIN");
		
					if (!ComercialUtils.agrupamentoMinimoValido(agrupMin, itemVO.asDouble("QTDNEG")))
					{
						StringBuffer msg = new StringBuffer("Produto ").append(prodVO.asBigDecimal("CODPROD")).append(" - ").append(prodVO.asString("DESCRPROD"));
			
						// agrupMin is a double, so an AGRUPMIN of 12 prints as "12.0" while the
						// quantity prints as a BigDecimal, or zero when null.
						msg.append(" deve ser negociado em múltiplos de ").append(agrupMin).append(".");
						msg.append(" Quantidade negociada ").append(itemVO.asBigDecimalOrZero("QTDNEG")).append(".");
			
						// Keying by item SEQUENCIA gives every offending item its own code-78
						// request on TGFITE; limit 0, total 1 and current 1 are fixed values.
						LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFITE", 78, itemVO.asBigDecimal("SEQUENCIA"));
			
						liberacao.setDescricao(msg.toString());
						liberacao.setVlrLimite(BigDecimal.ZERO);
						liberacao.setVlrTotal(BigDecimal.ONE);
						liberacao.setVlrAtual(BigDecimal.ONE);
						liberacao.setLiberador(BigDecimal.ZERO);
						liberacao.setSolicitante(ctx.getBarramentoRegra().getAuthInfo().getUserID());
						liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
						LiberacaoAlcadaHelper.processarLiberacao(liberacao);
			
						// Only pending requests reach the rule bus, and the same message is added
						// once per pending item.
						if (liberacao.isPendente())
						{
							ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
							ctx.getBarramentoRegra().addMensagem("Liberação de agrupamento mínimo pendente para confirmação.");
						}
					}
				}
			}
		}
	}

	/**
	 * Returns every TGFITE row of the note with SEQUENCIA > 0 as ItemNota VOs; the finally block
	 * releases the query and closes the session even when the query fails.
	 */
	private Collection<DynamicVO> getItens(BigDecimal nuNota) throws Exception
	{
		JdbcWrapper jdbc = null;
		NativeSql queItens = null;
		
		try 
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			queItens = new NativeSql(jdbc);
			queItens.appendSql("SELECT * FROM TGFITE WHERE NUNOTA = :NUNOTA AND SEQUENCIA > 0");
			queItens.setNamedParameter("NUNOTA",nuNota);
			
			return (Collection<DynamicVO>) queItens.asVOCollection("ItemNota");
		} 
		finally 
		{
			NativeSql.releaseResources(queItens);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Raises an IllegalArgumentException registered under CORE_E01987 with the same text the
	 * header path puts in its request.
	 */
	private void validarAgrupamentoMinimo(DynamicVO itemVO) throws Exception
	{
		DynamicVO prodVO = (DynamicVO) itemVO.asDymamicVO("Produto");
		double agrupMin = prodVO.asDouble("AGRUPMIN");
		
		if (!ComercialUtils.agrupamentoMinimoValido(agrupMin, itemVO.asDouble("QTDNEG")))
		{
			StringBuffer msg = new StringBuffer("Produto ").append(prodVO.asBigDecimal("CODPROD")).append(" - ").append(prodVO.asString("DESCRPROD"));
			
			msg.append(" deve ser negociado em múltiplos de ").append(agrupMin).append(".");
			msg.append(" Quantidade negociada ").append(itemVO.asBigDecimalOrZero("QTDNEG")).append(".");
			
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01987", new IllegalArgumentException(msg.toString()));
		}
	}
}
