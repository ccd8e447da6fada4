package br.com.meldaria.modelcore.comercial.centrais;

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
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.util.LoteAutomaticoHelper;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.util.CentralNotasUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import org.jdom.Element;

public class CACHelper {

	private static class NotaDivergente {

		BigDecimal nuNota;
		BigDecimal vlrNotaAnterior;
		BigDecimal vlrNotaAtual;
		BigDecimal vlrDiferenca;
		List<ItemDivergente> itensDivergentes;
	}

	private static class ItemDivergente {

		BigDecimal sequencia;
		BigDecimal vlrUnitAnterior;
		BigDecimal vlrUnitAtual;
		BigDecimal codProduto;
		String descricaoProduto;
	}

	/**
	 * Runs the checks, the optional price refresh and then the confirmation itself. If a price
	 * refresh finds a divergent item it throws ServiceCanceledException, so confirmarNota is never
	 * reached.
	 */
	public BarramentoRegra processarConfirmacao(BigDecimal nuNota, boolean atualizaPrecoItemPedCompra) throws Exception {
		String sessaoNotas = null;
		try {
			boolean utilizaPlanejamento = MGECoreParameter.getParameterAsBoolean("com.utiliza.planej.entrega.cestas.skw");

			if (utilizaPlanejamento) {
				verificarNotaDeOrigemConfirmada(nuNota);
			}

			verificarNotaDeCompraConfirmada(nuNota);

			if (atualizaPrecoItemPedCompra) {	
				atualizarPrecoItemPedCompra(nuNota);
			}	
			
			sessaoNotas = CentralNotasUtil.registrarSessaoNotas(Arrays.asList(nuNota));
			BarramentoRegra bRegras = BarramentoRegra.build(getClass(), "regrasConfirmacaoCAC.xml", AuthenticationInfo.getCurrent());
			// Stored on the current service context so later steps in this request can read the
			// same rule bus.
			ServiceContext.getCurrent().setAttribute("barramento.regras.confirmacao", bRegras);

			FinalWrapper cabState = confirmarNota(nuNota, bRegras);

			processarNotaConfirmada(nuNota, bRegras, cabState);

			return bRegras;
		}
		finally {
			CentralNotasUtil.finalizaSessao(sessaoNotas);
		}
	}

	
	/**
	 * Does nothing unless the note's operation type is listed in the parameter. An empty or absent
	 * parameter returns early, and a non-numeric token raises IllegalArgumentException.
	 */
	private void atualizarPrecoItemPedCompra(BigDecimal nuNota) throws Exception {		
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			
			Collection<BigDecimal> tiposOperacaoAtualizar = StringUtils.buildTokens((String)MGECoreParameter.getParameter("com.tops.atual.preco.ped.compra"), ",", new StringUtils.TokenBuilder() {

				public Object buildToken(String token) {
					try {
						return BigDecimalUtil.valueOf(token);
					} catch (Exception e) {
						throw new IllegalArgumentException("Parâmetro 'TOPATLPCOPEDCPA' com formato inválido");						
					}
				}
				
			});
			
			if (tiposOperacaoAtualizar == null || tiposOperacaoAtualizar.isEmpty()) {
				return;
			}
			
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			
			DynamicVO oldCabVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			
			if (oldCabVO != null) {
				BigDecimal codTipOper = oldCabVO.asBigDecimal("CODTIPOPER");				
				
				if (tiposOperacaoAtualizar.contains(codTipOper)) {
					Collection<DynamicVO> oldItensVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota }));
					
					if (oldItensVO != null && !oldItensVO.isEmpty()) {
						CentralItemNota centralItemNota = new CentralItemNota();
						centralItemNota.setAplicarDescontoUnidadesAlternativas(true);
						Element itens = new Element("itens");
						XMLUtils.addAttributeElement(itens, "iniProdutos", true);
						
						List<ItemDivergente> itensDivergentes = new ArrayList<ItemDivergente>();
						
						// Both unit prices are read with the item in its alternative unit, so the
						// before and after values are compared in the same unit. The recalculation
						// itself runs after converting back to the default unit.
						for (DynamicVO itemVO : oldItensVO) {
							normalizarUnidades(itemVO, true);
							BigDecimal vlrUnitAnterior = itemVO.asBigDecimalOrZero("VLRUNIT");
							
							normalizarUnidades(itemVO, false);							
							atualizarValores(itemVO, centralItemNota);
							
							normalizarUnidades(itemVO, true);
							BigDecimal vlrUnitAtual = itemVO.asBigDecimalOrZero("VLRUNIT");
							
							// compareTo ignores scale, so 10.0 and 10.00 are not reported as a
							// divergence.
							if (vlrUnitAtual.compareTo(vlrUnitAnterior) != 0) {
								ItemDivergente itemDivergente = new ItemDivergente();
								itemDivergente.sequencia = itemVO.asBigDecimal("SEQUENCIA");
								itemDivergente.vlrUnitAnterior = vlrUnitAnterior;
								itemDivergente.vlrUnitAtual = vlrUnitAtual;
								itemDivergente.codProduto = itemVO.asBigDecimal("CODPROD");
								itemDivergente.descricaoProduto = itemVO.asString(String.format("%s.%s", "Produto", "DESCRPROD"));			
								itensDivergentes.add(itemDivergente);
								itens.addContent(montarXMLItem(itemVO));
							}						
						}
						
						// Items are rewritten before the client event is sent. The event method
						// always throws, which ends this method and the confirmation.
						if (!itensDivergentes.isEmpty()) {
							realizarAtualizacaoItens(nuNota, itens, hnd);
							enviarClientEventAtualValor(entityFacade, nuNota, oldCabVO.asBigDecimal("VLRNOTA"), itensDivergentes);
						}
					}
				} 
			}			
		}
		finally {
			JapeSession.close(hnd);
		}
		
	}

	/**
	 * Changes the current request body in place. It adds NUNOTA and the divergent items under the
	 * existing "nota" child, which must already be present.
	 */
	private void realizarAtualizacaoItens(BigDecimal nuNota, Element itens, JapeSession.SessionHandle hnd) throws Exception {
		ServiceContext sContext = ServiceContext.getCurrent();
		
		Element requestBody = sContext.getRequestBody();
		XMLUtils.addAttributeElement(requestBody.getChild("nota"), "NUNOTA", nuNota);
		requestBody.getChild("nota").addContent(itens);
		addIncluirAlterarListener(new LoteAutomaticoHelper());
		
		// Marks the session so the item insert/update runs as if started from the central.
		JapeSession.putProperty("ItemNota.incluindo.alterando.pela.central", Boolean.TRUE);				
		setAplicarDescontoUnidadesAlternativas(true);
		
		hnd.execWithTX(new JapeSession.TXBlock() {
			public void doWithTx() throws Exception {
				incluirAlterarItemNota(sContext);
			}
		});
	}

	/**
	 * A null CODVOL is filled with the default unit and left unconverted. Units that differ only
	 * in letter case count as the same unit.
	 */
	private void normalizarUnidades(DynamicVO itemVO, boolean padraoParaAlternativa) throws Exception {
		if (itemVO.asString("CODVOL") == null) {
			itemVO.setProperty("CODVOL", itemVO.asString("CODVOLPAD"));
		} else if (!itemVO.asString("CODVOL").equalsIgnoreCase(itemVO.asString("CODVOLPAD"))) {
			if (padraoParaAlternativa) {
				UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(itemVO);
			} else {
				UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao(itemVO);
			}
		}
	}

	// Envia ao cliente a variação de valores da nota e cancela o serviço em andamento
	private void enviarClientEventAtualValor(EntityFacade entityFacade,	BigDecimal nuNota, BigDecimal vlrNotaAnterior, List<ItemDivergente> itensDivergentes) throws Exception {
		DynamicVO newCabVO = (DynamicVO)entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		
		NotaDivergente notaDivergente = new NotaDivergente();
		notaDivergente.vlrNotaAnterior = vlrNotaAnterior;
		notaDivergente.nuNota = nuNota;
		notaDivergente.itensDivergentes = itensDivergentes;
		notaDivergente.vlrNotaAtual = newCabVO.asBigDecimal("VLRNOTA");		
		notaDivergente.vlrDiferenca = BigDecimalUtil.getValueOrZero(notaDivergente.vlrNotaAtual).subtract(BigDecimalUtil.getValueOrZero(notaDivergente.vlrNotaAnterior));
		
		Element notaDivergenteElem = XMLUtils.buildXMLElementFromObject(notaDivergente, "NOTADIVERGENTE");
		
		Element itensDivergentesElem = new Element("entities");
		for (ItemDivergente itemDivergente : itensDivergentes) {
			itensDivergentesElem.addContent(XMLUtils.buildXMLElementFromObject(itemDivergente, "entity"));
		}
		
		// The list field is replaced by an "entities" element holding one "entity" per divergent
		// item.
		notaDivergenteElem.removeChild("ITENSDIVERGENTES");
		notaDivergenteElem.addContent(itensDivergentesElem);
		
		ServiceContext.getCurrent().addClientEvent("br.com.meldaria.exibir.variacao.valor.item", notaDivergenteElem);
		// Always thrown, so callers never continue past a reported divergence.
		throw new ServiceCanceledException();
	}

	private Element montarXMLItem(DynamicVO itemVO) throws Exception {
		Element item = new Element("item");
		XMLUtils.addContentElement(item, "NUNOTA", itemVO.asBigDecimal("NUNOTA"));
		XMLUtils.addContentElement(item, "SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));		
		XMLUtils.addContentElement(item, "QTDNEG", itemVO.asBigDecimal("QTDNEG"));		
		XMLUtils.addContentElement(item, "VLRUNIT", itemVO.asBigDecimal("VLRUNIT"));		
		XMLUtils.addContentElement(item, "VLRCUS", itemVO.asBigDecimal("VLRCUS"));
		XMLUtils.addContentElement(item, "PRECOBASE", itemVO.asBigDecimal("PRECOBASE"));
		return item;
	}

	/**
	 * Only VLRUNIT, VLRCUS and PRECOBASE are overwritten. These are the same fields montarXMLItem
	 * sends back with QTDNEG.
	 */
	private void atualizarValores(DynamicVO itemVO, CentralItemNota centralItemNota) throws Exception {		

		ComercialUtils.PrecoUnitarioInfo pcoUnitInfo = centralItemNota.inicializaProduto(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"),
																		  itemVO.asBigDecimal("CODLOCALORIG"),
																		  itemVO.asString("CONTROLE"),
																		  itemVO.asBigDecimal("NUNOTA"),
																		  itemVO.asBigDecimal("SEQUENCIA"));
		
		itemVO.setProperty("VLRUNIT", pcoUnitInfo.getVlrUnit());
		itemVO.setProperty("VLRCUS", pcoUnitInfo.getVlrCus());		
		itemVO.setProperty("PRECOBASE", pcoUnitInfo.getPrecoBase());
				
	}
	
	/**
	 * Every conference that points to this note, either as NUNOTADEV or as NUPEDCOMP, needs its
	 * source note NUNOTAORIG confirmed with status "L". The first one that is not confirmed
	 * aborts.
	 */
	private void verificarNotaDeCompraConfirmada(BigDecimal nuNotAuxiliar) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> vos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoConferencia", "this.NUNOTADEV = ? or this.NUPEDCOMP = ?",
				new Object[] { nuNotAuxiliar, nuNotAuxiliar }));

		for (Iterator<DynamicVO> ite = vos.iterator(); ite.hasNext();) {
			DynamicVO conferenciaVO = ite.next();
			DynamicVO notaCompraVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { conferenciaVO.asBigDecimalOrZero("NUNOTAORIG") });

			if (!"L".equals(notaCompraVO.asString("STATUSNOTA"))) {
				throw new Exception("Erro ao confirmar documento.\n" + "O documento " + conferenciaVO.asBigDecimalOrZero("NUNOTAORIG") + " deve ser confirmado primeiro.");
			}
		}
	}

	/**
	 * Fails on the first origin note from TGFVAR, other than the note itself, that has MODENTREGA
	 * 'M' or 'P', STATUSNFE not 'A' and TIPMOV not 'P'. NULLVALUE maps nulls to a blank, so a null
	 * STATUSNFE counts as not approved and a null MODENTREGA never matches.
	 */
	private void verificarNotaDeOrigemConfirmada(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		EntityFacade dwfEntityFacade = null;
		NativeSql sqlNotaConfirmada = null;

		try {
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			sqlNotaConfirmada = new NativeSql(jdbc);

			sqlNotaConfirmada.appendSql(" SELECT CAB.NUNOTA ");
			sqlNotaConfirmada.appendSql("  FROM TGFCAB CAB ");
			sqlNotaConfirmada.appendSql("  WHERE NUNOTA IN (SELECT VAR.NUNOTAORIG ");
			sqlNotaConfirmada.appendSql(" \t\t\t\t\tFROM TGFVAR VAR ");
			sqlNotaConfirmada.appendSql(" \t\t\t\t\tWHERE VAR.NUNOTA = :NUNOTA ");
			sqlNotaConfirmada.appendSql(" \t\t\t\t\t AND VAR.NUNOTAORIG <> VAR.NUNOTA )");
			sqlNotaConfirmada.appendSql("   AND (NULLVALUE(CAB.STATUSNFE, ' ') <> 'A') ");
			sqlNotaConfirmada.appendSql("   AND (NULLVALUE(CAB.MODENTREGA, ' ') IN ('M', 'P')) ");
			sqlNotaConfirmada.appendSql("   AND CAB.TIPMOV <> 'P' ");
			sqlNotaConfirmada.setNamedParameter("NUNOTA", nuNota);
			ResultSet rsetNotaConfirmada = sqlNotaConfirmada.executeQuery();
			if (rsetNotaConfirmada.next()) {
				throw new Exception("Erro ao confirmar documento.\n" + "O documento " + rsetNotaConfirmada.getBigDecimal("NUNOTA") + " deve ser confirmado e aprovado primeiro.");
			}
			rsetNotaConfirmada.close();
		} finally {
			NativeSql.releaseResources(sqlNotaConfirmada);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Sends no event when the note has no open, non-provisional financial entries whose
	 * payment-type installment is flagged for write-off.
	 */
	public void buildEventBaixaPeloPortalFrom(DynamicVO cabVO, ServiceContext serviceCtx) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		StringBuffer financeirosBaixaWhere = new StringBuffer(256);
		financeirosBaixaWhere.append(" EXISTS (SELECT 1");
		financeirosBaixaWhere.append("\t\tFROM TGFPPG PPG");
		financeirosBaixaWhere.append("\t\tWHERE PPG.CODTIPVENDA = ? AND");
		// ABS lets entries with a negative SEQUENCIA match the same installment as the positive
		// one.
		financeirosBaixaWhere.append("\t\tABS(this.SEQUENCIA) = PPG.SEQUENCIA AND");
		financeirosBaixaWhere.append("\t\tPPG.BAIXA = 'S') AND");
		financeirosBaixaWhere.append(" this.PROVISAO = 'N' AND");
		financeirosBaixaWhere.append(" this.NUNOTA = ? AND");
		financeirosBaixaWhere.append(" this.DHBAIXA IS NULL");

		FinderWrapper financeirosBaixaFinder = new FinderWrapper("Financeiro", financeirosBaixaWhere.toString());
		financeirosBaixaFinder.setFinderArguments(new Object[] { cabVO.asBigDecimal("CODTIPVENDA"), cabVO.asBigDecimal("NUNOTA") });
		Collection<DynamicVO> financeirosBaixaColl = Collections.checkedCollection(dwfFacade.findByDynamicFinderAsVO(financeirosBaixaFinder), DynamicVO.class);

		if (financeirosBaixaColl.isEmpty()) {
			return;
		}

		Element baixaXml = new Element("baixa");
		int atualFin = cabVO.asInt("TipoOperacao.ATUALFIN");

		MGEAuthorizationManager authManager = new MGEAuthorizationManager();
		boolean temAcessoAmbos = authManager.possuiAcesso("br.com.meldaria.fin.cad.movimentacaoFinanceira", "Baixa", AuthenticationInfo.getCurrent().getUserID());
		boolean temAcessoRec = authManager.possuiAcesso("br.com.meldaria.fin.cad.movimentacaoFinanceira", "BaixaRec", AuthenticationInfo.getCurrent().getUserID());
		boolean temAcessoDesp = authManager.possuiAcesso("br.com.meldaria.fin.cad.movimentacaoFinanceira", "BaixaDesp", AuthenticationInfo.getCurrent().getUserID());

		// "Baixa" access covers both directions. Any ATUALFIN other than 1 or -1 adds no
		// restriction flag.
		if ((atualFin == 1) && ((!temAcessoRec) && (!temAcessoAmbos)))
			XMLUtils.addAttributeElement(baixaXml, "semAcessoRec", "true");
		else if ((atualFin == -1) && ((!temAcessoDesp) && (!temAcessoAmbos)))
			XMLUtils.addAttributeElement(baixaXml, "semAcessoDesp", "true");

		for (DynamicVO financeiroVO : financeirosBaixaColl) {
			XMLUtils.addContentElement(baixaXml, "parcela", financeiroVO.asBigDecimal("NUFIN"));
		}

		Element juroObrigatorioXml = new Element("juroObrigatorio");
		juroObrigatorioXml.setText(MGEFinParameter.getParameter("calculo.juro.obrigatorio").toString());

		Element event = new Element("event");
		event.addContent(baixaXml);
		event.addContent(juroObrigatorioXml);

		serviceCtx.addClientEvent("br.com.meldaria.mgecomercial.event.baixaPortal", event);
	}

	public void excluirItemNota(ServiceContext serviceCtx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			setupContext(serviceCtx);
			Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
			Element itemElem = XMLUtils.getRequiredChild(XMLUtils.getRequiredChild(notaElem, "itens"), "item");
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO itemDAO =  EntityFacadeFactory.getDWFFacade().getDAOInstance("ItemNota");
			EntityPrimaryKey key = itemDAO.getPrimaryKeyFromXMLElement(itemElem);
			PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey(itemDAO.getEntityName(), key);
			DynamicVO oldItemVO = (DynamicVO) itemEntity.getValueObject();
			// A facilitated deletion removes every item of the note with the same product, not
			// only the one in the request.
			boolean ehExclusaoFacilitada = "true".equals((String)JapeSession.getProperty("br.com.meldaria.mgefin.exclusao.facilitada"));						
						
			if (ehExclusaoFacilitada) {
				Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.CODPROD = ? ", new Object[] {oldItemVO.asBigDecimal("NUNOTA"), oldItemVO.asBigDecimal("CODPROD")}));
				
				for (PersistentLocalEntity persistentNotas : itensNota) {
					oldItemVO = (DynamicVO) persistentNotas.getValueObject();
					
					excluirItemNota(oldItemVO, dwfEntityFacade, itemDAO, persistentNotas, serviceCtx);
				}
				// Each call above already runs the full single-item deletion, so falling through
				// would repeat it.
				return;	//Todo o esquema a baixo já está sendo executado no metodo acima
			}
			
			excluirItemNota(oldItemVO, dwfEntityFacade, itemDAO, itemEntity, serviceCtx);
		} 
		finally {
			// Cleared on every exit so the flag does not carry over into later work in this
			// thread's session context.
			JapeSessionContext.removeProperty("calcular.outros.impostos");
			JapeSession.close(hnd);
    	}
	}
}
