/*
 * Holds the data for one chart. Data providers are appended one at a time to a list that starts
 * empty, and metadata goes into a free-form map. Plain fields hold the start and end date strings,
 * the active account and two warning flags.
 */
package br.com.meldaria.modelcore.dashboard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Chart {

	private List<FluxoDeCaixaHelper.DataProvider> dataProvider;
	private Map<Object, Object> metaData = new HashMap<>();
	private String dataIni;
	private String dataFim;
	private String contaAtiva;
	private boolean saldoNegativo;
	private boolean despesasAtrasadas;

	/**
	 * Package-private, so only code in this package can create a chart.
	 */
	Chart() {
		dataProvider = new ArrayList<>();
	}

	public List<FluxoDeCaixaHelper.DataProvider> getDataProvider() {
		// Returns the live list rather than a copy, so changes made by callers show up in this
		// chart.
		return dataProvider;
	}

	public void addDataProvider(FluxoDeCaixaHelper.DataProvider dataProvider) {
		this.dataProvider.add(dataProvider);
	}

	public Map<Object, Object> getMetadata() {
		return metaData;
	}

	public void addMetadata(Object key, Object value) {
		metaData.put(key, value);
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

	public boolean getSaldoNegativo() {
		return saldoNegativo;
	}

	/**
	 * The Boolean argument is unboxed into the primitive field, so passing null throws
	 * NullPointerException. The same applies to setDespesasAtrasadas.
	 */
	public void setSaldoNegativo(Boolean saldoNegativo) {
		this.saldoNegativo = saldoNegativo;
	}

	public boolean getDespesasAtrasadas() {
		return despesasAtrasadas;
	}

	public void setDespesasAtrasadas(Boolean despesasAtrasadas) {
		this.despesasAtrasadas = despesasAtrasadas;
	}
	
	

}
