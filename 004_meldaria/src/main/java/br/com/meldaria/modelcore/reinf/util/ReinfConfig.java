/*
 * Holds one shared set of endpoint URLs, port and schema folder paths, filled by load() from the
 * element that SanReinfUtils.carregarArquivoConfig returns and from system properties. load() must
 * run before getInstance(), which throws until initialized is set at the very end of load(), so a
 * load that fails part way leaves the flag false. Each schema path is derived from a layout
 * version as "schemas/<version>/eventos/", "/comunicacao/" and "/templates/", so a version and its
 * three paths must change together. ajustarLayoutReinf switches the REINF layout after loading,
 * while the plain setters change one field only.
 */
package br.com.meldaria.modelcore.reinf.util;

import br.com.meldaria.modelcore.reinf.webservice.SanReinfUtils;

import com.meldaria.util.StringUtils;

import org.jdom.Element;

public class ReinfConfig {
	
	/**
	 * The only instance, created eagerly; the private constructor stops others from being made, so
	 * ajustarLayoutReinf writing to config is the same as writing to this.
	 */
	private static ReinfConfig config = new ReinfConfig();

	private String selectedUrlProd;
	private String selectedUrlTeste;
	private String selectedUrlHom;
	private String selectedXsd;
	private String porta;
	private String pathXsdEventos;
	private String pathTemplates;
	private String pathXsdComunicacao;
	private String selectedUrsConsulta;
	private String selectedUrsConsultaProd;

	
	/**
	 * Novas URLs
	 */
	private String selectedUrlProdEnvioLoteReinf;
	private String selectedUrlProdConsultaTotalizadorReinf;
	private String selectedUrlPreProdEnvioLoteReinf;
	private String selectedUrlPreProdConsultaTotalizadorReinf;
	private String selectedXsdReinf;
	private String pathXsdEventosReinf;
	private String pathTemplatesReinf;
	private String pathXsdComunicacaoReinf;
	/**
	 * Set only by load(), after every field is filled; getInstance() checks it.
	 */
	public boolean initialized;
	
	
	private ReinfConfig() {}
	
	public static void load() throws Exception {
		Element configFile = SanReinfUtils.carregarArquivoConfig();
		
		// Each getChild below expects its element in the file. A missing urls, producao,
		// select-xsd or similar child ends in a NullPointerException, and load() stops before
		// initialized is set.
		Element urlsElem = configFile.getChild( "urls" );
		config.selectedUrlProd = urlsElem.getChild( "producao" ).getAttributeValue( "selected" );
		config.selectedUrlHom = urlsElem.getChild( "homologacao" ).getAttributeValue( "selected" );
		config.selectedXsd = configFile.getChild( "select-xsd" ).getValue();
		config.porta = configFile.getChild( "porta" ).getValue();
		config.selectedUrlTeste = urlsElem.getChild( "teste" ).getAttributeValue( "selected" );
		config.selectedUrsConsulta = urlsElem.getChild( "consulta" ).getAttributeValue( "selected" );
		config.selectedUrsConsultaProd = urlsElem.getChild( "consultaProd" ).getAttributeValue( "selected" );
				
		// With select-xsd "X", these become "schemas/X/eventos/", "schemas/X/comunicacao/" and
		// "schemas/X/templates/".
		config.pathXsdEventos = "schemas/" + config.selectedXsd + "/eventos/";
		config.pathXsdComunicacao = "schemas/" + config.selectedXsd + "/comunicacao/";
		config.pathTemplates = "schemas/" + config.selectedXsd + "/templates/";
		
		// The REINF URLs are not read from the configuration file: settings, with the service's addresses as defaults.
		initReinfConfig( configFile );
		
		config.initialized = true;	
	}
	
	/**
	 * Fails fast with a RuntimeException rather than return fields that are still null.
	 */
	public static ReinfConfig getInstance() throws Exception {
		if(!config.initialized) {
			throw new RuntimeException( "Configura\u00e7\u00e3o n\u00e3o inicializada." );
		}
		return config;
	}
	
	public String getSelectedUrlProd() {
		return selectedUrlProd;
	}
	
	public void setSelectedUrlProd(String selectedUrlProd) {
		this.selectedUrlProd = selectedUrlProd;
	}
	
	public String getSelectedUrlTeste() {
		return selectedUrlTeste;
	}

	
	public void setSelectedUrlTeste(String selectedUrlTeste) {
		this.selectedUrlTeste = selectedUrlTeste;
	}

	
	public String getSelectedUrlHom() {
		return selectedUrlHom;
	}

	
	public void setSelectedUrlHom(String selectedUrlHom) {
		this.selectedUrlHom = selectedUrlHom;
	}

	
	public String getSelectedXsd() {
		return selectedXsd;
	}

	
	/**
	 * Changing the version here does not rebuild pathXsdEventos, pathXsdComunicacao or
	 * pathTemplates, which keep the version read by load().
	 */
	public void setSelectedXsd(String selectedXsd) {
		this.selectedXsd = selectedXsd;
	}

	
	public String getPorta() {
		return porta;
	}

	
	public void setPorta(String porta) {
		this.porta = porta;
	}
	/**
	 * @return the pathXsdEventos
	 */
	public String getPath() {
		// Same field as getPathXsdEventos; setPath writes that field too.
		return pathXsdEventos;
	}

	
	/**
	 * @param path the pathXsdEventos to set
	 */
	public void setPath(String path) {
		this.pathXsdEventos = path;
	}

	public String getPathXsdEventos() {
		return pathXsdEventos;
	}

	public void setPathXsdEventos(String pathXsdEventos) {
		this.pathXsdEventos = pathXsdEventos;
	}

	public String getPathXsdComunicacao() {
		return pathXsdComunicacao;
	}

	public void setPathXsdComunicacao(String pathXsdComunicacao) {
		this.pathXsdComunicacao = pathXsdComunicacao;
	}

	public String getSelectedUrsConsulta() {
		return selectedUrsConsulta;
	}

	public void setSelectedUrsConsulta(String selectedUrsConsulta) {
		this.selectedUrsConsulta = selectedUrsConsulta;
	}

	public String getSelectedUrsConsultaProd() {
		return selectedUrsConsultaProd;
	}

	public void setSelectedUrsConsultaProd(String selectedUrsConsultaProd) {
		this.selectedUrsConsultaProd = selectedUrsConsultaProd;
	}

	public String getPathTemplates() {
		return pathTemplates;
	}
	
	/**
	 * Fills the REINF fields. The layout version falls back to "1.04.00" only when
	 * StringUtils.isEmpty reports it empty, so a version set earlier through ajustarLayoutReinf or
	 * setSelectedXsdReinf survives a later load().
	 */
	private static void initReinfConfig( Element configFile ) {
		
		if( StringUtils.isEmpty( config.selectedXsdReinf ) ) {
			config.selectedXsdReinf = "1.04.00";			
		}
		
		// Each URL comes from a system property, for example -Dreinf.url.producao.envio, and falls
		// back to the built-in address when that property is not set.
		config.selectedUrlProdEnvioLoteReinf = System.getProperty("reinf.url.producao.envio", "https://reinf.receita.fazenda.gov.br/WsREINF/RecepcaoLoteReinf.svc");
		
		config.selectedUrlProdConsultaTotalizadorReinf = System.getProperty("reinf.url.producao.consulta", "https://reinf.receita.fazenda.gov.br/WsReinfConsultas/ConsultasReinf.svc");
		
		config.selectedUrlPreProdEnvioLoteReinf = System.getProperty("reinf.url.preproducao.envio", "https://preprodefdreinf.receita.fazenda.gov.br/WsREINF/RecepcaoLoteReinf.svc");
		
		config.selectedUrlPreProdConsultaTotalizadorReinf = System.getProperty("reinf.url.preproducao.consulta", "https://preprodefdreinf.receita.fazenda.gov.br/WsReinfConsultas/ConsultasReinf.svc");
		
		// Built after the version default is applied, so on first load the paths use "1.04.00".
		config.pathXsdEventosReinf = "schemas/" + config.selectedXsdReinf + "/eventos/";
		config.pathXsdComunicacaoReinf = "schemas/" + config.selectedXsdReinf + "/comunicacao/";
		config.pathTemplatesReinf = "schemas/" + config.selectedXsdReinf + "/templates/";
	}

	public String getSelectedUrlProdEnvioLoteReinf() {
		return selectedUrlProdEnvioLoteReinf;
	}

	public void setSelectedUrlProdEnvioLoteReinf(String selectedUrlProdEnvioLoteReinf) {
		this.selectedUrlProdEnvioLoteReinf = selectedUrlProdEnvioLoteReinf;
	}

	public String getSelectedUrlProdConsultaTotalizadorReinf() {
		return selectedUrlProdConsultaTotalizadorReinf;
	}

	public void setSelectedUrlProdConsultaTotalizadorReinf(String selectedUrlProdConsultaTotalizadorReinf) {
		this.selectedUrlProdConsultaTotalizadorReinf = selectedUrlProdConsultaTotalizadorReinf;
	}

	public String getSelectedUrlPreProdEnvioLoteReinf() {
		return selectedUrlPreProdEnvioLoteReinf;
	}

	public void setSelectedUrlPreProdEnvioLoteReinf(String selectedUrlPreProdEnvioLoteReinf) {
		this.selectedUrlPreProdEnvioLoteReinf = selectedUrlPreProdEnvioLoteReinf;
	}

	public String getSelectedUrlPreProdConsultaTotalizadorReinf() {
		return selectedUrlPreProdConsultaTotalizadorReinf;
	}

	public void setSelectedUrlPreProdConsultaTotalizadorReinf(String selectedUrlPreProdConsultaTotalizadorReinf) {
		this.selectedUrlPreProdConsultaTotalizadorReinf = selectedUrlPreProdConsultaTotalizadorReinf;
	}

	public String getSelectedXsdReinf() {
		return selectedXsdReinf;
	}

	/**
	 * Like setSelectedXsd, this leaves the three REINF paths unchanged; ajustarLayoutReinf moves
	 * the version and paths together.
	 */
	public void setSelectedXsdReinf(String selectedXsdReinf) {
		this.selectedXsdReinf = selectedXsdReinf;
	}

	public String getPathXsdEventosReinf() {
		return pathXsdEventosReinf;
	}

	public void setPathXsdEventosReinf(String pathXsdEventosReinf) {
		this.pathXsdEventosReinf = pathXsdEventosReinf;
	}

	public String getPathTemplatesReinf() {
		return pathTemplatesReinf;
	}

	public void setPathTemplatesReinf(String pathTemplatesReinf) {
		this.pathTemplatesReinf = pathTemplatesReinf;
	}

	public String getPathXsdComunicacaoReinf() {
		return pathXsdComunicacaoReinf;
	}

	public void setPathXsdComunicacaoReinf(String pathXsdComunicacaoReinf) {
		this.pathXsdComunicacaoReinf = pathXsdComunicacaoReinf;
	}
	
	/**
	 * Sets the REINF layout version and rebuilds its three paths from it; for example "1.05.01"
	 * gives "schemas/1.05.01/eventos/". No check is made that such folders exist.
	 */
	public void ajustarLayoutReinf(String versaoLayout) {
		
		config.selectedXsdReinf = versaoLayout;
		
		config.pathXsdEventosReinf = "schemas/" + config.selectedXsdReinf + "/eventos/";
		config.pathXsdComunicacaoReinf = "schemas/" + config.selectedXsdReinf + "/comunicacao/";
		config.pathTemplatesReinf = "schemas/" + config.selectedXsdReinf + "/templates/";
	}
	
}
