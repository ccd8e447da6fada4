/*
 * Guards and maintains proposal-kit item rows around each persistence event. Before insert, update
 * and delete, equipment items (TIPKIT "E") on a proposal that has an allocation must be confirmed
 * by the user, and the whole allocation is then deleted. Before update, changes are rejected on a
 * printed proposal or on an item with a generated order, and a changed final total is reallocated.
 * Before insert, the product's dollar sale value is checked. After insert, update and delete, each
 * equipment item's spare copies (TIPKIT "H") and their allocation rows are created, rebuilt or
 * removed, and the proposal is re-totalled.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.CalculoPrecosCustosHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

import org.jdom.Element;

public class ItemKitPropostaComercialListener extends PersistenceEventAdapter {

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		CalculoPrecosCustosHelper helper = CalculoPrecosCustosHelper.build();

		// This runs before the skip-property check, so the allocation confirmation and deletion
		// still happen when the rest of the listener is switched off.
		deletaRateioSeConfirmado(event.getJdbcWrapper(), helper, (DynamicVO)event.getVo());

		if (JapeSession.getPropertyAsBoolean("ignorar.processamento.listener.item.kit", Boolean.FALSE)) {
			return;
		}

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		ResultSet rsetItemComPedidoGerado = null;
		JdbcWrapper jdbc = null;

		try {
			jdbc = dwfFacade.getJdbcWrapper();
			DynamicVO itemKitVONew = (DynamicVO) event.getVo();
			DynamicVO itemKitVOOld = (DynamicVO) event.getOldVO();
			// The key values come from the old value object, so the printed check and the order
			// lookup use the row as it was stored before this change.
			BigDecimal nuProjeto = itemKitVOOld.asBigDecimal("NUPROJETO");
			String versaoProjeto = itemKitVOOld.asString("VERSAOPROJETO");
			ModifingFields mf = event.getModifingFields();

			DynamicVO configuracaoImpressaoVO = null;

			// Any failure in this lookup is swallowed, which leaves the configuration null, so a
			// proposal with no print configuration is never blocked here.
			try {
				configuracaoImpressaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoImpressaoProposta", new Object[] { nuProjeto, versaoProjeto });
			} catch (Exception e) {
			}

			if (configuracaoImpressaoVO != null && configuracaoImpressaoVO.asBoolean("IMPRESSO")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04530", new Exception("Proposta Comercial impressa, impossivel realizar operação."));
			}

			// The query is bound to the item's full old key (project, version, TIPKIT, SEQKIT,
			// SEQITEM), and a single returned row is enough to reject the update.
			NativeSql queItemComPedidoGerado = new NativeSql(jdbc, getClass(), "queItemComPedidoGerado.sql");
			queItemComPedidoGerado.setNamedParameter("NUPROJETO", nuProjeto);
			queItemComPedidoGerado.setNamedParameter("VERSAOPROJETO", versaoProjeto);
			queItemComPedidoGerado.setNamedParameter("TIPKIT", itemKitVOOld.asString("TIPKIT"));
			queItemComPedidoGerado.setNamedParameter("SEQKIT", itemKitVOOld.asBigDecimal("SEQKIT"));
			queItemComPedidoGerado.setNamedParameter("SEQITEM", itemKitVOOld.asBigDecimal("SEQITEM"));
			rsetItemComPedidoGerado = queItemComPedidoGerado.executeQuery();

			if (rsetItemComPedidoGerado.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04531", new Exception("Item com pedido gerado, impossivel realizar operação."));
			}

			// The helper gets the new row and the old final total, read as zero when null, so it
			// can rework the allocation values from the difference.
			if (mf.isModifing("VLRTOTFINAL")) {
				helper.refazValorRateio(itemKitVONew, itemKitVOOld.asBigDecimalOrZero("VLRTOTFINAL"));
			}
		} finally {
			JdbcUtils.closeResultSet(rsetItemComPedidoGerado);
			// Both the result set and the session taken from the DWF facade are released even when
			// one of the rejections above is thrown.
			JdbcWrapper.closeSession(jdbc);
		}

	}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		if (JapeSession.getPropertyAsBoolean("ignorar.processamento.listener.item.kit", Boolean.FALSE)) {
			return;
		}

		DynamicVO itemKitVO = (DynamicVO) event.getVo();
		ModifingFields mf = event.getModifingFields();

		// Only equipment items carry spares: a new QTDSPARE rebuilds the spare rows, and a new
		// CODPARCFORN is copied onto them.
		if ("E".equals(itemKitVO.asString("TIPKIT"))) {
			if (mf.isModifing("QTDSPARE")) {
				alterarSpareHardware(itemKitVO);
			}

			if (mf.isModifing("CODPARCFORN")) {
				alterarFornecedorSpare(itemKitVO);
			}
		}

		// The proposal is re-totalled after every update that is not skipped by the session
		// property, whichever fields changed.
		CalculoPrecosCustosHelper helper = CalculoPrecosCustosHelper.build();
		helper.totalizarPropostaComercial(itemKitVO.asBigDecimal("NUPROJETO"), itemKitVO.asString("VERSAOPROJETO"));
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		CalculoPrecosCustosHelper helper = CalculoPrecosCustosHelper.build();

		deletaRateioSeConfirmado(event.getJdbcWrapper(), helper, (DynamicVO)event.getVo());

		if (JapeSession.getPropertyAsBoolean("ignorar.processamento.listener.item.kit", Boolean.FALSE)) {
			return;
		}

		DynamicVO itemKitVO = (DynamicVO) event.getVo();
		JdbcWrapper jdbc = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			// Com tabela em dólar configurada, valida se o campo AD_VLRVENDADESC
			// do produto esta preenchido (exceto para TIPKIT "O")
			ResultSet rs;
			// Type "O" items skip the check, and so does any setup where the helper's dollar table
			// code is zero or negative.
			if(!"O".equals(itemKitVO.asString("TIPKIT"))) {
				if (helper.getCodTabDolar().intValue() > 0) {
					rs = helper.getResultSetVlrUnitItem(itemKitVO.asBigDecimal("CODPROD"), jdbc);
					// A product the query does not return is let through; only a returned row with
					// a null AD_VLRVENDADESC is rejected.
					if (rs.next()) {
						if(rs.getBigDecimal("AD_VLRVENDADESC") == null) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04532", new Exception(CalculoPrecosCustosHelper.getErroVlrVendaDesc(itemKitVO.asBigDecimal("CODPROD"))));
						}
					}
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

	}
	
	/**
	 * Only the allocation confirmation runs before a delete, and the skip property is not
	 * consulted here.
	 */
	public void beforeDelete(PersistenceEvent ev) throws Exception {
		deletaRateioSeConfirmado(ev.getJdbcWrapper(), CalculoPrecosCustosHelper.build(), (DynamicVO)ev.getVo());


	}
	
	

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		if (JapeSession.getPropertyAsBoolean("ignorar.processamento.listener.item.kit", Boolean.FALSE)) {
			return;
		}

		DynamicVO itemKitVO = (DynamicVO) event.getVo();

		// Spares are generated only for an equipment item whose spare quantity is nonzero; a null
		// QTDSPARE counts as zero.
		if ("E".equals(itemKitVO.asString("TIPKIT")) && itemKitVO.asBigDecimalOrZero("QTDSPARE").doubleValue() != 0) {
			gerarSpareHardware(itemKitVO);
		}

		CalculoPrecosCustosHelper.build().totalizarPropostaComercial(itemKitVO.asBigDecimal("NUPROJETO"), itemKitVO.asString("VERSAOPROJETO"));
	}

	@Override
	public void afterDelete(PersistenceEvent event) throws Exception {
		if (JapeSession.getPropertyAsBoolean("ignorar.processamento.listener.item.kit", Boolean.FALSE)) {
			return;
		}

		DynamicVO itemKitVO = (DynamicVO) event.getVo();

		BigDecimal nuProjeto = itemKitVO.asBigDecimal("NUPROJETO");
		String versaoProjeto = itemKitVO.asString("VERSAOPROJETO");
		String tipKit = itemKitVO.asString("TIPKIT");

		CalculoPrecosCustosHelper helper = CalculoPrecosCustosHelper.build();
		// This item's allocation rows are removed by its type and SEQITEM (zero if null) before
		// any spares are removed.
		helper.excluirRateio(nuProjeto, versaoProjeto, tipKit, itemKitVO.asBigDecimalOrZero("SEQITEM"));
		

		if ("E".equals(tipKit)) {
			excluiSpareHardware(itemKitVO);
		}

		// Costs are redistributed and the proposal is totalled only after the allocation rows and
		// spare items have been removed.
		helper.distribuirCustos(nuProjeto, versaoProjeto);
		helper.totalizarPropostaComercial(nuProjeto, versaoProjeto);
	}

	/**
	 * Cria o produto de spare no hardware relacionado ao item
	 *
	 * @param itemKit
	 * @throws Exception
	 */
	private void gerarSpareHardware(DynamicVO itemKit) throws Exception {

		// Builds a type "H" clone of the equipment item with QTD set to the spare quantity. It
		// then creates one allocation row per row read by the allocation query.
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal nuProjeto = itemKit.asBigDecimal("NUPROJETO");
		String versaoProjeto = itemKit.asString("VERSAOPROJETO");
		BigDecimal qtdSpare = itemKit.asBigDecimalOrZero("QTDSPARE");

		// The zero check repeats the caller's guard, so a call from alterarSpareHardware with
		// QTDSPARE now zero creates nothing after the old spares have been removed.
		if (qtdSpare.doubleValue() == 0) {
			return;
		}

		DynamicVO novoItemKitVO = (DynamicVO) itemKit.buildClone();
		novoItemKitVO.clearReferences();
		novoItemKitVO.setProperty("TIPKIT", "H");
		// SEQKIT takes the highest existing "H" kit sequence of the proposal as returned, not that
		// value plus one, and is zero when there is none.
		novoItemKitVO.setProperty("SEQKIT", buscaSequenciaSpare(dwfFacade, nuProjeto, versaoProjeto));
		// SEQITEM is cleared on the clone before it is created, so the new row does not reuse the
		// equipment item's sequence.
		novoItemKitVO.setProperty("SEQITEM", null);
		novoItemKitVO.setProperty("QTD", qtdSpare);
		// Every total is the unit value times the spare quantity, with nulls read as zero; for
		// example, VLRUNITFINAL 150 with QTDSPARE 2 gives VLRTOTFINAL 300.
		novoItemKitVO.setProperty("VLRTOTDESC", novoItemKitVO.asBigDecimalOrZero("VLRDESCONTO").multiply(qtdSpare));
		novoItemKitVO.setProperty("VLRTOTFOB", novoItemKitVO.asBigDecimalOrZero("VLRUNITFOBDESC").multiply(qtdSpare));
		novoItemKitVO.setProperty("VLRTOTINTERNACAO", novoItemKitVO.asBigDecimalOrZero("VLRINTERNACAO").multiply(qtdSpare));
		novoItemKitVO.setProperty("VLRTOTIMPOSTOSVEN", novoItemKitVO.asBigDecimalOrZero("VLRIMPOSTOSVEN").multiply(qtdSpare));
		novoItemKitVO.setProperty("VLRTOTIMPOSTOSCOM", novoItemKitVO.asBigDecimalOrZero("VLRIMPOSTOSCOM").multiply(qtdSpare));
		novoItemKitVO.setProperty("VLRTOTCIF", novoItemKitVO.asBigDecimalOrZero("VLRUNITCIF").multiply(qtdSpare));
		novoItemKitVO.setProperty("VLRTOTMARGEM", novoItemKitVO.asBigDecimalOrZero("VLRMARGEM").multiply(qtdSpare));
		novoItemKitVO.setProperty("VLRTOTCOMMARGEM", novoItemKitVO.asBigDecimalOrZero("VLRUNITCOMMARGEM").multiply(qtdSpare));
		novoItemKitVO.setProperty("VLRTOTFINAL", novoItemKitVO.asBigDecimalOrZero("VLRUNITFINAL").multiply(qtdSpare));

		dwfFacade.createEntity("ItemKitPropostaComercial", (EntityVO) novoItemKitVO);
		// Cria o rateio para o Hardware SPARE

		ResultSet rsetRateio = getResultSetDadosRateio(dwfFacade.getJdbcWrapper(), itemKit);
		try {
			while (rsetRateio.next()) {
				DynamicVO rateioItemKitVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("RateioPropostaComercial");
				rateioItemKitVO.setProperty("NUPROJETO", itemKit.getProperty("NUPROJETO"));
				rateioItemKitVO.setProperty("VERSAOPROJETO", itemKit.getProperty("VERSAOPROJETO"));
				rateioItemKitVO.setProperty("TIPO", novoItemKitVO.getProperty("TIPKIT"));
				// CHAVE takes the clone's SEQITEM as it stands after createEntity, which ties each
				// allocation row to the spare item.
				rateioItemKitVO.setProperty("CHAVE", novoItemKitVO.getProperty("SEQITEM"));
				rateioItemKitVO.setProperty("SEQKIT", rsetRateio.getBigDecimal("SEQKIT"));
				rateioItemKitVO.setProperty("SEQITEM", rsetRateio.getBigDecimal("SEQITEM"));
				rateioItemKitVO.setProperty("RATEADO", rsetRateio.getString("RATEADO"));

				// Rows marked "N" get zero value and zero percentage.
				if ("N".equals(rsetRateio.getString("RATEADO"))) {
					rateioItemKitVO.setProperty("VLRRATEIO", BigDecimal.ZERO);
					rateioItemKitVO.setProperty("PERCRATEIO", BigDecimal.ZERO);
				} else {
					// The value is VLRTOTFINAL times PERCRATEIO over 100, rounded to 2 places,
					// with a null percentage read as zero; for example, 300 at 12.5 gives 37.50.
					rateioItemKitVO.setProperty("VLRRATEIO",
							BigDecimalUtil.getRoundedDouble((novoItemKitVO.asBigDecimalOrZero("VLRTOTFINAL").doubleValue() * BigDecimalUtil.getValueOrZero(rsetRateio.getBigDecimal("PERCRATEIO")).doubleValue()) / 100, 2));
					rateioItemKitVO.setProperty("PERCRATEIO", rsetRateio.getObject("PERCRATEIO"));
				}

				dwfFacade.createEntity("RateioPropostaComercial", (EntityVO) rateioItemKitVO);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetRateio);
		}
	}

	/**
	 * Busca a maior sequencia de kit de spare (TIPKIT "H") do projeto
	 *
	 * @param dwfFacade
	 * @param nuProjeto
	 * @param versaoProjeto
	 * @return maiorSequencia
	 * @throws Exception
	 */
	private BigDecimal buscaSequenciaSpare(EntityFacade dwfFacade, BigDecimal nuProjeto, String versaoProjeto) throws Exception {
		// Returns the MAIOR column of the first row, or zero when the query returns no row or a
		// null.
		BigDecimal maiorSequencia = BigDecimal.ZERO;
		NativeSql queMaiorSequenciaKIT = null;
		JdbcWrapper jdbc = null;

		try {
			jdbc = dwfFacade.getJdbcWrapper();
			queMaiorSequenciaKIT = new NativeSql(jdbc, getClass(), "queMaiorSequenciaKIT.sql");
			queMaiorSequenciaKIT.setNamedParameter("NUPROJETO", nuProjeto);
			queMaiorSequenciaKIT.setNamedParameter("VERSAOPROJETO", versaoProjeto);
			queMaiorSequenciaKIT.setNamedParameter("TIPKIT", "H");
			ResultSet rsetMaiorSequenciaKIT = queMaiorSequenciaKIT.executeQuery();

			if (rsetMaiorSequenciaKIT.next()) {
				maiorSequencia = BigDecimalUtil.getValueOrZero(rsetMaiorSequenciaKIT.getBigDecimal("MAIOR"));
			}

			rsetMaiorSequenciaKIT.close();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return maiorSequencia;
	}

	/**
	 * Altera o hardware relacionado ao spare
	 *
	 * @param itemKitVO
	 * @throws Exception
	 */
	private void alterarSpareHardware(DynamicVO itemKitVO) throws Exception {
		// The delete has to come first: the delete matches every "H" item of the same product, so
		// it would also remove a spare that had just been generated.
		excluiSpareHardware(itemKitVO);
		gerarSpareHardware(itemKitVO);
	}

	/**
	 * Altera o fornecedor do spare
	 *
	 * @param itemKitVO
	 * @throws Exception
	 */
	private void alterarFornecedorSpare(DynamicVO itemKitVO) throws Exception {
		// Copies the equipment item's supplier onto every "H" item of the same project, version
		// and product, and writes each one back through its entity.
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finderItensKit = new FinderWrapper("ItemKitPropostaComercial", "this.NUPROJETO = ? and this.VERSAOPROJETO = ? and this.TIPKIT = ? and this.CODPROD = ?");
		finderItensKit.setFinderArguments(new Object[] { itemKitVO.getProperty("NUPROJETO"), itemKitVO.getProperty("VERSAOPROJETO"), "H", itemKitVO.getProperty("CODPROD") });
		Collection<PersistentLocalEntity> itensKit = dwfFacade.findByDynamicFinder(finderItensKit);
		for (PersistentLocalEntity item : itensKit) {
				DynamicVO itemVO = (DynamicVO) item.getValueObject();
				itemVO.setProperty("CODPARCFORN", itemKitVO.getProperty("CODPARCFORN"));
				item.setValueObject((EntityVO) itemVO);
		}
	}

	/**
	 * Deleta o item spare
	 *
	 * @param itemKitVO
	 * @throws Exception
	 */
	private void excluiSpareHardware(DynamicVO itemKitVO) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finderRemoveItemKit = new FinderWrapper("ItemKitPropostaComercial", "this.NUPROJETO = ? and this.VERSAOPROJETO = ? and this.TIPKIT = ? and this.CODPROD = ?");
		finderRemoveItemKit.setFinderArguments(new Object[] { itemKitVO.getProperty("NUPROJETO"), itemKitVO.getProperty("VERSAOPROJETO"), "H", itemKitVO.getProperty("CODPROD") });
		// Removes every "H" item of the same project, version and product, and not only the spares
		// created from this particular item.
		dwfFacade.removeByCriteria(finderRemoveItemKit);
		// Allocation rows of type "H" are selected when their CHAVE matches the SEQITEM of a
		// TGIITE row for the same product in that project and version.
		FinderWrapper finderRemoveRateioItemKit = new FinderWrapper("RateioPropostaComercial", "this.NUPROJETO = ? and this.VERSAOPROJETO = ? and this.TIPO = ? and EXISTS (SELECT 1 FROM TGIITE ITE WHERE ITE.NUPROJETO = this.NUPROJETO and ITE.VERSAOPROJETO = this.VERSAOPROJETO and ITE.SEQITEM = this.CHAVE and ITE.CODPROD = ?)");
		finderRemoveRateioItemKit.setFinderArguments(new Object[] { itemKitVO.getProperty("NUPROJETO"), itemKitVO.getProperty("VERSAOPROJETO"), "H", itemKitVO.getProperty("CODPROD") });
		dwfFacade.removeByCriteria(finderRemoveRateioItemKit);
	}

	/**
	 * @param jdbcWrapper
	 * @param itemKitVO
	 * @return rsetBuscaRateio
	 * @throws Exception
	 */
	private ResultSet getResultSetDadosRateio(JdbcWrapper jdbcWrapper, DynamicVO itemKitVO) throws Exception {

		// The caller owns the returned result set and has to close it.
		NativeSql queBuscaRateio = new NativeSql(jdbcWrapper, getClass(), "queBuscaRateio.sql");
		queBuscaRateio.setNamedParameter("NUPROJETO", itemKitVO.getProperty("NUPROJETO"));
		queBuscaRateio.setNamedParameter("VERSAOPROJETO", itemKitVO.getProperty("VERSAOPROJETO"));
		queBuscaRateio.setNamedParameter("TIPKIT", "H");
		queBuscaRateio.setNamedParameter("CODPROD", itemKitVO.getProperty("CODPROD"));

		return queBuscaRateio.executeQuery();

	}
	
	
	private void deletaRateioSeConfirmado(JdbcWrapper jdbc, CalculoPrecosCustosHelper helper, DynamicVO itemKitVO) throws Exception {
		// Applies only to equipment items, and is switched off by the
		// "ignorar.delete.rateio.alteracao.equipamento" session property.
		if (!"E".equals(itemKitVO.asString("TIPKIT"))) {
			return;
		}

		if(JapeSession.getPropertyAsBoolean("ignorar.delete.rateio.alteracao.equipamento", false)) {
			return;
		}

		boolean temRateio = helper.propostaPossuiRateio(jdbc, itemKitVO.asBigDecimal("NUPROJETO"), itemKitVO.asString("VERSAOPROJETO"));

		if (temRateio) {

			// Without the confirmation property, the client is sent a confirmation event and the
			// operation is aborted with ServiceCanceledException. Otherwise every allocation row
			// of the proposal version is deleted.
			boolean usuarioConfirmou = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.confirma.delecao.rateio", false);

			if (!usuarioConfirmou) {
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.confirma.delecao.rateio", new Element("delete.rateio"));
				throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E04533", new ServiceCanceledException());
			}

			helper.excluirRateio(itemKitVO.asBigDecimal("NUPROJETO"), itemKitVO.asString("VERSAOPROJETO"));
		}
	}

}
