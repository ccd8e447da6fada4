package br.com.meldaria.modelcore.homologacao.model;

import br.com.meldaria.modelcore.homologacao.InspetorModel;

import java.util.LinkedHashMap;

/**
 * Describes a routine for a table, with separate bodies for the two database types in rotinaOra
 * and rotinaSqlSrv, limited by database and system version.
 */
public class RotinasInspetor extends InspetorModel {

	private Long id;
	private String codParc;
	private String nomeTab;
	private String negocio;
	private String tipoBanco;
	private Long versaoDB;
	/**
	 * Operator applied to versaoDB; tipoSelectVersaoSistema plays the same role for versaoSistema.
	 */
	private TIPO_SELECT tipoSelectVersaoDB;
	private String versaoSistema;
	private TIPO_SELECT tipoSelectVersaoSistema;
	private String rotinaOra;
	private String rotinaSqlSrv;
	private String metadadosTab;
	private String insertCommand;

	public RotinasInspetor() {
		
	}
	
	/**
	 * Sets only id and nomeTab; every other field stays null. The id value must already be a Long,
	 * so an Integer or Double in the map throws ClassCastException.
	 */
	public RotinasInspetor(LinkedHashMap<?, ?> map) {
		this.setId((Long) map.get("id"));
		this.setNomeTab((String) map.get("nuInstancia"));
	}
	
	/**
	 * Assigns the fields directly instead of going through the setters, so any logic later added
	 * to a setter will not run here.
	 */
	public RotinasInspetor(Long id, String codParc, String nomeTab,
			String negocio, String tipoBanco, Long versaoDB,
			TIPO_SELECT tipoSelectVersaoDB, String versaoSistema,
			TIPO_SELECT tipoSelectVersaoSistema, String rotinaOra,
			String rotinaSqlSrv, String metadadosTab, String insertCommand) {
		super();
		this.id = id;
		this.codParc = codParc;
		this.nomeTab = nomeTab;
		this.negocio = negocio;
		this.tipoBanco = tipoBanco;
		this.versaoDB = versaoDB;
		this.tipoSelectVersaoDB = tipoSelectVersaoDB;
		this.versaoSistema = versaoSistema;
		this.tipoSelectVersaoSistema = tipoSelectVersaoSistema;
		this.rotinaOra = rotinaOra;
		this.rotinaSqlSrv = rotinaSqlSrv;
		this.metadadosTab = metadadosTab;
		this.insertCommand = insertCommand;
	}

	/**
	 * @return the id
	 */
	public Long getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * @return the codParc
	 */
	public String getCodParc() {
		return codParc;
	}

	/**
	 * @param codParc
	 *            the codParc to set
	 */
	public void setCodParc(String codParc) {
		this.codParc = codParc;
	}

	/**
	 * @return the nomeTab
	 */
	public String getNomeTab() {
		return nomeTab;
	}

	/**
	 * @param nomeTab
	 *            the nomeTab to set
	 */
	public void setNomeTab(String nomeTab) {
		this.nomeTab = nomeTab;
	}

	/**
	 * @return the negocio
	 */
	public String getNegocio() {
		return negocio;
	}

	/**
	 * @param negocio
	 *            the negocio to set
	 */
	public void setNegocio(String negocio) {
		this.negocio = negocio;
	}

	/**
	 * @return the tipoBanco
	 */
	public String getTipoBanco() {
		return tipoBanco;
	}

	/**
	 * @param tipoBanco
	 *            the tipoBanco to set
	 */
	public void setTipoBanco(String tipoBanco) {
		this.tipoBanco = tipoBanco;
	}

	/**
	 * @return the versaoDB
	 */
	public Long getVersaoDB() {
		return versaoDB;
	}

	/**
	 * @param versaoDB
	 *            the versaoDB to set
	 */
	public void setVersaoDB(Long versaoDB) {
		this.versaoDB = versaoDB;
	}

	/**
	 * @return the versaoSistema
	 */
	public String getVersaoSistema() {
		return versaoSistema;
	}

	/**
	 * @param versaoSistema
	 *            the versaoSistema to set
	 */
	public void setVersaoSistema(String versaoSistema) {
		this.versaoSistema = versaoSistema;
	}

	/**
	 * @return the rotinaOra
	 */
	public String getRotinaOra() {
		return rotinaOra;
	}

	/**
	 * @param rotinaOra
	 *            the rotinaOra to set
	 */
	public void setRotinaOra(String rotinaOra) {
		this.rotinaOra = rotinaOra;
	}

	/**
	 * @return the rotinaSqlSrv
	 */
	public String getRotinaSqlSrv() {
		return rotinaSqlSrv;
	}

	/**
	 * @param rotinaSqlSrv
	 *            the rotinaSqlSrv to set
	 */
	public void setRotinaSqlSrv(String rotinaSqlSrv) {
		this.rotinaSqlSrv = rotinaSqlSrv;
	}

	/**
	 * @return the metadadosTab
	 */
	public String getMetadadosTab() {
		return metadadosTab;
	}

	/**
	 * @param metadadosTab
	 *            the metadadosTab to set
	 */
	public void setMetadadosTab(String metadadosTab) {
		this.metadadosTab = metadadosTab;
	}

	/**
	 * @return the tipoSelectVersaoDB
	 */
	public TIPO_SELECT getTipoSelectVersaoDB() {
		return tipoSelectVersaoDB;
	}

	/**
	 * @param tipoSelectVersaoDB
	 *            the tipoSelectVersaoDB to set
	 */
	public void setTipoSelectVersaoDB(TIPO_SELECT tipoSelectVersaoDB) {
		this.tipoSelectVersaoDB = tipoSelectVersaoDB;
	}

	/**
	 * @return the tipoSelectVersaoSistema
	 */
	public TIPO_SELECT getTipoSelectVersaoSistema() {
		return tipoSelectVersaoSistema;
	}

	/**
	 * @param tipoSelectVersaoSistema
	 *            the tipoSelectVersaoSistema to set
	 */
	public void setTipoSelectVersaoSistema(TIPO_SELECT tipoSelectVersaoSistema) {
		this.tipoSelectVersaoSistema = tipoSelectVersaoSistema;
	}
	
	/**
	 * @return the insertCommand
	 */
	public String getInsertCommand() {
		return insertCommand;
	}

	/**
	 * @param insertCommand the insertCommand to set
	 */
	public void setInsertCommand(String insertCommand) {
		this.insertCommand = insertCommand;
	}



	/**
	 * Maps each constant to the comparison operator text returned by getTipoSelect. The constant
	 * names must stay stable wherever they are stored or sent by name.
	 */
	public enum TIPO_SELECT {
		MAIOR(">"), MENOR("<"), IGUAL("="), MAIORIGUAL(">="), MENORIGUAL("<=");

		private final String tipoSelect;

		TIPO_SELECT(String tipoSelect) {
			this.tipoSelect = tipoSelect;
		}

		public String getTipoSelect() {
			return tipoSelect;
		}

	}

}
