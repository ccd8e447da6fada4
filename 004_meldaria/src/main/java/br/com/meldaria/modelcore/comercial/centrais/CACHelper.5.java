package br.com.meldaria.modelcore.comercial.centrais;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.RegraDinamicaHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CabecalhoVendaMais;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConversorUnidadeProduto;
import br.com.meldaria.modelcore.comercial.GestaoVerbaHelper;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.CentralNotasUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

public class CACHelper {
	public static class CheckouException extends Exception {

		public CheckouException() {
			super();
		}

		public CheckouException(String message, Throwable cause) {
			super(message, cause);
		}

		public CheckouException(String message) {
			super(message);
		}

		public CheckouException(Throwable cause) {
			super(cause);
		}
	}

	public interface IncluirAlterarItemListener {
		void setCentralItemNota(CentralItemNota cin);

		void beforeIncluirAlterar(DynamicVO cabVO, Collection<PrePersistEntityState> itens) throws Exception;
	}


	private ItemNotaCallBack itemNotaCallBack;
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

	private Runnable financeiroTardioTask;
	private boolean gerarFinanceiroItemAItem = true;
	private boolean inicializacaoProdutoOnlyNew;
	public interface ItemNotaCallBackExt extends ItemNotaCallBack{
		public void beforePrepare(PrePersistEntityState itemNota) throws Exception;

		public void beforeSave(PrePersistEntityState itemNota) throws Exception;
	}
	
	private List<IncluirAlterarItemListener> incluirAlterarListeners = new ArrayList<IncluirAlterarItemListener>();

	public BarramentoRegra.DadosBarramento incluirAlterarItem(BigDecimal nuNota, BigDecimal nuNotaDuplicada,
			AuthenticationInfo autentication, Collection itens, boolean inicializaProdutos) throws Exception {

		 String sessaoNotas = null;
	
		 try {
		 sessaoNotas=br.com.meldaria.modelcore.util.CentralNotasUtil.registrarSessaoNotas(Arrays.asList(nuNota));
		
	
		// Serializes every include or change of items on the same note: the lock key carries the
		// note number, so two calls for different notes do not block each other.
		TXLock.getSingleton().lockResource("CACHelper:incluirAlterarItem:" + nuNota, true);
		BarramentoRegra bRegrasItens = BarramentoRegra.build(this.getClass(), "regrasCAC.xml", autentication);

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// This first read is the "before" snapshot of the header. It is kept unchanged and later
		// compared with the header re-read after saving, for the sales value check and for
		// financial generation.
		DynamicVO oldCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
		JapeSession.getCurrentSession().registryAsUnpluggedVO("mge-dwf@CabecalhoNota", oldCabVO);

		// Caso nota complementar, ignora a liberação por alçada
		if ("S".equals(oldCabVO.asString("TipoOperacao.COMPLEMENTO"))) {
			JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
		}

		ArrayList<BigDecimal> sequencias = new ArrayList<BigDecimal>();
		ComercialUtils.validarStatusAlteracaoNFeNFSe(oldCabVO);

		// A second, separate read of the header. Pricing, transfer and benefit checks use this
		// copy, so they do not share state with the snapshot above.
		DynamicVO cabecalhoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
		
		DynamicVO tipoOperacaoVO = cabecalhoVO.asDymamicVO("TipoOperacao");

		// In currency notes, the values the caller sent are copied into transient *_OLD properties
		// before pricing can overwrite them. Without this copy, price lookup would only see
		// recalculated values.
		if (tipoOperacaoVO.asBoolean("OPERCOMMOEDA")) {//estamos em nota em moeda
			// Guarda nos itens os valores originais, usados na obtencao dos precos do item
			Iterator ite = itens.iterator();
			while (ite.hasNext()) {
				PrePersistEntityState itemNotaState = (PrePersistEntityState) ite.next();
				DynamicVO itemVO = itemNotaState.getNewVO();
				// Needed before setting properties that are not entity columns, such as the *_OLD
				// values.
				itemVO.setAceptTransientProperties(true);
				itemVO.setProperty("VLRUNIT_OLD", itemVO.asBigDecimalOrZero("VLRUNIT"));
				itemVO.setProperty("VLRDESC_OLD", itemVO.asBigDecimalOrZero("VLRDESC"));
				itemVO.setProperty("VLRTOT_OLD", itemVO.asBigDecimalOrZero("VLRTOT"));
				itemVO.setProperty("VLRUNITMOE_OLD", itemVO.asBigDecimalOrZero("VLRUNITMOE"));
				itemVO.setProperty("VLRDESCMOE_OLD", itemVO.asBigDecimalOrZero("VLRDESCMOE"));
				itemVO.setProperty("VLRTOTMOE_OLD", itemVO.asBigDecimalOrZero("VLRTOTMOE"));
			}
		}
		// A null, zero or negative duplicate number means this is a plain include or change, not a
		// duplication.
		boolean ehDuplicacaoNota = BigDecimalUtil.getValueOrZero(nuNotaDuplicada).compareTo(BigDecimal.ZERO) > 0;
		CentralItemNota centralItemNota = new CentralItemNota();
		centralItemNota.setDuplicandoNota(ehDuplicacaoNota);

		for (IncluirAlterarItemListener listener : incluirAlterarListeners) {
			listener.setCentralItemNota(centralItemNota);
			listener.beforeIncluirAlterar(oldCabVO, itens);
		}
		
		// When a checkout summary is in the session, item errors are collected in it instead of
		// stopping the loop. After the last item they are raised together as one CheckouException.
		ResumoCheckoutProduto resumo = (ResumoCheckoutProduto) (JapeSession.hasCurrentSession() ? JapeSession.getProperty("br.com.meldaria.modelcore.comercial.centrais.ResumoCheckoutProduto") : null);
		BarramentoRegra.DadosBarramento dadosBarramento = new BarramentoRegra.DadosBarramento();

		boolean ehTransferencia = "T".equals(cabecalhoVO.asString("TIPMOV"));
		// Evaluated once for the whole batch. Each item then skips the flex balance check, the
		// flag is cleared in finally, and the batch is validated once after the loop.
		boolean validacaoSaldoFlexTardia = JapeSession.hasCurrentSession() && isValidacaoSaldoFlexTardia(cabecalhoVO, itens);
		boolean isVendaAssistida = JapeSession.getPropertyAsBoolean("concluir.venda.assistida", false);
		
		
		Iterator ite = itens.iterator();
		while (ite.hasNext()) {
			PrePersistEntityState itemNotaState = (PrePersistEntityState) ite.next();
			
			// With this mode on, the caller's flag is replaced item by item: only new items are
			// initialized, and existing ones keep their stored values.
			if (inicializacaoProdutoOnlyNew) {
				inicializaProdutos = itemNotaState.isNew();
			}
			
			DynamicVO itemVO = itemNotaState.getNewVO();
			
			
			// In the branch resupply job, items whose product, lot and volume already failed
			// earlier are skipped. The key format must match the one written in the catch block.
			if (JapeSession.getProperties().containsKey("incluindo.ressuprimento.filiais.job")){
				Map produtosComErro = (HashMap)JapeSession.getProperties().get("incluindo.ressuprimento.filiais.job");
				String chave = itemVO.asBigDecimal("CODPROD").toString() + "%"+ itemVO.asString("CONTROLE")+"%"+itemVO.asString("CODVOL");
				if (produtosComErro.containsKey(chave)){
					continue;
				}
			}
			try {
				if (resumo != null) {
					resumo.registrarItem(itemVO);
				}

				if (validacaoSaldoFlexTardia) {
					JapeSession.putProperty("mgecom.ignorar.validacao.saldo.flex", true);
				}

				BigDecimal codProdutoPai = null;
				if (itemVO.containsProperty("CODPRODPAIMP")) {
					codProdutoPai = itemVO.asBigDecimal("CODPRODPAIMP");
				}
				// Always written, even when null, so the parent product of the previous item does
				// not leak into this one.
				JapeSession.putProperty("ItemNota.codigo.produto.pai.mp", codProdutoPai);

				BigDecimal seqProdPai = null;
				if (itemVO.containsProperty("SEQPRODPAI")) {
					seqProdPai = itemVO.asBigDecimal("SEQPRODPAI");
				}
				JapeSession.putProperty("ItemNota.sequencia.produto.pai.mp", seqProdPai);


				if (itemVO.getProperty("CODEXEC") == null) {
					itemVO.setProperty("CODEXEC", oldCabVO.asBigDecimal("Parceiro.CODASSESSOR"));
				}
	
				if (itemVO.getProperty("CODVEND") == null) {
					itemVO.setProperty("CODVEND", oldCabVO.asBigDecimal("CODVEND"));
				}
				
				if (JapeSession.getProperties().containsKey("incluindo.ressuprimento.filiais.job")){
					// The resupply job discards the sent price so it is computed again during
					// product initialization.
					itemVO.setProperty("VLRUNIT", null);    
				}
											
				itemVO.setProperty("NUNOTA", nuNota);
				DynamicVO empVO = cabecalhoVO.asDymamicVO("Empresa.EmpresaFinanceiro");
	
				// Este trecho converte campos passados na UN alternativa para UN padrao.
				UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao(itemVO);
	
				// Estes campos podem ser informados na UN alternativa; necessário converter.
				if(itemVO.asDouble("QTDENTREGUE") != 0) {
					ConversorUnidadeProduto conversor  = new ConversorUnidadeProduto();
					conversor.configurarPeloItemVO(itemVO);
					conversor.converteCamposVo(itemVO, new String[]{"QTDENTREGUE"}, null, true);
				}
	
				if(itemVO.asDouble("QTDCONFERIDA") != 0) {
					ConversorUnidadeProduto conversor  = new ConversorUnidadeProduto();
					conversor.configurarPeloItemVO(itemVO);
					conversor.converteCamposVo(itemVO, new String[]{"QTDCONFERIDA"}, null, true);
				}
	
				DynamicVO topVO = oldCabVO.asDymamicVO("TipoOperacao");
				DynamicVO tipNegVO = cabecalhoVO.asDymamicVO("TipoNegociacao");			
	
				Boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false);
				centralItemNota.setAplicarDescontoUnidadesAlternativas(isFromPDVWeb || isAplicarDescontoUnidadesAlternativas());
								
				CentralItemNota.ParamsInicializacaoProduto paramsInicializacaoProduto = new CentralItemNota.ParamsInicializacaoProduto();
				paramsInicializacaoProduto.codProd = itemVO.asBigDecimal("CODPROD");
				paramsInicializacaoProduto.codVol  = itemVO.asString("CODVOL");
				paramsInicializacaoProduto.codLocal = itemVO.asBigDecimal("CODLOCALORIG");
				paramsInicializacaoProduto.controle = itemVO.asString("CONTROLE");
				paramsInicializacaoProduto.nuNota = nuNota;
				paramsInicializacaoProduto.vlrUnit = itemVO.asBigDecimal("VLRUNIT");
				paramsInicializacaoProduto.seqNota = itemVO.asBigDecimal("SEQUENCIA");
				paramsInicializacaoProduto.ignorarValidacaoPrecoZero = itemVO.containsProperty("IGNORARPRECOZERO");
				paramsInicializacaoProduto.chamadoPelaTela = itemVO.containsProperty("INCLUIDOPELACONSULTAPRODUTO")
						&& itemVO.asBoolean("INCLUIDOPELACONSULTAPRODUTO");
				paramsInicializacaoProduto.tipoSeparacao = itemVO.asString("TIPOSEPARACAO");
				paramsInicializacaoProduto.qtdDinamica = itemVO.asBigDecimalOrZero("QTDNEG");
	
				boolean incluidoPorCodBarra = itemVO.containsProperty("INCLUIDOPORCODBARRA")
						&& itemVO.asBoolean("INCLUIDOPORCODBARRA");
	
				boolean incluidoPelaVendaCasada = itemVO.containsProperty("INCLUIDOPELAVENDACASADA")
						&& itemVO.asBoolean("INCLUIDOPELAVENDACASADA");
	
				boolean carrinho = paramsInicializacaoProduto.chamadoPelaTela
						&& itemVO.containsProperty("NUTABCARRINHO")
						&& itemVO.asBigDecimalOrZero("NUTABCARRINHO").intValue() > 0;
	
				paramsInicializacaoProduto.carrinho = carrinho;
	
				boolean levaVlrUnitEditCentral = MGECoreParameter.getParameterAsBoolean("com.cons.produto.levar.vlrunit.edit.central");
				
				Map<BigDecimal, BigDecimal> precoItensComposicao = (HashMap)JapeSession.getProperty("duplicacao.nota.kitind.precos.composicao", null);
				// A component price saved during kit duplication takes precedence. VLRUNIT is
				// cleared so initialization uses that price instead.
				if (inicializaProdutos && precoItensComposicao != null && precoItensComposicao.containsKey(itemVO.asBigDecimal("CODPROD"))) {
					paramsInicializacaoProduto.precoAbaComponentes = precoItensComposicao.get(itemVO.asBigDecimal("CODPROD"));
					itemVO.setProperty("VLRUNIT", null);
				}
				
				if(carrinho){
					paramsInicializacaoProduto.codTab = NativeSql.getBigDecimal("CODTAB", "TGFTAB", "NUTAB = ?", new Object[]{itemVO.asBigDecimalOrZero("NUTABCARRINHO")});
				}
				ComercialUtils.PrecoUnitarioInfo pui = centralItemNota.inicializaProduto(paramsInicializacaoProduto);
	
				if (itemVO.containsProperty("__IS_INSERINDO_DESCONTO_PUI")) {
					pui.setPercDesc(itemVO.asBigDecimal("PERCDESC"));
				}
	
				validarTabelaDePrecoEmMoeda(dwfEntityFacade, nuNota, topVO, pui.getCodProd(), pui.getNuTab());
				boolean atualizaPreco = JapeSession.getPropertyAsBoolean("DuplicacaoNotaHelper.atualiza.preco", false);
	
				// Cost is refreshed for the listed movement types, when the pricing result has a
				// cost, or when the item has none. In a duplication this happens only if price
				// update is requested or the operation type is set to update prices.
				if (("J-Q-L-P-V-D-T".indexOf(topVO.asString("TIPMOV")) > -1
						|| pui.getCusto().compareTo(BigDecimal.ZERO) != 0
						|| BigDecimalUtil.getValueOrZero(itemVO.asBigDecimal("CUSTO")).compareTo(BigDecimal.ZERO) == 0)
						&& (!ehDuplicacaoNota || (ehDuplicacaoNota && (atualizaPreco || "S".equals(topVO.asString("ATUALPRECOFAT")))))) {
					itemVO.setProperty("CUSTO", pui.getCusto());
	
					if (pui.getVlrCus().compareTo(BigDecimal.ZERO) != 0) {
						itemVO.setProperty("VLRCUS", pui.getVlrCus());
					}
				}
	
				// Replaces the copied price only with a nonzero new price, so a missing price
				// never zeroes a duplicated item.
				if (atualizaPreco && ehDuplicacaoNota && pui.getVlrUnit().compareTo(BigDecimal.ZERO) != 0) {
					itemVO.setProperty("VLRUNIT", pui.getVlrUnit());
				}
	
				if(inicializaProdutos) {
					// Movement type F takes its price from a cost method or from the raw material
					// query. It does not use the regular price table.
					if ("F".equals(oldCabVO.asString("TIPMOV"))) {
						if (topVO.asString("USARPRECOCUSTO") != null && "R-E-G-M-V-L-Z-S".indexOf(topVO.asString("USARPRECOCUSTO")) > -1) {
	
							// Company 1 holds the cost unless cost is controlled per company.
							BigDecimal codEmp = BigDecimal.ONE;
							if ((Boolean) MGECoreParameter.getParameter("controla.custo.empresa")) {
								codEmp = itemVO.asBigDecimal("CODEMP");
							}
	
							itemVO.setProperty("VLRUNIT", ComercialUtils.obtemPrecoCusto(topVO.asString("USARPRECOCUSTO"),
									itemVO.asString("CONTROLE"), codEmp, itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asBigDecimal("CODPROD")));
	
						} else {
							JdbcWrapper jdbc = null;
							try {
								jdbc = dwfEntityFacade.getJdbcWrapper();
								NativeSql sqlMP = new NativeSql(jdbc);
								sqlMP.loadSql(this.getClass(), "CACHelper_queMateriaPrima.sql");
								sqlMP.setNamedParameter("HOJE", new Timestamp(TimeUtils.getToday()));
									sqlMP.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODPROD"));
	
								if ((Boolean) MGECoreParameter.getParameter("com.preco.por.local")) {
									sqlMP.setNamedParameter("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
								} else {
									// When prices do not vary by location, the location filters
									// are removed from the SQL text. The named parameter is then
									// never referenced and does not need a value.
									StringUtils.replaceString("AND EXC.CODLOCAL = :CODLOCAL", "", sqlMP.getSqlBuf(), true);
									StringUtils.replaceString("AND ME.CODLOCAL = EXC.CODLOCAL", "", sqlMP.getSqlBuf(), true);
								}
								if ((Boolean) MGECoreParameter.getParameter("com.preco.por.controle")) {
									sqlMP.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));
								} else {
									StringUtils.replaceString("AND EXC.CONTROLE = :CONTROLE", "", sqlMP.getSqlBuf(), true);
									StringUtils.replaceString("AND ME.CONTROLE = EXC.CONTROLE", "", sqlMP.getSqlBuf(), true);
								}
	
								ResultSet rs = sqlMP.executeQuery();
								if (rs.next()) {
									itemVO.setProperty("VLRUNIT", rs.getBigDecimal("VLRVENDA"));
								} else {
									itemVO.setProperty("VLRUNIT", BigDecimal.ZERO);
								}
							} finally {
								JdbcWrapper.closeSession(jdbc);
							}
						}
	
						// Example: VLRUNIT 2.50 with QTDNEG 4 gives VLRTOT 10.00.
						itemVO.setProperty("VLRTOT", itemVO.asBigDecimalOrZero("VLRUNIT").multiply(itemVO.asBigDecimalOrZero("QTDNEG")));
					} else {
	
						validarTabelaDePrecoEmMoeda(dwfEntityFacade, nuNota, topVO, pui.getCodProd(), pui.getNuTab());
	
						boolean temPercDescPui = BigDecimalUtil.getValueOrZero(pui.getPercDesc()).compareTo(BigDecimal.ZERO) != 0;
	
						//Verifica se está duplicando a nota
						if (ehDuplicacaoNota) {
							//Se o PUI tiver desconto o vamos manter, pois este é referente a promoção vigente.
							if (temPercDescPui) {
								itemVO.setProperty("PERCDESCBASE", pui.getPercDescBase());
								itemVO.setProperty("PERCDESCTGFDES", pui.getPercDescTGFDES());
								itemVO.setProperty("NUPROMOCAO", pui.getNuPromocao());
							} else {
								//Caso contrário, vamos manter o desconto original (é o decorrente do documento original)
								pui.setPercDesc(itemVO.asBigDecimalOrZero("PERCDESC").subtract(itemVO.asBigDecimalOrZero("PERCDESCTGFDES")));
	
								if (pui.getPercDesc().doubleValue() < 0
										|| MGECoreParameter.getParameterAsBoolean("core.zerar.descontos.itens.duplicacao.nota")) {
									pui.setPercDesc(BigDecimal.ZERO);
								}
	
								//Não utiliza o PERCDESCBASE nem o PERCDESCTGFDES copiados da origem, para não manter descontos de promoção
	
								itemVO.setProperty("PERCDESCBASE", BigDecimal.ZERO);
								itemVO.setProperty("PERCDESCTGFDES", null);
								itemVO.setProperty("NUPROMOCAO", null);
							}
							itemVO.setProperty("PERCDESC", pui.getPercDesc());
							// Totals depend on PERCDESC, so they are recalculated right after it
							// is set.
							centralItemNota.recalcularValores("PERCDESC", itemVO.asBigDecimalOrZero("PERCDESC").toString(), itemVO, nuNota);
						} else if ((incluidoPorCodBarra || incluidoPelaVendaCasada || paramsInicializacaoProduto.chamadoPelaTela)
								&& temPercDescPui && pui.getNuPromocao() != null) {
							itemVO.setProperty("NUPROMOCAO", pui.getNuPromocao());
							itemVO.setProperty("PERCDESCTGFDES", pui.getPercDescTGFDES());
						} else if (carrinho && BigDecimalUtil.getValueOrZero(pui.getPercDescTGFDES()).compareTo(BigDecimal.ZERO) != 0 && tipNegVO.asBigDecimalOrZero("TAXAJURO").compareTo(BigDecimal.ZERO) != 0 && "E".equals(tipNegVO.asString("TIPTAXA"))) {
							itemVO.setProperty("PERCDESCTGFDES", pui.getPercDescTGFDES());
						}
	
						itemVO.setProperty("CODLOCALORIG", pui.getCodLocalOrig());
						if (paramsInicializacaoProduto.chamadoPelaTela && "T".equals(cabecalhoVO.asString("TIPMOV"))) {
							itemVO.setProperty("CODLOCALDEST", pui.getCodLocalOrig());
						}
	
						itemVO.setProperty("CONTROLE", pui.getControle());
	
						if (ehTransferencia) {
							itemVO.setProperty("CONTROLEDEST", pui.getControle());
						}
	
						itemVO.setProperty("CODVOL", pui.getCodVol());
	
						String usoProdSubstituicaoKit = (String) JapeSession.getProperty("br.com.meldaria.com.kit.mantem.usoprod.comp.na.substituicao");
						if (usoProdSubstituicaoKit != null) {
							itemVO.setProperty("USOPROD", usoProdSubstituicaoKit);
						} else if (itemVO.containsProperty("FORCEUSOPROD") && itemVO.getProperty("FORCEUSOPROD") != null) {
							itemVO.setProperty("USOPROD", itemVO.getProperty("FORCEUSOPROD"));
						} else {
							itemVO.setProperty("USOPROD", pui.getUsoProd());
						}
	
						// Items coming from the web point of sale may only have use R, V or S. Any
						// other use stops the whole call.
						if (isFromPDVWeb && itemVO.getProperty("USOPROD") != null) {
							String usoprodValue = (String) itemVO.getProperty("USOPROD");
							if (usoprodValue!=null 
								&& !usoprodValue.equals("R") 
								&& !usoprodValue.equals("V") 
								&& !usoprodValue.equals("S")) {
	
									throw(CheckouException) SKError.registry(TSLevel.ERROR, "CORE_E07834",
									new CheckouException("Este produto de código: "+itemVO.getProperty("CODPROD")
									+" possui um modo de uso não permitido. Verifique a configuração 'Usado como' em seu cadastro."));
								}
						}
	
	
						if (itemVO.containsProperty("NUTABCARRINHO") && itemVO.asBigDecimalOrZero("NUTABCARRINHO").intValue() > 0) {
	
							itemVO.setProperty("NUTAB", itemVO.asBigDecimal("NUTABCARRINHO"));
	
							if (paramsInicializacaoProduto.chamadoPelaTela) {
								if (!levaVlrUnitEditCentral) {
									itemVO.setProperty("VLRUNIT", pui.getVlrUnit());
								} else {
									/*
									 * Se o VLRUNIT informado pelo carrinho já tem a promoção aplicada, volta ao preço
									 * cheio e marca para calcular o desconto, para não aplicar a promoção duas vezes.
									 */
									boolean habDescCarr = MGECoreParameter.getParameterAsBoolean("mgecom.habilita.desconto.carrinho.produtos");
	
									// Detects a cart price that already includes the promotion.
									// Example: VLRUNIT 100, 10% and 2 decimals give a discount of
									// 10.00 and 90.00 after it. A cart price of 90.00 is reset to
									// 100, and CALCULARDESCONTO marks the discount to be computed
									// once.
									if (!habDescCarr && BigDecimalUtil.getValueOrZero(pui.getNuPromocao()).compareTo(BigDecimal.ZERO) > 0
											&& BigDecimalUtil.getValueOrZero(pui.getPercDesc()).compareTo(BigDecimal.ZERO) > 0) {
										BigDecimal vlrDesc = BigDecimalUtil.getRounded(pui.getVlrUnit().multiply(pui.getPercDesc().divide(BigDecimalUtil.valueOf(100L))), pui.getDecVlr().intValue());
										BigDecimal vlrOrigDesc = BigDecimalUtil.getRounded(pui.getVlrUnit().subtract(vlrDesc), pui.getDecVlr().intValue());
	
										if (itemVO.asBigDecimalOrZero("VLRUNIT").compareTo(vlrOrigDesc) == 0) {
											itemVO.setProperty("VLRUNIT", pui.getVlrUnit());
											itemVO.setProperty("CALCULARDESCONTO", "S");
										}
	
									}
	
									// Takes the negotiation interest rate off the cart price.
									// Example: 100 at TAXAJURO 2 becomes 98.
									if (tipNegVO.asBigDecimalOrZero("TAXAJURO").compareTo(BigDecimal.ZERO) > 0 && habDescCarr && "E".equals(tipNegVO.asString("TIPTAXA")) && "I".equals(tipNegVO.asString("TIPJURO"))) {
										itemVO.setProperty("VLRUNIT",
												itemVO.asBigDecimalOrZero("VLRUNIT").subtract(itemVO.asBigDecimalOrZero("VLRUNIT").multiply(tipNegVO.asBigDecimalOrZero("TAXAJURO").divide(BigDecimalUtil.valueOf(100L), BigDecimalUtil.MATH_CTX))));
									}
								}
							}
						} else {
							itemVO.setProperty("NUTAB", pui.getNuTab());
						}
						itemVO.setProperty("PRECOBASE", pui.getPrecoBase());
	
						itemVO.setProperty("VLRCUS", pui.getVlrCus());
	
						// Captured before the price can be replaced below. It decides whether the
						// unit conversions around the quantity recalculation run.
						boolean vlrUnitFoiInformado = itemVO.asBigDecimalOrZero("VLRUNIT").compareTo(BigDecimal.ZERO) != 0;
						boolean informarPreco = false;
	
						// A missing or non-Boolean INFORMARPRECO counts as false.
						try {
							informarPreco = ((Boolean) itemVO.getProperty("INFORMARPRECO")).booleanValue();
						} catch (Exception ex) {
							informarPreco = false;
						}
	
						if (!informarPreco && !ehDuplicacaoNota) {
							DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")});
	
							String tipLancNotaProd = StringUtils.getEmptyAsNull(prodVO.asString("TIPLANCNOTA"));
	
							if (tipLancNotaProd == null) {
								// A null launch type becomes a blank, which is not in "A-U", so
								// the product does not allow a typed unit price.
								tipLancNotaProd = " ";
							}
	
							boolean podeInformarPrecoUnit = "A-U".indexOf(tipLancNotaProd) > -1;
	
							// Se o registro possui a propriedade MANTERVLRUNITINFORMADO, o valor unitario informado pelo carrinho é mantido.
							boolean manterVrlUnitInformadoPeloCarrinho = itemVO.containsProperty("MANTERVLRUNITINFORMADO") && itemVO.asBoolean("MANTERVLRUNITINFORMADO");
							boolean gerarPedidoAnaliseGiro = JapeSession.getPropertyAsBoolean("gerarPedidoAnaliseGiro", false);
							// The pricing result replaces VLRUNIT when none was sent, or when
							// neither the product nor the cart lets the typed price stand.
							// Analysis-turnover orders always keep what was sent.
							if (!gerarPedidoAnaliseGiro && (itemVO.getProperty("VLRUNIT") == null
									|| (!podeInformarPrecoUnit && !manterVrlUnitInformadoPeloCarrinho))) {
								itemVO.setProperty("VLRUNIT", pui.getVlrUnit());
							}
	
							// In assisted sales the discount already on the item is kept.
							if(!isVendaAssistida){
								itemVO.setProperty("PERCDESC", pui.getPercDesc());
							}
						}
	
						if (itemVO.containsProperty("CALCULARDESCONTO") && itemVO.asBoolean("CALCULARDESCONTO") && itemVO.getProperty("VLRUNIT") != null) {	
							if (pui.isCalculaDesconto()){	
								BigDecimal vlrUnit = BigDecimal.ZERO;
	
								if(paramsInicializacaoProduto.chamadoPelaTela){
									if (levaVlrUnitEditCentral){
									  if (carrinho){
										vlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT"); //usar o informado pelo carrinho
									  } else {
										vlrUnit = pui.getVlrCus();
									  }
									} else {
									  vlrUnit = pui.getVlrCus();
									}
								} else {
								  vlrUnit = pui.getVlrCus();
								}
								
								DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{itemVO.asBigDecimal("NUNOTA")});
								DynamicVO tipoOperVO = cabVO.asDymamicVO("TipoOperacao");
								DynamicVO prodVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")});
	
								boolean temIpiEmbutido = false; 
								// With IPI included in the price, the base is the price without
								// tax. Example: 110 with a 10% rate gives 100. If the rate record
								// is not found, the base is left as it was and no IPI is assumed.
								if(ImpostosHelpper.temIpiEmbutido(tipoOperVO, cabVO, prodVO)){
									try {
										DynamicVO aliquotaIPIVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", new Object[]{prodVO.asBigDecimal("CODIPI")});
										vlrUnit = BigDecimalUtil.getRounded(vlrUnit.divide(BigDecimal.ONE.add(BigDecimalUtil.getValueOrZero(aliquotaIPIVO.asBigDecimal("PERCENTUAL")).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)), BigDecimalUtil.MATH_CTX), prodVO.asInt("DECVLR"));
										temIpiEmbutido = true;
									} catch (FinderException e1) {
	
									}
								}
	
								BigDecimal oldVlrUnit = (BigDecimal)itemVO.getProperty("VLRUNIT");
	
								itemVO.setProperty("VLRUNIT", vlrUnit);
	
								BigDecimal vlrPercDesc = BigDecimal.ZERO;
	
								// Discount is computed from the list price and the price that was
								// sent. Example: list 100 and sent 90 give 10. With IPI the
								// fraction is rounded to 2 places before multiplying by 100, so
								// 0.1234 becomes 12.00. Without IPI the percentage is rounded to 6
								// places. A zero list price leaves the discount at 0.
								if(BigDecimalUtil.getValueOrZero(pui.getVlrCus()).doubleValue() != 0){
									if(temIpiEmbutido){
										vlrPercDesc = (pui.getVlrCus().subtract(oldVlrUnit)).divide(pui.getVlrCus(), BigDecimalUtil.MATH_CTX);
										vlrPercDesc = BigDecimalUtil.getRounded(vlrPercDesc,2);
										vlrPercDesc = vlrPercDesc.multiply(BigDecimalUtil.CEM_VALUE);
									} else {
										vlrPercDesc = BigDecimalUtil.getRounded(((pui.getVlrCus().subtract(oldVlrUnit)).divide(pui.getVlrCus(), BigDecimalUtil.MATH_CTX)).multiply(BigDecimalUtil.CEM_VALUE), 6);
									}
							   }
	
								itemVO.setProperty("PERCDESC", vlrPercDesc);
	
							}else{
								BigDecimal vlrUnit = (BigDecimal)itemVO.getProperty("VLRUNIT");
	
							  itemVO.setProperty("VLRUNIT", vlrUnit);
							}
						}
	
						// Quantity recalculation runs in the alternative unit, and the item is
						// converted back at 561. Both steps happen only when no price was sent.
						if(!vlrUnitFoiInformado){
							UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(itemVO);
						}
						
						if (itemNotaCallBack instanceof ItemNotaCallBackExt) {
							((ItemNotaCallBackExt)itemNotaCallBack).beforePrepare(itemNotaState);
						}
						
						itemVO.setAceptTransientProperties(true);
						// Transient marker that tells the recalculation it is running during
						// product initialization.
						itemVO.setProperty("inicializando.produto", true);
						centralItemNota.recalcularValores("QTDNEG", itemVO.asBigDecimalOrZero("QTDNEG").toString(), itemVO, nuNota);
	
						if (JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false)) {
							DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")});
							DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"));
							boolean volumeAlternativo = !prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL")) && volAltVO != null;
	
							if (volumeAlternativo) {
								int paramDecVolAlt = MGECoreParameter.getParameterAsInt("com.decimais.calc.volume.alternativo");
								// Web point of sale prices in an alternative volume are rounded to
								// the configured decimals, or to 2 when the parameter is zero or
								// negative.
								BigDecimal vlrUnit = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), paramDecVolAlt > 0 ? paramDecVolAlt : 2);
								itemVO.setProperty("VLRUNIT", vlrUnit);
							}
						}
	
						if (!vlrUnitFoiInformado) {
							UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao(itemVO);
						}
					}
				} else if (ehDuplicacaoNota && pui.getNuTab() != null) {
					itemVO.setProperty("NUTAB", pui.getNuTab());
				}

				// Item rules and the before-save callback run after all pricing and before the
				// entity is created or updated, so they see the final values.
				bRegrasItens.executeBefore(itemNotaState);
				if (itemNotaCallBack instanceof ItemNotaCallBackExt) {
					((ItemNotaCallBackExt)itemNotaCallBack).beforeSave(itemNotaState);
				}
				
				// The stock check below applies only to returns (E, D, L) whose operation type
				// updates third-party stock and validates returned availability.
				boolean ehDevolucao = topVO != null ? ("E".equals(topVO.asString("TIPMOV")) || "D".equals(topVO.asString("TIPMOV")) || "L".equals(topVO.asString("TIPMOV"))) : false;
				boolean validaSubtracaoEstoque =  topVO != null ? ("R".equals(topVO.getProperty("ATUALESTTERC")) || "D".equals(topVO.getProperty("ATUALESTTERC"))) && topVO.asBoolean("VALDISPESTDEV") && ehDevolucao : false;

				if(validaSubtracaoEstoque){
					// T = DE TERCEIROS
					// P = PROPRIO
					String tipoEstoque = "D".equals(topVO.asString("ATUALESTTERC")) ? "T" : "P";

					//Verifica se está com atualização de estoque para tempo real.
					boolean atualizaEstTempoReal =  !topVO.asBoolean("ADIARATUALEST");

					BigDecimal estoqueTerceiro = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("ESTOQUE", "TGFEST","CODEMP = ? AND CODPROD = ? AND CODPARC = ? AND TIPO = ? AND CODLOCAL = ? AND CONTROLE = ?",
							new Object[]{itemVO.asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODPROD"), cabecalhoVO.asBigDecimal("CODPARC"), tipoEstoque, itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE")}));

					if(atualizaEstTempoReal){
						// With stock updated in real time, the limit comes from the origin note
						// item when one with the same product, location and lot exists. Otherwise
						// the stock table balance is used.
						BigDecimal nuNotaOrig = NativeSql.getBigDecimal("NUNOTAORIG", "TGFVAR", "NUNOTA = ?", itemVO.asBigDecimal("NUNOTA"));
						boolean temProdutoNaOrigem = NativeSql.getBigDecimal("COUNT(1)", "TGFITE", "NUNOTA = ? AND CODPROD = ? AND CODLOCALORIG = ? AND CONTROLE = ? ", 
								new Object[]{nuNotaOrig, itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE")}).compareTo(BigDecimal.ZERO) == 1 ;
						
						if(temProdutoNaOrigem){
							estoqueTerceiro = NativeSql.getBigDecimal("CASE WHEN QTDNEG - QTDENTREGUE = 0 THEN QTDNEG ELSE QTDNEG - QTDENTREGUE END","TGFITE", "NUNOTA = ? AND CODPROD = ?",
									new Object[]{nuNotaOrig, itemVO.asBigDecimal("CODPROD"), });
							
							// Rejects the return when the origin balance is zero and the returned
							// quantity is nonzero.
							if(estoqueTerceiro.doubleValue() == 0 && (estoqueTerceiro.doubleValue() - Math.abs(BigDecimalUtil.getRoundedDouble(itemVO.asBigDecimal("QTDNEG").doubleValue(), 12)) < 0)){
								DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")});
								String msgException = "Não foi possível confirmar o pedido pois o item "+ produtoVO.asString("DESCRPROD") +" possui estoque com/de terceiros e a quantidade informada para devolução é superior à quantidade disponível na origem.";
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07533", new Exception(msgException));	
							}
						} else{
							validaEstoqueNaEst(dwfEntityFacade, itemVO, estoqueTerceiro);
						}
					} else{
						validaEstoqueNaEst(dwfEntityFacade, itemVO, estoqueTerceiro);
					}
				}
				// New items are created here and their sequence is saved for the linked sale
				// event. Existing items are updated in place.
				if (itemNotaState.isNew()) {
					PersistentLocalEntity entity = dwfEntityFacade.createEntity(itemNotaState.getDao().getEntityName(), (EntityVO) itemNotaState.getNewVO());
					itemNotaState.setEntity(entity);
					sequencias.add(itemVO.asBigDecimal("SEQUENCIA"));
				} else {
					itemNotaState.getEntity().setValueObject((EntityVO) itemNotaState.getNewVO());
				}
	
				String tipMov = cabecalhoVO.asString("TIPMOV");
				
				// The benefit is filled after the entity exists, so the value object is pushed to
				// the entity again to keep it.
				if (empVO!=null && empVO.asBoolean("CONSIDBENEF") && (ComercialUtils.ehNFE(cabecalhoVO) || ComercialUtils.ehPedidoOuVenda(tipMov) || ComercialUtils.ehEmissaoPropia(topVO))) {
					preencheBeneficioItem(dwfEntityFacade, itemVO, cabecalhoVO);
					// Persiste o beneficio preenchido no item
					itemNotaState.getEntity().setValueObject((EntityVO) itemNotaState.getNewVO());
				}
	
				EntityPrimaryKey newVoPk = (EntityPrimaryKey) itemNotaState.getEntity().getPrimaryKey();
				bRegrasItens.getDadosBarramento().addPKEnvolvida(newVoPk);
				// In a duplication, links each new item key to its source item key, when both
				// source fields are positive.
				if ((BigDecimalUtil.getValueOrZero(nuNotaDuplicada).longValue() > 0) && itemVO.containsProperty("NUNOTAORIGDUP") && itemVO.containsProperty("SEQUENCIAORIGDUP") && (itemVO.asLong("NUNOTAORIGDUP") > 0) && (itemVO.asInt("SEQUENCIAORIGDUP") > 0)) {
					EntityPrimaryKey pkOrig = new EntityPrimaryKey(new Object[]{itemVO.asBigDecimal("NUNOTAORIGDUP"), itemVO.asBigDecimal("SEQUENCIAORIGDUP")});
					bRegrasItens.getDadosBarramento().setPkOrigemPkDestino(pkOrig, newVoPk);
				}
				bRegrasItens.executeAfter(itemNotaState);
	
				RegraDinamicaHelper regrasDinamicas = new RegraDinamicaHelper("TGFITE", RegraDinamicaHelper.PORTAIS, RegraDinamicaHelper.SALVAR_ITEM);
				regrasDinamicas.setPk1(itemVO.asBigDecimal("NUNOTA"));
				regrasDinamicas.setPk2(itemVO.asBigDecimal("SEQUENCIA"));
				regrasDinamicas.executarRegrasDaTop(oldCabVO.asBigDecimal("CODTIPOPER"), itemVO.asBigDecimalOrZero("VLRTOT"));
				bRegrasItens.addLiberacaoSolicitada(regrasDinamicas.getSolicitacoesLiberacao());
				// Per-item rule results are copied into the call result before reset, because
				// reset clears them for the next item.
				dadosBarramento.addDadosBarramento(bRegrasItens.getDadosBarramento());
				bRegrasItens.reset();
				if (itemNotaCallBack != null) {
					itemNotaCallBack.afterSave(itemNotaState);
				}

			} catch (Exception ex) {
				if (JapeSession.getProperties().containsKey("incluindo.ressuprimento.filiais.job")){
					Map produtosComErro = (HashMap)JapeSession.getProperties().get("incluindo.ressuprimento.filiais.job");
					String chave = itemVO.asBigDecimal("CODPROD").toString() + "%"+ itemVO.asString("CONTROLE")+"%"+itemVO.asString("CODVOL");
					produtosComErro.put(chave, ex);
					continue;
				}else if(resumo == null){
					throw ex;
				}
				
				resumo.addMensagem(itemVO, ex);
			} finally {
				if(validacaoSaldoFlexTardia){
					JapeSession.putProperty("mgecom.ignorar.validacao.saldo.flex", false);
				}
				// Runs in finally, so the collected errors are raised after the last item even
				// when that item succeeded.
				if(resumo != null && !ite.hasNext() && resumo.temErro()){
					throw (CheckouException) SKError.registry(TSLevel.ERROR, "CORE_E04176", new CheckouException(resumo.getMensagem()));
				}
			}
		}

		if (validacaoSaldoFlexTardia) {
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
			ContaCorrenteFlexHelper contaFlex = new ContaCorrenteFlexHelper();
			contaFlex.setCabecalhoNota(cabVO);
			contaFlex.validaDescontoAcrescimoTardio();
		}
		
		// Linked sale handling runs only for D, V and P, and only with the sequences of items
		// created in this call.
		if ("D-V-P".indexOf(oldCabVO.asString("TIPMOV")) > -1)
			vendaCasadaClientEvent(nuNota, sequencias);
		
		if (JapeSession.getPropertyAsBoolean("br.com.meldaria.verifica.desconto.especial", false)) {
			DynamicVO produtoVO = null;
			// Only the product of the first item is passed to the special promotion adjustment.
			if (!itens.isEmpty()) {
				PrePersistEntityState itemNotaState = (PrePersistEntityState) itens.iterator().next();
				DynamicVO itemVO = itemNotaState.getNewVO();
				produtoVO = itemVO.asDymamicVO("Produto");
				ajustaItensNotaComDescontoPromocoesEspeciais(nuNota, produtoVO);

			}
		}

		ImpostosHelpper impHelper = new ImpostosHelpper();
		impHelper.totalizarNota(oldCabVO.asBigDecimal("NUNOTA"));

		// Computed from the snapshot before the note is saved, so it holds the value before the
		// change.
		BigDecimal valorNotaOld = CabecalhoVendaMais.calculaValorNotaVendaMais(oldCabVO);

		CentralCabecalhoNota ccn = new CentralCabecalhoNota();
		ccn.inicializaNota(impHelper.getNotaVO());

		// Não valida descontos para confirmação da nota para notas complementares.
		if (!"S".equals(impHelper.getNotaVO().asString("TipoOperacao.COMPLEMENTO"))) {
			boolean paramValidarNotaConfirmada = (Boolean) MGECoreParameter.getParameter("com.validar.nota.confirmada");
			if ("L".equals(impHelper.getNotaVO().asString("STATUSNOTA")) && paramValidarNotaConfirmada) {
				ccn.validarDesconto(false, false);
			}
		}
		// Checks for null, not zero: a zero duplicate number still processes apportionment.
		if (nuNotaDuplicada == null) {// caso nao seja criada atraves da duplicacao
			ccn.processaRateio();
		}

		dadosBarramento.addMensagem(ccn.getMensagens());
		dadosBarramento.addLiberacaoSolicitada(ccn.getLiberacoesSolicitadas());

		impHelper.salvarNota();

		DynamicVO newCabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
	
		validarVinculoFinanceiro(newCabVO);

		dadosBarramento.addMensagem(impHelper.getMensagens().getWarnings());
		
		//gestao de verbas
		GestaoVerbaHelper.aplicarAvisos(dadosBarramento);

		// Financial entries are skipped when another step already created them, or when the note
		// has no sale type.
		boolean financeirosJaForamCriados = JapeSession.getPropertyAsBoolean("financeiros.ja.foram.criados", false);

		if (!financeirosJaForamCriados) {
			if (newCabVO.asInt("CODTIPVENDA") != 0) {
				if (gerarFinanceiroItemAItem) {
					geraFinanceiroNota(nuNotaDuplicada, newCabVO, oldCabVO, dadosBarramento);
				} else if (financeiroTardioTask == null) {
					final FinalWrapper<BigDecimal> fnuNotaDuplicada = new FinalWrapper<>(nuNotaDuplicada);
					financeiroTardioTask = new Runnable() {
						@Override
						public void run() {
							try {
								geraFinanceiroNota(fnuNotaDuplicada.getWrapperReference(), newCabVO, oldCabVO, dadosBarramento);
							} catch (Exception e) {
								// Runnable cannot throw checked exceptions, so failures are
								// wrapped in an unchecked one.
								throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04177", new IllegalStateException(e));
							}
						}
					};
				}
			}
		}
		
		CabecalhoVendaMais.validaAlteracaoPedidoVendaMais(newCabVO, oldCabVO, valorNotaOld);

		return dadosBarramento;
		 }
		 finally {
			 // Closes the note session in every case, including errors raised by the item loop.
			 CentralNotasUtil.finalizaSessao(sessaoNotas);
		 }

	}
}
