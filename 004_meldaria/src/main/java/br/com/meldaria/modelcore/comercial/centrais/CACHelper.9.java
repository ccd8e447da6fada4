package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosCTeHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.comercial.nfse.NFSeHelpper;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;
import br.com.meldaria.modelcore.custommodule.CustomCallBackUtils;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.ComplianceRegistrosHelper;
import br.com.meldaria.modelcore.util.CentralNotasUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import org.jdom.Element;

public class CACHelper {

	/**
	 * Instance state filled by transmiteDocumento and read by isAbrasABRASF204.
	 */
	private String paramNfseAbrasf204;

	/**
	 * Classe de apoio para informacoes de itens divergentes
	 */
	private static class ItemDivergente {
		BigDecimal sequencia;
		BigDecimal vlrUnitAnterior;
		BigDecimal vlrUnitAtual;
		BigDecimal codProduto;
		String descricaoProduto;
	}

	/**
	 * Realiza o faturamento de um pedido a partir de uma central de faturamento
	 *
	 * @param jdbc  wrapper para acesso a base de dados
	 * @param nuNota nota de origem para faturar
	 * @param codTipOperDestino TOP de destino
	 * @param serie Serie de destino, podendo ser nula
	 * @param tipoMovimentoOrigem tipo de movimento da TOP de origem
	 * @param tipoMovimentoDestino tipo de movimento da TOP de destino
	 * @param topDestinoPresente se escolheu top de destino ou nao
	 * @param datEntSai data entrada/saida
	 * @param hrEntSai hora entrada/saida, podendo ser nula
	 * @param exclusivoEstoque se verdadeiro, fatura em estoque e deixa os itens pendentes
	 */
	public static BigDecimal faturarPedido(JdbcWrapper jdbc,
			BigDecimal nuNota, BigDecimal codTipOperDestino, String serie,
			String tipoMovimentoOrigem, String tipoMovimentoDestino, boolean topDestinoPresente, Timestamp datEntSai, Timestamp hrEntSai, boolean exclusivoEstoque) throws Exception {
			// Delegates with ehWizardFaturamento set to false.
			return faturarPedido(jdbc, nuNota, codTipOperDestino, serie, tipoMovimentoOrigem, tipoMovimentoDestino, topDestinoPresente, datEntSai, hrEntSai, exclusivoEstoque, false);
	}
		
	/**
	 * Realiza o faturamento de um pedido a partir de uma central de faturamento
	 *
	 * @param jdbc  wrapper para acesso a base de dados
	 * @param nuNota nota de origem para faturar
	 * @param codTipOperDestino TOP de destino
	 * @param serie Serie de destino, podendo ser nula
	 * @param tipoMovimentoOrigem tipo de movimento da TOP de origem
	 * @param tipoMovimentoDestino tipo de movimento da TOP de destino
	 * @param topDestinoPresente se escolheu top de destino ou nao
	 * @param dtEntSai data entrada/saida
	 * @param hrEntSai hora entrada/saida, podendo ser nula
	 * @param exclusivoEstoque se verdadeiro, fatura em estoque e deixa os itens pendentes
	 * @param ehWizardFaturamento se a origem do faturamento e via wizard de faturamento
	 * @return nota gerada pelo faturamento, ou a nota de origem se nenhuma foi gerada
	 */
	public static BigDecimal faturarPedido(JdbcWrapper jdbc,
			BigDecimal nuNota, BigDecimal codTipOperDestino, String serie,
			String tipoMovimentoOrigem, String tipoMovimentoDestino, boolean topDestinoPresente, Timestamp dtEntSai, Timestamp hrEntSai, boolean exclusivoEstoque, boolean ehWizardFaturamento) throws Exception {
		
		CentralFaturamento centralFat = new CentralFaturamento();

		CentralFaturamento.ConfiguracaoFaturamento cfgFat = centralFat.getConfiguracaoFaturamento();
		cfgFat.setCodTipOper(codTipOperDestino);
		cfgFat.setSerie(serie);
		cfgFat.setTipMov(tipoMovimentoOrigem);
		cfgFat.setTipMovDest(tipoMovimentoDestino);
		cfgFat.setUsaTopDestino(topDestinoPresente);
		cfgFat.setDtEntSai(dtEntSai);
		// Forces one note per order and a single resulting note.
		cfgFat.setUmaNotaPorPedido(true);
		cfgFat.setUmaNota(true);
		cfgFat.setEhWizardFaturamento(ehWizardFaturamento);
		// When false, both settings keep the configuration's defaults.
		if(exclusivoEstoque) {
			cfgFat.setFaturaEmEstoque(true);
			cfgFat.setDeixarItemPendente(true);
		}
		// A null hour keeps the configuration's default.
		if( hrEntSai != null ) {			
			cfgFat.setHrEntSai(hrEntSai);
		}
		centralFat.setConfiguracaoFaturamento(cfgFat);

		Set<BigDecimal> setNunota = centralFat.fatura1(nuNota, jdbc);

		// If nothing is generated, the origin note is returned and broadcast. If several notes
		// come back, only the first one the iterator yields is used.
		if (setNunota != null && setNunota.size() > 0) {
			nuNota = setNunota.iterator().next();
		}

		HashMap<String, Object> dadosMessage = new HashMap<String, Object>();

		dadosMessage.put("NUNOTA", nuNota);

		sendMessageToBroadcaster(dadosMessage);
		return nuNota;
	}

	/*
	 * Notifica o faturamento das notas
	 * */
	private static void sendMessageToBroadcaster(HashMap<String, Object> dadosMessage) {
		// A notification failure is swallowed, so the generated note is still returned.
		try{
			MessageBroadcaster.getSingleton().sendMessage(new Message("faturamento", "notas.faturadas", dadosMessage, null));
		}catch(Exception e){
			// Falha na notificacao e ignorada
		}
	}

	
	private boolean isAbrasABRASF204(int codMunicipioIBGE){
		// This is a plain substring search on the parameter text, so no separator format is
		// needed. It reads the field set in transmiteDocumento, so it gives false until that
		// method has run on this instance.
		return StringUtils.getNullAsEmpty(paramNfseAbrasf204).indexOf(String.valueOf(codMunicipioIBGE)) > -1;
	}
	

	/**
	 * Emite os documentos relacionados atraves de lote de transmissao 
	 * 
	 * @throws Exception
	 */
	public ServicosNFeHelper2.RelatorioServicosNfe transmiteDocumento(DynamicVO cabVO, final BarramentoRegra.DadosBarramento dadosBarramento) throws Exception {

		BigDecimal nuNota = (BigDecimal) cabVO.asBigDecimal("NUNOTA");
		ServicosNFeHelper2.RelatorioServicosNfe relatorioServicos = new ServicosNFeHelper2.RelatorioServicosNfe();
		// Reloaded on every call, before any branch that calls isAbrasABRASF204.
		paramNfseAbrasf204 = StringUtils.getNullAsEmpty(MGECoreParameter.getParameterAsString("mge.nfse.abrasf.204"));

		try{
			// Nothing is transmitted while releases are pending or STATUSNOTA is not "L". The
			// caller then gets the empty report created above, never null.
			if (dadosBarramento.getLiberacoesSolicitadas().isEmpty() && "L".equals(cabVO.asString("STATUSNOTA"))) {

				// When this is true, the NF-e and NFS-e branches are skipped. The CT-e, CT-e OS
				// and NFCom branches are not gated by it.
				boolean receberAntesAprovarNota = RecebimentoComCartaoHelper.addReceberAntesAprovarClientEvent(cabVO);

				if (ComercialUtils.ehNFE(cabVO) && !receberAntesAprovarNota) {
					Collection<BigDecimal> notasConfirmadas = new ArrayList<BigDecimal>();
					notasConfirmadas.add(nuNota);
					// Version 2 or higher goes through ServicosNFeHelper2; lower versions use the
					// older helper.
					int versaoNfe = ServicosNFeHelper2.resolveVersoesNFe(notasConfirmadas);

					if (versaoNfe >= 2){
						ServicosNFeHelper2 helper2 = ServicosNFeHelper2.build();
						// Emission types 4 and 2 mark the DANFE instead of generating a
						// transmission batch.
						if (cabVO.asInt("TPEMISNFE") != 4 && cabVO.asInt("TPEMISNFE") != 2) {
							helper2.gerarLotes(notasConfirmadas);
						} else {
							helper2.marcarDanfeSeguranca(notasConfirmadas);
						}
						relatorioServicos = helper2.getRelatorioServicos();
					} else {
						ServicosNFeHelper servicosNfeHelper = new ServicosNFeHelper();

						if (cabVO.asInt("TPEMISNFE") != 4 && cabVO.asInt("TPEMISNFE") != 2) {
							servicosNfeHelper.getInformacoesLoteNfe().setLisNotasSelecionadas(notasConfirmadas);
							servicosNfeHelper.prepararInformacoesNfe(notasConfirmadas);
							servicosNfeHelper.selecaoNotasLote(true);
							servicosNfeHelper.gerarLote();
						} else {
							servicosNfeHelper.prepararInformacoesNfe(notasConfirmadas);
							servicosNfeHelper.selecaoImprimeDanfe();
							servicosNfeHelper.imprimeDanfe();
						}
						relatorioServicos = servicosNfeHelper.getRelatorioServicosNfe();
					}
					// A null report adds no print requests.
					if (relatorioServicos != null)
						dadosBarramento.addImpressaoSolicitada(relatorioServicos.getImpressoesSolicitadas());
				
				} else if (ComercialUtils.ehNFSE(cabVO) && ! receberAntesAprovarNota) {
					// NFS-e is sent only when TIPTRANSMNFSE is "A". Other values leave the note
					// untransmitted here.
					if(("A").equals(cabVO.asString("Empresa.EmpresaFinanceiro.TIPTRANSMNFSE"))){	
					    NFSeHelpper helpper = new NFSeHelpper();
					    JapeSession.SessionHandle hnd = null;
					    JdbcWrapper jdbc = null;
					    
					    Collection<BigDecimal> listaNotasSubstituicao = new ArrayList<BigDecimal>();
					    int codigoMunicipio = cabVO.asInt("Empresa.Cidade.CODMUNFIS");
					    NFSeHelpper nfsehelpper = new NFSeHelpper();
					    boolean provedorServicoSubstituicao = nfsehelpper.usaSubstituicaoEspecifica(codigoMunicipio);
					    
					    // The substitution query runs only for providers with specific
					    // substitution. Otherwise the list stays empty.
					    if(provedorServicoSubstituicao) {
					    	try {
						    	hnd = JapeSession.open();
								EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
								jdbc = dwfEntityFacade.getJdbcWrapper();
								jdbc.openSession();
								NativeSql sql = new NativeSql(jdbc);
								
								sql.appendSql("SELECT CAB.NUNOTA FROM ");
								sql.appendSql("TGFCAB CAB ");
								sql.appendSql("INNER JOIN TSIEMP EMP ON EMP.CODEMP = CAB.CODEMP ");
								sql.appendSql("INNER JOIN TSICID CID ON CID.CODCID = EMP.CODCID ");
								sql.appendSql("AND CID.TEMSUBSTITNFSE = 'S' ");
								sql.appendSql("AND CID.NFSETEMPLATESUBST = 'S' ");
								sql.appendSql("WHERE CAB.NUNOTASUB IS NOT NULL AND ");
								// The IN clause holds only this note. The list is non-empty only
								// when the note has NUNOTASUB and its company's city has both
								// substitution flags set to 'S'.
								sql.appendSql(SQLUtils.buildINClauseByValues("CAB.NUNOTA", Arrays.asList(new BigDecimal[] { nuNota }) ));
								
								ResultSet rs = sql.executeQuery();
								
								while (rs.next()){
									listaNotasSubstituicao.add(rs.getBigDecimal(1));
								} 
					    	} finally {
								JapeSession.close(hnd);
					    	}
						}
					    if (!listaNotasSubstituicao.isEmpty()){
						    //Cancelamento por Substituicao
							BigDecimal codUsuLogado = BigDecimal.ZERO;
							String justificativa = "Este é um cancelamento por substituição.";
							CentralCabecalhoNota.CancelamentoNotaCtx cancelNotaCtx = new CentralCabecalhoNota.CancelamentoNotaCtx(codUsuLogado, justificativa);
							CentralCabecalhoNota centralcab = new CentralCabecalhoNota(); 
							Element acompanhamentos = new Element("acompanhamentos");
							// Validation runs before the substitution batch is sent. If it throws,
							// no batch is sent.
							centralcab.validaCancelamentoNota(cancelNotaCtx, acompanhamentos, cabVO);
							helpper.enviarLoteSubstituicaoNFSe(listaNotasSubstituicao);
							ImpressaoNotaHelpper impressaoHelpper = helpper.imprimeNFSe(Arrays.asList(new BigDecimal[] {nuNota}));
							if (impressaoHelpper != null && !impressaoHelpper.getImpressoesSolicitadas().isEmpty()) {
								dadosBarramento.addImpressaoSolicitada(impressaoHelpper.getImpressoesSolicitadas());
							}
						} else {
							// The substitution flag is set in the session only when NUNOTASUB is
							// non-zero and the fiscal city code matches one of these three cases.
							// The Uberlandia case also needs its code in the ABRASF 2.04
							// parameter.
							if (!BigDecimal.ZERO.equals(cabVO.asBigDecimalOrZero("NUNOTASUB")) 
							    && cabVO.asBigDecimal("Empresa.Cidade.CODMUNFIS").compareTo(new BigDecimal(5300108)) == 0){
								JapeSession.putProperty("substituicao.df.nfse", Boolean.TRUE);
							} else if (!BigDecimal.ZERO.equals(cabVO.asBigDecimalOrZero("NUNOTASUB")) 
								    && cabVO.asInt("Empresa.Cidade.CODMUNFIS") == MunicipioIBGE.BOFETE.getValue()) {
								JapeSession.putProperty("substituicao.df.nfse", Boolean.TRUE);
							} else if (!BigDecimal.ZERO.equals(cabVO.asBigDecimalOrZero("NUNOTASUB")) 
								    && cabVO.asInt("Empresa.Cidade.CODMUNFIS") == MunicipioIBGE.UBERLANDIA.getValue() && isAbrasABRASF204(MunicipioIBGE.UBERLANDIA.getValue())) {
								JapeSession.putProperty("substituicao.df.nfse", Boolean.TRUE);
							}
							helpper.enviarLoteNFSe(Arrays.asList(new BigDecimal[] {nuNota}));
							ImpressaoNotaHelpper impressaoHelpper = helpper.imprimeNFSe(Arrays.asList(new BigDecimal[] {nuNota}));
							if (impressaoHelpper != null && !impressaoHelpper.getImpressoesSolicitadas().isEmpty()) {
								dadosBarramento.addImpressaoSolicitada(impressaoHelpper.getImpressoesSolicitadas());
							}
						}
					}
				} else if (ComercialUtils.ehCTE(cabVO)) {
					ServicosCTeHelper cteHelper = new ServicosCTeHelper();

					// Emission types 4 and 5 mark FSDA instead of generating a batch.
					if (cabVO.asInt("TPEMISCTE") != 4 && cabVO.asInt("TPEMISCTE") != 5) {
						cteHelper.gerarLotes(Arrays.asList(new BigDecimal[] { nuNota }));
					} else {
						cteHelper.marcarFSDA(Arrays.asList(new BigDecimal[] { nuNota }));
					}
					relatorioServicos = cteHelper.getRelatorioServicos();
					if (relatorioServicos != null)
						dadosBarramento.addImpressaoSolicitada(relatorioServicos.getImpressoesSolicitadas());
				} else if (ComercialUtils.ehCTeOS(cabVO)) {
					// No report is taken from this helper, so the empty report from the start is
					// returned.
					ServicosCTeHelper cteHelper = new ServicosCTeHelper();
					cteHelper.gerarLotes(Arrays.asList(new BigDecimal[] { nuNota }));
				} else if (ComercialUtils.ehNFCom(cabVO)) {
					ServicosNFComHelper cteHelper = ServicosNFComHelper.build();
					cteHelper.gerarLotes(Arrays.asList(new BigDecimal[] { nuNota }));
				}
			} 
			return relatorioServicos;

		} finally {
			// Runs on every exit, including exceptions and the paths that transmit nothing.
			JapeSession.removeProperty("ignorar.impressao.pdv");
		}

	}

	public BarramentoRegra processarConfirmacao(BigDecimal nuNota) throws Exception {
		// Defaults to no price update and execAndCommit set to true.
		return  processarConfirmacao(nuNota, false);
	}
	public BarramentoRegra processarConfirmacao(BigDecimal nuNota, boolean atualizaPrecoItemPedCompra) throws Exception {
		return  processarConfirmacao(nuNota, atualizaPrecoItemPedCompra, true);
	}
	public BarramentoRegra processarConfirmacao(BigDecimal nuNota, boolean atualizaPrecoItemPedCompra, boolean execAndCommit) throws Exception {
		String sessaoNotas = null;
		Throwable error = null;		
		BarramentoRegra bRegras = null;
		FinalWrapper cabState = null;
		try {

			// Runs first, so a blocked record stops confirmation before any callback or check.
			ComplianceRegistrosHelper.isMovBloq("CAB", nuNota);
			bRegras = BarramentoRegra.build(this.getClass(), "regrasConfirmacaoCAC.xml", AuthenticationInfo.getCurrent());

			// Fired after the rule bus is built, so listeners always receive a non-null bRegras.
			CustomCallBackUtils.fire("central.processarConfirmacao.before", new Object[] { "nunota", nuNota, "bregras", bRegras } );

			// Verifica a nota de nacionalizacao
			ImpostosHelpper impostosHelper = new ImpostosHelpper();
			impostosHelper.verificaNotaDeNacionalizacao(nuNota);

			// Verifica a nota de origem quando o parâmetro de planejamento de entrega de cestas está ativo
			boolean utilizaPlanejamento = MGECoreParameter.getParameterAsBoolean("com.utiliza.planej.entrega.cestas.skw");

			if(utilizaPlanejamento){
				verificarNotaDeOrigemConfirmada(nuNota);
			}

			// Verifica se a nota de compra vinculada está confirmada
			verificarNotaDeCompraConfirmada(nuNota);

			if(atualizaPrecoItemPedCompra) {
				atualizarPrecoItemPedCompra(nuNota);
			}

			sessaoNotas = CentralNotasUtil.registrarSessaoNotas(Arrays.asList(new BigDecimal[] { nuNota }));
			// Publishes the rule bus in the service context before confirmation runs.
			ServiceContext.getCurrent().setAttribute("barramento.regras.confirmacao", bRegras);
			cabState = confirmarNota(nuNota, bRegras, execAndCommit);
			processarNotaConfirmada(nuNota, bRegras, cabState, execAndCommit);
			
			return bRegras;

		} catch (Exception e) {
			// Kept so the after-callback can receive it; the exception is rethrown unchanged.
			error = e;
			throw e;
		} finally {
			// If a step before registration throws, sessaoNotas is still null at this point.
			CentralNotasUtil.finalizaSessao(sessaoNotas);
			// cab_state is null when confirmarNota did not return.
			PrePersistEntityState ppe = (PrePersistEntityState) (cabState != null ? cabState.getWrapperReference() : null);
			CustomCallBackUtils.fire("central.processarConfirmacao.after", new Object[] { "nunota", nuNota, "bregras", bRegras, "cab_state", ppe, "error", error } );
		}		
	}
	
	/**
	 * Atualiza o preço dos itens da nota quando sua TOP consta no parâmetro 'com.tops.atual.preco.ped.compra',
	 * notificando os itens cujo valor unitário mudou.
	 * 
	 * @throws Exception
	 */
	private void atualizarPrecoItemPedCompra(BigDecimal nuNota) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {

			hnd = JapeSession.open();
			// The parameter is a comma-separated list of TOP codes. A token that does not parse
			// raises a registered IllegalArgumentException (CORE_E04187).
			Collection<BigDecimal> tiposOperacaoAtualizar = StringUtils.buildTokens((String) MGECoreParameter.getParameter("com.tops.atual.preco.ped.compra"), ",", new StringUtils.TokenBuilder() {
				@Override
				public Object buildToken(String token) {
					try {
						return BigDecimalUtil.valueOf(token);
					} catch (Exception e) {
						throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04187", new IllegalArgumentException("Parâmetro 'TOPATLPCOPEDCPA' com formato inválido"));
					}
				};
			});

			// A null or empty list leaves every price untouched.
			if(tiposOperacaoAtualizar != null && !tiposOperacaoAtualizar.isEmpty()) {

				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				DynamicVO oldCabVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});

				if(oldCabVO != null) {

					BigDecimal codTipOper = oldCabVO.asBigDecimal("CODTIPOPER");
					// contains uses BigDecimal.equals, which does compare scale. A parameter token
					// "10.0" would not match a CODTIPOPER of 10.
					if(tiposOperacaoAtualizar.contains(codTipOper)) {

						Collection<DynamicVO> oldItensVO = entityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{nuNota}));
						if(oldItensVO != null && !oldItensVO.isEmpty()) {

							//Monta XML
							CentralItemNota centralItemNota = new CentralItemNota();
							centralItemNota.setAplicarDescontoUnidadesAlternativas(true);
							Element itens = new Element("itens");
							XMLUtils.addAttributeElement(itens, "iniProdutos", true);

							List<ItemDivergente> itensDivergentes = new ArrayList<ItemDivergente>();
							for (DynamicVO itemVO : oldItensVO) {
								// VLRUNIT is read before and after the update in the same
								// normalizarUnidades(true) state, so the two values are in the
								// same unit. The update itself runs in the false state.
								normalizarUnidades(itemVO, true);
								BigDecimal vlrUnitAnterior = itemVO.asBigDecimalOrZero("VLRUNIT");

								normalizarUnidades(itemVO, false);
								atualizarValores(itemVO, centralItemNota);

								normalizarUnidades(itemVO, true);
								BigDecimal vlrUnitAtual = itemVO.asBigDecimalOrZero("VLRUNIT");

								// compareTo ignores scale, so 10.0 and 10.00 are not divergent.
								// Only items whose value really changed are reported and put into
								// the update XML.
								if(vlrUnitAtual.compareTo(vlrUnitAnterior) != 0) {
									//Armazena as informações para exibição da mensagem.
									ItemDivergente itemDivergente = new ItemDivergente();
									itemDivergente.sequencia = itemVO.asBigDecimal("SEQUENCIA");
									itemDivergente.vlrUnitAnterior = vlrUnitAnterior;
									itemDivergente.vlrUnitAtual = vlrUnitAtual;
									itemDivergente.codProduto = itemVO.asBigDecimal("CODPROD");
									itemDivergente.descricaoProduto = itemVO.asString(String.format("%s.%s", "Produto", "DESCRPROD"));
									itensDivergentes.add(itemDivergente);

									//Monta o Elemento único para o item
									itens.addContent(montarXMLItem(itemVO));
								}

							}

							// Item updates and the notification happen only when at least one unit
							// value changed.
							if(!itensDivergentes.isEmpty()) {
								// Atualiza itens
								realizarAtualizacaoItens(nuNota, itens, hnd);
								// VLRNOTA comes from the header read before the update, so it is
								// the previous total.
								enviarClientEventAtualValor(entityFacade, nuNota, oldCabVO.asBigDecimal("VLRNOTA"), itensDivergentes);
							}
						}
					}
				}
			}

		} finally {
			// Closed even on failure. The same handle is passed to realizarAtualizacaoItens.
			JapeSession.close(hnd);
		}
	}

}
