package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.helper.pesquisa.PesquisaHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.ejb.SessionBean;

public class ConsultaSerasaSPBean implements SessionBean {
	private static final Map<String, Integer> COLUMNS_FIELDS_TGFINGR = new HashMap<>();
	private static final Map<String, Integer> COLUMNS_COLSPAN;
	private static final List<String> LIST_COLUMN_GROUP;
	private static final Map<String, Integer> INDICE_TO_VALUE;

	/**
	 * Holds the ordered list of report layouts plus summary values. This method fills data and
	 * limiteCredito.
	 */
	public class DataResult {
		public List<Layout> data = new ArrayList<Layout>();
		public Map<String, String> info = new HashMap<String, String>();
		public PesquisaHelper.ResultSearch cartao;
		public BigDecimal nuConsulta;
		public BigDecimal limiteCredito;
		public BigDecimal limiteCreditoAtual;
		public String dataConsulta;
		public String dataExpiraCons;
		public BigDecimal qtdDiasExpira;
	}

	/**
	 * Returns the value of the named field for the row being grouped.
	 */
	public interface ValueGetter {
		public String getValue(String field);
	}

	/**
	 * Builds the heading text under which a grid row is grouped.
	 */
	public interface LineGroupBuilder {
		public String getLineGroup(ValueGetter getter);
	}

	public static class FieldCustom {
		public String label;

		public FieldCustom(String label) {
			this.label = label;
		}
	}

	public class GridFooterField {
		public String label;
		/**
		 * transient keeps the reducer and the format flag out of default serialization, so only
		 * label is carried with the footer.
		 */
		public transient GridFooterReducer resolver;
		public transient boolean formatNumber;

		public GridFooterField(String label, GridFooterReducer resolver, boolean formatNumber) {
			this.label = label;
			this.resolver = resolver;
			this.formatNumber = formatNumber;
		}
	}

	public class ValueFooterReducer implements GridFooterReducer {
		BigDecimal sum = BigDecimal.ZERO;
		boolean formatNumber = false;

		@Override
		public void reduce(String fieldName, GridFooterField field, ResultSet rset) throws SQLException {
			this.formatNumber = field.formatNumber;
			// This replaces the value instead of adding to it, so the footer shows the value of
			// the last row read. It matches a total only when every row carries the same figure.
			this.sum = rset.getBigDecimal(fieldName);

		}

		@Override
		public String getValue() {
			if (formatNumber) {
				return formatField(sum, 2, "N", 2, true);
			}
			return sum.toString();
		}
	}

	public class SumFooterReducer implements GridFooterReducer {
		BigDecimal sum = BigDecimal.ZERO;
		boolean formatNumber = false;

		@Override
		public void reduce(String fieldName, GridFooterField field, ResultSet rset) throws SQLException {
			this.formatNumber = field.formatNumber;
			// Unlike ValueFooterReducer, this accumulates across rows, and null cells go through
			// getValueOrZero before the add. Example: rows of 100.00 and 50.00 give 150.00.
			this.sum = this.sum.add(BigDecimalUtil.getValueOrZero(rset.getBigDecimal(fieldName)),
					BigDecimalUtil.MATH_CTX);

		}

		@Override
		public String getValue() {
			if (formatNumber) {
				return formatField(sum, 2, "N", 2, true);
			}
			return sum.toString();
		}
	}

	public class GridFooter {
		private Map<String, GridFooterField> fields = new HashMap<String, GridFooterField>();
		private Map<String, String> values = new HashMap<String, String>();
	}

	/**
	 * Several layouts shown under one title, for example a form followed by a grid.
	 */
	public class MultiLayout extends Layout {
		public ArrayList<Layout> blocks;

		public MultiLayout() {
			type = "MULTI";
			blocks = new ArrayList<Layout>();
		}
	}

	/**
	 * columns holds one list per header row, so headers can have several levels. Each row is a
	 * list of cell strings in column order.
	 */
	public class Grid extends Layout {
		public ArrayList<ArrayList<Column>> columns;
		public ArrayList<ArrayList<String>> rows;
		public GridFooter footer;

		public Grid() {
			type = "GRID";
			columns = new ArrayList<ArrayList<Column>>();
			rows = new ArrayList<ArrayList<String>>();
		}
	}

	public class Column {
		public String label;
		public String nome;
		/**
		 * This defaults to 0 when never set. Only the grouped headers of the history grids set it
		 * explicitly.
		 */
		public int colspan;
		public int sqlType;
		/**
		 * These fields are transient, so they stay out of default serialization along with the
		 * rest of the server-side metadata.
		 */
		public transient String userType;
		public transient boolean isOption;
		public transient String table;
		public boolean visible = true;
		public String align;

		public Column() {
		}

		public Column(String nome) {
			this.nome = nome;
		}

		public Column(String nome, String label) {
			this.label = label;
			this.nome = nome;
		}
	}

	/**
	 * Appends one layout per report section to dataResult.data, in display order, for the given
	 * consultation. Most sections add an "empty" layout when their query returns nothing.
	 */
	private void montaRetornoRelato(BigDecimal nuConsulta, EntityFacade dwfEntityFacade, JdbcWrapper jdbc,
			DataResult dataResult) throws Exception, SQLException {
		// TSERRLT
		NativeSql queTSERRLT = new NativeSql(jdbc);
		queTSERRLT.loadSql(this.getClass(), "queTSERRLT.sql");
		queTSERRLT.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERRLT.setReuseStatements(true);
		ResultSet rsTSERRLT = queTSERRLT.executeQuery();

		// All sections depend on the TSERRLT row for this consultation. Without it, no layout is
		// added to dataResult.
		if (rsTSERRLT.next()) {
			// BEGIN - Limite de credito

			String campos[] = new String[] { "LIMCREDDHCALCULO", "LIMCREDOBS" };
			Custom limiteCredito = new Custom("Limite de crédito", "layoutrelato", campos, "Relato", rsTSERRLT);

			limiteCredito.addCustomField("LIMCREDVALOR", rsTSERRLT, "VALOR", 2);
			limiteCredito.addCustomField("LIMCREDOBS", rsTSERRLT, "OBSERVACAO", 0);

			String txtMetodologia;
			// CUSTOM
			if (!BigDecimalUtil.isEmpty(rsTSERRLT.getBigDecimal("LIMCREDVALOR"))) {
				txtMetodologia = "O LIMITE DE CREDITO SUGERIDO LEVOU EM CONSIDERACAO O MOTIVO: ";
			} else {
				txtMetodologia = "";
			}
			limiteCredito.addCustomField("PREOBS", new FieldCustom("Metodologia"), txtMetodologia);

			// The raw column value is stored whether or not it is empty.
			dataResult.limiteCredito = rsTSERRLT.getBigDecimal("LIMCREDVALOR");
			dataResult.data.add(limiteCredito);

			// END - Limite de credito

			// BEGIN - Faturamento presumido
			Custom faturamentoPresumido = new Custom("Faturamento presumido", "layoutrelato", campos, "Relato",
					rsTSERRLT);
			faturamentoPresumido.addCustomField("VLFATP", rsTSERRLT, "VALOR", 2);
			faturamentoPresumido.addCustomField("FATPRESFRASENCALC", rsTSERRLT, "OBSERVACAO", 0);

			String txtInterpretacao;
			// CUSTOM
			if (!BigDecimalUtil.isEmpty(rsTSERRLT.getBigDecimal("VLFATP"))) {
				txtInterpretacao = "O FATURAMENTO PRESUMIDO DEFINIDO LEVOU EM CONSIDERACAO O MOTIVO:";
			} else if (StringUtils.getEmptyAsNull(rsTSERRLT.getString("FATPRESFRASENCALC")) == null) {
				txtInterpretacao = "NÃO FOI POSSÍVEL O CALCULO.";
			} else {
				txtInterpretacao = "";
			}
			faturamentoPresumido.addCustomField("PREOBS", new FieldCustom("Interpretação"), txtInterpretacao);

			dataResult.data.add(faturamentoPresumido);
			// END - Faturamento presumido

			// BEGIN - Alertas em negocios de pessoas juridicas
			Custom alertaNegociosPj = new Custom("Alerta em negócios pessoa jurídica", "alertaneg",
					new String[] { "FRASEALERTA" }, "Relato", rsTSERRLT);
			// The block is kept only when the alert field produced values. Otherwise an "empty"
			// layout takes its place.
			if (!alertaNegociosPj.values.isEmpty()) {
				dataResult.data.add(alertaNegociosPj);
			} else {
				dataResult.data.add(new Custom("Alerta em negócios pessoa jurídica", "empty"));
			}
			// END - Alertas em negocios de pessoas juridicas

			// BEGIN - ALERTA IDENTIDADE DE PJ 
			if (rsTSERRLT.getString("IDPJFRASE") != null) {
				dataResult.data.add(new Custom("Alerta de identidade PJ", "alertaident", new String[] { "IDPJFRASE" }, "Relato", rsTSERRLT));
			} else {
				dataResult.data.add(new Custom("Alerta de identidade PJ", "empty"));
			}
			// END - ALERTA IDENTIDADE DE PJ
			
			// BEGIN - CollectionRecoveryScore
			if (rsTSERRLT.getString("IRCCLASSE") != null && rsTSERRLT.getString("IRCINTERPRETACAO") != null) {
				campos = new String[] { "IRCCLASSE", "IRCINTERPRETACAO" };
				dataResult.data.add(
						new Custom("Indicador de recuperação de crédito", "collectionscore", campos, "Relato", rsTSERRLT));
			} else {
				dataResult.data.add(new Custom("Indicador de recuperação de crédito", "empty"));
			}
			// END - CollectionRecoveryScore

			// BEGIN - Indice de relacionamento com o mercado
			if (rsTSERRLT.getString("IRMVALOR") != null && rsTSERRLT.getString("IRMFRASE") != null) {

				campos = new String[] { "IRMFRASE" };

				String indice = null;
				String nivel = null;
				String descricao = null;

				// "SR" is handled as a whole code with level "0", so it is never split into letter
				// and level.
				if ("SR".equals(rsTSERRLT.getString("IRMVALOR"))) {
					indice = rsTSERRLT.getString("IRMVALOR");
					nivel = "0";
					descricao = "Sem Relacionamento";
				} else {
					// Any code other than "SR" must be at least two characters long. The first
					// character is the index letter and the second is the level. Any letter other
					// than B or M falls into the high-index description.
					indice = rsTSERRLT.getString("IRMVALOR").substring(0, 1);
					nivel = rsTSERRLT.getString("IRMVALOR").substring(1, 2);

					if ("B".equals(indice)) {
						descricao = "Baixo índice de relacionamento";
					} else if ("M".equals(indice)) {
						descricao = "Médio índce de relacionamento";
					} else {
						descricao = "Alto índice de relacionamento";
					}
				}

				// The lookup key is the whole IRMVALOR code, including "SR", not the split index
				// letter. INDICE_TO_VALUE needs an entry for every code that reaches this point.
				int gauge = mapValues(INDICE_TO_VALUE.get(rsTSERRLT.getString("IRMVALOR")), 1, 10, -180, 0);

				Custom irm = new Custom("Índice de relacionamento com o mercado", "irm", campos, "Relato", rsTSERRLT);
				irm.addCustomField("INDICE", new FieldCustom("Índice"), indice);
				irm.addCustomField("DESCRINDICE", new FieldCustom("Descrição"), descricao);
				irm.addCustomField("NIVEL", new FieldCustom("Nível"), nivel);
				irm.addCustomField("GAUGE", new FieldCustom("Gauge"), String.valueOf(gauge));
				dataResult.data.add(irm);
			} else {
				dataResult.data.add(new Custom("Índice de relacionamento com o mercado", "empty"));
			}
			// END - Indice de relacionamento com o mercado

			// BEGIN - Risco de credito do setor
			if (rsTSERRLT.getString("RCSMSGFRASE") != null) {
				campos = new String[] { "RCSMSGFRASE" };
			} else {
				campos = new String[] { "RCSFATOR" };
			}

			Custom rcs = new Custom("Risco de crédito do setor", "alertacred", campos, "Relato", rsTSERRLT);
			rcs.addCustomField("RCSPRINY", rsTSERRLT, "PRINY", 2);

			dataResult.data.add(rcs);
			// END - Risco de credito do setor

			// BEGIN - Principal fornecedor
			NativeSql queTSERPRCFORN = new NativeSql(jdbc);
			queTSERPRCFORN.loadSql(this.getClass(), "queTSERPRCFORN.sql");
			queTSERPRCFORN.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERPRCFORN.setReuseStatements(true);
			ResultSet rsTSERPRCFORN = queTSERPRCFORN.executeQuery();

			// This section adds nothing when there are no rows, unlike most sections, which add an
			// "empty" placeholder.
			if (rsTSERPRCFORN.next()) {
				// buildGrid receives the cursor already positioned on the first row by the next()
				// call above. This is the same for every buildGrid call in this method.
				Grid grid = buildGrid(rsTSERPRCFORN, "PrincipalFornecedor", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
				grid.title = "Principais fornecedores";
				dataResult.data.add(grid);
			}

			NativeSql.releaseResources(queTSERPRCFORN);
			JdbcUtils.closeResultSet(rsTSERPRCFORN);
			// END - Principal fornecedor

			// BEGIN - Quadro societario
			NativeSql queTSERQRS = new NativeSql(jdbc);
			queTSERQRS.loadSql(this.getClass(), "queTSERQRS.sql");
			queTSERQRS.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERQRS.setReuseStatements(true);
			ResultSet rsTSERQRS = queTSERQRS.executeQuery();

			if (rsTSERQRS.next()) {
				final MultiLayout quadroSocietario = new MultiLayout();
				quadroSocietario.title = "Quadro societário";

				Collection<String> fields = new ArrayList<String>();
				fields.add("DATAULTATCS");
				fields.add("VRCAPSOCCS");
				fields.add("VRCAPREACS");
				fields.add("VRCAPAUTCS");
				fields.add("DESCDNACS");
				fields.add("DESCDCRAOCS");
				fields.add("DESCPARCS");

				// The capital fields of the form come from the TSERRLT row, while the partner grid
				// comes from rsTSERQRS. Both blocks share the one title.
				quadroSocietario.blocks.add(buildForm(rsTSERRLT, "", "Relato", COLUMNS_FIELDS_TGFINGR, fields));
				quadroSocietario.blocks
						.add(buildGrid(rsTSERQRS, "QuadroSocietario", COLUMNS_COLSPAN, LIST_COLUMN_GROUP));
				dataResult.data.add(quadroSocietario);
			} else {
				dataResult.data.add(new Custom("Quadro societário", "empty"));
			}

			NativeSql.releaseResources(queTSERQRS);
			JdbcUtils.closeResultSet(rsTSERQRS);
			// END - Quadro societario

			// BEGIN - Quadro administrativo
			NativeSql queTSERQRA = new NativeSql(jdbc);
			queTSERQRA.loadSql(this.getClass(), "queTSERQRA.sql");
			queTSERQRA.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERQRA.setReuseStatements(true);
			ResultSet rsTSERQRA = queTSERQRA.executeQuery();

			if (rsTSERQRA.next()) {
				Grid gridQuadroAdm = buildGrid(rsTSERQRA, "QuadroAdministrativo", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
				gridQuadroAdm.title = "Quadro administrativo";
				dataResult.data.add(gridQuadroAdm);
			} else {
				dataResult.data.add(new Custom("Quadro administrativo", "empty"));
			}

			NativeSql.releaseResources(queTSERQRA);
			JdbcUtils.closeResultSet(rsTSERQRA);
			// END - Quadro administrativo

			// BEGIN - Participacoes
			NativeSql queTSERPART = new NativeSql(jdbc);
			queTSERPART.loadSql(this.getClass(), "queTSERPART.sql");
			queTSERPART.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERPART.setReuseStatements(true);
			ResultSet rsTSERPART = queTSERPART.executeQuery();

			if (rsTSERPART.next()) {
				// No grid is passed, so buildGrid creates one. Rows are grouped by a heading line
				// built from the four listed fields.
				final Grid gridParticipacao = buildGrid(null, rsTSERPART, "Participacoes", COLUMNS_COLSPAN,
						LIST_COLUMN_GROUP, new LineGroupBuilder() {
							@Override
							public String getLineGroup(ValueGetter getter) {
								// The group heading is built as name, then "  Cnpj: ", then "
								// Cidade/UF: city", then "/UF". Example: EMPRESA X, 123, CIDADE,
								// SP gives "EMPRESA X  Cnpj: 123 Cidade/UF: CIDADE/SP".
								String strGroup = null;

								if (StringUtils.getEmptyAsNull(getter.getValue("EMPRESAPARTICIPADA")) != null) {
									strGroup = getter.getValue("EMPRESAPARTICIPADA");
								}

								if (StringUtils.getEmptyAsNull(getter.getValue("CNPJCPFPARTICIPADA")) != null) {
									strGroup += "  Cnpj: " + getter.getValue("CNPJCPFPARTICIPADA");
								}

								if (StringUtils.getEmptyAsNull(getter.getValue("MUNICIPIO")) != null) {
									strGroup += " Cidade/UF: " + getter.getValue("MUNICIPIO");
								}

								if (StringUtils.getEmptyAsNull(getter.getValue("UF")) != null) {
									strGroup += "/" + getter.getValue("UF");
								}

								return strGroup;
							}
						}, java.util.Arrays.asList("EMPRESAPARTICIPADA", "CNPJCPFPARTICIPADA", "MUNICIPIO", "UF"));

				gridParticipacao.title = "Participações";
				dataResult.data.add(gridParticipacao);
			} else {
				dataResult.data.add(new Custom("Participações", "empty"));
			}

			NativeSql.releaseResources(queTSERPART);
			JdbcUtils.closeResultSet(rsTSERPART);
			// END - Participacoes

			NativeSql sql;
			ResultSet rs;
			ArrayList<Map<String, Object>> rows;

			// BEGIN - Relacionamento com os fornecedores
			sql = new NativeSql(jdbc);
			// SEQUENCIA is grouped as well as ordered so the periods keep their source order.
			// Summing QUANTIDADE merges duplicates within a period.
			sql.appendSql("SELECT DESCRPERIODO, SUM(QUANTIDADE) AS QUANTIDADE, SEQUENCIA FROM TSERRELFORN"
					+ " WHERE NUCONSULTA = :NUCONSULTA"
					+ " GROUP BY DESCRPERIODO, SEQUENCIA ORDER BY SEQUENCIA");
			sql.setNamedParameter("NUCONSULTA", nuConsulta);
			rs = sql.executeQuery();
			rows = new ArrayList<Map<String, Object>>();
			// Each per-period row adds its quantity to a grand total. The total is appended as a
			// final "FONTES CONSULTADAS" row. Example: periods of 3 and 5 add a last row of 8.
			BigDecimal totalFontesConsultas = BigDecimal.ZERO;
			while (rs.next()) {
				BigDecimal qtd = rs.getBigDecimal("QUANTIDADE");
				totalFontesConsultas = totalFontesConsultas.add(qtd);

				Map<String, Object> row = new HashMap<String, Object>();
				row.put("DESCRPERIODO", rs.getString("DESCRPERIODO"));
				row.put("QUANTIDADE", qtd);
				rows.add(row);
			}
			rs.close();

			String columns[] = null;
			String groupColumns[] = null;
			String columnsAlign[] = null;

			if (!rows.isEmpty()) {
				Map<String, Object> rowFC = new HashMap<String, Object>();
				rowFC.put("DESCRPERIODO", "FONTES CONSULTADAS");
				rowFC.put("QUANTIDADE", totalFontesConsultas);

				rows.add(rowFC);

				columns = new String[] { "DESCRPERIODO", "QUANTIDADE" };
				groupColumns = new String[] { "DESCRPERIODO" };
				Grid gridRelForn = buildGridTable(rows, "RelacionamentoFornecedor", columns,
						java.util.Arrays.asList(groupColumns), true);
				gridRelForn.classNames = "fixed";
				gridRelForn.title = "Relacionamento com os fornecedores";
				dataResult.data.add(gridRelForn);
			} else {
				dataResult.data.add(new Custom("Relacionamento com os fornecedores", "empty"));
			}
			// END - Relacionamento com os fornecedores

			// BEGIN - Registro de consultas
			final MultiLayout registroConsultas = new MultiLayout();
			registroConsultas.title = "Registros de consultas";

			sql = new NativeSql(jdbc);
			// MESCONS is grouped and ordered but not selected. The numeric month keeps the
			// newest-first order, while MESDESCOM supplies the label.
			sql.appendSql("SELECT ANOCONS, MESDESCOM, SUM(QTDCONS) AS QTDCONS FROM TSERRGC"
					+ " WHERE NUCONSULTA = :NUCONSULTA"
					+ " GROUP BY ANOCONS, MESCONS, MESDESCOM ORDER BY ANOCONS DESC, MESCONS DESC");
			sql.setNamedParameter("NUCONSULTA", nuConsulta);
			rs = sql.executeQuery();
			rows = new ArrayList<Map<String, Object>>();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("ANOCONS", rs.getBigDecimal("ANOCONS"));
				row.put("MESDESCOM", rs.getString("MESDESCOM"));
				row.put("QTDCONS", rs.getBigDecimal("QTDCONS"));
				rows.add(row);
			}
			rs.close();

			// These arrays are reset so the values from the previous section cannot leak into this
			// one.
			columns = null;
			groupColumns = null;
			columnsAlign = null;

			if (!rows.isEmpty()) {
				columns = new String[] { "ANOCONS", "MESDESCOM", "QTDCONS" };
				groupColumns = new String[] { "ANOCONS", "MESDESCOM" }; // ordem
																		// existe
																		// relacao
				Grid gridRegCons = buildGridTable(rows, "RegistroConsultaSerasa", columns,
						java.util.Arrays.asList(groupColumns), true);
				gridRegCons.classNames = "fixed";
				registroConsultas.blocks.add(gridRegCons);
			}

			NativeSql queTSERULC = new NativeSql(jdbc);
			queTSERULC.loadSql(this.getClass(), "queTSERULC.sql");
			queTSERULC.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERULC.setReuseStatements(true);
			ResultSet rsTSERULC = queTSERULC.executeQuery();

			if (rsTSERULC.next()) {
				Grid gridUltCons = buildGrid(rsTSERULC, "UltimaConsultaSerasa", COLUMNS_COLSPAN,
						LIST_COLUMN_GROUP);
				gridUltCons.classNames = "fixed";
				gridUltCons.title = "Cinco últimas consultas";
				registroConsultas.blocks.add(gridUltCons);
			}

			// The section is shown only if at least one of its two blocks had rows. Otherwise a
			// single placeholder stands for both.
			if (!registroConsultas.blocks.isEmpty()) {
				dataResult.data.add(registroConsultas);
			} else {
				dataResult.data.add(new Custom("Registro de consulta", "empty"));
			}

			NativeSql.releaseResources(queTSERULC);
			JdbcUtils.closeResultSet(rsTSERULC);
			// END - Registro de consultas

			// BEGIN - Evolucao de compromissos com fornecedores
			NativeSql queTSEREVCF = new NativeSql(jdbc);
			queTSEREVCF.loadSql(this.getClass(), "queTSEREVCF.sql");
			queTSEREVCF.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSEREVCF.setReuseStatements(true);
			ResultSet rsTSEREVCF = queTSEREVCF.executeQuery();

			if (rsTSEREVCF.next()) {
				Grid gridEvolucao = buildGrid(rsTSEREVCF, "EvolucaoCompromissoFornecedor", COLUMNS_COLSPAN,
						LIST_COLUMN_GROUP);
				gridEvolucao.classNames = "fixed";
				gridEvolucao.title = "Evolução de compromissos com fornecedores";
				dataResult.data.add(gridEvolucao);
			} else {
				dataResult.data.add(new Custom("Evolução de compromissos com fornecedores", "empty"));
			}

			NativeSql.releaseResources(queTSEREVCF);
			JdbcUtils.closeResultSet(rsTSEREVCF);
			// END - Evolucao de compromissos com fornecedores

			// BEGIN - Referenciais de negocios
			NativeSql queTSERRFN = new NativeSql(jdbc);
			queTSERRFN.loadSql(this.getClass(), "queTSERRFN.sql");
			queTSERRFN.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERRFN.setReuseStatements(true);
			ResultSet rsTSERRFN = queTSERRFN.executeQuery();

			if (rsTSERRFN.next()) {
				Grid gridRefNeg = buildGrid(rsTSERRFN, "ReferencialNegocio", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
				gridRefNeg.classNames = "fixed";
				gridRefNeg.title = "Referênciais de negócios";
				dataResult.data.add(gridRefNeg);
			} else {
				dataResult.data.add(new Custom("Referênciais de negócios", "empty"));
			}

			NativeSql.releaseResources(queTSERRFN);
			JdbcUtils.closeResultSet(rsTSERRFN);
			// END - Referenciais de negocios

			// BEGIN - Pendencias financeiras
			NativeSql queTSERPFIN = new NativeSql(jdbc);
			queTSERPFIN.loadSql(this.getClass(), "queTSERPFIN.sql");
			queTSERPFIN.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERPFIN.setReuseStatements(true);
			ResultSet rsTSERPFIN = queTSERPFIN.executeQuery();

			if (rsTSERPFIN.next()) {
				Grid gridPFin = new Grid();
				gridPFin.title = "Pendências financeiras";
				// QTDPENDENCIA and VALORTOTAL both use ValueFooterReducer, so each footer shows
				// the value from the last row of the query.
				gridPFin.footer = new GridFooter();
				gridPFin.footer.fields.put("QTDPENDENCIA",
						new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));

				gridPFin.footer.fields.put("VALORTOTAL",
						new GridFooterField("Total", new ValueFooterReducer(), true));

				// A prebuilt grid is passed so the footer fields defined above are filled while
				// the rows are read. No line-group builder is used.
				dataResult.data.add(buildGrid(gridPFin, rsTSERPFIN, "PendenciasFinanceiras", COLUMNS_COLSPAN,
						LIST_COLUMN_GROUP, null, null));
			} else {
				dataResult.data.add(new Custom("Pendências financeiras", "empty"));
			}

			NativeSql.releaseResources(queTSERPFIN);
			JdbcUtils.closeResultSet(rsTSERPFIN);
			// END - Pendencias financeiras

			// BEGIN - Referencias financeiras
			NativeSql queTSERRFIN = new NativeSql(jdbc);
			queTSERRFIN.loadSql(this.getClass(), "queTSERRFIN.sql");
			queTSERRFIN.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERRFIN.setReuseStatements(true);
			ResultSet rsTSERRFIN = queTSERRFIN.executeQuery();

			if (rsTSERRFIN.next()) {
				Grid gridRFin = new Grid();
				gridRFin.title = "Referências financeiras";
				gridRFin.footer = new GridFooter();
				gridRFin.footer.fields.put("QTDREFERENCIA",
						new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));

				gridRFin.footer.fields.put("VALORTOTAL",
						new GridFooterField("Total", new ValueFooterReducer(), true));

				dataResult.data.add(buildGrid(gridRFin, rsTSERRFIN, "ReferenciaFinanceira", COLUMNS_COLSPAN,
						LIST_COLUMN_GROUP, null, null));
			} else {
				dataResult.data.add(new Custom("Referências financeiras", "empty"));
			}

			NativeSql.releaseResources(queTSERRFIN);
			JdbcUtils.closeResultSet(rsTSERRFIN);
			// END - Referencias financeiras

			// BEGIN - Anotacoes no SPC
			NativeSql queTSERASPC = new NativeSql(jdbc);
			queTSERASPC.loadSql(this.getClass(), "queTSERASPC.sql");
			queTSERASPC.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERASPC.setReuseStatements(true);
			ResultSet rsTSERASPC = queTSERASPC.executeQuery();

			if (rsTSERASPC.next()) {

				Grid gridAnotacoes = new Grid();
				gridAnotacoes.title = "Anotações SPC";
				gridAnotacoes.footer = new GridFooter();
				gridAnotacoes.footer.fields.put("QTDOCOR",
						new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));
				gridAnotacoes.footer.fields.put("TOTDEB",
						new GridFooterField("Total", new ValueFooterReducer(), true));

				// buildGrid returns the grid that is stored, so the reference is replaced with its
				// result.
				gridAnotacoes = buildGrid(gridAnotacoes, rsTSERASPC, "AnotacoesSPC", COLUMNS_COLSPAN,
						LIST_COLUMN_GROUP, new LineGroupBuilder() {
							@Override
							public String getLineGroup(ValueGetter getter) {
								// Rows are grouped under a line made of the creditor name and the
								// origin, for example "Associado Credor: NOME - Origem: ORIGEM".
								return "Associado Credor: " + getter.getValue("NOMASS") + " - Origem: "
										+ getter.getValue("ORIGEM");
							}
						}, java.util.Arrays.asList("NOMASS", "ORIGEM"));

				dataResult.data.add(gridAnotacoes);
			} else {
				dataResult.data.add(new Custom("Anotações SPC", "empty"));
			}

			NativeSql.releaseResources(queTSERASPC);
			JdbcUtils.closeResultSet(rsTSERASPC);
			// END - Anotacoes no SPC

			// BEGIN - Resgistro de consultas SPC
			final MultiLayout consultaSpc = new MultiLayout();
			consultaSpc.title = "Registro de consultas SPC";
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ANOCONS, MESDESCR, SUM(QTDCONS) AS QTDCONS FROM TSERTCM WHERE NUCONSULTA = :NUCONSULTA "
					+ "GROUP BY ANOCONS, MESCONS, MESDESCR ORDER BY ANOCONS DESC, MESDESCR DESC");
			sql.setNamedParameter("NUCONSULTA", nuConsulta);
			rs = sql.executeQuery();
			rows = new ArrayList<Map<String, Object>>();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("ANOCONS", rs.getBigDecimal("ANOCONS"));
				row.put("MESDESCR", rs.getString("MESDESCR"));
				row.put("QTDCONS", rs.getBigDecimal("QTDCONS"));
				rows.add(row);
			}

			if (!rows.isEmpty()) {
				columns = new String[] { "ANOCONS", "MESDESCR", "QTDCONS" }; // ordem
																				// existe
																				// relacao
				groupColumns = new String[] { "ANOCONS", "MESDESCR" }; // ordem
																		// existe
																		// relacao
				consultaSpc.blocks.add(buildGridTable(rows, "TotalConsumoMes", columns,
						java.util.Arrays.asList(groupColumns), true));
			}

			NativeSql queTSERRCSPC = new NativeSql(jdbc);
			queTSERRCSPC.loadSql(this.getClass(), "queTSERRCSPC.sql");
			queTSERRCSPC.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERRCSPC.setReuseStatements(true);
			ResultSet rsTSERRCSPC = queTSERRCSPC.executeQuery();

			if (rsTSERRCSPC.next()) {
				consultaSpc.blocks.add(buildGrid(rsTSERRCSPC, "RegistroConsultaSPC", COLUMNS_COLSPAN,
						LIST_COLUMN_GROUP));
			}

			// As with the Serasa query register, the placeholder appears only when both the
			// monthly totals and the SPC query list are empty.
			if (!consultaSpc.blocks.isEmpty()) {
				dataResult.data.add(consultaSpc);
			} else {
				dataResult.data.add(new Custom("Registro de consultas SPC", "empty"));
			}

			NativeSql.releaseResources(queTSERRCSPC);
			JdbcUtils.closeResultSet(rsTSERRCSPC);
			// END - Resgistro de consultas SPC

			// BEGIN - HISTORICO DE PAGAMENTOS POR QUANTIDADE
			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT NUCONSULTA, SEQUENCIA, DESCR1, VALOR1, PERC1, DESCR2, VALOR2, PERC2, DESCR3, VALOR3, PERC3, DESCR4, VALOR4, PERC4, DESCR5, VALOR5 "
							+ ",PERC5, DESCR6, VALOR6, PERC6, QTDFONTESHISTPAG FROM TSERHPQ WHERE NUCONSULTA = :NUCONSULTA");
			sql.setNamedParameter("NUCONSULTA", nuConsulta);
			rs = sql.executeQuery();
			rows = new ArrayList<Map<String, Object>>();
			String qtdFontes = "0";
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("VALOR1", rs.getBigDecimal("VALOR1"));
				row.put("PERC1", rs.getBigDecimal("PERC1"));
				row.put("VALOR2", rs.getBigDecimal("VALOR2"));
				row.put("PERC2", rs.getBigDecimal("PERC2"));
				row.put("VALOR3", rs.getBigDecimal("VALOR3"));
				row.put("PERC3", rs.getBigDecimal("PERC3"));
				row.put("VALOR4", rs.getBigDecimal("VALOR4"));
				row.put("PERC4", rs.getBigDecimal("PERC4"));
				row.put("VALOR5", rs.getBigDecimal("VALOR5"));
				row.put("PERC5", rs.getBigDecimal("PERC5"));
				row.put("VALOR6", rs.getBigDecimal("VALOR6"));
				row.put("PERC6", rs.getBigDecimal("PERC6"));
				// Only the last row's source count survives. It stays "0" when there are no rows,
				// but then no grid is added.
				qtdFontes = rs.getString("QTDFONTESHISTPAG");
				rows.add(row);
			}

			if (!rows.isEmpty()) {

				Grid gridHistQtd = new Grid();
				gridHistQtd.title = "Histórico de pagamentos por quantidade";
				// Two header rows: group descriptions on top, value and percent columns below.
				gridHistQtd.columns.add(new ArrayList<Column>());
				gridHistQtd.columns.add(new ArrayList<Column>());

				// DESCR1 to DESCR5 each head a value/percent pair, hence a colspan of 2. DESCR6
				// keeps the default colspan of 0 and sits over VALOR6 alone. 5 × 2 + 1 = 11, the
				// cell count of header row 1.
				columns = new String[] { "DESCR1", "DESCR2", "DESCR3", "DESCR4", "DESCR5", "DESCR6" };

				for (String colName : columns) {
					FieldMetadata fm = DataDictionaryUtils.getFieldMetadata("HistoricoPagamentoQuantidade", colName);
					Column column = new Column(colName);
					column.label = fm.getDescription();
					column.sqlType = fm.getSqlType();
					column.userType = fm.getUserType();
					if (!"DESCR6".equals(colName)) {
						column.colspan = 2;
					}
					gridHistQtd.columns.get(0).add(column);
				}

				columns = new String[] { "VALOR1", "PERC1", "VALOR2", "PERC2", "VALOR3", "PERC3", "VALOR4", "PERC4",
						"VALOR5", "PERC5", "VALOR6" };

				for (String colName : columns) {
					FieldMetadata fm = DataDictionaryUtils.getFieldMetadata("HistoricoPagamentoQuantidade", colName);
					Column column = new Column(colName);
					column.label = fm.getDescription();
					// 2 is java.sql.Types.NUMERIC. The value columns are forced numeric whatever
					// the dictionary type is.
					column.sqlType = 2;
					column.userType = fm.getUserType();

					gridHistQtd.columns.get(1).add(column);
				}

				// Every source row appends its 11 cells to the same single grid row. The line
				// lines up with the header only when TSERHPQ returns one row for the consultation.
				gridHistQtd.rows.add(new ArrayList<String>());

				for (Map<String, Object> row : rows) {
					gridHistQtd.rows.get(0).add(row.get("VALOR1") != null ? row.get("VALOR1").toString() : "");
					gridHistQtd.rows.get(0).add(row.get("PERC1") != null ? row.get("PERC1").toString() : "");
					gridHistQtd.rows.get(0).add(row.get("VALOR2") != null ? row.get("VALOR2").toString() : "");
					gridHistQtd.rows.get(0).add(row.get("PERC2") != null ? row.get("PERC2").toString() : "");
					gridHistQtd.rows.get(0).add(row.get("VALOR3") != null ? row.get("VALOR3").toString() : "");
					gridHistQtd.rows.get(0).add(row.get("PERC3") != null ? row.get("PERC3").toString() : "");
					gridHistQtd.rows.get(0).add(row.get("VALOR4") != null ? row.get("VALOR4").toString() : "");
					gridHistQtd.rows.get(0).add(row.get("PERC4") != null ? row.get("PERC4").toString() : "");
					gridHistQtd.rows.get(0).add(row.get("VALOR5") != null ? row.get("VALOR5").toString() : "");
					gridHistQtd.rows.get(0).add(row.get("PERC5") != null ? row.get("PERC5").toString() : "");
					gridHistQtd.rows.get(0).add(row.get("VALOR6") != null ? row.get("VALOR6").toString() : "");
				}

				gridHistQtd.footer = new GridFooter();
				gridHistQtd.footer.fields.put("QTDFONTESHISTPAG",
						new GridFooterField("Fontes consultadas:", new ValueFooterReducer(), false));
				// The footer value is set directly from qtdFontes, because this grid is filled by
				// hand and not through buildGrid.
				gridHistQtd.footer.values.put("QTDFONTESHISTPAG", qtdFontes);
				dataResult.data.add(gridHistQtd);
			}
			// END - HISTORICO DE PAGAMENTOS POR QUANTIDADE

			// Historico de pagamentos por valores
			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT MES,DESCR1,VALOR1,PERC1,DESCR2,VALOR2,PERC2,DESCR3,VALOR3,PERC3,DESCR4,VALOR4,PERC4,DESCR5,VALOR5,PERC5,DESCR6,VALOR6,PERC6,DESCR7,VALOR7,PERC7,TOTAL"
							+ " FROM TSERHPV WHERE NUCONSULTA = :NUCONSULTA ORDER BY MES DESC");
			sql.setNamedParameter("NUCONSULTA", nuConsulta);
			rs = sql.executeQuery();
			rows = new ArrayList<Map<String, Object>>();

			// A Portuguese month abbreviation with a two-digit year. The formatter is local to
			// this call.
			SimpleDateFormat df2 = new SimpleDateFormat("MMM/yy", new Locale("pt", "BR"));

			BigDecimal medValor1 = BigDecimal.ZERO;
			BigDecimal medPerc1 = BigDecimal.ZERO;
			BigDecimal medValor2 = BigDecimal.ZERO;
			BigDecimal medPerc2 = BigDecimal.ZERO;
			BigDecimal medValor3 = BigDecimal.ZERO;
			BigDecimal medPerc3 = BigDecimal.ZERO;
			BigDecimal medValor4 = BigDecimal.ZERO;
			BigDecimal medPerc4 = BigDecimal.ZERO;
			BigDecimal medValor5 = BigDecimal.ZERO;
			BigDecimal medPerc5 = BigDecimal.ZERO;
			BigDecimal medValor6 = BigDecimal.ZERO;
			BigDecimal medPerc6 = BigDecimal.ZERO;
			BigDecimal medValor7 = BigDecimal.ZERO;
			BigDecimal medPerc7 = BigDecimal.ZERO;
			BigDecimal medTotal = BigDecimal.ZERO;
			int qtdRegistros = 0;
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("MES", df2.format(rs.getTimestamp("MES")));
				row.put("VALOR1", BigDecimalUtil.formatCurrency(rs.getBigDecimal("VALOR1"), 2));
				row.put("PERC1", BigDecimalUtil.formatCurrency(rs.getBigDecimal("PERC1"), 2));
				row.put("VALOR2", BigDecimalUtil.formatCurrency(rs.getBigDecimal("VALOR2"), 2));
				row.put("PERC2", BigDecimalUtil.formatCurrency(rs.getBigDecimal("PERC2"), 2));
				row.put("VALOR3", BigDecimalUtil.formatCurrency(rs.getBigDecimal("VALOR3"), 2));
				row.put("PERC3", BigDecimalUtil.formatCurrency(rs.getBigDecimal("PERC3"), 2));
				row.put("VALOR4", BigDecimalUtil.formatCurrency(rs.getBigDecimal("VALOR4"), 2));
				row.put("PERC4", BigDecimalUtil.formatCurrency(rs.getBigDecimal("PERC4"), 2));
				row.put("VALOR5", BigDecimalUtil.formatCurrency(rs.getBigDecimal("VALOR5"), 2));
				row.put("PERC5", BigDecimalUtil.formatCurrency(rs.getBigDecimal("PERC5"), 2));
				row.put("VALOR6", BigDecimalUtil.formatCurrency(rs.getBigDecimal("VALOR6"), 2));
				row.put("PERC6", BigDecimalUtil.formatCurrency(rs.getBigDecimal("PERC6"), 2));
				row.put("VALOR7", BigDecimalUtil.formatCurrency(rs.getBigDecimal("VALOR7"), 2));
				row.put("PERC7", BigDecimalUtil.formatCurrency(rs.getBigDecimal("PERC7"), 2));
				row.put("TOTAL", BigDecimalUtil.formatCurrency(rs.getBigDecimal("TOTAL"), 2));
				rows.add(row);

				// The raw column values are summed here, separately from the formatted strings in
				// the row map, so the average row can be computed from unrounded numbers.
				medValor1 = medValor1.add(rs.getBigDecimal("VALOR1"));
				medPerc1 = medPerc1.add(rs.getBigDecimal("PERC1"));
				medValor2 = medValor2.add(rs.getBigDecimal("VALOR2"));
				medPerc2 = medPerc2.add(rs.getBigDecimal("PERC2"));
				medValor3 = medValor3.add(rs.getBigDecimal("VALOR3"));
				medPerc3 = medPerc3.add(rs.getBigDecimal("PERC3"));
				medValor4 = medValor4.add(rs.getBigDecimal("VALOR4"));
				medPerc4 = medPerc4.add(rs.getBigDecimal("PERC4"));
				medValor5 = medValor5.add(rs.getBigDecimal("VALOR5"));
				medPerc5 = medPerc5.add(rs.getBigDecimal("PERC5"));
				medValor6 = medValor6.add(rs.getBigDecimal("VALOR6"));
				medPerc6 = medPerc6.add(rs.getBigDecimal("PERC6"));
				medValor7 = medValor7.add(rs.getBigDecimal("VALOR7"));
				medPerc7 = medPerc7.add(rs.getBigDecimal("PERC7"));
				medTotal = medTotal.add(rs.getBigDecimal("TOTAL"));

				qtdRegistros++;
			}
			// The average row divides each VALORn sum by the month count. Each PERCn is recomputed
			// as the VALORn sum over the TOTAL sum, scaled by CEM_VALUE, instead of averaging the
			// monthly percentages. Example: VALOR1 of 100 and 300 with TOTAL 400 each gives an
			// average VALOR1 of 200 and a PERC1 ratio of 400/800 = 0.5.
			if (!rows.isEmpty()) {
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("MES", "Média");
				row.put("VALOR1", BigDecimalUtil
						.formatCurrency(medValor1.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX), 2));
				row.put("PERC1", BigDecimalUtil.formatCurrency(
						medValor1.divide(medTotal, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 2));
				row.put("VALOR2", BigDecimalUtil
						.formatCurrency(medValor2.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX), 2));
				row.put("PERC2", BigDecimalUtil.formatCurrency(
						medValor2.divide(medTotal, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 2));
				row.put("VALOR3", BigDecimalUtil
						.formatCurrency(medValor3.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX), 2));
				row.put("PERC3", BigDecimalUtil.formatCurrency(
						medValor3.divide(medTotal, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 2));
				row.put("VALOR4", BigDecimalUtil
						.formatCurrency(medValor4.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX), 2));
				row.put("PERC4", BigDecimalUtil.formatCurrency(
						medValor4.divide(medTotal, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 2));
				row.put("VALOR5", BigDecimalUtil
						.formatCurrency(medValor5.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX), 2));
				row.put("PERC5", BigDecimalUtil.formatCurrency(
						medValor5.divide(medTotal, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 2));
				row.put("VALOR6", BigDecimalUtil
						.formatCurrency(medValor6.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX), 2));
				row.put("PERC6", BigDecimalUtil.formatCurrency(
						medValor6.divide(medTotal, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 2));
				row.put("VALOR7", BigDecimalUtil
						.formatCurrency(medValor7.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX), 2));
				row.put("PERC7", BigDecimalUtil.formatCurrency(
						medValor7.divide(medTotal, BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 2));
				row.put("TOTAL", BigDecimalUtil
						.formatCurrency(medTotal.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX), 2));
				rows.add(row);

				Grid gridHistValor = new Grid();
				gridHistValor.title = "Histórico de pagamentos por valores";
				gridHistValor.columns.add(new ArrayList<Column>());
				gridHistValor.columns.add(new ArrayList<Column>());

				// Header row 0 must span exactly the 14 cells of row 1: one blank column over MES,
				// DESCR1 to DESCR5 spanning 2 each (10), DESCR6 and DESCR7 one each, and one blank
				// column over TOTAL. 1 + 10 + 2 + 1 = 14.
				columns = new String[] { "DESCR1", "DESCR2", "DESCR3", "DESCR4", "DESCR5", "DESCR6", "DESCR7" };
				Column column = new Column();
				gridHistValor.columns.get(0).add(column);
				for (String colName : columns) {
					FieldMetadata fm = DataDictionaryUtils.getFieldMetadata("HistoricoPagamentoValores", colName);
					column = new Column(colName);
					column.label = fm.getDescription();
					column.sqlType = fm.getSqlType();
					column.userType = fm.getUserType();
					if (!"DESCR6".equals(colName) && !"DESCR7".equals(colName)) {
						column.colspan = 2;
					}
					gridHistValor.columns.get(0).add(column);
				}
				column = new Column();
				gridHistValor.columns.get(0).add(column);

				// The order of these names must match the order of the cells added to each row
				// below. The cells are positional, not keyed.
				columns = new String[] { "MES", "VALOR1", "PERC1", "VALOR2", "PERC2", "VALOR3", "PERC3", "VALOR4",
						"PERC4", "VALOR5", "PERC5", "PERC6", "VALOR7", "TOTAL" };

				for (String colName : columns) {
					FieldMetadata fm = DataDictionaryUtils.getFieldMetadata("HistoricoPagamentoValores", colName);
					column = new Column(colName);
					column.label = fm.getDescription();
					if ("MES".equals(colName)) {
						column.sqlType = fm.getSqlType();
					} else {
						// Every column except MES is forced to java.sql.Types.NUMERIC (2). The
						// cells are already formatted strings.
						column.sqlType = 2;
					}
					column.userType = fm.getUserType();

					gridHistValor.columns.get(1).add(column);
				}

				// The average row was appended last, so it renders as the final line of the grid.
				for (Map<String, Object> rowValue : rows) {
					ArrayList<String> linha = new ArrayList<String>();
					linha.add(rowValue.get("MES") != null ? rowValue.get("MES").toString() : "");
					linha.add(rowValue.get("VALOR1") != null ? rowValue.get("VALOR1").toString() : "");
					linha.add(rowValue.get("PERC1") != null ? rowValue.get("PERC1").toString() : "");
					linha.add(rowValue.get("VALOR2") != null ? rowValue.get("VALOR2").toString() : "");
					linha.add(rowValue.get("PERC2") != null ? rowValue.get("PERC2").toString() : "");
					linha.add(rowValue.get("VALOR3") != null ? rowValue.get("VALOR3").toString() : "");
					linha.add(rowValue.get("PERC3") != null ? rowValue.get("PERC3").toString() : "");
					linha.add(rowValue.get("VALOR4") != null ? rowValue.get("VALOR4").toString() : "");
					linha.add(rowValue.get("PERC4") != null ? rowValue.get("PERC4").toString() : "");
					linha.add(rowValue.get("VALOR5") != null ? rowValue.get("VALOR5").toString() : "");
					linha.add(rowValue.get("PERC5") != null ? rowValue.get("PERC5").toString() : "");
					linha.add(rowValue.get("PERC6") != null ? rowValue.get("PERC6").toString() : "");
					linha.add(rowValue.get("VALOR7") != null ? rowValue.get("VALOR7").toString() : "");
					linha.add(rowValue.get("TOTAL") != null ? rowValue.get("TOTAL").toString() : "");
					gridHistValor.rows.add(linha);
				}

				dataResult.data.add(gridHistValor);
			}

			// BEGIN - Grafias
			NativeSql queTSERGRAF = new NativeSql(jdbc);
			queTSERGRAF.loadSql(this.getClass(), "queTSERGRAF.sql");
			queTSERGRAF.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERGRAF.setReuseStatements(true);
			ResultSet rsTSERGRAF = queTSERGRAF.executeQuery();

			if (rsTSERGRAF.next()) {
				Grid gridGrafia = buildGrid(rsTSERGRAF, "Grafias", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
				gridGrafia.classNames = "fixed";
				gridGrafia.title = "Grafias";
				dataResult.data.add(gridGrafia);
			} else {
				dataResult.data.add(new Custom("Grafias", "empty"));
			}

			NativeSql.releaseResources(queTSERGRAF);
			JdbcUtils.closeResultSet(rsTSERGRAF);
			// END - Grafias

			// BEGIN - Resumo
			NativeSql queTSERRESU = new NativeSql(jdbc);
			queTSERRESU.loadSql(this.getClass(), "queTSERRESU.sql");
			queTSERRESU.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERRESU.setReuseStatements(true);
			ResultSet rsTSERRESU = queTSERRESU.executeQuery();

			if (rsTSERRESU.next()) {
				Grid gridResumo = buildGrid(rsTSERRESU, "ResumoSerasa", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
				gridResumo.classNames = "fixed";
				gridResumo.title = "Resumos";
				dataResult.data.add(gridResumo);
			} else {
				dataResult.data.add(new Custom("Resumos", "empty"));
			}
			// END - Resumo

			// BEGIN - Acoes judiciais
			NativeSql queTSERACJ = new NativeSql(jdbc);
			queTSERACJ.loadSql(this.getClass(), "queTSERACJ.sql");
			queTSERACJ.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERACJ.setReuseStatements(true);
			ResultSet rsTSERACJ = queTSERACJ.executeQuery();

			if (rsTSERACJ.next()) {
				Grid gridAcoes = new Grid();
				gridAcoes.classNames = "fixed";
				gridAcoes.title = "Ações Judiciais";

				gridAcoes.footer = new GridFooter();
				gridAcoes.footer.fields.put("QTDACOES",
						new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));

				// The lawsuit value uses SumFooterReducer, so the footer adds up the per-row
				// values. The occurrence count still shows the last row's value.
				gridAcoes.footer.fields.put("VALOR", new GridFooterField("Total", new SumFooterReducer(), true));

				dataResult.data.add(buildGrid(gridAcoes, rsTSERACJ, "AcoesJudiciais", COLUMNS_COLSPAN,
						LIST_COLUMN_GROUP, null, null));
			} else {
				dataResult.data.add(new Custom("Ações judiciais", "empty"));
			}

			NativeSql queTSERPROT = new NativeSql(jdbc);
			queTSERPROT.loadSql(this.getClass(), "queTSERPROT.sql");
			queTSERPROT.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERPROT.setReuseStatements(true);
			ResultSet rsTSERPROT = queTSERPROT.executeQuery();

			if (rsTSERPROT.next()) {
				Grid gridProtesto = new Grid();
				gridProtesto.classNames = "fixed";
				gridProtesto.title = "Protestos";

				gridProtesto.footer = new GridFooter();
				gridProtesto.footer.fields.put("QTDPROTESTO",
						new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));

				// As for lawsuits, the protest value footer is summed across rows, while the count
				// footer takes the last row's value.
				gridProtesto.footer.fields.put("VALOR", new GridFooterField("Total", new SumFooterReducer(), true));

				dataResult.data.add(buildGrid(gridProtesto, rsTSERPROT, "Protestos", COLUMNS_COLSPAN,
						LIST_COLUMN_GROUP, null, null));
			} else {
				dataResult.data.add(new Custom("Protestos", "empty"));
			}

		}

		// The main result set stays open until every section is built, because buildForm still
		// reads rsTSERRLT for the Quadro societário block after several other queries have run.
		NativeSql.releaseResources(queTSERRLT);
		JdbcUtils.closeResultSet(rsTSERRLT);
	}

}
