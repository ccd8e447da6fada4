/*
 * Builds the catalogue of functions, variables and database fields that a formula context offers,
 * returned as a JDOM element tree, and also provides static helpers that prepare SQL text for
 * formula evaluators. getContexto lowercases the context name and runs buildContexto. That method
 * always adds the annotated basic functions and the global variables, then dispatches to one
 * context method, which lists an evaluator's registered type fields and the fields of a variables
 * class. buildContextoElement then sorts the four instance lists and groups consecutive entries
 * into XML nodes. The lists are only ever appended to, so one instance serves one getContexto
 * call, and setQuery must come before that call for the EDI context. Each static helper takes a
 * JDBC session from the DWF facade and closes it in a finally block.
 */
package br.com.meldaria.modelcore.construtor.expressoes;

import br.com.meldaria.MethodInfo.MethodInfo;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.comercial.AvaliadorFormulaCivil;
import br.com.meldaria.modelcore.comercial.AvaliadorFormulaClassificacao;
import br.com.meldaria.modelcore.comercial.AvaliadorFormulaIcms;
import br.com.meldaria.modelcore.comercial.AvaliadorPrecoCusto;
import br.com.meldaria.modelcore.comercial.CalculoFrete;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.comissao.AvaliadorFormulaComissao;
import br.com.meldaria.modelcore.comercial.processors.PrintModelFunctions;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.ctbz.model.FuncoesContabilizacao;
import br.com.meldaria.modelcore.ctbz.model.FuncoesContabilizacaoHelper;
import br.com.meldaria.modelcore.financeiro.helper.GeracaoEDIHelper;
import br.com.meldaria.modelcore.financeiro.helper.GeracaoRemessaHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.mgeben.model.AvaliadorFolhaBeneficioHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumberFunctions;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.WrapperUtils;
import com.meldaria.util.XMLUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class ConstrutorExpressoesHelper {

	/**
	 * Facade shared by two contexts: the freight calculator gets a JDBC wrapper from it, and the
	 * sample-link context takes the CabecalhoNota and ItemNota DAOs from it.
	 */
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	/**
	 * Lowercased context name, null until getContexto sets it; buildContexto compares it with the
	 * constants below, and it is also written to the root element's contexto attribute.
	 */
	private String contexto = null;
	/**
	 * Optional query passed to the EDI generator before its evaluator is read; no other context
	 * reads it.
	 */
	private String query;
	
	/**
	 * Annotated functions grouped by their MethodInfo category; buildContextoElement copies each
	 * one into todasFuncoes under the single group Todas.
	 */
	private List<Funcao> funcoes = new ArrayList<Funcao>();
	private List<Funcao> todasFuncoes = new ArrayList<Funcao>();
	/**
	 * Variables grouped by the simple name of their declaring class; camposInstancia holds fields
	 * grouped by evaluator type name or by class simple name.
	 */
	private List<Variavel> categoriaVariaveis = new ArrayList<Variavel>();
	private List<Campo> camposInstancia = new ArrayList<Campo>();
	
	/**
	 * Every constant is lowercase, which is what lets the lowercasing in getContexto make the
	 * match case-insensitive; the five CUSTO constants all lead to the same builder.
	 */
	public static final String CONTEXTO_DESCONTO_MAXIMO = "formulas.desconto.maximo";
	public static final String CONTEXTO_ARQUIVO_REMESSA_BANCARIA = "formulas.arquivo.remessa.bancaria";
	public static final String CONTEXTO_ARQUIVO_REMESSA_EDI = "formulas.arquivo.remessa.edi";
	public static final String CONTEXTO_COMISSAO = "formulas.comissao";
	public static final String CONTEXTO_CALCULO_FRETE = "formulas.calculo.frete";
	public static final String CONTEXTO_CUSTO_GERENCIAL = "formulas.custo.gerencial";
	public static final String CONTEXTO_CUSTO_REPOSICAO = "formulas.custo.reposicao";
	public static final String CONTEXTO_CUSTO_COM_ICMS = "formulas.custo.com.icms";
	public static final String CONTEXTO_CUSTO_SEM_ICMS = "formulas.custo.sem.icms";
	public static final String CONTEXTO_CUSTO_VARIAVEL = "formulas.custo.variavel";
	public static final String CONTEXTO_PRECO_TABELA = "formulas.preco.tabela";
	public static final String CONTEXTO_CONTABILIZACAO = "formulas.contabilizacao";
	public static final String CONTEXTO_CIVIL = "formulas.civil";
	public static final String CONTEXTO_PADRAO_CLASSIFICACAO = "formulas.padrao.classificacao";
	public static final String CONTEXTO_VINCULO_AMOSTRA = "formulas.vinculo.amostras.produto";
	public static final String CONTEXTO_FOLHA_BENEFICIOS = "formulas.folha.beneficios";
	public static final String CONTEXTO_ICMS = "formulas.icms";

	
	/**
	 * Loads a SQL resource relative to classe through NativeSql and returns its text, or null when
	 * no buffer was produced; the session is closed even if loading throws.
	 */
	public static String loadQueryFile(Class<?> classe, String fileName) throws Exception {
		EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = null;
		StringBuffer sbQueryFile = null;
		try {			
			jdbcWrapper = dwfEntity.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.loadSql(classe, fileName);
			sbQueryFile = sql.getSqlBuf();
			NativeSql.releaseResources(sql);				
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return (sbQueryFile == null?null:sbQueryFile.toString());
	}

	/**
	 * Same as the four-argument form with no RegistryInfo, so no field aliases are passed to
	 * registryType.
	 */
	public static void registryTypeSql(AvaliadorFormula avaliador, String typeName, String sqlFile) throws Exception {
		registryTypeSql(avaliador, typeName, sqlFile, null);
	}
	
	/**
	 * Registers typeName in the evaluator with the columns of sqlFile's query. It prepares the
	 * text for the current database dialect, executes it, and passes the result set metadata to
	 * registryType.
	 */
	public static void registryTypeSql(AvaliadorFormula avaliador, String typeName, String sqlFile, ProcessorUtils.RegistryInfo regInfo) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			EntityFacade   dwfEntity = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntity.getJdbcWrapper();
			
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();	
			NativeSql sql = new NativeSql(jdbcWrapper);
			// The whole SQL text is uppercased before the markers are removed, so the markers are
			// matched in uppercase and any literal in the query is uppercased as well.
			sql.appendSql(sqlFile.toUpperCase());	
			sql.removeSQLBlock("NORMAL");
			// dialeto 0: Oracle
			if (dwfEntity.getDSDescriptor().getDialect() == 0) {
				// One dialect variant survives: the current dialect's section goes through
				// removeSQLComment, while the other dialect's section and the NORMAL section go
				// through removeSQLBlock.
				sql.removeSQLComment("AVALFORM_ORACLE");
				sql.removeSQLBlock("AVALFORM_SQL");
			} else {
				sql.removeSQLComment("AVALFORM_SQL");
				sql.removeSQLBlock("AVALFORM_ORACLE");
			}
			// The query is run only so its metadata can be handed to registryType; no rows are
			// read here.
			ResultSet rset = sql.executeQuery();
			avaliador.registryType(typeName, rset.getMetaData(), false, regInfo);
			sql.resetSqlBuf();					
			NativeSql.releaseResources(sql);
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}
	
	/**
	 * Mirrors the dialect step of registryTypeSql: here both AVALFORM sections go through
	 * removeSQLBlock and NORMAL goes through removeSQLComment, the opposite of what
	 * registryTypeSql does with NORMAL.
	 */
	public static void removeBlockAndComments(NativeSql sql) {
		sql.removeSQLBlock("AVALFORM_SQL");
		sql.removeSQLBlock("AVALFORM_ORACLE");
		sql.removeSQLComment("NORMAL");
	}
    
	/**
	 * Replaces the placeholder for nomeTabela in sql's buffer with the extra-column list that
	 * DataDictionaryUtils builds for the table and alias. Any exception is printed and swallowed,
	 * so the placeholder may be left in the text.
	 */
	public static void addCamposAdicionais(String nomeTabela, String aliasTabela, NativeSql sql) {		
		try {
			Map<String,String> tabelas = new HashMap<String,String>();
			tabelas.put(nomeTabela, aliasTabela);			
			String campos = DataDictionaryUtils.adicionaCamposAdicionais(tabelas);
			// The placeholder key uses the lowercased table name: nomeTabela "PRODUTO" replaces
			// ${campos.adicionais.produto}.
			StringUtils.replaceString("${campos.adicionais." + nomeTabela.toLowerCase() + "}", (campos.length() > 0?campos.toString():""), sql.getSqlBuf(), true);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Like addCamposAdicionais, but each extra column is given an alias made of table name plus
	 * column name, so equally named columns from different tables stay distinct in the result set.
	 */
	public static void addCamposAdicionaisComDesambiguacao(String nomeTabela, String aliasTabela, NativeSql sql) {		
		try {
			List<String> camposAdicionais = DataDictionaryUtils.buscaCamposAdicionais(nomeTabela);
			StringBuffer campos = new StringBuffer();
			for (String nomeCampo : camposAdicionais) {					
				// Example: table "PRODUTO", alias "P" and column "CODX" append ", P.CODX AS
				// PRODUTOCODX"; with no extra columns, the placeholder is replaced by an empty
				// string.
				campos.append(", " + aliasTabela + "." + nomeCampo + " AS " +  nomeTabela + nomeCampo);
			}
			StringUtils.replaceString("${campos.adicionais." + nomeTabela.toLowerCase() + "}", (campos.length() > 0?campos.toString():""), sql.getSqlBuf(), true);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Builds field aliases that map each extra column name to aliasTabela plus the column name; a
	 * lookup failure is printed and the partly filled RegistryInfo is still returned.
	 */
	public static ProcessorUtils.RegistryInfo addCamposAdicionais(String nomeTabela, String aliasTabela) throws Exception {
		if (StringUtils.getNullAsEmpty(nomeTabela) == null) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E00878", new Exception("Erro interno: nomeTabela vazio ou nulo"));
		}
		ProcessorUtils.RegistryInfo regInfo = null;
		try {			
			regInfo = new ProcessorUtils.RegistryInfo();
			List<String> camposAdicionais = DataDictionaryUtils.buscaCamposAdicionais(nomeTabela);
			for (String nomeCampo : camposAdicionais) {
				// Example: aliasTabela "PRODUTO" and column "CODX" give CODX → PRODUTOCODX, which
				// matches the AS alias produced by the disambiguating variant when the alias
				// passed here equals the table name.
				regInfo.addFieldAlias(nomeCampo, aliasTabela + nomeCampo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return regInfo;
	}
	
	/**
	 * Takes SQL as text rather than as a resource, substitutes the extra-column placeholder, and
	 * returns the NativeSql buffer.
	 */
	public static StringBuffer addCamposAdicionais(String sqlFile, String nomeTabela, String aliasTabela) throws Exception {		
		JdbcWrapper jdbcWrapper = null;
		StringBuffer sqlComCamposAdicionais = null;
		try {			
			EntityFacade   dwfEntity = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntity.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.appendSql(sqlFile);			
			addCamposAdicionais(nomeTabela, aliasTabela, sql);
			sqlComCamposAdicionais = sql.getSqlBuf();
			sql.resetSqlBuf();					
			NativeSql.releaseResources(sql);				
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return sqlComCamposAdicionais;
	}
			
	/**
	 * Resource-loading variant of the method above: the SQL is read from classe's resource sqlFile
	 * before the placeholder is substituted.
	 */
	public static StringBuffer addCamposAdicionais(Class<?> classe, String sqlFile, String nomeTabela, String aliasTabela) throws Exception {		
		JdbcWrapper jdbcWrapper = null;
		StringBuffer sqlComCamposAdicionais = null;
		try {			
			EntityFacade   dwfEntity = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntity.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.loadSql(classe, sqlFile);			
			addCamposAdicionais(nomeTabela, aliasTabela, sql);
			sqlComCamposAdicionais = sql.getSqlBuf();
			sql.resetSqlBuf();					
			NativeSql.releaseResources(sql);				
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return sqlComCamposAdicionais;
	}
	
	/**
	 * Resource-loading variant that substitutes the placeholder with disambiguated column aliases.
	 */
	public static StringBuffer addCamposAdicionaisComDesambiguacao(Class<?> classe, String sqlFile, String nomeTabela, String aliasTabela) throws Exception {		
		JdbcWrapper jdbcWrapper = null;
		StringBuffer sqlComCamposAdicionais = null;
		try {			
			EntityFacade   dwfEntity = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntity.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);
			sql.loadSql(classe, sqlFile);			
			addCamposAdicionaisComDesambiguacao(nomeTabela, aliasTabela, sql);
			sqlComCamposAdicionais = sql.getSqlBuf();
			sql.resetSqlBuf();					
			NativeSql.releaseResources(sql);				
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return sqlComCamposAdicionais;
	}
	
	public ConstrutorExpressoesHelper() throws Exception {}
	
	public void setQuery(String query) {
		this.query = query;
	}
	
	/**
	 * Entry point: the name is lowercased, so an unknown or differently cased name still succeeds,
	 * and an unknown one yields only the basic functions and global variables. A null name throws.
	 */
	public Element getContexto(String contexto) throws Exception {
		this.contexto = contexto.toLowerCase();
		buildContexto();
		Element contextoEl = buildContextoElement();
		return contextoEl;
	}
	
	
	/**
	 * Only methods that carry MethodInfo are taken from these classes; the order here does not
	 * matter, because the lists are sorted later.
	 */
	private void adicionaFuncoesBasicas() {
		//Funções básicas 
		adicionaMetodosAnotados(StringUtils.class);	
		adicionaMetodosAnotados(TimeUtils.class);	
		adicionaMetodosAnotados(PrintModelFunctions.class);		
		adicionaMetodosAnotados(NumberFunctions.class);	
		adicionaMetodosAnotados(ManutencaoVariaveis.class);	
		adicionaMetodosAnotados(FuncoesImplementadas.class);
		adicionaMetodosAnotados(FuncoesNaoImplementadas.class);
		adicionaMetodosAnotados(FuncoesContabilizacao.class);	
		adicionaMetodosAnotados(FuncoesPessoal.class);	
	}
	
	private void contextoArquivoRemessaBancaria() throws Exception {
		GeracaoRemessaHelper geracaoRemessa = new GeracaoRemessaHelper();
		// The remittance evaluator's fields are listed with the type name as prefix, and the
		// fields of VariaveisFormula become variables.
		adicionaCampos(geracaoRemessa.getAvaliador(), true);
		adicionaVariaveis(GeracaoRemessaHelper.VariaveisFormula.class);
	}
	
	private void contextoArquivoRemessaEdi() throws Exception {
		GeracaoEDIHelper geracaoRemessaEdi = new GeracaoEDIHelper();
		// The query only reaches the EDI generator when setQuery was called earlier on this
		// instance.
		if (query != null) {
			geracaoRemessaEdi.setQueryAvalidador(query);
		}
		adicionaCampos(geracaoRemessaEdi.getAvaliador(), true);
		adicionaVariaveis(GeracaoEDIHelper.VariaveisFormulaEDI.class);
	}
	
	private void contextoComissao() throws Exception {
		// A missing parameter counts as false, and the flag selects which commission evaluator is
		// built.
		boolean ehComissaoMultipla = WrapperUtils.getBooleanOrFalse(MGECoreParameter.getParameter("com.comissao.multipla"));
		AvaliadorFormulaComissao afComissao = new AvaliadorFormulaComissao(ehComissaoMultipla);
		adicionaCampos(afComissao.getAvaliador());
		adicionaVariaveis(AvaliadorFormulaComissao.VariaveisComissao.class);		
	}

	private void contextoDescontoMaximo() throws Exception {
		CentralItemNota cin = new CentralItemNota();
		// The item-note context is initialised before its evaluator is read, because
		// adicionaCampos only sees types already registered on the evaluator.
		cin.inicializaContextoFormula();
		adicionaCampos(cin.getAvaliador());
		adicionaVariaveis(CentralItemNota.VariaveisDesconto.class);
	}
	
	private void contextoCalculoFrete() throws Exception {
		CalculoFrete cFrete = new CalculoFrete(dwfEntityFacade.getJdbcWrapper(), AuthenticationInfo.getCurrent().getUserID());
		adicionaCampos(cFrete.getAvaliadorFormula());
		// The parameter must hold a non-null Boolean, because the cast value is unboxed.
		boolean misturarCidade = (Boolean) MGECoreParameter.getParameter("com.misturar.cidades.formacao.carga");
		// Without city mixing, MemCidades fields appear as unprefixed database fields and the
		// freight variables are added; with mixing, only Totais fields appear, prefixed with
		// "Totais.".
		if (!misturarCidade) {
			adicionaVariaveis(CalculoFrete.MemCidades.class, TipoCategoria.BANCO_DADOS);
			adicionaVariaveis(CalculoFrete.VariaveisCalculoFrete.class);
		} else {
			adicionaVariaveis(CalculoFrete.Totais.class, TipoCategoria.BANCO_DADOS, true);
		}
		
	}
	
	/**
	 * Shared by all five cost contexts; each one uses TipoContexto.CUSTOS, so they produce
	 * identical catalogues apart from the contexto attribute.
	 */
	private void contextoCustos() throws Exception {
	    AvaliadorPrecoCusto afPrecoCusto = new AvaliadorPrecoCusto();
	    afPrecoCusto.inicializaContextoFormula(AvaliadorPrecoCusto.TipoContexto.CUSTOS);
		adicionaCampos(afPrecoCusto.getAvaliador());
		adicionaVariaveis(AvaliadorPrecoCusto.VariaveisCusto.class);		
	}
	
	private void contextoContabilizacao() throws Exception {
		AvaliadorFormula af = FuncoesContabilizacaoHelper.inicializaContexto();
		adicionaCampos(af, true);
		// Fields of the Formula class are listed as database fields prefixed with "Formula.", not
		// as variables.
		adicionaVariaveis(FuncoesContabilizacaoHelper.Formula.class, TipoCategoria.BANCO_DADOS, true);
	}
	
	private void contextoFolhaBeneficios() throws Exception {
		AvaliadorFormula af = AvaliadorFolhaBeneficioHelper.inicializaContexto();
		adicionaCampos(af, true);
		adicionaVariaveis(AvaliadorFolhaBeneficioHelper.Variaveis.class, TipoCategoria.BANCO_DADOS, true);
	}

	private void contextoPrecoTabela() throws Exception {
	    AvaliadorPrecoCusto afPrecoCusto = new AvaliadorPrecoCusto();
	    afPrecoCusto.inicializaContextoFormula(AvaliadorPrecoCusto.TipoContexto.PRECO_TABELA);
		adicionaCampos(afPrecoCusto.getAvaliador());
		adicionaVariaveis(AvaliadorPrecoCusto.VariaveisPreco.class);		
	}

	private void contextoCivil() throws Exception {
	    AvaliadorFormulaCivil afCivil = new AvaliadorFormulaCivil();
	    adicionaCampos(afCivil.getAvaliador());
		adicionaVariaveis(AvaliadorFormulaCivil.VariaveisCC.class);		
	}

	
	private void contextoPadraoClassificacao() throws Exception {
		AvaliadorFormulaClassificacao afClassificacao = new AvaliadorFormulaClassificacao();
		adicionaCampos(afClassificacao.getAvaliador());
		adicionaVariaveis(AvaliadorFormulaClassificacao.VariaveisClassificacao.class);		
	}
	
	private void adicionaVariaveis(Class<?> type) throws Exception {
		adicionaVariaveis(type, TipoCategoria.VARIAVEIS);
	}
	
	private void adicionaVariaveis(Class<?> type, TipoCategoria tipoCategoria) throws Exception {
		adicionaVariaveis(type, tipoCategoria, false);
	}
	
	/**
	 * Turns each declared field of type into a catalogue entry named by the uppercased field name.
	 * With VARIAVEIS it becomes a Variavel whose text is the name plus the MethodInfo description;
	 * any other category gives a Campo with no tooltip, grouped under the class's simple name.
	 */
	private void adicionaVariaveis(Class<?> type, TipoCategoria tipoCategoria, boolean usePrefix) throws Exception {
		Field[] fields = type.getDeclaredFields();
		for (int i=0; i<fields.length; i++) {
			Field f = fields[i];
			String name = f.getName().toUpperCase();		
			String descricao = null;
			Annotation[] annotations = f.getAnnotations();
			for (Annotation ann: annotations) {
				if (ann instanceof MethodInfo) {
					descricao = ((MethodInfo) ann).description();
					// The null-safe check lets a missing description through unchanged; a
					// 95-character description keeps only its first 80 characters.
					if (!"".equals(StringUtils.getNullAsEmpty(descricao)) && descricao.length() > 80) {
						descricao = descricao.substring(0, 80);
					}
					break;
				}
			}	
			if (tipoCategoria == TipoCategoria.VARIAVEIS) {
				this.categoriaVariaveis.add(new Variavel(name, name + "\n" + (descricao==null?"":descricao), type.getSimpleName()));
			} else {
				// Example: field valorTotal of Totais with usePrefix gives the name VALORTOTAL and
				// the text "Totais.VALORTOTAL"; without the prefix, the text is just VALORTOTAL.
				this.camposInstancia.add(new Campo(name, (usePrefix?type.getSimpleName() + "." + name : name), type.getSimpleName(), null));
			}
			
		}		
	}
	
	

	
	
	/**
	 * Basic functions and global variables are added first for every context; at most one branch
	 * below runs.
	 */
	private void buildContexto() throws Exception {
		adicionaFuncoesBasicas();
		adicionaVariaveis(VariaveisGlobais.class);
		if (contexto.equals(CONTEXTO_DESCONTO_MAXIMO)) {
			contextoDescontoMaximo();
		} else if (contexto.equals(CONTEXTO_ARQUIVO_REMESSA_BANCARIA)) {
			contextoArquivoRemessaBancaria();
		} else if (contexto.equals(CONTEXTO_ARQUIVO_REMESSA_EDI)) {
			contextoArquivoRemessaEdi();
 		} else if (contexto.equals(CONTEXTO_COMISSAO)) {
			contextoComissao();
		} else if (contexto.equals(CONTEXTO_CALCULO_FRETE)) {
			contextoCalculoFrete();
		} else if (contexto.equals(CONTEXTO_PRECO_TABELA)) {
			contextoPrecoTabela();
		} else if (contexto.equals(CONTEXTO_CUSTO_GERENCIAL) ||
			contexto.equals(CONTEXTO_CUSTO_COM_ICMS) ||
			contexto.equals(CONTEXTO_CUSTO_SEM_ICMS) ||
			contexto.equals(CONTEXTO_CUSTO_REPOSICAO) ||
			contexto.equals(CONTEXTO_CUSTO_VARIAVEL)) {
			contextoCustos();
		} else if (contexto.equals(CONTEXTO_CONTABILIZACAO)) {
			contextoContabilizacao();
		} else if (contexto.equals(CONTEXTO_CIVIL)) {		
			contextoCivil();
		} else if (contexto.equals(CONTEXTO_PADRAO_CLASSIFICACAO)) {
			contextoPadraoClassificacao();
		} else if (contexto.equals(CONTEXTO_VINCULO_AMOSTRA)) {
			contextoVinculoAmostra();
		} else if (contexto.equals(CONTEXTO_FOLHA_BENEFICIOS)) {
			contextoFolhaBeneficios();
		} else if (contexto.equals(CONTEXTO_ICMS)) {
			contextoIcms();
		}
	}
	
	/**
	 * Both overloads end up prefixing with the type name, because this one passes true.
	 */
	private void adicionaCampos(AvaliadorFormula avaliador) throws Exception {
		adicionaCampos(avaliador, true);		
	}
	
	/**
	 * For each type registered on the evaluator, reads the field map that its script interpreter
	 * holds under "<type>_fields" and adds one Campo per key, grouped by the type name, with the
	 * map's value as the tooltip.
	 */
	private void adicionaCampos(AvaliadorFormula avaliador, boolean useTypeNameAsPrefix) throws Exception {
		
		Set<String> registeredTypes = avaliador.getSetRegisteredTypes();
		for (String typeName : registeredTypes) {
			Map<String, Object> fields = (Map<String, Object>)avaliador.getBsh().get(typeName + "_fields");
			for (String fieldName: fields.keySet()) {
				// An alias replaces the raw field name, so both the shown name and the prefixed
				// text use the alias.
				if (avaliador.getMapAlias().containsKey(fieldName)) {
					fieldName = (String)avaliador.getMapAlias().get(fieldName);
				}
				String prefixedName = fieldName;
				if (useTypeNameAsPrefix) {
					prefixedName = typeName + "." + fieldName;
				}
				this.camposInstancia.add(new Campo(fieldName, prefixedName, typeName, (String)fields.get(fieldName)));
			}
		}		
	}
	
	/**
	 * Scans the public methods of delegateClass, including inherited ones, and keeps those
	 * annotated with MethodInfo. Each one becomes a Funcao grouped by the annotation's category,
	 * whose text is a signature line followed by the description.
	 */
	private void adicionaMetodosAnotados(Class<?> delegateClass) {
		Method[] methods = delegateClass.getMethods();
		for (int i=0; i<methods.length; i++) {
			Method m = methods[i];			
			StringBuffer definicaoFuncao = new StringBuffer();
			definicaoFuncao.append(m.getName()).append('(');			
			String nomeApresentacao = m.getName();
			String descricao = null;
			String categoria = null;
			String[] argumentos = null;
			Annotation[] annotations = m.getAnnotations();
			for (Annotation ann: annotations) {
				if (ann instanceof MethodInfo) {
					descricao = ((MethodInfo) ann).description();
					categoria = ((MethodInfo) ann).category();
					argumentos = ((MethodInfo) ann).arguments();
					// A non-empty name in the annotation replaces the Java method name as the
					// shown name; either way it is uppercased when stored.
					if (!"".equals(StringUtils.getNullAsEmpty(((MethodInfo) ann).name()))){
						nomeApresentacao = ((MethodInfo) ann).name();
					}
					if (!"".equals(StringUtils.getNullAsEmpty(descricao)) && descricao.length() > 80) { 
						descricao = descricao.substring(0, 80);
					}
					Class<?>[] paramTypes = m.getParameterTypes();
					StringBuffer paramList = new StringBuffer();
					paramList.append(""); 
					for (int j=0; j<paramTypes.length; j++) {
						// Argument names are used only when their count matches the parameters:
						// soma(BigDecimal, BigDecimal) with one argument name gives
						// "soma(BigDecimal p0,BigDecimal p1)".
						if (argumentos == null || argumentos.length == 0 || paramTypes.length != argumentos.length) {
							paramList.append(paramTypes[j].getSimpleName()).append(" ").append("p" + j);
						} else {
							paramList.append(paramTypes[j].getSimpleName()).append(" ").append(argumentos[j]);
						}
						if (j+1 < paramTypes.length) {
							paramList.append(',');
						}
					}
					definicaoFuncao.append(paramList.toString()).append(")").append("\n" + (descricao==null?"":descricao));
					this.funcoes.add(new Funcao(nomeApresentacao.toUpperCase(), definicaoFuncao.toString(), categoria));
				}
			}
		}		
	}
	
	/**
	 * Sorts every list by its group name and then by entry name; buildContextoElement depends on
	 * this, because it opens a new group element only when the group name changes.
	 */
	private void ordenaListas() {
		Collections.sort(this.funcoes, new Comparator<Funcao>() {
			public int compare(Funcao f1, Funcao f2) {
				// When f2 has no group the result is -1, and when only f1 lacks one it is 1, so
				// ungrouped entries sort after named groups.
				int cmp = -1;
				if (f2.nomeClasse != null) {
					cmp = 1;
					if (f1.nomeClasse != null) {
						cmp =  f1.nomeClasse.compareTo(f2.nomeClasse);
						if (cmp == 0) {
							cmp = f1.nome.compareTo(f2.nome);
						}
					}
				}
				return cmp;
			}			
		});
		Collections.sort(this.todasFuncoes, new Comparator<Funcao>() {
			public int compare(Funcao f1, Funcao f2) {
				int cmp = -1;
				if (f2.nomeClasse != null) {
					cmp = 1;
					if (f1.nomeClasse != null) {
						cmp =  f1.nomeClasse.compareTo(f2.nomeClasse);
						if (cmp == 0) {
							cmp = f1.nome.compareTo(f2.nome);
						}
					}
				}
				return cmp;
			}			
		});
	
		Collections.sort(this.categoriaVariaveis, new Comparator<Variavel>() {
			public int compare(Variavel v1, Variavel v2) { 
				int cmp = -1;
				if (v2.nomeCategoria != null) {
					cmp = 1;
					if (v1.nomeCategoria != null) {
						cmp =  v1.nomeCategoria.compareTo(v2.nomeCategoria);
						if (cmp == 0) {
							cmp = v1.nome.compareTo(v2.nome);
						}
					}
				}
				return cmp;
			}			
		});
		
		Collections.sort(this.camposInstancia, new Comparator<Campo>() {
			public int compare(Campo c1, Campo c2) {
				int cmp = -1;
				if (c2.nomeInstancia != null) {
					cmp = 1;
					if (c1.nomeInstancia != null) {
						cmp =  c1.nomeInstancia.compareTo(c2.nomeInstancia);
						if (cmp == 0) {
							cmp = c1.nome.compareTo(c2.nome);
						}
					}
				}
				return cmp;
			}			
		});
		
		
	}
	
	/**
	 * Copies functions into the Todas group, sorts, then builds contexto >
	 * funcoes/categoriasVariaveis/instancias. Each sorted list is walked while remembering the
	 * previous group name, so each run of equal names shares one child element.
	 */
	private Element buildContextoElement() {
		for (Funcao funcao: this.funcoes) {
			this.todasFuncoes.add(new Funcao(funcao.nome, funcao.descricao, "Todas"));
		}
		this.ordenaListas();
		Element contextoEl = new Element("contexto");
		contextoEl.setAttribute("nome", "Categorias");
		contextoEl.setAttribute("contexto", this.contexto);
		Element funcoesEl = new Element("funcoes");
		funcoesEl.setAttribute("nome", "Funções");
		Element funcaoEl = null;
		Element catVariaveisEl = new Element("categoriasVariaveis");
		catVariaveisEl.setAttribute("nome", "Variáveis");
		Element variaveisEl = null;
		Element instanciasEl = new Element("instancias");
		instanciasEl.setAttribute("nome", "Banco de dados");
		Element instanciaEl = null;
		String nomeClasse = null;
		for (Funcao funcao: this.funcoes) {
			
			Element metodoEl = new Element("metodo");						
			// A new group element is made and attached to its parent only on the first entry of a
			// run; later entries of the same run are added to that same element.
			if (nomeClasse == null || !nomeClasse.equals(funcao.nomeClasse)) {			
				funcaoEl = new Element("funcao");
				funcaoEl.setAttribute("nome", funcao.nomeClasse);
			}			
			XMLUtils.setAttibuteValue(metodoEl, "nome", funcao.nome);
			XMLUtils.setAttibuteValue(metodoEl, "descricao", funcao.descricao);			
			funcaoEl.addContent(metodoEl);
			if (nomeClasse == null || !nomeClasse.equals(funcao.nomeClasse)) {			
				funcoesEl.addContent(funcaoEl);
			}
			nomeClasse = funcao.nomeClasse;
		}
		// The catch-all Todas group is appended last under funcoes and holds a copy of every
		// function.
		funcaoEl = new Element("funcao");
		funcaoEl.setAttribute("nome", "Todas");
		for (Funcao funcao : this.todasFuncoes) {
			Element metodoEl = new Element("metodo");						
			XMLUtils.setAttibuteValue(metodoEl, "nome", funcao.nome);
			XMLUtils.setAttibuteValue(metodoEl, "descricao", funcao.descricao);		
			funcaoEl.addContent(metodoEl);
		}
		funcoesEl.addContent(funcaoEl);
		String categoriaVariavel = null;
		for (Variavel variavel: this.categoriaVariaveis) {
			Element variavelEl = new Element("variavel");
			if (categoriaVariavel == null || !categoriaVariavel.equals(variavel.nomeCategoria)) {			
				variaveisEl = new Element("variaveis");
				variaveisEl.setAttribute("nome", variavel.nomeCategoria);
			}			
			XMLUtils.setAttibuteValue(variavelEl, "nome", variavel.nome);
			XMLUtils.setAttibuteValue(variavelEl, "descricao", variavel.descricao);
			variaveisEl.addContent(variavelEl);
			if (categoriaVariavel == null || !categoriaVariavel.equals(variavel.nomeCategoria)) {			
				catVariaveisEl.addContent(variaveisEl);
			}
			categoriaVariavel = variavel.nomeCategoria;			
		}
		String nomeInstancia = null;
		for (Campo campo: this.camposInstancia) {
			Element campoEl = new Element("campo");
			if (nomeInstancia == null || !nomeInstancia.equals(campo.nomeInstancia)) {			
				instanciaEl = new Element("instancia");
				instanciaEl.setAttribute("nome", campo.nomeInstancia);
			}			
			XMLUtils.setAttibuteValue(campoEl, "nome", campo.nome);
			XMLUtils.setAttibuteValue(campoEl, "descricao", campo.descricao);
			// Only database fields read from evaluators carry a tooltip; those built from
			// variables classes pass null and get no toolTip attribute.
			if (campo.detalhes != null) {
				XMLUtils.setAttibuteValue(campoEl, "toolTip", campo.detalhes);
			}
			instanciaEl.addContent(campoEl);
			if (nomeInstancia == null || !nomeInstancia.equals(campo.nomeInstancia)) {			
				instanciasEl.addContent(instanciaEl);
			}
			nomeInstancia = campo.nomeInstancia;			
		}
		// An empty field list still yields one instance node, named <VAZIO>.
		if (this.camposInstancia.isEmpty()) {
			instanciaEl = new Element("instancia");
			instanciaEl.setAttribute("nome", "<VAZIO>");
			instanciasEl.addContent(instanciaEl);
		}
		contextoEl.addContent(funcoesEl);
		contextoEl.addContent(catVariaveisEl);
		contextoEl.addContent(instanciasEl);			
		return contextoEl;
	}
	

	
	/**
	 * Function entry; nomeClasse holds the MethodInfo category or "Todas", not a class name.
	 */
	private class Funcao {
		String nome = null;
		String descricao = null;
		String nomeClasse = null;
		private Funcao(String nome, String descricao, String nomeClasse) {
			this.nome = nome;
			this.descricao = descricao;
			this.nomeClasse = nomeClasse;
		}
	}
	
	/**
	 * Field entry; descricao holds the optionally prefixed name, nomeInstancia holds the group,
	 * and detalhes holds the tooltip text.
	 */
	private class Campo {
		String nome = null;
		String descricao = null;
		String nomeInstancia = null;
		String detalhes = null;
		
		private Campo(String nome, String descricao, String nomeInstancia, String detalhes) {
			this.nome = nome;
			this.descricao = descricao;
			this.nomeInstancia = nomeInstancia;
			this.detalhes = detalhes;			
		}
	}
	
	/**
	 * Variable entry grouped by the simple name of its declaring class; descricao holds the name
	 * plus the description.
	 */
	private class Variavel {
		String nome = null;
		String descricao = null;
		String nomeCategoria = null;
		private Variavel(String nome, String descricao, String nomeCategoria) {
			this.nome = nome;
			this.descricao = descricao;
			this.nomeCategoria = nomeCategoria;
		}
	}
	
	/**
	 * Only VARIAVEIS is tested; every other value makes adicionaVariaveis produce Campo entries.
	 */
	private enum TipoCategoria {
		 BANCO_DADOS, VARIAVEIS, CAMPOS;
	}
	
	/**
	 * Builds an evaluator with all static and instance functions registered and the item and
	 * header note DAOs registered as Itens and Cabecalho, then lists the fields of those types; no
	 * variables class is added.
	 */
	private void contextoVinculoAmostra() throws Exception {
		AvaliadorFormula avaliadorFormula = new AvaliadorFormula();
		EntityDAO cabNotaDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
		EntityDAO itemNotaDAO = dwfEntityFacade.getDAOInstance("ItemNota");
		avaliadorFormula.registryAllStaticFunctions();
		avaliadorFormula.registryAllInstanceFunctions();
		avaliadorFormula.registryType("Itens", itemNotaDAO);
		avaliadorFormula.registryType("Cabecalho", cabNotaDAO);
		adicionaCampos(avaliadorFormula, true);
	}
	
	private void contextoIcms() throws Exception {		
		AvaliadorFormulaIcms af = new AvaliadorFormulaIcms();
		adicionaCampos(af.getAvaliador(), true);	
		// Besides the ICMS evaluator's fields, the annotated methods of its utility class join the
		// function list under their own categories.
		adicionaMetodosAnotados(AvaliadorFormulaIcms.AvaliadorFormulaIcmsUtil.class);
	}
}
