package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper;
import br.com.meldaria.modelcore.comercial.centrais.SuporteKitHelper;
import br.com.meldaria.modelcore.comercial.regras.AlteracaoTOP;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Métodos úteis para a manipulação dos itens da nota
 */
public class CentralItemNota {

	/**
	 * Sixty-four significant digits keep the discount percentage's repeating decimals from being
	 * cut short before they are reused.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);

	/** Cabeçalho da nota cujos itens são processados */
	private DynamicVO cabVO;

	/** Produto que está sendo manuseado nesse item */
	private DynamicVO prodVO;

	/** Fachada de entidades DWF */
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	private boolean ehCompra;
	private boolean ehVenda;

	private boolean paramEditMPSomaApenasKit;
	private boolean paramEditMPSomaExt;
	private boolean paramEditMPSomaPreco;
	private boolean paramEditMPSomaCusto;
	private boolean paramSuporteKitSW;
	
	private boolean paramUsaDescontoBonificacao;
	
	private boolean paramUsaDescontoFOB;

	private boolean paramUsaDescontoPorRegiaoFOB;
	private int paramRecalculaPrecoAlteraTipNeg;
	private boolean paramUsaSimulacaoFormasPagamento;
	
	private boolean paramTemMpRequisicao;
	private boolean paramTemMpTransferencia;
	private boolean paramTemMpCompra;
	private boolean paramTemMpVenda;
	private boolean paramUsaZerarDescontoTipNeg;

	private int paramDecCusto;
	private int paramDecVlrVolAlt;

	private int paramTipoTabela;
	private boolean usaTabelaPorTOP;
	private DynamicVO topVO;
	
	private boolean paramConfKitInd;
	
	private boolean paramUsaPercDescFobVenda;
	
	private void reinicializaVlrUnit(ParamsReinicializacaoProduto paramsReinicializacao) throws Exception {
		
		DynamicVO itemNotaVO = paramsReinicializacao.itemNotaVO; 
		BigDecimal nuNota = paramsReinicializacao.nuNota;
		boolean calculaICMS = paramsReinicializacao.calculaICMS;
		boolean recalculaDesconto = paramsReinicializacao.recalculaDesconto;
		
		boolean alterandoPercDescFOB =  "PERCDESCFOB".equals(paramsReinicializacao.campoAlterado);
		boolean alterandoParceiro =  "CODPARC".equals(paramsReinicializacao.campoAlterado);
		
		boolean somarMP = false;
		KitIndependenteHelper kitInd = null;
		
		// Verifica se o item é uma matéria prima.
		boolean ehMateriaPrima = ehMateriaPrima(itemNotaVO);
		
		DynamicVO produtoPaiVO = null;
		
		if (this.paramConfKitInd) {
			
			// Se for MP utiliza o helper do pai para definição do tipo de aplicação da atualização 
			if (ehMateriaPrima) {
				produtoPaiVO = KitIndependenteHelper.buscaProdutoPai(itemNotaVO);
				if(produtoPaiVO != null) {
					kitInd = new KitIndependenteHelper(produtoPaiVO);
				}
			} else { // Se não for MP o pai é o próprio produto 
				kitInd = new KitIndependenteHelper(itemNotaVO);	
			}
			
			// ... define o que deve ser somado, se houver configuração de agrupamento
			if (kitInd != null && kitInd.possuiConfiguracaoKit() ) {
				somarMP = 
						kitInd.isSomaCustoCompAoKit() || 
						kitInd.isSomaPrecoCompAoKit();
			}
		} else {
		
			// Padrão: se um dos parâmetros estiver habilitado, a MP é somada ao kit
			somarMP = this.paramEditMPSomaApenasKit
					|| this.paramEditMPSomaCusto
					|| this.paramEditMPSomaPreco
					|| this.paramEditMPSomaExt;
			
		}
		
		// Nesse caso a MP não pode ter alterado seu preço unitário. 
		if (ehMateriaPrima && !somarMP) {
			return;
		}
		
		BigDecimal precoComponente =  null;
		// The price is recalculated only if any of these holds: the parameter value is 1, the
		// product's TIPLANCNOTA is "Q", or it is a sale using table-by-TOP, FOB discounts or
		// payment simulation.
		if (this.paramRecalculaPrecoAlteraTipNeg == 1
				|| "Q".equals(getProdutoDoItem(itemNotaVO).asString("TIPLANCNOTA")) 
				|| (this.ehVenda && (this.usaTabelaPorTOP 
										|| this.paramUsaDescontoFOB 
										|| this.paramUsaDescontoPorRegiaoFOB 
										|| this.paramUsaSimulacaoFormasPagamento 
										|| paramUsaPercDescFobVenda)))
		{

			boolean precoKit = MGECoreParameter.getParameterAsBoolean("com.informar.preco.componente.kit");
			// Reaching here with a raw material implies somarMP is true, which in turn means
			// kitInd and produtoPaiVO were both found. Otherwise the method would have returned at
			// line 129.
			if(ehMateriaPrima && precoKit && this.paramConfKitInd && kitInd.possuiConfiguracaoKit() && kitInd.isRecebePrecoComponente()){
				precoComponente =  buscaPrecoComponente(produtoPaiVO.asBigDecimal("CODPROD"), itemNotaVO);
			}
			
			// A price table, a positive component price or the session flag for a null NUTAB is
			// required. Otherwise the item is not touched.
			if (itemNotaVO.asBigDecimal("NUTAB") != null 
					|| (precoComponente != null && precoComponente.doubleValue() > 0 )
					|| JapeSession.getPropertyAsBoolean(AlteracaoTOP.SESSIOKEY_IGNORA_NUTAB_NULL, false) ) 
			{
				
				ParamsInicializacaoProduto params = new ParamsInicializacaoProduto();
				
				params.codProd = itemNotaVO.asBigDecimal("CODPROD");
				params.codVol = itemNotaVO.asString("CODVOL");
				params.codLocal = itemNotaVO.asBigDecimal("CODLOCALORIG");
				params.controle = itemNotaVO.asString("CONTROLE");
				params.nuNota = nuNota;
				params.seqNota = itemNotaVO.asBigDecimal("SEQUENCIA");
				params.fMP = ehMateriaPrima(itemNotaVO);
				
				// usaZerarDescontoTipNeg || (Se mudou o parceiro e tem promoção): zera o desconto
				params.zerarDesconto = (this.paramUsaZerarDescontoTipNeg || (alterandoParceiro && itemNotaVO.asBigDecimalOrZero("NUPROMOCAO").intValue() > 0)) && recalculaDesconto && !alterandoPercDescFOB;
				params.precoAbaComponentes = precoComponente;
				
				// Both quantities start from QTDNEG, with a null value read as 0.
				params.qtdDinamica = itemNotaVO.asBigDecimalOrZero("QTDNEG");
				params.qtdNeg = itemNotaVO.asBigDecimalOrZero("QTDNEG");
				params.tipoSeparacao = itemNotaVO.asString("TIPOSEPARACAO");
				
				// Se for para zerar o desconto, limpa os campos de desconto do item
				if (params.zerarDesconto) {
					itemNotaVO.setProperty("PERCDESC", BigDecimal.ZERO);
					itemNotaVO.setProperty("VLRDESC", BigDecimal.ZERO);
					itemNotaVO.setProperty("PERCDESCTGFDES", BigDecimal.ZERO);
				}
				
				ComercialUtils.PrecoUnitarioInfo pui = inicializaProduto(params);
				
				// Calcula o percentual de desconto com precisão máxima, para usá-lo apenas
				// se o percentual de desconto não tiver sido alterado.
				BigDecimal percDescPrecisaoMaxima = BigDecimal.ZERO;
				// This is computed from the item's discount before the new price data is applied.
				// For example, VLRDESC 10 and VLRTOT 30 give 33.333… with up to 64 significant
				// digits. It stays zero when the discount was just zeroed above, because VLRDESC
				// is then 0.
				if (recalculaDesconto && itemNotaVO.asDouble("VLRTOT") > 0 && itemNotaVO.asDouble("VLRDESC") > 0) {
					percDescPrecisaoMaxima = itemNotaVO.asBigDecimal("VLRDESC").divide(itemNotaVO.asBigDecimal("VLRTOT"), mathCtx).multiply(BIGD_100, mathCtx);
				}
				
				itemNotaVO.setProperty("CODLOCALORIG",pui.getCodLocalOrig());
				itemNotaVO.setProperty("CONTROLE",pui.getControle());
				itemNotaVO.setProperty("CODVOL",pui.getCodVol());
				itemNotaVO.setProperty("USOPROD",pui.getUsoProd());
				itemNotaVO.setProperty("CUSTO",pui.getCusto());
				itemNotaVO.setProperty("NUTAB",pui.getNuTab());
				itemNotaVO.setProperty("PRECOBASE",pui.getPrecoBase());
				itemNotaVO.setProperty("VLRCUS",pui.getVlrCus());
				
				// Configura o percentual de desconto com precisão
				if (percDescPrecisaoMaxima.doubleValue() > 0) {
					// This check reads PERCDESC before line 209 overwrites it with the new value,
					// so it must stay above that line. The percentage counts as lossy when VLRTOT
					// × PERCDESC / 100, rounded to 2 places, differs from VLRDESC. For example,
					// VLRTOT 30 with PERCDESC 33.33 gives 9.999, which rounds to 10.00 and matches
					// VLRDESC 10, so there is no loss. PERCDESC 33.3 gives 9.99, which is a loss.
					boolean temPerdaDePrecisao = true;
					if (itemNotaVO.asDouble("VLRTOT") > 0 && itemNotaVO.asDouble("PERCDESC") > 0) {
						BigDecimal vlrDesconto = itemNotaVO.asBigDecimalOrZero("VLRTOT").multiply(itemNotaVO.asBigDecimalOrZero("PERCDESC"), mathCtx).divide(BIGD_100, mathCtx);
						temPerdaDePrecisao = BigDecimalUtil.getRounded(vlrDesconto, 2).compareTo(itemNotaVO.asBigDecimalOrZero("VLRDESC")) != 0;						
					} 
					
					// The full-precision percentage is kept only when the new percentage equals
					// the old one, meaning the user did not change it. Transient properties must
					// be enabled before the "__" field can be set.
					if (temPerdaDePrecisao && (itemNotaVO.asDouble("PERCDESC") == pui.getPercDesc().doubleValue())) {
						itemNotaVO.setAceptTransientProperties(true);
						itemNotaVO.setProperty("__PERCDESC_MAX_PRECISAO", percDescPrecisaoMaxima);
					}
				}
				
				// These must come after the precision check because they overwrite PERCDESC.
				itemNotaVO.setProperty("PERCDESC",pui.getPercDesc());
				itemNotaVO.setProperty("VLRUNIT",pui.getVlrUnit());
				itemNotaVO.setProperty("PERCDESCTGFDES",pui.getPercDescTGFDES());
				itemNotaVO.setProperty("VLRUNITMOE",pui.getVlrUnitMoeda());
				
				//Insere os campos criados dinamicamente no item
				if(params.camposDinamicos != null){
					Iterator<Map.Entry<String, Object>> it = params.camposDinamicos.entrySet().iterator();
					
					while(it.hasNext()) {
						Map.Entry<String, Object> entry = it.next();
						String fieldName = entry.getKey();
						Object fieldValue = entry.getValue();
						
						// Keys the item does not have are ignored.
						if(itemNotaVO.containsProperty(fieldName)){							
							itemNotaVO.setProperty(fieldName, fieldValue);
						}	
					}
				}

				// For a non-MP item with paramConfKitInd, kitInd was always created at line 108,
				// so it is not null here.
				if (!ehMateriaPrima && somarMP && this.paramConfKitInd && kitInd.possuiConfiguracaoKit()) {
					kitInd.setModoContextual(true);

					if (kitInd.isSomaCustoCompAoKit()) {
						kitInd.somarCustoCompAoKit();
					}

					if (kitInd.isSomaPrecoCompAoKit()) {
						kitInd.somarPrecoCompAoKit();
					}
				}
			
				// This applies to sales with table type 7 whose TOP has USARPRECOCUSTO "P" or "D".
				// In that case a missing price table aborts with CORE_E02012.
				if (this.paramTipoTabela == 7 && this.ehVenda && "P-D".indexOf(this.topVO.asString("USARPRECOCUSTO")) > -1 && itemNotaVO.getProperty("NUTAB") == null) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02012", new IllegalStateException("Vendedor não habilitado para este Tipo de Negociação."));
				}
			
				// Bonificação por valor (VLRDESCBONIF): usa o custo como preço unitário,
				// abatendo a bonificação por unidade negociada
				double vlrCus = itemNotaVO.asDouble("VLRCUS");
				if (this.paramUsaDescontoBonificacao && itemNotaVO.asDouble("VLRDESCBONIF") > 0 && vlrCus > 0) {
					// não aceita bonificação com um preço unitário diferente do custo
					if (itemNotaVO.asDouble("VLRUNIT") != vlrCus) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02013", new IllegalStateException("Bonificação é incompatível com digitação de preço."));
					}

					// Unit price = cost − VLRDESCBONIF / QTDNEG, with the quotient rounded to the
					// product's DECVLR. For example, cost 10, bonus 5, QTDNEG 4 and DECVLR 2 give
					// 10 − 1.25 = 8.75. The division is done in double, so QTDNEG must be nonzero.
					itemNotaVO.setProperty("VLRUNIT", BigDecimal.valueOf(vlrCus - 
							BigDecimalUtil.getRoundedDouble(itemNotaVO.asDouble("VLRDESCBONIF") / itemNotaVO.asDouble("QTDNEG"), 
									this.prodVO.asInt("DECVLR"))));
				}
				
				// Converte para a unidade alternativa antes de calcular o total
				boolean isUnidadeAlternativa = !StringUtils.safelyEquals(this.prodVO.asString("CODVOL"),itemNotaVO.asString("CODVOL"));
				
				// Conversion and reversion bracket the total calculation. The item leaves this
				// block in the product's standard unit again.
				if (isUnidadeAlternativa) {
					UnidadeProdutoUtils.converterUNPadraoParaUNAlternativa(itemNotaVO);
				}
				
				calcularValorTotal(recalculaDesconto,itemNotaVO, false, isUnidadeAlternativa);
				
				if (isUnidadeAlternativa) {
					UnidadeProdutoUtils.converterUNAlternativaParaUNPadrao(itemNotaVO);	
				}
				
				
				// ICMS is always cleared first. When calculaICMS is false, the item is left
				// without ICMS.
				getImpostosHelpper().zerarICMS(itemNotaVO);
				if (calculaICMS) {
				    getImpostosHelpper().calcularImpostosItem((br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO) itemNotaVO.wrapInterface(
				            br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO.class), itemNotaVO.asBigDecimal("CODPROD"));
				}
				
				
				// Não é preciso atualizar o preço do kit quando se altera o da MP
				if (!ehMateriaPrima && !somarMP) {
					if (kitInd != null && kitInd.possuiConfiguracaoKit()) {
						kitInd.distribuirKitAosComp();
					} else {
						// quando chamado por este método é preciso fazer um novo rateio nas mps
						SuporteKitHelper suporteKit = new SuporteKitHelper(itemNotaVO);
						suporteKit.ratearKit();
					}
				}
				
			}
		}
	}

	/**
	 * Returns PRECO of the first matching composition row of kit and raw material for the item's
	 * local and trimmed control, or null when no row exists. The result set is closed before the
	 * session.
	 */
	private BigDecimal buscaPrecoComponente(BigDecimal codProdPai, DynamicVO itemComponenteVO) throws Exception{
		JdbcWrapper jdbc = null;
		
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queComposicaoProduto = new NativeSql(jdbc);
			
			queComposicaoProduto.appendSql("SELECT PRECO FROM TGFICP WHERE CODPROD = :CODPRODKIT AND CODMATPRIMA = :CODMATPRIMA ");
			queComposicaoProduto.appendSql(" AND CODLOCALMP = :CODLOCAL " );
			queComposicaoProduto.appendSql(" AND CONTROLEMP = :CONTROLE " );
			
			queComposicaoProduto.setNamedParameter("CODPRODKIT", codProdPai );
			queComposicaoProduto.setNamedParameter("CODMATPRIMA", itemComponenteVO.asBigDecimal("CODPROD") );
			queComposicaoProduto.setNamedParameter("CODLOCAL", itemComponenteVO.asBigDecimal("CODLOCALORIG")  );
			queComposicaoProduto.setNamedParameter("CONTROLE", ComercialUtils.trimControleEstoque(itemComponenteVO.asString("CONTROLE")) );
			
			ResultSet rset = null;
			try {
				rset = queComposicaoProduto.executeQuery();
				if ( rset.next() )
					return rset.getBigDecimal(1);

			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		
		return null;
		
	}
	
	/**
	 * An item counts as raw material only when kit support or the independent kit configuration is
	 * on, the movement type has raw materials enabled, and USOPROD is "D" or "M". A null USOPROD
	 * counts as empty and returns false.
	 */
	private boolean ehMateriaPrima(DynamicVO itemVO) throws Exception {
		if (!this.paramSuporteKitSW && !this.paramConfKitInd) {
			return false;
		}
				
		boolean temMp = false;
		
		// Requisição de materiais
		if ("J-Q-L".indexOf(this.cabVO.asString("TIPMOV")) > -1) {
			temMp = this.paramTemMpRequisicao;		
		// Transferências
		} else if ("T".indexOf(this.cabVO.asString("TIPMOV")) > -1) {
			temMp = this.paramTemMpTransferencia;
		// Compras
		} else if ("O-C-E".indexOf(this.cabVO.asString("TIPMOV")) > -1) {
			temMp = this.paramTemMpCompra;
		// Vendas
		} else if ("P-V-D".indexOf(this.cabVO.asString("TIPMOV")) > -1) {
			// For sales, the independent kit configuration enables raw materials even without the
			// sales parameter.
			temMp = this.paramTemMpVenda || this.paramConfKitInd;
		}
		
		if (temMp && Arrays.asList(new String[]{"D","M"}).contains(StringUtils.getNullAsEmpty(itemVO.asString("USOPROD"))) ) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Precedence is alternative unit, then purchase cost decimals, then the product's DECVLR, then
	 * 2.
	 */
	private int getCasasDecimais(boolean volumeAlternativo) throws Exception {

		if (volumeAlternativo) {
			return this.paramDecVlrVolAlt;
		}
		
		if (this.ehCompra) {
			return this.paramDecCusto;
		}
		
		if (this.prodVO != null) {
			return this.prodVO.asInt("DECVLR");
		}
		
		return 2; // Valor padrão 
	}
	
	public static class CalculoDescontoInfo {
		public BigDecimal curDesc = BigDecimal.ZERO;
		public BigDecimal curDescDistribuido = BigDecimal.ZERO;
		public BigDecimal curDescMax = BigDecimal.ZERO;
		public BigDecimal curDif = BigDecimal.ZERO;
		public BigDecimal curTotTab = BigDecimal.ZERO;
	}
	
	/**
	 * Tipo de dado para controlar variáveis de desconto
	 */
	public static class VariaveisDesconto {
		public double CPROG = 0.0D;
		public double CPROV = 0.0D;
		public double CTIP = 0.0D;
		public double CVGP = 0.0D;
		public double LIQ = 0.0D;
		public double MIN = 0.0D;
		public double TAB = 0.0D;
	}
	
	public static class ParamsInicializacaoProduto {
		/** Produto com operação */
		public BigDecimal codProd;
		/** Volume com operação */
		public String codVol;
		/** Local de estoque com operação. */
		public BigDecimal codLocal;
		/** Controle de estoque com operação */
		public String controle;
		/** Número da nota */
		public BigDecimal nuNota;
		/** Sequencia do item na nota */
		public BigDecimal seqNota;
		/** Código da tabela de preço. */
		public BigDecimal codTab;
		/** Código do vendedor */
		public BigDecimal codVend;
		public boolean chamadoPelaTela = false;
		public boolean fMP = false;
		public boolean forcarCalcPreco=false;
		/** Numero de Serie reservado */
		public String nrSerieReserva;
		public boolean zerarDesconto = false;
		public boolean ignorarValidacaoPrecoZero;
		public BigDecimal precoAbaComponentes;
		public boolean buscarApenasPreco;
		public BigDecimal qtdDinamica;
		public BigDecimal qtdNeg;
		/**Campos dinâmicos a copiar para o item*/
		public Map<String, Object> camposDinamicos;
		/** Tipo de separação do item **/
		public String tipoSeparacao;
	} 
	
	/**
	 * Only "PERCDESCFOB" and "CODPARC" in campoAlterado change reinicializaVlrUnit's behavior.
	 */
	private static class ParamsReinicializacaoProduto{
		private DynamicVO itemNotaVO;
		private BigDecimal nuNota;
		private boolean calculaICMS;
		private boolean recalculaDesconto;
		private String campoAlterado;
		
		public ParamsReinicializacaoProduto(DynamicVO itemNotaVO, BigDecimal nuNota, boolean calculaICMS, boolean recalculaDesconto, String campoAlterado) {
			this.itemNotaVO = itemNotaVO;
			this.nuNota = nuNota;
			this.calculaICMS = calculaICMS;
			this.recalculaDesconto = recalculaDesconto;
			this.campoAlterado = campoAlterado;
		}
		
		public ParamsReinicializacaoProduto(){
			
		}
	}
	
	/**
	 * <p>
	 * Retorna o código de local de estoque de origem que será utilizado para esse produto na nota.
	 * </p>
	 * 
	 * @param codLocalOrigItem O código de local atual com que o item está sendo manuseado 
	 * @param codLocalOrigemItemAnterior Código de local do item anterior
	 * @param codProd Código do produto com operação
	 * @param cabVO A nota com operação
	 * @param verificacoesBasicasItem Indica se o local do item anterior é usado em vez do último local da nota
	 * @param sequencia Sequencia do item na nota
	 * 
	 * @return Código local encontrado para o item
	 * 
	 * @throws Exception Erro ao tentar localizar o código do local
	 */
	public static BigDecimal getLocal(BigDecimal codLocalOrigItem, BigDecimal codLocalOrigemItemAnterior, BigDecimal codProd, DynamicVO cabVO,
			boolean verificacoesBasicasItem, BigDecimal sequencia) throws Exception {

		String tipMov = cabVO.asString("TIPMOV");
		boolean ehCompra = ComercialUtils.ehCompra(tipMov);
		boolean ehVenda = ComercialUtils.ehVenda(tipMov);
		
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		
		// A null local is treated as 0, which means none was supplied.
		codLocalOrigItem = BigDecimalUtil.getValueOrZero(codLocalOrigItem);
		if (codLocalOrigItem.intValue() == 0) { // 1) local padrão do produto na empresa
			codLocalOrigItem = getLocalPadraoProdutoEmpresa(cabVO.asBigDecimal("CODEMP"), codProd);
		}

		if (codLocalOrigItem.intValue() == 0) { // 2) local padrão da empresa
			codLocalOrigItem = getLocalPadraoEmpresa(cabVO, sequencia);
		}

		if (codLocalOrigItem.intValue() == 0 && MGECoreParameter.getParameterAsBoolean("com.repete.ultimo.local.digitado")) {
			// Uses the previous item's local when verificacoesBasicasItem is true; otherwise it
			// uses the last local in the note.
			if (verificacoesBasicasItem) {
				codLocalOrigItem = BigDecimalUtil.getValueOrZero(codLocalOrigemItemAnterior);
			} else {
				codLocalOrigItem = ComercialUtils.getUltimoLocalNota(cabVO.asBigDecimal("NUNOTA"));
			}
		}
		
		// SUGERELOCALPARC: se a TOP sugerir o local do parceiro, usa o local padrão do parceiro da nota
		if (codLocalOrigItem.intValue() == 0) {
			if ("S".equals(topVO.asString("SUGERELOCALPARC"))) {
				BigDecimal codParc = BigDecimal.ZERO;
				if (ehVenda) {
					codParc = cabVO.asBigDecimalOrZero("CODPARCREMETENTE");
				} else if (ehCompra) {
					codParc = cabVO.asBigDecimalOrZero("CODPARC");
				}
				
				// The partner code only enables this step; the local itself comes from the note's
				// Parceiro.
				if (codParc.intValue() > 0) {
					DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
					codLocalOrigItem = parceiroVO.asBigDecimalOrZero("CODLOCALPADRAO");
				}
			}
		}

		if (codLocalOrigItem.intValue() == 0) { // 3) local padrão do produto
			DynamicVO prodVO = ((DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] {codProd}));
			codLocalOrigItem = prodVO.asBigDecimalOrZero("CODLOCALPADRAO");
		}

		if (codLocalOrigItem.intValue() == 0) { // 4) local padrão do usuário
			// This parameter is read per user, keyed by the current user's ID.
			codLocalOrigItem = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.local.padrao", AuthenticationInfo.getCurrent().getUserID().intValue()));
		}
		
		//Se não conseguir determinar o local de origem através dos parâmetros acima, tenta determinar o menor local padrão que tenha estoque do produto
		if (codLocalOrigItem.intValue() == 0 && MGECoreParameter.getParameterAsBoolean("com.usa.menor.local.com.estoque")) {
			codLocalOrigItem = BigDecimalUtil.getValueOrZero(ComercialUtils.getMenorLocalComEstoque(topVO.asBigDecimal("CODTIPOPER"), codProd, cabVO.asBigDecimal("CODEMP")));
		}
		
		
		return BigDecimalUtil.getValueOrZero(codLocalOrigItem);		
	}
	
	
	public static class CentralItemNotaInfo {
		/** Label do tipo controle de estoque */
		public String labelControleEstoque;
		/** Lista de opções do tipo controle de estoque */
		public String listaOpcoesControleEstoque;
		/** Tipo controle de estoque para o local */
		public String tipControleEstoque;
		/** Tipo de lançamento nota */
		public String tipLancNota;
	}
}
