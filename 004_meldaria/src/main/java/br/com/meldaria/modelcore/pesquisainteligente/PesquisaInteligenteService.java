/*
 * Declares the high-level operations of the search feature. These read, validate and save its
 * configuration, start it and run it on a schedule, record entity changes and remove entities from
 * the search.
 */
package br.com.meldaria.modelcore.pesquisainteligente;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

public interface PesquisaInteligenteService {

	/**
	 * Fails only with PesquisaInteligenteException, unlike most methods here, which declare
	 * Exception.
	 */
	public PesquisaInteligente getPesquisaInteligente(final boolean forceReload, final boolean forIntegracao) throws PesquisaInteligenteException;

	/**
	 * Saving and validating both return lists of PesquisaInteligenteDTO rather than a single
	 * result.
	 */
	public List<PesquisaInteligenteDTO> salvarPesquisaInteligente(PesquisaInteligente pesquisaInteligente)
			throws Exception;

	public List<PesquisaInteligenteDTO> validarConfiguracao(PesquisaInteligente pesquisaInteligente) throws Exception;

	public void iniciarPesquisaInteligente() throws Exception;

	public List<UnidadeDadosDTO> getAllUnidadeDados() throws PesquisaInteligenteException;

	public List<PesquisaInteligenteDTO> saveCustomInstance(BigDecimal codTipRes) throws Exception;

	public String getScheduleConfig() throws Exception;

	public void onSchedule() throws Exception, MGEModelException;

	public Collection<DynamicVO> getInstanciaDynamicVO(String nomeEntidade, String filtro) throws Exception;

	/**
	 * Takes the raw PersistenceEvent together with the name of the entity it concerns.
	 */
	public void registerChange(PersistenceEvent event, String nomeEntidade) throws Exception;

	public void reavaliarEntidades(Collection<String> entities) throws Exception;

	public void updateAtivoPesquisaInteligente(BigDecimal codCfgAtivo, String status) throws Exception;

	public void deletePesquisaEntity(final String nomeEntidade) throws Exception;

	public void deleteListPesquisaEntities(Collection<String> collection) throws Exception;

}
