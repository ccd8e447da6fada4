/*
 * Computes freight quotes for one or more invoice headers, given as DynamicVOs or loaded by note
 * number. calcular totals value, gross weight and volume, then resolves origin and destination
 * from the partner and the company depending on whether the movement is an entry. It loads
 * matching freight tables and their events, evaluates each event's formula through
 * AvaliadorFormula with the inner Funcoes registered, and adds ECT postal service prices when ECT
 * partners exist. calcularMenoresPrecos then keeps the cheapest table per carrier. The event map
 * and evaluation stack are instance fields reset on each calculation, so one instance serves one
 * calculation at a time.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ect.ServicosECT;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Classe para cálculo e simulação de frete.
 */
public class SimulacaoFrete {

	/**
	 * Evaluates event formulas; before each evaluation it receives the current event's public
	 * fields as plain variables and, through Funcoes, the calcEvento and trunc functions.
	 */
	AvaliadorFormula avaliadorFormula;

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	/**
	 * Recreated and registered on every full calcular call so formulas reach this instance's
	 * eventosPorCodigo.
	 */
	private Funcoes funcoesBsh;

	/**
	 * Events of the table being evaluated, keyed by CODEVENTO; rebuilt per table so calcEvento
	 * only resolves events of that same table.
	 */
	private Map eventosPorCodigo;

	/**
	 * Events whose formulas are being evaluated, innermost on top; used to detect circular
	 * references and to restore the outer event's variables.
	 */
	private Stack pilhaAvaliacao;

	/**
	 * Created lazily on the first calculation that uses ECT and kept for later calls.
	 */
	private ServicosECT calculadorECT;

	/**
	 * When set, calcularMenoresPrecos returns at most the single cheapest result.
	 */
	private boolean simulacaoAutomatica;

	/**
	 * Optional carrier partner; when set, calcularMenoresPrecos only considers this carrier.
	 */
	private BigDecimal codParcTransp;

	/**
	 * Optional freight table number; when set, the table query is restricted to it.
	 */
	private BigDecimal nuCfr;
	
    /**
     * Defaults to true in the constructor, so ECT prices are queried unless turned off.
     */
    private boolean usaTransportadoraECT;

	public SimulacaoFrete() {
		avaliadorFormula = new AvaliadorFormula();
		pilhaAvaliacao = new Stack();
		eventosPorCodigo = new HashMap();
		usaTransportadoraECT = true;
	}

	public void setSimulacaoAutomatica(boolean simulacaoAutomatica) {
		this.simulacaoAutomatica = simulacaoAutomatica;
	}

	public void setCodParcTransp(BigDecimal codParcTransp) {
		this.codParcTransp = codParcTransp;
	}

	public void setNuCfr(BigDecimal nuCfr) {
		this.nuCfr = nuCfr;
	}
	
	public void setUsaTransportadoraECT(boolean usaTransportadoraECT) {
		this.usaTransportadoraECT = usaTransportadoraECT;
	}

	/**
	 * Uses the first header for company, partner and movement type, while value, weight and volume
	 * are summed over all headers; an empty collection makes iterator().next() throw
	 * NoSuchElementException.
	 */
	public Collection calcular(Collection<DynamicVO> notasVO) throws Exception {
		TotaisCalculoFrete total = getTotaisCalculoFrete(notasVO);

		DynamicVO cabVO = (DynamicVO) notasVO.iterator().next();
		
		BigDecimal codParc = cabVO.asBigDecimal("CODPARC");
		
		// A positive CODPARCDEST replaces CODPARC as the partner whose address is quoted.
		if(cabVO.asInt("CODPARCDEST") > 0){
			codParc = cabVO.asBigDecimal("CODPARCDEST");
		}

		// With automatic freight on, the delivery contact and redespacho partner are passed so the
		// destination city can come from them; otherwise both default to zero.
		if (MGECoreParameter.getParameterAsBoolean("wms.calculo.automatico.frete")) {
			BigDecimal codContatoEntrega = cabVO.asBigDecimalOrZero("CODCONTATOENTREGA");
			BigDecimal codRedespacho = cabVO.asBigDecimalOrZero("CODPARCREDESPACHO");
			return calcular(cabVO.asBigDecimal("CODEMP"), codParc, total.vlrNota, total.peso, total.m3,
					ComercialUtils.ehEntrada(cabVO.asString("TIPMOV")), codContatoEntrega, codRedespacho);
		} else {
			return calcular(cabVO.asBigDecimal("CODEMP"), codParc, total.vlrNota, total.peso, total.m3,
					ComercialUtils.ehEntrada(cabVO.asString("TIPMOV")));
		}
	}

	public Collection calcular(BigDecimal nuNota) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		Collection notasVO = new ArrayList();
		notasVO.add(cabVO);
		return calcular(notasVO);
	}

	/**
	 * Quotes without delivery contact or redespacho, which is enough when the automatic freight
	 * parameter is off; with it on, these zeros make the address lookup throw CORE_E06700.
	 */
	public Collection calcular(BigDecimal codEmp, BigDecimal codParc, BigDecimal vlrNota, BigDecimal peso, BigDecimal m3,
			boolean ehEntrada) throws Exception {

		return calcular(codEmp, codParc, vlrNota, peso, m3, ehEntrada, BigDecimal.ZERO, BigDecimal.ZERO);
	}

	/**
	 * Returns TabelaFrete objects: formula-based tables that passed the filters, followed by one
	 * per ECT service that answered.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes", "deprecation" })
	public Collection calcular(BigDecimal codEmp, BigDecimal codParc, BigDecimal vlrNota, BigDecimal peso, BigDecimal m3,
			boolean ehEntrada, BigDecimal codContatoEntrega, BigDecimal codRedespacho) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			funcoesBsh = new Funcoes();
			avaliadorFormula.registryInstanceFunctions(funcoesBsh);
			// Clearing matters because an exception during a formula leaves events on the stack,
			// and any leftover entry would be reported as a circular dependency later.
			pilhaAvaliacao.clear();

			EnderecoOrigemDestino endereco = getEnderecoOrigemDestino(codParc, codEmp, ehEntrada, codContatoEntrega,
					codRedespacho);

			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql que001 = new NativeSql(jdbc);
			que001.loadSql(getClass(), "queSimulacaoFrete.sql");
			// The loaded SQL carries a placeholder comment that is replaced by the table filter
			// only when nuCfr is set.
			if (nuCfr != null) {
				StringUtils.replaceString("/* ${FILTRO} */", "AND RCF.NUCFR = :NUCFR", que001.getSqlBuf(), false);
				que001.setNamedParameter("NUCFR", nuCfr);
			}
			que001.setNamedParameter("CODPARCORIG", endereco.codParcOrig);
			que001.setNamedParameter("CODCIDORIG", endereco.codCidOrig);
			que001.setNamedParameter("UFORIG", endereco.ufOrig);
			que001.setNamedParameter("CODPARCDEST", endereco.codParcDest);
			que001.setNamedParameter("CODCIDDEST", endereco.codCidDest);
			que001.setNamedParameter("UFDEST", endereco.ufDest);
			ResultSet rsetQue001 = que001.executeQuery();

			// Sentinels of -1 make the first row always start a new table and a new event.
			int antNUCFR = -1;
			int antCODEVENTO = -1;
			Collection tabelas = new ArrayList();
			TabelaFrete curTabela = null;
			// Null totals become zero so every event sees numeric VLRNOTA, PESO and M3.
			vlrNota = BigDecimalUtil.getValueOrZero(vlrNota);
			peso = BigDecimalUtil.getValueOrZero(peso);
			m3 = BigDecimalUtil.getValueOrZero(m3);
			// Only the first row of each consecutive run with the same NUCFR and CODEVENTO creates
			// an event; rows repeating that pair are passed over, so the grouping relies on rows
			// for one table arriving together.
			if (rsetQue001.next()) {
				do {
					int curNUCFR = rsetQue001.getInt("NUCFR");
					int curCODEVENTO = rsetQue001.getInt("CODEVENTO");
					if ((curNUCFR != antNUCFR) || (curCODEVENTO != antCODEVENTO)) {
						// Nova tabela?
						if (antNUCFR != curNUCFR) {
							// A table header is created once per NUCFR change; its events are
							// appended until the next change.
							DynamicVO cfrVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TabelaCalculoFrete",
									new Object[] { BigDecimalUtil.valueOf(curNUCFR) });
							curTabela = new TabelaFrete();
							curTabela.NUCFR = BigDecimalUtil.valueOf(curNUCFR);
							curTabela.DESCRCALCFRET = cfrVO.asString("DESCRCALCFRET");
							curTabela.OBSERVACAO = cfrVO.asString("OBSERVACAO");
							curTabela.CRITERIORATFRETE = cfrVO.asString("CRITERIORATFRETE");
							tabelas.add(curTabela);
						}
						// Novo evento na tabela
						EventoCalculado curEve = new EventoCalculado();
						curEve.NUCFR = curNUCFR;
						curEve.CODEVENTO = curCODEVENTO;
						curEve.VLRNOTA = vlrNota.doubleValue();
						curEve.PESO = peso.doubleValue();
						curEve.M3 = m3.doubleValue();
						curEve.VALOR = rsetQue001.getDouble("VALOR");
						curEve.PERCENTUAL = rsetQue001.getDouble("PERCENTUAL");
						curEve.FORMULA = StringUtils.getEmptyAsNull(rsetQue001.getString("FORMULA"));
						// An event with no formula is worth its VALOR field, since the evaluator
						// sees VALOR as a variable.
						if (curEve.FORMULA == null) {
							curEve.FORMULA = "VALOR";
						}
						curEve.VLRMIN = rsetQue001.getDouble("VLRMIN");
						curEve.DISTANCIA = rsetQue001.getDouble("DISTANCIA");
						curEve.TEMPO = rsetQue001.getDouble("TEMPO");
						curEve.UNIDTEMPO = rsetQue001.getString("UNIDTEMPO");
						curEve.OBRIGATORIO = rsetQue001.getString("OBRIGATORIO");
						curEve.DESCREVENTO = rsetQue001.getString("DESCREVENTO");
						// A table qualifies only if at least one of its events is marked "S" as
						// obligatory.
						curTabela.temObrigatorio = curTabela.temObrigatorio || "S".equals(curEve.OBRIGATORIO);
						curTabela.eventos.add(curEve);
						antCODEVENTO = rsetQue001.getInt("CODEVENTO");
						antNUCFR = rsetQue001.getInt("NUCFR");
					}
				} while (rsetQue001.next() && ((antCODEVENTO != rsetQue001.getInt("CODEVENTO")) || (antNUCFR != rsetQue001.getInt("NUCFR")) || rsetQue001.next()));
			}

			// Fecha o processamento
			Iterator ite = tabelas.iterator();
			// Tables whose rounded total is exactly zero, or that have no obligatory event, are
			// removed; the rest keep their total in VALORCALCULADO.
			while (ite.hasNext()) {
				TabelaFrete curTabelaFrete = (TabelaFrete) ite.next();
				BigDecimal totalFrete = avaliaFormulaEventos(curTabelaFrete);
				if ((totalFrete.doubleValue() == 0) || (curTabelaFrete.temObrigatorio == false)) {
					ite.remove();
				} else {
					curTabelaFrete.VALORCALCULADO = totalFrete;
				}
			}

			if (usaTransportadoraECT) {
				if (calculadorECT == null) {
					calculadorECT = new ServicosECT();
				}
			}
			// ECT is asked only when there are ECT partners and at least one freight table has
			// SERVICOECT filled; all service codes go in one CalcPreco request with the origin and
			// destination CEP, the company's ECT credentials, weight and declared value.
			if (usaTransportadoraECT && calculadorECT.temParceirosECT()) {
				Collection tabelasECT = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TabelaCalculoFrete",
						"this.SERVICOECT IS NOT NULL"));
				if (!tabelasECT.isEmpty()) {
					// COnsulta valores nos correios
					Collection servicos = new ArrayList();
					for (Iterator iterator = tabelasECT.iterator(); iterator.hasNext();) {
						DynamicVO cfrVO = (DynamicVO) iterator.next();
						servicos.add(cfrVO.asString("SERVICOECT"));
					}
					ServicosECT.PrecoPrazoECTParam param = new ServicosECT.PrecoPrazoECTParam();
					param.setTipoServico("CalcPreco");
					param.setCepOrigem(endereco.cepOrigem);
					param.setCepDestino(endereco.cepDestino);
					param.addCodServico(servicos);
					param.setCodigoEmpresa(endereco.identECT);
					param.setSenha(endereco.senhaECT);
					param.setPeso(peso);
					param.setValorDeclarado(vlrNota);
					// Each table whose service appears in the response becomes a new TabelaFrete;
					// services missing from the response add nothing.
					ServicosECT.PrecoPrazoECTResponse response = calculadorECT.calcularPreco(param);
					for (Iterator iterator = tabelasECT.iterator(); iterator.hasNext();) {
						DynamicVO cfrVO = (DynamicVO) iterator.next();
						ServicosECT.ServicoECT servico = response.getServico(cfrVO.asString("SERVICOECT"));
						if (servico != null) {
							ServicosECT.MsgErroECT erro = servico.getMsgErro();
							curTabela = new TabelaFrete();
							curTabela.NUCFR = cfrVO.asBigDecimal("NUCFR");
							curTabela.DESCRCALCFRET = cfrVO.asString("DESCRCALCFRET");
							// An ECT error message replaces the table's observation, and the
							// returned value is kept as is, which may be zero.
							curTabela.OBSERVACAO = (erro != null) ? erro.getMsgErro() : cfrVO.asString("OBSERVACAO");
							curTabela.VALORCALCULADO = servico.getValor();
							curTabela.CRITERIORATFRETE = cfrVO.asString("CRITERIORATFRETE");
							curTabela.ehCorreios = true;
							tabelas.add(curTabela);
						}
					}
				}
			}
			return tabelas;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Loads the header by note number and delegates to the collection version.
	 */
	@SuppressWarnings("rawtypes")
	public Collection calcularMenoresPrecos(BigDecimal nuNota) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		Collection notasVO = new ArrayList();
		notasVO.add(cabVO);
		return calcularMenoresPrecos(notasVO);
	}

	/**
	 * Each carrier keeps the table with the lowest calculated value among the tables linked to it
	 * in TGFCFP; on ties the first table seen stays.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Collection calcularMenoresPrecos(Collection<DynamicVO> notasVO) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			// calcular opens and closes its own JDBC session; the one obtained above is used only
			// for the carrier query.
			Collection tabelas = calcular(notasVO);

			// Obtém os menores preços por transportadora
			Map menorPrecoPorTransportadora = new HashMap();

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT CFP.CODPARC");
			sql.appendSql(" FROM TGFCFP CFP, TGFPAR PAR");
			sql.appendSql(" WHERE CFP.NUCFR = :NUCFR");
			sql.appendSql(" AND CFP.CODPARC = PAR.CODPARC");

			if (codParcTransp != null) {
				sql.appendSql(" AND PAR.CODPARC = :CODPARC");
				sql.setNamedParameter("CODPARC", codParcTransp);
			}

			// The same statement is reused for every table, only NUCFR changing between
			// executions.
			sql.setReuseStatements(true);
			for (Iterator ite = tabelas.iterator(); ite.hasNext();) {
				TabelaFrete tf = (TabelaFrete) ite.next();
				sql.setNamedParameter("NUCFR", tf.getNUCFR());
				ResultSet rset = sql.executeQuery();
				while (rset.next()) {
					BigDecimal codTransp = rset.getBigDecimal(1);
					ValorFrete curVF = (ValorFrete) menorPrecoPorTransportadora.get(codTransp);
					if (curVF == null) {
						curVF = new ValorFrete();
						curVF.codTransp = codTransp;
						curVF.tabelaFrete = tf;
						menorPrecoPorTransportadora.put(codTransp, curVF);
					} else {
						// Example: carrier 5 linked to tables worth 120.00 and 95.50 ends with the
						// 95.50 table.
						if (tf.getVALORCALCULADO().doubleValue() < curVF.tabelaFrete.getVALORCALCULADO().doubleValue()) {
							curVF.tabelaFrete = tf;
						}
					}
				}
			}

			// Sobe a lista numa lista de simulações de frete ordenadas pelo
			// valor da tabela
			List menores = new ArrayList(menorPrecoPorTransportadora.values());
			// Sorts ascending by value, but an ECT table worth zero is treated as Double.MAX_VALUE
			// so it falls to the end; for example 80.00, ECT 0 and 60.00 sort as 60.00, 80.00, ECT
			// 0.
			Collections.sort(menores, new Comparator() {
				public int compare(Object o1, Object o2) {
					TabelaFrete tab1 = ((ValorFrete) o1).tabelaFrete;
					TabelaFrete tab2 = ((ValorFrete) o2).tabelaFrete;
					BigDecimal tab1Vlr = tab1.VALORCALCULADO;
					BigDecimal tab2Vlr = tab2.VALORCALCULADO;
					if (tab1.ehCorreios && (tab1Vlr.compareTo(BigDecimal.ZERO) == 0)) {
						tab1Vlr = BigDecimal.valueOf(Double.MAX_VALUE);
					}
					if (tab2.ehCorreios && (tab2Vlr.compareTo(BigDecimal.ZERO) == 0)) {
						tab2Vlr = BigDecimal.valueOf(Double.MAX_VALUE);
					}
					return tab1Vlr.compareTo(tab2Vlr);
				}
			});
			if (simulacaoAutomatica && !menores.isEmpty()) {
				// Tamanho = 1
				// Simulação automática sempre devolve só a melhor simulação
				ValorFrete vf = (ValorFrete) menores.iterator().next();
				menores.clear();
				// If the cheapest entry is an ECT table with no positive value, the automatic
				// result is empty.
				if (!vf.tabelaFrete.ehCorreios || (vf.tabelaFrete.VALORCALCULADO.compareTo(BigDecimal.ZERO) > 0)) {
					menores.add(vf);
				}
			}
			return menores;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Memoized by the avaliado flag, so an event referenced by several formulas is computed once
	 * per calculation; the result is its VLRCALCULADO as a Double.
	 */
	private Double avaliaEvento(EventoCalculado eve) throws Exception {
		if (!eve.avaliado) {
			// Stack membership uses EventoCalculado.equals, that is CODEVENTO; meeting an event
			// already being evaluated means its formula depends on itself, directly or through
			// other events.
			if (pilhaAvaliacao.contains(eve)) {
				EventoCalculado eveAnt = (EventoCalculado) pilhaAvaliacao.peek();
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04517",
						new IllegalStateException("Dependência circular em fórmula de evento: " + eveAnt.DESCREVENTO + " -> "
								+ eve.DESCREVENTO + " ...> " + eveAnt.DESCREVENTO));
			}
			// Example: event 10 with formula calcEvento(20) * 2 pushes 10, then evaluating 20
			// pushes and pops 20; if 20 yields 5, 10 yields 10.
			pilhaAvaliacao.push(eve);
			avaliadorFormula.setPlainFields(eve, EventoCalculado.class);
			Object result = avaliadorFormula.avalia(eve.FORMULA);
			// After popping, the outer event's fields are set again, because evaluating the inner
			// event replaced the variables the outer formula is still using.
			pilhaAvaliacao.pop();
			if (!pilhaAvaliacao.isEmpty()) {
				EventoCalculado eveAnt = (EventoCalculado) pilhaAvaliacao.peek();
				avaliadorFormula.setPlainFields(eveAnt, EventoCalculado.class);
			}
			// A null formula result counts as zero; any non-numeric result raises CORE_E04518.
			eve.VLRCALCULADO = 0;
			if (result != null) {
				if (result instanceof Number) {
					eve.VLRCALCULADO = ((Number) result).doubleValue();
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04518", new Exception(
							"Fórmula do evento '" + eve.DESCREVENTO + "'não resultou em um valor numérico:\n" + eve.FORMULA));
				}
			}

			eve.avaliado = true;
		}
		return new Double(eve.VLRCALCULADO);
	}

	/**
	 * The total is the sum of every event of the table, including events that other formulas also
	 * reference, rounded to two decimals; for example events worth 10.005 and 5 give about 15.01.
	 */
	@SuppressWarnings("rawtypes")
	private BigDecimal avaliaFormulaEventos(TabelaFrete curTabelaFrete) throws Exception {
		double result = 0;

		eventosPorCodigo.clear();

		for (Iterator ite = curTabelaFrete.eventos.iterator(); ite.hasNext();) {
			EventoCalculado eve = (EventoCalculado) ite.next();
			eventosPorCodigo.put(new Integer(eve.CODEVENTO), eve);
		}
		for (Iterator iteAvaliacao = curTabelaFrete.eventos.iterator(); iteAvaliacao.hasNext();) {
			EventoCalculado eve = (EventoCalculado) iteAvaliacao.next();

			result += avaliaEvento(eve);
		}

		// Rounding happens once on the double sum, not per event.
		return BigDecimalUtil.getRounded(result, 2);
	}

	/**
	 * Wraps a single header in a list for the collection version.
	 */
	@SuppressWarnings("rawtypes")
	public static TotaisCalculoFrete getTotaisCalculoFrete(DynamicVO notaVO) throws Exception {
		Collection<DynamicVO> notasVO = new ArrayList();
		notasVO.add(notaVO);
		return getTotaisCalculoFrete(notasVO);
	}

	/**
	 * Value and volume always come from the headers and items; weight uses the header PESOBRUTO
	 * when positive, otherwise the items' quantities times product gross weight.
	 */
	@SuppressWarnings({ "rawtypes", "unused" })
	public static TotaisCalculoFrete getTotaisCalculoFrete(Collection<DynamicVO> notasVO) throws Exception {
		// Calcula o valor e o peso
		TotaisCalculoFrete total = new TotaisCalculoFrete();
		for (Iterator iteCabVO = notasVO.iterator(); iteCabVO.hasNext();) {
			DynamicVO cabVO = (DynamicVO) iteCabVO.next();
			total.vlrNota = total.vlrNota.add(cabVO.asBigDecimalOrZero("VLRNOTA"));
			BigDecimal pesoBrutoItens = BigDecimal.ZERO;
			for (Iterator ite = cabVO.asCollection("ItemNota").iterator(); ite.hasNext();) {
				DynamicVO itemVO = (DynamicVO) ite.next();
				// Example: header PESOBRUTO 0 and items 2 x 1.5 kg and 3 x 0.5 kg give a weight of
				// 4.5.
				pesoBrutoItens = pesoBrutoItens.add(itemVO.asBigDecimalOrZero("QTDNEG").multiply(itemVO.asBigDecimalOrZero("Produto.PESOBRUTO"),
						BigDecimalUtil.MATH_CTX));
				// Volume is summed from items even when the header has a gross weight.
				total.m3 = total.m3.add(itemVO.asBigDecimalOrZero("QTDNEG").multiply(itemVO.asBigDecimalOrZero("Produto.M3"), BigDecimalUtil.MATH_CTX));
			}
			if (cabVO.asDouble("PESOBRUTO") > 0) {
				total.peso = total.peso.add(cabVO.asBigDecimal("PESOBRUTO"));
			} else {
				total.peso = total.peso.add(pesoBrutoItens);
			}
		}
		return total;
	}

	/**
	 * Builds origin and destination: in an entry the partner is the origin and the company the
	 * destination with partner code zero, and in an exit the reverse; the CEPs always go from the
	 * company to the partner.
	 */
	private EnderecoOrigemDestino getEnderecoOrigemDestino(BigDecimal codParc, BigDecimal codEmp, boolean ehEntrada,
			BigDecimal codContatoEntrega, BigDecimal codRedespacho) throws Exception {
		EnderecoOrigemDestino endereco = null;
		// The cache key leaves out delivery contact and redespacho, so within one session a later
		// call with the same partner, company and direction reuses the first result.
		String cacheKey = getClass().getName() + ":getEnderecoOrigemDestino_cache@" + BigDecimalUtil.getValueOrZero(codParc) + ":"
				+ BigDecimalUtil.getValueOrZero(codEmp) + ":" + ehEntrada;
		if (JapeSession.hasCurrentSession() && JapeSession.getProperties().containsKey(cacheKey)) {
			endereco = (EnderecoOrigemDestino) JapeSession.getProperty(cacheKey);
		}
		if (endereco == null) {
			endereco = new EnderecoOrigemDestino();
			DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParc });
			DynamicVO complParcVO = (DynamicVO) parcVO.asDymamicVO("ComplementoParc");
			DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { codEmp });
			DynamicVO empFinanVO = (DynamicVO) empVO.asDymamicVO("EmpresaFinanceiro");
			DynamicVO cidadeVO = null;
			// In automatic mode the city comes from the redespacho partner when given, otherwise
			// from the partner's delivery contact; a missing city code raises CORE_E06701.
			if (MGECoreParameter.getParameterAsBoolean("wms.calculo.automatico.frete")) {
				// Se o cálculo automático de frete estiver ativo e não vier
				// informação de endereço de entrega(ou cidade cadastrada no
				// redespacho) devolve mensagem de erro
				if ((codRedespacho.intValue() == 0) && (codContatoEntrega.intValue() == 0)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06700", new Exception(
							"Para uso de cálculo automático de frete, o código do Contato de Entrega ou do Redespacho (Recebedor) devem ser preenchidos no cabeçalho da nota."));
				}

				// Valida se possui código da cidade no parceiro/ou no redespacho
				BigDecimal codCid = BigDecimal.ZERO;
				if (codRedespacho.intValue() > 0) {
					codCid = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("CODCID", "TGFPAR", "CODPARC = ?  ", new Object[] { codRedespacho }));
				} else {
					codCid = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("CODCID", "TGFCTT", "CODPARC = ? AND CODCONTATO = ? ",
							new Object[] { codParc, codContatoEntrega }));
				}

				if (codCid.intValue() == 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06701",
							new Exception("Para uso de cálculo automático de frete, o código da cidade no cadastro do Parceiro "
									+ parcVO.asString("NOMEPARC") + " deve estar cadastrado."));
				}

				cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[] { codCid });
			} else {
				// Outside automatic mode the partner complement's delivery city wins when set,
				// else the partner's own city.
				if (parcVO.asInt("ComplementoParc.CODCIDENTREGA") == 0) {
					cidadeVO = (DynamicVO) parcVO.asDymamicVO("Cidade");
				} else {
					cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade",
							new Object[] { parcVO.asBigDecimal("ComplementoParc.CODCIDENTREGA") });
				}
			}
			endereco.cepOrigem = empVO.asString("CEP");
			// The complement's delivery CEP is used only when non-empty; otherwise the partner's
			// CEP.
			if (complParcVO != null && StringUtils.getEmptyAsNull(complParcVO.asString("CEPENTREGA")) != null) {
				endereco.cepDestino = complParcVO.asString("CEPENTREGA");
			} else {
				endereco.cepDestino = parcVO.asString("CEP");
			}
			// Missing ECT credentials become empty strings before being sent to ECT.
			endereco.identECT = StringUtils.getNullAsEmpty(empFinanVO.asString("IDENTECT"));
			endereco.senhaECT = StringUtils.getNullAsEmpty(empFinanVO.asString("SENHAECT"));
			if (ehEntrada) {
				endereco.codParcOrig = codParc;
				endereco.codCidOrig = cidadeVO.asBigDecimal("CODCID");
				endereco.ufOrig = cidadeVO.asBigDecimal("UF");
			} else {
				endereco.codParcDest = codParc;
				endereco.codCidDest = cidadeVO.asBigDecimal("CODCID");
				endereco.ufDest = cidadeVO.asBigDecimal("UF");
			}

			if (ehEntrada) {
				endereco.codParcDest = BigDecimal.ZERO;
				endereco.codCidDest = empVO.asBigDecimal("CODCID");
				endereco.ufDest = empVO.asBigDecimal("Cidade.UF");
			} else {
				endereco.codParcOrig = BigDecimal.ZERO;
				endereco.codCidOrig = empVO.asBigDecimal("CODCID");
				endereco.ufOrig = empVO.asBigDecimal("Cidade.UF");
			}
			// Cached only when a JapeSession is active; without one every call reads the database
			// again.
			if (JapeSession.hasCurrentSession()) {
				JapeSession.putProperty(cacheKey, endereco);
			}
		}
		return endereco;
	}

	/**
	 * Fields start at zero so totals over headers without values or items are zero.
	 */
	public static class TotaisCalculoFrete {
		BigDecimal vlrNota = BigDecimal.ZERO;
		BigDecimal peso = BigDecimal.ZERO;
		BigDecimal m3 = BigDecimal.ZERO;

	}

	/**
	 * Holds the query parameters for origin and destination plus the CEPs and ECT credentials used
	 * for the postal quote.
	 */
	private static class EnderecoOrigemDestino {
		private BigDecimal codParcOrig;
		private BigDecimal codParcDest;
		private BigDecimal codCidOrig;
		private BigDecimal codCidDest;
		private BigDecimal ufOrig;
		private BigDecimal ufDest;
		private String cepOrigem;
		private String cepDestino;
		private String identECT;
		private String senhaECT;
	}

	/**
	 * Public fields are read as plain variables by formulas, so a formula can use VALOR, PESO, M3,
	 * VLRNOTA and the others by name.
	 */
	public static class EventoCalculado implements Serializable {
		public String DESCREVENTO;
		public String FORMULA;
		public String OBRIGATORIO;
		public String UNIDTEMPO;
		public boolean avaliado;
		public double DISTANCIA;
		public double M3;
		public double PERCENTUAL;
		public double PESO;
		public double TEMPO;
		public double VALOR;
		public double VLRCALCULADO;
		public double VLRMIN;
		public double VLRNOTA;
		public int CODEVENTO;
		public int NUCFR;

		/**
		 * Two events are equal whenever their CODEVENTO matches, whatever their table; this is
		 * what the evaluation stack's contains check uses.
		 */
		public boolean equals(Object obj) {
			return (obj instanceof EventoCalculado) && (this.CODEVENTO == ((EventoCalculado) obj).CODEVENTO);
		}
	}

	/**
	 * Instances are built only inside SimulacaoFrete, as the constructor is private; ehCorreios
	 * marks tables priced by ECT, which have no events.
	 */
	public static class TabelaFrete implements Serializable {

		private BigDecimal NUCFR;
		private BigDecimal VALORCALCULADO;
		@SuppressWarnings("rawtypes")
		private Collection eventos = new ArrayList();
		private String DESCRCALCFRET;
		private String OBSERVACAO;
		private boolean temObrigatorio;
		private String CRITERIORATFRETE;
		private boolean ehCorreios;

		private TabelaFrete() {
		}

		public String getDESCRCALCFRET() {
			return this.DESCRCALCFRET;
		}

		@SuppressWarnings("rawtypes")
		public Collection getEventos() {
			return this.eventos;
		}

		public BigDecimal getNUCFR() {
			return this.NUCFR;
		}

		public String getOBSERVACAO() {
			return this.OBSERVACAO;
		}

		public BigDecimal getVALORCALCULADO() {
			return this.VALORCALCULADO;
		}

		public String getCRITERIORATFRETE() {
			return CRITERIORATFRETE;
		}
	}

	/**
	 * Its public methods become functions callable from formulas; as an inner class it reads the
	 * enclosing instance's current event map.
	 */
	@SuppressWarnings("rawtypes")
	public class Funcoes {
		/**
		 * Raises CORE_E04519 when the code is not an event of the table being evaluated.
		 */
		public Double calcEvento(Number codEvento) throws Exception {
			EventoCalculado eve = (EventoCalculado) SimulacaoFrete.this.eventosPorCodigo.get(new Integer(codEvento.intValue()));
			if (eve == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04519",
						new Exception("Evento " + codEvento + " não encontrado."));
			}
			return SimulacaoFrete.this.avaliaEvento(eve);
		}

		/**
		 * Same as calcEvento, but an unknown event code counts as zero instead of failing.
		 */
		public Double calcEventoOrZero(Number codEvento) throws Exception {
			EventoCalculado eve = (EventoCalculado) SimulacaoFrete.this.eventosPorCodigo.get(new Integer(codEvento.intValue()));
			if (eve == null) {
				return new Double(0);
			}
			return SimulacaoFrete.this.avaliaEvento(eve);
		}

		/**
		 * Truncates through BigDecimalUtil to the given scale and returns a double.
		 */
		public double trunc(Number value, int scale) {
			return BigDecimalUtil.truncate(value.doubleValue(), scale).doubleValue();
		}

		/**
		 * Truncates to scale zero and converts the result to int.
		 */
		public int trunc(Number value) {
			return new Double(trunc(value, 0)).intValue();
		}

	}

	/**
	 * Pairs a carrier partner with the cheapest freight table found for it.
	 */
	public static class ValorFrete {

		private BigDecimal codTransp;
		private TabelaFrete tabelaFrete;

		public BigDecimal getCodTransp() {
			return this.codTransp;
		}

		public TabelaFrete getTabelaFrete() {
			return this.tabelaFrete;
		}
	}
}
