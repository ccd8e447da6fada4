/*
 * Computes pro-rata billing values for contract products, records credit or debit pendencies when
 * a contract occurrence changes a period that has already been billed, and groups contracts into
 * invoice batches. calcularValorProRataItem loads the product's status occurrences and a linked
 * chain of prices, and classifies each price span with getTipoPreco. It charges either the full
 * price or one thirtieth of the price per day, then nets open pendencies through
 * incorporarPendenciasNoItem. The static hooks verificarAtualizacaoPendencia and
 * atualizarPendenciaDeOcorrencia must run in that order within one JapeSession, since the value
 * before the change travels between them as a session property. Each instance keeps reusable
 * native queries open, so releaseResources must be called when it is no longer needed.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances carry state: the prepared queries, the two mode flags and the pendency cache. The
 * cache is never cleared, so simulated settlements accumulate for as long as the instance lives.
 */
public class FaturamentoProRataHelpper {

	/**
	 * Only occurrence periods with this situation are charged. Periods in any other situation add
	 * nothing to the item value.
	 */
	private static final String SITUACAO_ATIVO = "A";

	/**
	 * These payment-type codes decide how far the billed interval is shifted from the reference
	 * date in the getReferencia methods. Any other value makes those methods throw
	 * IllegalStateException.
	 */
	private static final String TIPPAG_CORRENTE = "C";
	private static final String TIPPAG_VENCIDO = "V";
	private static final String TIPPAG_ANTECIPADO = "A";

	/**
	 * JapeSession key under which verificarAtualizacaoPendencia leaves a PendenciaInfo for
	 * atualizarPendenciaDeOcorrencia to pick up.
	 */
	private static final String PROP_PENDENCIA_INFO = "br.com.meldaria.mgeserv.pendencia.info";

	private NativeSql queOcorrencias;
	private NativeSql quePreco;
	private NativeSql queProdutosContrato;
	/**
	 * Built from the same SQL text as queProdutosContrato, with the PARA_AGRUPAMENTO marked
	 * comment passed to removeSQLComment. Only buildAgrupamentoFaturas uses it, and it reads
	 * TOPFATURCON, SERFATURCON and CODPROD from its rows.
	 */
	private NativeSql queProdutosContratoAgrupamento;

	/**
	 * Read once at construction. A parameter change therefore only affects helpers created
	 * afterwards.
	 */
	private boolean isIgnorarDia31;
	/**
	 * When true, calcularValorProRataItem returns the raw pro-rata value without netting
	 * pendencies, which is what the pendency hooks need to compare before and after values.
	 */
	private boolean isCalculoPendencia;
	/**
	 * When true, pendency settlements are applied only to cached VOs and are never written back to
	 * the entities.
	 */
	private boolean isSimulacaoPreco;

	SimpleDateFormat sdfDDMM;
	SimpleDateFormat sdfMMYY;

	/**
	 * Holds the first VO seen for each pendency during a simulation. Later calls then see the
	 * VLRACERTADO already consumed by earlier items.
	 */
	CachePendenciaModificada cachePendencia = null;

	public FaturamentoProRataHelpper(JdbcWrapper jdbc) throws Exception {
		// Reused statements stay open between calls. That is why every path that creates a helper
		// releases it in a finally block.
		queOcorrencias = new NativeSql(jdbc, getClass(), "FaturamentoProRataHelpper_queOcorrencias.sql");
		queOcorrencias.setReuseStatements(true);

		quePreco = new NativeSql(jdbc, getClass(), "FaturamentoProRataHelpper_quePreco.sql");
		quePreco.setReuseStatements(true);

		queProdutosContrato = new NativeSql(jdbc, getClass(), "FaturamentoProRataHelpper_queProdutosContrato.sql");
		queProdutosContrato.setReuseStatements(true);

		queProdutosContratoAgrupamento = new NativeSql(jdbc);
		queProdutosContratoAgrupamento.setReuseStatements(true);
		queProdutosContratoAgrupamento.appendSql(queProdutosContrato.getSqlBuf().toString());
		queProdutosContratoAgrupamento.removeSQLComment("PARA_AGRUPAMENTO");

		// Enables the month-end normalization in ajustarFinalDoMes.
		isIgnorarDia31 = MGECoreParameter.getParameterAsBoolean("serv.os.ignora.dia31.faturamento.contrato.prorata");
		isCalculoPendencia = false;
		isSimulacaoPreco = false;

		sdfDDMM = new SimpleDateFormat("dd/MM");
		sdfMMYY = new SimpleDateFormat("MM/yyyy");

		cachePendencia = new CachePendenciaModificada();
	}

	public void setCalculoPendencia(boolean isCalculoPendencia) {
		this.isCalculoPendencia = isCalculoPendencia;
	}

	public void setSimulacaoPreco(boolean isSimulacaoPreco) {
		this.isSimulacaoPreco = isSimulacaoPreco;
	}

	public void releaseResources() {
		NativeSql.releaseResources(queOcorrencias);
		NativeSql.releaseResources(quePreco);
		NativeSql.releaseResources(queProdutosContrato);
		NativeSql.releaseResources(queProdutosContratoAgrupamento);
	}

	public static void releaseResources(FaturamentoProRataHelpper helpper) {
		if (helpper != null) {
			helpper.releaseResources();
		}
	}

	/**
	 * Sums the pro-rata value of every row returned for the contract and period, using column 1 as
	 * the product code. It then nets the contract's open pendencies once over the total and rounds
	 * to two decimals. Each per-item call also nets pendencies unless isCalculoPendencia is set.
	 */
	public BigDecimal calcularTotalProRata(BigDecimal numContrato, Timestamp dtIni, Timestamp dtFim) throws Exception {

		final boolean fatqtdpreco = MGECoreParameter.getParameterAsBoolean("serv.fat.qtd.prec");
		final boolean contsoft = MGECoreParameter.getParameterAsBoolean("com.contrato.para.software");

		BigDecimal valorContrato = BigDecimal.ZERO;
		ResultSet rs = null;
		try {
			queProdutosContrato.setNamedParameter("NUMCONTRATO", numContrato);
			queProdutosContrato.setNamedParameter("DTINI", dtIni);
			queProdutosContrato.setNamedParameter("DTFIM", dtFim);
			// CODPROD zero is passed here, as in the other calls that mean "no single product".
			queProdutosContrato.setNamedParameter("CODPROD", BigDecimal.ZERO);

			rs = queProdutosContrato.executeQuery();
			while (rs.next()) {
				ItemProRata item = calcularValorProRataItem(numContrato, rs.getBigDecimal(1), dtIni, dtFim);
				// Se não for um Contrato de Software e o parâmetro "serv.fat.qtd.prec"
				// estiver ativo, o valor da Pró-rata é multiplicado pela quantidade.

				if (!contsoft && fatqtdpreco) {
					// Column 2 is the quantity, with BigDecimal.ONE given to getValue as the
					// fallback. For example, an item valued at 50.00 with quantity 3 contributes
					// 150.00.
					item.valor = item.valor.multiply(BigDecimalUtil.getValue(rs.getBigDecimal(2), BigDecimal.ONE),
							BigDecimalUtil.MATH_CTX);
				}
				valorContrato = valorContrato.add(item.valor, BigDecimalUtil.MATH_CTX);
			}

			// A product code of zero matches every product of the contract in the pendency finder.
			valorContrato = incorporarPendenciasNoItem(valorContrato, BigDecimal.ZERO, numContrato);
		} finally {
			JdbcUtils.closeResultSet(rs);
		}

		return BigDecimalUtil.getRounded(valorContrato, 2);
	}

	/**
	 * Walks each active occurrence and its price chain. A span classified FECHADO takes the whole
	 * price and stops that chain. NAO_UTILIZADO spans are skipped, and any other span is charged
	 * per day over its interval. Pendencies are netted at the end unless isCalculoPendencia is
	 * set, and the result is rounded to two decimals.
	 */
	public ItemProRata calcularValorProRataItem(BigDecimal numContrato, BigDecimal codProd, Timestamp dtIni,
			Timestamp dtFim) throws Exception {
		List<Ocorrencia> ocorrenciasList = carregarOcorrencias(numContrato, codProd, dtIni, dtFim);

		ItemProRata itemProRata = new ItemProRata();

		// With no occurrences the item is returned with value zero, empty observation, and no
		// pendencies applied.
		if (ocorrenciasList.isEmpty()) {
			return itemProRata;
		}

		for (Ocorrencia ocorrencia : ocorrenciasList) {
			if (SITUACAO_ATIVO.equals(ocorrencia.situacao)) {
				Preco precoAtual = carregarPrecos(numContrato, codProd, ocorrencia.dtIni, ocorrencia.dtFim);

				// If an active occurrence has no price, the item is returned as accumulated so
				// far, without pendency netting or rounding.
				if (precoAtual == null) {
					return itemProRata;
				}

				while (precoAtual != null) {
					TipoPeriodo tipoPeriodo = getTipoPreco(ocorrenciasList, ocorrencia, precoAtual, dtIni, dtFim);
					// A closed period charges the monthly price as is, overwriting anything
					// accumulated, and notes the whole requested period in the observation.
					if (tipoPeriodo == TipoPeriodo.FECHADO) {
						itemProRata.valor = precoAtual.valor;
						atualizarObservacaoItem(itemProRata, dtIni, dtFim);
						break;
					} else if (tipoPeriodo == TipoPeriodo.NAO_UTILIZADO) {
						precoAtual = precoAtual.precoPosterior;
						continue;
					}

					// The daily rate is always a thirtieth of the price, whatever the month
					// length. A price of 300 gives 10 per day, so 11 charged days give 110.
					BigDecimal precoDiario = precoAtual.valor.divide(BigDecimal.valueOf(30), BigDecimalUtil.MATH_CTX);

					Intervalo intervaloPreco = getIntervaloCalculo(ocorrencia, precoAtual, dtIni, dtFim);
					// The month-end adjustment must come before the day count, because it moves
					// dtFim.
					ajustarFinalDoMes(tipoPeriodo, precoAtual, intervaloPreco);

					// Adding one makes both ends count. An interval from the 10th to the 20th
					// counts 11 days.
					int qtdDiasPreco = TimeUtils.getDifference(intervaloPreco.dtFim, intervaloPreco.dtIni, false) + 1;

					if (qtdDiasPreco > 0) {
						BigDecimal vlrIntervalo = precoDiario.multiply(BigDecimal.valueOf(qtdDiasPreco),
								BigDecimalUtil.MATH_CTX);
						itemProRata.valor = itemProRata.valor.add(vlrIntervalo, BigDecimalUtil.MATH_CTX);

						// Each occurrence is written to the observation only once, even when
						// several of its prices are charged.
						if (!ocorrencia.incluidoNaObs) {
							atualizarObservacaoItem(itemProRata, ocorrencia.dtIni, ocorrencia.dtFim);
							ocorrencia.incluidoNaObs = true;
						}
					}

					precoAtual = precoAtual.precoPosterior;
				}
			}
		}

		if (!isCalculoPendencia) {
			itemProRata.valor = incorporarPendenciasNoItem(itemProRata.valor, codProd, numContrato);

		}
		itemProRata.valor = BigDecimalUtil.getRounded(itemProRata.valor, 2);

		return itemProRata;
	}

	/**
	 * Joins periods with " e ". Spans of 365 days or more are shown as month/year and shorter ones
	 * as day/month.
	 */
	private void atualizarObservacaoItem(ItemProRata itemProRata, Timestamp dtIni, Timestamp dtFim) {
		if (itemProRata.obs.length() > 0) {
			itemProRata.obs.append(" e ");
		}

		int qtdDias = TimeUtils.getDifference(dtFim, dtIni);
		SimpleDateFormat sdf = null;

		if (qtdDias >= 365) {
			sdf = sdfMMYY;
		} else {
			sdf = sdfDDMM;
		}

		itemProRata.obs.append(sdf.format(dtIni));
		itemProRata.obs.append(" a ");
		itemProRata.obs.append(sdf.format(dtFim));
	}

	/**
	 * Normalizes every month to 30 days when the parameter is on. An end on the 31st moves back
	 * one day. An end on the 28th or 29th moves forward to what would be the 30th, so a full
	 * 28-day February, from the 1st to the 28th, becomes 30 days. A FECHADO period is never
	 * adjusted.
	 */
	private void ajustarFinalDoMes(TipoPeriodo tipoPeriodo, Preco precoAtual, Intervalo intervaloCalculo) {
		if (isIgnorarDia31 && tipoPeriodo != TipoPeriodo.FECHADO) {
			Calendar c = new GregorianCalendar();
			c.setTimeInMillis(intervaloCalculo.dtFim.getTime());

			int dia = c.get(Calendar.DAY_OF_MONTH);

			// Days before the 28th and the 30th itself are left unchanged.
			if (dia != 30 && (dia >= 28 && dia <= 31)) {
				int diasAteFinalDoMes = 30 - dia;
				intervaloCalculo.dtFim = new Timestamp(
						TimeUtils.add(intervaloCalculo.dtFim.getTime(), diasAteFinalDoMes, Calendar.DAY_OF_MONTH));
			}
		}
	}

	/**
	 * The period counts as closed only when there is a single occurrence and both the price
	 * reference and the occurrence start fall on or before the requested start. A closed period
	 * with no later price is FECHADO. With a later price it is PARCIALMENTE_FECHADO, or
	 * NAO_UTILIZADO if the span left for this price has no days. Every other case is ABERTO.
	 */
	private TipoPeriodo getTipoPreco(List<Ocorrencia> statusList, Ocorrencia status, Preco precoAtual, Timestamp dtIni,
			Timestamp dtFim) {
		boolean isPeriodoFechado = true;

		// The conditions are combined with &=, so any one of them turning false makes the period
		// ABERTO.
		isPeriodoFechado &= (statusList.size() == 1);
		isPeriodoFechado &= (precoAtual.dtRef.before(dtIni)
				|| (TimeUtils.compareOnlyDates(dtIni, precoAtual.dtRef) == 0));
		isPeriodoFechado &= (status.dtIni.before(dtIni) || (TimeUtils.compareOnlyDates(dtIni, status.dtIni) == 0));

		if (isPeriodoFechado) {
			boolean contemMaisPrecos = precoAtual.precoPosterior != null;
			if (contemMaisPrecos) {
				Intervalo intervaloCalculo = getIntervaloCalculo(status, precoAtual, dtIni, dtFim);
				ajustarFinalDoMes(TipoPeriodo.PARCIALMENTE_FECHADO, precoAtual, intervaloCalculo);

				int qtdDiasPreco = TimeUtils.getDifference(intervaloCalculo.dtFim, intervaloCalculo.dtIni, false) + 1;

				// This happens, for example, when the next price starts on or before the requested
				// start, which leaves this price an end date before its start.
				if (qtdDiasPreco <= 0) {
					return TipoPeriodo.NAO_UTILIZADO;
				}

				return TipoPeriodo.PARCIALMENTE_FECHADO;
			} else {
				return TipoPeriodo.FECHADO;
			}
		} else {
			return TipoPeriodo.ABERTO;
		}
	}

	/**
	 * The start is the latest of the price reference and the requested start, and, for the first
	 * price in the chain, also the occurrence start. The end is the day before the next price, or
	 * the occurrence end when this is the last price.
	 */
	private Intervalo getIntervaloCalculo(Ocorrencia status, Preco precoAtual, Timestamp dtIniRef, Timestamp dtFimRef) {
		Intervalo intervalo = new Intervalo();

		if (precoAtual.precoAnterior != null) {
			intervalo.dtIni = precoAtual.dtRef;
			intervalo.dtIni = intervalo.dtIni.after(dtIniRef) ? intervalo.dtIni : dtIniRef;
		} else {
			intervalo.dtIni = precoAtual.dtRef.before(status.dtIni) ? status.dtIni : precoAtual.dtRef;
			intervalo.dtIni = intervalo.dtIni.before(dtIniRef) ? dtIniRef : intervalo.dtIni;
		}

		if (precoAtual.precoPosterior == null) {
			intervalo.dtFim = status.dtFim;
		} else {
			intervalo.dtFim = new Timestamp(TimeUtils.add(precoAtual.precoPosterior.dtRef.getTime(), -1, Calendar.DATE));
		}

		return intervalo;
	}

	/**
	 * Collapses consecutive rows with the same situation into one occurrence. Each kept occurrence
	 * ends the day before the next row with a different situation, and the last one ends at dtFim.
	 * Rows A on day 1, A on day 10, S on day 15 give A from day 1 to day 14 and S from day 15 to
	 * dtFim. The row order from the query therefore decides the intervals.
	 */
	private List<Ocorrencia> carregarOcorrencias(BigDecimal numContrato, BigDecimal codProd, Timestamp dtIni,
			Timestamp dtFim) throws Exception {
		List<Ocorrencia> statusList = new ArrayList<Ocorrencia>();

		ResultSet rs = null;
		try {

			// Parameters are cleared first because the same statement is reused across calls.
			queOcorrencias.cleanParameters();
			queOcorrencias.setNamedParameter("NUMCONTRATO", numContrato);
			queOcorrencias.setNamedParameter("CODPROD", codProd);
			queOcorrencias.setNamedParameter("DTINI", dtIni);
			queOcorrencias.setNamedParameter("DTFIM", dtFim);

			rs = queOcorrencias.executeQuery();
			Ocorrencia ultStatus = null;

			while (rs.next()) {
				Ocorrencia status = new Ocorrencia();
				status.situacao = rs.getString("SITPROD");
				status.dtIni = rs.getTimestamp("DTOCOR");

				if (ultStatus != null) {
					if (!ultStatus.situacao.equals(status.situacao)) {
						ultStatus.dtFim = new Timestamp(TimeUtils.add(status.dtIni.getTime(), -1, Calendar.DATE));
					} else {
						// A repeated situation is skipped entirely, so the earlier row's date
						// stays the start.
						continue;
					}
				}
				statusList.add(status);
				ultStatus = status;
			}

			if (ultStatus != null) {
				ultStatus.dtFim = dtFim;
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}

		return statusList;
	}

	/**
	 * Builds a doubly linked chain of prices in row order and returns its head, or null when there
	 * are no rows. A row whose value equals the previous kept price, compared as double so 10.0
	 * and 10.00 match, is dropped, so each link marks a real price change.
	 */
	private Preco carregarPrecos(BigDecimal numContrato, BigDecimal codProd, Timestamp dtIni, Timestamp dtFim)
			throws Exception {
		Preco primeiroPreco = null;

		ResultSet rs = null;
		try {

			quePreco.cleanParameters();
			quePreco.setNamedParameter("NUMCONTRATO", numContrato);
			quePreco.setNamedParameter("CODPROD", codProd);
			quePreco.setNamedParameter("DTINI", dtIni);
			quePreco.setNamedParameter("DTFIM", dtFim);

			rs = quePreco.executeQuery();
			Preco precoAnt = null;

			while (rs.next()) {
				Preco preco = new Preco();
				preco.dtRef = rs.getTimestamp("REFERENCIA");
				preco.valor = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALOR"));

				if (precoAnt != null && precoAnt.valor.doubleValue() == preco.valor.doubleValue()) {
					continue;
				}

				if (primeiroPreco == null) {
					primeiroPreco = preco;
				}

				preco.precoAnterior = precoAnt;
				if (precoAnt != null) {
					precoAnt.precoPosterior = preco;
				}
				precoAnt = preco;
			}

			return primeiroPreco;
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
	}

	/**
	 * Without DTREFPROXFAT the contract counts as never billed. Otherwise the occurrence counts as
	 * billed when it falls before the end of the last billed reference interval.
	 */
	public static boolean isContratoFaturado(JdbcWrapper jdbc, DynamicVO contratoVO, Timestamp dtOcorrencia)
			throws Exception {
		Timestamp dtProxFatur = contratoVO.asTimestamp("DTREFPROXFAT");

		if (dtProxFatur == null) {
			return false;
		}

		Intervalo refUltFatur = getReferenciaUltimoFaturamento(dtProxFatur, contratoVO.asString("TIPO"),
				contratoVO.asString("TIPPAG"));

		return dtOcorrencia.before(refUltFatur.dtFim);
	}

	/**
	 * Runs after an occurrence change. It recomputes the raw pro-rata value for the interval saved
	 * by verificarAtualizacaoPendencia and stores the difference as a pendency. Nothing happens if
	 * no PendenciaInfo is in the session.
	 */
	public static void atualizarPendenciaDeOcorrencia(PersistenceEvent event) throws Exception {
		PendenciaInfo pendenciaInfo = (PendenciaInfo) JapeSession.getProperty(PROP_PENDENCIA_INFO);

		if (pendenciaInfo != null) {
			FaturamentoProRataHelpper helpper = null;
			try {
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				DynamicVO ocorrenciaContratoVO = (DynamicVO) event.getVo();

				BigDecimal numContrato = ocorrenciaContratoVO.asBigDecimal("NUMCONTRATO");
				BigDecimal codProd = ocorrenciaContratoVO.asBigDecimal("CODPROD");
				Timestamp dtOcorrencia = ocorrenciaContratoVO.asTimestamp("DTOCOR");

				helpper = new FaturamentoProRataHelpper(dwfFacade.getJdbcWrapper());
				helpper.setCalculoPendencia(true);

				BigDecimal vlrItem = helpper.calcularValorProRataItem(numContrato, codProd, pendenciaInfo.intervalo.dtIni,
						pendenciaInfo.intervalo.dtFim).valor;
				// For example, a previous value of 300 and a new value of 200 give 100, which is
				// stored as C. A previous 200 and a new 300 give -100, which is stored as D with
				// VALOR 100.
				BigDecimal vlrPendencia = pendenciaInfo.valor.subtract(vlrItem, BigDecimalUtil.MATH_CTX);
				vlrPendencia = BigDecimalUtil.getRounded(vlrPendencia, 2);

				if (vlrPendencia.doubleValue() != 0) {
					DynamicVO pendenciaVO = (DynamicVO) dwfFacade
							.getDefaultValueObjectInstance("PendenciaFaturamentoProRata");
					pendenciaVO.setProperty("CODPROD", codProd);
					pendenciaVO.setProperty("NUMCONTRATO", numContrato);
					pendenciaVO.setProperty("DTOCOR", dtOcorrencia);
					pendenciaVO.setProperty("CODOCOR", ocorrenciaContratoVO.asBigDecimal("CODOCOR"));
					pendenciaVO.setProperty("PENDENCIA", vlrPendencia.doubleValue() > 0 ? "C" : "D");
					pendenciaVO.setProperty("VALOR", vlrPendencia.abs());
					// A new pendency starts with nothing settled. incorporarPendenciasNoItem
					// raises VLRACERTADO as it consumes VALOR.
					pendenciaVO.setProperty("VLRACERTADO", BigDecimal.ZERO);

					dwfFacade.createEntity("PendenciaFaturamentoProRata", (EntityVO) pendenciaVO);
				}
			} finally {
				releaseResources(helpper);
			}
		}
	}

	/**
	 * Runs before an occurrence change on a pro-rata contract that is already billed for the
	 * occurrence date. It computes the raw value of the affected reference interval and saves it
	 * with the interval in the session for atualizarPendenciaDeOcorrencia.
	 */
	public static void verificarAtualizacaoPendencia(PersistenceEvent event) throws Exception {
		DynamicVO ocorrenciaContratoVO = (DynamicVO) event.getVo();
		DynamicVO contratoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Contrato",
				ocorrenciaContratoVO.asBigDecimal("NUMCONTRATO"));

		Timestamp dtOcorrencia = ocorrenciaContratoVO.asTimestamp("DTOCOR");

		if (contratoVO.asBoolean("FATURPRORATA")
				&& isContratoFaturado(event.getJdbcWrapper(), contratoVO, dtOcorrencia)) {
			FaturamentoProRataHelpper helpper = null;
			try {
				helpper = new FaturamentoProRataHelpper(event.getJdbcWrapper());
				helpper.setCalculoPendencia(true);

				Intervalo referenciaFatur = getReferenciaOcorrencia(contratoVO.asTimestamp("DTREFPROXFAT"),
						dtOcorrencia, contratoVO.asString("TIPO"), contratoVO.asString("TIPPAG"));

				BigDecimal vlrAnterior = helpper.calcularValorProRataItem(ocorrenciaContratoVO.asBigDecimal("NUMCONTRATO"),
						ocorrenciaContratoVO.asBigDecimal("CODPROD"), referenciaFatur.dtIni, referenciaFatur.dtFim).valor;
				PendenciaInfo info = new PendenciaInfo();
				info.intervalo = referenciaFatur;
				info.valor = vlrAnterior;

				JapeSession.putProperty(PROP_PENDENCIA_INFO, info);
			} finally {
				releaseResources(helpper);
			}
		}
	}

	/**
	 * Finds the pendencies created for one occurrence by matching all four key columns, with the
	 * time cleared from DTOCOR.
	 */
	public static Collection<PersistentLocalEntity> getPendenciasOcorrencia(DynamicVO ocorrenciaContratoVO)
			throws Exception {
		String where = "CODOCOR = ? AND DTOCOR = ? AND CODPROD = ? AND NUMCONTRATO = ?";
		Object[] params = { ocorrenciaContratoVO.asBigDecimal("CODOCOR"),
				TimeUtils.clearTime(ocorrenciaContratoVO.asTimestamp("DTOCOR")),
				ocorrenciaContratoVO.asBigDecimal("CODPROD"), ocorrenciaContratoVO.asBigDecimal("NUMCONTRATO") };

		FinderWrapper finder = new FinderWrapper("PendenciaFaturamentoProRata", where, params);

		return EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);
	}

	/**
	 * For a monthly contract with its reference in month M, C returns the first to last day of M,
	 * A returns M+1 and V returns M-1. For an annual contract the reference date itself is kept,
	 * not the month start, and shifted by a year for A or V. The interval then runs one year less
	 * a day.
	 */
	public static Intervalo getReferenciaProximoFaturamento(Timestamp dtRef, String tipo, String tipPag) {

		boolean isAnual = isAnual(tipo);

		int calendarField = isAnual ? Calendar.YEAR : Calendar.MONTH;
		Calendar calRefAtual = GregorianCalendar.getInstance();

		if (isAnual) {
			calRefAtual.setTimeInMillis(dtRef.getTime());
		} else {
			calRefAtual.setTimeInMillis(TimeUtils.getMonthStart(dtRef.getTime()));
		}

		Intervalo intervalo = new Intervalo();
		if (TIPPAG_CORRENTE.equals(tipPag)) {
			intervalo.dtIni = new Timestamp(calRefAtual.getTimeInMillis());
		} else if (TIPPAG_ANTECIPADO.equals(tipPag)) {
			intervalo.dtIni = new Timestamp(TimeUtils.add(calRefAtual.getTimeInMillis(), +1, calendarField));
		} else if (TIPPAG_VENCIDO.equals(tipPag)) {
			intervalo.dtIni = new Timestamp(TimeUtils.add(calRefAtual.getTimeInMillis(), -1, calendarField));
		} else {
			throw new IllegalStateException("Tipo de Pagamento do contrato inválido.");
		}

		if (isAnual) {
			calRefAtual.setTimeInMillis(intervalo.dtIni.getTime());
			calRefAtual.add(Calendar.YEAR, 1);
			calRefAtual.add(Calendar.DAY_OF_MONTH, -1);

			intervalo.dtFim = new Timestamp(calRefAtual.getTimeInMillis());
		} else {
			intervalo.dtFim = new Timestamp(TimeUtils.getMonthEnd(intervalo.dtIni.getTime()));
		}

		return intervalo;
	}

	/**
	 * Same scheme as getReferenciaProximoFaturamento, but one period earlier: C gives M-1, A gives
	 * M and V gives M-2.
	 */
	public static Intervalo getReferenciaUltimoFaturamento(Timestamp dtRef, String tipo, String tipPag) {
		boolean isAnual = isAnual(tipo);
		int calendarField = isAnual ? Calendar.YEAR : Calendar.MONTH;
		Calendar calRefAtual = GregorianCalendar.getInstance();

		if (isAnual) {
			calRefAtual.setTimeInMillis(dtRef.getTime());
		} else {
			calRefAtual.setTimeInMillis(TimeUtils.getMonthStart(dtRef.getTime()));
		}

		Intervalo intervalo = new Intervalo();
		if (TIPPAG_CORRENTE.equals(tipPag)) {
			intervalo.dtIni = new Timestamp(TimeUtils.add(calRefAtual.getTimeInMillis(), -1, calendarField));
		} else if (TIPPAG_ANTECIPADO.equals(tipPag)) {
			intervalo.dtIni = new Timestamp(calRefAtual.getTimeInMillis());
		} else if (TIPPAG_VENCIDO.equals(tipPag)) {
			intervalo.dtIni = new Timestamp(TimeUtils.add(calRefAtual.getTimeInMillis(), -2, calendarField));
		} else {
			throw new IllegalStateException("Tipo de Pagamento do contrato inválido.");
		}

		if (isAnual) {
			calRefAtual.setTimeInMillis(intervalo.dtIni.getTime());
			calRefAtual.add(Calendar.YEAR, 1);
			calRefAtual.add(Calendar.DAY_OF_MONTH, -1);

			intervalo.dtFim = new Timestamp(calRefAtual.getTimeInMillis());
		} else {
			intervalo.dtFim = new Timestamp(TimeUtils.getMonthEnd(intervalo.dtIni.getTime()));
		}

		return intervalo;
	}

	/**
	 * Annual contracts are anchored to dtProxFatur, which must be set: C starts there, A one year
	 * earlier and V one year later, each running a year less a day. Monthly contracts ignore
	 * dtProxFatur and return the calendar month of dtReferencia.
	 */
	public static Intervalo getReferenciaOcorrencia(Timestamp dtProxFatur, Timestamp dtReferencia, String tipo,
			String tipPag) throws Exception {
		boolean isAnual = isAnual(tipo);
		Intervalo intervalo = new Intervalo();

		if (isAnual) {
			if (dtProxFatur == null) {
				throw new IllegalStateException("Para contratos pro-rata anuais o campo 'Referência próximo faturamento' deve estar informado.");
			}

			if (TIPPAG_CORRENTE.equals(tipPag)) {
				intervalo.dtIni = new Timestamp(dtProxFatur.getTime());
			} else if (TIPPAG_ANTECIPADO.equals(tipPag)) {
				intervalo.dtIni = new Timestamp(TimeUtils.add(dtProxFatur.getTime(), -1, Calendar.YEAR));
			} else if (TIPPAG_VENCIDO.equals(tipPag)) {
				intervalo.dtIni = new Timestamp(TimeUtils.add(dtProxFatur.getTime(), +1, Calendar.YEAR));
			} else {
				throw new IllegalStateException("Tipo de Pagamento do contrato inválido.");
			}

			long lDtFim = TimeUtils.add(intervalo.dtIni.getTime(), 1, Calendar.YEAR);
			lDtFim = TimeUtils.add(lDtFim, -1, Calendar.DATE);

			intervalo.dtFim = new Timestamp(lDtFim);
		} else {
			intervalo.dtIni = new Timestamp(TimeUtils.getMonthStart(dtReferencia.getTime()));
			intervalo.dtFim = new Timestamp(TimeUtils.getMonthEnd(dtReferencia.getTime()));
		}

		return intervalo;
	}

	/**
	 * "A" means annual and "M" means monthly. Any other value, including null, throws
	 * IllegalStateException.
	 */
	public static boolean isAnual(String tipo) {
		boolean isAnual;
		if ("A".equals(tipo)) {
			isAnual = true;
		} else if ("M".equals(tipo)) {
			isAnual = false;
		} else {
			throw new IllegalStateException("Periodicidade do contrato deve ser 'Mensal' ou 'Anual'.");
		}
		return isAnual;
	}

	/**
	 * Applies open pendencies, those with VALOR above VLRACERTADO, to a value. A D pendency adds
	 * its open amount. A C pendency subtracts it, but never below zero. Each consumed amount is
	 * added to VLRACERTADO. Outside simulation the entity is updated and the loop stops as soon as
	 * the value reaches zero.
	 */
	public BigDecimal incorporarPendenciasNoItem(BigDecimal valor, BigDecimal codProd, BigDecimal numContrato)
			throws Exception {
		StringBuffer whereBuff = new StringBuffer();
		whereBuff.append(" NUMCONTRATO = ? ");
		// The duplicated codProd lets a zero code match every product.
		whereBuff.append(" AND (CODPROD = ? OR 0 = ?)");
		whereBuff.append(" AND (VALOR - VLRACERTADO) > 0");

		FinderWrapper finderPendencias = new FinderWrapper("PendenciaFaturamentoProRata", whereBuff.toString(),
				new Object[] { numContrato, codProd, codProd });
		// Descending order on PENDENCIA brings D before C, so debits raise the value before
		// credits consume it. Older pendencies go first within each kind.
		finderPendencias.setOrderBy("PENDENCIA DESC, DTOCOR");
		Collection<?> pendenciasEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finderPendencias);

		for (Object objEntity : pendenciasEntity) {
			PersistentLocalEntity pEntity = (PersistentLocalEntity) objEntity;

			DynamicVO pendenciaVO = (DynamicVO) pEntity.getValueObject();
			// In simulation the cached VO replaces the fresh one, so amounts settled by earlier
			// items in the same simulation are seen.
			if (isSimulacaoPreco) {
				pendenciaVO = cachePendencia.getAndPutIfNotExists(pendenciaVO);
			}

			BigDecimal vlrPendencia = pendenciaVO.asBigDecimal("VALOR").subtract(pendenciaVO.asBigDecimal("VLRACERTADO"),
					BigDecimalUtil.MATH_CTX);
			vlrPendencia = BigDecimalUtil.getRounded(vlrPendencia, 2);

			// Pendencies already fully consumed in the cache are skipped in simulation.
			if (isSimulacaoPreco && vlrPendencia.doubleValue() == 0) {
				continue;
			}

			BigDecimal toAddVlrAcertado = BigDecimal.ZERO;

			if ("C".equals(pendenciaVO.asString("PENDENCIA"))) {
				BigDecimal vlrDiferenca = valor.subtract(vlrPendencia, BigDecimalUtil.MATH_CTX);
				vlrDiferenca = BigDecimalUtil.getRounded(vlrDiferenca, 2);

				// For a value of 100 and a C pendency of 150, the difference is -50: 100 is
				// settled and the value becomes zero, leaving 50 open for later items.
				if (vlrDiferenca.doubleValue() <= 0) {
					toAddVlrAcertado = valor;
					valor = BigDecimal.ZERO;
				} else {
					valor = valor.subtract(vlrPendencia, BigDecimalUtil.MATH_CTX);
					valor = BigDecimalUtil.getRounded(valor, 2);
					toAddVlrAcertado = vlrPendencia;
				}
			} else {
				valor = valor.add(vlrPendencia, BigDecimalUtil.MATH_CTX);
				valor = BigDecimalUtil.getRounded(valor, 2);
				toAddVlrAcertado = vlrPendencia;
			}

			pendenciaVO.setProperty("VLRACERTADO",
					pendenciaVO.asBigDecimal("VLRACERTADO").add(toAddVlrAcertado, BigDecimalUtil.MATH_CTX));
			if (!isSimulacaoPreco) {
				pEntity.setValueObject((EntityVO) pendenciaVO);
				if (valor.doubleValue() == 0) {
					return valor;
				}
			}
		}

		return valor;
	}

	/**
	 * For each note, walks its items with a nonzero unit price from highest to lowest price, so
	 * credits land on the largest items first. Items of other contracts are ignored. Changed items
	 * get the new unit price, VLRTOT recomputed from QTDNEG, and VLRCUS set to the new price.
	 */
	public void incorporarPendenciasNaNota(EntityFacade dwfEntityFacade, BigDecimal numContrato, List<BigDecimal> notas)
			throws Exception {
		FinderWrapper finderItens = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.VLRUNIT <> 0");
		finderItens.setOrderBy("VLRUNIT DESC");

		for (BigDecimal nunota : notas) {
			finderItens.setFinderArguments(new Object[] { nunota });
			Collection<PersistentLocalEntity> itensEntity = dwfEntityFacade.findByDynamicFinder(finderItens);

			for (PersistentLocalEntity itemEntity : itensEntity) {
				DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
				// Contract numbers are compared as long values, and a missing NUMCONTRATO counts
				// as zero.
				if (itemVO.asBigDecimalOrZero("NUMCONTRATO").longValue() != numContrato.longValue()) {
					continue;
				}

				BigDecimal novoVlrItem = incorporarPendenciasNoItem(itemVO.asBigDecimal("VLRUNIT"), BigDecimal.ZERO,
						numContrato);
				if (novoVlrItem.doubleValue() != itemVO.asBigDecimalOrZero("VLRUNIT").doubleValue()) {
					itemVO.setProperty("VLRUNIT", novoVlrItem);
					itemVO.setProperty("VLRTOT", itemVO.asBigDecimalOrZero("QTDNEG").multiply(novoVlrItem));
					itemVO.setProperty("VLRCUS", novoVlrItem);

					itemEntity.setValueObject((EntityVO) itemVO);
				}
			}
		}
	}

	/**
	 * Computes each contract's next billing interval and reads its products for that interval.
	 * Each product row becomes an ItemFatura in the group whose key matches. Rows with equal keys,
	 * within a contract or across contracts, share one AgrupamentoFatura.
	 */
	public Collection<AgrupamentoFatura> buildAgrupamentoFaturas(Collection<DynamicVO> contratos, Timestamp dtRef)
			throws Exception {
		Map<String, AgrupamentoFatura> mapAgrupamentos = new HashMap<String, FaturamentoProRataHelpper.AgrupamentoFatura>();

		int contGrupoVazio = 0;
		for (DynamicVO contratoVO : contratos) {
			ResultSet rs = null;
			try {
				Intervalo intervalo = getReferenciaProximoFaturamento(dtRef, contratoVO.asString("TIPO"),
						contratoVO.asString("TIPPAG"));

				BigDecimal numContrato = contratoVO.asBigDecimal("NUMCONTRATO");

				queProdutosContratoAgrupamento.setNamedParameter("NUMCONTRATO", numContrato);
				queProdutosContratoAgrupamento.setNamedParameter("DTINI", intervalo.dtIni);
				queProdutosContratoAgrupamento.setNamedParameter("DTFIM", intervalo.dtFim);
				queProdutosContratoAgrupamento.setNamedParameter("CODPROD", BigDecimal.ZERO);

				rs = queProdutosContratoAgrupamento.executeQuery();

				BigDecimal codParc = contratoVO.asBigDecimal("CODPARC");
				Boolean isContratoOrgaoPublico = contratoVO.asBoolean("CONTRORGPUBLICO");
				int diaPag = contratoVO.asInt("DIAPAG");
				String tipoPeriodo = contratoVO.asString("TIPO");
				int criterioRat = contratoVO.asInt("CODCRITERIO");
				boolean diaUtil = contratoVO.asBoolean("DIAUTIL");
				int prazo = contratoVO.asInt("PRAZOVENCTO");
				BigDecimal codEmp = contratoVO.asBigDecimal("CODEMP");
				String grupoFatur = contratoVO.asString("GRUPOFATURPRORATA");

				// A contract without a billing group gets a unique placeholder, so it never shares
				// a group with another contract.
				if (StringUtils.isEmpty(grupoFatur)) {
					grupoFatur = new StringBuilder("GrupoVazio:").append(contGrupoVazio++).toString();
				}

				while (rs.next()) {
					// The row's TOP and series take precedence, and the contract's values are used
					// when the row's are null.
					BigDecimal codTipOper = (rs.getBigDecimal("TOPFATURCON") != null) ? rs.getBigDecimal("TOPFATURCON")
							: contratoVO.asBigDecimal("TOPFATURCON");
					String serie = (rs.getString("SERFATURCON") != null) ? rs.getString("SERFATURCON")
							: contratoVO.asString("SERFATURCON");

					AgrupamentoFatura fatura = new AgrupamentoFatura(codEmp, codParc, codTipOper, serie, grupoFatur,
							isContratoOrgaoPublico, intervalo.dtIni, diaPag, tipoPeriodo, criterioRat, diaUtil, prazo);
					String key = fatura.buildKeyAgrupamento();

					AgrupamentoFatura agrup = mapAgrupamentos.get(key);
					if (agrup == null) {
						mapAgrupamentos.put(key, fatura);
						agrup = fatura;
					}

					agrup.addItem(new ItemFatura(contratoVO, numContrato, rs.getBigDecimal("CODPROD")));
				}

			} finally {
				JdbcUtils.closeResultSet(rs);
			}
		}

		return mapAgrupamentos.values();
	}

	/**
	 * Throws if the contract already has an occurrence dated after dtOcor that has a pendency
	 * recorded, matched on contract, product, date and occurrence code.
	 */
	public static void validarOcorrenciaComPendenciaAnterior(JdbcWrapper jdbc, BigDecimal numContrato, Timestamp dtOcor)
			throws Exception {

		NativeSql queOcorAnterior = null;
		try {
			queOcorAnterior = new NativeSql(jdbc);
			queOcorAnterior.appendSql("SELECT COUNT(1)");
			queOcorAnterior.appendSql(" FROM TCSOCC OCC");
			queOcorAnterior.appendSql(" WHERE OCC.DTOCOR > :DTOCOR AND OCC.NUMCONTRATO = :NUMCONTRATO");
			queOcorAnterior.appendSql("       AND EXISTS (SELECT 1 FROM TCSPFP PFP");
			queOcorAnterior.appendSql("                   WHERE OCC.NUMCONTRATO = PFP.NUMCONTRATO");
			queOcorAnterior.appendSql("                         AND OCC.CODPROD = PFP.CODPROD");
			queOcorAnterior.appendSql("                         AND OCC.DTOCOR = PFP.DTOCOR");
			queOcorAnterior.appendSql("                         AND OCC.CODOCOR = PFP.CODOCOR");
			queOcorAnterior.appendSql("                        )");
			queOcorAnterior.setNamedParameter("NUMCONTRATO", numContrato);
			queOcorAnterior.setNamedParameter("DTOCOR", dtOcor);

			ResultSet rs = queOcorAnterior.executeQuery();
			if (rs.next()) {
				if (rs.getInt(1) > 0) {
					throw new IllegalStateException("Não é possível incluir uma ocorrência com data anterior a outra ocorrência que possua pendencia.\nSerá necessário deletar as ocorrências e realizar a inclusão na ordem correta.");
				}
			}
		} finally {
			NativeSql.releaseResources(queOcorAnterior);
		}
	}

	/**
	 * A date interval whose two ends are both inclusive, as the day counts in
	 * calcularValorProRataItem use them.
	 */
	public static class Intervalo {
		private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		public Timestamp dtIni;
		public Timestamp dtFim;

		@Override
		public String toString() {
			StringBuffer toStr = new StringBuffer();
			toStr.append("DtIni: ").append(sdf.format(dtIni)).append("\n");
			toStr.append("DtFim: ").append(sdf.format(dtFim));

			return toStr.toString();
		}
	}

	/**
	 * Classification of a price span produced by getTipoPreco and used to choose between full,
	 * daily or no charge.
	 */
	enum TipoPeriodo {
		FECHADO, PARCIALMENTE_FECHADO, ABERTO, NAO_UTILIZADO;
	}

	/**
	 * incluidoNaObs keeps an occurrence from being written to the observation twice.
	 */
	private static class Ocorrencia {
		Timestamp dtIni;
		Timestamp dtFim;
		String situacao;
		boolean incluidoNaObs;
	}

	/**
	 * A link in the chain built by carregarPrecos. The price is valid from dtRef until the day
	 * before precoPosterior.dtRef.
	 */
	private static class Preco {
		Timestamp dtRef;
		BigDecimal valor;

		Preco precoAnterior;
		Preco precoPosterior;
	}

	/**
	 * Value and interval computed before an occurrence change, carried through the session.
	 */
	private static class PendenciaInfo {
		Intervalo intervalo = new Intervalo();
		BigDecimal valor = BigDecimal.ZERO;
	}

	/**
	 * Result of one product's calculation: the value and a readable list of the charged periods.
	 */
	public static class ItemProRata {
		public BigDecimal valor;
		public StringBuffer obs;

		public ItemProRata() {
			valor = BigDecimal.ZERO;
			obs = new StringBuffer();
		}
	}

	/**
	 * One invoice batch. The key fields decide which product rows share it, and itens collects
	 * them.
	 */
	public static class AgrupamentoFatura {
		private static SimpleDateFormat anoDf = new SimpleDateFormat("yyyy");

		public BigDecimal codEmp;
		public BigDecimal codParc;
		public BigDecimal codTipOper;
		public String serie;
		public String grupoFatur;
		public boolean isContratoOrgaoPublico;
		public String ano;
		public int diaPagamento;
		public String tipoPeriodo;
		public StringBuffer obs;

		public int criterioRat;
		public boolean diaUtil;
		public int prazo;

		private Collection<ItemFatura> itens;

		public AgrupamentoFatura(BigDecimal codEmp, BigDecimal codParc, BigDecimal codTipOper, String serie,
				String grupoFatur, boolean isContratoOrgaoPublico, Timestamp dtRef, int diaPagamento,
				String tipoPeriodo, int criterioRat, boolean diaUtil, int prazo) {
			this.codEmp = codEmp;
			this.codParc = codParc;
			this.codTipOper = codTipOper;
			this.serie = serie;
			this.grupoFatur = grupoFatur;
			this.isContratoOrgaoPublico = isContratoOrgaoPublico;
			// Only the year of the period start is kept, and it matters only for public-agency
			// contracts.
			this.ano = anoDf.format(dtRef);
			this.diaPagamento = diaPagamento;
			this.tipoPeriodo = tipoPeriodo;

			this.criterioRat = criterioRat;
			this.diaUtil = diaUtil;
			this.prazo = prazo;

			this.obs = new StringBuffer();
			this.itens = new ArrayList<FaturamentoProRataHelpper.ItemFatura>();
		}

		/**
		 * Joins the grouping fields with ":", so null values appear as "null". Public-agency
		 * contracts also add the year, so their periods from different years never share a batch.
		 */
		public String buildKeyAgrupamento() {
			StringBuffer key = new StringBuffer();
			key.append(codEmp).append(":");
			key.append(codParc).append(":");
			key.append(diaPagamento).append(":");

			key.append(criterioRat).append(":");
			key.append(diaUtil).append(":");
			key.append(prazo).append(":");

			key.append(tipoPeriodo).append(":");
			key.append(codTipOper).append(":");
			key.append(serie).append(":");
			key.append(grupoFatur).append(":");

			key.append(isContratoOrgaoPublico);
			if (isContratoOrgaoPublico) {
				key.append(":").append(ano);
			}

			return key.toString();
		}

		public void appendObs(String str) {
			obs.append(str);
		}

		public StringBuffer getObs() {
			return obs;
		}

		public void addItem(ItemFatura item) {
			itens.add(item);
		}

		public Collection<ItemFatura> getItens() {
			return itens;
		}

		/**
		 * Distinct contracts of the batch, as decided by the VO's equals and hashCode.
		 */
		public Collection<DynamicVO> getContratos() {
			Set<DynamicVO> setContratos = new HashSet<DynamicVO>();
			for (ItemFatura item : itens) {
				setContratos.add(item.contratoVO);
			}
			return setContratos;
		}
	}

	/**
	 * One contract product to invoice within a batch.
	 */
	public static class ItemFatura {
		public DynamicVO contratoVO;
		public BigDecimal numContrato;
		public BigDecimal codProd;

		public ItemFatura(DynamicVO contratoVO, BigDecimal numContrato, BigDecimal codProd) {
			this.contratoVO = contratoVO;
			this.numContrato = numContrato;
			this.codProd = codProd;
		}
	}

	/**
	 * Keeps one VO per pendency during a price simulation, so settlements made in memory persist
	 * across calls to incorporarPendenciasNoItem.
	 */
	private static class CachePendenciaModificada extends HashMap<String, DynamicVO> {
		private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		/**
		 * The key joins product, contract, kind, occurrence code and occurrence date.
		 */
		private String buildKey(DynamicVO pendenciaVO) {
			StringBuffer key = new StringBuffer();
			key.append(pendenciaVO.asBigDecimal("CODPROD"));
			key.append(pendenciaVO.asBigDecimal("NUMCONTRATO"));
			key.append(pendenciaVO.asString("PENDENCIA"));
			key.append(pendenciaVO.asBigDecimal("CODOCOR"));
			key.append(sdf.format(pendenciaVO.asTimestamp("DTOCOR")));

			return key.toString();
		}

		/**
		 * The first VO stored for a key wins. Later fresh VOs are discarded in favour of it.
		 */
		public DynamicVO getAndPutIfNotExists(DynamicVO pendenciaVO) {
			String key = buildKey(pendenciaVO);

			DynamicVO cachedVO = get(key);
			if (cachedVO == null) {
				put(key, pendenciaVO);
				return pendenciaVO;
			} else {
				return cachedVO;
			}
		}

	}
}
