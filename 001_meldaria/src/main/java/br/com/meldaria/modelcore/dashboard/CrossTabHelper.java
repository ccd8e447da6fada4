package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds a pivot table from rows of (category, series, value).
 */
public class CrossTabHelper {
	/**
	 * Gera uma tabela dinâmica a partir de um NativeSql
	 * @param sql a instrução em formato NativeSql. O SQL deve estar parametrizado apropriadamente
	 * @param categoryField a expressão padrão SQL contendo os dados da categoria (normalmente a informação aparece no eixo Y). Deve estar em mesmo nível hierárquico da expressão SQL referente a serie (a não ser que seja uma expressão composta) 
	 * @param serieField a expressão padrão SQL contendo os dados da série (normalmente a informação aparece no eixo X). Deve estar em mesmo nível hierárquico da expressão SQL referente a categoria (a não ser que seja uma expressão composta)  
	 * @param valueField a expressão padrão SQL contendo o valor para o cruzamento entre série e categoria 
	 * @param buildCumulativeSumSeries um flag que indica se deve ser gerada uma série especial contendo a soma acumulada dos valores das outras séries.
	 * @param dataProcessor Uma interface que ajuda a adequar os dados antes de montar o objeto {@link TabulatedData} 
	 * @return Um objeto do tipo {@link TabulatedData} com os dados tabulados.  
	 * @throws Exception
	 */
	public static TabulatedData tabulateData(
			NativeSql sql,
			String categoryField,
			String serieField,
			String valueField,
			boolean buildCumulativeSumSeries,
			DataProcessor dataProcessor) throws Exception {

		// Insertion order keeps the output columns in the order in which series first appear in
		// the rows. With cumulative sums on, each "_name" entry sits right after its series.
		Set<String> series = new LinkedHashSet<String>();
		// Rows keep the order in which categories first appear.
		Map<Object, Map<Object, BigDecimal>> rawData = new LinkedHashMap<Object, Map<Object,BigDecimal>>();

		ResultSet rset = sql.executeQuery();
		while (rset.next()) {
			Map<Object, BigDecimal> currentData = null;

			Object category = rset.getObject(categoryField);
			double oldValue = 0;
			
			// Procura pela categoria, e se não a encontrar ainda, cria um novo mapa para armazenar os valores da categoria
			if (rawData.containsKey(category)) {
				currentData = rawData.get(category);
			} else {
				currentData = new HashMap<Object, BigDecimal>();
				rawData.put(category, currentData);
			}

			// The series key is the text of the column value, so a null series value throws
			// NullPointerException.
			String serie = rset.getObject(serieField).toString();

			// Caso seja uma nova série, adiciona ao conjunto de series
			if (!series.contains(serie)) {
				series.add(serie);

				if (buildCumulativeSumSeries) {
					// Esta é uma série artificial que será utilizada mais a frente para gerar um soma acumulada das outras séries existentes
					series.add("_" + serie);
				}
			}

			// Procura se existe algum valor prévio associado a série corrente. Se sim, acumula o valor corrente a ele.
			if (currentData.containsKey(serie)) {
				oldValue = currentData.get(serie).doubleValue();
			}

			// Obtém o valor associado na posição série/categoria. Valores nulos são tratados como zero.
			double value = BigDecimalUtil.getValueOrZero(rset.getBigDecimal(valueField)).doubleValue();
			// The running total is added up as a double before it is stored as a BigDecimal.
			currentData.put(serie, new BigDecimal(oldValue + value));
		}

		// Recupera a tabela crua de dados e formata para o formato de saída da tabela dinâmica
		TabulatedData tabulatedData = new CrossTabHelper.TabulatedData();
		tabulatedData.series = series;
		tabulatedData.data = new ArrayList<Object[]>();

		// Calcula o tamanho da tabela de saída.
		int size = buildCumulativeSumSeries ? 2 * series.size() + 1 : series.size() + 1;

		// Mapa auxiliar para armazenar a soma acumulada das séries artificiais.
		Map<String, Double> cumulativeSum = null;

		// Inicializa o mapa auxiliar caso necessário.
		if (buildCumulativeSumSeries) {
			cumulativeSum = new HashMap<String, Double>();
		}

		// Gera a tabela de saída a partir da tabela de dados crus.
		for (Map.Entry<Object, Map<Object, BigDecimal>> entry : rawData.entrySet()) {
			Map<Object, BigDecimal> currentData = entry.getValue();

			// Formato de cada entrada: { Category, Serie1, Serie2, ..., SerieN }
			Object[] data = new Object[size];

			// A primeira posição do array é a categoria corrente
			data[0] = dataProcessor != null ? dataProcessor.process(entry.getKey(), categoryField) : entry.getKey(); 
			// Column 0 holds the category. Each entry of series fills the next column, in set
			// order.
			int i = 1;

			for (String serie : series) {
				BigDecimal value = null;

				// Gera o a soma acumulada para a série, se necessário (caso exista uma série artificial correspondente)
				if (buildCumulativeSumSeries && serie.startsWith("_")) {
					double sumValue = 0;
					// The cumulative total runs across categories in row order. A category with no
					// value for the series repeats the previous total. For example, X values 2,
					// missing, 3 give _X values 2, 2, 5.
					if (cumulativeSum.containsKey(serie)) {
						sumValue = cumulativeSum.get(serie).doubleValue();
					}						
					String valueSerie = serie.substring(1);
					if (currentData.containsKey(valueSerie)) {
						sumValue += currentData.get(valueSerie).doubleValue();
						cumulativeSum.put(serie, sumValue);
					}

					value = BigDecimal.valueOf(sumValue);
				} else {
					value = currentData.get(serie);
				}

				// With no processor, missing cells become zero. A processor gets null for a
				// missing cell, with the series name as the field.
				data[i] = dataProcessor != null ? dataProcessor.process(value, serie) : BigDecimalUtil.getValueOrZero(value);
				i++;
			}

			tabulatedData.data.add(data);
		}

		return tabulatedData;
	}

	/**
	 * Gera uma tabela dinâmica a partir de um NativeSql
	 * @param sql a instrução em formato NativeSql. O SQL deve estar parametrizado apropriadamente
	 * @param categoryField a expressão padrão SQL contendo os dados da categoria (normalmente a informação aparece no eixo Y) 
	 * @param serieField a expressão padrão SQL contendo os dados da série (normalmente a informação aparece no eixo X) 
	 * @param valueField a expressão padrão SQL contendo o valor para o cruzamento entre série e categoria 
	 * @return Um objeto do tipo {@link TabulatedData} com os dados tabulados.  
	 * @throws Exception
	 */
	public static TabulatedData tabulateData(
			NativeSql sql,
			String categoryField,
			String serieField,
			String valueField) throws Exception {
		
		// Uses no cumulative series and no processor.
		return tabulateData(sql, categoryField, serieField, valueField, false, null);
	}

	/**
	 * Interface utilizada para permitir que sejam feitos ajustes no objeto durante a criação do {@link TabulatedData}.
	 * Por exemplo, os processadores poderiam ser utilizados para aplicar formato em algum campo ou modificar o valor de algum elemento da tabela dinâmica.
	 */
	public interface DataProcessor {
		/**
		 * Called once per cell. The returned object replaces the cell in the row.
		 */
		public Object process(Object value, String field);
	}

	/**
	 * series names the columns after the category column. Each data row is {category, value1, ...,
	 * valueN}.
	 */
	public static class TabulatedData {
		public Collection<String> series;
		public Collection<Object[]> data;
	}
}
