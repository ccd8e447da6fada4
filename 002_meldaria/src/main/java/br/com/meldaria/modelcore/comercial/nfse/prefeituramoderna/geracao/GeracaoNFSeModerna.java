/*
 * Root object for a note-generation request. It gathers the place of service, nature of operation,
 * ISS-retained flag and remarks with the nested activity, provider, taker, RPS, service list and
 * values objects. Each field starts null and holds whatever was last set through its setter. The
 * setters store references, not copies, so later changes to a passed-in list or nested object show
 * through here.
 */
package br.com.meldaria.modelcore.comercial.nfse.prefeituramoderna.geracao;

import br.com.meldaria.modelcore.comercial.nfse.prefeituramoderna.PrestadorNFSeModerna;

import java.util.List;

public class GeracaoNFSeModerna {

	private Integer MunicipioPrestacao;
	private Integer NaturezaOperacao;
	/**
	 * A String, unlike the Integer fields beside it, so no numeric form is enforced on the flag
	 * here.
	 */
	private String IssRetido;
	private String Observacoes;
	private AtividadeNFSeModerna Atividade;
	private PrestadorNFSeModerna Prestador;
	private TomadorNFSeModerna Tomador;
	private RpsNFSeModerna Rps;
	/**
	 * Kept as given, so a null list, an empty list or duplicate entries are all accepted without
	 * checks.
	 */
	private List<ServicosNFSeModerna> Servicos;
	private ValoresNFSeModerna Valores;


	public Integer getMunicipioPrestacao() {
		return MunicipioPrestacao;
	}

	public void setMunicipioPrestacao(Integer municipioPrestacao) {
		MunicipioPrestacao = municipioPrestacao;
	}

	public Integer getNaturezaOperacao() {
		return NaturezaOperacao;
	}

	public void setNaturezaOperacao(Integer naturezaOperacao) {
		NaturezaOperacao = naturezaOperacao;
	}

	public String getIssRetido() {
		return IssRetido;
	}

	public void setIssRetido(String issRetido) {
		IssRetido = issRetido;
	}

	public String getObservacoes() {
		return Observacoes;
	}

	public void setObservacoes(String observacoes) {
		Observacoes = observacoes;
	}

	public AtividadeNFSeModerna getAtividade() {
		return Atividade;
	}

	public void setAtividade(AtividadeNFSeModerna atividade) {
		Atividade = atividade;
	}

	public PrestadorNFSeModerna getPrestador() {
		return Prestador;
	}

	public void setPrestador(PrestadorNFSeModerna prestador) {
		Prestador = prestador;
	}

	public TomadorNFSeModerna getTomador() {
		return Tomador;
	}

	public void setTomador(TomadorNFSeModerna tomador) {
		Tomador = tomador;
	}

	public RpsNFSeModerna getRps() {
		return Rps;
	}

	public void setRps(RpsNFSeModerna rps) {
		Rps = rps;
	}

	public List<ServicosNFSeModerna> getServicos() {
		return Servicos;
	}

	public void setServicos(List<ServicosNFSeModerna> servicos) {
		Servicos = servicos;
	}

	public ValoresNFSeModerna getValores() {
		return Valores;
	}

	public void setValores(ValoresNFSeModerna valores) {
		Valores = valores;
	}
	
}
