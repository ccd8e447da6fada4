/*
 * Gathers the values of seven header fields into one set per field, next to an optional
 * ConfiguracaoDocumento. Callers add values from one or more records, and each getter returns a
 * value only when all values added for that field were equal, which leaves one element in the set;
 * otherwise it returns null. buildFromModeloVO fills six of the sets from one header record, and
 * clear empties the sets for reuse.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.CollectionUtils;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

public class PrioridadeConfiguracaoDocumentoHelper {
	/**
	 * iniciar and clear leave this alone, so it stays null unless the second constructor or
	 * setConfiguracaoDocumento sets it.
	 */
	private ConfiguracaoDocumento configuracaoEnum;
	private Set<BigDecimal> codigoCentroResultadoSet;
	private Set<BigDecimal> codigoNaturezaSet;
	private Set<BigDecimal> codigoProjetoSet;
	private Set<BigDecimal> codigoCompradorSet;
	private Set<BigDecimal> codigoTipoNegociacaoSet;
	private Set<BigDecimal> numCotacaoSet;
	private Set<String> observacaoSet;

	public PrioridadeConfiguracaoDocumentoHelper() {
		iniciar();
	}

	public PrioridadeConfiguracaoDocumentoHelper(ConfiguracaoDocumento infoCompraEnum) {
		this.configuracaoEnum = infoCompraEnum;
		iniciar();
	}

	/**
	 * Both constructors call this, so the sets are never null and the add and get methods need no
	 * null checks.
	 */
	private void iniciar() {
		codigoCentroResultadoSet = new HashSet<BigDecimal>();
		codigoNaturezaSet = new HashSet<BigDecimal>();
		codigoProjetoSet = new HashSet<BigDecimal>();
		codigoCompradorSet = new HashSet<BigDecimal>();
		codigoTipoNegociacaoSet = new HashSet<BigDecimal>();
		numCotacaoSet = new HashSet<BigDecimal>();
		observacaoSet = new HashSet<String>();
	}

	/**
	 * Observacao is not filled here and the configuration stays null. Each value is stored as
	 * asBigDecimal returns it, so a null result also becomes a set member.
	 */
	public static PrioridadeConfiguracaoDocumentoHelper buildFromModeloVO(DynamicVO cabVO) {
		PrioridadeConfiguracaoDocumentoHelper infoCompra = new PrioridadeConfiguracaoDocumentoHelper();
		infoCompra.addCodigoComprador(cabVO.asBigDecimal("CODVEND"));
		infoCompra.addCodigoCentroResultado(cabVO.asBigDecimal("CODCENCUS"));
		infoCompra.addCodigoProjeto(cabVO.asBigDecimal("CODPROJ"));
		infoCompra.addCodigoNatureza(cabVO.asBigDecimal("CODNAT"));
		infoCompra.addCodigoTipoNegociacao(cabVO.asBigDecimal("CODTIPVENDA"));
		infoCompra.addNumCotacao(cabVO.asBigDecimal("NUMCOTACAO"));
		return infoCompra;
	}

	/**
	 * The configuration is kept, so the same helper can gather values for another group of records
	 * under the same configuration.
	 */
	public void clear() {
		codigoCentroResultadoSet.clear();
		codigoNaturezaSet.clear();
		codigoProjetoSet.clear();
		codigoCompradorSet.clear();
		codigoTipoNegociacaoSet.clear();
		numCotacaoSet.clear();
		observacaoSet.clear();
	}

	public ConfiguracaoDocumento getConfiguracao() {
		return configuracaoEnum;
	}

	public void setConfiguracaoDocumento(ConfiguracaoDocumento infoCompraEnum) {
		this.configuracaoEnum = infoCompraEnum;
	}

	/**
	 * HashSet membership follows BigDecimal.equals, which also compares scale. Adding 10 twice
	 * leaves one element and returns 10. Adding 10 and 10.0, or 10 and 20, leaves two elements and
	 * returns null. A single null added also yields null.
	 */
	public BigDecimal getCodigoCentroResultado() {
		return (!CollectionUtils.isEmpty(codigoCentroResultadoSet) && codigoCentroResultadoSet.size() == 1) ? codigoCentroResultadoSet.iterator().next() : null;
	}

	public void addCodigoCentroResultado(BigDecimal codigoCentroResultado) {
		codigoCentroResultadoSet.add(codigoCentroResultado);
	}

	public BigDecimal getCodigoNatureza() {
		return (!CollectionUtils.isEmpty(codigoNaturezaSet) && codigoNaturezaSet.size() == 1) ? codigoNaturezaSet.iterator().next() : null;
	}

	public void addCodigoNatureza(BigDecimal codigoNatureza) {
		codigoNaturezaSet.add(codigoNatureza);
	}

	public BigDecimal getCodigoProjeto() {
		return (!CollectionUtils.isEmpty(codigoProjetoSet) && codigoProjetoSet.size() == 1) ? codigoProjetoSet.iterator().next() : null;
	}

	public void addCodigoProjeto(BigDecimal codigoProjeto) {
		codigoProjetoSet.add(codigoProjeto);
	}

	public BigDecimal getCodigoComprador() {
		return (!CollectionUtils.isEmpty(codigoCompradorSet) && codigoCompradorSet.size() == 1) ? codigoCompradorSet.iterator().next() : null;
	}

	public void addCodigoComprador(BigDecimal codigoComprador) {
		codigoCompradorSet.add(codigoComprador);
	}

	public BigDecimal getCodigoTipoNegociacao() {
		return (!CollectionUtils.isEmpty(codigoTipoNegociacaoSet) && codigoTipoNegociacaoSet.size() == 1) ? codigoTipoNegociacaoSet.iterator().next() : null;
	}

	public void addCodigoTipoNegociacao(BigDecimal codigoTipoNegociacao) {
		codigoTipoNegociacaoSet.add(codigoTipoNegociacao);
	}

	public BigDecimal getNumCotacao() {
		return (!CollectionUtils.isEmpty(numCotacaoSet) && numCotacaoSet.size() == 1) ? numCotacaoSet.iterator().next() : null;
	}

	public void addNumCotacao(BigDecimal numCotacao) {
		this.numCotacaoSet.add(numCotacao);
	}

	/**
	 * Same single-value rule for Strings. Only addObservacao fills this set, because
	 * buildFromModeloVO never adds to it.
	 */
	public String getObservacao() {
		return (!CollectionUtils.isEmpty(observacaoSet) && observacaoSet.size() == 1) ? observacaoSet.iterator().next() : null;
	}

	public void addObservacao(String observacao) {
		this.observacaoSet.add(observacao);
	}
}
