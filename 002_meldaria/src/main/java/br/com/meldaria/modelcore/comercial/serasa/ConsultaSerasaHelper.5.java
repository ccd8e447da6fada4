package br.com.meldaria.modelcore.comercial.serasa;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.serasa.dto.Column;
import br.com.meldaria.modelcore.comercial.serasa.dto.Custom;
import br.com.meldaria.modelcore.comercial.serasa.dto.DataResult;
import br.com.meldaria.modelcore.comercial.serasa.dto.FieldCustom;
import br.com.meldaria.modelcore.comercial.serasa.dto.Grid;
import br.com.meldaria.modelcore.comercial.serasa.dto.GridFooter;
import br.com.meldaria.modelcore.comercial.serasa.dto.GridFooterField;
import br.com.meldaria.modelcore.comercial.serasa.dto.MultiLayout;
import br.com.meldaria.modelcore.comercial.serasa.dto.ValueFooterReducer;
import br.com.meldaria.modelcore.comercial.serasa.resources.LoadSql;
import br.com.meldaria.modelcore.comercial.serasa.util.SerasaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConsultaSerasaHelper {

	/**
	 * Builds the payment-capacity block from the BPPG rows. A non-negative CAPACIDADE yields a
	 * Custom entry with the band text and the formatted value. Errors are registered as
	 * CORE_E07395.
	 */
	private DataResult montaCapacidadePagamento(BigDecimal nuConsulta, DataResult dataResult, JdbcWrapper jdbc)
			throws Exception {
		NativeSql queTSERBSS = null;
		ResultSet rsTserF900 = null;
		String title = "Capacidade de pagamento";
		try {
			queTSERBSS = new NativeSql(jdbc);
			queTSERBSS.loadSql(LoadSql.class, "queTSERF900.sql");
			queTSERBSS.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERBSS.setNamedParameter("CODFEAT", "BPPG");
			queTSERBSS.setReuseStatements(true);
			rsTserF900 = queTSERBSS.executeQuery();
			MultiLayout quadro = new MultiLayout();
			quadro.title = "Capacidade de pagamento";

			// Only the first returned row is used.
			if (rsTserF900.next()) {
				if ("0".equals(rsTserF900.getString("SUBTIPO"))) {
					String texto = rsTserF900.getString("MENSAGEM");
					createGridHeader(quadro, texto);
				} else if ("1".equals(rsTserF900.getString("SUBTIPO"))) {
					String[] campos = new String[] { "CAPACIDADE" };

					BigDecimal valor = rsTserF900.getBigDecimal(campos[0]);
					if (valor.compareTo(BigDecimal.ZERO) >= 0) {
						BigDecimal vlrMin = BigDecimal.ZERO;
						BigDecimal vlrMax = BigDecimal.ZERO;
						// Bands are 500 wide: 0–500, 501–1000, and so on up to 4501–5000. Anything
						// from 5001 up falls into the last band.
						if (valor.compareTo(BigDecimal.ZERO) >= 0 && valor.compareTo(BigDecimal.valueOf(500L)) <= 0) {
							vlrMin = BigDecimal.ZERO;
							vlrMax = BigDecimal.valueOf(500L);
						} else if (valor.compareTo(BigDecimal.valueOf(501L)) >= 0
								&& valor.compareTo(BigDecimal.valueOf(1000L)) <= 0) {
							vlrMin = BigDecimal.valueOf(501L);
							vlrMax = BigDecimal.valueOf(1000L);
						} else if (valor.compareTo(BigDecimal.valueOf(1001L)) >= 0
								&& valor.compareTo(BigDecimal.valueOf(1500L)) <= 0) {
							vlrMin = BigDecimal.valueOf(1001L);
							vlrMax = BigDecimal.valueOf(1500L);
						} else if (valor.compareTo(BigDecimal.valueOf(1501L)) >= 0
								&& valor.compareTo(BigDecimal.valueOf(2000L)) <= 0) {
							vlrMin = BigDecimal.valueOf(1501L);
							vlrMax = BigDecimal.valueOf(2000L);
						} else if (valor.compareTo(BigDecimal.valueOf(2001L)) >= 0
								&& valor.compareTo(BigDecimal.valueOf(2500L)) <= 0) {
							vlrMin = BigDecimal.valueOf(2001L);
							vlrMax = BigDecimal.valueOf(2500L);
						} else if (valor.compareTo(BigDecimal.valueOf(2501L)) >= 0
								&& valor.compareTo(BigDecimal.valueOf(3000L)) <= 0) {
							vlrMin = BigDecimal.valueOf(2501L);
							vlrMax = BigDecimal.valueOf(3000L);
						} else if (valor.compareTo(BigDecimal.valueOf(3001L)) >= 0
								&& valor.compareTo(BigDecimal.valueOf(3500L)) <= 0) {
							vlrMin = BigDecimal.valueOf(3001L);
							vlrMax = BigDecimal.valueOf(3500L);
						} else if (valor.compareTo(BigDecimal.valueOf(3501L)) >= 0
								&& valor.compareTo(BigDecimal.valueOf(4000L)) <= 0) {
							vlrMin = BigDecimal.valueOf(3501L);
							vlrMax = BigDecimal.valueOf(4000L);
						} else if (valor.compareTo(BigDecimal.valueOf(4001L)) >= 0
								&& valor.compareTo(BigDecimal.valueOf(4500L)) <= 0) {
							vlrMin = BigDecimal.valueOf(4001L);
							vlrMax = BigDecimal.valueOf(4500L);
						} else if (valor.compareTo(BigDecimal.valueOf(4501L)) >= 0
								&& valor.compareTo(BigDecimal.valueOf(5000L)) <= 0) {
							vlrMin = BigDecimal.valueOf(4501L);
							vlrMax = BigDecimal.valueOf(5000L);
						} else if (valor.compareTo(BigDecimal.valueOf(5001L)) >= 0) {
							vlrMin = BigDecimal.valueOf(5001L);
							vlrMax = BigDecimal.valueOf(9999L);
						}

						String textoMeio = "entre R$";
						textoMeio = textoMeio + SerasaUtils.formatField(vlrMin, 2, "", 2, true);
						textoMeio = textoMeio + " e R$";
						textoMeio = textoMeio + SerasaUtils.formatField(vlrMax, 2, "", 2, true);
						// From 5001 up, only the lower bound is shown ("acima de"), so the 9999
						// upper bound never appears in the text.
						if (valor.compareTo(BigDecimal.valueOf(5001L)) >= 0) {
							textoMeio = "acima de R$";
							textoMeio = textoMeio + SerasaUtils.formatField(vlrMin, 2, "", 2, true);
						}
						String texto = "O consumidor pode possuir uma Capacidade Mensal de Pagamento ";
						texto = texto + textoMeio;
						texto = texto
								+ " para assumir um novo compromisso financeiro. Esta estimativa é baseada nas melhores práticas e modelos"
								+ " estatísticos, mas pode não refletir a capacidade real da pessoa para aquisição de novo compromisso financeiro. ";

						
						Custom rcs = new Custom("Capacidade de pagamento", "capacitpagamento", campos, "DetalhesF900",
								rsTserF900);
						rcs.addCustomField("TEXTO", new FieldCustom(""), texto);
						BigDecimal capacidade = rsTserF900.getBigDecimal(campos[0]);
						rcs.addCustomField("CAPACFORMATADO", new FieldCustom(""), "R$".concat(SerasaUtils.formatField(capacidade, 2, "", 2, true)));

						dataResult.data.add(rcs);
					}
				}
			}


		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07395",
					new Exception("Erro ao montar bloco de \"Capacidade de pagamento\"!", e));
		} finally {
			NativeSql.releaseResources(queTSERBSS);
			JdbcUtils.closeResultSet(rsTserF900);
		}

		return dataResult;
	}

	/**
	 * Builds the "Anotações e Consultas ao SPC" block from the SPF3 rows, dispatching on SUBTIPO.
	 * Any error is registered as CORE_E07396 and rethrown.
	 */
	private DataResult montaAnotacoesConsultaSPC(BigDecimal nuConsulta, DataResult dataResult, JdbcWrapper jdbc)
			throws Exception {
		NativeSql queTSERBSS = null;
		ResultSet rsTserF900 = null;
		boolean existeAnotacoes = false;
		boolean existeConsulta = false;
		String totalConsulta = "";
		String title = "Anotações e Consultas ao SPC";

		try {
			queTSERBSS = new NativeSql(jdbc);
			queTSERBSS.loadSql(LoadSql.class, "queTSERF900.sql");
			queTSERBSS.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERBSS.setNamedParameter("CODFEAT", "SPF3");
			queTSERBSS.setReuseStatements(true);
			rsTserF900 = queTSERBSS.executeQuery();
			MultiLayout quadro = new MultiLayout();
			quadro.title = "Anotações e Consultas ao SPC";

			Grid gridAnotacoes = buildGridAnotacoes();
			Grid gridConsultaParte1 = buildGridConsulta(true, null);
			Grid gridConsultaParte2 = null;
			Map<String, Object> field = new LinkedHashMap();
			Map<String, String> nadaConsta = new LinkedHashMap();
			while (rsTserF900.next()) {
				String subtipo = rsTserF900.getString("SUBTIPO");
				String tipo = rsTserF900.getString("TIPO");

				switch (subtipo) {
				case "000":
					// "Nothing on record" messages are kept per TIPO. "A" feeds the annotations
					// section and "C" the consultations section, and each is used only when that
					// section has no data rows.
					nadaConsta.put(tipo, rsTserF900.getString("MENSAGEM"));
					break;
				case "001":
					// Unknown TIPO codes leave the role column blank.
					String tipoCompAfinAva = "C".equals(tipo) ? "Comprador"
							: ("F".equals(tipo) ? "Fiador" : ("A".equals(tipo) ? "Avalista" : ""));
					// Each "001" record starts a fresh map. The "002" and "003" records that
					// follow fill the same map. The row is emitted only on "003", so the three
					// subtypes must arrive in that order for one annotation.
					field = inializeFieldAnotacoes();
					field.put("DTINC",
							SerasaUtils.formatField(rsTserF900.getTimestamp("DTINC"), 0, "", 0, false));
					field.put("DTVENC",
							SerasaUtils.formatField(rsTserF900.getTimestamp("DTVENC"), 0, "", 0, false));
					field.put("VLRTOT",
							SerasaUtils.formatField(rsTserF900.getBigDecimal("VLRTOT"), 2, "", 2, true));
					field.put("TIPO", tipoCompAfinAva);
					// An empty contract number is shown as "00".
					field.put("NUMCON",
							!"".equals(rsTserF900.getString("NUMCON")) ? rsTserF900.getString("NUMCON") : "00");
					existeAnotacoes = true;
					break;
				case "002":
					field.put("NOMASS", rsTserF900.getString("NOMASS"));
					field.put("CIDADE", rsTserF900.getString("CIDADE").concat("/").concat(rsTserF900.getString("UF")));
					break;
				case "003":
					field.put("ORIGEM", rsTserF900.getString("ORIGEM"));
					gridAnotacoes.rows.add(buildLinhaAnotacoes(field));
					break;
				case "004":
					// The total arrives scaled by 100 and is divided before formatting. For
					// example, 123456 is shown as 1234.56.
					gridAnotacoes.footer.getValues().put("VLRTOTGERAL",
							SerasaUtils.formatField(rsTserF900.getBigDecimal("VLRTOT")
									.divide(BigDecimal.valueOf(100), BigDecimalUtil.MATH_CTX), 2, "", 2, true));
					break;
				case "005":
					gridAnotacoes.footer.getValues().put("QTDOCORRENCIA",
							SerasaUtils.formatField(rsTserF900.getBigDecimal("QUANTIDADE"), 2, "", 0, false));
					break;
				case "006":
					ArrayList<String> linha = new ArrayList<String>();
					linha.add(SerasaUtils.formatField(rsTserF900.getTimestamp("DTPROC"), 0, "", 0, false));
					linha.add(rsTserF900.getString("NOMASS"));
					
					gridConsultaParte1.rows.add(linha);
					existeConsulta = true;
					
					break;
				case "007":
					try {
						gridConsultaParte2 = buildGridConsulta(false, rsTserF900);
						// Values are added in the order QUANTATUAL, then QUANTMES1 to QUANTMES6.
						// This matches the "Mês atual" column followed by the six month columns
						// built by buildMesConsulta.
						ArrayList<String> linha2 = new ArrayList<String>();
						linha2.add(SerasaUtils.formatField(rsTserF900.getBigDecimal("QUANTATUAL"), 2, "", 0, false));
						linha2.add(SerasaUtils.formatField(rsTserF900.getBigDecimal("QUANTMES1"), 2, "", 0, false));
						linha2.add(SerasaUtils.formatField(rsTserF900.getBigDecimal("QUANTMES2"), 2, "", 0, false));
						linha2.add(SerasaUtils.formatField(rsTserF900.getBigDecimal("QUANTMES3"), 2, "", 0, false));
						linha2.add(SerasaUtils.formatField(rsTserF900.getBigDecimal("QUANTMES4"), 2, "", 0, false));
						linha2.add(SerasaUtils.formatField(rsTserF900.getBigDecimal("QUANTMES5"), 2, "", 0, false));
						linha2.add(SerasaUtils.formatField(rsTserF900.getBigDecimal("QUANTMES6"), 2, "", 0, false));
						gridConsultaParte2.rows.add(linha2);
						totalConsulta = SerasaUtils.formatField(rsTserF900.getBigDecimal("QUANTIDADE"), 2, "", 0, false);
					} catch (Exception e) {
						e.printStackTrace();
						existeConsulta = false;
					}
					break;
				}
			}

			if (existeAnotacoes) {
				createGridHeader(quadro, "Anotações");
				quadro.blocks.add(gridAnotacoes);
			} else { 
				if (StringUtils.isNotEmpty(nadaConsta.get("A"))) {
					createGridHeader(quadro, "Anotações");
					createGridHeader(quadro, nadaConsta.get("A"));	
				}
			}

			if (existeConsulta) {
				createGridHeader(quadro, "Consultas ao SPC");
				quadro.blocks.add(gridConsultaParte1);
				quadro.blocks.add(gridConsultaParte2);
				createGridHeader(quadro, "TOTAL DE CONSULTAS: " + totalConsulta);
			} else {
				if (StringUtils.isNotEmpty(nadaConsta.get("C"))) {
					createGridHeader(quadro, "Consultas ao SPC");
					createGridHeader(quadro, nadaConsta.get("C"));	
				}
				
			}
			
			// The SPC block is added only when at least one section produced something.
			if (!quadro.blocks.isEmpty()) {
				dataResult.data.add(quadro);
			}

		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07396",
					new Exception("Erro ao montar bloco de \"Anotações e Consultas ao SPC\"!", e));
		} finally {
			// Both the statement and the result set are released here on every path, including
			// after an error.
			NativeSql.releaseResources(queTSERBSS);
			JdbcUtils.closeResultSet(rsTserF900);
		}

		return dataResult;
	}

	/**
	 * Part 1 is the date/segment grid for "006" rows. Part 2 is the monthly count grid and needs
	 * the current "007" row for REFATUAL.
	 */
	private Grid buildGridConsulta(boolean gridParte1, ResultSet rsTserF900) throws Exception {
		if (gridParte1) {
			Grid grid = new Grid();
			grid.columns.add(new ArrayList<Column>());
			grid.columns.get(0).add(new Column("DATCON", "Data"));
			grid.columns.get(0).add(new Column("NOMASS", "Segmento"));
			return grid;
		} else {
			Grid grid = new Grid();
			grid.columns.add(new ArrayList<Column>());
			grid.columns.add(new ArrayList<Column>());
			// The first header row holds a single column labelled with the first four characters
			// of REFATUAL.
			grid.columns.get(0).add(new Column("ANOATUAL", rsTserF900.getString("REFATUAL").substring(0, 4), 7));
			grid.columns.get(1).add(new Column("QUANTATUAL", "Mês atual"));
			grid = buildMesConsulta(grid, rsTserF900);
			return grid;
		}
	}

	private Grid buildMesConsulta(Grid grid, ResultSet rsTserF900) throws Exception {
		Map<Integer, String> mesesAbreviados = new HashMap<>();
		mesesAbreviados.put(1, "Jan");
		mesesAbreviados.put(2, "Fev");
		mesesAbreviados.put(3, "Mar");
		mesesAbreviados.put(4, "Abr");
		mesesAbreviados.put(5, "Mai");
		mesesAbreviados.put(6, "Jun");
		mesesAbreviados.put(7, "Jul");
		mesesAbreviados.put(8, "Ago");
		mesesAbreviados.put(9, "Set");
		mesesAbreviados.put(10, "Out");
		mesesAbreviados.put(11, "Nov");
		mesesAbreviados.put(12, "Dez");

		// REFATUAL is read as four year digits followed by two month digits. The six columns start
		// at the month before the current one and go backwards, wrapping from 0 to 12. For
		// example, month digits 02 give Jan, Dez, Nov, Out, Set, Ago.
		int mesAtual = Integer.parseInt(rsTserF900.getString("REFATUAL").substring(4, 6));
		mesAtual--;
		for (int i = 0; i < 6; i++) {
			if (mesAtual == 0)
				mesAtual = 12;
			// The column key is the uppercased abbreviation (for example "JAN") and the label
			// keeps its original case.
			grid.columns.get(1).add(new Column(mesesAbreviados.get(mesAtual).toUpperCase(), mesesAbreviados.get(mesAtual)));
			mesAtual--;
		}
		
		return grid;
	}

	private Grid buildGridAnotacoes() {
		Grid grid = new Grid();
		grid.columns.add(new ArrayList<Column>());
		grid.columns.get(0).add(new Column("DTINC", "Data da Inclusão"));
		grid.columns.get(0).add(new Column("DTVENC", "Data do Vencimento"));
		grid.columns.get(0).add(new Column("NUMCON", "Contrato"));
		grid.columns.get(0).add(new Column("TIPO", "Comprador/Fiador/Avalista"));
		grid.columns.get(0).add(new Column("VLRTOT", "Valor (R$)"));
		grid.columns.get(0).add(new Column("CIDADE", "Cidade/UF"));
		grid.columns.get(0).add(new Column("NOMASS", "Associador Credor"));
		grid.columns.get(0).add(new Column("ORIGEM", "Origem"));
		

		grid.footer = new GridFooter();
		// These footer keys are the ones filled by the "005" and "004" records.
		grid.footer.getFields().put("QTDOCORRENCIA", new GridFooterField("Total de Ocorrências:", new ValueFooterReducer(), false));
		grid.footer.getFields().put("VLRTOTGERAL", new GridFooterField("Total do Valor (R$):", new ValueFooterReducer(), false));

		return grid;
	}

	/**
	 * Turns the map into a row by iteration order alone, so it relies on the LinkedHashMap key
	 * order from inializeFieldAnotacoes. Putting a value again for an existing key keeps that
	 * key's position. Each value must be a String or null, or the cast fails.
	 */
	private ArrayList<String> buildLinhaAnotacoes(Map<String, Object> field) {
		ArrayList<String> linha = new ArrayList<String>();
		
		for(Map.Entry<String, Object> entry : field.entrySet()) {
			linha.add((String) entry.getValue());
		}

		return linha;
	}

	/**
	 * Keys are inserted in the same order as the columns of buildGridAnotacoes, so this map fixes
	 * the cell order of every annotation row. Adding, removing or reordering a key here without
	 * doing the same to the columns shifts values into the wrong columns.
	 */
	private Map<String, Object> inializeFieldAnotacoes() {
		Map<String, Object> field = new LinkedHashMap<>();
		field.put("DTINC", null);
		field.put("DTVENC", null);
		field.put("NUMCON", null);
		field.put("TIPO", null);
		field.put("VLRTOT", null);
		field.put("CIDADE", null);
		field.put("NOMASS", null);
		field.put("ORIGEM", null);
		return field;
	}
}
