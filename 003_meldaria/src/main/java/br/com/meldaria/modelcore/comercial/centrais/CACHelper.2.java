package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import org.jdom.Element;

/**
 * Applies item inclusions and changes from a service request to an existing note (NUNOTA),
 * including lists expanded per stock control, alternative kit components, MPs and progressive
 * discounts.
 */
public class CACHelper {
	
	/**
	 * Everything runs inside one JapeSession; the finally block closes it even when validation
	 * throws, so session properties set here do not outlive the call.
	 */
	public void incluirAlterarItemNota(ServiceContext serviceCtx) throws Exception {
			
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();	
				
				setupContext(serviceCtx);
				
				Element notaElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "nota");
				BigDecimal nuNota = XMLUtils.getRequiredAttributeAsBigDecimal(notaElem, "NUNOTA");
				Element itensElem = XMLUtils.getRequiredChild(notaElem, "itens");
				
				//*****************TRATAMENTO DE LISTA************************
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

				// With a controles list, only the first item element is a template; it is cloned
				// once per controle, and each clone carries that controle's name and quantity.
				Element controles = notaElem.getChild("controles");
				if (controles != null) {
					Element item = itensElem.getChild("item");
					
					BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(item, "CODPROD");
										
					DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
					
					DynamicVO produtoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
					// Expansion by list is accepted only for products with TIPCONTEST "S"; any
					// other value aborts the whole request.
					if (!"S".equals(produtoVO.asString("TIPCONTEST"))) {
						throw new Exception(String.format("Produto %s - %s não tem controle de estoque por lista e não pode ser incluido atráves do facilitador.",
								new Object[] { codProd, produtoVO.asString("DESCRPROD") }));
					}
					
					// First pass only sums qty * VLRUNIT over all controles, giving vlrTotGeral.
					// Example: quantities 2 and 3 at VLRUNIT 10 give 50.
					BigDecimal vlrTotGeral = BigDecimal.ZERO;
					for (Object controle : controles.getChildren()) {
						Element newItem = (Element)item.clone();
						BigDecimal qtdNeg = XMLUtils.getAttributeAsBigDecimalOrZero((Element)controle, "qtd");
						vlrTotGeral = vlrTotGeral.add(qtdNeg.multiply(XMLUtils.getContentChildAsBigDecimal(newItem, "VLRUNIT")));
					}
					
					// The template is removed before the clones are appended, so only the clones
					// reach persistence.
					itensElem.removeChildren("item");
					
					boolean temAlgumItemParaIncluir = false;
					
					boolean ehTransferencia = "T".equals(cabVO.asString("TIPMOV"));										
					boolean isInsertion = XMLUtils.getAttributeAsBoolean(notaElem, "isInsertion");
					
					boolean paramTruncaVlrTotal = (Boolean) MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot");
					boolean ehCupomFiscal = "CF".equals(cabVO.asString("SERIENOTA")) || cabVO.asBoolean("TipoOperacao.CUPOMFISCAL") || "A".equals(cabVO.asString("TipoOperacao.BASENUMERACAO"));
					
					for (Object controle : controles.getChildren()) {
						
						Element newItem = (Element)item.clone();
						
						BigDecimal qtdNeg = XMLUtils.getAttributeAsBigDecimalOrZero((Element)controle, "qtd");
						
						String strControle = XMLUtils.getAttributeAsString((Element)controle, "nome");
						
						codProd = XMLUtils.getContentChildAsBigDecimal(newItem, "CODPROD");					
						
						// Quantidade zero: remove o item existente com este controle
						if (qtdNeg.doubleValue() == 0.0D) {	
							// On insertion a zero quantity just drops that controle. On alteration
							// it deletes the existing item with the same product and controle, and
							// only the first match.
							if (!isInsertion) {
								
								Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.CODPROD = ? AND this.CONTROLE = ? ", new Object[] { nuNota, codProd, strControle }));
								
								
								if (!itensNota.isEmpty()) {
									
									PersistentLocalEntity persistentItemNota = (PersistentLocalEntity)itensNota.iterator().next();
									
									DynamicVO itemNotaVO = (DynamicVO)persistentItemNota.getValueObject();
									
									EntityDAO itemDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("ItemNota");
									
									excluirItemNota(itemNotaVO, dwfEntityFacade, itemDAO, persistentItemNota, serviceCtx);
									
								} 
							} 
						} else {
							// Any nonzero quantity satisfies the check at the end. A list of all
							// zeros raises an exception after the deletions above have already
							// run.
							temAlgumItemParaIncluir = true;
							BigDecimal sequencia = XMLUtils.getContentChildAsBigDecimal(newItem, "SEQUENCIA");
							// When a sequence is sent, the item already stored for this controle
							// is reused. Its taxes are cleared, then copied into the clone with
							// its stored SEQUENCIA. With no such item, SEQUENCIA is blanked.
							if (sequencia != null) {

								Collection itensNota = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.CODPROD = ? AND this.CONTROLE = ? ", new Object[] { nuNota, codProd, strControle }));
								
								if (!itensNota.isEmpty()) {
									
									DynamicVO itemVO = (DynamicVO)itensNota.iterator().next();
									CentralItemNota centralItemNota = new CentralItemNota();
									centralItemNota.inicializaNota(itemVO.asDymamicVO("CabecalhoNota"));
									centralItemNota.limpaImpostos(itemVO);
									
									///Limpar e recuperar os impostos do item 
									
									XMLUtils.setText(newItem.getChild("BASEIPI"), itemVO.asBigDecimal("BASEIPI"));
									XMLUtils.setText(newItem.getChild("ALIQIPI"), itemVO.asBigDecimal("ALIQIPI"));
									XMLUtils.setText(newItem.getChild("VLRIPI"), itemVO.asBigDecimal("VLRIPI"));
									XMLUtils.setText(newItem.getChild("BASEICMS"), itemVO.asBigDecimal("BASEICMS"));
									XMLUtils.setText(newItem.getChild("ALIQICMS"), itemVO.asBigDecimal("ALIQICMS"));
									XMLUtils.setText(newItem.getChild("VLRICMS"), itemVO.asBigDecimal("VLRICMS"));
									XMLUtils.setText(newItem.getChild("BASESUBSTIT"), itemVO.asBigDecimal("BASESUBSTIT"));
									XMLUtils.setText(newItem.getChild("VLRSUBST"), itemVO.asBigDecimal("VLRSUBST"));
									XMLUtils.setText(newItem.getChild("BASESTUFDEST"), itemVO.asBigDecimal("BASESTUFDEST"));
									XMLUtils.setText(newItem.getChild("VLRICMSUFDEST"), itemVO.asBigDecimal("VLRICMSUFDEST"));
									
									
									XMLUtils.setText(newItem.getChild("BASESTANT"), itemVO.asBigDecimal("BASESTANT"));
									XMLUtils.setText(newItem.getChild("CSOSN"), itemVO.asBigDecimal("CSOSN"));
									

									newItem.getChild("SEQUENCIA").setText(itemVO.asBigDecimal("SEQUENCIA").toString());
								} else {
									newItem.getChild("SEQUENCIA").setText("");
								} 
							} 

							newItem.getChild("QTDNEG").setText(qtdNeg.toString());
							newItem.getChild("CONTROLE").setText(strControle);
							
							if (ehTransferencia) {
								newItem.getChild("CONTROLEDEST").setText(strControle);
							}
							newItem.getChild("CONTROLEDEST").setText(strControle);
							
							// VLRTOT is recomputed per clone from its own quantity and then
							// rounded or truncated. The cupom fiscal flag and the trunca.vlrtot
							// parameter decide which.
							BigDecimal vlrTot = aplicarCasasDecimaisVlrTotal(qtdNeg.multiply(XMLUtils.getContentChildAsBigDecimal(newItem, "VLRUNIT")), ehCupomFiscal, paramTruncaVlrTotal);					
							newItem.getChild("VLRTOT").setText(vlrTot.toString());
							
							BigDecimal percDesc = XMLUtils.getContentChildAsBigDecimal(newItem, "PERCDESC");
							
							// A nonzero PERCDESC takes precedence and is applied to each clone's
							// VLRTOT, rounded to 2 places.
							if (BigDecimalUtil.getValueOrZero(percDesc).doubleValue() != 0.0D) {
								newItem.getChild("VLRDESC").setText(BigDecimalUtil.getRounded(vlrTot.multiply(percDesc).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2).toString());
							} else {
								BigDecimal vlrDesc = XMLUtils.getContentChildAsBigDecimal(newItem, "VLRDESC");
								if (vlrDesc != null && vlrDesc.doubleValue() != 0.0D) {
									// A fixed VLRDESC is read as a discount on the whole list, so
									// it becomes a percentage of vlrTotGeral. Example: VLRDESC 5
									// over 50 gives 10.00%. Clones of 20 and 30 then get 2.00 and
									// 3.00.
									percDesc = BigDecimalUtil.getRounded(vlrDesc.divide(vlrTotGeral, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 2);
									newItem.getChild("PERCDESC").setText(percDesc.toString());
									newItem.getChild("VLRDESC").setText(BigDecimalUtil.getRounded(vlrTot.multiply(percDesc).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX), 2).toString());
								} 
							} 
							itensElem.addContent(newItem);
						} 
					} 
					
					if (!temAlgumItemParaIncluir) {
						throw new Exception("É necessário informar a quantidade de pelo menos um item.");
					}
				} 

				boolean novosItensAdicionados = false;
				// Notes with partially invoiced items are handed to ItemFaturadoHelper first. If
				// it adds items, the client receives a refresh event at the end.
				if (ItemFaturadoHelper.alteraItemFatParcial(nuNota)) {
					
					ItemFaturadoHelper itemFaturadoAlterado = new ItemFaturadoHelper();
					
					novosItensAdicionados = itemFaturadoAlterado.processaItensFaturados(itensElem);
				} 

				boolean inicializaProdutos = XMLUtils.getAttributeAsBoolean(itensElem, "iniProdutos");
				
				// These session properties are set before incluirAlterarItem so item persistence
				// can read them during the same session.
				JapeSession.putProperty("ItemNota.forcar.insercao.mp", Boolean.valueOf(XMLUtils.getAttributeAsBoolean(itensElem, "forcarInsercaoMp")));
				JapeSession.putProperty("br.com.meldaria.com.kit.usa.componentes.alternativos", Boolean.TRUE);

				Element componentesAlternativos = notaElem.getChild("COMPONENTESALTERNATIVOS");
				if (componentesAlternativos != null) {
					// Chosen alternative components are grouped by kit CODPROD. Repeated codes add
					// to the same list.
					Map<BigDecimal, Collection<SuporteKitHelper.ComponenteAlternativo>> mapComponentes = new HashMap<BigDecimal, Collection<SuporteKitHelper.ComponenteAlternativo>>();
					
					for (Element componente : componentesAlternativos.getChildren("COMPONENTE")) {
						SuporteKitHelper.ComponenteAlternativo compAlt = new SuporteKitHelper.ComponenteAlternativo();
						compAlt.codProd = XMLUtils.getContentChildAsBigDecimal(componente, "CODPROD");
						compAlt.controle = XMLUtils.getContentChildAsString(componente, "CONTROLE");
						compAlt.codLocal = XMLUtils.getContentChildAsBigDecimal(componente, "CODLOCAL");
						compAlt.quantidade = XMLUtils.getContentChildAsBigDecimal(componente, "QTDUTILIZADA");

						Collection<SuporteKitHelper.ComponenteAlternativo> colComponentes = mapComponentes.get(compAlt.codProd);
						if (colComponentes != null) {
							colComponentes.add(compAlt);
							mapComponentes.put(compAlt.codProd, colComponentes);
						} else {
							colComponentes = new ArrayList<SuporteKitHelper.ComponenteAlternativo>();
							colComponentes.add(compAlt);
							mapComponentes.put(compAlt.codProd, colComponentes);
						} 
					} 
					
					JapeSession.putProperty("br.com.meldaria.com.kit.componentes.alternativos.escolhidos", mapComponentes);
				} 

				Element mpsElem = notaElem.getChild("mps");
				if (mpsElem != null) {
					
					// Maps CODPROD to QTDNEG; a repeated CODPROD keeps the last quantity.
					Map<BigDecimal, BigDecimal> mps = new HashMap<BigDecimal, BigDecimal>();
					
					for (Element mpElem : mpsElem.getChildren("mp")) {
						
						BigDecimal codigoProduto = XMLUtils.getAttributeAsBigDecimal(mpElem, "CODPROD");						
						BigDecimal quantidadeNegociada = XMLUtils.getAttributeAsBigDecimal(mpElem, "QTDNEG");
						
						mps.put(codigoProduto, quantidadeNegociada);
					} 
					
					JapeSession.putProperty("ItemNota.inserir.mps", mps);
				} 				

				BarramentoRegra.DadosBarramento dadosBarramento = incluirAlterarItem(nuNota, serviceCtx, itensElem, inicializaProdutos);
				
				Element descProg = notaElem.getChild("descontoProgressivo");
				
				if (descProg != null) {
					BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(descProg, "SEQUENCIA");
					// Progressive discounts for this note and sequence are replaced, not merged.
					// Old rows are removed, then new ones get ORDEM 1, 2, ... in element order,
					// all with TIPO "D".
					dwfEntityFacade.removeByCriteria(new FinderWrapper("DescontoProgressivo", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[] { nuNota, sequencia }));

					int i = 1;

					for (Element descontoElem : descProg.getChildren()) {
						DynamicVO vo = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("DescontoProgressivo");
						vo.setProperty("NUNOTA", nuNota);
						vo.setProperty("SEQUENCIA", sequencia);
						vo.setProperty("ORDEM", new BigDecimal(i++));
						vo.setProperty("PERCENTUAL", XMLUtils.getRequiredContentAsBigDecimal(descontoElem));
						vo.setProperty("TIPO", "D");
						dwfEntityFacade.createEntity("DescontoProgressivo", (EntityVO)vo);
					} 
				} 

				EntityDAO itemDAO = dwfEntityFacade.getDAOInstance("ItemNota");
				// The result is built after the discount rows are written, and the history is
				// rebuilt last.
				montaResultado(dadosBarramento, itemDAO, serviceCtx);
				
				if (novosItensAdicionados) {
					Element event = new Element("event");
					event.setAttribute("NUNOTA", nuNota.toString());
					serviceCtx.addClientEvent("br.com.meldaria.mgecom.central.itens.refresh.itens", event);
				} 

				HistoricoPedidoHelper.buildHistorico(nuNota, null);
			} finally {
				JapeSession.close(hnd);
			} 
		}
	
	
	public BarramentoRegra.DadosBarramento incluirAlterarItem(final BigDecimal nuNota, final ServiceContext serviceCtx, final Element itensElem, final boolean inicializaProdutos) throws Exception {
		return this.incluirAlterarItem(nuNota, serviceCtx, itensElem, inicializaProdutos, null);
	}
	
	/**
	 * Items come either from the XML (modifiedVOs null) or from already built value objects. Both
	 * end as PrePersistEntityState entries for the same overload.
	 */
	public BarramentoRegra.DadosBarramento incluirAlterarItem(final BigDecimal nuNota, final ServiceContext serviceCtx, final Element itensElem, final boolean inicializaProdutos, final Collection<DynamicVO> modifiedVOs) throws Exception {
		
		ArrayList itens = new ArrayList();
		
		if (modifiedVOs == null) {
	
			Collection<String> campos = getCamposParaAjustarCasasDecimais(itensElem);
			CentralItemNota centralItemNota = null;
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			
			for (Element itemElem : itensElem.getChildren("item")) {
				
				PrePersistEntityState itemNotaState = buildPrePersistState(itemElem, "ItemNota");
				
				DynamicVO itemVO = itemNotaState.getNewVO();
				// When decimal places must be adjusted, one CentralItemNota is created lazily and
				// reinitialized for each item's note and product.
				if (campos != null) {
					if (centralItemNota == null) {
						centralItemNota = new CentralItemNota();
					}
					
					centralItemNota.inicializaNota(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("CODPROD"));
					centralItemNota.ajustarCasasDecimais(itemVO, campos);
				} 
				itemVO.setAceptTransientProperties(true);

				itemVO.setProperty("CODPRODPAIMP", XMLUtils.getAttributeAsBigDecimal(itemElem, "CODPRODPAIMP"));
				// SEQPRODPAI and INFORMARPRECO come from the itens element, so every item in the
				// request shares them. The other values come from each item.
				itemVO.setProperty("SEQPRODPAI", XMLUtils.getAttributeAsBigDecimal(itensElem, "SEQPRODPAI"));
				itemVO.setProperty("INFORMARPRECO", Boolean.valueOf(XMLUtils.getAttributeAsBoolean(itensElem, "INFORMARPRECO")));
				itemVO.setProperty("CALCULARDESCONTO", XMLUtils.getContentChildAsString(itemElem, "CALCULARDESCONTO"));
				itemVO.setProperty("MANTERVLRUNITINFORMADO", XMLUtils.getContentChildAsString(itemElem, "MANTERVLRUNITINFORMADO"));
				itemVO.setProperty("PRODUTOALTERNATIVO", XMLUtils.getContentChildAsString(itemElem, "PRODUTOALTERNATIVO"));
				itemVO.setProperty("INCLUIDOPELACONSULTAPRODUTO", XMLUtils.getContentChildAsString(itemElem, "INCLUIDOPELACONSULTAPRODUTO"));

				itemVO.setProperty("XTEMPID", XMLUtils.getAttributeAsBigDecimal(itemElem, "XTEMPID"));

				// Items added through product search on a transfer note (TIPMOV "T") may drop the
				// sent price by parameter. A CODLOCALORIG of zero becomes null.
				if (itemVO.asBoolean("INCLUIDOPELACONSULTAPRODUTO") && "T".equals(cabVO.asString("TIPMOV"))) {
					if (MGECoreParameter.getParameterAsBoolean("ignorar.preco.carrinho.movimentacao.interna")) {
						itemVO.setProperty("VLRUNIT", null);
					}
					
					if (itemVO.asBigDecimal("CODLOCALORIG").compareTo(BigDecimal.ZERO) == 0) {
						itemVO.setProperty("CODLOCALORIG", null);
					}
				}

				BigDecimal excluirProdSubstituido = XMLUtils.getRequiredContentChildAsBigDecimal(itemElem, "excluirProdSubstituido");
				// A substituted product's item is deleted by its sequence. The current element is
				// then skipped and never persisted.
				if (excluirProdSubstituido != null) {
					
					PersistentLocalEntity persistentItemNota = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { nuNota, excluirProdSubstituido });
				
					DynamicVO itemNotaVO = (DynamicVO)persistentItemNota.getValueObject();
					EntityDAO itemDAO = dwfEntityFacade.getDAOInstance("ItemNota");
					
					excluirItemNota(itemNotaVO, dwfEntityFacade, itemDAO, persistentItemNota, serviceCtx);
					
					continue;
				} 
				itens.add(itemNotaState);
			} 
		} else {
			
			for (DynamicVO itemVO : modifiedVOs) {
				PrePersistEntityState itemNotaState = buildPrePersistState(null, "ItemNota", itemVO);
				itemVO = itemNotaState.getNewVO();
				itemVO.setAceptTransientProperties(true);
				itens.add(itemNotaState);
			} 
		} 
		return incluirAlterarItem(nuNota, serviceCtx, itens, inicializaProdutos);
	}
	
	public BarramentoRegra.DadosBarramento incluirAlterarItem(final BigDecimal nuNota, final ServiceContext serviceCtx, final Collection itens, final boolean inicializaProdutos) throws Exception {
		AuthenticationInfo autentication = (AuthenticationInfo)serviceCtx.getAutentication();

		return incluirAlterarItem(nuNota, autentication, itens, inicializaProdutos);
	}
	
	/**
	 * The authentication is taken from the service context and passed on with a null second
	 * argument.
	 */
	public BarramentoRegra.DadosBarramento incluirAlterarItem(final BigDecimal nuNota, final AuthenticationInfo autentication, final Collection itens, final boolean inicializaProdutos) throws Exception {
		return incluirAlterarItem(nuNota, null, autentication, itens, inicializaProdutos);
	}
		
}
