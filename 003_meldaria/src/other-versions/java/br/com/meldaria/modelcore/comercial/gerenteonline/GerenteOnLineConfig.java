/*
 * Holds one user's report settings and loads that user's saved filters. buildConfig reads the
 * settings from MGECoreParameter and can override the four date-type choices from a consolidation
 * record. Typed getters turn the stored numbers into ints, flags and TipoData constants, and
 * setters fill the cost, commission and grouping fields that buildConfig leaves unset. The
 * group-by fields become SQL column fragments, and loadFilter compiles a saved filter against the
 * entity that filterEntities assigns to its suffix.
 */
package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.modelcore.util.PersonalizedFilterUtil;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;

import org.jdom.Element;

public class GerenteOnLineConfig {
    public static final String RESOURCE_ID = "br.com.meldaria.mgecom.gol.Prefs";
    public static final String FILTRO_VENDAS_SUFIX = "_filtro.vendas";
    public static final String FILTRO_DEV_VENDAS_SUFIX = "_filtro.devVendas";
    public static final String FILTRO_COMPRAS_SUFIX = "_filtro.compras";
    public static final String FILTRO_DEV_COMPRAS_SUFIX = "_filtro.devCompras";
    public static final String FILTRO_RECEITAS_SUFIX = "_filtro.receitas";
    public static final String FILTRO_DESPESAS_SUFIX = "_filtro.despesas";
    public static final String FILTRO_PRODUTOS_SUFIX = "_filtro.produtos";
    public static final String FILTRO_INVENTARIO_SUFIX = "_filtroInventario";
	public static final String FILTRO_GASTO_FIXO_SUFIX = "_filtro.gasto.fixo";
	public static final String FILTRO_GASTO_FIXO_SERVICOS_SUFIX = "_filtro.gasto.fixo.servicos";
	public static final String FILTRO_GASTO_FIXO_FABRICACAO_PROPRIA_SUFIX = "_filtro.gasto.fixo.fabricacao.propria";
	public static final String FILTRO_GASTO_FIXO_PRODUTOS_DE_OUTROS_SUFIX = "_filtro.gasto.fixo.produtos.de.outros";
	public static final String FILTRO_DEPRECIACAO_SUFIX = "_filtro.depreciacao";
	public static final String FILTRO_DEPRECIACAO_SERVICOS_SUFIX = "_filtro.depreciacao.servicos";
	public static final String FILTRO_DEPRECIACAO_FABRICACAO_PROPRIA_SUFIX = "_filtro.depreciacao.fabricacao.propria";
	public static final String FILTRO_DEPRECIACAO_PRODUTOS_DE_OUTROS_SUFIX = "_filtro.depreciacao.produtos.de.outros";
	public static final String FILTRO_PROVISAO_SUFIX = "_filtro.provisao";
	public static final String FILTRO_PROVISAO_SERVICOS_SUFIX = "_filtro.provisao.servicos";
	public static final String FILTRO_PROVISAO_FABRICACAO_PROPRIA_SUFIX = "_filtro.provisao.fabricacao.propria";
	public static final String FILTRO_PROVISAO_PRODUTOS_DE_OUTROS_SUFIX = "_filtro.provisao.produtos.de.outros";
    public static final String FILTRO_LIVROS_SUFIX = "_filtro.livros";
    public static final String FILTRO_NOTAS_SUFIX = "_filtro.notas";
    
    /**
     * loadFilter uses this table twice: to reject unknown suffixes and to pick the DAO entity that
     * compiles the filter expression. Several suffixes share one entity, so four of them compile
     * against CabecalhoNota.
     */
    public static final Map<String, String> filterEntities = new HashMap();
    
    static {
        filterEntities.put(FILTRO_VENDAS_SUFIX, "CabecalhoNota");
        filterEntities.put(FILTRO_DEV_VENDAS_SUFIX, "CabecalhoNota");
        filterEntities.put(FILTRO_COMPRAS_SUFIX, "CabecalhoNota");
        filterEntities.put(FILTRO_DEV_COMPRAS_SUFIX, "CabecalhoNota");
        filterEntities.put(FILTRO_RECEITAS_SUFIX, "Financeiro");
        filterEntities.put(FILTRO_DESPESAS_SUFIX, "Financeiro");
        filterEntities.put(FILTRO_PRODUTOS_SUFIX, "Produto");
        filterEntities.put(FILTRO_INVENTARIO_SUFIX, "Produto");
        filterEntities.put(FILTRO_GASTO_FIXO_SUFIX, "Financeiro");
        filterEntities.put(FILTRO_GASTO_FIXO_SERVICOS_SUFIX, "Financeiro");
        filterEntities.put(FILTRO_GASTO_FIXO_FABRICACAO_PROPRIA_SUFIX, "Financeiro");
        filterEntities.put(FILTRO_GASTO_FIXO_PRODUTOS_DE_OUTROS_SUFIX, "Financeiro");
        filterEntities.put(FILTRO_DEPRECIACAO_SUFIX, "Lancamento");
        filterEntities.put(FILTRO_DEPRECIACAO_SERVICOS_SUFIX, "Lancamento");
        filterEntities.put(FILTRO_DEPRECIACAO_FABRICACAO_PROPRIA_SUFIX, "Lancamento");
        filterEntities.put(FILTRO_DEPRECIACAO_PRODUTOS_DE_OUTROS_SUFIX, "Lancamento");
        filterEntities.put(FILTRO_PROVISAO_SUFIX, "Lancamento");
        filterEntities.put(FILTRO_PROVISAO_SERVICOS_SUFIX, "Lancamento");
        filterEntities.put(FILTRO_PROVISAO_FABRICACAO_PROPRIA_SUFIX, "Lancamento");
        filterEntities.put(FILTRO_PROVISAO_PRODUTOS_DE_OUTROS_SUFIX, "Lancamento");
        filterEntities.put(FILTRO_LIVROS_SUFIX, "MovimentoLivroFiscal");
        filterEntities.put(FILTRO_NOTAS_SUFIX, "CabecalhoNota");
    }

    private BigDecimal userID = null;
    private BigDecimal paramDiasInadimplencia = null;
    private BigDecimal paramVendasSubTipoTipoTitulo = null;
    private BigDecimal paramReceitasValorLiquido = null;
    private BigDecimal paramTipoDataCompra = null;
    private BigDecimal paramTipoDataVenda = null;
    private BigDecimal paramTipoDataDevCompra = null;
    private BigDecimal paramTipoDataDevVenda = null;
    private boolean paramSomaOutros = false;
    private boolean paramVendedorItem = false;
    private String paramVendedoresSelecionados = null;
    private BigDecimal paramQtdParceiros = null;
    private BigDecimal paramQtdProdutos = null;
    private BigDecimal paramNomeRazaoSocial = null;
    private BigDecimal paramQtdMarcas = null;
    private boolean paramConsideraImpostoRetidoNota = false;
    private int paramTipoCusto;
    /**
     * This is a primitive int, so it reads 0 until setParamTipoCusto is called; buildConfig never
     * sets it.
     */
    private BigDecimal paramTipoCustoFixo = null;
    private BigDecimal paramPercCustoFixo = null;
    private BigDecimal paramDataMargem = null;
    private BigDecimal paramRateio = null;
    private BigDecimal paramTemComissao = null;
    private BigDecimal paramComissao = null;
    private BigDecimal paramPercComissao = null;
    
    /**
     * consolidacao, groupByFields, codConfigConsolidacao and agrupaConsolidacaoPorTOP are set only
     * by their setters, so a fresh config has no group-by fields and a null consolidation code.
     */
    private boolean consolidacao = false;
    private java.util.List<String> groupByFields = null;
    
    private Long codConfigConsolidacao = null;

    private boolean agrupaConsolidacaoPorTOP;

    /**
     * Delegates with a null consolidation record, so the four date types keep their global
     * parameter values.
     */
    public static GerenteOnLineConfig buildConfig(BigDecimal userID) throws Exception {
    	return buildConfig(userID, null);
    }
    
    /**
     * userID must be non-null, because the user-scoped parameters call userID.intValue().
     */
    public static GerenteOnLineConfig buildConfig(BigDecimal userID, DynamicVO configConsolidacaoVO) throws Exception {
        GerenteOnLineConfig config = new GerenteOnLineConfig();
        config.userID = userID;
        config.paramDiasInadimplencia = (BigDecimal) MGECoreParameter.getParameter("com.gol.dias.inadimplencia");
        config.paramReceitasValorLiquido = (BigDecimal) MGECoreParameter.getParameter("com.gol.receitas.vlrliquido");
        config.paramVendasSubTipoTipoTitulo = (BigDecimal) MGECoreParameter.getParameter("com.gol.vendas.subtipo.tipotitulo");
        config.paramTipoDataCompra = (BigDecimal) MGECoreParameter.getParameter("com.gol.data.compra");
        config.paramTipoDataVenda = (BigDecimal) MGECoreParameter.getParameter("com.gol.data.venda");
        config.paramTipoDataDevCompra = (BigDecimal) MGECoreParameter.getParameter("com.gol.data.dev.compra");
        config.paramTipoDataDevVenda = (BigDecimal) MGECoreParameter.getParameter("com.gol.data.dev.venda");
        // The Boolean casts unbox into primitive fields, so a null parameter value throws
        // NullPointerException here.
        config.paramSomaOutros = (Boolean) MGECoreParameter.getParameter("com.gol.soma.outros");
        config.paramVendedorItem = (Boolean) MGECoreParameter.getParameter("com.gol.vendedor.item");
        config.paramVendedoresSelecionados = (String) MGECoreParameter.getParameter("com.gol.vendedores.selecionados");
        // Partner, product and brand quantities are read per user by passing the user id, while
        // the other parameters are read globally.
        config.paramQtdParceiros = (BigDecimal) MGECoreParameter.getParameter("com.gol.qtd.parceiros", userID.intValue());
        config.paramQtdProdutos = (BigDecimal) MGECoreParameter.getParameter("com.gol.qtd.produtos", userID.intValue());
        config.paramNomeRazaoSocial = (BigDecimal) MGECoreParameter.getParameter("fin.apresenta.nome.ou.razao.social");
        config.paramQtdMarcas = (BigDecimal) MGECoreParameter.getParameter("com.gol.qtd.marcas", userID.intValue());
        config.paramConsideraImpostoRetidoNota = (Boolean) MGECoreParameter.getParameter("mge.com.considera.imposto.retido.nota");

    	// The override runs after the global reads, so the consolidation record wins for these
    	// four values. A field missing from the record becomes zero, which selects the first
    	// TipoData constant.
    	if(configConsolidacaoVO != null) {
    		config.paramTipoDataCompra = configConsolidacaoVO.asBigDecimalOrZero("TIPDTCOM");
            config.paramTipoDataVenda = configConsolidacaoVO.asBigDecimalOrZero("TIPDTVEN");
            config.paramTipoDataDevCompra = configConsolidacaoVO.asBigDecimalOrZero("TIPDTDEVCOM");
            config.paramTipoDataDevVenda = configConsolidacaoVO.asBigDecimalOrZero("TIPDTDEVVEN");
    	}
    	
        return config;
    }
    
    public BigDecimal getUserID() {
        return userID;
    }
    
    /**
     * The int getters unbox the stored BigDecimal with intValue, so a parameter a setter has
     * cleared to null throws NullPointerException.
     */
    public int getDiasInadimplencia() {
        return paramDiasInadimplencia.intValue();
    }

    public boolean isReceitasValorLiquido() {
        // Only a value whose integer part is exactly 1 enables the option; 0, 2 or any other value
        // returns false.
        if (paramReceitasValorLiquido.intValue() == 1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isTipoTituloVendas() {
        if (paramVendasSubTipoTipoTitulo.intValue() == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The stored number is used as an ordinal into TipoData.values(): 0 gives the first constant,
     * and a value outside the enum's range throws ArrayIndexOutOfBoundsException.
     */
    public GerenteOnLineHelper.TipoData getTipoDataCompra() {
        return GerenteOnLineHelper.TipoData.values()[paramTipoDataCompra.intValue()];
    }
    public GerenteOnLineHelper.TipoData getTipoDataDevCompra() {
        return GerenteOnLineHelper.TipoData.values()[paramTipoDataDevCompra.intValue()];
    }
    public GerenteOnLineHelper.TipoData getTipoDataVenda() {
        return GerenteOnLineHelper.TipoData.values()[paramTipoDataVenda.intValue()];
    }
    public GerenteOnLineHelper.TipoData getTipoDataDevVenda() {
        return GerenteOnLineHelper.TipoData.values()[paramTipoDataDevVenda.intValue()];
    }
    
    
    public boolean isSomaOutros(){
    	return paramSomaOutros;
    }

    public boolean isVendedorItem(){
    	return paramVendedorItem;
    }
    
    /**
     * Always returns a set, never null: an absent or empty parameter gives an empty set.
     */
    public Collection<BigDecimal> getVendedoresSelecionados(){
    	Collection<BigDecimal> codVendedores = new HashSet<BigDecimal>();
    	
        // codigos de vendedores separados por "-"
        if (paramVendedoresSelecionados!= null && !paramVendedoresSelecionados.isEmpty()){
        	// For example, "12-7" splits into "12" and "7", giving the codes 12 and 7; the HashSet
        	// keeps only one of any values that are equal.
        	String strVendedores[] = paramVendedoresSelecionados.split("-");

        	for(String str:strVendedores) {
        		codVendedores.add(BigDecimalUtil.valueOf(str));
        	}

        	return codVendedores;
        }
    	
    	return codVendedores;
    }
    
    public int getQtdParceiros() {
        return paramQtdParceiros.intValue();
    }

    public int getQtdProdutos() {
        return paramQtdProdutos.intValue();
    }
    
    public int getQtdMarcas() {
        return paramQtdMarcas.intValue();
    }

    public boolean isConsideraImpostoRetidoNota() {
        return paramConsideraImpostoRetidoNota;
    }

    public int getNomeRazaoSocial() {
    	return paramNomeRazaoSocial.intValue();
    }

	/**
	 * These raw accessors return the stored BigDecimal, which may be null, unlike the int and
	 * boolean getters above that convert it.
	 */
	public BigDecimal getParamDiasInadimplencia() {
		return paramDiasInadimplencia;
	}

	public void setParamDiasInadimplencia(BigDecimal paramDiasInadimplencia) {
		this.paramDiasInadimplencia = paramDiasInadimplencia;
	}

	public BigDecimal getParamVendasSubTipoTipoTitulo() {
		return paramVendasSubTipoTipoTitulo;
	}

	public BigDecimal getParamReceitasValorLiquido() {
		return paramReceitasValorLiquido;
	}

	public void setParamReceitasValorLiquido(BigDecimal paramReceitasValorLiquido) {
		this.paramReceitasValorLiquido = paramReceitasValorLiquido;
	}

	public BigDecimal getParamTipoDataCompra() {
		return paramTipoDataCompra;
	}

	public void setParamTipoDataCompra(BigDecimal paramTipoDataCompra) {
		this.paramTipoDataCompra = paramTipoDataCompra;
	}

	public BigDecimal getParamTipoDataVenda() {
		return paramTipoDataVenda;
	}

	public void setParamTipoDataVenda(BigDecimal paramTipoDataVenda) {
		this.paramTipoDataVenda = paramTipoDataVenda;
	}

	public BigDecimal getParamTipoDataDevCompra() {
		return paramTipoDataDevCompra;
	}

	public void setParamTipoDataDevCompra(BigDecimal paramTipoDataDevCompra) {
		this.paramTipoDataDevCompra = paramTipoDataDevCompra;
	}

	public BigDecimal getParamTipoDataDevVenda() {
		return paramTipoDataDevVenda;
	}

	public void setParamTipoDataDevVenda(BigDecimal paramTipoDataDevVenda) {
		this.paramTipoDataDevVenda = paramTipoDataDevVenda;
	}

	public boolean isParamSomaOutros() {
		return paramSomaOutros;
	}

	public void setParamSomaOutros(boolean paramSomaOutros) {
		this.paramSomaOutros = paramSomaOutros;
	}

	public boolean isParamVendedorItem() {
		return paramVendedorItem;
	}

	public void setParamVendedorItem(boolean paramVendedorItem) {
		this.paramVendedorItem = paramVendedorItem;
	}

	public String getParamVendedoresSelecionados() {
		return paramVendedoresSelecionados;
	}

	public void setParamVendedoresSelecionados(String paramVendedoresSelecionados) {
		this.paramVendedoresSelecionados = paramVendedoresSelecionados;
	}

	public BigDecimal getParamQtdParceiros() {
		return paramQtdParceiros;
	}

	public void setParamQtdParceiros(BigDecimal paramQtdParceiros) {
		this.paramQtdParceiros = paramQtdParceiros;
	}

	public BigDecimal getParamQtdProdutos() {
		return paramQtdProdutos;
	}

	public void setParamQtdProdutos(BigDecimal paramQtdProdutos) {
		this.paramQtdProdutos = paramQtdProdutos;
	}

	public BigDecimal getParamNomeRazaoSocial() {
		return paramNomeRazaoSocial;
	}

	public void setParamNomeRazaoSocial(BigDecimal paramNomeRazaoSocial) {
		this.paramNomeRazaoSocial = paramNomeRazaoSocial;
	}

	public BigDecimal getParamQtdMarcas() {
		return paramQtdMarcas;
	}

	public void setParamQtdMarcas(BigDecimal paramQtdMarcas) {
		this.paramQtdMarcas = paramQtdMarcas;
	}

	public void setParamConsideraImpostoRetidoNota(boolean paramConsideraImpostoRetidoNota) {
		this.paramConsideraImpostoRetidoNota = paramConsideraImpostoRetidoNota;
	}

	public void setUserID(BigDecimal userID) {
		this.userID = userID;
	}

	/**
	 * No getter exists for the withheld-tax flag under the Param name;
	 * isConsideraImpostoRetidoNota reads the same field.
	 */
	public int getParamTipoCusto() {
		return paramTipoCusto;
	}

	public void setParamTipoCusto(int paramTipoCusto) {
		this.paramTipoCusto = paramTipoCusto;
	}

	public BigDecimal getParamTipoCustoFixo() {
		return paramTipoCustoFixo;
	}

	public void setParamTipoCustoFixo(BigDecimal paramTipoCustoFixo) {
		this.paramTipoCustoFixo = paramTipoCustoFixo;
	}

	public BigDecimal getParamPercCustoFixo() {
		return paramPercCustoFixo;
	}

	public void setParamPercCustoFixo(BigDecimal paramPercCustoFixo) {
		this.paramPercCustoFixo = paramPercCustoFixo;
	}

	public BigDecimal getParamDataMargem() {
		return paramDataMargem;
	}

	public void setParamDataMargem(BigDecimal paramDataMargem) {
		this.paramDataMargem = paramDataMargem;
	}

	public BigDecimal getParamRateio() {
		return paramRateio;
	}

	public void setParamRateio(BigDecimal paramRateio) {
		this.paramRateio = paramRateio;
	}

	public BigDecimal getParamTemComissao() {
		return paramTemComissao;
	}

	public BigDecimal getParamComissao() {
		return paramComissao;
	}

	public BigDecimal getParamPercComissao() {
		return paramPercComissao;
	}

	public void setParamPercComissao(BigDecimal paramPercComissao) {
		// Null is stored as zero, so once this setter has run the getter returns a number; before
		// that the field is still null.
		this.paramPercComissao = (paramPercComissao == null) ? BigDecimal.ZERO : paramPercComissao;
	}

	public void setParamComissao(BigDecimal paramComissao) {
		this.paramComissao = paramComissao;
	}

	public void setParamTemComissao(BigDecimal paramTemComissao) {
		this.paramTemComissao = paramTemComissao;
	}

	public List<String> getGroupByFields() {
		return groupByFields;
	}

	/**
	 * Each field is preceded by " , ", so the result is meant to be appended after an existing
	 * column list. For example, ["A","B"] gives " , A , B", and a null or empty list gives "".
	 */
	public String getGroupByFieldsAsString() {
		if (groupByFields == null || groupByFields.size() == 0)
			return "";
		
		StringBuffer buff = new StringBuffer();
		for (String groupByField : groupByFields) {
			buff.append(" , ").append(groupByField);
		}
		
		return buff.toString();
	}
	
	/**
	 * Builds the same kind of suffix for a query over financial rows. Item columns are dropped,
	 * and each remaining column is requalified with a table name in place of its original alias.
	 */
	public String getGroupByFieldsFinAsString() {
		if (groupByFields == null || groupByFields.size() == 0)
			return "";
		
		StringBuffer buff = new StringBuffer();
		for (String groupByField : groupByFields) {
			// ITE.CODPROD and ITE.CONTROLE are compared with their alias still attached, so only
			// these exact spellings are skipped.
			if("ITE.CODPROD".equals(groupByField) || "ITE.CONTROLE".equals(groupByField))
				continue;
			
			String columnName = SQLUtils.removeAlias(groupByField); 
			// Operation-type columns go to TGFTOP and all others to TGFFIN. If removeAlias turns
			// "CAB.CODTIPOPER" into "CODTIPOPER" and "CAB.CODEMP" into "CODEMP", those two fields
			// give " , TGFTOP.CODTIPOPER , TGFFIN.CODEMP".
			if("CODTIPOPER".equals(columnName) || "GOLSINAL".equals(columnName) || "GOLDEV".equals(columnName))
				buff.append(" , TGFTOP.").append(columnName);
			else
				buff.append(" , TGFFIN.").append(columnName);
		}
		
		return buff.toString();
	}

	public boolean isAgrupaConsolidacaoPorTOP() {
		return agrupaConsolidacaoPorTOP;
	}

	public void setAgrupaConsolidacaoPorTOP(boolean agrupaConsolidacaoPorTOP) {
		this.agrupaConsolidacaoPorTOP = agrupaConsolidacaoPorTOP;
	}

	public void setGroupByFields(List<String> groupByFields) {
		this.groupByFields = groupByFields;
	}


	public boolean isConsolidacao() {
		return consolidacao;
	}

	public void setConsolidacao(boolean consolidacao) {
		this.consolidacao = consolidacao;
	}

	/**
	 * Loads the filter saved under the bare suffix, with no code appended to the resource id.
	 */
	public EntityDAO.CompiledCriteria loadFilter(String filterSufix, Map<String, String> manualAlias) throws Exception {
		return loadFilter(filterSufix, null, manualAlias);
	}
	
	/**
	 * The resource ID is RESOURCE_ID, then the suffix, then "." and codigo when given. For
	 * example, "_filtro.vendas" with codigo 3 gives
	 * "br.com.meldaria.mgecom.gol.Prefs_filtro.vendas.3".
	 */
	public EntityDAO.CompiledCriteria loadFilter(String filterSufix, Long codigo, Map<String, String> manualAlias) throws Exception {
        // The check runs before any lookup, so a suffix missing from filterEntities fails with a
        // generic Exception instead of returning null.
        if (!filterEntities.containsKey(filterSufix)) {
            throw new Exception("Sufixo de filtro desconhecido: " + filterSufix);
        }

        String filterResourceID = RESOURCE_ID + filterSufix;
        if(codigo != null) {
        	filterResourceID += "." + codigo;
        }
        
        EntityDAO.CompiledCriteria filterCriteria = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // Looks up the filter that the user has selected for this resource id; a null result
            // skips compilation and null is returned.
            Element selectedFilter = PersonalizedFilterUtil.getSelectedsFilter(dwfEntityFacade, filterResourceID, userID);

            if (selectedFilter != null) {
                Element parametersElement = selectedFilter.getChild("parameters");
                Collection<?> parameters = ParameterUtils.processParameters(parametersElement);
                // Saved filters that declare variable parameters are refused, because nothing here
                // supplies their values; only fixed expressions can be compiled.
                if (!parameters.isEmpty()) {
                    throw new Exception("Erro ao processar filtro " + filterResourceID + ": não é permitido utilizar parâmetros variáveis.");
                }

                Element expressionElement = selectedFilter.getChild("expression");
                String expression = XMLUtils.getContentAsString(expressionElement);
                // A blank or missing expression leaves the criteria null, the same as having no
                // filter.
                if(StringUtils.getEmptyAsNull(expression) != null) {
                	// The expression is compiled by the DAO of the entity mapped to the suffix.
                	// The manual alias map is passed through, and the parameter array is always
                	// empty at this point.
                	filterCriteria = EntityFacadeFactory.getDWFFacade().getDAOInstance(filterEntities.get(filterSufix)).buildCompiledCriteria(expression, manualAlias, parameters.toArray());
                }
            }
        } catch (ObjectNotFoundException o) {
            // nao encontre o filtro personalizado, sera null mesmo
        }
        // Null means no usable filter: the selection is missing, its expression is empty, or the
        // lookup threw ObjectNotFoundException, which is swallowed. Callers must treat null as "no
        // restriction".
        return filterCriteria;
    }

	public Long getCodConfigConsolidacao() {
		return codConfigConsolidacao;
	}

	public void setCodConfigConsolidacao(Long codConfigConsolidacao) {
		this.codConfigConsolidacao = codConfigConsolidacao;
	}
}
