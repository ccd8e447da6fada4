/*
 * Reads a purchase-planning record's XML CONFIG into a PlanejamentoCompraKIAConfig holding the
 * period type, period counts, flags, an optional custom stock query and the "current" expression
 * and parameters of each named filter section. load fills the scalar fields first, then builds the
 * list of look-back periods and then the filter maps. getCriteria compiles a stored filter
 * expression against the entity tied to its key, and getWhere writes that criteria's parameters
 * into its where clause as literals. PeriodoGiro holds one period's start and end and counts its
 * Monday-to-Friday days.
 */
package br.com.meldaria.modelcore.comercial.planejamentocompra;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.ParameterUtils;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public class PlanejamentoCompraKIAConfigUtil {

	public PlanejamentoCompraKIAConfigUtil() throws Exception {

	}

	public static class PlanejamentoCompraKIAConfig {

		public static final String DIARIO = "D";
		public static final String SEMANAL = "S";
		public static final String MENSAL = "M";

		public static final String FILTRO_PED_CPA_PENDENTE = "filtroCompraPendente";
		public static final String FILTRO_PED_VDA_PENDENTE = "filtroVendaPendente";
		public static final String FILTRO_QTD_ESTOQUE = "filtroQtdEstoque";
		public static final String FILTRO_SEM_GIRO = "filtroSemGiro";
		public static final String FILTRO_COM_GIRO = "filtroComGiro";
		
		private EntityFacade dwfFacade;

		public BigDecimal nuPca;
		public String tipoPeriodo;
		public int qtdPeriodosGiroMedio;
		public int qtdPeriodosGiroMedioRecente;
		/**
		 * Read from the XML only when tipoPeriodo is "D"; for other period types it stays 0.
		 */
		public int qtdDiasPeriodo;
		public String incluirSemEstoque;
		public Boolean incluirSemGiro;
		public BigDecimal percentualAcrescimoSugestao;
		public List<PeriodoGiro> periodosGiroMedio;
		public Map<String, String> filtrosExpressao;
		public Map<String, Map<String, Object>> filtrosParametros;
		public BigDecimal viaTransporte;
		public String consultaPersonalizadaQtdEstoque;

		private PlanejamentoCompraKIAConfig() {

		}

		public static PlanejamentoCompraKIAConfig load(final EntityFacade dwfFacade, final BigDecimal nuPca) throws Exception {
			final DynamicVO planejamentoCompraVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("PlanejamentoCompra", new Object[] { nuPca });
			// The CONFIG clob is parsed as XML; every setting below is an attribute or child of
			// its root element.
			final Element configPlanejamentoElem = XMLUtils.buildDocumentFromString(new String(planejamentoCompraVO.asClob("CONFIG"))).getRootElement();
			final PlanejamentoCompraKIAConfig planejamentoCompraKIAConfig = new PlanejamentoCompraKIAConfig();
			planejamentoCompraKIAConfig.dwfFacade = dwfFacade;
			planejamentoCompraKIAConfig.nuPca = nuPca;
			planejamentoCompraKIAConfig.tipoPeriodo = XMLUtils.getRequiredAttributeAsString(configPlanejamentoElem, "tipoPeriodo");
			if (PlanejamentoCompraKIAConfig.DIARIO.equals(planejamentoCompraKIAConfig.tipoPeriodo)) {
				planejamentoCompraKIAConfig.qtdDiasPeriodo = XMLUtils.getRequiredAttributeAsBigDecimal(configPlanejamentoElem, "qtdDias").intValue();
			}
			planejamentoCompraKIAConfig.qtdPeriodosGiroMedio = XMLUtils.getRequiredAttributeAsBigDecimal(configPlanejamentoElem, "qtdPeriodo").intValue();
			planejamentoCompraKIAConfig.qtdPeriodosGiroMedioRecente = XMLUtils.getRequiredAttributeAsBigDecimal(configPlanejamentoElem, "qtdPeriodoRecente").intValue();
			// True only when ckcSemGiro is exactly "S"; any other value gives false.
			planejamentoCompraKIAConfig.incluirSemGiro = "S".equals(XMLUtils.getAttributeAsString(configPlanejamentoElem, "ckcSemGiro"));
			planejamentoCompraKIAConfig.viaTransporte = XMLUtils.getRequiredAttributeAsBigDecimal(configPlanejamentoElem, "viaTransporte");
			planejamentoCompraKIAConfig.percentualAcrescimoSugestao = XMLUtils.getAttributeAsBigDecimalOrZero(configPlanejamentoElem, "percAcrescimoSugestao");
			// The custom stock query is kept only when its checkbox attribute is "S"; otherwise
			// the field stays null.
			if ("S".equals(XMLUtils.getAttributeAsString(configPlanejamentoElem, "ckcUsaConsultaPersonalizadaQtdEstoque"))) {
				planejamentoCompraKIAConfig.consultaPersonalizadaQtdEstoque = XMLUtils.getContentChildAsString(configPlanejamentoElem, "consultaPersonalizadaQtdEstoque");
			}
			// Must run after the period fields above are set, since it reads tipoPeriodo,
			// qtdPeriodosGiroMedio and qtdDiasPeriodo.
			planejamentoCompraKIAConfig.buildPeriodosGiroMedio();
			planejamentoCompraKIAConfig.buildFiltrosInfo(configPlanejamentoElem);
			return planejamentoCompraKIAConfig;

		}

		/**
		 * Replaces both maps, so only the five known filter keys can ever appear in them.
		 */
		private void buildFiltrosInfo(Element element) throws Exception {

			this.filtrosExpressao = new HashMap<>();
			this.filtrosParametros = new HashMap<>();

			buildFiltroInfo(element, PlanejamentoCompraKIAConfig.FILTRO_COM_GIRO);
			buildFiltroInfo(element, PlanejamentoCompraKIAConfig.FILTRO_SEM_GIRO);
			buildFiltroInfo(element, PlanejamentoCompraKIAConfig.FILTRO_PED_CPA_PENDENTE);
			buildFiltroInfo(element, PlanejamentoCompraKIAConfig.FILTRO_PED_VDA_PENDENTE);
			buildFiltroInfo(element, PlanejamentoCompraKIAConfig.FILTRO_QTD_ESTOQUE);
		}

		private void buildFiltroInfo(final Element element, final String nomeFiltro) throws Exception {

			final Element filtroElement = element.getChild(nomeFiltro);
			if (filtroElement == null) {
				return;
			}

			// When several "filter" children are marked current, put overwrites, so the last one
			// wins; a filter with no parameters child keeps its expression but gets no parameter
			// entry.
			for (final Element filtroElem : (List<Element>) filtroElement.getChildren("filter")) {

				if (filtroElem != null) {

					if (XMLUtils.getAttributeAsBoolean(filtroElem, "current")) {

						final Element parametersElem = filtroElem.getChild("parameters");
						if (parametersElem != null) {
							this.filtrosParametros.put(nomeFiltro, ParameterUtils.getParametersMap(parametersElem));
						}
						this.filtrosExpressao.put(nomeFiltro, XMLUtils.getContentChildAsString(filtroElem, "expression"));
					}
				}
			}

		}

		/**
		 * Moves cal back one day to get the inclusive end, then back by quantidade units and
		 * forward one day to get the start, leaving cal at that start. Example: cal on day 20 with
		 * DAY_OF_MONTH and 7 gives end day 19 and start day 13, a 7-day window, and the next call
		 * then ends on day 12, so successive windows neither overlap nor leave gaps.
		 */
		private Timestamp[] calcularPeriodoAnterior(final int tipoPeriodo, final GregorianCalendar cal, final int quantidade) {

			final Timestamp[] p = new Timestamp[2];

			cal.add(Calendar.DATE, -1);

			p[1] = new Timestamp(cal.getTime().getTime());

			cal.add(tipoPeriodo, quantidade * -1);
			cal.add(Calendar.DATE, 1);

			p[0] = new Timestamp(cal.getTime().getTime());

			return p;

		}

		/**
		 * Starts from the current date with its time cleared and walks backwards, so period 1 ends
		 * yesterday and each later id is older. Any tipoPeriodo other than "M" or "S" is treated
		 * as daily with qtdDiasPeriodo days; a count of 0 or less gives an empty list.
		 */
		private void buildPeriodosGiroMedio() throws Exception {

			this.periodosGiroMedio = new ArrayList<>();
			final GregorianCalendar cal = new GregorianCalendar();
			TimeUtils.clearTime(cal);

			for (int i = 1; i <= this.qtdPeriodosGiroMedio; i++) {

				Timestamp[] p = new Timestamp[2];

				if (PlanejamentoCompraKIAConfig.MENSAL.equals(this.tipoPeriodo)) {

					p = calcularPeriodoAnterior(Calendar.MONTH, cal, 1);

				} else if (PlanejamentoCompraKIAConfig.SEMANAL.equals(this.tipoPeriodo)) {

					p = calcularPeriodoAnterior(Calendar.WEEK_OF_YEAR, cal, 1);
				} else {
					p = calcularPeriodoAnterior(Calendar.DAY_OF_MONTH, cal, this.qtdDiasPeriodo);
				}

				this.periodosGiroMedio.add(new PeriodoGiro(i, p));
			}

		}

		/**
		 * Returns null when the key has no current filter. Otherwise the key picks the entity and
		 * aliases; for example FILTRO_PED_CPA_PENDENTE compiles against ItemNota with CAB and VTP
		 * aliases.
		 */
		public EntityDAO.CompiledCriteria getCriteria(final String chave) throws Exception {

			final String filtroExpressao = this.filtrosExpressao.get(chave);
			if (filtroExpressao == null) {
				return null;
			}
			String entityName = null;
			final Map<String, String> aliases = new HashMap<>();

			if (PlanejamentoCompraKIAConfig.FILTRO_COM_GIRO.equals(chave)) {

				entityName = "ConsolidacaoGiro";
				aliases.put("Produto", "PRO");

			} else if (PlanejamentoCompraKIAConfig.FILTRO_SEM_GIRO.equals(chave)) {

				entityName = "Produto";
				aliases.put("Produto", "PRO");

			} else if (PlanejamentoCompraKIAConfig.FILTRO_PED_CPA_PENDENTE.equals(chave)) {

				entityName = "ItemNota";
				aliases.put("CabecalhoNota", "CAB");
				aliases.put("ViaTransporte", "VTP");

			} else if (PlanejamentoCompraKIAConfig.FILTRO_PED_VDA_PENDENTE.equals(chave)) {

				entityName = "ItemNota";
				aliases.put("CabecalhoNota", "CAB");
				aliases.put("TipoOperacao", "TPO");

			} else if (PlanejamentoCompraKIAConfig.FILTRO_QTD_ESTOQUE.equals(chave)) {

				entityName = "Estoque";

			}

			// entityName is set here whenever an expression exists, because filtrosExpressao only
			// ever holds the five keys handled above.
			final EntityDAO entityDao = DataDictionaryUtils.getDao(entityName, this.dwfFacade);
			return entityDao.buildCompiledCriteria(filtroExpressao, aliases, getFiltroParametros(chave));

		}

		/**
		 * Returns the filter's parameter values in the map's iteration order, or an empty array
		 * when the filter has none.
		 */
		private Object[] getFiltroParametros(final String chave) throws Exception {

			final Collection<Object> result = new ArrayList<>();

			final Map<String, Object> parametros = this.filtrosParametros.get(chave);

			if (parametros != null) {
				for (final Object valorParametro : parametros.values()) {
					result.add(valorParametro);
				}
			}

			return result.toArray();
		}

		// Replaces each "?" of the criteria with its parameter value written as a SQL literal
		public String getWhere(final EntityDAO.CompiledCriteria criteria) throws Exception {

			// Mirrors getCriteria, which returns null for a filter with no current expression.
			if (criteria == null) {
				return null;
			}

			final StringBuffer buf = new StringBuffer();
			final Collection<Object> params = criteria.getParams();
			if (params == null || params.isEmpty()) {
				buf.append(criteria.getWhere());
			} else {
				final Object[] p = params.toArray();
				int i = 0;
				// Each "?" takes the next parameter in order, so the where clause must not contain
				// more placeholders than there are parameters.
				final Matcher m = Pattern.compile("\\?").matcher(criteria.getWhere());
				while (m.find()) {
					final Object value = p[i++];
					String strValue;
					// A null value becomes the empty literal ''.
					if (value == null) {
						strValue = "''";
					} else if (value.getClass() == java.math.BigDecimal.class) {
						strValue = String.valueOf(((BigDecimal) value).doubleValue());
					} else if (value.getClass() == java.sql.Timestamp.class) {
						strValue = new StringBuilder("'").append(TimeUtils.formataDDMMYYYY(value)).append("'").toString();
					} else {
						// Single quotes are doubled, so the value d'agua becomes 'd''agua'.
						strValue = new StringBuilder("'").append(value.toString().replace("'", "''")).append("'").toString();
					}
					// quoteReplacement keeps any "$" or "\" in the value from being read as a
					// group reference by appendReplacement.
					m.appendReplacement(buf, Matcher.quoteReplacement(strValue));
				}
				m.appendTail(buf);
			}

			return buf.toString();
		}

	}

	/**
	 * Holds one look-back period: its position id, its inclusive start and end in data[0] and
	 * data[1], and its count of weekdays.
	 */
	public static class PeriodoGiro {

		public Integer id;
		public Timestamp[] data;
		public java.math.BigDecimal diasUteis;

		public PeriodoGiro(final Integer id, final Timestamp[] data) {
			this.id = id;
			this.data = data;

			// Adding one makes both ends inclusive, so a window from day 13 to day 19 covers 7
			// days.
			final int diasCorridos = TimeUtils.getDifference(data[0], data[1]) + 1;
			int diasUteisInt = 0;
			final GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(data[0]);
			for (int i = 0; i < diasCorridos; i++) {
				final int weekDay = cal.get(Calendar.DAY_OF_WEEK);
				// Counts only Monday to Friday, since DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY
				// (7); holidays are not considered, so any 7-day window gives 5.
				if (weekDay > Calendar.SUNDAY && weekDay < Calendar.SATURDAY) {
					diasUteisInt++;
				}
				cal.add(Calendar.DATE, 1);
			}

			this.diasUteis = new BigDecimal(diasUteisInt);
		}
	}

}
