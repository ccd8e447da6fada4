/*
 * Builds one report row for a user, group and resource. The constructor calls getDominio once for
 * each code from 1 to 5 and flattens each result into four 0/1 ints. It then loads the access
 * items for idAcesso, optionally filtered by siglas, and wraps them in an
 * ItensEspeciaisDataSource. Callers fill the public itensAcessoBotao collection and then call
 * buildItemAcessoBotao, which turns it into a second nested data source. PermissaoAcessoDataSource
 * reads every value through the getters. Each nested data source holds a single iterator, so it
 * can be walked only once.
 */
package br.com.meldaria.modelcore.report.helpper;

import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;

public class PermissaoAcesso {
    private BigDecimal codUsu;
    private String nomeUsuario; 
    private String nomeGrupo; 
    private String recurso;
    /**
     * For every action group, the PU field takes Dominio.permissao and RU takes repassar. PG and
     * RG take dominioGrupo.permissao and repassar, but only when grupo is true; otherwise they are
     * 0.
     */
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
    /**
     * Null when the item lookup returned null; otherwise an ItensEspeciaisDataSource over those
     * items.
     */
    private JRDataSource itensAcesso;
    /**
     * Stays null until buildItemAcessoBotao or setDsItensAcessoBotao is called.
     */
    private JRDataSource dsItensAcessoBotao;
    /**
     * Callers fill this collection. It must be complete before buildItemAcessoBotao runs.
     */
    public Collection<ItemAcessoBotao> itensAcessoBotao = new ArrayList<>();
	 
    /**
     * Passes null siglas, so the constructor loads every item for idAcesso through getItensAcesso.
     */
    public PermissaoAcesso(BigDecimal codUsu, String nomeUsuario, String nomeGrupo, String idAcesso, String recurso,
                           String acessosUsuario, List<String> acessosGrupo) throws Exception {
    	this(codUsu, nomeUsuario, nomeGrupo, idAcesso, recurso, acessosUsuario, acessosGrupo, null);
    }

	/**
	 * Any exception thrown by getDominio or by the item lookups propagates to the caller; nothing
	 * is caught here. The five getDominio calls all pass true as their last argument and differ
	 * only in the code, 1 through 5.
	 */
	public PermissaoAcesso(BigDecimal codUsu, String nomeUsuario, String nomeGrupo, String idAcesso, String recurso,
			String acessosUsuario, List<String> acessosGrupo, Collection<String> siglas) throws Exception {
		this.codUsu = codUsu;
		this.nomeUsuario = nomeUsuario;
        this.nomeGrupo = nomeGrupo;
        this.recurso = recurso;

        // Example: if incluir has permissao true, repassar false and grupo false, the result is
        // incluirPU 1, incluirRU 0, incluirPG 0 and incluirRG 0.
        final MGEAuthorizationManager.Dominio incluir = MGEAuthorizationManager.getDominio(acessosUsuario, acessosGrupo, 1, true);
        this.incluirPU = incluir.permissao ? 1 : 0;
        this.incluirRU = incluir.repassar ? 1 : 0;
        this.incluirPG = (incluir.grupo && incluir.dominioGrupo.permissao) ? 1 : 0;
        this.incluirRG = (incluir.grupo && incluir.dominioGrupo.repassar) ? 1 : 0;

        final MGEAuthorizationManager.Dominio alterar = MGEAuthorizationManager.getDominio(acessosUsuario, acessosGrupo, 2, true);
        this.alterarPU = alterar.permissao ? 1 : 0;
        this.alterarRU = alterar.repassar ? 1 : 0;
        this.alterarPG = (alterar.grupo && alterar.dominioGrupo.permissao) ? 1 : 0;
        this.alterarRG = (alterar.grupo && alterar.dominioGrupo.repassar) ? 1 : 0;

        final MGEAuthorizationManager.Dominio excluir = MGEAuthorizationManager.getDominio(acessosUsuario, acessosGrupo, 3, true);
        this.excluirPU = excluir.permissao ? 1 : 0;
        this.excluirRU = excluir.repassar ? 1 : 0;
        this.excluirPG = (excluir.grupo && excluir.dominioGrupo.permissao) ? 1 : 0;
        this.excluirRG = (excluir.grupo && excluir.dominioGrupo.repassar) ? 1 : 0;

        final MGEAuthorizationManager.Dominio consultar = MGEAuthorizationManager.getDominio(acessosUsuario, acessosGrupo, 4, true);
        this.consultarPU = consultar.permissao ? 1 : 0;
        this.consultarRU = consultar.repassar ? 1 : 0;
        this.consultarPG = (consultar.grupo && consultar.dominioGrupo.permissao) ? 1 : 0;
        this.consultarRG = (consultar.grupo && consultar.dominioGrupo.repassar) ? 1 : 0;

        final MGEAuthorizationManager.Dominio configurar = MGEAuthorizationManager.getDominio(acessosUsuario, acessosGrupo, 5, true);
        this.configurarPU = configurar.permissao ? 1 : 0;
        this.configurarRU = configurar.repassar ? 1 : 0;
        this.configurarPG = (configurar.grupo && configurar.dominioGrupo.permissao) ? 1 : 0;
        this.configurarRG = (configurar.grupo && configurar.dominioGrupo.repassar) ? 1 : 0;
        
        // A non-null siglas selects the filtered lookup, even when siglas is empty. Only null
        // siglas falls back to every item for idAcesso.
        Collection itensAcessoCollection = siglas != null ? MGEAuthorizationManager.getItensAcessoPorSigla(idAcesso, siglas) : MGEAuthorizationManager.getItensAcesso(idAcesso);
        // The nested source gets the same user string and group list as the five domains above.
        // Each of its rows uses the item's sequence as its code.
        this.itensAcesso = (itensAcessoCollection == null) ? null : new ItensEspeciaisDataSource(acessosUsuario, acessosGrupo, itensAcessoCollection);
	}
 
    public String getNomeUsuario() {
        return this.nomeUsuario;
    }

    public void setNomeUsuario(String nomeUsuario) {
        this.nomeUsuario = nomeUsuario;
    }

    public String getNomeGrupo() {
        return this.nomeGrupo;
    }

    public void setNomeGrupo(String nomeGrupo) {
        this.nomeGrupo = nomeGrupo;
    }

    public String getRecurso() {
        return this.recurso;
    }

    public void setRecurso(String recurso) {
        this.recurso = recurso;
    }

    /**
     * These twenty int getters and setters are read by PermissaoAcessoDataSource through matching
     * field names. A setter overwrites the constructor's computed 0/1 and accepts any int.
     */
    public int getIncluirPU() {
        return this.incluirPU;
    }

    public void setIncluirPU(int incluirPU) {
        this.incluirPU = incluirPU;
    }

    public int getIncluirRU() {
        return this.incluirRU;
    }

    public void setIncluirRU(int incluirRU) {
        this.incluirRU = incluirRU;
    }

    public int getIncluirPG() {
        return this.incluirPG;
    }

    public void setIncluirPG(int incluirPG) {
        this.incluirPG = incluirPG;
    }

    public int getIncluirRG() {
        return this.incluirRG;
    }

    public void setIncluirRG(int incluirRG) {
        this.incluirRG = incluirRG;
    }

    public int getAlterarPU() {
        return this.alterarPU;
    }

    public void setAlterarPU(int alterarPU) {
        this.alterarPU = alterarPU;
    }

    public int getAlterarRU() {
        return this.alterarRU;
    }

    public void setAlterarRU(int alterarRU) {
        this.alterarRU = alterarRU;
    }

    public int getAlterarPG() {
        return this.alterarPG;
    }

    public void setAlterarPG(int alterarPG) {
        this.alterarPG = alterarPG;
    }

    public int getAlterarRG() {
        return this.alterarRG;
    }

    public void setAlterarRG(int alterarRG) {
        this.alterarRG = alterarRG;
    }

    public int getExcluirPU() {
        return this.excluirPU;
    }

    public void setExcluirPU(int excluirPU) {
        this.excluirPU = excluirPU;
    }

    public int getExcluirRU() {
        return this.excluirRU;
    }

    public void setExcluirRU(int excluirRU) {
        this.excluirRU = excluirRU;
    }

    public int getExcluirPG() {
        return this.excluirPG;
    }

    public void setExcluirPG(int excluirPG) {
        this.excluirPG = excluirPG;
    }

    public int getExcluirRG() {
        return this.excluirRG;
    }

    public void setExcluirRG(int excluirRG) {
        this.excluirRG = excluirRG;
    }

    public int getConsultarPU() {
        return this.consultarPU;
    }

    public void setConsultarPU(int consultarPU) {
        this.consultarPU = consultarPU;
    }

    public int getConsultarRU() {
        return this.consultarRU;
    }

    public void setConsultarRU(int consultarRU) {
        this.consultarRU = consultarRU;
    }

    public int getConsultarPG() {
        return this.consultarPG;
    }

    public void setConsultarPG(int consultarPG) {
        this.consultarPG = consultarPG;
    }

    public int getConsultarRG() {
        return this.consultarRG;
    }

    public void setConsultarRG(int consultarRG) {
        this.consultarRG = consultarRG;
    }

    public int getConfigurarPU() {
		return this.configurarPU;
	}

	public void setConfigurarPU(int value) {
		this.configurarPU = value;
	}

	public int getConfigurarRU() {
		return this.configurarRU;
	}

	public void setConfigurarRU(int value) {
		this.configurarRU = value;
	}

	public int getConfigurarPG() {
		return this.configurarPG;
	}

	public void setConfigurarPG(int value) {
		this.configurarPG = value;
	}

	public int getConfigurarRG() {
		return this.configurarRG;
	}

	public void setConfigurarRG(int value) {
		this.configurarRG = value;
	}

	public JRDataSource getItensAcesso() {
        return this.itensAcesso;
    }

    public void setItensAcesso(final JRDataSource itensAcesso) {
        this.itensAcesso = itensAcesso;
    }

    public JRDataSource getDsItensAcessoBotao() {
        return this.dsItensAcessoBotao;
    }

    public void setDsItensAcessoBotao(JRDataSource dsItensAcessoBotao) {
        this.dsItensAcessoBotao = dsItensAcessoBotao;
    }

    /**
     * The data source takes its iterator from itensAcessoBotao at construction. An ArrayList
     * iterator throws ConcurrentModificationException if the list changes afterwards, so fill the
     * collection first. Calling this again replaces the source with a fresh one that starts from
     * the first item.
     */
    public void buildItemAcessoBotao(){
        this.dsItensAcessoBotao = new AcessosBotaoAcaoDataSource(this.itensAcessoBotao);
    }

	public BigDecimal getCodUsu() {
		return codUsu;
	}

	public void setCodUsu(BigDecimal codUsu) {
		this.codUsu = codUsu;
	}
}
