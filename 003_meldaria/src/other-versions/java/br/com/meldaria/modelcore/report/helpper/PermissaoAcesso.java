package br.com.meldaria.modelcore.report.helpper;

import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;

import java.math.BigDecimal;
import java.util.Collection;

import net.sf.jasperreports.engine.JRDataSource;

/**
 * Row bean for the permissions report. For one user, group and resource it holds four 0/1 flags
 * for each of five operations, plus a data source over the resource's access items.
 */
public class PermissaoAcesso {
	private String nomeUsuario;
	private String nomeGrupo;
	private String recurso;

	private int incluirPU;
	private int incluirRU;
	private int incluirPG;
	private int incluirRG;

	private int alterarPU;
	private int alterarRU;
	private int alterarPG;
	private int alterarRG;

	private int excluirPU;
	private int excluirRU;
	private int excluirPG;
	private int excluirRG;

	private int consultarPU;
	private int consultarRU;
	private int consultarPG;
	private int consultarRG;

	private int configurarPU;
	private int configurarRU;
	private int configurarPG;
	private int configurarRG;

	private JRDataSource itensAcesso;

	public PermissaoAcesso(BigDecimal codUsu, String nomeUsuario, String nomeGrupo, String idAcesso, String recurso,
			String acessosUsuario, String acessosGrupo) throws Exception {

		this.nomeUsuario = nomeUsuario;
		this.nomeGrupo = nomeGrupo;
		this.recurso = recurso;

		// getDominio is called with sequences 1 to 5, one for each operation in the order incluir,
		// alterar, excluir, consultar, configurar. The last argument is true here, while
		// ItensEspeciaisDataSource passes false.
		MGEAuthorizationManager.Dominio incluir = MGEAuthorizationManager.getDominio(acessosUsuario, acessosGrupo, 1, true);
		// The PU and RU flags come straight from permissao and repassar. The PG and RG flags come
		// from dominioGrupo and are 0 whenever grupo is false, so dominioGrupo is only read when
		// grupo is set.
		this.incluirPU = incluir.permissao ? 1 : 0;
		this.incluirRU = incluir.repassar ? 1 : 0;
		this.incluirPG = incluir.grupo ? (incluir.dominioGrupo.permissao ? 1 : 0) : 0;
		this.incluirRG = incluir.grupo ? (incluir.dominioGrupo.repassar ? 1 : 0) : 0;

		// Sequence 2 fills the alterar flags using the same mapping.
		MGEAuthorizationManager.Dominio alterar = MGEAuthorizationManager.getDominio(acessosUsuario, acessosGrupo, 2, true);
		this.alterarPU = alterar.permissao ? 1 : 0;
		this.alterarRU = alterar.repassar ? 1 : 0;
		this.alterarPG = alterar.grupo ? (alterar.dominioGrupo.permissao ? 1 : 0) : 0;
		this.alterarRG = alterar.grupo ? (alterar.dominioGrupo.repassar ? 1 : 0) : 0;

		// Sequence 3 fills the excluir flags using the same mapping.
		MGEAuthorizationManager.Dominio excluir = MGEAuthorizationManager.getDominio(acessosUsuario, acessosGrupo, 3, true);
		this.excluirPU = excluir.permissao ? 1 : 0;
		this.excluirRU = excluir.repassar ? 1 : 0;
		this.excluirPG = excluir.grupo ? (excluir.dominioGrupo.permissao ? 1 : 0) : 0;
		this.excluirRG = excluir.grupo ? (excluir.dominioGrupo.repassar ? 1 : 0) : 0;

		// Sequence 4 fills the consultar flags using the same mapping.
		MGEAuthorizationManager.Dominio consultar = MGEAuthorizationManager.getDominio(acessosUsuario, acessosGrupo, 4, true);
		this.consultarPU = consultar.permissao ? 1 : 0;
		this.consultarRU = consultar.repassar ? 1 : 0;
		this.consultarPG = consultar.grupo ? (consultar.dominioGrupo.permissao ? 1 : 0) : 0;
		this.consultarRG = consultar.grupo ? (consultar.dominioGrupo.repassar ? 1 : 0) : 0;

		// Sequence 5 fills the configurar flags using the same mapping.
		MGEAuthorizationManager.Dominio configurar = MGEAuthorizationManager.getDominio(acessosUsuario, acessosGrupo, 5, true);
		this.configurarPU = configurar.permissao ? 1 : 0;
		this.configurarRU = configurar.repassar ? 1 : 0;
		this.configurarPG = configurar.grupo ? (configurar.dominioGrupo.permissao ? 1 : 0) : 0;
		this.configurarRG = configurar.grupo ? (configurar.dominioGrupo.repassar ? 1 : 0) : 0;
		
		// A null collection leaves itensAcesso null. Otherwise the new data source holds the
		// collection's iterator, so it can be read only once. The raw Collection is passed to a
		// generic parameter unchecked.
		Collection itensAcessoCollection = MGEAuthorizationManager.getItensAcesso(idAcesso);
		this.itensAcesso = (itensAcessoCollection == null) ? null : new ItensEspeciaisDataSource(acessosUsuario,
				acessosGrupo, itensAcessoCollection);
	}

	/**
	 * @return Returns the nomeUsuario.
	 */
	public String getNomeUsuario() {
		return nomeUsuario;
	}

	/**
	 * @param nomeUsuario The nomeUsuario to set.
	 */
	public void setNomeUsuario(String nomeUsuario) {
		this.nomeUsuario = nomeUsuario;
	}

	/**
	 * @return Returns the nomeGrupo.
	 */
	public String getNomeGrupo() {
		return nomeGrupo;
	}

	/**
	 * @param nomeGrupo The nomeGrupo to set.
	 */
	public void setNomeGrupo(String nomeGrupo) {
		this.nomeGrupo = nomeGrupo;
	}

	/**
	 * @return Returns the recurso.
	 */
	public String getRecurso() {
		return recurso;
	}

	/**
	 * @param recurso The recurso to set.
	 */
	public void setRecurso(String recurso) {
		this.recurso = recurso;
	}

	/**
	 * @return Returns the incluirPU.
	 */
	public int getIncluirPU() {
		return incluirPU;
	}

	/**
	 * @param incluirPU The incluirPU to set.
	 */
	public void setIncluirPU(int incluirPU) {
		this.incluirPU = incluirPU;
	}

	/**
	 * @return Returns the incluirRU.
	 */
	public int getIncluirRU() {
		return incluirRU;
	}

	/**
	 * @param incluirRU The incluirRU to set.
	 */
	public void setIncluirRU(int incluirRU) {
		this.incluirRU = incluirRU;
	}

	/**
	 * @return Returns the incluirPG.
	 */
	public int getIncluirPG() {
		return incluirPG;
	}

	/**
	 * @param incluirPG The incluirPG to set.
	 */
	public void setIncluirPG(int incluirPG) {
		this.incluirPG = incluirPG;
	}

	/**
	 * @return Returns the incluirRG.
	 */
	public int getIncluirRG() {
		return incluirRG;
	}

	/**
	 * @param incluirRG The incluirRG to set.
	 */
	public void setIncluirRG(int incluirRG) {
		this.incluirRG = incluirRG;
	}

	/**
	 * @return Returns the alterarPU.
	 */
	public int getAlterarPU() {
		return alterarPU;
	}

	/**
	 * @param alterarPU The alterarPU to set.
	 */
	public void setAlterarPU(int alterarPU) {
		this.alterarPU = alterarPU;
	}

	/**
	 * @return Returns the alterarRU.
	 */
	public int getAlterarRU() {
		return alterarRU;
	}

	/**
	 * @param alterarRU The alterarRU to set.
	 */
	public void setAlterarRU(int alterarRU) {
		this.alterarRU = alterarRU;
	}

	/**
	 * @return Returns the alterarPG.
	 */
	public int getAlterarPG() {
		return alterarPG;
	}

	/**
	 * @param alterarPG The alterarPG to set.
	 */
	public void setAlterarPG(int alterarPG) {
		this.alterarPG = alterarPG;
	}

	/**
	 * @return Returns the alterarRG.
	 */
	public int getAlterarRG() {
		return alterarRG;
	}

	/**
	 * @param alterarRG The alterarRG to set.
	 */
	public void setAlterarRG(int alterarRG) {
		this.alterarRG = alterarRG;
	}

	/**
	 * @return Returns the excluirPU.
	 */
	public int getExcluirPU() {
		return excluirPU;
	}

	/**
	 * @param excluirPU The excluirPU to set.
	 */
	public void setExcluirPU(int excluirPU) {
		this.excluirPU = excluirPU;
	}

	/**
	 * @return Returns the excluirRU.
	 */
	public int getExcluirRU() {
		return excluirRU;
	}

	/**
	 * @param excluirRU The excluirRU to set.
	 */
	public void setExcluirRU(int excluirRU) {
		this.excluirRU = excluirRU;
	}

	/**
	 * @return Returns the excluirPG.
	 */
	public int getExcluirPG() {
		return excluirPG;
	}

	/**
	 * @param excluirPG The excluirPG to set.
	 */
	public void setExcluirPG(int excluirPG) {
		this.excluirPG = excluirPG;
	}

	/**
	 * @return Returns the excluirRG.
	 */
	public int getExcluirRG() {
		return excluirRG;
	}

	/**
	 * @param excluirRG The excluirRG to set.
	 */
	public void setExcluirRG(int excluirRG) {
		this.excluirRG = excluirRG;
	}

	/**
	 * @return Returns the consultarPU.
	 */
	public int getConsultarPU() {
		return consultarPU;
	}

	/**
	 * @param consultarPU The consultarPU to set.
	 */
	public void setConsultarPU(int consultarPU) {
		this.consultarPU = consultarPU;
	}

	/**
	 * @return Returns the consultarRU.
	 */
	public int getConsultarRU() {
		return consultarRU;
	}

	/**
	 * @param consultarRU The consultarRU to set.
	 */
	public void setConsultarRU(int consultarRU) {
		this.consultarRU = consultarRU;
	}

	/**
	 * @return Returns the consultarPG.
	 */
	public int getConsultarPG() {
		return consultarPG;
	}

	/**
	 * @param consultarPG The consultarPG to set.
	 */
	public void setConsultarPG(int consultarPG) {
		this.consultarPG = consultarPG;
	}

	/**
	 * @return Returns the consultarRG.
	 */
	public int getConsultarRG() {
		return consultarRG;
	}

	/**
	 * @param consultarRG The consultarRG to set.
	 */
	public void setConsultarRG(int consultarRG) {
		this.consultarRG = consultarRG;
	}

	/**
	 * @return Returns the configurarPU.
	 */
	public int getConfigurarPU() {
		return configurarPU;
	}

	/**
	 * @param value The configurarPU to set.
	 */
	public void setConfigurarPU(int value) {
		this.configurarPU = value;
	}

	/**
	 * @return Returns the configurarRU.
	 */
	public int getConfigurarRU() {
		return configurarRU;
	}

	/**
	 * @param value The configurarRU to set.
	 */
	public void setConfigurarRU(int value) {
		this.configurarRU = value;
	}

	/**
	 * @return Returns the configurarPG.
	 */
	public int getConfigurarPG() {
		return configurarPG;
	}

	/**
	 * @param value The configurarPG to set.
	 */
	public void setConfigurarPG(int value) {
		this.configurarPG = value;
	}

	/**
	 * @return Returns the configurarRG.
	 */
	public int getConfigurarRG() {
		return configurarRG;
	}

	/**
	 * @param value The configurarRG to set.
	 */
	public void setConfigurarRG(int value) {
		this.configurarRG = value;
	}

	/**
	 * @return Returns the itensAcesso.
	 */
	public JRDataSource getItensAcesso() {
		return itensAcesso;
	}

	/**
	 * @param itensAcesso The itensAcesso to set.
	 */
	public void setItensAcesso(JRDataSource itensAcesso) {
		this.itensAcesso = itensAcesso;
	}
}
