package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.cfg.metas.util.ConfiguracaoMetasUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class PlanejamentoOrcamentarioHelpperComercial extends PlanejamentoOrcamentarioHelpper {

	/**
	 * Carrega dados da meta (TGFMET) conforme periodicidade.
	 */
	private void carregaDadosTGMMET(Map<String, Row> mapDados, BigDecimal codMeta, String ano, String recDesp,
			FiltroEntidade entidade, JdbcWrapper jdbc, Periocidade periocidade, int mes) throws Exception, SQLException {

		// One SQL file is chosen per periodicity. Monthly and the grouped periodicities share
		// queDadosTGFMET.sql and differ only in which columns are read.
		NativeSql queTGFMET = new NativeSql(jdbc);

		if (Periocidade.INTERVALO_UNICO.equals(periocidade)) {
			queTGFMET.loadSql(this.getClass(), "queDadosTGFMET_INT_UNICO.sql");
		} else if (Periocidade.SEMANAL.equals(periocidade)) {
			queTGFMET.loadSql(this.getClass(), "queDadosTGFMET_SEMANAL.sql");
		} else if (Periocidade.DIARIA.equals(periocidade)) {
			queTGFMET.loadSql(this.getClass(), "queDadosTGFMET_DIARIA.sql");
		} else {
			queTGFMET.loadSql(this.getClass(), "queDadosTGFMET.sql");
		}

		queTGFMET.setNamedParameter("CODMETA", codMeta);
		// The query is filtered by the logged-in user as well as the goal.
		queTGFMET.setNamedParameter("CODUSU", ConfiguracaoMetasUtils.getCodUsuarioLogado());

		if (Periocidade.SEMANAL.equals(periocidade)) {
			PlanejamentoOrcamentarioUtils.montaSemanas(ano, mes, queTGFMET);
			// ano must parse as an integer, or a NumberFormatException is thrown. ${ANO_ANTERIOR}
			// gets the year before ano.
			int anoAnteriror = Integer.parseInt(ano);
			StringUtils.replaceString("${ANO_ANTERIOR}", String.valueOf(anoAnteriror - 1), queTGFMET.getSqlBuf());
		}
		
		if (Periocidade.DIARIA.equals(periocidade)) {
			PlanejamentoOrcamentarioUtils.montaDias(ano, mes, queTGFMET);
		}

		// The single-interval query gets no ${ANO} substitution. Every other periodicity has it
		// replaced after the week or day columns are built.
		if (!Periocidade.INTERVALO_UNICO.equals(periocidade)) {
			StringUtils.replaceString("${ANO}", ano, queTGFMET.getSqlBuf());
		} 

		// "Q" is tested first, so quantity wins even for the Natureza entity. Natureza in turn
		// wins over "R". Any other recDesp, null included, falls through to DESPESA.
		if ("Q".equals(recDesp)) {
			queTGFMET.removeSQLComment("QTD");
			queTGFMET.doSQLComment("REALREC - REALDESP");
		} else if ("Natureza".equals(entidade.entity)) {
			queTGFMET.removeSQLComment("NATUREZA");
		} else if ("R".equals(recDesp)) {
			queTGFMET.removeSQLComment("RECEITA");
		} else {
			queTGFMET.removeSQLComment("DESPESA");
		}

		ResultSet rsQueTGFMET = queTGFMET.executeQuery();

		while (rsQueTGFMET.next()) {
			Row row = new Row();

			// A single interval has unnumbered PREVISTO and REALIZADO columns, mapped into slot 1
			// only.
			if (Periocidade.INTERVALO_UNICO.equals(periocidade)) {
				row.PREVISTO1 = rsQueTGFMET.getBigDecimal("PREVISTO");
				row.PREVISTOOFICIAL1 = row.PREVISTO1;
				row.REALIZADO1 = rsQueTGFMET.getBigDecimal("REALIZADO");
			} else {
				row.PREVISTO1 = rsQueTGFMET.getBigDecimal("PREVISTO1");
				row.REALIZADO1 = rsQueTGFMET.getBigDecimal("REALIZADO1");

				// Periodicities not listed below read only slot 1.
				if (Periocidade.MENSAL.equals(periocidade)) {
					row.PREVISTO2 = rsQueTGFMET.getBigDecimal("PREVISTO2");
					row.PREVISTO3 = rsQueTGFMET.getBigDecimal("PREVISTO3");
					row.PREVISTO4 = rsQueTGFMET.getBigDecimal("PREVISTO4");
					row.PREVISTO5 = rsQueTGFMET.getBigDecimal("PREVISTO5");
					row.PREVISTO6 = rsQueTGFMET.getBigDecimal("PREVISTO6");
					row.PREVISTO7 = rsQueTGFMET.getBigDecimal("PREVISTO7");
					row.PREVISTO8 = rsQueTGFMET.getBigDecimal("PREVISTO8");
					row.PREVISTO9 = rsQueTGFMET.getBigDecimal("PREVISTO9");
					row.PREVISTO10 = rsQueTGFMET.getBigDecimal("PREVISTO10");
					row.PREVISTO11 = rsQueTGFMET.getBigDecimal("PREVISTO11");
					row.PREVISTO12 = rsQueTGFMET.getBigDecimal("PREVISTO12");
					row.REALIZADO2 = rsQueTGFMET.getBigDecimal("REALIZADO2");
					row.REALIZADO3 = rsQueTGFMET.getBigDecimal("REALIZADO3");
					row.REALIZADO4 = rsQueTGFMET.getBigDecimal("REALIZADO4");
					row.REALIZADO5 = rsQueTGFMET.getBigDecimal("REALIZADO5");
					row.REALIZADO6 = rsQueTGFMET.getBigDecimal("REALIZADO6");
					row.REALIZADO7 = rsQueTGFMET.getBigDecimal("REALIZADO7");
					row.REALIZADO8 = rsQueTGFMET.getBigDecimal("REALIZADO8");
					row.REALIZADO9 = rsQueTGFMET.getBigDecimal("REALIZADO9");
					row.REALIZADO10 = rsQueTGFMET.getBigDecimal("REALIZADO10");
					row.REALIZADO11 = rsQueTGFMET.getBigDecimal("REALIZADO11");
					row.REALIZADO12 = rsQueTGFMET.getBigDecimal("REALIZADO12");
				} else if (Periocidade.BIMESTRAL.equals(periocidade)) {
					// Bimonthly slot n takes month column 2n-1, the first month of each pair. For
					// example, slot 3 reads PREVISTO5 and REALIZADO5.
					row.PREVISTO2 = rsQueTGFMET.getBigDecimal("PREVISTO3");
					row.PREVISTO3 = rsQueTGFMET.getBigDecimal("PREVISTO5");
					row.PREVISTO4 = rsQueTGFMET.getBigDecimal("PREVISTO7");
					row.PREVISTO5 = rsQueTGFMET.getBigDecimal("PREVISTO9");
					row.PREVISTO6 = rsQueTGFMET.getBigDecimal("PREVISTO11");
					row.REALIZADO2 = rsQueTGFMET.getBigDecimal("REALIZADO3");
					row.REALIZADO3 = rsQueTGFMET.getBigDecimal("REALIZADO5");
					row.REALIZADO4 = rsQueTGFMET.getBigDecimal("REALIZADO7");
					row.REALIZADO5 = rsQueTGFMET.getBigDecimal("REALIZADO9");
					row.REALIZADO6 = rsQueTGFMET.getBigDecimal("REALIZADO11");
				} else if (Periocidade.TRIMESTRAL.equals(periocidade)) {
					// Quarterly slot n takes month column 3n-2. For example, slot 4 reads
					// PREVISTO10.
					row.PREVISTO2 = rsQueTGFMET.getBigDecimal("PREVISTO4");
					row.PREVISTO3 = rsQueTGFMET.getBigDecimal("PREVISTO7");
					row.PREVISTO4 = rsQueTGFMET.getBigDecimal("PREVISTO10");
					row.REALIZADO2 = rsQueTGFMET.getBigDecimal("REALIZADO4");
					row.REALIZADO3 = rsQueTGFMET.getBigDecimal("REALIZADO7");
					row.REALIZADO4 = rsQueTGFMET.getBigDecimal("REALIZADO10");
				} else if (Periocidade.QUADRIMESTRAL.equals(periocidade)) {
					// Four-month slot n takes month column 4n-3. For example, slot 3 reads
					// PREVISTO9.
					row.PREVISTO2 = rsQueTGFMET.getBigDecimal("PREVISTO5");
					row.PREVISTO3 = rsQueTGFMET.getBigDecimal("PREVISTO9");
					row.REALIZADO2 = rsQueTGFMET.getBigDecimal("REALIZADO5");
					row.REALIZADO3 = rsQueTGFMET.getBigDecimal("REALIZADO9");
				} else if (Periocidade.SEMESTRAL.equals(periocidade)) {
					// The second half-year slot takes month column 7.
					row.PREVISTO2 = rsQueTGFMET.getBigDecimal("PREVISTO7");
					row.REALIZADO2 = rsQueTGFMET.getBigDecimal("REALIZADO7");
				} else if (Periocidade.SEMANAL.equals(periocidade)) {
					// ano is parsed again here, with the same NumberFormatException on a
					// non-numeric value.
					int semanas = TimeUtils.getWeeksOfMonth(Integer.valueOf(ano), mes);
					row.PREVISTO2 = rsQueTGFMET.getBigDecimal("PREVISTO2");
					row.PREVISTO3 = rsQueTGFMET.getBigDecimal("PREVISTO3");
					row.PREVISTO4 = rsQueTGFMET.getBigDecimal("PREVISTO4");
					
					row.REALIZADO2 = rsQueTGFMET.getBigDecimal("REALIZADO2");
					row.REALIZADO3 = rsQueTGFMET.getBigDecimal("REALIZADO3");
					row.REALIZADO4 = rsQueTGFMET.getBigDecimal("REALIZADO4");
					
					// Months of 4 weeks read slots 1 to 4 only. Slot 5 is read for 5 weeks, and
					// slots 5 and 6 for 6 weeks.
					if (semanas == 5) {
						row.PREVISTO5 = rsQueTGFMET.getBigDecimal("PREVISTO5");
						row.REALIZADO5 = rsQueTGFMET.getBigDecimal("REALIZADO5");
					}
					if (semanas == 6) {
						row.PREVISTO5 = rsQueTGFMET.getBigDecimal("PREVISTO5");
						row.REALIZADO5 = rsQueTGFMET.getBigDecimal("REALIZADO5");
						
						row.PREVISTO6 = rsQueTGFMET.getBigDecimal("PREVISTO6");
						row.REALIZADO6 = rsQueTGFMET.getBigDecimal("REALIZADO6");
					}
				} else if (Periocidade.DIARIA.equals(periocidade)) {
					int days = TimeUtils.getDaysOfMonth(mes, Integer.valueOf(ano));
					// mes is compared with 1 here for the February branch. The flag is true only
					// when that month has more than 28 days. Note that getDaysOfMonth takes the
					// month first, while getWeeksOfMonth above takes the year first.
					if (mes == 1) {
						row = days > 28 ? montaRowFevereiro(row, rsQueTGFMET, true) : montaRowFevereiro(row, rsQueTGFMET, false);
					} else {
						// Day 31 is read only when the month has more than 30 days. Otherwise slot
						// 31 keeps whatever Row starts with.
						row = days > 30 ? montaRowMes(row, rsQueTGFMET, true) : montaRowMes(row, rsQueTGFMET, false);
					}
				} 
				
				// The official forecast starts equal to the forecast in all 31 slots, including
				// slots the chosen periodicity never filled.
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
				row.PREVISTOOFICIAL13 = row.PREVISTO13;
				row.PREVISTOOFICIAL14 = row.PREVISTO14;
				row.PREVISTOOFICIAL15 = row.PREVISTO15;
				row.PREVISTOOFICIAL16 = row.PREVISTO16;
				row.PREVISTOOFICIAL17 = row.PREVISTO17;
				row.PREVISTOOFICIAL18 = row.PREVISTO18;
				row.PREVISTOOFICIAL19 = row.PREVISTO19;
				row.PREVISTOOFICIAL20 = row.PREVISTO20;
				row.PREVISTOOFICIAL21 = row.PREVISTO21;
				row.PREVISTOOFICIAL22 = row.PREVISTO22;
				row.PREVISTOOFICIAL23 = row.PREVISTO23;
				row.PREVISTOOFICIAL24 = row.PREVISTO24;
				row.PREVISTOOFICIAL25 = row.PREVISTO25;
				row.PREVISTOOFICIAL26 = row.PREVISTO26;
				row.PREVISTOOFICIAL27 = row.PREVISTO27;
				row.PREVISTOOFICIAL28 = row.PREVISTO28;
				row.PREVISTOOFICIAL29 = row.PREVISTO29;
				row.PREVISTOOFICIAL30 = row.PREVISTO30;
				row.PREVISTOOFICIAL31 = row.PREVISTO31;
			}

			// Rows whose key repeats replace the earlier row in mapDados.
			mapDados.put(this.montarRowKeyTGFMET(rsQueTGFMET, ano), row);
		}
	}
	
	/** Preenche os dias 2 a 30 do mês, e o dia 31 quando lastDay. */
	private Row montaRowMes(Row row, ResultSet rsQueTGFMET, boolean lastDay) throws SQLException {
		// Day 1 is filled by the caller before this method runs.
		row.PREVISTO2 = rsQueTGFMET.getBigDecimal("PREVISTO2");
		row.PREVISTO3 = rsQueTGFMET.getBigDecimal("PREVISTO3");
		row.PREVISTO4 = rsQueTGFMET.getBigDecimal("PREVISTO4");
		row.PREVISTO5 = rsQueTGFMET.getBigDecimal("PREVISTO5");
		row.PREVISTO6 = rsQueTGFMET.getBigDecimal("PREVISTO6");
		row.PREVISTO7 = rsQueTGFMET.getBigDecimal("PREVISTO7");
		row.PREVISTO8 = rsQueTGFMET.getBigDecimal("PREVISTO8");
		row.PREVISTO9 = rsQueTGFMET.getBigDecimal("PREVISTO9");
		row.PREVISTO10 = rsQueTGFMET.getBigDecimal("PREVISTO10");
		row.PREVISTO11 = rsQueTGFMET.getBigDecimal("PREVISTO11");
		row.PREVISTO12 = rsQueTGFMET.getBigDecimal("PREVISTO12");
		row.PREVISTO13 = rsQueTGFMET.getBigDecimal("PREVISTO13");
		row.PREVISTO14 = rsQueTGFMET.getBigDecimal("PREVISTO14");
		row.PREVISTO15 = rsQueTGFMET.getBigDecimal("PREVISTO15");
		row.PREVISTO16 = rsQueTGFMET.getBigDecimal("PREVISTO16");
		row.PREVISTO17 = rsQueTGFMET.getBigDecimal("PREVISTO17");
		row.PREVISTO18 = rsQueTGFMET.getBigDecimal("PREVISTO18");
		row.PREVISTO19 = rsQueTGFMET.getBigDecimal("PREVISTO19");
		row.PREVISTO20 = rsQueTGFMET.getBigDecimal("PREVISTO20");
		row.PREVISTO21 = rsQueTGFMET.getBigDecimal("PREVISTO21");
		row.PREVISTO22 = rsQueTGFMET.getBigDecimal("PREVISTO22");
		row.PREVISTO23 = rsQueTGFMET.getBigDecimal("PREVISTO23");
		row.PREVISTO24 = rsQueTGFMET.getBigDecimal("PREVISTO24");
		row.PREVISTO25 = rsQueTGFMET.getBigDecimal("PREVISTO25");
		row.PREVISTO26 = rsQueTGFMET.getBigDecimal("PREVISTO26");
		row.PREVISTO27 = rsQueTGFMET.getBigDecimal("PREVISTO27");
		row.PREVISTO28 = rsQueTGFMET.getBigDecimal("PREVISTO28");
		row.PREVISTO29 = rsQueTGFMET.getBigDecimal("PREVISTO29");
		row.PREVISTO30 = rsQueTGFMET.getBigDecimal("PREVISTO30");
		if(lastDay) {
			row.PREVISTO31 = rsQueTGFMET.getBigDecimal("PREVISTO31");
		}
		row.REALIZADO2 = rsQueTGFMET.getBigDecimal("REALIZADO2");
		row.REALIZADO3 = rsQueTGFMET.getBigDecimal("REALIZADO3");
		row.REALIZADO4 = rsQueTGFMET.getBigDecimal("REALIZADO4");
		row.REALIZADO5 = rsQueTGFMET.getBigDecimal("REALIZADO5");
		row.REALIZADO6 = rsQueTGFMET.getBigDecimal("REALIZADO6");
		row.REALIZADO7 = rsQueTGFMET.getBigDecimal("REALIZADO7");
		row.REALIZADO8 = rsQueTGFMET.getBigDecimal("REALIZADO8");
		row.REALIZADO9 = rsQueTGFMET.getBigDecimal("REALIZADO9");
		row.REALIZADO10 = rsQueTGFMET.getBigDecimal("REALIZADO10");
		row.REALIZADO11 = rsQueTGFMET.getBigDecimal("REALIZADO11");
		row.REALIZADO12 = rsQueTGFMET.getBigDecimal("REALIZADO12");
		row.REALIZADO13 = rsQueTGFMET.getBigDecimal("REALIZADO13");
		row.REALIZADO14 = rsQueTGFMET.getBigDecimal("REALIZADO14");
		row.REALIZADO15 = rsQueTGFMET.getBigDecimal("REALIZADO15");
		row.REALIZADO16 = rsQueTGFMET.getBigDecimal("REALIZADO16");
		row.REALIZADO17 = rsQueTGFMET.getBigDecimal("REALIZADO17");
		row.REALIZADO18 = rsQueTGFMET.getBigDecimal("REALIZADO18");
		row.REALIZADO19 = rsQueTGFMET.getBigDecimal("REALIZADO19");
		row.REALIZADO20 = rsQueTGFMET.getBigDecimal("REALIZADO20");
		row.REALIZADO21 = rsQueTGFMET.getBigDecimal("REALIZADO21");
		row.REALIZADO22 = rsQueTGFMET.getBigDecimal("REALIZADO22");
		row.REALIZADO23 = rsQueTGFMET.getBigDecimal("REALIZADO23");
		row.REALIZADO24 = rsQueTGFMET.getBigDecimal("REALIZADO24");
		row.REALIZADO25 = rsQueTGFMET.getBigDecimal("REALIZADO25");
		row.REALIZADO26 = rsQueTGFMET.getBigDecimal("REALIZADO26");
		row.REALIZADO27 = rsQueTGFMET.getBigDecimal("REALIZADO27");
		row.REALIZADO28 = rsQueTGFMET.getBigDecimal("REALIZADO28");
		row.REALIZADO29 = rsQueTGFMET.getBigDecimal("REALIZADO29");
		row.REALIZADO30 = rsQueTGFMET.getBigDecimal("REALIZADO30");
		if(lastDay) {
			row.REALIZADO31 = rsQueTGFMET.getBigDecimal("REALIZADO31");
		}	
		return row;
	}
}
