/*
 * Holds one rule record, filled from the JSON request body of a ServiceContext. The
 * single-argument constructor reads every rule key, runs the name through ValidarRegra, supplies
 * defaults for the group and rule text, and fixes the publication fields. The two-argument
 * constructor reads only the keys that one service needs, and the no-argument constructor leaves
 * every field at its Java default. The rest is getters and setters, plus an error flag and message
 * that callers set on the same object to report a failure.
 */
package br.com.meldaria.modelcore.gerenciadorobjetos.model;

import br.com.meldaria.modelcore.gerenciadorobjetos.validacao.ValidarRegra;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ObjetoBancoRegra {
	
	
	private BigDecimal codRgb;
	private String tabela;
	private String ativo;
	private String statusPubli;
	private String nomeRegra;
	private String documentacao;
	private BigDecimal codUsu;
	private Timestamp dtCriacao;
	private Timestamp dtAlter;
	private String descRegra;
	private String inserir;
	private String atualizar;
	private String deletar;
	private String momentoExec;
	private String abrangencia;
	private String tipoRegra;
	private String motivo;
	private String regra;
	private String grupoRegra;
	private String publicado;
	/**
	 * Filled from the MOTIVO key by both reading constructors; the separate motivo field is set
	 * only through setMotivo.
	 */
	private String msgMotivo;
	/**
	 * Package-private, with defaults null and false, so classes in this package can read them
	 * directly; setMsgError is the only member here that substitutes a default text.
	 */
	String msgError = null;
	boolean error = false;
	
	/**
	 * The parsed request body, kept after construction and exposed through getRequestBody.
	 */
	private JsonObject requestBody;

	public ObjetoBancoRegra(ServiceContext ctx) {

		requestBody = ctx.getJsonRequestBody();

		this.codRgb = JsonUtils.getBigDecimal(requestBody, "CODRGB");
		this.tabela = JsonUtils.getString(requestBody, "TABELA");
		this.ativo = JsonUtils.getString(requestBody, "ATIVO");
		// The stored name is whatever ValidarRegra.validarNomeRegra returns, not the raw value;
		// the SALVAR_MOTIVO constructor, by contrast, stores NOMEREGRA unchanged.
		this.nomeRegra = inserirSTP(JsonUtils.getString(requestBody, "NOMEREGRA"));
		this.codUsu = JsonUtils.getBigDecimal(requestBody, "CODUSU");
		this.descRegra = JsonUtils.getString(requestBody, "DESCRREGRA");
		this.documentacao = JsonUtils.getString(requestBody, "DOCUMENTACAO");
		this.inserir = JsonUtils.getString(requestBody, "INSERIR");
		this.deletar = JsonUtils.getString(requestBody, "DELETAR");
		this.atualizar = JsonUtils.getString(requestBody, "ATUALIZAR");
		this.momentoExec = JsonUtils.getString(requestBody, "MOMENTOEXEC");
		this.tipoRegra = JsonUtils.getString(requestBody, "TIPOREGRA");
		this.abrangencia = JsonUtils.getString(requestBody, "ABRANGENCIA");
		this.msgMotivo = JsonUtils.getString(requestBody, "MOTIVO");
		// When getString yields null for GRUPOREGRA, the group becomes the placeholder <Sem
		// Grupo>; otherwise the key is read a second time to get the value.
		this.grupoRegra = JsonUtils.getString(requestBody, "GRUPOREGRA") == null
				? "<Sem Grupo>"
				: JsonUtils.getString(requestBody, "GRUPOREGRA");
		// Status is always set to "0" here, so the check on the next line always gives publicado =
		// "S" for objects built by this constructor.
		this.statusPubli = "0";
		this.publicado = this.statusPubli.equals("0") ? "S" : "N";
		// A null REGRA becomes the empty string, so getRegra does not return null for objects
		// built here.
		this.regra = (JsonUtils.getString(requestBody, "REGRA") == null) ? "" : JsonUtils.getString(requestBody, "REGRA");

	}
	
	/**
	 * Builds a new ValidarRegra on each call and returns its result directly.
	 */
	private String inserirSTP(String nomeRegra){
		
		ValidarRegra validar = new ValidarRegra();
		
		return validar.validarNomeRegra(nomeRegra);
		
	}

	/**
	 * SALVAR_MOTIVO fills the motive message, code, table, name and user, and "DOCUMENTACAO" fills
	 * only the code and documentation text. Any other servico value, including null, leaves every
	 * field except requestBody unset.
	 */
	public ObjetoBancoRegra(ServiceContext ctx, String servico) {

		requestBody = ctx.getJsonRequestBody();
		if (GerenciadorObjConst.SALVAR_MOTIVO.equals(servico)) {

			this.msgMotivo = JsonUtils.getString(requestBody, "MOTIVO");
			this.codRgb = JsonUtils.getBigDecimal(requestBody, "CODRGB");
			this.tabela = JsonUtils.getString(requestBody, "TABELA");
			this.nomeRegra = JsonUtils.getString(requestBody, "NOMEREGRA");
			this.codUsu = JsonUtils.getBigDecimal(requestBody, "CODUSU");
		} else if ("DOCUMENTACAO".equals(servico)) {

			this.codRgb = JsonUtils.getBigDecimal(requestBody, "CODRGB");
			this.documentacao = JsonUtils.getString(requestBody, "DOCUMENTACAO");

		}
	}

	/**
	 * Leaves requestBody and every other field null or false, so all values must come from
	 * setters.
	 */
	public ObjetoBancoRegra() {
	}

	public String getMsgMotivo() {
		return msgMotivo;
	}

	public void setMsgMotivo(String msgMotivo) {
		this.msgMotivo = msgMotivo;
	}

	public JsonObject getRequestBody() {
		return requestBody;
	}

	public void setRequestBody(JsonObject requestBody) {
		this.requestBody = requestBody;
	}

	public BigDecimal getCodRgb() {
		return codRgb;
	}

	public void setCodRgb(BigDecimal codRgb) {
		this.codRgb = codRgb;
	}

	public String getTabela() {
		return tabela;
	}

	public void setTabela(String tabela) {
		this.tabela = tabela;
	}

	public String getAtivo() {
		return ativo;
	}

	public void setAtivo(String ativo) {
		this.ativo = ativo;
	}

	public String getStatusPubli() {
		return statusPubli;
	}

	public void setStatusPubli(String statusPubli) {
		this.statusPubli = statusPubli;
	}

	public String getNomeRegra() {
		return nomeRegra;
	}

	public void setNomeRegra(String nomeRegra) {
		this.nomeRegra = nomeRegra;
	}

	public String getDocumentacao() {
		return documentacao;
	}

	public void setDocumentacao(String documentacao) {
		this.documentacao = documentacao;
	}

	public BigDecimal getCodUsu() {
		return codUsu;
	}

	public void setCodUsu(BigDecimal codUsu) {
		this.codUsu = codUsu;
	}

	public Timestamp getDtCriacao() {
		return dtCriacao;
	}

	public void setDtCriacao(Timestamp dtCriacao) {
		this.dtCriacao = dtCriacao;
	}

	public Timestamp getDtAlter() {
		return dtAlter;
	}

	public void setDtAlter(Timestamp dtAlter) {
		this.dtAlter = dtAlter;
	}

	public String getDescRegra() {
		return descRegra;
	}

	public void setDescRegra(String descRegra) {
		this.descRegra = descRegra;
	}

	public String getInserir() {
		return inserir;
	}

	public void setInserir(String inserir) {
		this.inserir = inserir;
	}

	public String getAtualizar() {
		return atualizar;
	}

	public void setAtualizar(String atualizar) {
		this.atualizar = atualizar;
	}

	public String getDeletar() {
		return deletar;
	}

	public void setDeletar(String deletar) {
		this.deletar = deletar;
	}

	public String getMomentoExec() {
		return momentoExec;
	}

	public void setMomentoExec(String momentoExec) {
		this.momentoExec = momentoExec;
	}

	public String getAbrangencia() {
		return abrangencia;
	}

	public void setAbrangencia(String abrangencia) {
		this.abrangencia = abrangencia;
	}

	public String getTipoRegra() {
		return tipoRegra;
	}

	public void setTipoRegra(String tipoRegra) {
		this.tipoRegra = tipoRegra;
	}

	public String getMotivo() {
		return motivo;
	}

	public void setMotivo(String motivo) {
		this.motivo = motivo;
	}

	public String getRegra() {
		return regra;
	}

	public void setRegra(String regra) {
		this.regra = regra;
	}

	public String getGrupoRegra() {
		return grupoRegra;
	}

	public void setGrupoRegra(String grupoRegra) {
		this.grupoRegra = grupoRegra;
	}

	public String getPublicado() {
		return publicado;
	}

	public void setPublicado(String publicado) {
		this.publicado = publicado;
	}

	public String getMsgError() {
		return msgError;
	}

	public void setMsgError(String msgError) {
		// An empty string is replaced by a generic internal-error message, e.g. setMsgError("")
		// stores that fixed text; a null argument throws NullPointerException from isEmpty.
		if (msgError.isEmpty()) {
			this.msgError = "Ocorreu um erro interno no Gerenciador de Objetos";
		} else {
			this.msgError = msgError;
		}
	}
	
	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}
	
	

}
