/*
 * Computes sales commissions for a set of notes. Each seller's commission formulas are evaluated
 * per item, either by AvaliadorFormulaComissao or by the STP_AVALIA_FORM_COMISSAO stored
 * procedure, and a system parameter picks between them once. Callers set the notes, seller types
 * and options, then call calcularComissoes. It walks each note, picks the seller for each
 * TipoVendedor, accumulates item and note totals and builds TGFCOM lines keyed by TgfComKey in
 * instance maps. Unless apenasCalculo is set, those results are then written to TGFCAB, optionally
 * TGFITE, and TGFCOM as the difference from values already stored. The maps are never cleared, so
 * a second calcularComissoes on the same instance starts from the first run's totals.
 */
package br.com.meldaria.modelcore.comercial.comissao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.AutoCloseableStatement;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.ReusableConnection;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.WrapperUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class ComissaoFormulaHelper {

	/**
	 * Context for every BigDecimal division here: 32 significant digits, half-up, so quotients
	 * such as 1/3 stop there instead of throwing ArithmeticException for a non-terminating
	 * expansion.
	 */
	private static final MathContext MATH_CTX = new MathContext(32, RoundingMode.HALF_UP);
	
	/**
	 * When on, montaFormulasVendedor adds the seller's award formulas whose codes were passed to
	 * addAllFormulasPremiacoes.
	 */
	private final boolean trataPremiacoes;
	/**
	 * When on, item totals are kept in comissoesPorItem and written to TGFITE, and
	 * zerarComissoesNaNota also runs its item statement.
	 */
	private final boolean atualizarComissaoItens;
	/**
	 * When off, VENDEDOR_LANCAMENTO_COMISSAO makes calcularComissoes throw; when on and that type
	 * is listed, every TGFCOM line of the run gets type "M" instead of "O".
	 */
	private final boolean permiteComissaoMultipla;
	/**
	 * Manager formulas run only when this is on and the seller's CODGER is positive.
	 */
	private final boolean calculaComissaoGerentes;
	/**
	 * True sends each formula to the stored procedure through variaveisComissaoProc; false sends
	 * it to the evaluator, which is then fed the header, item, seller and manager.
	 */
	private final boolean paramUsaProcCalculoComissao;
	
	/**
	 * Precondition: set through setNotas before calcularComissoes, removeComissoesCalculadas or
	 * zerarComissoesNaNota, all of which iterate it.
	 */
	private Collection<BigDecimal> numerosNotas;
	/**
	 * Its iteration order is the order in which seller types are processed for each note; it must
	 * be set before calcularComissoes.
	 */
	private Collection<TipoVendedor> tiposVendedores;
	/**
	 * Running commission per TGFCOM key, summed over every item of every note; montaLinhaTgfCom
	 * adds to it and insertValorComissaoVendedor reads it.
	 */
	private Map<TgfComKey, Double> tgfComKeyValor = new HashMap<TgfComKey, Double>();
	/**
	 * Same running values as tgfComKeyValor grouped by note, so updateComissao can find the keys
	 * belonging to one note.
	 */
	private Map<BigDecimal, Map<TgfComKey, Double>> tgfComKeyValorPorNota = 
		new HashMap<BigDecimal, Map<TgfComKey, Double>>();
	/**
	 * Sum of VLRCOM already stored in TGFCOM per key, loaded per note before its calculation so
	 * that only the difference is written later.
	 */
	private Map<TgfComKey, BigDecimal> comissoesCalculadas = new HashMap<TgfComKey, BigDecimal>();
	/**
	 * Result per NUNOTA, returned by calcularComissoes and read by updateComissao.
	 */
	private Map<BigDecimal, ComissaoNota> comissoesPorNota = new HashMap<BigDecimal, ComissaoNota>();
	/**
	 * Item results keyed by "NUNOTA:SEQUENCIA"; items without an entry get zeros in TGFITE.
	 */
	private Map<String, ComissaoItem> comissoesPorItem = new HashMap<String, ComissaoItem>();
	private Timestamp dataFinal;
	private Timestamp dataInicial;
	private Collection<BigDecimal> formulasPremiacaoSelecionadas = new ArrayList<BigDecimal>();
	private static final String COMPONENTES = "C";
	private static final String KIT = "K";
	private static final String TOP = "T";
	/**
	 * Per-note accumulators, reset at the start of each note, added to by totalizaFormulasComissao
	 * and turned into percentages by totalizaComissoes.
	 */
	private double totalComissaoNotaVendedor;
	private double totalComissaoNotaGerentes;
	/**
	 * Created at the start of calcularComissoes and released at its end; the evaluation methods
	 * rely on it only during that call.
	 */
	private AvaliadorFormulaComissao avaliador;
	/**
	 * Procedure inputs for the current item, rebuilt before that item's formulas run; between
	 * formulas only CODFORM changes, so manager formulas receive the same item and seller values.
	 */
	private VariaveisComissaoProc variaveisComissaoProc;
	private String campoReferencia;
	private String tipoProduto;
	/**
	 * When true, calcularComissoes returns the totals without writing anything to the database.
	 */
	private boolean apenasCalculo = false;

	public ComissaoFormulaHelper() {
		// A failure reading any parameter is wrapped in IllegalStateException, so construction
		// either sets all five flags or fails.
		try {
			this.trataPremiacoes = WrapperUtils.getBooleanOrFalse(MGECoreParameter
				.getParameter("com.trata.premiacao"));
			this.atualizarComissaoItens = WrapperUtils.getBooleanOrFalse(MGECoreParameter
				.getParameter("com.atualiza.comissao.item"));
			this.permiteComissaoMultipla = WrapperUtils.getBooleanOrFalse(MGECoreParameter
				.getParameter("com.comissao.multipla"));
			this.calculaComissaoGerentes = WrapperUtils.getBooleanOrFalse(MGECoreParameter
					.getParameter("com.calcula.comissao.gerentes"));
			this.paramUsaProcCalculoComissao = MGECoreParameter.getParameterAsBoolean("mge.com.usa.proc.calculo.comissao");
		} catch (Exception e) {
			throw new IllegalStateException("ComissaoFormulaHelper não pôde ser inicializado", e);
		}
	}
		
	public void setApenasCalculo(boolean apenasCalculo) {
		this.apenasCalculo = apenasCalculo;
	}
	
	/**
	 * @param tipoVendedorCol the tiposVendedores to set
	 */
	public void setTiposVendedores(Collection<TipoVendedor> tipoVendedorCol) {
		this.tiposVendedores = tipoVendedorCol;
	}

	/**
	 * Informe as notas que deseja calcular
	 */
	public final void setNotas(Collection<BigDecimal> numerosNotas) {
		this.numerosNotas = numerosNotas;
	}

	/**
	 * Limita o período de busca das fórmulas válidas para cálculo
	 * 
	 * @param dataInicial Data inicial
	 * @param dataFinal Data final
	 */
	public final void setPeriodo(Timestamp dataInicial, Timestamp dataFinal) {
		this.dataInicial = dataInicial;
		this.dataFinal = dataFinal;
	}
	
	/**
	 * Handed to the evaluator when calcularComissoes starts.
	 */
	public void setCampoReferencia(String campoReferencia) {
		this.campoReferencia = campoReferencia;
	}
	
	/**
	 * Compared ignoring case with "C", "K" and "T" in getItensNota to decide which items are read;
	 * any other value, null included, adds no extra filter.
	 */
	public void setTipoProduto(String tipoProduto) {
		this.tipoProduto = tipoProduto;
	}
	
	/**
	 * Utilize caso seja necessário aplicar as fórmulas de premiações também
	 * 
	 * @param formulasPremiacaoSelecionadas Uma coleção de códigos de fórmulas de premiações.
	 */
	public final void addAllFormulasPremiacoes(Collection<BigDecimal> formulasPremiacaoSelecionadas) {
		// The codes matter only when com.trata.premiacao is on; repeated calls add to the list
		// rather than replace it.
		this.formulasPremiacaoSelecionadas.addAll(formulasPremiacaoSelecionadas);
	}
	
	/**
	 * Calcula as comissões das notas. Após isso, o comissionamento das notas estará atualizado e as
	 * linhas de movimento e os respectivos valores de comissão estarão disponíveis para utilização
	 * na TGFCOM.
	 * 
	 * @return Um mapa contendo a comissão correspondente a cada nota (identificada pelo seu NUNOTA,
	 *         contido na chave do registro do mapa).
	 * @throws Exception
	 */
	public Map<BigDecimal, ComissaoNota> calcularComissoes() throws Exception {
		// For each note: load its header, load the stored TGFCOM values, compute every seller
		// type, then derive the note percentages. Statements and the evaluator are released before
		// anything is written, and writing starts only after every note was computed.
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// The evaluator gets the multiple-commission flag and whether it, rather than the
		// procedure, does the evaluating.
		avaliador = new AvaliadorFormulaComissao(this.permiteComissaoMultipla, !paramUsaProcCalculoComissao);
		avaliador.setNumerosNotas(this.numerosNotas);
		avaliador.setPeriodo(this.dataInicial, this.dataFinal);
		avaliador.setCampoReferencia(this.campoReferencia);
		
		NativeSql vendedorCentroResultadoSql = null;
		NativeSql nsqlCabs = null;
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		try {
			for (BigDecimal nuNota : numerosNotas) {				
				DynamicVO notaVO = null;
				// Procedure mode reads the header through one reused native statement with only
				// the listed columns, built lazily on the first note; otherwise the full entity is
				// loaded and handed to the evaluator.
				if (paramUsaProcCalculoComissao) {					
					String camposCab = "NUNOTA,SERIENOTA,COMISSAO,COMGER,VLRNOTA,VLRDESCTOT,CODVEND,CODPARC,CODTIPOPER,DHTIPOPER";					
					if (nsqlCabs == null) {
						jdbc.openSession();
						nsqlCabs = new NativeSql(jdbc);
						nsqlCabs.appendSql(" SELECT ");
						nsqlCabs.appendSql(camposCab);
						nsqlCabs.appendSql(" FROM TGFCAB ");
						nsqlCabs.appendSql(" WHERE NUNOTA=:NUNOTA ");

						nsqlCabs.setReuseStatements(true);
					}					
					nsqlCabs.setNamedParameter("NUNOTA", nuNota);					
					// Takes the first row; a NUNOTA with no TGFCAB row makes next() throw
					// NoSuchElementException.
					notaVO = (DynamicVO) nsqlCabs.asVOCollection("CabecalhoNota", camposCab).iterator().next();
				} else {					
					notaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
					avaliador.setCabecalhoNota(notaVO);
				}
								
				// Must run before any line of this note is built, since
				// insertValorComissaoVendedor subtracts these stored values.
				this.carregaComissoesCalculadas(notaVO.asBigDecimal("NUNOTA"));
				
				ComissaoNota comissaoNota = new ComissaoNota();
				// The header percentages act as the fallback: totalizaComissoes replaces them only
				// when VLRNOTA is positive.
				comissaoNota.percComissao = notaVO.asBigDecimalOrZero("COMISSAO");
				comissaoNota.percComissaGerentes = notaVO.asBigDecimalOrZero("COMGER");
				notaVO.asBigDecimalOrZero("VLRNOTA");

				// Reset per note so that each note's percentages reflect only its own items.
				totalComissaoNotaVendedor = 0;
				totalComissaoNotaGerentes = 0;

				for (TipoVendedor tipoVendedor : this.tiposVendedores) {
					avaliador.setChamador(tipoVendedor.chamador);
					// Note-level types take the seller from the header or its partner through
					// entidadeVendedor. Item-level types take it from each item, multiple
					// commission takes one per ComissaoMultipla row, and the result-center type
					// looks it up with queVendedorCR.sql.
					switch (tipoVendedor) {					
					case VENDEDOR_NOTA:
					case VENDEDOR_PARCEIRO:
					case ASSESSOR_PARCEIRO:
						this.calculaComissaoVendedorNota(notaVO, notaVO.asDymamicVO(tipoVendedor.entidadeVendedor));
						break;

					case VENDEDOR_ITEM:
					case EXECUTANTE_ITEM:						
						// In evaluator mode the item is handed over here, and
						// calculaComissaoVendedorItem then sets that item's seller and manager.
						Collection<DynamicVO> itensNota = getItensNota(notaVO);
						for (DynamicVO itemVO : itensNota) {
							if (!paramUsaProcCalculoComissao) {
								avaliador.setItemNota(itemVO);
							}
							
							this.calculaComissaoVendedorItem(itemVO, itemVO.asDymamicVO(tipoVendedor.entidadeVendedor));
						}
						break;

					case VENDEDOR_LANCAMENTO_COMISSAO:
						if (!this.permiteComissaoMultipla) {
							throw new IllegalStateException(
								"O MeldariaW não está preparado para calcular comissão múltipla. Ligue o parâmetro LANCCOMMULT.");
						}

						Collection<DynamicVO> comissoesMultiplas = notaVO.asCollection("ComissaoMultipla");
						for (DynamicVO comissaoVO : comissoesMultiplas) {
							this.calculaComissaoVendedorNota(notaVO, comissaoVO.asDymamicVO(tipoVendedor.entidadeVendedor));
						}
						break;

					case VENDEDOR_CENTRO_RESULTADO:
						
						ResultSet rset = null;
						// Only the first query row is used: no row skips this type for the note,
						// and a null seller code throws. Any failure here, including one raised
						// during the calculation, is rethrown as IllegalStateException.
						try {
							if (vendedorCentroResultadoSql == null) {
								jdbc.openSession();								
								vendedorCentroResultadoSql = new NativeSql(jdbc);
								vendedorCentroResultadoSql.setReuseStatements(true);
								vendedorCentroResultadoSql.loadSql(ComissaoFormulaHelper.class, "queVendedorCR.sql");
							}

							vendedorCentroResultadoSql.setNamedParameter("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
							rset = vendedorCentroResultadoSql.executeQuery();
							if (rset.next()) {
								BigDecimal codVendedorCR = rset.getBigDecimal(1);
								if (codVendedorCR != null ) {
									DynamicVO vendCRVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Vendedor", codVendedorCR);
									this.calculaComissaoVendedorNota(notaVO, vendCRVO);
								} else
									throw new Exception("Vendedor do Centro de Resultado não encontrado!");
							}
						} catch (Exception e) {
							throw new IllegalStateException("Erro ao obter o vendedor do centro de resultado", e);
						} finally {
							JdbcUtils.closeResultSet(rset);
						}
						break;

					default:
						throw new IllegalArgumentException("Tipo de vendedor desconhecido: " + tipoVendedor);
					}
				}

				// Turns this note's accumulated totals into percentages and stores them in
				// comissoesPorNota.
				this.totalizaComissoes(notaVO, comissaoNota);
			}
		} finally {
			// The lazily created statements are null when never used; they and the session are
			// released before the evaluator.
			NativeSql.releaseResources(vendedorCentroResultadoSql);
			NativeSql.releaseResources(nsqlCabs);
			JdbcWrapper.closeSession(jdbc);
			
			if (avaliador != null) {
				avaliador.release();
			}
		}
		
		// Writing runs after the reading session is closed, in atualizaComissaoNota's own
		// transaction handling.
		if (!this.apenasCalculo) {
			this.atualizaComissaoNota();
		}

		return comissoesPorNota;
	}

	private void carregaComissoesCalculadas(BigDecimal numeroNota) throws Exception {
		// Sums VLRCOM of every TGFCOM row whose NUNOTAORIG is this note, per key; two stored rows
		// with the same key holding 3 and 2 give 5. Key equality ignores tipCalc, so rows
		// differing only in it are merged.
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		FinderWrapper finderComissoes = new FinderWrapper("ValorComissaoVendedor", "this.NUNOTAORIG = ?");
		finderComissoes.setFinderArguments(new Object[] { numeroNota });
		Collection<DynamicVO> valoresComissoes = dwfFacade.findByDynamicFinderAsVO(finderComissoes);
		
		for (DynamicVO comissaoVO : valoresComissoes) {
			TgfComKey key = new TgfComKey(comissaoVO);
			
			BigDecimal cur = this.comissoesCalculadas.get(key);
			if (cur == null) {
				cur = BigDecimal.ZERO;
			}
			
			cur = cur.add(comissaoVO.asBigDecimalOrZero("VLRCOM"));			
			this.comissoesCalculadas.put(key, cur);
		}
	}
	
	private void calculaComissaoVendedorNota(DynamicVO notaVO, DynamicVO vendedorVO) throws Exception {
		// Applies the note's seller, and optional manager, to every item of the note; the formula
		// lists are built once per seller rather than once per item.
		if (!paramUsaProcCalculoComissao) {
			avaliador.setVendedor(vendedorVO);
		}
		
		Collection<DynamicVO> formulasVendedor = this.montaFormulasVendedor(vendedorVO);
		Collection<DynamicVO> formulasGerente = null;
		DynamicVO gerenteVO = null;
		

		// The manager is used only when CODGER is positive and com.calcula.comissao.gerentes is
		// on; otherwise the evaluator receives null as manager.
		if (this.temGerente(vendedorVO) && this.calculaComissaoGerentes) {
			gerenteVO = (DynamicVO) vendedorVO.asDymamicVO("Gerente");
		}
						
		if (!paramUsaProcCalculoComissao) {
			avaliador.setGerente(gerenteVO);
		}
		
		if (gerenteVO != null) {
			formulasGerente = this.montaFormulasVendedor(gerenteVO);
		}

		Collection<DynamicVO> itensNota = this.getItensNota(notaVO);
		for (DynamicVO itemVO : itensNota) {
			// The procedure variables must be built before totalizaFormulasComissao, because
			// avaliarFormula only sets CODFORM on them and the procedure reads every field.
			if (paramUsaProcCalculoComissao) {		
				this.variaveisComissaoProc = this.instanciaVariaveisItemProcedure(itemVO, notaVO, vendedorVO);
			} else {					
				avaliador.setItemNota(itemVO);
			}
			
			this.totalizaFormulasComissao(itemVO, vendedorVO, formulasVendedor, formulasGerente);
		}
	}
	
	public VariaveisComissaoProc instanciaVariaveisItemProcedure(DynamicVO itemVO, DynamicVO vendedorVO) throws Exception {
		// Convenience overload that reaches the header through the item's CabecalhoNota reference.
		return this.instanciaVariaveisItemProcedure(itemVO, 
				(DynamicVO) itemVO.asDymamicVO("CabecalhoNota"), vendedorVO);
	}
	
	public VariaveisComissaoProc instanciaVariaveisItemProcedure(DynamicVO itemVO, DynamicVO notaVO, DynamicVO vendedorVO) throws Exception {
		VariaveisComissaoProc variaveisComissaoProc = new VariaveisComissaoProc(); 
		// Liquid value is VLRTOT + VLRIPI + VLRSUBST - VLRDESCBONIF - VLRREPRED - VLRDESC, with
		// missing fields as zero.
		BigDecimal valorLiquido = itemVO.asBigDecimalOrZero("VLRTOT")
				.add(itemVO.asBigDecimalOrZero("VLRIPI"))
				.add(itemVO.asBigDecimalOrZero("VLRSUBST"));
		
		valorLiquido = valorLiquido.subtract(itemVO.asBigDecimalOrZero("VLRDESCBONIF"))
				.subtract(itemVO.asBigDecimalOrZero("VLRREPRED"))
				.subtract(itemVO.asBigDecimalOrZero("VLRDESC"));				

		BigDecimal vlrNota = notaVO.asBigDecimalOrZero("VLRNOTA");
		BigDecimal vlrDesc = notaVO.asBigDecimalOrZero("VLRDESCTOT");			
		
		
		// Spreads the note discount over items: item liquid 100, VLRNOTA 900 and VLRDESCTOT 100
		// give factor 1 - 100/1000 = 0.9 and liquid 90. Zero or negative liquid values are left as
		// they are.
		if (valorLiquido.doubleValue() > 0) {
			// Aplica o desconto geral factorado em cada item, para prorratear o desconto
			// para o cálculo correto da comissão
			valorLiquido = valorLiquido.multiply(BigDecimal.ONE.subtract(vlrDesc.divide(vlrNota.add(vlrDesc), MATH_CTX)));
		}
								
		// Rounded to 4 places before it feeds both LIQ and the discount percentage.
		valorLiquido = BigDecimalUtil.getRounded(valorLiquido, 4);		
		variaveisComissaoProc.NUNOTA = notaVO.asBigDecimal("NUNOTA");
		variaveisComissaoProc.SEQUENCIA = itemVO.asBigDecimal("SEQUENCIA");			
		variaveisComissaoProc.CODVEND = vendedorVO.asBigDecimalOrZero("CODVEND");
		// Zero when the seller has no manager code.
		variaveisComissaoProc.CODGER = vendedorVO.asBigDecimalOrZero("CODGER");
		variaveisComissaoProc.LIQ = valorLiquido.doubleValue();
		variaveisComissaoProc.PERCDESC = this.calculaPercentualDesconto(valorLiquido, itemVO).doubleValue();
		// TAB is VLRCUS as stored, without the VLRUNIT fallback that calculaPercentualDesconto
		// applies.
		variaveisComissaoProc.TAB = itemVO.asBigDecimalOrZero("VLRCUS").doubleValue();
		
		return variaveisComissaoProc;
	}

	private BigDecimal calculaPercentualDesconto(BigDecimal valorLiquido, DynamicVO itemVO) {
		// The reference price is VLRCUS, or VLRUNIT when VLRCUS truncates to 0 under intValue (so
		// 0.5 also falls back). The result is (price - liquid / QTDNEG) / (price * 100), rounded
		// to 4 places, or 0 when quantity or price truncates to 0. Example: price 10, liquid 80,
		// quantity 10 gives (10 - 8) / 1000 = 0.002.
		BigDecimal percentualDesconto;
		BigDecimal precoTabela = itemVO.asBigDecimalOrZero("VLRCUS");
		if (precoTabela.intValue() == 0) {
			precoTabela = itemVO.asBigDecimalOrZero("VLRUNIT");
		}
		
		BigDecimal quantidadeNegociada = itemVO.asBigDecimalOrZero("QTDNEG");
		percentualDesconto = BigDecimal.ZERO;
		if ((quantidadeNegociada.intValue() != 0) && (precoTabela.intValue() != 0)) {
			percentualDesconto = precoTabela.subtract(
					valorLiquido.divide(quantidadeNegociada,MATH_CTX)
					).divide(precoTabela.multiply(BigDecimalUtil.CEM_VALUE, MATH_CTX), MATH_CTX);
		}
		return BigDecimalUtil.getRounded(percentualDesconto, 4);
	}

	private Collection<DynamicVO> getItensNota(DynamicVO notaVO) throws Exception {
		// Only rows with SEQUENCIA above zero are read, whatever the product filter.
		StringBuffer whereBuff = new StringBuffer();
		whereBuff.append(" this.NUNOTA = ?");
		whereBuff.append(" AND this.SEQUENCIA > 0");
		DynamicVO tipoOperacaoVO = notaVO.asDymamicVO("TipoOperacao");
		int tipoImpItensNota = 0;
		
		// The item print type is consulted only for "T"; for other values tipoImpItensNota stays 0
		// and plays no part.
		if (TOP.equalsIgnoreCase(tipoProduto)) {			
			tipoImpItensNota = ComercialUtils.getTipoImpressaoItensNota(tipoOperacaoVO.asString("TIPOIMPKIT"), notaVO.asString("SERIENOTA"));
		}
		
		// "K", or "T" with type 0, drops items whose USOPROD is 'D'. "C", or "T" with type 1,
		// drops items that are the origin of a TGFVAR link inside the same note. Every other
		// combination keeps all positive-sequence items.
		if (KIT.equalsIgnoreCase(tipoProduto) || (TOP.equalsIgnoreCase(tipoProduto) && tipoImpItensNota == 0)) {
			whereBuff.append(" AND this.USOPROD <> 'D' "); 
		} else if (COMPONENTES.equalsIgnoreCase(tipoProduto) || (TOP.equalsIgnoreCase(tipoProduto) && tipoImpItensNota == 1)) {
			whereBuff.append(" AND NOT EXISTS (SELECT 1 ");
			whereBuff.append(" FROM TGFVAR VAR ");
			whereBuff.append(" WHERE VAR.NUNOTA = this.NUNOTA AND VAR.NUNOTAORIG = this.NUNOTA AND VAR.SEQUENCIAORIG = this.SEQUENCIA)");
		}
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// Procedure mode reads only the columns the procedure variables need through a native
		// query, with the entity alias rewritten to the table name; the statement is released even
		// when reading fails.
		if (paramUsaProcCalculoComissao) {
			Collection<DynamicVO> itens = new ArrayList<DynamicVO>();
			String camposIte = "NUNOTA,SEQUENCIA,QTDNEG,VLRIPI,VLRTOT,VLRSUBST,VLRDESCBONIF,VLRREPRED,VLRDESC,VLRCUS,VLRUNIT";
			NativeSql nsqlItes = new NativeSql(dwfEntityFacade.getJdbcWrapper());
			nsqlItes.appendSql(" SELECT ");						
			nsqlItes.appendSql(camposIte);
			nsqlItes.appendSql(" FROM TGFITE ");
			nsqlItes.appendSql(" WHERE ");
			nsqlItes.appendSql(whereBuff.toString().replaceAll("this.", "TGFITE."));
			nsqlItes.addParameter(notaVO.asBigDecimal("NUNOTA"));
			try {				
				itens.addAll(nsqlItes.asVOCollection("ItemNota", camposIte));
			} finally {
				NativeSql.releaseResources(nsqlItes);
			}
			
			return itens;
		} else {
			return dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", whereBuff.toString(),
					new Object[] { notaVO.asBigDecimal("NUNOTA") }));
		}
	}

	private void calculaComissaoVendedorItem(DynamicVO itemVO, DynamicVO vendedorVO) throws Exception {
		// Same seller and manager setup as the note case, but for one item whose seller was taken
		// from that item.
		if (!paramUsaProcCalculoComissao) {
			avaliador.setVendedor(vendedorVO);
		}
		Collection<DynamicVO> formulasVendedor = this.montaFormulasVendedor(vendedorVO);

		Collection<DynamicVO> formulasGerente = null;
		DynamicVO gerenteVO = null;
		if (this.temGerente(vendedorVO) && this.calculaComissaoGerentes ) {
			gerenteVO = (DynamicVO) vendedorVO.asDymamicVO("Gerente");
		}

		if (!paramUsaProcCalculoComissao) {
			avaliador.setGerente(gerenteVO);
		}
		
		if (gerenteVO != null) {
			formulasGerente = this.montaFormulasVendedor(gerenteVO);
		}

		if (paramUsaProcCalculoComissao) {
			// Uses the overload that reaches the header through the item, since no header is
			// passed here.
			this.variaveisComissaoProc = this.instanciaVariaveisItemProcedure(itemVO, vendedorVO);
		}
		
		this.totalizaFormulasComissao(itemVO, vendedorVO, formulasVendedor, formulasGerente);
	}

	private Collection<DynamicVO> montaFormulasVendedor(DynamicVO vendedorVO) {
		// Starts with the seller's main formula; with award handling on, it adds each award
		// formula whose CODFORM was selected. Example: awards 7 and 9 linked to the seller, only 9
		// selected, gives the main formula plus award 9's formula.
		Collection<DynamicVO> formulasVendedor = new ArrayList<DynamicVO>();
		formulasVendedor.add((DynamicVO) vendedorVO.asDymamicVO("FormulasComissao"));

		if (this.trataPremiacoes) {
			Collection<DynamicVO> formulasPremiacaoVendedor = vendedorVO.asCollection("FormulaComissaoPremiacao");
			for (DynamicVO formulaPremiacaoVO : formulasPremiacaoVendedor) {
				if (this.formulasPremiacaoSelecionadas.contains(formulaPremiacaoVO.asBigDecimal("CODFORM"))) {
					formulasVendedor.add((DynamicVO) formulaPremiacaoVO.asDymamicVO("FormulasComissao"));
				}
			}
		}

		return formulasVendedor;
	}

	private boolean temGerente(DynamicVO vendedorVO) {
		// intValue truncates, so a CODGER between 0 and 1 counts as no manager, and a missing
		// CODGER reads as zero.
		if (vendedorVO.asBigDecimalOrZero("CODGER").intValue() > 0) {
			return true;
			
		}
		return false;
	}

	private void totalizaFormulasComissao(DynamicVO itemVO, DynamicVO vendedorVO,
			Collection<DynamicVO> formulasVendedor, Collection<DynamicVO> formulasGerente) throws Exception {
		
		// Each formula adds to the item total and to its TGFCOM key, even when it evaluates to 0,
		// so a zero-valued line still exists for insertValorComissaoVendedor.
		double totalComissaoItemVendedor = 0;
		double totalComissaoItemGerente = 0;
		double valorComissao;

		for (DynamicVO formulaVO : formulasVendedor) {
			valorComissao = avaliarFormula(formulaVO);
			totalComissaoItemVendedor += valorComissao;
			this.montaLinhaTgfCom(itemVO.asBigDecimal("NUNOTA"), vendedorVO, formulaVO, valorComissao);			
		}

		// Manager lines use the manager's own CODVEND and TIPCALC for their keys.
		if (this.temGerente(vendedorVO) && formulasGerente != null && this.calculaComissaoGerentes) {
			DynamicVO gerenteVO = (DynamicVO) vendedorVO.asDymamicVO("Gerente");
			for (DynamicVO formulaVO : formulasGerente) {
				valorComissao = avaliarFormula(formulaVO);
				totalComissaoItemGerente += valorComissao;
				this.montaLinhaTgfCom(itemVO.asBigDecimal("NUNOTA"), gerenteVO, formulaVO, valorComissao);
			}
		}

		// Item results are kept only when com.atualiza.comissao.item is on; the note totals are
		// always increased.
		if (this.atualizarComissaoItens) {
			this.totalizaComissaoItens(itemVO, totalComissaoItemVendedor, totalComissaoItemGerente);
		}

		this.totalComissaoNotaVendedor += totalComissaoItemVendedor;
		this.totalComissaoNotaGerentes += totalComissaoItemGerente;
	}
	
	private double avaliarFormula(DynamicVO formulaVO) throws Exception {
		// Procedure mode ignores the formula text and only swaps CODFORM; evaluator mode
		// preprocesses and evaluates the text, and a null text yields 0.
		String textoFormula = (String) formulaVO.asString("VENDAREGPROP");
		if (paramUsaProcCalculoComissao) {
			this.variaveisComissaoProc.CODFORM = formulaVO.asBigDecimal("CODFORM");
			return this.chamaProcedureCalculoComissao(avaliador);			
		} else if (textoFormula != null) {
			avaliador.preProcessarFormula(textoFormula);
			return avaliador.avalia(textoFormula);
		}
		return 0;
	}
	
	private Double chamaProcedureCalculoComissao(AvaliadorFormulaComissao avaliador) throws Exception {
		// The callable statement is cached on the connection under a fixed key, so it is prepared
		// and its output registered once per connection; later calls only rebind the eight inputs.
		// A null output becomes 0.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Connection c = jdbc.getConnection();			
			String cacheKey = ComissaoFormulaHelper.class.getName() + "@" + "chamaProcedureCalculoComissao" + ".cachekey";
			CallableStatement procStm = (CallableStatement) ((ReusableConnection) c).getStatementFromCache(cacheKey);
			if (procStm == null) {				
				procStm = c.prepareCall("{call STP_AVALIA_FORM_COMISSAO(?,?,?,?,?,?,?,?,?)}");									
				procStm.registerOutParameter(9, java.sql.Types.DOUBLE);				
				((ReusableConnection) c).addStatementToCache(cacheKey, (AutoCloseableStatement) procStm);
			}		

			procStm.setBigDecimal(1, variaveisComissaoProc.NUNOTA);
			procStm.setBigDecimal(2, variaveisComissaoProc.SEQUENCIA);
			procStm.setBigDecimal(3, variaveisComissaoProc.CODFORM);
			procStm.setBigDecimal(4, variaveisComissaoProc.CODVEND);
			procStm.setBigDecimal(5, variaveisComissaoProc.CODGER);
			procStm.setDouble(6, variaveisComissaoProc.LIQ);
			procStm.setDouble(7, variaveisComissaoProc.PERCDESC);
			procStm.setDouble(8, variaveisComissaoProc.TAB);				
			
			procStm.execute();
			
			BigDecimal result = BigDecimalUtil.getValueOrZero(procStm.getBigDecimal(9));

			return result.doubleValue();			
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	private void montaLinhaTgfCom(BigDecimal numeroNota, DynamicVO vendedorVO, DynamicVO formulaVO, double valorComissao) {
		// The type is fixed for the whole run by the flag and the type list, not by the seller
		// type that produced this line.
		String tipoComissao = this.permiteComissaoMultipla
				&& this.tiposVendedores.contains(TipoVendedor.VENDEDOR_LANCAMENTO_COMISSAO) ? "M" : "O";

		TgfComKey tgfComKey = new TgfComKey(numeroNota, vendedorVO.asBigDecimal("CODVEND"), formulaVO
				.asBigDecimal("CODFORM"), tipoComissao, vendedorVO.asString("TIPCALC"));
		// Values accumulate per key: two items giving 5.0 and 3.0 to the same seller and formula
		// on one note leave 8.0.
		if (this.tgfComKeyValor.containsKey(tgfComKey) && this.tgfComKeyValor.get(tgfComKey) != null) {
			valorComissao += this.tgfComKeyValor.get(tgfComKey).doubleValue();
		}

		// HashMap.put keeps the first key object for an equal key, so the tipCalc of the first
		// line built for a key is the one insertValorComissaoVendedor sees.
		this.tgfComKeyValor.put(tgfComKey, valorComissao);
		
		Map<TgfComKey, Double> comissoes = this.tgfComKeyValorPorNota.get(numeroNota);
		if (comissoes == null) {
			this.tgfComKeyValorPorNota.put(numeroNota, comissoes = new HashMap<TgfComKey, Double>());
		}
		// The per-note map receives the same running value, since the key already contains the
		// note.
		comissoes.put(tgfComKey, valorComissao);
	}

	private void totalizaComissaoItens(DynamicVO itemVO, double totalComissaoItemVendedor,
			double totalComissaoItemGerente) {
		// Percentages use the evaluator's liquid value for the current item: 5 on a liquid of 200
		// gives 2.5. Items with zero or negative liquid get no entry, and updateComissao then
		// writes zeros for them.
		BigDecimal valorLiquidoItem = avaliador.getValorLiquido();
		if (valorLiquidoItem.doubleValue() > 0) {
			ComissaoItem comissaoItem = new ComissaoItem();
			comissaoItem.vlrComissao = BigDecimal.valueOf(totalComissaoItemVendedor);
			comissaoItem.percComissao = comissaoItem.vlrComissao.multiply(BigDecimalUtil.CEM_VALUE)
					.divide(valorLiquidoItem, MATH_CTX);
			comissaoItem.vlrComissaoGerentes = BigDecimal.valueOf(totalComissaoItemGerente);
			comissaoItem.percComissaoGerentes = comissaoItem.vlrComissaoGerentes.multiply(BigDecimalUtil.CEM_VALUE)
					.divide(valorLiquidoItem, MATH_CTX);
			comissaoItem.vlrComissao = BigDecimalUtil.getRounded(comissaoItem.vlrComissao, 4);
			comissaoItem.percComissao = BigDecimalUtil.getRounded(comissaoItem.percComissao, 4);
			comissaoItem.vlrComissaoGerentes = BigDecimalUtil.getRounded(comissaoItem.vlrComissaoGerentes, 4);
			comissaoItem.percComissaoGerentes = BigDecimalUtil.getRounded(comissaoItem.percComissaoGerentes, 4);
			String chave = itemVO.asBigDecimal("NUNOTA") + ":" + itemVO.asBigDecimal("SEQUENCIA");

			this.comissoesPorItem.put(chave, comissaoItem);
		}
	}

	private void totalizaComissoes(DynamicVO notaVO, ComissaoNota comissaoNota) {
		// Example: seller total 45 on VLRNOTA 1500 gives 45 * 100 / 1500 = 3.0000. With VLRNOTA
		// zero or less, the header's COMISSAO and COMGER stay, only rounded to 4 places.
		BigDecimal numeroNota = notaVO.asBigDecimal("NUNOTA");
		BigDecimal valorNota = notaVO.asBigDecimalOrZero("VLRNOTA");

		BigDecimal comissao = BigDecimal.valueOf(totalComissaoNotaVendedor);
		if (valorNota.doubleValue() > 0) {
			comissaoNota.percComissao = comissao.multiply(BigDecimalUtil.CEM_VALUE, MATH_CTX).divide(valorNota, MATH_CTX);
		}
		comissaoNota.percComissao = BigDecimalUtil.getRounded(comissaoNota.percComissao, 4);

		BigDecimal comissaoGerentes = BigDecimal.valueOf(totalComissaoNotaGerentes);
		if (valorNota.doubleValue() > 0) {
			comissaoNota.percComissaGerentes = comissaoGerentes.multiply(BigDecimalUtil.CEM_VALUE, MATH_CTX).divide(
					valorNota, MATH_CTX);
		}
		comissaoNota.percComissaGerentes = BigDecimalUtil.getRounded(comissaoNota.percComissaGerentes, 4);

		this.comissoesPorNota.put(numeroNota, comissaoNota);
	}

	private void updateComissao(BigDecimal nuNota, EntityFacade dwfFacade) throws Exception, PersistenceException {
		// Writes one note inside the caller's transaction: header percentages, then every TGFITE
		// row when enabled, then the note's TGFCOM lines.
		NativeSql updateCab = null;
		NativeSql updateIte = null;
		JdbcWrapper jdbc = null;		
		
		try {
			ComissaoNota comissaoNota = this.comissoesPorNota.get(nuNota);
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
					
			updateCab = new NativeSql(jdbc);
			updateCab.appendSql(" UPDATE TGFCAB SET ");
			updateCab.appendSql("	COMISSAO = :COMISSAO, ");
			updateCab.appendSql("	COMGER   = :COMGER ");
			updateCab.appendSql(" WHERE NUNOTA = :NUNOTA");
			updateCab.setNamedParameter("COMISSAO", comissaoNota.percComissao);
			updateCab.setNamedParameter("COMGER", comissaoNota.percComissaGerentes);
			updateCab.setNamedParameter("NUNOTA", nuNota);
			updateCab.executeUpdate();		

			if (this.atualizarComissaoItens) {
				updateIte = new NativeSql(jdbc);
				updateIte.appendSql(" UPDATE TGFITE SET ");
				updateIte.appendSql(" 	VLRCOM     = :VLRCOM, ");
				updateIte.appendSql(" 	PERCCOM    = :PERCCOM, ");
				updateIte.appendSql("   VLRCOMGER  = :VLRCOMGER, ");
				updateIte.appendSql("	PERCCOMGER = :PERCCOMGER ");
				updateIte.appendSql(" WHERE NUNOTA    = :NUNOTA ");
				updateIte.appendSql("   AND SEQUENCIA = :SEQUENCIA");
				
				NativeSql sequencias = null;
				ResultSet seqs = null;
				try {
					sequencias = new NativeSql(jdbc);
					sequencias.appendSql("SELECT SEQUENCIA FROM TGFITE WHERE NUNOTA = :NUNOTA");
					sequencias.setNamedParameter("NUNOTA", nuNota);
					seqs = sequencias.executeQuery();
					
					// Walks every stored sequence of the note, not only those calculated, so items
					// without a ComissaoItem are set to zero.
					while (seqs.next()) {
						BigDecimal sequencia = seqs.getBigDecimal("SEQUENCIA");
						String chave = nuNota + ":" + sequencia;
						ComissaoItem comissaoItem = this.comissoesPorItem.get(chave);
						if (comissaoItem != null) {
							updateIte.setNamedParameter("VLRCOM", comissaoItem.vlrComissao);
							updateIte.setNamedParameter("PERCCOM", comissaoItem.percComissao);
							updateIte.setNamedParameter("VLRCOMGER", comissaoItem.vlrComissaoGerentes);
							updateIte.setNamedParameter("PERCCOMGER", comissaoItem.percComissaoGerentes);
						} else {
							updateIte.setNamedParameter("VLRCOM", BigDecimal.ZERO);
							updateIte.setNamedParameter("PERCCOM", BigDecimal.ZERO);
							updateIte.setNamedParameter("VLRCOMGER", BigDecimal.ZERO);
							updateIte.setNamedParameter("PERCCOMGER", BigDecimal.ZERO);
						}
						updateIte.setNamedParameter("NUNOTA", nuNota);
						updateIte.setNamedParameter("SEQUENCIA", sequencia);
						updateIte.executeUpdate();
					}
				} finally {
					NativeSql.releaseResources(sequencias);
					JdbcUtils.closeResultSet(seqs);
				}
			}

			
			// A note for which no formula line was built has no map and inserts nothing.
			Map<TgfComKey, Double> comissoesNota = this.tgfComKeyValorPorNota.get(nuNota);
			if (comissoesNota != null) {
				for (TgfComKey tgfComKey : comissoesNota.keySet()) {
					insertValorComissaoVendedor(tgfComKey);
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
			NativeSql.releaseResources(updateCab);
			NativeSql.releaseResources(updateIte);
		}
	}

	private void atualizaComissaoNota() throws Exception, PersistenceException {
		// Within an existing transaction all notes are written in it; otherwise a session is
		// opened and each note gets its own execWithTX block.
		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		if (JapeSession.getCurrentSession().hasTransaction()) {
			for (final BigDecimal nuNota : this.numerosNotas) {
				this.updateComissao(nuNota, dwfFacade);
			}
		} else {
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();
				for (final BigDecimal nuNota : this.numerosNotas) {
					hnd.execWithTX(new JapeSession.TXBlock() {
						public void doWithTx() throws Exception {
							updateComissao(nuNota, dwfFacade);
						}
					});
				}
			} finally {
				JapeSession.close(hnd);
			}
		}
	}

	private void insertValorComissaoVendedor(TgfComKey tgfComKey) throws Exception {
		// Writes the difference between the computed value, rounded to 4 places, and what is
		// already stored. Example: computed 12.34567 becomes 12.3457; with 10 stored, 2.3457 is
		// added to the matching row or a new row is created with it. A zero difference is skipped
		// unless the key's TIPCALC is "N".
		double valorComissao = BigDecimalUtil.getRoundedDouble(this.tgfComKeyValor.get(tgfComKey).doubleValue(), 4);
		double valorComJaCalculado = BigDecimalUtil.getValueOrZero(this.comissoesCalculadas.get(tgfComKey))
				.doubleValue();

		valorComissao -= valorComJaCalculado;

		if (valorComissao != 0 || "N".equals(tgfComKey.tipCalc)) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// Only rows with NUFINORIG 0 match, and the first match found gets the difference
			// added to its VLRCOM.
			FinderWrapper findTGFCOM = new FinderWrapper(
					"ValorComissaoVendedor",
					"this.CODVEND = ? and this.NUNOTAORIG = ? and this.CODFORM = ? and this.TIPO = ? and this.NUFINORIG = 0",
					new Object[] { tgfComKey.codigoVendedor, tgfComKey.notaOrigem, tgfComKey.codigoFormula,
							tgfComKey.tipo });
			Collection c = dwfFacade.findByDynamicFinder(findTGFCOM);
			if (!c.isEmpty()) {
				PersistentLocalEntity tgfcomEntity = (PersistentLocalEntity) c.iterator().next();
				DynamicVO comissaoVO = (DynamicVO) tgfcomEntity.getValueObject();
				comissaoVO.setProperty("VLRCOM",
						comissaoVO.asBigDecimalOrZero("VLRCOM").add(BigDecimal.valueOf(valorComissao)));
				tgfcomEntity.setValueObject((EntityVO) comissaoVO);
			} else {
				DynamicVO comissaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ValorComissaoVendedor");
				comissaoVO.setProperty("NUNOTAORIG", tgfComKey.notaOrigem);
				comissaoVO.setProperty("CODVEND", tgfComKey.codigoVendedor);
				comissaoVO.setProperty("CODFORM", tgfComKey.codigoFormula);
				comissaoVO.setProperty("TIPO", tgfComKey.tipo);
				comissaoVO.setProperty("VLRCOM",
						BigDecimal.valueOf(BigDecimalUtil.getRoundedDouble(valorComissao, 4)));
				dwfFacade.createEntity("ValorComissaoVendedor", (EntityVO) comissaoVO);
			}
		}
	}

	public final void removeComissoesCalculadas() throws Exception {
		// One transaction deletes TGFCOM rows of all listed notes. The inner count tests the outer
		// row's NUFINORIG, so when that is nonzero the count includes the row itself and it is
		// kept; other rows are deleted.
		JapeSession.SessionHandle hnd = null;
		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;
					try {
						jdbc = dwfFacade.getJdbcWrapper();
						jdbc.openSession();

						NativeSql removeComissoes = new NativeSql(jdbc);

						removeComissoes.appendSql("DELETE ");

						// este dialeto exige o alias da tabela no DELETE ... FROM
						if (jdbc.getDialect() == 1) {
							removeComissoes.appendSql(" C ");
						}

						removeComissoes.appendSql(" FROM TGFCOM C WHERE ");
						removeComissoes.appendSql(SQLUtils.buildINClauseByValues("NUNOTAORIG", numerosNotas) + " AND ");
						removeComissoes.appendSql(" (SELECT COUNT(1) ");
						removeComissoes.appendSql(" 		FROM TGFCOM COM2 ");
						removeComissoes.appendSql(" 		WHERE COM2.NUNOTAORIG = C.NUNOTAORIG AND ");
						removeComissoes.appendSql(" 		C.NUFINORIG <> 0) < 1 ");
						removeComissoes.executeUpdate();
					} finally {
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}

	public final void zerarComissoesNaNota() throws Exception {
		// Each note runs updTGFCAB.sql and, when item updates are enabled, updTGFITE.sql in its
		// own transaction block, bound only by NUNOTA.
		JapeSession.SessionHandle hnd = null;
		final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		try {
			hnd = JapeSession.open();
			for (final BigDecimal nNota : numerosNotas) {
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						JdbcWrapper jdbc = null;
						NativeSql updateCabecalho = null;
						NativeSql updateItens = null;
						try {
							jdbc = dwfFacade.getJdbcWrapper();
							jdbc.openSession();

							updateCabecalho = new NativeSql(jdbc);
							updateCabecalho.loadSql(ComissaoFormulaHelper.class, "updTGFCAB.sql");
							updateCabecalho.setNamedParameter("NUNOTA", nNota);
							updateCabecalho.executeUpdate();

							if (atualizarComissaoItens) {
								updateItens = new NativeSql(jdbc);
								updateItens.loadSql(ComissaoFormulaHelper.class, "updTGFITE.sql");
								updateItens.setNamedParameter("NUNOTA", nNota);
								updateItens.executeUpdate();
							}

						} finally {
							NativeSql.releaseResources(updateCabecalho);
							NativeSql.releaseResources(updateItens);
							JdbcWrapper.closeSession(jdbc);
						}
					}
				});
			}
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Item values and percentages, each rounded to 4 places before storage.
	 */
	class ComissaoItem {
		BigDecimal vlrComissao;
		BigDecimal percComissao;
		BigDecimal vlrComissaoGerentes;
		BigDecimal percComissaoGerentes;
	}

	/**
	 * Note percentages returned to callers and written to TGFCAB as COMISSAO and COMGER.
	 */
	public static class ComissaoNota {
		public BigDecimal percComissao;
		public BigDecimal percComissaGerentes;
	}

	/**
	 * Identity is the string "note:seller:formula:type"; tipCalc rides along but is outside
	 * equality. BigDecimal.toString keeps scale, so codes 1 and 1.0 make different keys.
	 */
	class TgfComKey {
		BigDecimal notaOrigem;
		BigDecimal codigoVendedor;
		BigDecimal codigoFormula;
		String tipo;
		String tipCalc;
		String key;

		public TgfComKey(BigDecimal notaOrigem, BigDecimal codigoVendedor, BigDecimal codigoFormula, String tipo,
				String tipCalc) {
			this.notaOrigem = notaOrigem;
			this.codigoVendedor = codigoVendedor;
			this.codigoFormula = codigoFormula;
			this.tipo = tipo;
			this.tipCalc = tipCalc;
			this.key = notaOrigem + ":" + codigoVendedor + ":" + codigoFormula + ":" + tipo;
		}

		public TgfComKey(DynamicVO comissaoVO) {
			// Built from a stored TGFCOM row; tipCalc comes from the related seller and stays null
			// when that seller is absent.
			this.notaOrigem = comissaoVO.asBigDecimal("NUNOTAORIG");
			this.codigoVendedor = comissaoVO.asBigDecimal("CODVEND");
			this.codigoFormula = comissaoVO.asBigDecimal("CODFORM");
			this.tipo = comissaoVO.asString("TIPO");
			
			DynamicVO vendVO = (DynamicVO) comissaoVO.asDymamicVO("Vendedor");
			
			if (vendVO != null) {
				this.tipCalc = vendVO.asString("TIPCALC");
			}
			this.key = notaOrigem + ":" + codigoVendedor + ":" + codigoFormula + ":" + tipo;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof TgfComKey)) {
				return false;
			}

			TgfComKey tgfComKey = (TgfComKey) obj;
			return this.key.equals(tgfComKey.key);
		}

		@Override
		public int hashCode() {
			return this.key.hashCode();
		}

	}

	/**
	 * chamador is passed to the evaluator, entidadeVendedor names the reference that yields the
	 * seller, and the shorter constructors default tipo to 'O' and the entity to "Vendedor".
	 */
	public enum TipoVendedor {
		
		VENDEDOR_NOTA("N"),
		VENDEDOR_PARCEIRO("V", "Parceiro.Vendedor"),
		ASSESSOR_PARCEIRO("A", "Parceiro.Assessor"),
		VENDEDOR_ITEM("I"),
		EXECUTANTE_ITEM("E", 'O', "Vendedor2"),
		VENDEDOR_LANCAMENTO_COMISSAO("N", 'M'),
		VENDEDOR_CENTRO_RESULTADO("C", 'R');

		public final String chamador;
		public final String tipo;
		public final String entidadeVendedor;

		private TipoVendedor(String ch, char tipo, String entidadeVendedor) {
			chamador = ch;
			this.tipo = String.valueOf(tipo);
			this.entidadeVendedor = entidadeVendedor;
		}

		private TipoVendedor(String ch, char tipo) {
			this(ch, tipo, "Vendedor");
		}

		private TipoVendedor(String ch, String vendedor) {
			this(ch, 'O', vendedor);
		}

		private TipoVendedor(String ch) {
			this(ch, 'O', "Vendedor");
		}
	}
	
	/**
	 * Inputs 1 to 8 of STP_AVALIA_FORM_COMISSAO, in declaration order.
	 */
	public static class VariaveisComissaoProc {
		public BigDecimal NUNOTA = BigDecimal.ZERO;
		public BigDecimal SEQUENCIA = BigDecimal.ZERO;
		public BigDecimal CODFORM = BigDecimal.ZERO;
		public BigDecimal CODVEND = BigDecimal.ZERO;
		public BigDecimal CODGER = BigDecimal.ZERO;
		public double LIQ = 0;
		public double PERCDESC = 0;
		public double TAB = 0;		
	}

}
