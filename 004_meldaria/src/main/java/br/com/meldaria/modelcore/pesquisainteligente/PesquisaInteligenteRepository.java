/*
 * Declares the persistence operations behind the search feature. They cover loading and saving the
 * configuration and its instances, building filters per table, counting rows, reading entities as
 * DynamicVO, and keeping a queue of pending changes.
 */
package br.com.meldaria.modelcore.pesquisainteligente;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.cartaovisita.CartaoVisitaHelper;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

public interface PesquisaInteligenteRepository {
	
	public PesquisaInteligente getPesquisaInteligente(boolean forceReload) throws Exception;

	public String getNomeInstanciaByNuInstancia(BigDecimal nuInstancia) throws Exception;

	public String getNomeTabelaByNomeInstancia(String nomeInstancia) throws Exception; 
	
	public String buildFiltroAtivo(String nomeTabela) throws Exception;
	
	public String buildFiltroPK(String nomeTabela, List<String> listNomeCampoPK) throws Exception;

	/**
	 * Returns the same SearchFieldMetadata type that ElasticSearchService.createProperties turns
	 * into index mappings.
	 */
	public List<CartaoVisitaHelper.SearchFieldMetadata> getListFieldMetadata(String nomeTabela) throws Exception;

	public BigDecimal getCountByNomeTabela(String nomeTabela, String filtroQuery) throws Exception;

	public String getExpressaoByNomeInstancia(String nomeInstancia) throws Exception;

	public BigDecimal getCodCfgAtivo() throws Exception;

	public String getCronAtivo() throws Exception;

	public boolean hasInstancia(BigDecimal codCfg, String nomeInstancia) throws Exception;

	public boolean hasInstanciaAtiva(BigDecimal codCfg, String nomeInstancia) throws Exception;

	/**
	 * Returns InstanciaPesquisaInteligente beans for a configuration code and a collection of
	 * table names.
	 */
	public List<InstanciaPesquisaInteligente> getInstanciaPesquisaInteligenteByCodCfg(BigDecimal codCfgAtivo, Collection<String> inTabelas) throws Exception;

	public BigDecimal getCountInstanciaPesquisaInteligenteByCodCfg(BigDecimal codCfgAtivo) throws Exception;

	public BigDecimal salvarPesquisaInteligente(PesquisaInteligente pesquisaInteligente) throws Exception;

	/**
	 * Returns a BigDecimal, as salvarPesquisaInteligente does, and takes the active state as a
	 * boolean rather than a status code.
	 */
	public BigDecimal salvarInstanciaPesquisaInteligente(BigDecimal codCfg, String nomeInstancia, boolean instanciaAtiva) throws Exception;

	public String getAtivoJobByID(String jobId) throws Exception; 
	
	public Collection<DynamicVO> getResultVoList(String nomeEntidade, String filtro) throws Exception;

	/**
	 * The status is passed as a String, the form of the codes in PesquisaConstants.
	 */
	public void updatePesquisaInteligente(final BigDecimal codCfgAtivo, final String status, final String cron) throws Exception;

	public void updateInstanciaPesquisaInteligente(final BigDecimal codInstAtivo, final String status, final String stackTrace, final BigDecimal qtdLinhasProcessadas, final Timestamp dhIni, boolean finalizouSincronismo) throws Exception;
	
	public void deleteInstanciaPesquisaInteligente(final String nomeInstancia) throws Exception;

	public BigDecimal getCountModificadosByNomeInstancia(String nomeInstancia) throws Exception;
	
	public Collection<DynamicVO> getVOsFromQueue() throws Exception;
	
	/**
	 * Unlike the other methods it declares no checked exception, so implementations must handle or
	 * wrap failures themselves.
	 */
	public void persistData(final String nomeTabela, final String tag, final String query);
	
	/**
	 * The status is a boxed Integer, so callers may pass null.
	 */
	public void deleteSearchQueue(final String pk, final Integer status, boolean refresh) throws Exception;

	public void updateControlQueue(final String nomeTabela, final String pk, boolean reprocess) throws Exception;

}
