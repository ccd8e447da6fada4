/*
 * Simulates freight for one or more invoices. It totals value, weight and volume, works out origin
 * and destination from the partner and the company, loads the freight tables for that route from
 * queSimulacaoFrete.sql, and evaluates each table's event formulas into a total. Events can call
 * other events through Funcoes, which shares the per-table code map and the evaluation stack with
 * avaliaEvento. When ECT is enabled and the calculator has ECT partners, tables that carry an ECT
 * service code are priced by ServicosECT and appended. calcularMenoresPrecos then keeps the
 * cheapest table per transporter, sorted by price.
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

public class SimulacaoFrete {

	/**
	 * A single formula evaluator is reused for every event. Funcoes is registered on it at the
	 * start of each calculation, and each event's fields are loaded into it before its formula
	 * runs.
	 */
	AvaliadorFormula avaliadorFormula;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private Funcoes funcoesBsh;
	/**
	 * Holds the events of the table being evaluated, keyed by CODEVENTO. It is cleared and
	 * refilled for each table, so calcEvento can only reach events of that same table.
	 */
	private Map eventosPorCodigo;
	/**
	 * Holds the events whose formulas are still being evaluated. It is used to detect circular
	 * references between events.
	 */
	private Stack pilhaAvaliacao;
	/**
	 * Created lazily on the first calculation that uses ECT, then kept for later calls on this
	 * instance.
	 */
	private ServicosECT calculadorECT;
	/**
	 * When true, calcularMenoresPrecos returns only the cheapest transporter.
	 */
	private boolean simulacaoAutomatica;
	/**
	 * When set, calcularMenoresPrecos only considers this transporter partner.
	 */
	private BigDecimal codParcTransp;
	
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
	
	public void setUsaTransportadoraECT(boolean usaTransportadoraECT) {
		this.usaTransportadoraECT = usaTransportadoraECT;
	}

	/**
	 * The first note supplies the company, the partner and the movement direction, while value,
	 * weight and volume are summed over all notes. An empty collection fails at iterator().next().
	 */
	public Collection calcular(Collection<DynamicVO> notasVO) throws Exception {
		TotaisCalculoFrete total = getTotaisCalculoFrete(notasVO);
		DynamicVO cabVO = (DynamicVO) notasVO.iterator().next();
		BigDecimal codParc = cabVO.asBigDecimal("CODPARC");
		// A destination partner (CODPARCDEST greater than zero) replaces CODPARC as the partner
		// whose address defines the route.
		if (cabVO.asInt("CODPARCDEST") > 0) {
			codParc = cabVO.asBigDecimal("CODPARCDEST");
		}
		return calcular(cabVO.asBigDecimal("CODEMP"), codParc, total.vlrNota, total.peso, total.m3, ComercialUtils.ehEntrada(cabVO.asString("TIPMOV")));
	}

	public Collection calcular(BigDecimal nuNota) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
		Collection notasVO = new ArrayList();
		notasVO.add(cabVO);
		return calcular(notasVO);
	}
	
	public Collection calcular(BigDecimal codEmp, BigDecimal codParc, BigDecimal vlrNota, BigDecimal peso, BigDecimal m3, boolean ehEntrada) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			// A new Funcoes is registered on each call. The stack is cleared because an exception
			// thrown during an earlier evaluation can leave events pushed on it.
			funcoesBsh = new Funcoes();
			avaliadorFormula.registryInstanceFunctions(funcoesBsh);
			pilhaAvaliacao.clear();
			EnderecoOrigemDestino endereco = getEnderecoOrigemDestino(codParc, codEmp, ehEntrada);
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql que001 = new NativeSql(jdbc);
			que001.loadSql(getClass(), "queSimulacaoFrete.sql");
			que001.setNamedParameter("CODPARCORIG", endereco.codParcOrig);
			que001.setNamedParameter("CODCIDORIG", endereco.codCidOrig);
			que001.setNamedParameter("UFORIG", endereco.ufOrig);
			que001.setNamedParameter("CODPARCDEST", endereco.codParcDest);
			que001.setNamedParameter("CODCIDDEST", endereco.codCidDest);
			que001.setNamedParameter("UFDEST", endereco.ufDest);
			ResultSet rsetQue001 = que001.executeQuery();
			// The -1 markers ensure the first row never counts as a repeat of a previous row.
			int antNUCFR = -1;
			int antCODEVENTO = -1;
			Collection tabelas = new ArrayList();
			TabelaFrete curTabela = null;
			// Null totals become zero, so the doubleValue calls below and the values sent to ECT
			// never meet null.
			vlrNota = BigDecimalUtil.getValueOrZero(vlrNota);
			peso = BigDecimalUtil.getValueOrZero(peso);
			m3 = BigDecimalUtil.getValueOrZero(m3);
			if (rsetQue001.next()) {
				while (true) {
					int curNUCFR = rsetQue001.getInt("NUCFR");
					int curCODEVENTO = rsetQue001.getInt("CODEVENTO");
					if (curNUCFR == antNUCFR && curCODEVENTO == antCODEVENTO) {
						// linha repetida do mesmo evento: segue para a próxima
						if (!rsetQue001.next()) {
							break;
						}
						continue;
					}
					// A new table is started whenever NUCFR differs from the previous row. Rows of
					// one table must therefore arrive consecutively, or the same table would be
					// created twice.
					if (antNUCFR != curNUCFR) {
						DynamicVO cfrVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TabelaCalculoFrete", new Object[]{BigDecimalUtil.valueOf(curNUCFR)});
						curTabela = new TabelaFrete();
						curTabela.NUCFR = BigDecimalUtil.valueOf(curNUCFR);
						curTabela.DESCRCALCFRET = cfrVO.asString("DESCRCALCFRET");
						curTabela.OBSERVACAO = cfrVO.asString("OBSERVACAO");
						curTabela.CRITERIORATFRETE = cfrVO.asString("CRITERIORATFRETE");
						tabelas.add(curTabela);
					}
					EventoCalculado curEve = new EventoCalculado();
					curEve.NUCFR = curNUCFR;
					curEve.CODEVENTO = curCODEVENTO;
					curEve.VLRNOTA = vlrNota.doubleValue();
					curEve.PESO = peso.doubleValue();
					curEve.M3 = m3.doubleValue();
					curEve.VALOR = rsetQue001.getDouble("VALOR");
					curEve.PERCENTUAL = rsetQue001.getDouble("PERCENTUAL");
					curEve.FORMULA = StringUtils.getEmptyAsNull(rsetQue001.getString("FORMULA"));
					if (curEve.FORMULA == null) {
						// An event with no formula evaluates to its own VALOR column.
						curEve.FORMULA = "VALOR";
					}
					curEve.VLRMIN = rsetQue001.getDouble("VLRMIN");
					curEve.DISTANCIA = rsetQue001.getDouble("DISTANCIA");
					curEve.TEMPO = rsetQue001.getDouble("TEMPO");
					curEve.UNIDTEMPO = rsetQue001.getString("UNIDTEMPO");
					curEve.OBRIGATORIO = rsetQue001.getString("OBRIGATORIO");
					curEve.DESCREVENTO = rsetQue001.getString("DESCREVENTO");
					// A table counts as valid as soon as any one of its events is marked "S".
					curTabela.temObrigatorio = curTabela.temObrigatorio || "S".equals(curEve.OBRIGATORIO);
					curTabela.eventos.add(curEve);
					antCODEVENTO = rsetQue001.getInt("CODEVENTO");
					antNUCFR = rsetQue001.getInt("NUCFR");
					// The cursor moves to the next row. If that row repeats the event just stored,
					// it moves once more, and the loop stops when rows run out. Any further
					// repeats are skipped at the top of the loop.
					if (!rsetQue001.next() || antCODEVENTO == rsetQue001.getInt("CODEVENTO") && antNUCFR == rsetQue001.getInt("NUCFR") && !rsetQue001.next()) {
						break;
					}
				}
			}
			Iterator ite = tabelas.iterator();
			while (ite.hasNext()) {
				TabelaFrete curTabelaFrete = (TabelaFrete) ite.next();
				BigDecimal totalFrete = avaliaFormulaEventos(curTabelaFrete);
				// Tables whose events add up to zero, and tables with no mandatory event, are
				// removed from the result.
				if (totalFrete.doubleValue() != 0 && curTabelaFrete.temObrigatorio) {
					curTabelaFrete.VALORCALCULADO = totalFrete;
				} else {
					ite.remove();
				}
			}
			if (usaTransportadoraECT && calculadorECT == null) {
				calculadorECT = new ServicosECT();
			}
			if (usaTransportadoraECT && calculadorECT.temParceirosECT()) {
				// Every table that has an ECT service code is queried, whatever route the query
				// above matched. All the service codes go to ECT in a single request.
				Collection tabelasECT = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TabelaCalculoFrete", "this.SERVICOECT IS NOT NULL"));
				if (!tabelasECT.isEmpty()) {
					Collection servicos = new ArrayList();
					Iterator iteECT = tabelasECT.iterator();
					while (iteECT.hasNext()) {
						DynamicVO cfrVO = (DynamicVO) iteECT.next();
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
					ServicosECT.PrecoPrazoECTResponse response = calculadorECT.calcularPreco(param);
					iteECT = tabelasECT.iterator();
					while (iteECT.hasNext()) {
						DynamicVO cfrVO = (DynamicVO) iteECT.next();
						ServicosECT.ServicoECT servico = response.getServico(cfrVO.asString("SERVICOECT"));
						// Only services that come back without an error message are added. These
						// tables have no events, and their price is the value returned by ECT.
						if (servico != null && servico.getMsgErro() == null) {
							curTabela = new TabelaFrete();
							curTabela.NUCFR = cfrVO.asBigDecimal("NUCFR");
							curTabela.DESCRCALCFRET = cfrVO.asString("DESCRCALCFRET");
							curTabela.OBSERVACAO = cfrVO.asString("OBSERVACAO");
							curTabela.VALORCALCULADO = servico.getValor();
							curTabela.CRITERIORATFRETE = cfrVO.asString("CRITERIORATFRETE");
							tabelas.add(curTabela);
						}
					}
				}
			}
			return tabelas;
		} finally {
			// The session is closed even when evaluation or the ECT call throws.
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	public Collection calcularMenoresPrecos(BigDecimal nuNota) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
		Collection notasVO = new ArrayList();
		notasVO.add(cabVO);
		return calcularMenoresPrecos(notasVO);
	}
	
	public Collection calcularMenoresPrecos(Collection<DynamicVO> notasVO) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// calcular opens and closes its own JDBC session. The one opened here only serves the
			// transporter lookup below.
			Collection tabelas = calcular(notasVO);
			Map menorPrecoPorTransportadora = new HashMap();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT CFP.CODPARC");
			sql.appendSql(" FROM TGFCFP CFP, TGFPAR PAR");
			sql.appendSql(" WHERE CFP.NUCFR = :NUCFR");
			sql.appendSql(" AND CFP.CODPARC = PAR.CODPARC");
			// With a transporter fixed, the query returns rows only for that partner. Tables not
			// linked to it add nothing to the map.
			if( codParcTransp != null ) {
			    sql.appendSql(" AND PAR.CODPARC = :CODPARC");
			    sql.setNamedParameter("CODPARC", codParcTransp);
			}
			// The same statement is run once per table, changing only NUCFR.
			sql.setReuseStatements(true);
			Iterator ite = tabelas.iterator();
			while (ite.hasNext()) {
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
					} else if (tf.getVALORCALCULADO().doubleValue() < curVF.tabelaFrete.getVALORCALCULADO().doubleValue()) {
						curVF.tabelaFrete = tf;
					}
				}
			}
			List menores = new ArrayList(menorPrecoPorTransportadora.values());
			Collections.sort(menores, new Comparator() {
				public int compare(Object o1, Object o2) {
					return ((ValorFrete) o1).tabelaFrete.VALORCALCULADO.compareTo(((ValorFrete) o2).tabelaFrete.VALORCALCULADO);
				}
			});
			// After the ascending sort, the first element is the cheapest, so automatic simulation
			// keeps only that one.
			if( simulacaoAutomatica && !menores.isEmpty() ) {
			    ValorFrete vf = (ValorFrete) menores.iterator().next();
			    menores.clear();
			    menores.add(vf);
			}
			return menores;
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Each event is evaluated at most once per calculation. The avaliado flag caches VLRCALCULADO,
	 * so an event referenced by several formulas runs its own formula only once.
	 */
	private Double avaliaEvento(EventoCalculado eve) throws Exception {
		if (!eve.avaliado) {
			// contains uses EventoCalculado.equals, which compares CODEVENTO. Meeting an event
			// that is already on the stack means its formula reached itself through other events.
			if (pilhaAvaliacao.contains(eve)) {
				// The top of the stack is the event whose formula asked for this one. The message
				// names that pair.
				EventoCalculado eveAnt = (EventoCalculado) pilhaAvaliacao.peek();
				throw new IllegalStateException(
					new StringBuilder("Dependência circular em fórmula de evento: ").append(eveAnt.DESCREVENTO).append(" -> ")
					.append(eve.DESCREVENTO).append(" ...> ").append(eveAnt.DESCREVENTO).toString());
			}
			pilhaAvaliacao.push(eve);
			avaliadorFormula.setPlainFields(eve, EventoCalculado.class);
			Object result = avaliadorFormula.avalia(eve.FORMULA);
			pilhaAvaliacao.pop();
			if (!pilhaAvaliacao.isEmpty()) {
				// A nested call from calcEvento replaced the evaluator's fields with the inner
				// event's. The outer event's fields are loaded back so its formula continues with
				// its own values.
				EventoCalculado eveAnt = (EventoCalculado) pilhaAvaliacao.peek();
				avaliadorFormula.setPlainFields(eveAnt, EventoCalculado.class);
			}
			// A formula that returns null counts as zero.
			eve.VLRCALCULADO = 0;
			if (result != null) {
				if (!(result instanceof Number)) {
					throw new Exception(new StringBuilder("Fórmula do evento '").append(eve.DESCREVENTO).append("'não resultou em um valor numérico:\n")
							.append(eve.FORMULA).toString());
				}
				eve.VLRCALCULADO = ((Number) result).doubleValue();
			}
			eve.avaliado = true;
		}
		return new Double(eve.VLRCALCULADO);
	}

	/**
	 * Every event of the table is added to the total, including events that other formulas also
	 * use. For example, event 1 with VALOR 50 and event 2 with formula calcEvento(1) * 0.1 give 50
	 * + 5 = 55.00, rounded to 2 decimals.
	 */
	private BigDecimal avaliaFormulaEventos(TabelaFrete curTabelaFrete) throws Exception {
		double result = 0;
		eventosPorCodigo.clear();
		Iterator ite = curTabelaFrete.eventos.iterator();
		while (ite.hasNext()) {
			EventoCalculado eve = (EventoCalculado) ite.next();
			// If two events share a code, the later one wins in this map, but both are still added
			// to the total below.
			eventosPorCodigo.put(new Integer(eve.CODEVENTO), eve);
		}
		Iterator iteAvaliacao = curTabelaFrete.eventos.iterator();
		while (iteAvaliacao.hasNext()) {
			EventoCalculado eve = (EventoCalculado) iteAvaliacao.next();
			result += avaliaEvento(eve);
		}
		return BigDecimalUtil.getRounded(result, 2);
	}
	
	public static TotaisCalculoFrete getTotaisCalculoFrete(DynamicVO notaVO) throws Exception {
		Collection<DynamicVO> notasVO = new ArrayList<DynamicVO>();
		notasVO.add(notaVO);
		return getTotaisCalculoFrete(notasVO);
	} 

	/**
	 * Note values are always summed. Volume is always the sum over items of QTDNEG times the
	 * product's M3.
	 */
	public static TotaisCalculoFrete getTotaisCalculoFrete(Collection<DynamicVO> notasVO) throws Exception {
		TotaisCalculoFrete total = new TotaisCalculoFrete();
		Iterator iteCab = notasVO.iterator();
		while (iteCab.hasNext()) {
			DynamicVO cabVO = (DynamicVO) iteCab.next();
			total.vlrNota = total.vlrNota.add(cabVO.asBigDecimalOrZero("VLRNOTA"));
			BigDecimal pesoBrutoItens = BigDecimal.ZERO;
			Iterator ite = cabVO.asCollection("ItemNota").iterator();
			while (ite.hasNext()) {
				DynamicVO itemVO = (DynamicVO) ite.next();
				pesoBrutoItens = pesoBrutoItens.add(itemVO.asBigDecimalOrZero("QTDNEG").multiply(itemVO.asBigDecimalOrZero("Produto.PESOBRUTO"), BigDecimalUtil.MATH_CTX));
				total.m3 = total.m3.add(itemVO.asBigDecimalOrZero("QTDNEG").multiply(itemVO.asBigDecimalOrZero("Produto.M3"), BigDecimalUtil.MATH_CTX));
			}
			// A note's own PESOBRUTO is used when it is positive. Otherwise the note's weight is
			// the sum over items of QTDNEG times the product's PESOBRUTO; for example, 3 units of
			// 2.5 give 7.5.
			if (cabVO.asDouble("PESOBRUTO") > 0) {
				total.peso = total.peso.add(cabVO.asBigDecimal("PESOBRUTO"));
			} else {
			    total.peso = total.peso.add(pesoBrutoItens);
			}
		}
		return total;
	}

	private EnderecoOrigemDestino getEnderecoOrigemDestino(BigDecimal codParc, BigDecimal codEmp, boolean ehEntrada) throws Exception {
		EnderecoOrigemDestino endereco = null;
		// The cache key combines class, partner, company and direction, with null codes written as
		// zero. It is stored in the current JapeSession, so the lookup is reused only within that
		// session.
		String cacheKey = new StringBuilder(String.valueOf(getClass().getName())).append(":getEnderecoOrigemDestino_cache@")
		        .append(BigDecimalUtil.getValueOrZero(codParc)).append(":")
		        .append(BigDecimalUtil.getValueOrZero(codEmp)).append(":").append(ehEntrada).toString();
		if (JapeSession.hasCurrentSession() && JapeSession.getProperties().containsKey(cacheKey)) {
		    endereco = (EnderecoOrigemDestino) JapeSession.getProperty(cacheKey);
		} 
		if (endereco == null) {
			endereco = new EnderecoOrigemDestino();
			DynamicVO parcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{codParc});
			DynamicVO complParcVO = parcVO.asDymamicVO("ComplementoParc");
			
			DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[]{codEmp});
			DynamicVO empFinanVO = empVO.asDymamicVO("EmpresaFinanceiro");
	
			DynamicVO cidadeVO = null;
			// A non-zero delivery city in the partner complement takes precedence over the
			// partner's main city.
			if (parcVO.asInt("ComplementoParc.CODCIDENTREGA") == 0) {
				cidadeVO = parcVO.asDymamicVO("Cidade");
			} else {
                cidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[]{parcVO.asBigDecimal("ComplementoParc.CODCIDENTREGA")});
			}
			
	        // The origin CEP comes from the company. The destination CEP is the partner's delivery
	        // CEP when it is not empty, otherwise the partner's CEP.
	        endereco.cepOrigem = empVO.asString("CEP");
	        if( complParcVO != null && StringUtils.getEmptyAsNull(complParcVO.asString("CEPENTREGA")) != null) {
	            endereco.cepDestino = complParcVO.asString("CEPENTREGA");
	        } else {
	            endereco.cepDestino = parcVO.asString("CEP");
	        }
	        
	        endereco.identECT = StringUtils.getNullAsEmpty(empFinanVO.asString("IDENTECT"));
	        endereco.senhaECT = StringUtils.getNullAsEmpty(empFinanVO.asString("SENHAECT"));
			// For an inbound movement the partner is the origin and the company is the
			// destination. For an outbound movement they swap. The company side always gets
			// partner code zero.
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
			if( JapeSession.hasCurrentSession() ) {
				JapeSession.putProperty(cacheKey, endereco);
			}
		}
		return endereco;
	}

	/**
	 * Holds the route filter parameters for the SQL query, plus the CEPs and ECT credentials used
	 * in the ECT request.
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
	 * All three totals start at zero, so sums never meet null.
	 */
	public static class TotaisCalculoFrete {
		BigDecimal vlrNota = BigDecimal.ZERO;
		BigDecimal peso = BigDecimal.ZERO;
		BigDecimal m3 = BigDecimal.ZERO;
	}

	/**
	 * Functions that event formulas can call, registered on the evaluator in calcular.
	 */
	public class Funcoes {
		/**
		 * Throws when the code is not an event of the table being evaluated. The value comes from
		 * avaliaEvento, so a result already computed is reused.
		 */
		public Double calcEvento(Number codEvento) throws Exception {
			EventoCalculado eve = (EventoCalculado) eventosPorCodigo.get(new Integer(codEvento.intValue()));
			if (eve == null) {
				throw new Exception(new StringBuilder("Evento ").append(codEvento).append(" não encontrado.").toString());
			}
			return avaliaEvento(eve);
		}
		
		/**
		 * Same as calcEvento, except that an unknown code yields zero instead of an error.
		 */
		public Double calcEventoOrZero(Number codEvento) throws Exception {
			EventoCalculado eve = (EventoCalculado) eventosPorCodigo.get(new Integer(codEvento.intValue()));
			if (eve == null) {
				return new Double(0);
			}
			return avaliaEvento(eve);
		}
		
		/**
		 * Delegates to BigDecimalUtil.truncate at the given scale.
		 */
		public double trunc(Number value, int scale) {
			return BigDecimalUtil.truncate(value.doubleValue(), scale).doubleValue();
		}

		/**
		 * Truncates at scale zero and returns an int.
		 */
		public int trunc(Number value) {
			return new Double(this.trunc(value, 0)).intValue();
		}
	}
	
	/**
	 * One candidate freight table and its computed price. Only SimulacaoFrete builds these,
	 * because the constructor is private.
	 */
	public static class TabelaFrete implements Serializable {
		private BigDecimal NUCFR;
	    private BigDecimal VALORCALCULADO;
		private Collection eventos = new ArrayList();
		private String DESCRCALCFRET;
		private String OBSERVACAO;
		private boolean temObrigatorio;
		private String CRITERIORATFRETE;
		
		private TabelaFrete() {
		}

		public String getDESCRCALCFRET() {
			return DESCRCALCFRET;
		}
		
		public Collection getEventos() {
			return eventos;
		}

		public BigDecimal getNUCFR() {
			return NUCFR;
		}

		public String getOBSERVACAO() {
			return OBSERVACAO;
		}

		public BigDecimal getVALORCALCULADO() {
			return VALORCALCULADO;
		}

        public String getCRITERIORATFRETE() {
            return CRITERIORATFRETE;
        }

	}

	/**
	 * Pairs a transporter with the cheapest table linked to it.
	 */
	public static class ValorFrete {
		private BigDecimal codTransp;
		private TabelaFrete tabelaFrete;
		
		public BigDecimal getCodTransp() {
			return codTransp;
		}
		
		public TabelaFrete getTabelaFrete() {
			return tabelaFrete;
		}
	}

	/**
	 * One event row together with the input totals. Its public fields are what setPlainFields
	 * exposes to the event's formula.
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
		 * Equality compares only CODEVENTO. This is what lets the circular-reference check find an
		 * event on the evaluation stack.
		 */
		public boolean equals(Object obj) {
			if (obj instanceof EventoCalculado && this.CODEVENTO == ((EventoCalculado) obj).CODEVENTO) {
				return true;
			}
			return false;
		}
	}

}
