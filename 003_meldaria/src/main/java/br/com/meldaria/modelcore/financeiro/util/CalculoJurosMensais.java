/*
 * Computes month-by-month interest and fine for one financial title (NUFIN) up to a payoff date,
 * building one "JuroMensal" value object per month in memory before anything is written.
 * calcularMensal either resumes from the latest stored month, found by the queMaxRefJUM.sql query,
 * or starts at the due date. It reads that month's rates from buscarCotacao, updates the running
 * totals held in instance fields, and queues a snapshot through memorizaJurosMultaMensais.
 * incluirJurosMultasMensais later persists the queue and prunes partial-month rows. setVlr must be
 * called first, because the principal is never read from the title; dividir splits already stored
 * rows between two titles.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.DynamicEntityNames;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CalculoJurosMensais implements DynamicEntityNames {

	private EntityFacade dwfEntityFacade;

	private ParametrosJurosMensais params;

	/**
	 * Total fine for the title. It is set only by the first overdue month or loaded from a stored
	 * record; the monthly loop never adds to it.
	 */
	private double valorMulta;

	/**
	 * Running interest total across all months so far. Compound mode also uses it as part of each
	 * month's base.
	 */
	private double valorJuro;

	/**
	 * Interest for the current month, derived from COTACAO.
	 */
	private double valorJuroMes;

	/**
	 * Second interest component for the current month, derived from INDICE2 and applied on the
	 * principal plus valorJuroMes.
	 */
	private double valorJurosMes2;

	/**
	 * Principal the rates are applied to. It must be set through setVlr before calcularMensal
	 * runs.
	 */
	private double valor;

	/**
	 * Queue of computed monthly records. Nothing shown ever clears it, so records from earlier
	 * calls stay and are persisted again by incluirJurosMultasMensais; dividir reads its last
	 * element.
	 */
	private Collection<DynamicVO> jurosMensaisCalculados;

	public CalculoJurosMensais(ParametrosJurosMensais params) {
		this.params = params;
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		this.jurosMensaisCalculados = new ArrayList();
	}

	public void setVlr(double valor) {
		this.valor = valor;
	}

	public double getVlrJuro() {
		return this.valorJuro;
	}

	public double getVlrMulta() {
		return this.valorMulta;
	}

	public ParametrosJurosMensais getParametros() {
		return this.params;
	}

	/**
	 * Deletes the title's monthly rows dated after dtBaixa, keeping any row whose month has an
	 * accounting integration (ORIGEM 'J') joined to a posting whose DTMOV equals that row's
	 * REFERENCIA. Months already posted therefore survive.
	 */
	public void eliminarNaoCtbz(BigDecimal nuFin, Timestamp dtBaixa) throws Exception {
		StringBuffer jurosMensaisCriteria = new StringBuffer();
		jurosMensaisCriteria.append("this.NUFIN = ?");
		jurosMensaisCriteria.append(" AND this.REFERENCIA > ?");
		jurosMensaisCriteria.append(" AND NOT EXISTS (");
		jurosMensaisCriteria.append("\t\tSELECT DISTINCT 1 FROM TCBINT I, TCBLAN LAN");
		jurosMensaisCriteria.append("\t\tWHERE I.ORIGEM = 'J'");
		jurosMensaisCriteria.append("\t\tAND I.NUNICO = this.NUFIN");
		jurosMensaisCriteria.append("\t\tAND I.CODEMP = LAN.CODEMP");
		jurosMensaisCriteria.append("\t\tAND I.REFERENCIA = LAN.REFERENCIA");
		jurosMensaisCriteria.append("\t\tAND I.NUMLOTE = LAN.NUMLOTE");
		jurosMensaisCriteria.append("\t\tAND I.NUMLANC = LAN.NUMLANC");
		jurosMensaisCriteria.append("\t\tAND I.TIPLANC = LAN.TIPLANC");
		jurosMensaisCriteria.append("\t\tAND LAN.DTMOV = this.REFERENCIA )");

		FinderWrapper jurosMensaisFinder = new FinderWrapper("JuroMensal", jurosMensaisCriteria.toString(),
				new Object[] { nuFin, dtBaixa });
		this.dwfEntityFacade.removeByCriteria(jurosMensaisFinder);
	}

	/**
	 * Rejects a payoff date earlier than the latest stored monthly reference for the title. The
	 * session is closed in finally even when the exception is thrown.
	 */
	public void checarDataPosterior(BigDecimal nuFin, Timestamp dtBaixa) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.loadSql(this.getClass(), "queMaxRefJUM.sql");
			sql.setNamedParameter("NUFIN", nuFin);

			ResultSet rset = sql.executeQuery();

			if (rset.next()) {
				Timestamp dtRef = rset.getTimestamp(1);
				if ((dtRef != null) && (dtRef.after(dtBaixa))) {
					throw new MGEModelException("Existe calc.de Juro/Multa Mensal para o t\u00edtutlo " + nuFin
							+ "ap\u00f3s esta data: "
							+ TimeUtils.formataDDMMYYYY(dtRef));
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}


	public void calcularMensal(DynamicVO finVO, Timestamp dataBaixa) throws Exception {
		calcularMensal(finVO, dataBaixa, true);
	}

	/**
	 * Leaves valorJuro and valorMulta holding the totals as of dataBaixa, and queues one record
	 * per month processed. ehReceita picks the receivable or the payable set of fine percentage
	 * and interest type.
	 */
	public void calcularMensal(DynamicVO finVO, Timestamp dataBaixa, boolean ehReceita) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();

			double percMulta = 0.0D;
			ParametrosJurosMensais.TipoJuro tipoJuro = null;

			if (ehReceita) {
				percMulta = this.params.getPercMulta();
				tipoJuro = this.params.getTipoJuro();
			} else {
				percMulta = this.params.getPercMultaDesp();
				tipoJuro = this.params.getTipoJuroDesp();
			}

			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.loadSql(this.getClass(), "queMaxRefJUM.sql");
			sql.setNamedParameter("NUFIN", finVO.asBigDecimal("NUFIN"));

			// The query yields the title's latest stored reference. referencia stays null when
			// there is no row or the value is null.
			ResultSet rset = sql.executeQuery();

			Timestamp referencia = null;

			if (rset.next()) {
				referencia = rset.getTimestamp(1);
			}

			Timestamp ultimoDiaMes = null;

			if (finVO.asTimestamp("DTVENC") != null) {
				ultimoDiaMes = new Timestamp(TimeUtils.getMonthEnd(finVO.asTimestamp("DTVENC").getTime()));
			}

			// Resume from stored history when a reference exists and reaches at least the due
			// month's end, or when there is no due date.
			if ((referencia != null)
					&& ((ultimoDiaMes == null) || (TimeUtils.compareOnlyDates(referencia, ultimoDiaMes) >= 0))) {
				// A reference that is not a month end marks a partial month, so it is moved back
				// to the previous month end and that month is recomputed. For example, 15 Mar goes
				// to 1 Mar and then back one day (field 5 is Calendar.DATE) to 28 Feb.
				if (TimeUtils.compareOnlyDates(referencia, new Timestamp(TimeUtils.getMonthEnd(referencia.getTime()))) != 0) {
					referencia = new Timestamp(
							TimeUtils.add(TimeUtils.getMonthStart(referencia.getTime()), -1, 5));
				}
				// Loads the stored record for that month, keyed by NUFIN, the date with time
				// cleared, and ONE. Its cumulative VLRJURO and VLRMULTA seed the running totals.
				DynamicVO juroMensalVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("JuroMensal",
						new Object[] { finVO.asBigDecimal("NUFIN"),
								new Timestamp(TimeUtils.clearTime(referencia.getTime())), BigDecimal.ONE });
				this.valorJuro = juroMensalVO.asDouble("VLRJURO");
				this.valorMulta = juroMensalVO.asDouble("VLRMULTA");
			} else {
				this.valorJuro = 0.0D;
				this.valorMulta = 0.0D;
				// No history: interest starts only if the due date is before the payoff date.
				// Otherwise referencia becomes dataBaixa and the loop below does not run.
				if (TimeUtils.compareOnlyDates(finVO.asTimestamp("DTVENC"), dataBaixa) < 0) {
					// The first month ends at the due month's end, or at the payoff date if that
					// comes earlier.
					referencia = ultimoDiaMes.after(dataBaixa) ? dataBaixa : ultimoDiaMes;

					DynamicVO cotacaoVO = buscarCotacao(finVO.asBigDecimal("CODMOEDA"), referencia);
					double cotacao = cotacaoVO.asDouble("COTACAO");
					double indice2 = cotacaoVO.asDouble("INDICE2");

					int diasAtraso = TimeUtils.getDifference(referencia, finVO.asTimestamp("DTVENC"));

					// Rates are monthly, so a short first month is prorated over 30 days. For
					// example, COTACAO 3.0 with 10 days late gives 3/30*10 = 1.0.
					if (diasAtraso < 30) {
						cotacao /= 30.0D;
						cotacao *= diasAtraso;
						indice2 /= 30.0D;
						indice2 *= diasAtraso;
					}

					// Worked example: valor 1000 and prorated cotacao 1.0 give juro 10.00. indice2
					// 0.5 gives (1000+10)*0.5/100 = 5.05, so valorJuro is 15.05. percMulta 2 gives
					// a fine of 20.00.
					this.valorJuroMes = BigDecimalUtil.getRoundedDouble(this.valor * cotacao / 100.0D,
							2);
					this.valorJurosMes2 = BigDecimalUtil
							.getRoundedDouble((this.valor + this.valorJuroMes) * indice2 / 100.0D, 2);
					this.valorJuro = BigDecimalUtil.addDouble(this.valorJuroMes, this.valorJurosMes2);
					this.valorMulta = BigDecimalUtil
							.getRoundedDouble(this.valor * percMulta / 100.0D, 2);

					// The first month is the only record whose month fine equals the whole fine.
					memorizaJurosMultaMensais(finVO, referencia, cotacao, indice2, this.valorMulta);
				} else {
					referencia = dataBaixa;
				}
			}

			// Each pass adds one month until the payoff date is reached.
			while (TimeUtils.compareOnlyDates(referencia, dataBaixa) < 0) {
				// referencia is a month end here, so adding one day (field 5) lands in the next
				// month, whose end is taken. For example, 31 Jan becomes 1 Feb and then 28 Feb.
				referencia = new Timestamp(TimeUtils.getMonthEnd(TimeUtils.add(referencia.getTime(), 1, 5)));

				int diasAtraso;

				// The last month is clipped to the payoff date and prorated by its day of month,
				// capped at 30. A payoff on 12 May gives 12 days.
				if (TimeUtils.compareOnlyDates(referencia, dataBaixa) > 0) {
					referencia = dataBaixa;

					Calendar cal = new GregorianCalendar();
					cal.setTime(referencia);

					int diaMes = cal.get(Calendar.DAY_OF_MONTH);
					diasAtraso = diaMes < 30 ? diaMes : 30;
				} else {
					// Every full month counts as 30 days, whatever its real length.
					diasAtraso = 30;
				}

				DynamicVO cotacaoVO = buscarCotacao(finVO.asBigDecimal("CODMOEDA"), referencia);
				double cotacao = cotacaoVO.asDouble("COTACAO");
				double indice2 = cotacaoVO.asDouble("INDICE2");

				if (diasAtraso < 30) {
					cotacao /= 30.0D;
					cotacao *= diasAtraso;
					indice2 /= 30.0D;
					indice2 *= diasAtraso;
				}

				// Simple interest always uses the principal as the base. Any other type compounds
				// on the principal plus the interest and fine accumulated so far.
				if (ParametrosJurosMensais.TipoJuro.SIMPLES == tipoJuro) {
					this.valorJuroMes = BigDecimalUtil.getRoundedDouble(this.valor * cotacao / 100.0D,
							2);
					this.valorJurosMes2 = BigDecimalUtil
							.getRoundedDouble((this.valor + this.valorJuroMes) * indice2 / 100.0D, 2);
				} else {
					this.valorJuroMes = BigDecimalUtil.getRoundedDouble(
							(this.valor + this.valorJuro + this.valorMulta) * cotacao / 100.0D, 2);
					this.valorJurosMes2 = BigDecimalUtil.getRoundedDouble(
							(this.valor + this.valorJuro + this.valorMulta + this.valorJuroMes) * indice2 / 100.0D, 2);
				}

				this.valorJuro = BigDecimalUtil.addDouble(this.valorJuro, this.valorJuroMes);
				this.valorJuro = BigDecimalUtil.addDouble(this.valorJuro, this.valorJurosMes2);

				// Loop months record a month fine of zero, because the fine is charged once.
				memorizaJurosMultaMensais(finVO, referencia, cotacao, indice2, 0.0D);
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Snapshots the current field values, so the caller must update valorJuro, valorJuroMes,
	 * valorJurosMes2 and valorMulta first. VLRJURO stores the cumulative total and VLRJUROMES the
	 * month's share; the prorated rates go into INDICE and COTACAO.
	 */
	private void memorizaJurosMultaMensais(DynamicVO finVO, Timestamp referencia, double cotacao,
			double indice2, double vlrMultaMes) throws Exception {
		DynamicVO juroMensalVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("JuroMensal");
		juroMensalVO.setProperty("NUFIN", finVO.asBigDecimal("NUFIN"));
		juroMensalVO.setProperty("CODMOEDA", finVO.asBigDecimal("CODMOEDA"));
		juroMensalVO.setProperty("REFERENCIA", referencia);
		juroMensalVO.setProperty("VLRJURO", BigDecimal.valueOf(this.valorJuro));
		juroMensalVO.setProperty("VLRJUROMES", BigDecimal.valueOf(this.valorJuroMes));
		juroMensalVO.setProperty("VLRJUROMES2", BigDecimal.valueOf(this.valorJurosMes2));
		juroMensalVO.setProperty("VLRMULTA", BigDecimal.valueOf(this.valorMulta));
		juroMensalVO.setProperty("VLRMULTAMES", BigDecimal.valueOf(vlrMultaMes));
		juroMensalVO.setProperty("INDICE", BigDecimal.valueOf(indice2));
		juroMensalVO.setProperty("COTACAO", BigDecimalUtil.getRounded(cotacao, 10));

		this.jurosMensaisCalculados.add(juroMensalVO);
	}

	/**
	 * Writes each queued record. When a SINAL 1 row already exists for the same title and
	 * reference, it fails only if the values changed and that month has an accounting integration.
	 * Otherwise it writes the stored value object back, so the existing row keeps its old values;
	 * new months are created.
	 */
	public void incluirJurosMultasMensais() throws Exception {
		Set<BigDecimal> financeiros = new HashSet();

		for (DynamicVO novoJuroMensalVO : this.jurosMensaisCalculados) {
			financeiros.add(novoJuroMensalVO.asBigDecimal("NUFIN"));
			novoJuroMensalVO.setProperty("FIMMES", ehFimDoMes(novoJuroMensalVO.asTimestamp("REFERENCIA")));
			novoJuroMensalVO.setProperty("SINAL", BigDecimal.ONE);
			Collection<PersistentLocalEntity> jurosAnteriores = buscaJurosAnteriores(novoJuroMensalVO);
			if (!jurosAnteriores.isEmpty()) {
				PersistentLocalEntity juroMensalEntity = (PersistentLocalEntity) jurosAnteriores.iterator().next();
				DynamicVO juroMensalAnteriorVO = (DynamicVO) juroMensalEntity.getValueObject();
				if ((houveVariacaoDeValorEntre(juroMensalAnteriorVO, novoJuroMensalVO)) &&
						(ehJuroContabilizado(juroMensalAnteriorVO))) {
					StringBuilder msg = new StringBuilder(128);
					msg.append("N\u00famero \u00danico: ").append(juroMensalAnteriorVO.asBigDecimal("NUFIN"))
							.append(System.getProperty("line.separator"));
					msg.append("Refer\u00eancia: ")
							.append(TimeUtils.formataDDMMYYYY(novoJuroMensalVO.asTimestamp("REFERENCIA")))
							.append(System.getProperty("line.separator"));
					msg.append("J\u00e1 contabilizou Juro/Multa Mensal e houve varia\u00e7\u00e3o de valor.");

					throw new Exception(msg.toString());
				}

				juroMensalEntity.setValueObject(juroMensalAnteriorVO);
			} else {
				this.dwfEntityFacade.createEntity("JuroMensal", novoJuroMensalVO);
			}
		}

		// Runs after every record is written, once per distinct title collected in the set.
		eliminarParciais(financeiros);
	}

	/**
	 * Finds SINAL 1 rows for the same title and reference; the caller uses only the first one.
	 */
	private Collection<PersistentLocalEntity> buscaJurosAnteriores(DynamicVO novoJuroMensalVO) throws Exception {
		String where = "this.NUFIN = ? AND this.REFERENCIA = ? AND this.SINAL = ?";
		Object[] params = { novoJuroMensalVO.asBigDecimal("NUFIN"), novoJuroMensalVO.asTimestamp("REFERENCIA"),

		BigDecimal.ONE };

		FinderWrapper finder = new FinderWrapper("JuroMensal", where, params);
		Collection<PersistentLocalEntity> jurosAnteriores = this.dwfEntityFacade.findByDynamicFinder(finder);
		return jurosAnteriores;
	}

	/**
	 * Returns "S" when the date is the last day of its month, for example 31 Mar, and "N"
	 * otherwise, for example 12 May.
	 */
	private Object ehFimDoMes(Timestamp referencia) {
		Timestamp finalMesReferencia = new Timestamp(TimeUtils.getMonthEnd(referencia.getTime()));
		return TimeUtils.compareOnlyDates(referencia, finalMesReferencia) == 0 ? "S" : "N";
	}

	private void eliminarParciais(Collection<BigDecimal> financeiros) throws Exception {
		for (BigDecimal numeroUnico : financeiros) {
			eliminarParciais(numeroUnico);
		}
	}

	private void eliminarParciais(BigDecimal nuFin) throws Exception {
		// Rows are ordered by REFERENCIA ascending, so the last one iterated is the latest partial
		// month. With zero or one partial row nothing is removed.
		FinderWrapper finder = new FinderWrapper("JuroMensal", "this.NUFIN = ? AND this.FIMMES = 'N'", nuFin);
		finder.setOrderBy("this.REFERENCIA");
		Collection<PersistentLocalEntity> result = this.dwfEntityFacade.findByDynamicFinder(finder);
		if (result.size() > 1) {
			// Removes every partial entry except the most recent one
			Iterator<PersistentLocalEntity> iterator = result.iterator();
			while (iterator.hasNext()) {
				PersistentLocalEntity persistentLocalEntity = iterator.next();
				if (!iterator.hasNext())
					break;
				this.dwfEntityFacade.removeEntity("JuroMensal",
						(EntityPrimaryKey) persistentLocalEntity.getPrimaryKey());
			}
		}
	}

	/**
	 * Compares eight fields in order and returns true at the first difference. A null previous
	 * value counts as no change for that field.
	 */
	private boolean houveVariacaoDeValorEntre(DynamicVO juroMensalAnterior, DynamicVO novoJuroMensal) {
		String[] camposValor = { "VLRJURO", "VLRJUROMES", "VLRJUROMES2", "VLRMULTA", "VLRMULTAMES", "INDICE", "COTACAO",
				"CODMOEDA" };
		for (int i = 0; i < camposValor.length; i++) {
			BigDecimal valorAnterior = juroMensalAnterior.asBigDecimal(camposValor[i]);
			BigDecimal novoValor = novoJuroMensal.asBigDecimal(camposValor[i]);

			if ((valorAnterior != null) &&
					(valorAnterior.compareTo(novoValor) != 0)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Counts the month as posted when an integration row with ORIGEM 'J' has NUMLANC equal to the
	 * title's NUFIN and the same reference.
	 */
	private boolean ehJuroContabilizado(DynamicVO juroMensalAnteriorVO) throws Exception {
		String where = "this.NUMLANC = ? AND this.REFERENCIA = ? AND this.ORIGEM = 'J'";
		Object[] params = { juroMensalAnteriorVO.asBigDecimal("NUFIN"), juroMensalAnteriorVO.asTimestamp("REFERENCIA") };

		FinderWrapper finder = new FinderWrapper("IntegracaoContabFin", where, params);
		Collection<DynamicVO> result = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
		return !result.isEmpty();
	}

	/**
	 * Splits the original title's rows so the original keeps vlrJuroNovo of the total interest
	 * vlrJuro plus the fine vlrMulta; the destination gets the remainder. The destination title
	 * must have no rows yet.
	 */
	public void dividir(BigDecimal nuFinOrig, BigDecimal nuFinDest, double vlrJuro, double vlrJuroNovo, double vlrMulta)
			throws Exception {
		FinderWrapper juroMensalFinder = new FinderWrapper("JuroMensal", "this.NUFIN = ?", nuFinOrig);
		juroMensalFinder.setOrderBy("REFERENCIA");
		Collection<PersistentLocalEntity> jurosOrig = this.dwfEntityFacade.findByDynamicFinder(juroMensalFinder);

		if (jurosOrig.isEmpty()) {
			return;
		}

		// The same finder is reused with only its argument swapped to the destination title.
		juroMensalFinder.setFinderArguments(new Object[] { nuFinDest });
		Collection<PersistentLocalEntity> jurosDest = this.dwfEntityFacade.findByDynamicFinder(juroMensalFinder);

		if (!jurosDest.isEmpty()) {
			throw new MGEModelException("Juros/Multas mensais de Destino cont\u00e9m dados.");
		}

		double totJuroOrig = 0.0D;
		double totJuroDest = 0.0D;

		Iterator ite = jurosOrig.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity juroMensalOrigEntity = (PersistentLocalEntity) ite.next();
			DynamicVO juroMensalOrigVO = (DynamicVO) juroMensalOrigEntity.getValueObject();

			// Partial-month rows are deleted unless they are the last one, and are not copied to
			// the destination.
			if (("N".equals(juroMensalOrigVO.asString("FIMMES"))) && (ite.hasNext())) {
				this.dwfEntityFacade.removeEntity("JuroMensal", (Object[]) juroMensalOrigVO.getPrimaryKey());
				continue;
			}

			// When records are queued, the posting lines for the last queued month are split as
			// well. They are looked up by that record's title and month start, and this repeats
			// for each original row processed.
			if ((this.jurosMensaisCalculados != null) && (!this.jurosMensaisCalculados.isEmpty())) {
				DynamicVO memJuroMensalVO = (DynamicVO) this.jurosMensaisCalculados
						.toArray()[this.jurosMensaisCalculados.size() - 1];

				FinderWrapper integracaoFinder = new FinderWrapper("IntegracaoContabFin",
						"this.ORIGEM = 'J' AND this.NUNICO = ? AND this.REFERENCIA = onlyDate(?)",
						new Object[] { memJuroMensalVO.asBigDecimal("NUFIN"),
								new Timestamp(TimeUtils.getMonthStart(memJuroMensalVO.asTimestamp("REFERENCIA").getTime())) });

				Collection<PersistentLocalEntity> integracoes = this.dwfEntityFacade.findByDynamicFinder(integracaoFinder);
				for (PersistentLocalEntity integracaoEntity : integracoes) {
					DynamicVO integracaoVO = (DynamicVO) integracaoEntity.getValueObject();

					DynamicVO integracaoDestVO = integracaoVO.buildClone();
					integracaoDestVO.setProperty("NUFIN", nuFinDest);

					// Postings are split by the interest ratio. With vlrJuro 100, vlrJuroNovo 60
					// and VLRLANC 50, the original keeps 30.00 and the clone gets 50 - 30 = 20.00,
					// so the sum is preserved.
					integracaoVO.setProperty("VLRLANC", BigDecimalUtil.getRounded(
							vlrJuroNovo / vlrJuro * integracaoVO.asDouble("VLRLANC"), 2));
					integracaoDestVO.setProperty("VLRLANC",
							integracaoDestVO.asBigDecimalOrZero("VLRLANC").subtract(integracaoVO.asBigDecimalOrZero("VLRLANC")));

					integracaoEntity.setValueObject(integracaoVO);
					this.dwfEntityFacade.createEntity("IntegracaoContabFin", integracaoDestVO);
				}
			}

			DynamicVO juroMensalDestVO = juroMensalOrigVO.buildClone();
			juroMensalDestVO.setProperty("NUFIN", nuFinDest);

			// A month with a positive month fine gives vlrMulta to the original and the excess to
			// the destination. VLRMULTA is then set to vlrMulta on the original and to
			// vlrMultaDest, possibly 0, on the destination.
			double vlrMultaDest = 0.0D;
			if (juroMensalDestVO.asDouble("VLRMULTAMES") > 0.0D) {
				vlrMultaDest = juroMensalDestVO.asDouble("VLRMULTAMES") - vlrMulta;
				juroMensalDestVO.setProperty("VLRMULTAMES", BigDecimalUtil.valueOf(vlrMultaDest));
				juroMensalOrigVO.setProperty("VLRMULTAMES", BigDecimalUtil.valueOf(vlrMulta));
			}
			juroMensalDestVO.setProperty("VLRMULTA", BigDecimalUtil.valueOf(vlrMultaDest));
			juroMensalOrigVO.setProperty("VLRMULTA", BigDecimalUtil.valueOf(vlrMulta));

			// The original's month interest is scaled by vlrJuroNovo/vlrJuro, and the destination
			// gets the rounded difference, so each pair still sums to the old value.
			juroMensalOrigVO.setProperty("VLRJUROMES", BigDecimalUtil
					.getRounded(vlrJuroNovo / vlrJuro * juroMensalOrigVO.asDouble("VLRJUROMES"), 2));
			juroMensalDestVO.setProperty("VLRJUROMES",
					juroMensalDestVO.asBigDecimalOrZero("VLRJUROMES").subtract(juroMensalOrigVO.asBigDecimalOrZero("VLRJUROMES")));

			juroMensalOrigVO.setProperty("VLRJUROMES2", BigDecimalUtil
					.getRounded(vlrJuroNovo / vlrJuro * juroMensalOrigVO.asDouble("VLRJUROMES2"), 2));
			juroMensalDestVO.setProperty("VLRJUROMES2",
					juroMensalDestVO.asBigDecimalOrZero("VLRJUROMES2").subtract(juroMensalOrigVO.asBigDecimalOrZero("VLRJUROMES2")));

			// Cumulative VLRJURO is rebuilt for both titles from the split month values.
			totJuroOrig += juroMensalOrigVO.asDouble("VLRJUROMES") + juroMensalOrigVO.asDouble("VLRJUROMES2");
			juroMensalOrigVO.setProperty("VLRJURO", BigDecimalUtil.valueOf(totJuroOrig));

			totJuroDest += juroMensalDestVO.asDouble("VLRJUROMES") + juroMensalDestVO.asDouble("VLRJUROMES2");
			juroMensalDestVO.setProperty("VLRJURO", BigDecimalUtil.valueOf(totJuroDest));

			juroMensalOrigEntity.setValueObject(juroMensalOrigVO);

			// On the last row, rounding residue goes into VLRJUROMES so the totals match exactly.
			// For example, totJuroOrig 59.99 against vlrJuroNovo 60 adds 0.01 to the original and
			// re-saves it.
			if (!ite.hasNext()) {
				double diferenca = vlrJuroNovo - totJuroOrig;
				if (diferenca != 0.0D) {
					juroMensalOrigVO.setProperty("VLRJUROMES", BigDecimalUtil
							.valueOf(juroMensalOrigVO.asDouble("VLRJUROMES") + diferenca));
					juroMensalOrigVO.setProperty("VLRJURO", BigDecimalUtil.valueOf(vlrJuroNovo));
					juroMensalOrigEntity.setValueObject(juroMensalOrigVO);
				}

				diferenca = vlrJuro - vlrJuroNovo - totJuroDest;
				if (diferenca != 0.0D) {
					juroMensalDestVO.setProperty("VLRJUROMES", BigDecimalUtil
							.valueOf(juroMensalDestVO.asDouble("VLRJUROMES") + diferenca));
					juroMensalDestVO.setProperty("VLRJURO",
							BigDecimalUtil.valueOf(vlrJuro - vlrJuroNovo));
				}
			}

			// The destination row is created only after any last-row adjustment has been applied
			// to its clone.
			this.dwfEntityFacade.createEntity("JuroMensal", juroMensalDestVO);
		}
	}

	/**
	 * First tries the exact quotation for the currency and date by primary key. On any exception
	 * it falls back to the latest quotation dated on or before dtMov, and it throws
	 * MGEModelException if none exists.
	 */
	public static DynamicVO buscarCotacao(BigDecimal codMoeda, Timestamp dtMov) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO cotacaoVO = null;
		try {
			cotacaoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CotacaoMoeda",
					new Object[] { codMoeda, dtMov });
		} catch (Exception e) {
			FinderWrapper finder = new FinderWrapper(
					"CotacaoMoeda",
					"this.CODMOEDA = ? AND this.DTMOV = (SELECT MAX(COT.DTMOV) FROM TSICOT COT WHERE COT.CODMOEDA = this.CODMOEDA AND COT.DTMOV <= ?)");
			finder.setFinderArguments(new Object[] { codMoeda, dtMov });

			Collection<DynamicVO> result = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			if (result.isEmpty()) {
				throw new MGEModelException("Valores para a moeda " + codMoeda + " de " + TimeUtils.formataDDMMYYYY(dtMov)
						+ " n\u00e3o foram informados.");
			}

			cotacaoVO = (DynamicVO) result.iterator().next();
		}

		return cotacaoVO;
	}
}
