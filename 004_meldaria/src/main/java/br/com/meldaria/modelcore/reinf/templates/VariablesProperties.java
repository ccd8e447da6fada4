/*
 * Supplies one shared Properties object holding fixed company and process settings, filled once
 * when the class is first loaded. getInstance() returns that same object, so a change made through
 * it is seen by every caller.
 */
package br.com.meldaria.modelcore.reinf.templates;

import java.util.Properties;

public class VariablesProperties extends Properties {
	
	private static final VariablesProperties instance = new VariablesProperties();
	
	private VariablesProperties() {
		loadInstance();
	}
	
	public final static VariablesProperties getInstance() {
		return instance;
	}
	
	private void loadInstance() {
		this.put("company.cnpj","00000000000000");
		this.put("company.name","Acme Sistemas SA");
		this.put("company.acc","Joao Exemplo");
		this.put("company.phone","0000000000");
		this.put("company.email","contato@acme.example");
		this.put("versao.processador","1.0.0");
		this.put("processo.emissao","1");
	}

}
