/*
 * Collects codes for five document header attributes (CODVEND, CODCENCUS, CODNAT, CODPROJ,
 * CODTIPVENDA) in sets; each getter returns a code only when exactly one distinct value was added,
 * and null otherwise. buildFromModeloVO seeds one value of each from a header VO, and adding codes
 * from further headers turns any attribute whose codes disagree into null. A ConfiguracaoDocumento
 * value travels alongside, set through the constructor or setter, and clear does not reset it.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.CollectionUtils;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

public class PrioridadeConfiguracaoDocumentoHelper
{
	private ConfiguracaoDocumento configuracaoEnum;
	
	/**
	 * HashSet drops duplicates by BigDecimal.equals, which also compares scale, so 10 and 10.0
	 * count as two different codes.
	 */
	private Set<BigDecimal> codigoCentroResultadoSet;
	private Set<BigDecimal> codigoNaturezaSet;
	private Set<BigDecimal> codigoProjetoSet;
	private Set<BigDecimal> codigoCompradorSet;
	private Set<BigDecimal> codigoTipoNegociacaoSet;
	
	public PrioridadeConfiguracaoDocumentoHelper()
	{
		iniciar();
	}
	
	public PrioridadeConfiguracaoDocumentoHelper(ConfiguracaoDocumento infoCompraEnum)
	{
		this.configuracaoEnum = infoCompraEnum;
		iniciar();
	}

	/**
	 * Both constructors call this, so the sets are never null and add or clear never fails on
	 * them.
	 */
	private void iniciar()
	{
		this.codigoCentroResultadoSet = new HashSet<>();
		this.codigoNaturezaSet = new HashSet<>();
		this.codigoProjetoSet = new HashSet<>();
		this.codigoCompradorSet = new HashSet<>();
		this.codigoTipoNegociacaoSet = new HashSet<>();
	}
	
	/**
	 * A null attribute in the VO is added as a null element, which still counts toward the set's
	 * size.
	 */
	public static PrioridadeConfiguracaoDocumentoHelper buildFromModeloVO(DynamicVO cabVO)
	{
		PrioridadeConfiguracaoDocumentoHelper infoCompra = new PrioridadeConfiguracaoDocumentoHelper();
		
		infoCompra.addCodigoComprador(cabVO.asBigDecimal("CODVEND"));
		infoCompra.addCodigoCentroResultado(cabVO.asBigDecimal("CODCENCUS"));
		infoCompra.addCodigoNatureza(cabVO.asBigDecimal("CODNAT"));
		infoCompra.addCodigoProjeto(cabVO.asBigDecimal("CODPROJ"));
		infoCompra.addCodigoTipoNegociacao(cabVO.asBigDecimal("CODTIPVENDA"));
		
		return infoCompra;
	}
	
	/**
	 * Empties the five code sets but leaves the configuration value unchanged.
	 */
	public void clear()
	{
		codigoCentroResultadoSet.clear();
		codigoNaturezaSet.clear();
		codigoProjetoSet.clear();
		codigoCompradorSet.clear();
		codigoTipoNegociacaoSet.clear();
	}
	
	public ConfiguracaoDocumento getConfiguracao()
	{
		return configuracaoEnum;
	}
	
	public void setConfiguracaoDocumento(ConfiguracaoDocumento infoCompraEnum)
	{
		this.configuracaoEnum = infoCompraEnum;
	}
	
	public BigDecimal getCodigoCentroResultado()
	{
		// Example: adding 10 twice leaves {10} and returns 10; adding 10 and 20 returns null, as
		// does an empty set. A set holding only null also returns null.
		return !CollectionUtils.isEmpty(codigoCentroResultadoSet) && codigoCentroResultadoSet.size() == 1 ? codigoCentroResultadoSet.iterator().next() : null;
	}
	
	public void addCodigoCentroResultado(BigDecimal codigoCentroResultado)
	{
		this.codigoCentroResultadoSet.add(codigoCentroResultado);
	}
	
	public BigDecimal getCodigoNatureza()
	{
		return !CollectionUtils.isEmpty(codigoNaturezaSet) && codigoNaturezaSet.size() == 1 ? codigoNaturezaSet.iterator().next() : null;
	}
	
	public void addCodigoNatureza(BigDecimal codigoNatureza)
	{
		this.codigoNaturezaSet.add(codigoNatureza);
	}
	
	public BigDecimal getCodigoProjeto()
	{
		return !CollectionUtils.isEmpty(codigoProjetoSet) && codigoProjetoSet.size() == 1 ? codigoProjetoSet.iterator().next() : null;
	}
	
	public void addCodigoProjeto(BigDecimal codigoProjeto)
	{
		this.codigoProjetoSet.add(codigoProjeto);
	}
	
	public BigDecimal getCodigoComprador()
	{
		return !CollectionUtils.isEmpty(codigoCompradorSet) && codigoCompradorSet.size() == 1 ? codigoCompradorSet.iterator().next() : null;
	}
	
	public void addCodigoComprador(BigDecimal codigoComprador)
	{
		this.codigoCompradorSet.add(codigoComprador);
	}
	
	public BigDecimal getCodigoTipoNegociacao()
	{
		return !CollectionUtils.isEmpty(codigoTipoNegociacaoSet) && codigoTipoNegociacaoSet.size() == 1 ? codigoTipoNegociacaoSet.iterator().next() : null;
	}
	
	public void addCodigoTipoNegociacao(BigDecimal codigoTipoNegociacao)
	{
		this.codigoTipoNegociacaoSet.add(codigoTipoNegociacao);
	}
}
