package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.cfg.metas.util.ConfiguracaoMetasUtils;
import br.com.meldaria.modelcore.util.impoexpoplanilha.DTO_Dimensao;
import br.com.meldaria.modelcore.util.impoexpoplanilha.ImportExportConfig;
import br.com.meldaria.modelcore.util.impoexpoplanilha.LinhaImportada;
import br.com.meldaria.modelcore.util.impoexpoplanilha.ValoresPeriodo;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.gson.JsonParseException;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PlanejamentoOrcamentarioHelpperComercial extends PlanejamentoOrcamentarioHelpper {

	/**
	 * Flips the sign of every planned and official value. Null slots stay null.
	 */
	public void negativarValores(Row rowImportada) {
		rowImportada.PREVISTO1 = rowImportada.PREVISTO1 != null ? rowImportada.PREVISTO1.negate() : rowImportada.PREVISTO1;
		rowImportada.PREVISTO2 = rowImportada.PREVISTO2 != null ? rowImportada.PREVISTO2.negate() : rowImportada.PREVISTO2;
		rowImportada.PREVISTO3 = rowImportada.PREVISTO3 != null ? rowImportada.PREVISTO3.negate() : rowImportada.PREVISTO3;
		rowImportada.PREVISTO4 = rowImportada.PREVISTO4 != null ? rowImportada.PREVISTO4.negate() : rowImportada.PREVISTO4;
		rowImportada.PREVISTO5 = rowImportada.PREVISTO5 != null ? rowImportada.PREVISTO5.negate() : rowImportada.PREVISTO5;
		rowImportada.PREVISTO6 = rowImportada.PREVISTO6 != null ? rowImportada.PREVISTO6.negate() : rowImportada.PREVISTO6;
		rowImportada.PREVISTO7 = rowImportada.PREVISTO7 != null ? rowImportada.PREVISTO7.negate() : rowImportada.PREVISTO7;
		rowImportada.PREVISTO8 = rowImportada.PREVISTO8 != null ? rowImportada.PREVISTO8.negate() : rowImportada.PREVISTO8;
		rowImportada.PREVISTO9 = rowImportada.PREVISTO9 != null ? rowImportada.PREVISTO9.negate() : rowImportada.PREVISTO9;
		rowImportada.PREVISTO10 = rowImportada.PREVISTO10 != null ? rowImportada.PREVISTO10.negate() : rowImportada.PREVISTO10;
		rowImportada.PREVISTO11 = rowImportada.PREVISTO11 != null ? rowImportada.PREVISTO11.negate() : rowImportada.PREVISTO11;
		rowImportada.PREVISTO12 = rowImportada.PREVISTO12 != null ? rowImportada.PREVISTO12.negate() : rowImportada.PREVISTO12;

		rowImportada.PREVISTOOFICIAL1 = rowImportada.PREVISTOOFICIAL1 != null ? rowImportada.PREVISTOOFICIAL1.negate() : rowImportada.PREVISTOOFICIAL1;
		rowImportada.PREVISTOOFICIAL2 = rowImportada.PREVISTOOFICIAL2 != null ? rowImportada.PREVISTOOFICIAL2.negate() : rowImportada.PREVISTOOFICIAL2;
		rowImportada.PREVISTOOFICIAL3 = rowImportada.PREVISTOOFICIAL3 != null ? rowImportada.PREVISTOOFICIAL3.negate() : rowImportada.PREVISTOOFICIAL3;
		rowImportada.PREVISTOOFICIAL4 = rowImportada.PREVISTOOFICIAL4 != null ? rowImportada.PREVISTOOFICIAL4.negate() : rowImportada.PREVISTOOFICIAL4;
		rowImportada.PREVISTOOFICIAL5 = rowImportada.PREVISTOOFICIAL5 != null ? rowImportada.PREVISTOOFICIAL5.negate() : rowImportada.PREVISTOOFICIAL5;
		rowImportada.PREVISTOOFICIAL6 = rowImportada.PREVISTOOFICIAL6 != null ? rowImportada.PREVISTOOFICIAL6.negate() : rowImportada.PREVISTOOFICIAL6;
		rowImportada.PREVISTOOFICIAL7 = rowImportada.PREVISTOOFICIAL7 != null ? rowImportada.PREVISTOOFICIAL7.negate() : rowImportada.PREVISTOOFICIAL7;
		rowImportada.PREVISTOOFICIAL8 = rowImportada.PREVISTOOFICIAL8 != null ? rowImportada.PREVISTOOFICIAL8.negate() : rowImportada.PREVISTOOFICIAL8;
		rowImportada.PREVISTOOFICIAL9 = rowImportada.PREVISTOOFICIAL9 != null ? rowImportada.PREVISTOOFICIAL9.negate() : rowImportada.PREVISTOOFICIAL9;
		rowImportada.PREVISTOOFICIAL10 = rowImportada.PREVISTOOFICIAL10 != null ? rowImportada.PREVISTOOFICIAL10.negate() : rowImportada.PREVISTOOFICIAL10;
		rowImportada.PREVISTOOFICIAL11 = rowImportada.PREVISTOOFICIAL11 != null ? rowImportada.PREVISTOOFICIAL11.negate() : rowImportada.PREVISTOOFICIAL11;
		rowImportada.PREVISTOOFICIAL12 = rowImportada.PREVISTOOFICIAL12 != null ? rowImportada.PREVISTOOFICIAL12.negate() : rowImportada.PREVISTOOFICIAL12;
	}

	private Map<String, Row> getRowsFromDadosImportados(final EntityFacade entityFacade, List<LinhaImportada> linhas, ImportExportConfig config, DynamicVO configMetaVO) throws Exception {
		final BigDecimal codUsuario = ConfiguracaoMetasUtils.getCodUsuarioLogado();
		boolean exigeAprovacao = exigeAprovacaoOrcamento(configMetaVO, codUsuario);
		// Keys are kept in natural String order, so rows are processed in key order rather than
		// file order.
		Map<String, Row> rowsImportados = new TreeMap<String, Row>(new Comparator() {
			public int compare(Object c1, Object c2) {
				return ((String) c1).compareTo((String) c2);
			}
		});
		Periocidade periodicidade = getPeriocidade(configMetaVO);
		// Per-call cache so that each distinct natureza code is looked up only once per import.
		Map<BigDecimal, String> recDespNaturezas = new HashMap<>();

		for (LinhaImportada linha : linhas) {
			Row row = new Row();

			row.ano = ehMetaPorPeriodo() ? config.getPeriodo() : config.getAno();
			for (DTO_Dimensao dimensao : linha.getDimensoes()) {
				// recDesp is reassigned for every dimension visited. It ends up coming from the
				// detail dimension where the loop breaks, or from the last dimension when none
				// qualifies.
				row.recDesp = "NATUREZA".equals((dimensao.getFiltroEntidade().field).toUpperCase()) ? getTipoNatureza(recDespNaturezas, (BigDecimal) dimensao.getValorCodigoDimensao()) : config.getTipoMeta();
				// Only the first detail dimension with a non-null code becomes the pk. Any
				// dimensions after it are not examined.
				if (dimensao.isUsarComoDetalhe() && dimensao.getValorCodigoDimensao() != null) {
					row.setPk(dimensao.getValorCodigoDimensao().toString());
					break;
				}
			}

			preencherValoresImportados(row, linha.getValoresPeriodo(), periodicidade, exigeAprovacao);
			String rowKey = montarRowKeyLinhaImportada(linha, row);
			// Lines whose key cannot be built are dropped. A later line with the same key replaces
			// the earlier one.
			if (rowKey != null) {
				rowsImportados.put(rowKey, row);
			}
		}

		return rowsImportados;
	}

	private void preencherValoresImportados(Row row, List<ValoresPeriodo> valores, Periocidade periodicidade, boolean exigeAprovacao) {
		// INTERVALO_UNICO fills only PREVISTO1 and never copies to PREVISTOOFICIAL.
		if (Periocidade.INTERVALO_UNICO.equals(periodicidade)) {
			row.PREVISTO1 = getValorPeriodo(valores, 1);
		} else {
			row.PREVISTO1 = getValorPeriodo(valores, 1);
			// The number of filled slots follows the periodicity: MENSAL 12, BIMESTRAL 6,
			// TRIMESTRAL 4, QUADRIMESTRAL 3, SEMESTRAL 2. Any other periodicity fills only
			// PREVISTO1.
			if (Periocidade.MENSAL.equals(periodicidade)) {
				row.PREVISTO2 = getValorPeriodo(valores, 2);
				row.PREVISTO3 = getValorPeriodo(valores, 3);
				row.PREVISTO4 = getValorPeriodo(valores, 4);
				row.PREVISTO5 = getValorPeriodo(valores, 5);
				row.PREVISTO6 = getValorPeriodo(valores, 6);
				row.PREVISTO7 = getValorPeriodo(valores, 7);
				row.PREVISTO8 = getValorPeriodo(valores, 8);
				row.PREVISTO9 = getValorPeriodo(valores, 9);
				row.PREVISTO10 = getValorPeriodo(valores, 10);
				row.PREVISTO11 = getValorPeriodo(valores, 11);
				row.PREVISTO12 = getValorPeriodo(valores, 12);
			} else if (Periocidade.BIMESTRAL.equals(periodicidade)) {
				row.PREVISTO2 = getValorPeriodo(valores, 2);
				row.PREVISTO3 = getValorPeriodo(valores, 3);
				row.PREVISTO4 = getValorPeriodo(valores, 4);
				row.PREVISTO5 = getValorPeriodo(valores, 5);
				row.PREVISTO6 = getValorPeriodo(valores, 6);
			} else if (Periocidade.TRIMESTRAL.equals(periodicidade)) {
				row.PREVISTO2 = getValorPeriodo(valores, 2);
				row.PREVISTO3 = getValorPeriodo(valores, 3);
				row.PREVISTO4 = getValorPeriodo(valores, 4);
			} else if (Periocidade.QUADRIMESTRAL.equals(periodicidade)) {
				row.PREVISTO2 = getValorPeriodo(valores, 2);
				row.PREVISTO3 = getValorPeriodo(valores, 3);
			} else if (Periocidade.SEMESTRAL.equals(periodicidade)) {
				row.PREVISTO2 = getValorPeriodo(valores, 2);
			}
			// Without approval, imported values become official straight away. Unfilled slots copy
			// their null.
			if (!exigeAprovacao) {
				row.PREVISTOOFICIAL1 = row.PREVISTO1;
				row.PREVISTOOFICIAL2 = row.PREVISTO2;
				row.PREVISTOOFICIAL3 = row.PREVISTO3;
				row.PREVISTOOFICIAL4 = row.PREVISTO4;
				row.PREVISTOOFICIAL5 = row.PREVISTO5;
				row.PREVISTOOFICIAL6 = row.PREVISTO6;
				row.PREVISTOOFICIAL7 = row.PREVISTO7;
				row.PREVISTOOFICIAL8 = row.PREVISTO8;
				row.PREVISTOOFICIAL9 = row.PREVISTO9;
				row.PREVISTOOFICIAL10 = row.PREVISTO10;
				row.PREVISTOOFICIAL11 = row.PREVISTO11;
				row.PREVISTOOFICIAL12 = row.PREVISTO12;
			}
		}
	}

	private BigDecimal getValorPeriodo(List<ValoresPeriodo> valores, int periodo) {
		BigDecimal valor = null;
		Integer periodoImportado;

		for (ValoresPeriodo valorPeriodo : valores) {
			periodoImportado = valorPeriodo.getPeridoIndex();
			// peridoIndex is zero-based while periodo is 1-based, so index 0 fills PREVISTO1 and
			// index 11 fills PREVISTO12. The first match wins, and null is returned when no value
			// has that index.
			if (periodoImportado != null && ((periodoImportado.intValue() + 1) == periodo)) {
				valor = valorPeriodo.getValor();
				break;
			}
		}

		return valor;
	}

	private String montarRowKeyLinhaImportada(LinhaImportada linha, Row row) throws JsonParseException, JsonMappingException, IOException {
		Map<String, String> mapFilter = new HashMap<>();
		// ANO and RECDESP are always part of the key, so the same dimensions under a different
		// year or type produce different rows.
		mapFilter.put("ANO", row.ano);
		mapFilter.put("RECDESP", row.recDesp);
		List<String> listaCampos = getNomeCampos();
		for (DTO_Dimensao dimensao : linha.getDimensoes()) {
			for (String campo : listaCampos) {
				// GRUPO and GRUPONAT take the row pk, not the dimension value, and only when a pk
				// was set.
				if (campo.equals(dimensao.getFiltroEntidade().field) && StringUtils.isNotEmpty(row.getPk()) && (campo.equals("GRUPO") || campo.equals("GRUPONAT"))) {
					mapFilter.put(campo, row.getPk());
				}
				// When a dimension matches by configured name, its value must be usable or the
				// whole line gets no key. MARCA accepts any non-empty value, a BigDecimal must be
				// non-zero, and a String must not be empty.
				if (campo.equals(dimensao.getNomeCfg())) {
					if (campo.equals("MARCA") && StringUtils.isNotEmpty(dimensao.getValorCodigoDimensao())) {
						mapFilter.put(campo, dimensao.getValorCodigoDimensao().toString());
						// Stops scanning field names for this dimension once its value has been
						// recorded.
						break;
					} else if ((dimensao.getValorCodigoDimensao() instanceof BigDecimal) && !BigDecimalUtil.isNullOrZero((BigDecimal) dimensao.getValorCodigoDimensao())) {
						mapFilter.put(campo, dimensao.getValorCodigoDimensao().toString());
						break;
					} else if ((dimensao.getValorCodigoDimensao() instanceof String) && StringUtils.getEmptyAsNull((String) dimensao.getValorCodigoDimensao()) != null) {
						mapFilter.put(campo, dimensao.getValorCodigoDimensao().toString());
						break;
					} else {
						return null;
					}
				}

			}
		}

		String rowKey = montarRowKey(mapFilter);
		return rowKey;
	}

	/**
	 * Nomes dos campos usados para reconhecer as dimensões recebidas em
	 * List<DTO_Dimensao>.
	 */
	private List<String> getNomeCampos() {
		List<String> campos = new ArrayList<>();
		campos.add("EMPRESA");
		campos.add("CODPARC");
		campos.add("LOCAL");
		campos.add("REGIAO");
		campos.add("PRODUTO");
		campos.add("GRUPO");
		campos.add("CENTRORESULTADO");
		campos.add("NATUREZA");
		campos.add("UF");
		campos.add("CIDADE");
		campos.add("UF");
		campos.add("PAIS");
		campos.add("CODGER");
		campos.add("PERFIL");
		campos.add("VENDITEM");
		campos.add("VENDEDOR");
		campos.add("EXECUTANTE");
		campos.add("PROJETO");
		campos.add("MARCA");
		campos.add("GRUPONAT");
		return campos;
	}

	private static String getTipoNatureza(Map<BigDecimal, String> recDespNaturezas, BigDecimal codNat) throws Exception {
		if (recDespNaturezas.containsKey(codNat)) {
			return recDespNaturezas.get(codNat);
		}

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		String recDesp = getRecDespNatureza(dwfFacade, codNat);
		recDespNaturezas.put(codNat, recDesp);

		return recDesp;
	}

	public static String getRecDespNatureza(EntityFacade entityFacade, BigDecimal codNat) {
		JdbcWrapper jdbc = null;
		NativeSql query = null;
		// An empty string is returned when the natureza has no TIPNAT or the query fails. The
		// exception is printed, not rethrown.
		String recDesp = "";
		try {
			jdbc = entityFacade.getJdbcWrapper();
			query = new NativeSql(jdbc);
			query.appendSql("SELECT TIPNAT FROM TGFNAT WHERE TIPNAT IS NOT NULL AND CODNAT = :CODNAT");
			query.setNamedParameter("CODNAT", codNat);

			ResultSet rs = query.executeQuery();

			// If several rows come back, the last one read wins.
			while (rs.next()) {
				recDesp = rs.getString(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return recDesp;
	}

	private void preencherRowComDadosImportados(Map<String, Row> mapDadosImportados, Map<String, Row> rows, DynamicVO configMetaVO) {
		// Se as rows já estao montadas faz um merge com o map de importados
		boolean rowsJaMontado = (rows.size() > 0);
		boolean validarPeriodo = configMetaVO.asBoolean("VALPREVIGOR") && configMetaVO.asBigDecimal("PERIODO").intValue() == 4;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Calendar.MONTH is zero-based, so +1 gives 1 to 12, matching the period numbers.
		int mes = cal.get(Calendar.MONTH) + 1;
		for (Map.Entry<String, Row> entryImportado : mapDadosImportados.entrySet()) {
			Row rowImportado = entryImportado.getValue();
			boolean incluir = false;
			if (rowsJaMontado) {
				Row rowParaAdicionar = rows.get(entryImportado.getKey());
				if (rowParaAdicionar != null) {
					incluir = true;
				} else {
					// The imported Row object itself is stored, so the setValorPeriodo calls below
					// write into that same object. For a new row their only effect is the
					// current-month clearing.
					rows.put(entryImportado.getKey(), entryImportado.getValue());
					incluir = true;
				}
			} else if (!rows.containsKey(entryImportado.getKey())) {
				rows.put(entryImportado.getKey(), entryImportado.getValue());
				incluir = true;
			}

			// All twelve PREVISTO slots are overwritten, nulls included, so an existing row loses
			// any value the import leaves empty. PREVISTOOFICIAL fields are never touched here.
			if (incluir) {
				setValorPeriodo(rows, entryImportado.getKey(), 1, mes, rowImportado.PREVISTO1, validarPeriodo);
				setValorPeriodo(rows, entryImportado.getKey(), 2, mes, rowImportado.PREVISTO2, validarPeriodo);
				setValorPeriodo(rows, entryImportado.getKey(), 3, mes, rowImportado.PREVISTO3, validarPeriodo);
				setValorPeriodo(rows, entryImportado.getKey(), 4, mes, rowImportado.PREVISTO4, validarPeriodo);
				setValorPeriodo(rows, entryImportado.getKey(), 5, mes, rowImportado.PREVISTO5, validarPeriodo);
				setValorPeriodo(rows, entryImportado.getKey(), 6, mes, rowImportado.PREVISTO6, validarPeriodo);
				setValorPeriodo(rows, entryImportado.getKey(), 7, mes, rowImportado.PREVISTO7, validarPeriodo);
				setValorPeriodo(rows, entryImportado.getKey(), 8, mes, rowImportado.PREVISTO8, validarPeriodo);
				setValorPeriodo(rows, entryImportado.getKey(), 9, mes, rowImportado.PREVISTO9, validarPeriodo);
				setValorPeriodo(rows, entryImportado.getKey(), 10, mes, rowImportado.PREVISTO10, validarPeriodo);
				setValorPeriodo(rows, entryImportado.getKey(), 11, mes, rowImportado.PREVISTO11, validarPeriodo);
				setValorPeriodo(rows, entryImportado.getKey(), 12, mes, rowImportado.PREVISTO12, validarPeriodo);

			}
		}
	}

	private void setValorPeriodo(Map<String, Row> rows, String chave, int periodo, int mes, BigDecimal valor, boolean validarPeriodo) {
		// Clearing only happens when VALPREVIGOR is set and PERIODO is 4. In that case every
		// period up to and including the current month becomes null. For example, in May (mes = 5)
		// periods 1 to 5 are cleared and 6 to 12 take the imported value.
		boolean limpaValor = validarPeriodo && periodo <= mes;
		// A periodo outside 1 to 12 matches no case and is ignored. The key must already be in
		// rows, which the caller ensures before calling.
		switch (periodo) {
		case 1:
			rows.get(chave).PREVISTO1 = limpaValor ? null : valor;
			break;
		case 2:
			rows.get(chave).PREVISTO2 = limpaValor ? null : valor;
			break;
		case 3:
			rows.get(chave).PREVISTO3 = limpaValor ? null : valor;
			break;
		case 4:
			rows.get(chave).PREVISTO4 = limpaValor ? null : valor;
			break;
		case 5:
			rows.get(chave).PREVISTO5 = limpaValor ? null : valor;
			break;
		case 6:
			rows.get(chave).PREVISTO6 = limpaValor ? null : valor;
			break;
		case 7:
			rows.get(chave).PREVISTO7 = limpaValor ? null : valor;
			break;
		case 8:
			rows.get(chave).PREVISTO8 = limpaValor ? null : valor;
			break;
		case 9:
			rows.get(chave).PREVISTO9 = limpaValor ? null : valor;
			break;
		case 10:
			rows.get(chave).PREVISTO10 = limpaValor ? null : valor;
			break;
		case 11:
			rows.get(chave).PREVISTO11 = limpaValor ? null : valor;
			break;
		case 12:
			rows.get(chave).PREVISTO12 = limpaValor ? null : valor;
			break;
		}
	}

}
