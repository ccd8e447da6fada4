/*
 * Builds the jdom XML catalogue a formula editor shows for one named context: the functions it may
 * call, the variables it may read and the database fields reachable through an evaluator's
 * registered types. getContexto stores the lower-cased context, buildContexto fills the lists, and
 * buildContextoElement sorts them and writes them as grouped XML. buildContexto always adds the
 * annotated methods of a fixed set of utility classes and the fields of VariaveisGlobais, then
 * runs the one setup method that matches the context. Names and descriptions can be replaced from
 * JSON "harmonization" resources, but only in the accounting context when a system parameter is
 * on. Static helpers load SQL text, register evaluator types from query metadata and expand
 * ${campos.adicionais.<table>} placeholders.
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
import br.com.meldaria.modelcore.comercial.AvaliadorFormulaDiferencialAliquotaHelper;
import br.com.meldaria.modelcore.comercial.AvaliadorFormulaEfdContribuicoesReg1011;
import br.com.meldaria.modelcore.comercial.AvaliadorFormulaIcms;
import br.com.meldaria.modelcore.comercial.AvaliadorFormulaParcelasIndependentes;
import br.com.meldaria.modelcore.comercial.AvaliadorFormulasValoresMediosImpostos;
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
import br.com.meldaria.modelcore.folha.helper.AvaliadorFolhaEDIHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.mgeben.model.AvaliadorFolhaBeneficioHelper;
import br.com.meldaria.modelcore.producao.AvaliadorFormulaTamLote;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumberFunctions;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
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

public class ConstrutorExpressoesHelper implements IConstrutorExpressoesHelper {
	
	/**
	 * Facade taken once per helper, when it is created; the freight and sample-link setups use it
	 * for a JDBC wrapper or entity DAOs.
	 */
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
	/**
	 * Lower-cased context key set by getContexto. buildContexto and validaHarmonizacaoExpressoes
	 * compare it against the CONTEXTO_ constants, so it must be set before buildContexto runs.
	 */
	protected String contexto = null;
	/**
	 * Optional query text that only the EDI remittance setup uses. It must be set before
	 * getContexto, because the value is read while the context is built.
	 */
	private String query;
	/**
	 * Functions gathered from annotated methods. Each Funcao's nomeClasse holds the annotation
	 * category, and the XML groups functions by that value.
	 */
	private List<Funcao> funcoes = new ArrayList<>();
	/**
	 * Filled only in buildContextoElement, with one copy of every function whose category is
	 * "Todas", so the editor can also list all functions in one group.
	 */
	private List<Funcao> todasFuncoes = new ArrayList<>();
	/**
	 * Variables from nested variable classes; nomeCategoria is the simple name of the declaring
	 * class.
	 */
	private List<Variavel> categoriaVariaveis = new ArrayList<>();
	/**
	 * Static, so every helper instance shares this list, and each constructor replaces it with a
	 * new empty list. Fields added by one helper are lost once another helper is created.
	 */
	protected static List<Campo> camposInstancia;
	
	/**
	 * Only resets the shared field list; nothing is collected until getContexto or buildContexto
	 * runs.
	 */
	public ConstrutorExpressoesHelper() throws Exception {
		camposInstancia = new ArrayList<>(); 
	}
	
	//Public Contexts
	public final static String CONTEXTO_DESCONTO_MAXIMO = "formulas.desconto.maximo";
	public final static String CONTEXTO_ARQUIVO_REMESSA_BANCARIA = "formulas.arquivo.remessa.bancaria";
	public final static String CONTEXTO_ARQUIVO_REMESSA_EDI = "formulas.arquivo.remessa.edi";
	public final static String CONTEXTO_COMISSAO = "formulas.comissao";
	public final static String CONTEXTO_CALCULO_FRETE = "formulas.calculo.frete";
	
	/**
	 * The five custo contexts below all run the same contextoCustos setup, so they offer the same
	 * fields and variables.
	 */
	public final static String CONTEXTO_CUSTO_GERENCIAL = "formulas.custo.gerencial";
	public final static String CONTEXTO_CUSTO_REPOSICAO = "formulas.custo.reposicao";
	public final static String CONTEXTO_CUSTO_COM_ICMS = "formulas.custo.com.icms";
	public final static String CONTEXTO_CUSTO_SEM_ICMS = "formulas.custo.sem.icms";
	public final static String CONTEXTO_CUSTO_VARIAVEL = "formulas.custo.variavel";
	
	public final static String CONTEXTO_PRECO_TABELA = "formulas.preco.tabela";
	
	public final static String CONTEXTO_CONTABILIZACAO = "formulas.contabilizacao";
	public final static String CONTEXTO_CIVIL = "formulas.civil";
	public final static String CONTEXTO_PADRAO_CLASSIFICACAO = "formulas.padrao.classificacao";
	public final static String CONTEXTO_VINCULO_AMOSTRA = "formulas.vinculo.amostras.produto";
	
	public final static String CONTEXTO_FOLHA_BENEFICIOS = "formulas.folha.beneficios";
	public final static String CONTEXTO_FOLHA_EDI = "formulas.folha";
	public final static String CONTEXTO_ICMS = "formulas.icms";
	public final static String CONTEXTO_FORMULA_DIF_ALIQ = "formula.diferencial.aliquota";
	public final static String CONTEXTO_FORMULA_TAM_LOTE = "formula.tam.lote";
	public final static String CONTEXTO_FORMULA_CALC_VAL_MEDIOS = "formula.calculo.valores.medios";
	public final static String CONTEXTO_FORMULA_PARCELAS_INDEPENDENTES = "formula.parcelas.independentes";
	public final static String CONTEXTO_FORMULA_EFD_CONTRIBUICOES_REG1011 = "formula.efd.contribuicoes.reg1011";
	public final static String CONTEXTO_FORMULA_VLRPERSGNRE = "formula.vlr.pers.gnre";
	
	
	
	
	/**
	 * Read only by contextoArquivoRemessaEdi, and only when the value is not null.
	 */
	@Override
	public void setQuery(String query) {
		this.query = query;
	}
	
	/**
	 * Lower-cases the key before matching, so "FORMULAS.COMISSAO" selects the same setup as
	 * CONTEXTO_COMISSAO. Building and then rendering in one call means each call appends to the
	 * lists held by this helper.
	 */
	@Override
	public Element getContexto(String contexto) throws Exception {
		this.contexto = contexto.toLowerCase();
		buildContexto();
		Element contextoEl = buildContextoElement();
		return contextoEl;
	}
	
	/**
	 * These functions are present in every context. Only methods that carry MethodInfo are taken
	 * from each class.
	 */
	private void adicionaFuncoesBasicas() { 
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
	
	/**
	 * Fields come from the remittance evaluator's registered types, with the type name as prefix,
	 * and the variables from its VariaveisFormula class.
	 */
	private void contextoArquivoRemessaBancaria() throws Exception {
		GeracaoRemessaHelper geracaoRemessa = new GeracaoRemessaHelper();
		adicionaCampos(geracaoRemessa.getAvaliador(), true);
		adicionaVariaveis(GeracaoRemessaHelper.VariaveisFormula.class);
	}
	
	private void contextoArquivoRemessaEdi() throws Exception {
		GeracaoEDIHelper geracaoRemessaEdi = new GeracaoEDIHelper();
		// The query is passed on only when setQuery supplied one; otherwise the EDI helper keeps
		// whatever query it builds itself.
		if(query != null) geracaoRemessaEdi.setQueryAvalidador(query);
		adicionaCampos(geracaoRemessaEdi.getAvaliador(), true);
		adicionaVariaveis(GeracaoEDIHelper.VariaveisFormulaEDI.class);
	}
	
	private void contextoComissao() throws Exception {
		// A missing or non-true parameter counts as false, so single-commission mode is the
		// default.
		boolean ehComissaoMultipla = WrapperUtils.getBooleanOrFalse(MGECoreParameter.getParameter("com.comissao.multipla"));
		AvaliadorFormulaComissao afComissao = new AvaliadorFormulaComissao(ehComissaoMultipla);
		adicionaCampos(afComissao.getAvaliador());
		adicionaVariaveis(AvaliadorFormulaComissao.VariaveisComissao.class);
	}
	
	private void contextoDescontoMaximo() throws Exception {
		CentralItemNota cin = new CentralItemNota();
		cin.inicializaContextoFormula();
		adicionaCampos(cin.getAvaliador());
		adicionaVariaveis(CentralItemNota.VariaveisDesconto.class);
	}
	
	/**
	 * The evaluator is built with the current user's ID and a JDBC wrapper from this helper's
	 * facade.
	 */
	private void contextoCalculoFrete() throws Exception {
		CalculoFrete cFrete = new CalculoFrete(dwfEntityFacade.getJdbcWrapper(), AuthenticationInfo.getCurrent().getUserID());
		adicionaCampos(cFrete.getAvaliadorFormula());
		
		// The city-mixing parameter picks the field set. When mixing is off, MemCidades fields are
		// listed as unprefixed database fields and the freight variables are added. When mixing is
		// on, only Totais fields are listed, named "Totais.<FIELD>".
		boolean misturarCidade = (Boolean) MGECoreParameter.getParameter("com.misturar.cidades.formacao.carga");
		if (!misturarCidade) {
			adicionaVariaveis(CalculoFrete.MemCidades.class, TipoCategoria.BANCO_DADOS);
			adicionaVariaveis(CalculoFrete.VariaveisCalculoFrete.class);
    	} else {
    		adicionaVariaveis(CalculoFrete.Totais.class, TipoCategoria.BANCO_DADOS, true);
    	}
	}
	
	/**
	 * Shared by the five custo contexts. The evaluator is prepared in CUSTOS mode before its
	 * registered types are read.
	 */
	private void contextoCustos() throws Exception {
		AvaliadorPrecoCusto afPrecoCusto = new AvaliadorPrecoCusto();
		afPrecoCusto.inicializaContextoFormula(AvaliadorPrecoCusto.TipoContexto.CUSTOS);
		adicionaCampos(afPrecoCusto.getAvaliador());
		adicionaVariaveis(AvaliadorPrecoCusto.VariaveisCusto.class);
	}
	
	/**
	 * The only setup where harmonization can apply, because validaHarmonizacaoExpressoes checks
	 * for this context.
	 */
	private void contextoContabilizacao() throws Exception {
		AvaliadorFormula af = FuncoesContabilizacaoHelper.inicializaContexto();
		adicionaCampos(af, true);
		// Formula fields are listed as database fields named "Formula.<FIELD>" rather than as
		// variables.
		adicionaVariaveis(FuncoesContabilizacaoHelper.Formula.class, TipoCategoria.BANCO_DADOS, true);
	}
	
	private void contextoFolhaBeneficios() throws Exception {
		AvaliadorFormula af = AvaliadorFolhaBeneficioHelper.inicializaContexto();
		adicionaCampos(af, true);
		adicionaVariaveis(AvaliadorFolhaBeneficioHelper.Variaveis.class, TipoCategoria.BANCO_DADOS, true);
	}
	
	private void contextoFolhaEDI() throws Exception {
		AvaliadorFormula af = AvaliadorFolhaEDIHelper.inicializaContexto();
		adicionaCampos(af, true);
		// Uses the variable class of the bank remittance helper, not a class of the payroll EDI
		// helper.
		adicionaVariaveis(GeracaoRemessaHelper.VariaveisFormula.class);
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
	
	/**
	 * The same setup as contextoFormulaVlrPersGNRE. VariaveisProntas fields appear as database
	 * fields without a prefix.
	 */
	private void contextoFormulaParcelasIndependentes() throws Exception {
		AvaliadorFormulaParcelasIndependentes afParcelasIndependentes = new AvaliadorFormulaParcelasIndependentes();
		adicionaCampos(afParcelasIndependentes.getAvaliador());
		adicionaVariaveis(AvaliadorFormulaParcelasIndependentes.VariaveisProntas.class, 
				TipoCategoria.BANCO_DADOS, false);
	}
	
	/**
	 * Puts every declared field of the class into the "Variáveis" section.
	 */
	private void adicionaVariaveis(Class<?> type) throws Exception {
		adicionaVariaveis(type, TipoCategoria.VARIAVEIS);
	}
	
	private void adicionaVariaveis(Class<?> type, TipoCategoria tipoCategoria) throws Exception {
		adicionaVariaveis(type, tipoCategoria, false);
	}
	
	/**
	 * Reflects the declared fields of the class. A field with a MethodInfo annotation takes that
	 * annotation's description, cut to at most 80 characters. With VARIAVEIS the field becomes a
	 * Variavel; any other category makes it a Campo grouped under the class's simple name.
	 * Example: field valorTotal of Totais with usePrefix true gives name VALORTOTAL, description
	 * "Totais.VALORTOTAL" and lookup key "TOTAIS.VALORTOTAL".
	 */
	private void adicionaVariaveis(Class<?> type, TipoCategoria tipoCategoria, boolean usePrefix) throws Exception {
		Field[] fields = type.getDeclaredFields();
		
		Map<String, CampoHarmonizacaoTop> mapHarmonizacaoBanco = new HashMap<>();		
		Map<String, CampoHarmonizacaoTop> mapHarmonizacaoVariaveis = new HashMap<>();		
		// Both maps stay empty unless harmonization is active, so the lookups below then always
		// miss.
		if (validaHarmonizacaoExpressoes()) {
			mapHarmonizacaoBanco = criarMapHarmonizacao("harmonizacaoExpressoesBanco.json", TipoCategoria.BANCO_DADOS.name());
			mapHarmonizacaoVariaveis = criarMapHarmonizacao("harmonizacaoExpressoesVariaveis.json", TipoCategoria.VARIAVEIS.name());
		}

		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			// Names are upper-cased, so harmonization keys must be upper-case too.
			String name = f.getName().toUpperCase();
			String descricao = null;
			Annotation[] annotations = f.getAnnotations();
			for (Annotation ann : annotations) {
				if (ann instanceof MethodInfo) {
					descricao = ((MethodInfo)ann).description();
					// Only the first annotation of type MethodInfo counts. Without one the
					// description is null and shows as an empty second line.
					if(!"".equals(StringUtils.getNullAsEmpty(descricao)) && descricao.length() > 80) {
						descricao = descricao.substring(0, 80);
					}
					break;
				}
			}
			
			// A variable's description is its name, a newline, then the annotation text, for
			// example "VALORTOTAL\nTotal da nota".
			if (tipoCategoria == TipoCategoria.VARIAVEIS) {
				if (validaHarmonizacaoExpressoes() && mapHarmonizacaoVariaveis.containsKey(name)) {
					categoriaVariaveis.add(montaRetornoHarmonizadoVariaveis(new Variavel(name, name + "\n" + 
									(descricao == null ? "" : descricao), type.getSimpleName()), mapHarmonizacaoVariaveis.get(name)));
				} else {
					categoriaVariaveis.add(new Variavel(name, name + "\n" + (descricao == null ? "" : descricao), type.getSimpleName()));
				}
			} else {
				// With usePrefix the class name stays in its original case but the field part is
				// upper-case; the key is upper-cased again for the lookup.
				String descricaoChave = usePrefix ? type.getSimpleName() + "." + name : name;
				if (validaHarmonizacaoExpressoes() && mapHarmonizacaoBanco.containsKey(descricaoChave.toUpperCase())) {
					camposInstancia.add(montaRetornoHarmonizadoBanco(new Campo(name, descricaoChave, type.getSimpleName(), null), 
									mapHarmonizacaoBanco.get(descricaoChave.toUpperCase()), descricaoChave.toUpperCase()));						
				} else {
					camposInstancia.add(new Campo(name, descricaoChave, type.getSimpleName(), null));
				}
			}
		}
	}
	
	/**
	 * A harmonized variable takes the normalized name, upper-cased. Its description starts with
	 * the JSON entry's own nome, not the reflected field name.
	 */
	private Variavel montaRetornoHarmonizadoVariaveis(Variavel variavel, CampoHarmonizacaoTop campoHarmonizacaoTop) {
		StringBuilder descricao = new StringBuilder();
		descricao.append(campoHarmonizacaoTop.getNome()).append("\n").append(campoHarmonizacaoTop.getDescrNormalizado());
		variavel.setNome(campoHarmonizacaoTop.getNomeNormalizado().toUpperCase());
		variavel.setDescricao(descricao.toString());
		return variavel;
	}
	
	/**
	 * A harmonized field takes the normalized name, upper-cased. Its description starts with the
	 * upper-cased lookup key, followed by the normalized description.
	 */
	private Campo montaRetornoHarmonizadoBanco(Campo campo, CampoHarmonizacaoTop campoHarmonizacaoTop, String descricaoChave) {
		StringBuilder descricao = new StringBuilder();
		descricao.append(descricaoChave).append("\n").append(campoHarmonizacaoTop.getDescrNormalizado());
		campo.setNome(campoHarmonizacaoTop.getNomeNormalizado().toUpperCase());
		campo.setDescricao(descricao.toString());
		return campo;
	}
	
	/**
	 * Needs contexto to be set; with null, the first equals below throws after the basic functions
	 * and globals have already been added. A key that matches no constant leaves only the basic
	 * functions and global variables.
	 */
	@Override
	public void buildContexto() throws Exception {
		adicionaFuncoesBasicas();
		adicionaVariaveis(VariaveisGlobais.class);
		
		// The branches test exact equality, so every constant must stay lower-case to match the
		// lower-cased key from getContexto.
		if(contexto.equals(CONTEXTO_DESCONTO_MAXIMO)) { 
			contextoDescontoMaximo();
		}else if(contexto.equals(CONTEXTO_ARQUIVO_REMESSA_BANCARIA)) {
			contextoArquivoRemessaBancaria();
		}else if(contexto.equals(CONTEXTO_ARQUIVO_REMESSA_EDI)) {
			contextoArquivoRemessaEdi();
		}else if(contexto.equals(CONTEXTO_COMISSAO)) {
			contextoComissao();
		}else if(contexto.equals(CONTEXTO_CALCULO_FRETE)) {
			contextoCalculoFrete();
		}else if(contexto.equals(CONTEXTO_PRECO_TABELA)) {
			contextoPrecoTabela();
		}else if(contexto.equals(CONTEXTO_CUSTO_GERENCIAL) ||
				contexto.equals(CONTEXTO_CUSTO_COM_ICMS) ||
				contexto.equals(CONTEXTO_CUSTO_SEM_ICMS) ||
				contexto.equals(CONTEXTO_CUSTO_REPOSICAO) ||
				contexto.equals(CONTEXTO_CUSTO_VARIAVEL)) {
			contextoCustos();
		}else if(contexto.equals(CONTEXTO_CONTABILIZACAO)) {
			contextoContabilizacao();
		}else if(contexto.equals(CONTEXTO_CIVIL)) {
			contextoCivil();
		}else if(contexto.equals(CONTEXTO_PADRAO_CLASSIFICACAO)) {
			contextoPadraoClassificacao();
		}else if(contexto.equals(CONTEXTO_VINCULO_AMOSTRA)) {
			contextoVinculoAmostra();
		}else if(contexto.equals(CONTEXTO_FOLHA_BENEFICIOS)) {
			contextoFolhaBeneficios();
		}else if(contexto.equals(CONTEXTO_FOLHA_EDI)) {
			contextoFolhaEDI();
		}else if(contexto.equals(CONTEXTO_ICMS)) {
			contextoIcms();
		}else if(contexto.equals(CONTEXTO_FORMULA_DIF_ALIQ)) {
			contextoFormulaDifAliq();
		}else if(contexto.equals(CONTEXTO_FORMULA_TAM_LOTE)) {
			contextoFormulaTamLote();
		}else if(contexto.equals(CONTEXTO_FORMULA_CALC_VAL_MEDIOS)) {
			contextoFormulaCalcValoresMedios();
		}else if(contexto.equals(CONTEXTO_FORMULA_PARCELAS_INDEPENDENTES)) {
			contextoFormulaParcelasIndependentes();
		}else if(contexto.equals(CONTEXTO_FORMULA_EFD_CONTRIBUICOES_REG1011)) {
			contextoFormulaEfdContribuicoesReg1011();
		}else if(contexto.equals(CONTEXTO_FORMULA_VLRPERSGNRE)) {
			contextoFormulaVlrPersGNRE();
		}
		
	}
	
	/**
	 * Public entry point, always with the type name as prefix, so every field is listed as
	 * "<type>.<field>".
	 */
	public void adicionaCampos(AvaliadorFormula avaliador) throws Exception {
		adicionaCampos(avaliador, true);
	}
	
	/**
	 * For each type the evaluator registered, reads the map its interpreter holds under
	 * "<type>_fields". The keys are field names and the values become the field tooltips. If the
	 * evaluator has an alias for a field name, the alias replaces it before the prefix is added.
	 * Example: type Cabecalho, field NUMERO, no alias gives description "Cabecalho.NUMERO" and
	 * lookup key "CABECALHO.NUMERO".
	 */
	private void adicionaCampos(AvaliadorFormula avaliador, boolean useTypeNameAsPrefix) throws Exception {
		Map<String, CampoHarmonizacaoTop> mapHarmonizacaoBanco = new HashMap<>();		
		if (validaHarmonizacaoExpressoes()) {
			mapHarmonizacaoBanco = criarMapHarmonizacao("harmonizacaoExpressoesBanco.json", TipoCategoria.BANCO_DADOS.name());
		}

		Set<String> registeredTypes = avaliador.getSetRegisteredTypes();        
        String prefixedName;
        for (String typeName : registeredTypes) {
        	@SuppressWarnings("unchecked")
        	Map<String, Object> fields = (Map<String, Object>) avaliador.getBsh().get(typeName + "_fields");
    		for (String fieldName : fields.keySet()) {  
    			// The tooltip is looked up in fields under the name left after this replacement.
    			if (avaliador.getMapAlias().containsKey(fieldName)) {
    				fieldName = (String) avaliador.getMapAlias().get(fieldName);
    			}
    			    			
    			prefixedName = fieldName;
    			if (useTypeNameAsPrefix) {
    				prefixedName = typeName + "." + fieldName;
    			}
    			
    			if (validaHarmonizacaoExpressoes() && mapHarmonizacaoBanco.containsKey(prefixedName.toUpperCase())) {
    				camposInstancia.add(montaRetornoHarmonizadoBanco(new Campo(fieldName, prefixedName,
    								typeName, (String) fields.get(fieldName)), mapHarmonizacaoBanco.get(prefixedName.toUpperCase()), prefixedName.toUpperCase()));						
    			} else {
    				camposInstancia.add(new Campo(fieldName, prefixedName, typeName, (String) fields.get(fieldName)));
    			} 
    		}
        	
        }
        
	}
	
	/**
	 * Loads the JSON resource relative to CampoHarmonizacaoTop's class, reads the array stored
	 * under the given property and indexes its entries by key. Any failure is printed and an empty
	 * or partly filled map is returned, so building the context goes on without harmonization.
	 */
	private Map<String, CampoHarmonizacaoTop> criarMapHarmonizacao(String resourcePath, String property) {
		List<CampoHarmonizacao> campoArmonizados = new ArrayList<>();
		Map<String, CampoHarmonizacaoTop> mapHarmonizacao = new HashMap<>();
		try {
			JsonObject configHEJson = JsonUtils.convertStringToJsonObject(StringUtils.loadStringFromResource(CampoHarmonizacaoTop.class,
							resourcePath));
			JsonArray listHEJson = JsonUtils.getJsonArray(configHEJson, property);
			if (listHEJson != null) {
				campoArmonizados = JsonUtils.wrap(listHEJson, CampoHarmonizacao.class);
			}

			for (CampoHarmonizacao campoHarmonizacao : campoArmonizados) {
				// Keys lose all whitespace and are upper-cased, so "formatar (String p0)" and
				// "FORMATAR(STRINGP0)" map to the same entry.
				mapHarmonizacao.put(campoHarmonizacao.getChave().replaceAll("\\s+", "").toUpperCase(),
								campoHarmonizacao.getCampoHarmonizacaoTop());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mapHarmonizacao;
	}
	
	/**
	 * True only in the accounting context when the harmonization parameter is true. Any exception
	 * while reading the parameter, including a null contexto, yields false. The parameter is read
	 * again on each call, and the callers call this once per field or method.
	 */
	private boolean validaHarmonizacaoExpressoes() {
		boolean retorno = false;
		try {
			boolean isHarmonizaConstrutor = MGECoreParameter.getParameterAsBoolean("br.com.meldaria.mge.harmonizar.construtor.formulas");
			if(contexto.equals(CONTEXTO_CONTABILIZACAO) && isHarmonizaConstrutor){
				retorno = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return retorno;
	}
	
	/**
	 * Takes every public method of the class, inherited ones included, but keeps only those
	 * annotated with MethodInfo. Each one becomes a Funcao whose description is
	 * "<javaName>(<params>)\n<text>" and whose group is the annotation category. The function
	 * lookup map is read from the resource under the class's fully qualified name.
	 */
	public void adicionaMetodosAnotados(Class<?> delegateClass) {
		Method[] methods = delegateClass.getMethods();
		Map<String, CampoHarmonizacaoTop> mapHarmonizacao = new HashMap<>();		
		if (validaHarmonizacaoExpressoes()) {
			mapHarmonizacao = criarMapHarmonizacao("harmonizacaoExpressoesFuncoes.json", delegateClass.getName());
		}

		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			StringBuffer definicaoFuncao = new StringBuffer();
			definicaoFuncao.append(m.getName()).append('(');
			// The display name defaults to the Java method name and is upper-cased when stored.
			// The signature line always uses the Java method name, even when the annotation
			// supplies another display name.
			String nomeApresentacao = m.getName();
			String descricao = null;
			String categoria = null;
			String[] argumentos = null;
			Annotation[] annotations = m.getAnnotations();
			for (Annotation ann : annotations) {
				if (ann instanceof MethodInfo) {
					descricao = ((MethodInfo)ann).description();
					categoria = ((MethodInfo)ann).category(); 
					argumentos = ((MethodInfo)ann).arguments();	
					
					if (!"".equals(StringUtils.getNullAsEmpty(((MethodInfo)ann).name()))) {
						nomeApresentacao = ((MethodInfo)ann).name();
					}
					
					// Descriptions longer than 80 characters are cut at 80; shorter ones are kept
					// as they are.
					if(!"".equals(StringUtils.getNullAsEmpty(descricao)) && descricao.length() > 80) {
						descricao = descricao.substring(0, 80);
					}
					
					Class<?>[] paramTypes = m.getParameterTypes();
					StringBuffer paramList = new StringBuffer();
					paramList.append("");
					for (int j = 0; j < paramTypes.length; j++) {
						// Declared argument names are used only when their count equals the
						// parameter count; otherwise parameters are named p0, p1, and so on.
						// Example: arredonda(BigDecimal, int) with no names gives
						// "arredonda(BigDecimal p0,int p1)".
						if (argumentos==null || argumentos.length==0 || paramTypes.length != argumentos.length) {
							paramList.append(paramTypes[j].getSimpleName()).append(" ").append("p"+j);
						} else {
							paramList.append(paramTypes[j].getSimpleName()).append(" ").append(argumentos[j]);
						}
						if (j+1 < paramTypes.length) {
							paramList.append(',');
						}
					}
					definicaoFuncao.append(paramList.toString()).append(")")
								.append("\n" + (descricao == null ? "" : descricao));
					String[] descricaoDetalhando = definicaoFuncao.toString().split("\\n");
					// The lookup key is the signature line without whitespace, upper-cased. In the
					// example above that is "ARREDONDA(BIGDECIMALP0,INTP1)".
					if (validaHarmonizacaoExpressoes() && descricaoDetalhando.length > 0 
									&& mapHarmonizacao.containsKey(descricaoDetalhando[0].replaceAll("\\s+", "").toUpperCase())) {
						funcoes.add(montaRetornoHarmonizado(new Funcao(nomeApresentacao.toUpperCase(), 
									definicaoFuncao.toString(), categoria), mapHarmonizacao.get(descricaoDetalhando[0].replaceAll("\\s+", "").toUpperCase()), descricaoDetalhando));						
					} else {
						funcoes.add(new Funcao(nomeApresentacao.toUpperCase(), definicaoFuncao.toString(), categoria));
					}
				}
			}
		}
	}

	/**
	 * Keeps the reflected signature line, replaces the text after it with the normalized
	 * description (empty if that is null) and replaces the name with the normalized name,
	 * upper-cased.
	 */
	private Funcao montaRetornoHarmonizado(Funcao funcao, CampoHarmonizacaoTop campoHarmonizacaoTop, String[] descricaoDetalhando) {
		StringBuilder descricao = new StringBuilder();
		descricao.append(descricaoDetalhando[0]).append("\n")
						.append(campoHarmonizacaoTop.getDescrNormalizado() == null ?
										"" : campoHarmonizacaoTop.getDescrNormalizado());
		funcao.setNome(campoHarmonizacaoTop.getNomeNormalizado().toUpperCase());
		funcao.setDescricao(descricao.toString());
		return funcao;
	}
	
	/**
	 * Each list is sorted by its group value and then by name, so all members of a group sit next
	 * to each other, which buildContextoElement relies on. An entry with a null group value sorts
	 * after those with one.
	 */
	private void ordenaListas() {
		Collections.sort(funcoes, new Comparator<Funcao>() {
			@Override
			public int compare(Funcao f1, Funcao f2) {
				int cmp = -1;
				if (f2.nomeClasse != null) {
					cmp = 1;
					if (f1.nomeClasse != null) {
						cmp = f1.nomeClasse.compareTo(f2.nomeClasse);
						if (cmp == 0) {
							cmp = f1.nome.compareTo(f2.nome);
						}
					}
				}
				return cmp;
			}
		});
		
		
		// Every entry here has the category "Todas", so this sort orders by name only.
		Collections.sort(todasFuncoes, new Comparator<Funcao>() {
			@Override
			public int compare(Funcao f1, Funcao f2) {
				int cmp = -1;
				if (f2.nomeClasse != null) {
					cmp = 1;
					if (f1.nomeClasse != null) {
						cmp = f1.nomeClasse.compareTo(f2.nomeClasse);
						if (cmp == 0) {
							cmp = f1.nome.compareTo(f2.nome);
						}
					}
				}
				return cmp;
			}
		});
		
		// Variables are sorted by declaring class name, then by variable name.
		Collections.sort(categoriaVariaveis, new Comparator<Variavel>() {
			@Override
			public int compare(Variavel v1, Variavel v2) {
				int cmp = -1;
				if (v2.nomeCategoria != null) {
					cmp = 1;
					if (v1.nomeCategoria != null) {
						cmp = v1.nomeCategoria.compareTo(v2.nomeCategoria);
						if (cmp == 0) {
							cmp = v1.nome.compareTo(v2.nome);
						}
					}
				}
				return cmp;
			}
		});
		
		// Fields are sorted by registered type name, then by field name.
		Collections.sort(camposInstancia, new Comparator<Campo>() {
			@Override
			public int compare(Campo c1, Campo c2) {
				int cmp = -1;
				if (c2.nomeInstancia != null) {
					cmp = 1;
					if (c1.nomeInstancia != null) {
						cmp = c1.nomeInstancia.compareTo(c2.nomeInstancia);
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
	 * Each call appends a copy of every function to todasFuncoes again, so a second call on the
	 * same helper lists the "Todas" group twice.
	 */
	@Override
	public Element buildContextoElement() {
		//montando lista de todas as funcoes
		for (Funcao funcao : funcoes) {
			todasFuncoes.add(new Funcao(funcao.nome, funcao.descricao, "Todas"));
		}
		
		//ordenando listas
		ordenaListas();
		
		// Output structure: contexto > funcoes > funcao(category) > metodo, contexto >
		// categoriasVariaveis > variaveis(class) > variavel, and contexto > instancias >
		// instancia(type) > campo.
		Element contextoEl = new Element("contexto");
		contextoEl.setAttribute("nome", "Categorias");
		contextoEl.setAttribute("contexto", contexto);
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
		for (Funcao funcao : funcoes) {
			Element metodoEl = new Element("metodo");
			// A new group element starts whenever the category differs from the previous entry's.
			// The group is attached to its parent in the same pass, and later members are added to
			// that already attached element. For categories A, A, B this gives two groups, holding
			// two methods and one.
			if (nomeClasse==null || !nomeClasse.equals(funcao.nomeClasse)) {
				funcaoEl = new Element("funcao");
				funcaoEl.setAttribute("nome", funcao.nomeClasse);
			}
			XMLUtils.setAttibuteValue(metodoEl, "nome",	funcao.nome);
			XMLUtils.setAttibuteValue(metodoEl, "descricao",	funcao.descricao);
			funcaoEl.addContent(metodoEl);
			if (nomeClasse==null || !nomeClasse.equals(funcao.nomeClasse)) {
				funcoesEl.addContent(funcaoEl);
			}
			nomeClasse = funcao.nomeClasse;
		}
		
		// Built after the per-category groups, so the "Todas" group always comes last among the
		// functions.
		funcaoEl = new Element("funcao");
		funcaoEl.setAttribute("nome", "Todas");
		for (Funcao funcao : todasFuncoes) {
			Element metodoEl = new Element("metodo");
			XMLUtils.setAttibuteValue(metodoEl, "nome",	funcao.nome);
			XMLUtils.setAttibuteValue(metodoEl, "descricao",	funcao.descricao);
			funcaoEl.addContent(metodoEl);
		}
		funcoesEl.addContent(funcaoEl);
		
		// Variables are grouped the same way, by the class each one was declared in.
		String categoriaVariavel = null;
		for (Variavel variavel : categoriaVariaveis) {
			Element variavelEl = new Element("variavel");
			if (categoriaVariavel==null || !categoriaVariavel.equals(variavel.nomeCategoria)) {
				variaveisEl = new Element("variaveis");
				variaveisEl.setAttribute("nome", variavel.nomeCategoria);
			}
			XMLUtils.setAttibuteValue(variavelEl, "nome", variavel.nome);
			XMLUtils.setAttibuteValue(variavelEl, "descricao", variavel.descricao);
			variaveisEl.addContent(variavelEl);
			if (categoriaVariavel==null || !categoriaVariavel.equals(variavel.nomeCategoria)) {
				catVariaveisEl.addContent(variaveisEl);
			}
			categoriaVariavel = variavel.nomeCategoria;
		}
		
		// Fields are grouped by registered type name in the same way.
		String nomeInstancia = null;
		for (Campo campo : camposInstancia) {
			Element campoEl = new Element("campo");
			if (nomeInstancia==null || !nomeInstancia.equals(campo.nomeInstancia)) {
				instanciaEl = new Element("instancia");
				instanciaEl.setAttribute("nome", campo.nomeInstancia);
			}
			XMLUtils.setAttibuteValue(campoEl, "nome", campo.nome);
			XMLUtils.setAttibuteValue(campoEl, "descricao", campo.descricao);
			// The toolTip attribute appears only for fields taken from evaluator types that have
			// detail text; reflected fields have none.
			if (campo.detalhes != null) {
				XMLUtils.setAttibuteValue(campoEl, "toolTip", campo.detalhes);
			}
			instanciaEl.addContent(campoEl);
			
			if (nomeInstancia==null || !nomeInstancia.equals(campo.nomeInstancia)) {
				instanciasEl.addContent(instanciaEl);
			}
			nomeInstancia = campo.nomeInstancia;
		}
		
		// With no fields at all, a single placeholder instance named "<VAZIO>" is written instead.
		if (camposInstancia.isEmpty()) {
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
	 * One entry in the function list. nomeClasse holds the annotation category or "Todas", not a
	 * Java class name.
	 */
	private class Funcao {
    	String nome = null;
    	String descricao = null;
    	String nomeClasse = null;
    	
    	private Funcao(String nome, String descricao, String nomeClasse) {
			super();
			this.nome = nome;
			this.descricao = descricao;
			this.nomeClasse = nomeClasse;
		}

		public String getNome() {
			return nome;
		}

		public void setNome(String nome) {
			this.nome = nome;
		}

		public String getDescricao() {
			return descricao;
		}

		public void setDescricao(String descricao) {
			this.descricao = descricao;
		}
    }
	
	/**
	 * Replacement data read from the harmonization JSON. The normalized name replaces an entry's
	 * name, and the normalized description replaces its text.
	 */
	private class CampoHarmonizacaoTop {
		String nome = null;
		String nomeNormalizado = null;
		String descrNormalizado = null;

		private CampoHarmonizacaoTop(String nome, String nomeNormalizado, String descrNormalizado) {
			this.nome = nome;
			this.nomeNormalizado = nomeNormalizado;
			this.descrNormalizado = descrNormalizado;
		}

		public String getNome() {
			return nome;
		}
		
		public String getNomeNormalizado() {
			return nomeNormalizado;
		}

		public String getDescrNormalizado() {
			return descrNormalizado;
		}

	}
	
	/**
	 * One JSON array entry: the key to match, and the replacement data to apply when it matches.
	 */
	private class CampoHarmonizacao {
		String chave = null;
		CampoHarmonizacaoTop campoHarmonizacaoTop = null;

		private CampoHarmonizacao(String chave, CampoHarmonizacaoTop campoHarmonizacaoTop) {
			this.chave = chave;
			this.campoHarmonizacaoTop = campoHarmonizacaoTop;
		}

		public String getChave() {
			return chave;
		}

		public CampoHarmonizacaoTop getCampoHarmonizacaoTop() {
			return campoHarmonizacaoTop;
		}
	}

    /**
     * One database field entry. nomeInstancia is the type or class that groups it, and detalhes
     * becomes its tooltip.
     */
    private class Campo {
    	String nome = null;
    	String descricao = null;
    	String nomeInstancia = null;
    	String detalhes = null;
    	
		private Campo(String nome, String descricao, String nomeInstancia, String detalhes) {
			super();
			this.nome = nome;
			this.descricao = descricao;
			this.nomeInstancia = nomeInstancia;
			this.detalhes = detalhes;
		}
		
		public String getNome() {
			return nome;
		}
		public void setNome(String nome) {
			this.nome = nome;
		}
		public String getDescricao() {
			return descricao;
		}
		public void setDescricao(String descricao) {
			this.descricao = descricao;
		}
		public String getNomeInstancia() {
			return nomeInstancia;
		}
		public void setNomeInstancia(String nomeInstancia) {
			this.nomeInstancia = nomeInstancia;
		}
		public String getDetalhes() {
			return detalhes;
		}
		public void setDetalhes(String detalhes) {
			this.detalhes = detalhes;
		}
		
    } 
    
    /**
     * One variable entry. nomeCategoria is the simple name of the class that declared it.
     */
    private class Variavel {
    	String nome = null;
    	String descricao = null;
    	String nomeCategoria = null;
    	
		private Variavel(String nome, String descricao, String nomeCategoria) {
			super();
			this.nome = nome;
			this.descricao = descricao;
			this.nomeCategoria = nomeCategoria;
		}
		
		public String getNome() {
			return nome;
		}
		public void setNome(String nome) {
			this.nome = nome;
		}
		public String getDescricao() {
			return descricao;
		}
		public void setDescricao(String descricao) {
			this.descricao = descricao;
		}
		public String getNomeCategoria() {
			return nomeCategoria;
		}
		public void setNomeCategoria(String nomeCategoria) {
			this.nomeCategoria = nomeCategoria;
		}
    }    
    
    /**
     * adicionaVariaveis treats VARIAVEIS as variables and every other value, BANCO_DADOS included,
     * as database fields.
     */
    private enum TipoCategoria {
		BANCO_DADOS,
		VARIAVEIS,
		CAMPOS;
	}
    
	/**
	 * Loads a SQL resource stored next to the given class and returns its text, or null when no
	 * buffer was produced. The session is closed in the finally block even if loading fails.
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
		return (sbQueryFile == null) ? null : sbQueryFile.toString(); 
	}
    
        	
	/**
	 * Registers the type with no field alias mapping.
	 */
	public static void registryTypeSql(AvaliadorFormula avaliador, String typeName, String sqlFile) throws Exception {
		registryTypeSql(avaliador, typeName, sqlFile, null);
	}
	
	/**
     * @param regInfo - informações para mapeamento de campos (De->Para)
     */
    public static void registryTypeSql(AvaliadorFormula avaliador, String typeName, String sqlFile, ProcessorUtils.RegistryInfo regInfo) throws Exception {
    	// The sqlFile argument is appended as SQL text, not loaded as a resource. The whole text
    	// is upper-cased first, including any literals in it. NORMAL blocks are removed, and only
    	// the markers for the current database dialect are uncommented. The query is then run so
    	// the evaluator can register the type from the result set's column metadata.
    	JdbcWrapper jdbcWrapper = null;
    	
    	try {
    		EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
    		jdbcWrapper = dwfEntity.getJdbcWrapper();
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);		
			sql.appendSql(sqlFile.toUpperCase());
			
			//remover blocos aplicáveis apenas ao SQL normal
			sql.removeSQLBlock("NORMAL");

			//remover comentário de campos específicos de cada banco
			if(dwfEntity.getDSDescriptor().getDialect() == 0){
				//Oracle
				sql.removeSQLComment("AVALFORM_ORACLE");
				sql.removeSQLBlock("AVALFORM_SQL");
			}else{
				sql.removeSQLComment("AVALFORM_SQL");
				sql.removeSQLBlock("AVALFORM_ORACLE");
			}

			ResultSet rset = sql.executeQuery();		
			// The regInfo mappings rename columns as the type is registered; with null, the column
			// names are used unchanged.
			avaliador.registryType(typeName, rset.getMetaData(), false, regInfo);

	    	sql.resetSqlBuf();
	    	NativeSql.releaseResources(sql); 	
    	} finally {
    		JdbcWrapper.closeSession(jdbcWrapper);
    	}
	}
	
	/**
	 * Does the opposite of the preparation in registryTypeSql. Both dialect blocks are removed and
	 * the NORMAL parts are uncommented, leaving SQL for plain execution rather than for type
	 * registration.
	 */
	public static void removeBlockAndComments(NativeSql sql) {
		//Blocos para EE
		sql.removeSQLBlock("AVALFORM_SQL");
		sql.removeSQLBlock("AVALFORM_ORACLE");
		
		//Comentário para SQL normal (sem os tratamentos)
		sql.removeSQLComment("NORMAL");
	}		
	
    /**
     * Substitui o parâmetro ${campos.adicionais.<nome-tabela-minúsculo>} pelos campos adicionais da tabela.
     */
    public static void addCamposAdicionais(String nomeTabela, String aliasTabela, NativeSql sql) {
    	// Asks the data dictionary for the extra-field text of one table with its alias and puts
    	// it in place of the placeholder. Example: table PEDIDO, alias P replaces
    	// "${campos.adicionais.pedido}". With no extra fields the placeholder becomes empty. On
    	// error the trace is printed and the SQL is left as it was.
    	try {
        	Map<String, String> tabelas = new HashMap<String, String>();
        	tabelas.put(nomeTabela, aliasTabela);
    		String campos = DataDictionaryUtils.adicionaCamposAdicionais(tabelas);
    		StringUtils.replaceString("${campos.adicionais." + nomeTabela.toLowerCase() + "}", campos.length() > 0 ? campos.toString() : "", sql.getSqlBuf(), true);
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	/**
     * Substitui o parâmetro ${campos.adicionais.<nome-tabela-minúsculo>} pelos campos adicionais da tabela,
     * cada um no formato ", aliasTabela.CAMPO AS nomeTabelaCAMPO".
     */
    public static void addCamposAdicionaisComDesambiguacao(String nomeTabela, String aliasTabela, NativeSql sql) {
    	// For table PEDIDO, alias P and extra fields OBS and REF, the placeholder becomes ", P.OBS
    	// AS PEDIDOOBS, P.REF AS PEDIDOREF". The table prefix keeps these names from clashing with
    	// columns of the same name from other tables.
    	try {
    		List<String> camposAdicionais = DataDictionaryUtils.buscaCamposAdicionais(nomeTabela);
    		StringBuffer campos = new StringBuffer();
    		for (String nomeCampo : camposAdicionais) {
    			campos.append(", " + aliasTabela + "." + nomeCampo + " AS " + nomeTabela + nomeCampo);
    		}
    		StringUtils.replaceString("${campos.adicionais." + nomeTabela.toLowerCase() + "}", campos.length() > 0 ? campos.toString() : "", sql.getSqlBuf(), true);
    	} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	/**
	 * Retorna a lista de alias de campos adicionais para mapear de valor -> variável.
	 */
    public static ProcessorUtils.RegistryInfo addCamposAdicionais(String nomeTabela, String aliasTabela) throws Exception {
    	if (StringUtils.getNullAsEmpty(nomeTabela) == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00878", new Exception("Erro interno: nomeTabela vazio ou nulo"));
    	}
    	
    	// Maps each extra field to aliasTabela + field name. With aliasTabela PEDIDO, field OBS
    	// maps to PEDIDOOBS, which matches the names the disambiguating variant creates when it is
    	// given the table name. If the dictionary lookup fails, the trace is printed and whatever
    	// was mapped so far is returned.
    	ProcessorUtils.RegistryInfo regInfo = null;
    	
    	try {
    		regInfo = new ProcessorUtils.RegistryInfo();
    		List<String> camposAdicionais = DataDictionaryUtils.buscaCamposAdicionais(nomeTabela);
    		for (String nomeCampo : camposAdicionais) {
				regInfo.addFieldAlias(nomeCampo, aliasTabela + nomeCampo);
    		}
    		
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return regInfo;
    }
    
    /**
     * Takes SQL text, expands the extra-field placeholder and returns the resulting buffer. The
     * session is closed in the finally block.
     */
    public static StringBuffer addCamposAdicionais(final String sqlFile, final String nomeTabela, final String aliasTabela) throws Exception {
       	JdbcWrapper jdbcWrapper = null;
      	StringBuffer sqlComCamposAdicionais = null;
      	try {
    		EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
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
     * Same as the text variant, except that the SQL is loaded from a resource stored next to the
     * given class.
     */
    public static StringBuffer addCamposAdicionais(final Class<?> classe, final String sqlFile, final String nomeTabela, final String aliasTabela) throws Exception {
       	JdbcWrapper jdbcWrapper = null;
      	StringBuffer sqlComCamposAdicionais = null;
      	try {
    		EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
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
     * Carrega o SQL e substitui o parâmetro ${campos.adicionais.<nome-tabela-minúsculo>} pelos campos
     * adicionais da tabela, com alias de desambiguação (nomeTabela + nome do campo).
     */
    public static StringBuffer addCamposAdicionaisComDesambiguacao(final Class<?> classe, final String sqlFile, final String nomeTabela, final String aliasTabela) throws Exception {
       	// Loads the SQL from a resource next to the class and expands the placeholder with
       	// table-prefixed aliases, so results can be read back with the RegistryInfo from
       	// addCamposAdicionais(nomeTabela, aliasTabela).
       	JdbcWrapper jdbcWrapper = null;
      	StringBuffer sqlComCamposAdicionais = null;
      	try {
    		EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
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
    
    
    /**
     * Builds a plain evaluator instead of using a helper class and registers the note header and
     * item DAOs as the types "Cabecalho" and "Itens". Their fields are then listed as
     * "Cabecalho.<field>" and "Itens.<field>".
     */
    private void contextoVinculoAmostra() throws Exception{
    	AvaliadorFormula avaliadorFormula = new AvaliadorFormula();
        EntityDAO cabNotaDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
    	EntityDAO itemNotaDAO = dwfEntityFacade.getDAOInstance("ItemNota");
        
        //funções chamadas a partir das fórmulas e relacionadas com tipos externos deverão ser registradas
        avaliadorFormula.registryAllStaticFunctions();
        avaliadorFormula.registryAllInstanceFunctions(); //Para que as funções não-estáticas sejam registradas
        avaliadorFormula.registryType("Itens", itemNotaDAO);
        avaliadorFormula.registryType("Cabecalho", cabNotaDAO);
    	adicionaCampos(avaliadorFormula, true);
    }
    
    /**
     * The ICMS util methods add ICMS-specific functions on top of the basic set. The ICMS-related
     * contexts that follow add them as well.
     */
    private void contextoIcms() throws Exception {
    	AvaliadorFormulaIcms af = new AvaliadorFormulaIcms();
		adicionaCampos(af.getAvaliador());
		adicionaMetodosAnotados(AvaliadorFormulaIcms.AvaliadorFormulaIcmsUtil.class);
    }
    
    /**
     * Uses the ICMS function set over the fields of the rate-differential evaluator.
     */
    private void contextoFormulaDifAliq() throws Exception {
    	AvaliadorFormulaDiferencialAliquotaHelper afda = new AvaliadorFormulaDiferencialAliquotaHelper();
		adicionaCampos(afda.getAvaliador());
		adicionaMetodosAnotados(AvaliadorFormulaIcms.AvaliadorFormulaIcmsUtil.class);
    }
    
    /**
     * Lists the evaluator's fields together with the production-order variables.
     */
    private void contextoFormulaTamLote() throws Exception {
    	AvaliadorFormulaTamLote aftl = new AvaliadorFormulaTamLote(); 
    	adicionaCampos(aftl.getAvaliador());
		adicionaVariaveis(AvaliadorFormulaTamLote.VariaveisLancamentoOP.class);
    }
    
    /**
     * Lists the average-values evaluator's fields together with the ICMS functions.
     */
    private void contextoFormulaCalcValoresMedios() throws Exception {
    	AvaliadorFormulasValoresMediosImpostos afvmi  = new AvaliadorFormulasValoresMediosImpostos();
    	adicionaCampos(afvmi.getAvaliador());
		adicionaMetodosAnotados(AvaliadorFormulaIcms.AvaliadorFormulaIcmsUtil.class);
    }
	
	/**
	 * Lists the EFD contribuições evaluator's fields together with the ICMS functions.
	 */
	private void contextoFormulaEfdContribuicoesReg1011() throws Exception {
		AvaliadorFormulaEfdContribuicoesReg1011 afEfdContribuicoesReg1011 = new AvaliadorFormulaEfdContribuicoesReg1011();
    	adicionaCampos(afEfdContribuicoesReg1011.getAvaliador());
		adicionaMetodosAnotados(AvaliadorFormulaIcms.AvaliadorFormulaIcmsUtil.class);
    }
	
	/**
	 * Identical to contextoFormulaParcelasIndependentes, so the two context keys offer the same
	 * fields.
	 */
	private void contextoFormulaVlrPersGNRE() throws Exception {
		AvaliadorFormulaParcelasIndependentes afParcelasIndependentes = new AvaliadorFormulaParcelasIndependentes();
		adicionaCampos(afParcelasIndependentes.getAvaliador());
		adicionaVariaveis(AvaliadorFormulaParcelasIndependentes.VariaveisProntas.class, 
				TipoCategoria.BANCO_DADOS, false);
	}
}
