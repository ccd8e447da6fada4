/*
 * Merges pending production-planning rows (entity PlanejamentoProducao, table TGFPPL) into one row
 * per origin note item, variation and map variation. agruparProgramacao checks a parameter flag,
 * locks a resource named after this class and opens a JDBC session, then runs three passes in
 * order: unplanned rows, leftover quantity of partly produced rows, and overdue rows with no
 * production. Each pass adds quantities into one shared map keyed by the four values and removes
 * or reduces the source rows; any failure puts the origin note and sequence on the config's black
 * list. After all passes, each group whose origin is not black-listed is created as a new row
 * dated with the config's movement date, which parseConfigFromVO derives from an XML setting
 * together with an optional filter.
 */
package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAO.CompiledCriteria;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class AgrupadorProgramacaoCarga {

	public static void agruparProgramacao(EntityFacade dwfFacade, AgrupadorPPLConfig config) throws Exception {

		// The feature flag must be on; otherwise nothing is locked or touched and the caller gets
		// an IllegalStateException.
		boolean habilitaAgrupamento = (Boolean) MGECoreParameter.getParameter("com.prod.habilita.agrupamento.ppl");
		if (!habilitaAgrupamento) {
			throw new IllegalStateException(
					"Agrupamento de Programação de carga não configurado. Entre em contato com seu consultor.");
		}

		Map<String, GrupoPlanejamento> grupos = new HashMap<String, GrupoPlanejamento>();

		JdbcWrapper jdbc = null;
		try {
			// Concurrent groupings contend on this single resource name, and the lock is taken
			// before the session opens and any row is read.
			TXLock.getSingleton().lockResource(AgrupadorProgramacaoCarga.class.getName());
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			// All three passes feed the same map, so a key found in several passes is summed: 10
			// unplanned plus a residue of 4 for the same item and variations ends as one group of
			// 14.
			agrupaOrigensIguais(grupos, config, jdbc, dwfFacade);

			agrupaResiduos(grupos, config, jdbc, dwfFacade);

			agrupaAtrasados(grupos, config, jdbc, dwfFacade);

			// Persisting waits until every pass has run, and the black list is checked by note and
			// sequence only, so a failure in any pass excludes every group of that origin item,
			// whatever its variations.
			for (GrupoPlanejamento grupo : grupos.values()) {
				if (!config.isOnBlackList(grupo.nuNotaOrigem, grupo.sequenciaOrigem)) {
					grupo.persist(dwfFacade, config);
				}
			}

		} finally {
			// Runs on success and on exception, so the session opened above is closed either way.
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Sums the quantity of unplanned rows (DTPLA null) per origin item and variations, adds each
	 * sum to its group and then deletes those rows.
	 */
	private static void agrupaOrigensIguais(Map<String, GrupoPlanejamento> grupos, AgrupadorPPLConfig config,
			JdbcWrapper jdbc, EntityFacade dwfFacade) throws Exception {

		NativeSql query = new NativeSql(jdbc);
		CompiledCriteria criteria = config.getFilterCriteria();

		query.appendSql(" SELECT ");
		query.appendSql("      TGFPPL.VARIACAO, ");
		query.appendSql("      TGFPPL.VARIACAOMAPA, ");
		query.appendSql("      TGFPPL.NUNOTAORIG, ");
		query.appendSql("      TGFPPL.SEQUENCIAORIG, ");
		query.appendSql("      SUM(TGFPPL.QTD) AS TOTAL ");

		query.appendSql(" FROM ");
		query.appendSql("      TGFPPL ");
		// The filter's FROM fragment is appended directly after TGFPPL, so it has to carry its own
		// join or comma syntax.
		if (criteria != null && criteria.getFrom() != null) {
			query.appendSql(criteria.getFrom());
		}

		query.appendSql(" WHERE ");
		query.appendSql("      TGFPPL.DTPLA IS NULL ");
		if (criteria != null && criteria.getWhere() != null) {
			query.appendSql(" AND ").appendSql(criteria.getWhere());
		}

		query.appendSql(" GROUP BY ");
		query.appendSql("      TGFPPL.NUNOTAORIG, ");
		query.appendSql("      TGFPPL.SEQUENCIAORIG, ");
		query.appendSql("      TGFPPL.VARIACAO, ");
		query.appendSql("      TGFPPL.VARIACAOMAPA ");

		if (criteria != null) {
			query.addParameter(criteria.getParams());
		}

		ResultSet rs = query.executeQuery();

		while (rs.next()) {
			BigDecimal nuNotaOrig = rs.getBigDecimal("NUNOTAORIG");
			BigDecimal seqOrig = rs.getBigDecimal("SEQUENCIAORIG");
			BigDecimal variacao = rs.getBigDecimal("VARIACAO");
			BigDecimal variacaoMapa = rs.getBigDecimal("VARIACAOMAPA");
			BigDecimal qtd = rs.getBigDecimal("TOTAL");

			try {
				GrupoPlanejamento.group(grupos, nuNotaOrig, seqOrig, variacao, variacaoMapa, qtd);

				// The delete repeats the key and DTPLA IS NULL but not the custom filter, so it
				// removes every unplanned row with these four values, including rows the filter
				// excluded from the sum.
				dwfFacade.removeByCriteria(new FinderWrapper("PlanejamentoProducao",
						"this.NUNOTAORIG = ? AND this.SEQUENCIAORIG = ? AND VARIACAO = ? AND VARIACAOMAPA = ? AND DTPLA IS NULL",
						new Object[] { nuNotaOrig, seqOrig, variacao, variacaoMapa }));

			} catch (Exception e) {
				// A failure in grouping or deleting black-lists the item and the loop goes on with
				// the next row; the quantity may already be in the map, but persisting skips it.
				config.addToBlackList(nuNotaOrig, seqOrig);
			}
		}
	}

	/**
	 * Finds planning rows with production records whose summed QTDPROD is below QTD and moves the
	 * shortfall into a group: QTD 100 with records of 30 and 40 gives a residue of 30, the group
	 * gains 30 and the old row drops to 70.
	 */
	private static void agrupaResiduos(Map<String, GrupoPlanejamento> grupos, AgrupadorPPLConfig config,
			JdbcWrapper jdbc, EntityFacade dwfFacade) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		CompiledCriteria criteria = config.getFilterCriteria();

		query.appendSql(" SELECT ");
		query.appendSql("      TGFPPL.NUNOTAORIG, ");
		query.appendSql("      TGFPPL.SEQUENCIAORIG, ");
		query.appendSql("      TGFPPL.VARIACAO, ");
		query.appendSql("      TGFPPL.VARIACAOMAPA, ");
		query.appendSql("      TGFPPL.NUPLAN, ");
		query.appendSql("      TGFPPL.QTD - SUM(ROM.QTDPROD) AS RESIDUO ");

		query.appendSql(" FROM ");
		query.appendSql("      TGFROM ROM ");
		query.appendSql("      INNER JOIN TGFPPL ON TGFPPL.NUPLAN = ROM.NUPLAN ");

		if (criteria != null && criteria.getFrom() != null) {
			query.appendSql(criteria.getFrom());
		}

		// Here the custom filter is the only condition, so it opens the WHERE clause instead of
		// joining with AND.
		if (criteria != null && criteria.getWhere() != null) {
			query.appendSql(" WHERE ").appendSql(criteria.getWhere());
		}

		query.appendSql(" GROUP BY ");
		query.appendSql("      TGFPPL.NUPLAN, TGFPPL.QTD, TGFPPL.NUNOTAORIG, TGFPPL.SEQUENCIAORIG, TGFPPL.VARIACAO, TGFPPL.VARIACAOMAPA ");

		// Only partly produced rows pass; rows produced to or above their quantity are left as
		// they are.
		query.appendSql(" HAVING ");
		query.appendSql("      SUM(ROM.QTDPROD) < TGFPPL.QTD ");

		if (criteria != null) {
			query.addParameter(criteria.getParams());
		}

		ResultSet rs = query.executeQuery();

		while (rs.next()) {
			BigDecimal nuNotaOrig = rs.getBigDecimal("NUNOTAORIG");
			BigDecimal seqOrig = rs.getBigDecimal("SEQUENCIAORIG");
			BigDecimal variacao = rs.getBigDecimal("VARIACAO");
			BigDecimal variacaoMapa = rs.getBigDecimal("VARIACAOMAPA");
			BigDecimal residuo = rs.getBigDecimal("RESIDUO");
			try {
				GrupoPlanejamento.group(grupos, nuNotaOrig, seqOrig, variacao, variacaoMapa, residuo);

				// The old row is found by its NUPLAN and its QTD lowered by the residue, so it
				// keeps only what was produced; the reduced value object is then passed to
				// PlanejamentoProducaoUtil.ajustaItensComposicaoPlanejamento.
				PersistentLocalEntity oldPPL = dwfFacade.findEntityByPrimaryKey("PlanejamentoProducao",
						new Object[] { rs.getBigDecimal("NUPLAN") });

				DynamicVO pplVo = (DynamicVO) oldPPL.getValueObject();
				pplVo.setProperty("QTD", pplVo.asBigDecimal("QTD").subtract(residuo));
				oldPPL.setValueObject((EntityVO) pplVo);

				PlanejamentoProducaoUtil.ajustaItensComposicaoPlanejamento(dwfFacade, pplVo);
			} catch (Exception e) {
				config.addToBlackList(nuNotaOrig, seqOrig);
			}
		}
	}

	/**
	 * Sums rows planned for a date before now that have no production record, adds each sum to its
	 * group and deletes those rows.
	 */
	private static void agrupaAtrasados(Map<String, GrupoPlanejamento> grupos, AgrupadorPPLConfig config,
			JdbcWrapper jdbc, EntityFacade dwfFacade) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		CompiledCriteria criteria = config.getFilterCriteria();

		// The same timestamp is used in the SELECT and in the delete below, so both apply the same
		// cutoff.
		Timestamp now = new Timestamp(TimeUtils.getToday());
		query.appendSql(" SELECT ");
		query.appendSql("      TGFPPL.NUNOTAORIG, ");
		query.appendSql("      TGFPPL.SEQUENCIAORIG, ");
		query.appendSql("      TGFPPL.VARIACAO, ");
		query.appendSql("      TGFPPL.VARIACAOMAPA, ");
		query.appendSql("      SUM(TGFPPL.QTD) AS TOTAL ");

		query.appendSql(" FROM ");
		query.appendSql("      TGFPPL ");
		if (criteria != null && criteria.getFrom() != null) {
			query.appendSql(criteria.getFrom());
		}

		query.appendSql(" WHERE ");
		query.appendSql("      TGFPPL.DTPLA IS NOT NULL AND ");
		query.appendSql("      TGFPPL.DTPLA < ? AND ");
		query.appendSql("      NOT EXISTS(SELECT 1 FROM TGFROM ROM WHERE ROM.NUPLAN = TGFPPL.NUPLAN) ");

		if (criteria != null && criteria.getWhere() != null) {
			query.appendSql(" AND ").appendSql(criteria.getWhere());
		}

		query.appendSql(" GROUP BY ");
		query.appendSql("      TGFPPL.NUNOTAORIG, TGFPPL.SEQUENCIAORIG, TGFPPL.VARIACAO, TGFPPL.VARIACAOMAPA ");

		// The cutoff is added before the filter's parameters because its placeholder comes before
		// the filter's WHERE text in the SQL.
		query.addParameter(now);
		if (criteria != null) {
			query.addParameter(criteria.getParams());
		}

		ResultSet rs = query.executeQuery();

		while (rs.next()) {

			BigDecimal nuNotaOrig = rs.getBigDecimal("NUNOTAORIG");
			BigDecimal seqOrig = rs.getBigDecimal("SEQUENCIAORIG");
			BigDecimal variacao = rs.getBigDecimal("VARIACAO");
			BigDecimal variacaoMapa = rs.getBigDecimal("VARIACAOMAPA");
			BigDecimal qtd = rs.getBigDecimal("TOTAL");

			try {
				GrupoPlanejamento.group(grupos, nuNotaOrig, seqOrig, variacao, variacaoMapa, qtd);

				// Rebuilds the SELECT's conditions for this one key, with parameters added in
				// placeholder order; the custom filter is not included.
				StringBuffer buf = new StringBuffer();
				Collection<Object> params = new ArrayList<Object>();

				buf.append(" this.NUNOTAORIG = ? ");
				params.add(nuNotaOrig);
				buf.append(" AND this.SEQUENCIAORIG = ? ");
				params.add(seqOrig);
				buf.append(" AND this.VARIACAO = ? ");
				params.add(variacao);
				buf.append(" AND this.VARIACAOMAPA = ? ");
				params.add(variacaoMapa);
				buf.append(" AND this.DTPLA IS NOT NULL ");
				buf.append(" AND this.DTPLA < ? ");
				params.add(now);
				buf.append(" AND NOT EXISTS(SELECT 1 FROM TGFROM ROM WHERE ROM.NUPLAN = this.NUPLAN) ");

				dwfFacade.removeByCriteria(
						new FinderWrapper("PlanejamentoProducao", buf.toString(), params.toArray()));

			} catch (Exception e) {
				config.addToBlackList(nuNotaOrig, seqOrig);
			}
		}
	}

	/**
	 * One accumulated target row: the four key values plus the running quantity, filled by group
	 * and written by persist.
	 */
	private static class GrupoPlanejamento {

		private BigDecimal nuNotaOrigem;
		private BigDecimal sequenciaOrigem;
		private BigDecimal variacao;
		private BigDecimal variacaoMapa;
		private BigDecimal qtd;

		public static void group(Map<String, GrupoPlanejamento> grupos, BigDecimal nuNotaOrig, BigDecimal seqOrig,
				BigDecimal variacao, BigDecimal variacaoMapa, BigDecimal qtd) {
			// Nulls print as "null", so the key is still formed; for note 1500, sequence 1 and
			// both variations 0 it is "1500_1_0_0".
			String key = String.format("%s_%s_%s_%s", nuNotaOrig, seqOrig, variacao, variacaoMapa);

			GrupoPlanejamento grupo = grupos.get(key);

			if (grupo == null) {
				grupo = new GrupoPlanejamento();
				grupo.nuNotaOrigem = nuNotaOrig;
				grupo.sequenciaOrigem = seqOrig;
				grupo.variacao = variacao;
				grupo.variacaoMapa = variacaoMapa;
				grupo.qtd = qtd;
				grupos.put(key, grupo);
			} else {
				// A repeated key only adds its quantity to the stored total; the other fields keep
				// the values from the first call.
				grupo.qtd = grupo.qtd.add(qtd);
			}
		}

		/**
		 * Reads the origin item note by note and sequence to copy product, origin local, control
		 * and company, then creates the new planning row with SEQPREV 0, DTMOV and DTREF both set
		 * to the config date, and PLANDEMAND "S".
		 */
		public void persist(EntityFacade dwfFacade, AgrupadorPPLConfig config) throws Exception {
			DynamicVO itemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ItemNota",
					new Object[] { this.nuNotaOrigem, this.sequenciaOrigem });

			DynamicVO pplVo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("PlanejamentoProducao");
			pplVo.setProperty("NUNOTAORIG", this.nuNotaOrigem);
			pplVo.setProperty("SEQUENCIAORIG", this.sequenciaOrigem);
			pplVo.setProperty("SEQPREV", BigDecimal.ZERO);
			pplVo.setProperty("VARIACAO", this.variacao);
			pplVo.setProperty("VARIACAOMAPA", this.variacaoMapa);
			pplVo.setProperty("QTD", this.qtd);
			pplVo.setProperty("DTMOV", config.dtMov);
			pplVo.setProperty("DTREF", config.dtMov);
			pplVo.setProperty("CODPROD", itemVO.getProperty("CODPROD"));
			pplVo.setProperty("CODLOCAL", itemVO.getProperty("CODLOCALORIG"));
			pplVo.setProperty("CONTROLE", itemVO.getProperty("CONTROLE"));
			pplVo.setProperty("CODEMP", itemVO.getProperty("CODEMP"));
			pplVo.setProperty("PLANDEMAND", "S");

			PersistentLocalEntity ppl = dwfFacade.createEntity("PlanejamentoProducao", (EntityVO) pplVo);
			// The value object is read back from the created entity, so the following call gets
			// the entity's own object, not the template built above.
			pplVo = (DynamicVO) ppl.getValueObject();

			PlanejamentoProducaoUtil.ajustaItensComposicaoPlanejamento(dwfFacade, pplVo);
		}

	}

	/**
	 * Carries the optional filter, the movement date and the black list shared by all passes of
	 * one run.
	 */
	public static class AgrupadorPPLConfig {

		private CompiledCriteria filterCriteria;
		private Timestamp dtMov;
		private BigDecimal notaOrigem;
		/**
		 * Entries are "note:sequence", such as "1500:1", without the variations, so one entry
		 * covers every group of that item.
		 */
		private Set<String> blackList = new HashSet<String>();

		private static final String DATA_EXECUCAO = "D";
		private static final String DATA_EXECUCAO_MAIS_N = "D+";
		private static final String INICIO_SEMANA = "S";

		public void addToBlackList(BigDecimal nunota, BigDecimal seqNota) {
			blackList.add(nunota + ":" + seqNota);
		}

		public boolean isOnBlackList(BigDecimal nunota, BigDecimal seqNota) {
			return blackList.contains(nunota + ":" + seqNota);
		}

		public int getBlackListSize() {
			return blackList.size();
		}

		/**
		 * Reads CONFIG as a char array and parses it as XML. With tipoData "D+" the date moves
		 * qtdDias days ahead (0 if absent); with "S" it goes to Monday of the current week
		 * (Calendar value 2, week bounds from the default locale) plus one week, usually the next
		 * Monday; any other value keeps today.
		 */
		public void parseConfigFromVO(DynamicVO configVO) throws Exception {

			char[] xmlChar = (char[]) configVO.getProperty("CONFIG");
			Element config = XMLUtils.buildDocumentFromString(new String(xmlChar)).getRootElement();

			String tipoData = null;
			if (config != null) {
				tipoData = XMLUtils.getAttributeAsString(config, "tipoData");
			}

			GregorianCalendar cal = new GregorianCalendar();
			if (DATA_EXECUCAO_MAIS_N.equals(tipoData)) {
				int qtdDias = XMLUtils.getAttributeAsBigDecimalOrZero(config, "qtdDias").intValue();
				cal.add(Calendar.DATE, qtdDias);
			} else if (INICIO_SEMANA.equals(tipoData)) {
				cal.set(Calendar.DAY_OF_WEEK, 2);
				cal.add(Calendar.WEEK_OF_YEAR, 1);
			}

			// A "personalFilter" child is compiled against the PlanejamentoProducao DAO with its
			// expression, its parameters and an empty alias map; without it filterCriteria keeps
			// its previous value, which starts as null.
			Element filtro = config.getChild("personalFilter");
			if (filtro != null) {
				EntityDAO entityDao = EntityFacadeFactory.getDWFFacade().getDAOInstance("PlanejamentoProducao");
				String expression = XMLUtils.getContentChildAsString(filtro, "expression");
				Collection<Object> params = ParameterUtils.processParameters(filtro.getChild("parameters"));
				Map<String, String> aliases = new HashMap<String, String>();
				this.filterCriteria = entityDao.buildCompiledCriteria(expression, aliases, params.toArray());
			}

			// dtMov is set last and passed through TimeUtils.clearTime, so if reading the filter
			// throws, the earlier date stays in place.
			this.dtMov = new Timestamp(TimeUtils.clearTime(cal.getTime().getTime()));
		}

		public CompiledCriteria getFilterCriteria() {
			return filterCriteria;
		}

		public void setFilterCriteria(CompiledCriteria filterCriteria) {
			this.filterCriteria = filterCriteria;
		}

		public Timestamp getDtMov() {
			return dtMov;
		}

		public void setDtMov(Timestamp dtMov) {
			this.dtMov = dtMov;
		}

		public BigDecimal getNotaOrigem() {
			return notaOrigem;
		}

		public void setNotaOrigem(BigDecimal notaOrigem) {
			this.notaOrigem = notaOrigem;
		}
	}
}
