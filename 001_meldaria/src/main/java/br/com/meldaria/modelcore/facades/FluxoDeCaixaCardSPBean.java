/*
 * Builds the JSON for a cash-flow chart card that covers today plus the next fifteen days, and
 * writes it into the service response. getData reads the user's optional bank and company filter
 * from a JSON config. It runs one query for today's opening balance and one for per-date totals,
 * then walks the grouped rows while keeping a running expected balance. Each row becomes a
 * DataProvider inside a Chart, which also holds three Serie definitions and the date range. Gson
 * serializes the Chart by field name, so those field names become the JSON keys. listaDeCodigos
 * turns the configured filter values into a numeric IN list.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.evo.smartcard.SmartCardsHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;

public class FluxoDeCaixaCardSPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = -7091946028339368335L;
	/**
	 * Number of days added to today to get both the end of the query window and the end of the
	 * displayed range.
	 */
	private static final int DAYS_INTERVAL = 15;

	public void getData(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		try {
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			// The two-digit-year pattern formats the SQL date parameters, and the four-digit one
			// formats dataIni and dataFim shown with the chart.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
			SimpleDateFormat dateFormatOnClick = new SimpleDateFormat("dd/MM/yyyy");
			Date currentDate = new Date();
			Calendar calendar = Calendar.getInstance();
			// calendar now holds today plus DAYS_INTERVAL and feeds both DATA_FIM and dataFim.
			calendar.add(Calendar.DATE, DAYS_INTERVAL);

			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			// A missing or empty config leaves configuracoes null, which skips the bank and
			// company IN filters in both queries.
			String config = ConfigUtils.getConfigAsString(codUsu, "br.com.meldaria.evo.cards.fluxoDeCaixa");
			SmartCardsHelper.Config configuracoes = null;
			if (config != null && !"".equals(config)) {
				configuracoes = new Gson().fromJson(config, SmartCardsHelper.Config.class);
			}

			NativeSql querySaldoInicial = new NativeSql(jdbc);
			// The loaded statement becomes a subquery summed into a single SALDO value. Every
			// filter must be appended before the closing " ) TEMP " so that it lands inside the
			// subquery.
			querySaldoInicial.appendSql(" SELECT ");
			querySaldoInicial.appendSql(" nullValue(SUM(TEMP.VALOR),0) AS SALDO ");
			querySaldoInicial.appendSql(" FROM ( ");
			querySaldoInicial.loadSql(getClass(), "FluxoDeCaixaCardSPBean_queSaldoDoDia.sql");
			// The helper returns the query to keep using, so the result is reassigned. Its filter
			// on alias CTA comes before the config filters.
			querySaldoInicial = SmartCardsHelper.filtroCentralCertificacaoBanco(codUsu, querySaldoInicial, "CTA");
			if (configuracoes != null) {
				if (configuracoes.getBanco() != null) {
					// The codes are written straight into the SQL text, each one normalized by
					// listaDeCodigos.
					querySaldoInicial.appendSql("    AND nullValue(CTA.CODCTABCOINT,0) IN (" + listaDeCodigos(configuracoes.getBanco()) + ")");
				}
				if (configuracoes.getEmpresa() != null) {
					querySaldoInicial.appendSql("    AND nullValue(CTA.CODEMP,0) IN ( " + listaDeCodigos(configuracoes.getEmpresa()) + ")");
				}
			}
			querySaldoInicial.appendSql(" ) TEMP ");
			querySaldoInicial.setNamedParameter("DATA", dateFormat.format(currentDate));
			ResultSet resultadoSaldo = querySaldoInicial.executeQuery();
			// Stays 0 when no row comes back; nullValue also turns an empty SUM into 0.
			double saldoDia = 0;
			if (resultadoSaldo.next()) {
				saldoDia = resultadoSaldo.getDouble(1);
			}

			NativeSql queryPrincipal = new NativeSql(jdbc);
			// Here the config filters follow the loaded statement directly, then the certification
			// filter on alias FIN is added, and GROUP BY and ORDER BY come last. Any new condition
			// must be appended before the GROUP BY.
			queryPrincipal.loadSql(getClass(), "FluxoDeCaixaCardSPBean_quePrincipal.sql");
			queryPrincipal.setNamedParameter("DATA_INI", dateFormat.format(currentDate));
			queryPrincipal.setNamedParameter("DATA_FIM", dateFormat.format(calendar.getTime()));
			if (configuracoes != null) {
				if (configuracoes.getBanco() != null) {
					queryPrincipal.appendSql("    AND nullValue(CTA.CODCTABCOINT,0) IN (" + listaDeCodigos(configuracoes.getBanco()) + ")");
				}
				if (configuracoes.getEmpresa() != null) {
					queryPrincipal.appendSql("    AND FIN.CODEMP IN (" + listaDeCodigos(configuracoes.getEmpresa()) + ")");
				}
			}
			queryPrincipal = SmartCardsHelper.filtroCentralCertificacao(codUsu, queryPrincipal, "FIN");
			// Rows are grouped by an effective date: the due date while unpaid, the payment date
			// when payment fell on a different day, and otherwise the due date. ORDER BY 1 sorts
			// by that date, so the running balance builds up in date order.
			queryPrincipal.appendSql(
					" GROUP BY (CASE WHEN FIN.DHBAIXA IS NULL THEN FIN.DTVENC WHEN FIN.DHBAIXA IS NOT NULL AND FIN.DTVENC<>FIN.DHBAIXA THEN FIN.DHBAIXA ELSE FIN.DTVENC END) ");
			queryPrincipal.appendSql(" ORDER BY 1 ");
			ResultSet resultadoPrincipal = queryPrincipal.executeQuery();

			// Running balance: it starts at today's balance and adds column 8 of each row.
			// Example: with saldoDia 1000 and column 8 values 200 then -500, saldoEsperado becomes
			// 1200 and then 700.
			double saldoEsperado = saldoDia;
			Chart chart = new Chart();
			while (resultadoPrincipal.next()) {
				DataProvider dataProvider = new DataProvider();
				// Column 1 is the grouping date, stored as epoch milliseconds to match the
				// "datetime" x-axis metadata.
				dataProvider.setDatetime(resultadoPrincipal.getTimestamp(1).getTime());
				dataProvider.setRecebido(resultadoPrincipal.getDouble(2));
				dataProvider.setaReceber(resultadoPrincipal.getDouble(3));
				dataProvider.setPago(resultadoPrincipal.getDouble(4));
				dataProvider.setaPagar(resultadoPrincipal.getDouble(5));
				dataProvider.setRecebimento(resultadoPrincipal.getDouble(6));
				dataProvider.setPagamento(resultadoPrincipal.getDouble(7));
				saldoEsperado = saldoEsperado + resultadoPrincipal.getDouble(8);
				dataProvider.setSaldoEsperado(saldoEsperado);

				chart.addDataProvider(dataProvider);
			}

			List<Serie> series = new ArrayList<Serie>();
			// The third argument of each Serie names a DataProvider field, which is the JSON key
			// holding that series' values. The spline for the running balance is created with
			// visible set to false.
			Serie serieRecebimentos = new Serie(TipoDeSerie.COLUMN.getName(), "Recebimentos", "recebimento", "#13aa45", true);
			series.add(serieRecebimentos);
			Serie seriePagamentos = new Serie(TipoDeSerie.COLUMN.getName(), "Pagamentos", "pagamento", "#f5454e", true);
			series.add(seriePagamentos);
			Serie serieSaldoEsperado = new Serie(TipoDeSerie.SPLINE.getName(), "Saldo esperado", "saldoEsperado", "#ffc500", false);
			series.add(serieSaldoEsperado);
			chart.addMetadata("xAxis", "datetime");
			chart.addMetadata("series", series);
			chart.setDataIni(dateFormatOnClick.format(currentDate));
			chart.setDataFim(dateFormatOnClick.format(calendar.getTime()));
			chart.setContaAtiva("N");
			// The serialized Chart goes as CDATA into a "json" element of the response body.
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", new Gson().toJson(chart));
		} catch (Exception e) {
			// Any failure, including a non-numeric filter code, is rethrown through
			// MGEModelException.throwMe. The finally block still closes the JDBC wrapper and the
			// session.
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Turns a comma-separated value into a list of numbers: each token is trimmed, blanks are
	 * skipped, and each code is parsed as a BigDecimal and written back in plain form. Example: "
	 * 1, 02,,3 " gives "1,2,3". A token that is not a number throws NumberFormatException. Input
	 * with no non-blank tokens returns an empty string.
	 */
	private static String listaDeCodigos(Object valor) {
		StringBuilder codigos = new StringBuilder();
		for (String token : String.valueOf(valor).split(",")) {
			String codigo = token.trim();
			if (codigo.isEmpty()) {
				continue;
			}
			if (codigos.length() > 0) {
				codigos.append(",");
			}
			codigos.append(new BigDecimal(codigo).toPlainString());
		}
		return codigos.toString();
	}

	/**
	 * One chart point per grouped date. Gson writes these field names as the JSON keys that Serie
	 * field values refer to.
	 */
	class DataProvider {
		private Long datetime;
		private Double saldoEsperado;
		private Double recebimento;
		private Double pagamento;
		private Double recebido;
		private Double aReceber;
		private Double pago;
		private Double aPagar;

		public Double getSaldoEsperado() {
			return saldoEsperado;
		}

		public void setSaldoEsperado(Double saldoEsperado) {
			this.saldoEsperado = saldoEsperado;
		}

		public Double getRecebimento() {
			return recebimento;
		}

		public void setRecebimento(Double recebimento) {
			this.recebimento = recebimento;
		}

		public Double getPagamento() {
			return pagamento;
		}

		public void setPagamento(Double pagamento) {
			this.pagamento = pagamento;
		}

		public Double getRecebido() {
			return recebido;
		}

		public void setRecebido(Double recebido) {
			this.recebido = recebido;
		}

		public Double getaReceber() {
			return aReceber;
		}

		public void setaReceber(Double aReceber) {
			this.aReceber = aReceber;
		}

		public Double getPago() {
			return pago;
		}

		public void setPago(Double pago) {
			this.pago = pago;
		}

		public Double getaPagar() {
			return aPagar;
		}

		public void setaPagar(Double aPagar) {
			this.aPagar = aPagar;
		}

		public Long getDatetime() {
			return datetime;
		}

		public void setDatetime(Long datetime) {
			this.datetime = datetime;
		}
	}

	/**
	 * One plotted series: the chart type string, the label, the DataProvider field it reads, a hex
	 * color and its starting visibility.
	 */
	class Serie {
		private String type;
		private String name;
		private String field;
		private String color;
		private boolean visible;

		public Serie(String type, String name, String field, String color, boolean visible) {
			this.type = type;
			this.name = name;
			this.field = field;
			this.color = color;
			this.visible = visible;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getColor() {
			return color;
		}

		public void setColor(String color) {
			this.color = color;
		}

		public String getField() {
			return field;
		}

		public void setField(String field) {
			this.field = field;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isVisible() {
			return visible;
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}
	}

	/**
	 * Root object handed to Gson, which reads fields rather than getters. The JSON keys are
	 * therefore dataProvider, metaData, dataIni, dataFim and contaAtiva, with metaData holding
	 * "xAxis" and "series".
	 */
	class Chart {
		private List<DataProvider> dataProvider;
		private Map<Object, Object> metaData = new HashMap<>();
		private String dataIni;
		private String dataFim;
		private String contaAtiva;

		Chart() {
			dataProvider = new ArrayList<FluxoDeCaixaCardSPBean.DataProvider>();
		}

		public List<DataProvider> getDataProvider() {
			return dataProvider;
		}

		public void addDataProvider(DataProvider dataProvider) {
			this.dataProvider.add(dataProvider);
		}

		public Map<Object, Object> getMetadata() {
			return metaData;
		}

		public void addMetadata(Object key, Object value) {
			this.metaData.put(key, value);
		}

		public String getDataIni() {
			return dataIni;
		}

		public void setDataIni(String dataIni) {
			this.dataIni = dataIni;
		}

		public String getDataFim() {
			return dataFim;
		}

		public void setDataFim(String dataFim) {
			this.dataFim = dataFim;
		}

		public String getContaAtiva() {
			return contaAtiva;
		}

		public void setContaAtiva(String contaAtiva) {
			this.contaAtiva = contaAtiva;
		}
	}

	/**
	 * getName returns the lowercase type string used by Serie. The enum's own name() would give
	 * the uppercase constant instead.
	 */
	enum TipoDeSerie {
		COLUMN("column"), SPLINE("spline");

		private String name;

		TipoDeSerie(String name) {
			this.name = name;
		}

		public String getName() {
			return this.name;
		}
	}
}
