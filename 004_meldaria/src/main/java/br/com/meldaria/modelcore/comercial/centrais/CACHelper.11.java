package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.commons.controller.util.DateUtil;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.servicos.listeners.MgeWmsSPListener;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import javax.ejb.FinderException;
import org.jdom.Element;

public class CACHelper {

	/**
	 * Deletes the item given in the "nota/itens/item" node of the request.
	 */
	public void excluirItemNota(ServiceContext serviceCtx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			CACHelper.setupContext(serviceCtx);

			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			boolean confirmExclusaoGrade = XMLUtils.getContentChildAsBoolean(notaElem, "confirmExclusaoGrade");
			Element itemElem = XMLUtils.getRequiredChild(XMLUtils.getRequiredChild(notaElem, "itens"), "item");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO itemDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("ItemNota");
			EntityPrimaryKey key = itemDAO.getPrimaryKeyFromXMLElement(itemElem);
			PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey(itemDAO.getEntityName(), key);
			DynamicVO oldItemVO = (DynamicVO) itemEntity.getValueObject();
			boolean ehExclusaoFacilitada = "true".equals((String) JapeSession.getProperty("br.com.meldaria.mgefin.exclusao.facilitada"));

			// Without easy exclusion or grid confirmation, only the requested item is deleted.
			// Otherwise every item of the same note and product is deleted, the requested one
			// included.
			if (!ehExclusaoFacilitada && !confirmExclusaoGrade) {

				excluirItemNota(oldItemVO, dwfEntityFacade, itemDAO, itemEntity, serviceCtx);

			} else {

				// Put in the session before the loop, so the rules run for each item can read the
				// confirmation.
				JapeSession.putProperty("br.com.meldaria.exclusao.gradeProduto.confirmacao", confirmExclusaoGrade);
				Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.CODPROD = ? ", new Object[] { oldItemVO.asBigDecimal("NUNOTA"), oldItemVO.asBigDecimal("CODPROD") }));
				for (PersistentLocalEntity persistentNotas : itensNota) {
					oldItemVO = (DynamicVO) persistentNotas.getValueObject();
					excluirItemNota(oldItemVO, dwfEntityFacade, itemDAO, persistentNotas, serviceCtx);
				}

			}

		} finally {
			// The per-item overload sets this property. It is cleared here even when an exclusion
			// fails, so it does not outlive this request.
			JapeSessionContext.removeProperty("calcular.outros.impostos");
			JapeSession.close(hnd);
		}
	}

	/**
	 * Deletes one note item through the CAC rules, then re-totals the note and checks its
	 * financial entries, adding their warnings and release requests to the rules.
	 */
	public void excluirItemNota(DynamicVO oldItemVO, EntityFacade dwfEntityFacade, EntityDAO itemDAO, PersistentLocalEntity itemEntity, ServiceContext serviceCtx) throws Exception {

		boolean paramConfKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
		boolean gerarEstoqueDocaExcluirNota = MGECoreParameter.getParameterAsBoolean("wms.bloqueia.gerar.estoque.doca");
		// Stored before the rules and the removal, so anything reading this property sees the
		// parent of the item being deleted. The lookup depends on whether kits are configured
		// independently.
		JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.item.pai.do.item.excluido", (paramConfKitInd) ? KitIndependenteHelper.buscaProdutoPai(oldItemVO) : SuporteKitHelper.buscaProdutoPai(oldItemVO));

		final DynamicVO newItemVO = oldItemVO.buildClone();
		// Header as it was before the removal. It is compared with the header reloaded after
		// totalization, in the promotion adjustment and in inicializaNota.
		final DynamicVO oldCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { oldItemVO.asBigDecimal("NUNOTA") });

		JapeSession.getCurrentSession().registryAsUnpluggedVO("mge-dwf@CabecalhoNota", oldCabVO);

		if (gerarEstoqueDocaExcluirNota) {
			WmsHelper.retornarOrrenciasEstoque(oldItemVO.asBigDecimal("NUNOTA"), dwfEntityFacade, oldItemVO.asBigDecimal("SEQUENCIA"));
		}
		
		// Reads the item's TGFIMN row by NUNOTA and SEQUENCIA, so it runs while the item still
		// exists.
		excluirItensInssRPA(oldCabVO, oldItemVO, dwfEntityFacade);

		PrePersistEntityState itemNotaPrePersistEntityState = PrePersistEntityState.build(dwfEntityFacade, itemDAO.getEntityName(), newItemVO, (DynamicVO) oldItemVO, itemEntity);
		itemNotaPrePersistEntityState.setDeleting(true);

		BarramentoRegra bRegras = BarramentoRegra.build(this.getClass(), "regrasCAC.xml", (AuthenticationInfo) serviceCtx.getAutentication());
		bRegras.executeBefore(itemNotaPrePersistEntityState);

		// Removed between executeBefore and executeAfter so the rules see both sides of the
		// deletion.
		itemNotaPrePersistEntityState.getEntity().remove();

		bRegras.executeAfter(itemNotaPrePersistEntityState);
		ImpostosHelpper impHelper = new ImpostosHelpper();
		ajustaItensNotaComDescontoPromocoesEspeciais(oldItemVO.asBigDecimal("NUNOTA"), oldCabVO, (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { oldItemVO.asBigDecimal("NUNOTA") }));
		impHelper.totalizarNota(oldItemVO.asBigDecimal("NUNOTA"));
		impHelper.salvarNota();

		// Reloaded after totalizing and saving, so the financial check works with the new totals.
		DynamicVO newCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { oldItemVO.asBigDecimal("NUNOTA") });
		bRegras.addMensagem(impHelper.getMensagens().getWarnings());

		CentralFinanceiro centralFinanceiro = new CentralFinanceiro();
		centralFinanceiro.inicializaNota(newCabVO, oldCabVO);

		// Set before checarFinanceiro and removed by the caller's finally block.
		JapeSessionContext.putProperty("calcular.outros.impostos", "false");

		centralFinanceiro.checarFinanceiro();
		bRegras.addLiberacaoSolicitada(centralFinanceiro.getSolicitacoesLiberacao());
		bRegras.addMensagem(centralFinanceiro.getMensagens());
	}
	
	
	/**
	 * Takes the deleted item's INSS RPA tax out of the partner's monthly INSS RPA record.
	 */
	private void excluirItensInssRPA(DynamicVO cabVO, DynamicVO iteVO, EntityFacade dwfEntityFacade) throws Exception {

		DynamicVO inssRPAVO = null;
		PersistentLocalEntity inssRPAEntity = null;
		NativeSql qryImp = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		// Competence is the first day of the DTNEG month. The string is parsed back with the
		// dd/MM/yyyy pattern in sdf, so DateUtil.DATA has to produce that same layout.
		String dataCompetencia = DateUtil.dataFormat(TimeUtils.getInicioPeriodo(cabVO.asTimestamp("DTNEG"), TimeUtils.TipoPeriodo.MES), DateUtil.DATA);
		try {
			
			qryImp = new NativeSql(dwfEntityFacade.getJdbcWrapper());
			qryImp.setReuseStatements(true);
			qryImp.appendSql("SELECT VALOR, BASE FROM TGFIMN WHERE NUNOTA = :NUNOTA AND TIPOIMPOSTO = :TIPOIMPOSTO AND SEQUENCIA = :SEQUENCIA");

			qryImp.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			qryImp.setNamedParameter("TIPOIMPOSTO", 5);
			qryImp.setNamedParameter("SEQUENCIA", iteVO.asBigDecimal("SEQUENCIA"));

			ResultSet rset = qryImp.executeQuery();

			// Only the first matching tax row is used.
			if (rset.next()) {

				inssRPAEntity = dwfEntityFacade.findEntityByPrimaryKey("InssRPA", new Object[] { cabVO.asBigDecimal("CODPARC"), new Timestamp(sdf.parse(dataCompetencia).getTime()) });
				inssRPAVO = (DynamicVO) inssRPAEntity.getValueObject();

				if (inssRPAVO != null) {

					// When this item's tax is at least the partner's accumulated INSS RPA value
					// for the month (a null VLRIMP counts as zero), the whole partner/month row is
					// deleted; otherwise this item's base and value are subtracted. For example,
					// VLRIMP 300 minus an item VALOR of 100 leaves 200.
					if (rset.getBigDecimal("VALOR").compareTo(inssRPAVO.asBigDecimalOrZero("VLRIMP")) >= 0) {

						JapeWrapper inssRPAWrapper = JapeFactory.dao("InssRPA");
						inssRPAWrapper.deleteByCriteria("this.CODPARC = ? AND this.COMPETENCIA = ?", new Object[] { cabVO.asBigDecimal("CODPARC"), new Timestamp(sdf.parse(dataCompetencia).getTime()) });

					} else {

						inssRPAVO.setProperty("BASE", inssRPAVO.asBigDecimal("BASE").subtract(rset.getBigDecimal("BASE")));
						inssRPAVO.setProperty("VLRIMP", inssRPAVO.asBigDecimal("VLRIMP").subtract(rset.getBigDecimal("VALOR")));
						inssRPAEntity.setValueObject((EntityVO) inssRPAVO);

					}
				}
			}
		} catch (FinderException ignored) {
			// A missing InssRPA row for the partner and month is not an error, and the item
			// exclusion goes on.
			inssRPAVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("InssRPA");
		}
	}

	/**
	 * Exclui as notas informadas no n\u00f3 "notas" da requisi\u00e7\u00e3o. Quando h\u00e1 notas de remessa de
	 * entrada de terceiros que n\u00e3o podem ser exclu\u00eddas junto, envia ao cliente o evento
	 * "br.com.meldaria.mgecom.cancelamento.notas.remessa" com essas notas e n\u00e3o exclui nada.
	 *
	 * @throws Exception
	 */
	public void excluirNotas(ServiceContext serviceCtx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			CACHelper.setupContext(serviceCtx);
			JapeSession.putProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoExcluida", "S");

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			// Registered for this thread and undone in the finally block. Without that cleanup,
			// the cache and the thread-local map would carry over into the next request on the
			// same thread.
			WmsHelper.CacheCenter.registryInstance(dwfEntityFacade);
			WmsHelper.CacheCenter.getInstance().putJdbcOnCache(jdbc);

			MgeWmsSPListener.produtosAtualizadosPorEndereco.set(new HashMap<>());

			Element notasElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "notas");

			ArrayList<PersistentLocalEntity> cabecalhoEntities = new ArrayList<PersistentLocalEntity>();
			List<PersistentLocalEntity> cabecalhoRemessasEntities = new ArrayList<PersistentLocalEntity>();

			BigDecimal codUsu = ((AuthenticationInfo) serviceCtx.getAutentication()).getUserID();

			int topFix = ((BigDecimal) MGECoreParameter.getParameter("top.fixacao.preco")).intValue();
			int topFixCompl = ((BigDecimal) MGECoreParameter.getParameter("top.complemento.fixacao.preco")).intValue();
			int topNFDevAgr = ((BigDecimal) MGECoreParameter.getParameter("top.devolucao.armazenagem")).intValue();

			CentralCabecalhoNota centralCabNota = new CentralCabecalhoNota();

			boolean podeExcluirRemessas = JapeSession.getPropertyAsBoolean("pode.cancelar.notas.remessa", false);
			Collection<BigDecimal> notasRemessaExcluir = new TreeSet<BigDecimal>();

			for (Element notaElem : notasElem.getChildren("nota")) {
				BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");

				PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
				DynamicVO cabVO = (DynamicVO) entity.getValueObject();
				int top = cabVO.asBigDecimal("CODTIPOPER").intValue();

				// For a remittance package, the package note itself is never added to
				// cabecalhoEntities. Only its generated third-party entry remittances can be
				// deleted, and any other remittance aborts the whole request.
				if (CentralCabecalhoNota.ehPacoteRemessa(cabVO)) {

					if (!ehEntradaDeTerceiros(cabVO)) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04192", new IllegalStateException("Nota que participa de pacote de remessa tem que ser cancelada, n\u00e3o pode ser exclu\u00edda."));
					}

					Collection<BigDecimal> nuNotasRemessaGeradas = centralCabNota.getNotasRemessa(nuNota);

					for (BigDecimal nuNotaRem : nuNotasRemessaGeradas) {
						PersistentLocalEntity cabRemEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNotaRem);
						if (ehEntradaDeTerceiros((DynamicVO)cabRemEntity.getValueObject())) {

							if (podeExcluirRemessas) {
								cabecalhoRemessasEntities.add(cabRemEntity);
							} else {
								notasRemessaExcluir.add(nuNotaRem);
							}
						} else {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04193", new Exception("A nota com n\u00famero \u00fanico " + nuNotaRem + " faz parte do pacote de remessa da nota com n\u00famero \u00fanico " + nuNota + " mas n\u00e3o \u00e9 uma entrada de terceiros. Portanto, o pacote n\u00e3o pode ser exclu\u00eddo, apenas cancelado."));
						}
					}
				} else {
					cabecalhoEntities.add(entity);
				}

				// validando se a nota esta vinculada a uma nota de fixacao de preco
				String critCabecalhoPrecoFix = null; 
				// Price-fixation notes also pull in linked notes through TGFVAR rows with FIXACAO
				// = 'N'. A fixation note adds the notes that originate from it, and a complement
				// note adds its origin notes.
				if (top == topFix) {
					critCabecalhoPrecoFix = "EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTA = this.NUNOTA AND VAR.NUNOTAORIG = ? AND VAR.FIXACAO = 'N')";
				} else if (top == topFixCompl) {
					critCabecalhoPrecoFix = "EXISTS(SELECT 1 FROM TGFVAR VAR WHERE VAR.NUNOTAORIG = this.NUNOTA AND VAR.NUNOTA = ? AND VAR.FIXACAO = 'N')";
				}

				if (critCabecalhoPrecoFix != null) {
					cabecalhoEntities.addAll(dwfEntityFacade.findByDynamicFinder(new FinderWrapper("CabecalhoNota", critCabecalhoPrecoFix, new Object[]{nuNota})));
				}

				// removendo registros de EmpenhoProduto vinculados ao cabecalho da nota
				FinderWrapper finderWrapper = new FinderWrapper("EmpenhoProduto", "NUNOTAPEDVEN = ?", nuNota);
				// This runs for every note in the request before the early return below, so these
				// reservations are removed even when the exclusion stops to report remittance
				// notes.
				dwfEntityFacade.removeByCriteria(finderWrapper);

			}

			// Notas de remessa que n\u00e3o podem ser exclu\u00eddas junto s\u00e3o devolvidas ao cliente em um evento
			if (!podeExcluirRemessas && !notasRemessaExcluir.isEmpty()) {
				Element notasRemessa = new Element("remessa");
				Element nota;
				for (BigDecimal nuNota : notasRemessaExcluir) {
					nota = new Element("nuNota");
					nota.addContent(nuNota.toString());
					notasRemessa.addContent(nota);
				}
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.cancelamento.notas.remessa", notasRemessa);
				return;
			}

			// Remittances are prepared first and appended last, so they are deleted after the
			// other notes.
			if (!cabecalhoRemessasEntities.isEmpty()) {
				preparaNotaRemessaParaExclusao(cabecalhoRemessasEntities, dwfEntityFacade);
				cabecalhoEntities.addAll(cabecalhoRemessasEntities);
			}

			for (PersistentLocalEntity entity : cabecalhoEntities) {
				DynamicVO oldVO = (DynamicVO) entity.getValueObject();

				BigDecimal nuTranf = oldVO.asBigDecimal("NUTRANSF");
				BigDecimal nuNota = oldVO.asBigDecimal("NUNOTA");

				if (nuTranf != null && nuTranf.intValue() != 0)
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04194", new IllegalStateException("Exclus\u00e3o em pacotes n\u00e3o implementada."));
				if (oldVO.asBigDecimal("CODTIPOPER").intValue() == topNFDevAgr) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04195", new IllegalStateException("Exclus\u00e3o de pedidos de devolu\u00e7\u00e3o de armazenagem n\u00e3o implementada."));
				}
				// Estornando os lan\u00e7amentos do financeiro para faturamentos mistos
				FinanceiroUtils.estornarFinanceiroFaturamentoMisto(jdbc, oldVO);

				DynamicVO newVO = oldVO.buildClone();
				EntityDAO cabDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
				PrePersistEntityState notaPrePersistEntityState = PrePersistEntityState.build(dwfEntityFacade, cabDAO.getEntityName(), newVO, oldVO, entity);
				notaPrePersistEntityState.setDeleting(true);

				BarramentoRegra bRegras = BarramentoRegra.build(this.getClass(), "regrasCAC.xml",
						(AuthenticationInfo) serviceCtx.getAutentication());
				bRegras.executeBefore(notaPrePersistEntityState);

				// A fiscal coupon has its financial entries reversed. Any other note with settled
				// financial entries blocks the whole exclusion.
				if (ComercialUtils.ehCupomFiscal(nuNota)) {
					ComercialUtils.estornaFinanceiro(nuNota, codUsu, dwfEntityFacade);

				} else if (ComercialUtils.notaTemFinanceiroBaixado(nuNota, jdbc)) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04196", new MGEModelException("Imposs\u00edvel excluir a nota '" + nuNota.toString() + "'. Notas com financeiro baixado, n\u00e3o podem ser exclu\u00eddas."));
				}

				if ("L".equals(oldVO.getProperty("STATUSNOTA")) && oldVO.getProperty("NUNOTAPEDFRET") != null) {
					ComercialUtils.excluirFaturamentoFrete(oldVO, dwfEntityFacade);
				}

				dwfEntityFacade.removeByCriteria(
						new FinderWrapper("Anexo", "this.CODATA = ? AND this.TIPO='N'", new Object[] { oldVO.asBigDecimal("NUNOTA") }));
				dwfEntityFacade.removeByCriteria(
						new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ?", new Object[] { oldVO.asBigDecimal("NUNOTA") }));

				ComercialUtils.removeRelacionamentosCTe(oldVO, dwfEntityFacade);

				// Gets the whole "notas" element of the request, not just this note.
				if (ehNotaAjusteWMS(oldVO.asBigDecimal("CODEMP"), oldVO.asBigDecimal("CODTIPOPER"), jdbc)) {
					WmsHelper.retornarOrrenciasEstoque(nuNota, dwfEntityFacade);
				} else {
					criarRecebimentoWMS(notasElem, dwfEntityFacade);
					atualizarRetornoGerencialWMS(entity, jdbc);
				}

				ComercialUtils.removerHistCabProcessoAdm(nuNota, dwfEntityFacade);

				excluirInssRPA(oldVO, dwfEntityFacade);

				// Removed only after its attachments, payment simulations, CT-e links, WMS data
				// and INSS RPA data have been handled.
				notaPrePersistEntityState.getEntity().remove();
				bRegras.executeAfter(notaPrePersistEntityState);
			}

		} finally {
			// The session, JDBC session, WMS cache and thread-local map are released even when an
			// exclusion throws.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);

			WmsHelper.CacheCenter.unregistry();
			MgeWmsSPListener.produtosAtualizadosPorEndereco.remove();
		}
	}
}
