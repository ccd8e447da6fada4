/*
 * Builds a JDOM tree for a formula context name, listing the functions, variables and database
 * fields a formula in that context can use. It also offers static helpers that prepare SQL for
 * registering evaluator types. getContexto lowercases the name, and buildContexto fills four
 * instance lists: annotated functions from a fixed set of utility classes, global variables, then
 * the context's evaluator fields and variable classes. buildContextoElement sorts those lists and
 * groups them by category into XML. The lists live on the instance and are not cleared here, so
 * each getContexto call adds to what earlier calls left. Each static helper opens a JDBC session
 * from the DWF facade and closes it in a finally block.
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
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.NumberFunctions;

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

/**
 * Not thread-confined by design: all list fields are mutable instance state shared by every
 * contexto* method and by buildContextoElement.
 */
public class ConstrutorExpressoesHelper
{

	/**
	 * Facade used to get the JDBC wrapper for freight calculation and the DAOs for the sample-link
	 * context.
	 */
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private String contexto = null;
	/**
	 * Only read by contextoArquivoRemessaEdi, so it must be set through setQuery before
	 * getContexto to have any effect.
	 */
	private String query;
	/**
	 * Functions found by adicionaMetodosAnotados, each tagged with the category from its
	 * MethodInfo annotation.
	 */
	private List<Funcao> funcoes = new ArrayList<Funcao>();
	/**
	 * Filled in buildContextoElement with a copy of every entry in funcoes under the single
	 * category "Todas".
	 */
	private List<Funcao> todasFuncoes = new ArrayList<Funcao>();
	/**
	 * Variables from VARIAVEIS-type classes, grouped by the declaring class's simple name.
	 */
	private List<Variavel> categoriaVariaveis = new ArrayList<Variavel>();
	/**
	 * Database fields, grouped by the registered type name or by the declaring class's simple
	 * name.
	 */
	private List<Campo> camposInstancia = new ArrayList<Campo>();

	//Lista de Categorias/Contextos
	public final static String CONTEXTO_DESCONTO_MAXIMO = "formulas.desconto.maximo";
	public final static String CONTEXTO_ARQUIVO_REMESSA_BANCARIA = "formulas.arquivo.remessa.bancaria";
	public final static String CONTEXTO_ARQUIVO_REMESSA_EDI = "formulas.arquivo.remessa.edi";
	public final static String CONTEXTO_COMISSAO = "formulas.comissao";
	public final static String CONTEXTO_CALCULO_FRETE = "formulas.calculo.frete";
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

	
	/**
	 * Chooses the target list in adicionaVariaveis: VARIAVEIS goes to categoriaVariaveis, any
	 * other value goes to camposInstancia.
	 */
	private enum TipoCategoria
	{
		BANCO_DADOS, VARIAVEIS, CAMPOS
	}

	public ConstrutorExpressoesHelper() throws Exception
	{
		super();

	}

	/**
	 * Used only by the EDI remittance context; call before getContexto.
	 */
	public void setQuery(String query)
	{
		this.query = query;
	}

	public Element getContexto(String contexto) throws Exception
	{
		// The context constants are all lowercase, so lowercasing here makes matching
		// case-insensitive; a null argument throws here. The XML is built only after buildContexto
		// has filled every list.
		this.contexto = contexto.toLowerCase();
		this.buildContexto();
		Element contextoEl = buildContextoElement();
		return contextoEl;
	}

	/**
	 * getMethods returns public methods, including inherited ones; adicionaMetodosAnotados keeps
	 * only those carrying MethodInfo.
	 */
	private void adicionaFuncoesBasicas()
	{
		adicionaMetodosAnotados(StringUtils.class);
		adicionaMetodosAnotados(TimeUtils.class);
		adicionaMetodosAnotados(PrintModelFunctions.class);
		adicionaMetodosAnotados(NumberFunctions.class);
		adicionaMetodosAnotados(ManutencaoVariaveis.class);
		adicionaMetodosAnotados(FuncoesImplementadas.class);
		adicionaMetodosAnotados(FuncoesNaoImplementadas.class);
		adicionaMetodosAnotados(FuncoesContabilizacao.class);
	}

	private void contextoArquivoRemessaBancaria() throws Exception
	{
		GeracaoRemessaHelper geracaoRemessa = new GeracaoRemessaHelper();
		// Fields are listed with the registered type name as prefix, e.g. a type T with field F is
		// shown as "T.F".
		adicionaCampos(geracaoRemessa.getAvaliador(), true);
		adicionaVariaveis(GeracaoRemessaHelper.VariaveisFormula.class);
	}

	private void contextoArquivoRemessaEdi() throws Exception
	{
		GeracaoEDIHelper geracaoRemessaEdi = new GeracaoEDIHelper();
		// Without a query the EDI helper keeps whatever query it has by default.
		if (this.query != null)
		{
			geracaoRemessaEdi.setQueryAvalidador(this.query);
		}
		adicionaCampos(geracaoRemessaEdi.getAvaliador(), true);
		adicionaVariaveis(GeracaoEDIHelper.VariaveisFormulaEDI.class);
	}

	private void contextoComissao() throws Exception
	{
		// The shared parameter chooses single or multiple commission mode for the evaluator whose
		// types are listed.
		boolean ehComissaoMultipla = WrapperUtils.getBooleanOrFalse(MGECoreParameter.getParameter("com.comissao.multipla"));
		AvaliadorFormulaComissao afComissao = new AvaliadorFormulaComissao(ehComissaoMultipla);
		adicionaCampos(afComissao.getAvaliador());
		adicionaVariaveis(AvaliadorFormulaComissao.VariaveisComissao.class);
	}

	private void contextoDescontoMaximo() throws Exception
	{
		CentralItemNota cin = new CentralItemNota();
		// Run before getAvaliador so the evaluator read by adicionaCampos has the discount formula
		// context set up.
		cin.inicializaContextoFormula();
		adicionaCampos(cin.getAvaliador());
		adicionaVariaveis(CentralItemNota.VariaveisDesconto.class);
	}

	private void contextoCalculoFrete() throws Exception
	{
		CalculoFrete cFrete = new CalculoFrete(dwfEntityFacade.getJdbcWrapper(), AuthenticationInfo.getCurrent().getUserID());
		adicionaCampos(cFrete.getAvaliadorFormula());
		// The parameter decides which class supplies database entries: MemCidades fields without
		// prefix plus freight variables, or Totais fields with a "Totais." prefix and no extra
		// variables.
		boolean misturarCidade = (Boolean) MGECoreParameter.getParameter("com.misturar.cidades.formacao.carga");
		if (!misturarCidade)
		{
			// BANCO_DADOS sends each MemCidades field to camposInstancia, shown by its bare
			// uppercase name.
			adicionaVariaveis(CalculoFrete.MemCidades.class, TipoCategoria.BANCO_DADOS);
			adicionaVariaveis(CalculoFrete.VariaveisCalculoFrete.class);
		}
		else
		{
			// With usePrefix true a Totais field F is shown as "Totais.F".
			adicionaVariaveis(CalculoFrete.Totais.class, TipoCategoria.BANCO_DADOS, true);
		}
	}

	/**
	 * Shared by the five cost contexts; the TipoContexto passed is always CUSTOS, whichever cost
	 * constant was requested.
	 */
	private void contextoCustos() throws Exception
	{
		AvaliadorPrecoCusto afPrecoCusto = new AvaliadorPrecoCusto();
		afPrecoCusto.inicializaContextoFormula(AvaliadorPrecoCusto.TipoContexto.CUSTOS);
		adicionaCampos(afPrecoCusto.getAvaliador());
		adicionaVariaveis(AvaliadorPrecoCusto.VariaveisCusto.class);
	}

	private void contextoContabilizacao() throws Exception
	{
		AvaliadorFormula af = FuncoesContabilizacaoHelper.inicializaContexto();
		adicionaCampos(af, true);
		// Fields of Formula are listed as database entries prefixed with "Formula.".
		adicionaVariaveis(FuncoesContabilizacaoHelper.Formula.class, TipoCategoria.BANCO_DADOS, true);
	}

	private void contextoPrecoTabela() throws Exception
	{
		AvaliadorPrecoCusto afPrecoCusto = new AvaliadorPrecoCusto();
		// Same evaluator class as the cost contexts, set up with the PRECO_TABELA context and a
		// different variable class.
		afPrecoCusto.inicializaContextoFormula(AvaliadorPrecoCusto.TipoContexto.PRECO_TABELA);		
		adicionaCampos(afPrecoCusto.getAvaliador());
		adicionaVariaveis(AvaliadorPrecoCusto.VariaveisPreco.class);
	}

	private void contextoCivil() throws Exception
	{
		AvaliadorFormulaCivil afCivil = new AvaliadorFormulaCivil();
		adicionaCampos(afCivil.getAvaliador());
		adicionaVariaveis(AvaliadorFormulaCivil.VariaveisCC.class);
	}

	private void contextoPadraoClassificacao() throws Exception
	{
		AvaliadorFormulaClassificacao afClassificacao = new AvaliadorFormulaClassificacao();
		adicionaCampos(afClassificacao.getAvaliador());
		adicionaVariaveis(AvaliadorFormulaClassificacao.VariaveisClassificacao.class);
	}
	/**
	 * Shorthand that lists the class's fields as variables.
	 */
	private void adicionaVariaveis(Class<?> type) throws Exception
	{
		adicionaVariaveis(type, TipoCategoria.VARIAVEIS);
	}

	private void adicionaVariaveis(Class<?> type, TipoCategoria tipoCategoria) throws Exception
	{
		adicionaVariaveis(type, tipoCategoria, false);
	}

	/**
	 * Every declared field of the class becomes one entry, whatever its modifiers; names are
	 * uppercased, so a field named "total" appears as "TOTAL".
	 */
	private void adicionaVariaveis(Class<?> type, TipoCategoria tipoCategoria, boolean usePrefix) throws Exception
	{
		Field[] fields = type.getDeclaredFields();

		for (int i = 0; i < fields.length; i++)
		{
			Field f = fields[i];
			String name = f.getName().toUpperCase();
			String descricao = null;

			//Recupera a descricao utilizando anotacao 
			Annotation[] annotations = f.getAnnotations();
			for (Annotation ann : annotations)
			{
				// Only the first MethodInfo annotation is read; without one the description stays
				// null and is shown as empty.
				if (ann instanceof MethodInfo)
				{
					descricao = ((MethodInfo) ann).description();
					if (!"".equals(StringUtils.getNullAsEmpty(descricao)))
					{
						// Descriptions over 80 characters are cut, e.g. a 100-character text keeps
						// its first 80.
						if (descricao.length() > 80)
						{
							descricao = descricao.substring(0, 80);
						}
					}
					break;
				}
			}

			//Cria a variavel
			if (tipoCategoria == TipoCategoria.VARIAVEIS)
			{
				// The description shown is the name, a newline, then the annotation text, grouped
				// under the class's simple name.
				categoriaVariaveis.add(new Variavel(name, name + "\n" + (descricao == null ? "" : descricao), type.getSimpleName()));
			}
			else
			{
				//Se for BD coloca dentro da instancia
				camposInstancia
						.add(new Campo(name, (usePrefix ? type.getSimpleName() + "." + name : name), type.getSimpleName(), null));
			}
		}
	}

	/**
	 * Basic functions and global variables are always added. A context matching none of the
	 * branches gets only those and an empty database list.
	 */
	private void buildContexto() throws Exception
	{
		adicionaFuncoesBasicas();
		adicionaVariaveis(VariaveisGlobais.class);

		if (contexto.equals(CONTEXTO_DESCONTO_MAXIMO))
		{
			contextoDescontoMaximo();
		}
		else if (contexto.equals(CONTEXTO_ARQUIVO_REMESSA_BANCARIA))
		{
			contextoArquivoRemessaBancaria();
		}
		else if (contexto.equals(CONTEXTO_ARQUIVO_REMESSA_EDI))
		{
			contextoArquivoRemessaEdi();
		}
		else if (contexto.equals(CONTEXTO_COMISSAO))
		{
			contextoComissao();
		}
		else if (contexto.equals(CONTEXTO_CALCULO_FRETE))
		{
			contextoCalculoFrete();
		}
		else if (contexto.equals(CONTEXTO_PRECO_TABELA))
		{
			contextoPrecoTabela();
		}
		else if (contexto.equals(CONTEXTO_CUSTO_GERENCIAL) || contexto.equals(CONTEXTO_CUSTO_COM_ICMS) || contexto.equals(CONTEXTO_CUSTO_SEM_ICMS)
				|| contexto.equals(CONTEXTO_CUSTO_REPOSICAO) || contexto.equals(CONTEXTO_CUSTO_VARIAVEL))
		{
			contextoCustos();
		}
		else if (contexto.equals(CONTEXTO_CONTABILIZACAO))
		{
			contextoContabilizacao();
		}
		else if (contexto.equals(CONTEXTO_CIVIL))
		{
			contextoCivil();
		}
		else if (contexto.equals(CONTEXTO_PADRAO_CLASSIFICACAO))
		{
			contextoPadraoClassificacao();
		}
		else if (contexto.equals(CONTEXTO_VINCULO_AMOSTRA))
		{
			contextoVinculoAmostra();
		}
	}

	/**
	 * Shorthand that always uses the type name as prefix.
	 */
	private void adicionaCampos(AvaliadorFormula avaliador) throws Exception
	{
		adicionaCampos(avaliador, true);
	}

	/**
	 * The evaluator's script interpreter holds, for each registered type T, a variable "T_fields"
	 * mapping field names to detail strings used as tooltips.
	 */
	private void adicionaCampos(AvaliadorFormula avaliador, boolean useTypeNameAsPrefix) throws Exception
	{
		Set<String> registeredTypes = avaliador.getSetRegisteredTypes();
		for (String typeName : registeredTypes)
		{
			@SuppressWarnings("unchecked")
			Map<String, Object> fields = (Map<String, Object>) avaliador.getBsh().get(typeName + "_fields");
			for (String fieldName : fields.keySet())
			{
				// A field with an alias entry is shown under the alias value instead of its own
				// name.
				if (avaliador.getMapAlias().containsKey(fieldName))
				{
					fieldName = (String) avaliador.getMapAlias().get(fieldName);
				}

				String prefixedName = fieldName;
				if (useTypeNameAsPrefix)
				{
					prefixedName = typeName + "." + fieldName;
				}
				// Campo(name, displayed text, group = registered type name, tooltip).
				camposInstancia.add(new Campo(fieldName, prefixedName, typeName, (String) fields.get(fieldName)));
			}
		}
	}

	/**
	 * Builds each listed function's signature text from reflection, e.g. a method soma(BigDecimal,
	 * BigDecimal) annotated with arguments {"a","b"} gives "soma(BigDecimal a,BigDecimal b)" plus
	 * a newline and the description.
	 */
	private void adicionaMetodosAnotados(Class<?> delegateClass)
	{
		Method[] methods = delegateClass.getMethods();

		for (int i = 0; i < methods.length; i++)
		{
			Method m = methods[i];

			StringBuffer definicaoFuncao = new StringBuffer();
			definicaoFuncao.append(m.getName()).append('(');

			// The display name defaults to the Java method name; a non-empty annotation name
			// replaces it. The signature text still uses the Java name.
			String nomeApresentacao = m.getName();

			String descricao = null;
			String categoria = null;
			String[] argumentos = null;

			Annotation[] annotations = m.getAnnotations();
			for (Annotation ann : annotations)
			{
				if (ann instanceof MethodInfo)
				{
					descricao = ((MethodInfo) ann).description();
					categoria = ((MethodInfo) ann).category();
					argumentos = ((MethodInfo) ann).arguments();
					if (!"".equals(StringUtils.getNullAsEmpty(((MethodInfo) ann).name())))
					{
						nomeApresentacao = ((MethodInfo) ann).name();
					}

					if (!"".equals(StringUtils.getNullAsEmpty(descricao)))
					{
						if (descricao.length() > 80)
						{
							descricao = descricao.substring(0, 80);
						}
					}

					Class[] paramTypes = m.getParameterTypes();
					StringBuffer paramList = new StringBuffer();
					paramList.append("");
					for (int j = 0; j < paramTypes.length; j++)
					{
						// Argument names are used only when their count matches the parameter
						// count; otherwise parameters are named p0, p1 and so on.
						if (argumentos != null && argumentos.length != 0 && paramTypes.length == argumentos.length)
						{
							paramList.append(paramTypes[j].getSimpleName()).append(" ").append(argumentos[j]);
						}
						else
						{
							paramList.append(paramTypes[j].getSimpleName()).append(" ").append("p" + j);
						}

						// Separator without a space, added between parameters but not after the
						// last.
						if (j + 1 < paramTypes.length)
						{
							paramList.append(',');
						}
					}

					StringBuffer comentario = new StringBuffer();
					comentario.append("\n").append(descricao == null ? "" : descricao);
					definicaoFuncao.append(paramList.toString()).append(")").append(comentario.toString());

					// Listed under the uppercased display name, grouped by the annotation's
					// category.
					funcoes.add(new Funcao(nomeApresentacao.toUpperCase(), definicaoFuncao.toString(), categoria));
				}
			}
		}

	}

	/**
	 * Sorting by category, then name, makes each category's entries contiguous, which the grouping
	 * loops in buildContextoElement depend on.
	 */
	private void ordenaListas()
	{
		Collections.sort(this.funcoes, new Comparator<Funcao>()
		{
			public int compare(Funcao f1, Funcao f2)
			{
				int cmp = -1;
				// Entries whose category is null sort after those that have one; equal categories
				// fall back to the name.
				if (f2.nomeClasse != null)
				{
					cmp = 1;
					if (f1.nomeClasse != null)
					{
						cmp = f1.nomeClasse.compareTo(f2.nomeClasse);
						if (cmp == 0)
						{
							cmp = f1.nome.compareTo(f2.nome);
						}
					}
				}
				return cmp;
			}
		});

		// Every entry here has category "Todas", so this list ends up ordered by name alone.
		Collections.sort(this.todasFuncoes, new Comparator<Funcao>()
		{
			public int compare(Funcao f1, Funcao f2)
			{
				int cmp = -1;
				if (f2.nomeClasse != null)
				{
					cmp = 1;
					if (f1.nomeClasse != null)
					{
						cmp = f1.nomeClasse.compareTo(f2.nomeClasse);
						if (cmp == 0)
						{
							cmp = f1.nome.compareTo(f2.nome);
						}
					}
				}
				return cmp;
			}
		});

		// Same ordering rule, keyed on the variable's category.
		Collections.sort(this.categoriaVariaveis, new Comparator<Variavel>()
		{
			public int compare(Variavel v1, Variavel v2)
			{
				int cmp = -1;
				if (v2.nomeCategoria != null)
				{
					cmp = 1;
					if (v1.nomeCategoria != null)
					{
						cmp = v1.nomeCategoria.compareTo(v2.nomeCategoria);
						if (cmp == 0)
						{
							cmp = v1.nome.compareTo(v2.nome);
						}
					}
				}
				return cmp;
			}
		});

		// Same ordering rule, keyed on the instance name.
		Collections.sort(this.camposInstancia, new Comparator<Campo>()
		{
			public int compare(Campo c1, Campo c2)
			{
				int cmp = -1;
				if (c2.nomeInstancia != null)
				{
					cmp = 1;
					if (c1.nomeInstancia != null)
					{
						cmp = c1.nomeInstancia.compareTo(c2.nomeInstancia);
						if (cmp == 0)
						{
							cmp = c1.nome.compareTo(c2.nome);
						}
					}
				}
				return cmp;
			}
		});
	}

	private Element buildContextoElement()
	{
		// Copies are made before sorting; the copies share nome and descricao with the originals.
		for (Funcao funcao : funcoes)
		{
			todasFuncoes.add(new Funcao(funcao.nome, funcao.descricao, "Todas"));
		}
		ordenaListas();

		// Output shape: contexto holds funcoes, categoriasVariaveis and instancias, each holding
		// one group element per category with its entries inside.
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

		//monta XML das funcoes
		String nomeClasse = null;
		for (Funcao funcao : funcoes)
		{
			Element metodoEl = new Element("metodo");
			// A new group starts whenever the category differs from the previous entry's. With
			// sorted entries A.x, A.y, B.z this yields two funcao elements, "A" with two methods
			// and "B" with one.
			if (nomeClasse == null || !nomeClasse.equals(funcao.nomeClasse))
			{
				funcaoEl = new Element("funcao");
				funcaoEl.setAttribute("nome", funcao.nomeClasse);
			}

			XMLUtils.setAttibuteValue(metodoEl, "nome", funcao.nome);
			XMLUtils.setAttibuteValue(metodoEl, "descricao", funcao.descricao);
			funcaoEl.addContent(metodoEl);

			// Each group is attached to its parent once, when it is created; later entries of the
			// same category are added to it through funcaoEl.
			if (nomeClasse == null || !nomeClasse.equals(funcao.nomeClasse))
			{
				funcoesEl.addContent(funcaoEl);
			}

			nomeClasse = funcao.nomeClasse;
		}
		//Monta lista com todas as funcoes
		funcaoEl = new Element("funcao");
		// A final group holds every function under "Todas", after the per-category groups.
		funcaoEl.setAttribute("nome", "Todas");
		for (Funcao funcao : todasFuncoes)
		{
			Element metodoEl = new Element("metodo");
			XMLUtils.setAttibuteValue(metodoEl, "nome", funcao.nome);
			XMLUtils.setAttibuteValue(metodoEl, "descricao", funcao.descricao);
			funcaoEl.addContent(metodoEl);
		}
		funcoesEl.addContent(funcaoEl);

		//monta XML das variaveis
		String categoriaVariavel = null;
		for (Variavel variavel : categoriaVariaveis)
		{
			Element variavelEl = new Element("variavel");
			// Same grouping scheme for variables, keyed on the declaring class's simple name.
			if (categoriaVariavel == null || !categoriaVariavel.equals(variavel.nomeCategoria))
			{
				variaveisEl = new Element("variaveis");
				variaveisEl.setAttribute("nome", variavel.nomeCategoria);
			}

			XMLUtils.setAttibuteValue(variavelEl, "nome", variavel.nome);
			XMLUtils.setAttibuteValue(variavelEl, "descricao", variavel.descricao);
			variaveisEl.addContent(variavelEl);

			if (categoriaVariavel == null || !categoriaVariavel.equals(variavel.nomeCategoria))
			{
				catVariaveisEl.addContent(variaveisEl);
			}

			categoriaVariavel = variavel.nomeCategoria;
		}

		//monta XML das intancias
		String nomeInstancia = null;
		// Same grouping scheme for database fields; the tooltip attribute is written only when
		// detail text exists.
		for (Campo campo : camposInstancia)
		{
			Element campoEl = new Element("campo");
			if (nomeInstancia == null || !nomeInstancia.equals(campo.nomeInstancia))
			{
				instanciaEl = new Element("instancia");
				instanciaEl.setAttribute("nome", campo.nomeInstancia);
			}

			XMLUtils.setAttibuteValue(campoEl, "nome", campo.nome);
			XMLUtils.setAttibuteValue(campoEl, "descricao", campo.descricao);
			if (campo.detalhes != null)
			{
				XMLUtils.setAttibuteValue(campoEl, "toolTip", campo.detalhes);
			}
			instanciaEl.addContent(campoEl);

			if (nomeInstancia == null || !nomeInstancia.equals(campo.nomeInstancia))
			{
				instanciasEl.addContent(instanciaEl);
			}

			nomeInstancia = campo.nomeInstancia;
		}

		// When no fields were found a single placeholder group is emitted, so instancias is never
		// empty.
		if (camposInstancia.isEmpty())
		{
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
	 * One listed function: display name, signature text and category.
	 */
	private class Funcao
	{
		String nome = null;
		String descricao = null;
		String nomeClasse = null;

		private Funcao(String nome, String descricao, String nomeClasse)
		{
			this.nome = nome;
			this.descricao = descricao;
			this.nomeClasse = nomeClasse;
		}
	}

	/**
	 * One database entry: bare name, displayed text, group name and optional tooltip.
	 */
	private class Campo
	{
		String nome = null;
		String descricao = null;
		String nomeInstancia = null;
		String detalhes = null;

		private Campo(String nome, String descricao, String nomeInstancia, String detalhes)
		{
			this.nome = nome;
			this.descricao = descricao;
			this.nomeInstancia = nomeInstancia;
			this.detalhes = detalhes;
		}
	}

	/**
	 * One variable: name, display text and category.
	 */
	private class Variavel
	{
		String nome = null;
		String descricao = null;
		String nomeCategoria = null;

		private Variavel(String nome, String descricao, String nomeCategoria)
		{
			this.nome = nome;
			this.descricao = descricao;
			this.nomeCategoria = nomeCategoria;
		}
	}

	/**
	 * Carrega um arquivo de query associado a uma classe Java. Retorna a string da query ou null caso nao exista.
	 * @param classe classe a qual o arquivo esta associado
	 * @param fileName nome do arquivo de query
	 * @return conteudo da query ou null
	 * @throws Exception
	 */
	public static String loadQueryFile(Class<?> classe, String fileName) throws Exception
	{
		EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbcWrapper = null;
		StringBuffer sbQueryFile = null;

		try
		{
			//Cria o NativeSql
			jdbcWrapper = dwfEntity.getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbcWrapper);

			sql.loadSql(classe, fileName);
			sbQueryFile = sql.getSqlBuf();

			NativeSql.releaseResources(sql);
		}
		finally
		{
			// The session is closed even when loading the SQL fails; the method then throws
			// instead of returning null.
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		// Null only when the loaded buffer is null.
		return (sbQueryFile == null ? null : sbQueryFile.toString());
	}

	/**
	 * Registra um tipo no avaliador a partir dos metadados do sql de registro.
	 * <br>
	 * Os trechos [NORMAL] sao removidos e os trechos [AVALFORM_*] sao mantidos conforme o dialeto do banco.
	 * @param avaliador Avaliador utilizado.
	 * @param typeName Nome para registrar o objeto.
	 * @param sqlFile Instrucao SQL de registro.
	 * @throws Exception
	 */
	public static void registryTypeSql(AvaliadorFormula avaliador, String typeName, String sqlFile) throws Exception
	{
		registryTypeSql(avaliador, typeName, sqlFile, null);
	}

	/**
	 * Runs the registration SQL only to read its result metadata, from which the evaluator
	 * registers the type's columns.
	 */
	public static void registryTypeSql(AvaliadorFormula avaliador, String typeName, String sqlFile, ProcessorUtils.RegistryInfo regInfo) throws Exception
	{
		JdbcWrapper jdbcWrapper = null;

		try
		{
			//Inicializa o wrapper
			EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

			jdbcWrapper = dwfEntity.getJdbcWrapper();
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			//Cria o NativeSql
			NativeSql sql = new NativeSql(jdbcWrapper);
			// The SQL is uppercased before block handling, so the block names below are given in
			// uppercase.
			sql.appendSql(sqlFile.toUpperCase());

			//Remove apenas trechos NORMAL, e mantem trechos AVALFORM_*
			sql.removeSQLBlock("NORMAL");

			//Mantem apenas os trechos do dialeto em uso
			if (dwfEntity.getDSDescriptor().getDialect() == 0)
			{
				// With dialect 0 the AVALFORM_ORACLE sections are kept and AVALFORM_SQL sections
				// dropped; any other dialect makes the opposite choice.
				sql.removeSQLComment("AVALFORM_ORACLE");
				sql.removeSQLBlock("AVALFORM_SQL");
			}
			else
			{
				sql.removeSQLComment("AVALFORM_SQL");
				sql.removeSQLBlock("AVALFORM_ORACLE");
			}

			//Executa a query
			ResultSet rset = sql.executeQuery();

			//Registra o tipo
			avaliador.registryType(typeName, rset.getMetaData(), false, regInfo);

			//Libera recursos
			sql.resetSqlBuf();
			// The buffer is reset before resources are released; the JDBC session itself is closed
			// in the finally block.
			NativeSql.releaseResources(sql);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Remove os blocos e os comentarios usados no registro de tipos do avaliador.
	 * @param sql
	 */
	public static void removeBlockAndComments(NativeSql sql)
	{
		// Makes the opposite choice from registryTypeSql: both evaluator sections are dropped and
		// the NORMAL sections are kept.
		sql.removeSQLBlock("AVALFORM_SQL");
		sql.removeSQLBlock("AVALFORM_ORACLE");
		sql.removeSQLComment("NORMAL");
	}

	/**
	 * ATENÇÃO: Esse método modifica o buffer do objeto sql!
	 * 
	 * Adiciona os campos adicionais da tabela passada como parâmetro, substituindo a chave ${campos.adicionais.nomeTabela}.
	 * @param nomeTabela Nome da tabela. Mantenha-a com o padrão caixa alta.
	 * @param aliasTabela Alias da tabela. Não é preciso colocar o (.) separador. 
	 * @param sql Query a ser alterada.
	 */
	public static void addCamposAdicionais(String nomeTabela, String aliasTabela, NativeSql sql)
	{
		try
		{
			// A one-entry map of table name to alias is what the data dictionary helper takes to
			// build the field list text.
			Map<String, String> tabelas = new HashMap<String, String>();
			tabelas.put(nomeTabela, aliasTabela);
			String campos = DataDictionaryUtils.adicionaCamposAdicionais(tabelas);

			// The placeholder uses the lowercased table name, e.g. "TGFITE" replaces
			// "${campos.adicionais.tgfite}".
			StringUtils.replaceString("${campos.adicionais." + nomeTabela.toLowerCase() + "}",
					(campos.length() > 0 ? campos.toString() : ""), sql.getSqlBuf(), true);
		}
		catch (Exception e)
		{
			// Failures are printed and swallowed, so the query may keep its placeholder text
			// unchanged.
			e.printStackTrace();
		}

	}

	/**
	 * Adiciona os campos adicionais de uma tabela desambiguando os nomes. Ex: ao executar <code>addCamposAdicionaisComDesambiguacao("TGFITE", "ITE", sql);</code>
	 * o resultado será: , ITE.AD_CAMPO AS TGFITEAD_CAMPO
	 * 
	 * @param nomeTabela Nome da tabela. Mantenha-a com o padrão caixa alta.
	 * @param aliasTabela Alias da tabela. Não é preciso colocar o (.) separador. 
	 * @param sql 
	 */
	public static void addCamposAdicionaisComDesambiguacao(String nomeTabela, String aliasTabela, NativeSql sql)
	{
		try
		{
			List<String> camposAdicionais = DataDictionaryUtils.buscaCamposAdicionais(nomeTabela);
			StringBuffer campos = new StringBuffer();

			for (String nomeCampo : camposAdicionais)
			{
				// Each field adds ", ALIAS.FIELD AS TABLEFIELD"; with no fields the placeholder is
				// replaced by an empty string.
				campos.append(", " + aliasTabela + "." + nomeCampo + " AS " + nomeTabela + nomeCampo);
			}

			//Esse replace substitui a meta chave ${campos.adicionais.nomeTabela} pelos campos dinamicamente.
			StringUtils.replaceString("${campos.adicionais." + nomeTabela.toLowerCase() + "}", (campos.length() > 0 ? campos.toString()
					: ""), sql.getSqlBuf(), true);
		}
		catch (Exception e)
		{
			// Errors are printed and swallowed; the buffer is left as it was.
			e.printStackTrace();
		}
	}

	/**
	 * Retorna os campos adicionais de nomeTabela registrados como alias (campo -> aliasTabela + campo).
	 * 
	 * @param nomeTabela Nome da tabela. Mantenha-a com o padrão caixa alta.
	 * @param aliasTabela Alias da tabela. Não é preciso colocar o (.) separador. 
	 *  
	 * @return RegistryInfo com os alias dos campos adicionais
	 * @throws Exception
	 */
	public static ProcessorUtils.RegistryInfo addCamposAdicionais(String nomeTabela, String aliasTabela) throws Exception
	{
		if (StringUtils.getNullAsEmpty(nomeTabela) == null)
		{
			throw new Exception("Erro interno: nomeTabela vazio ou nulo");
		}

		// A lookup failure is printed, not thrown; the result may then hold only the aliases added
		// before the failure.
		ProcessorUtils.RegistryInfo regInfo = null;
		try
		{
			regInfo = new ProcessorUtils.RegistryInfo();
			List<String> camposAdicionais = DataDictionaryUtils.buscaCamposAdicionais(nomeTabela);

			for (String nomeCampo : camposAdicionais)
			{
				// Alias is the table alias glued to the field name, e.g. alias "ITE" and field
				// "AD_X" give "ITEAD_X".
				regInfo.addFieldAlias(nomeCampo, aliasTabela + nomeCampo);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return regInfo;
	}

	/**
	 * Retorna a query informada com os campos adicionais de nomeTabela incluídos.
	 * 
	 * @param sqlFile instrução sql.
	 * @param nomeTabela Nome da tabela. Mantenha-a com o padrão caixa alta.
	 * @param aliasTabela Alias da tabela. Não é preciso colocar o (.) separador. 
	 * @return
	 * @throws Exception
	 */
	public static StringBuffer addCamposAdicionais(String sqlFile, String nomeTabela, String aliasTabela) throws Exception
	{
		JdbcWrapper jdbcWrapper = null;
		StringBuffer sqlComCamposAdicionais = null;

		try
		{
			//Inicializa o wrapper
			EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

			jdbcWrapper = dwfEntity.getJdbcWrapper();

			//Cria o NativeSql
			NativeSql sql = new NativeSql(jdbcWrapper);
			// The SQL text is used as given; only the placeholder for nomeTabela is replaced.
			sql.appendSql(sqlFile);

			//Adiciona os campos adicionais na query.
			addCamposAdicionais(nomeTabela, aliasTabela, sql);
			// The buffer is read before resetSqlBuf and returned after the session closes.
			sqlComCamposAdicionais = sql.getSqlBuf();

			//Libera recursos
			sql.resetSqlBuf();
			NativeSql.releaseResources(sql);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return sqlComCamposAdicionais;
	}

	/**
	 * Carrega o arquivo sql associado à classe e retorna a query com os campos adicionais de nomeTabela incluídos.
	 * @param classe
	 * @param sqlFile
	 * @param nomeTabela
	 * @param aliasTabela
	 * @return
	 * @throws Exception
	 */
	public static StringBuffer addCamposAdicionais(Class<?> classe, String sqlFile, String nomeTabela, String aliasTabela) throws Exception
	{
		JdbcWrapper jdbcWrapper = null;
		StringBuffer sqlComCamposAdicionais = null;

		try
		{
			//Inicializa o wrapper
			EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

			jdbcWrapper = dwfEntity.getJdbcWrapper();

			//Cria o NativeSql
			NativeSql sql = new NativeSql(jdbcWrapper);

			// Same as the SQL-text overload, but the query is loaded from the file associated with
			// classe.
			sql.loadSql(classe, sqlFile);

			//Adiciona os campos adicionais na query.
			addCamposAdicionais(nomeTabela, aliasTabela, sql);
			sqlComCamposAdicionais = sql.getSqlBuf();

			//Libera recursos
			sql.resetSqlBuf();
			NativeSql.releaseResources(sql);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return sqlComCamposAdicionais;
	}

	/**
	 * Carrega o arquivo sql associado à classe e retorna a query com os campos adicionais de nomeTabela incluídos
	 * com nomes desambiguados.
	 * @param classe
	 * @param sqlFile
	 * @param nomeTabela
	 * @param aliasTabela
	 * @return
	 * @throws Exception
	 */
	public static StringBuffer addCamposAdicionaisComDesambiguacao(Class<?> classe, String sqlFile, String nomeTabela, String aliasTabela) throws Exception
	{
		JdbcWrapper jdbcWrapper = null;
		StringBuffer sqlComCamposAdicionais = null;

		try
		{
			//Inicializa o wrapper
			EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();

			jdbcWrapper = dwfEntity.getJdbcWrapper();

			//Cria o NativeSql
			NativeSql sql = new NativeSql(jdbcWrapper);

			// Uses the disambiguating replacement, so each extra field is aliased with the table
			// name as prefix.
			sql.loadSql(classe, sqlFile);

			//Adiciona os campos adicionais na query.
			addCamposAdicionaisComDesambiguacao(nomeTabela, aliasTabela, sql);
			sqlComCamposAdicionais = sql.getSqlBuf();

			//Libera recursos
			sql.resetSqlBuf();
			NativeSql.releaseResources(sql);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return sqlComCamposAdicionais;
	}

	private void contextoVinculoAmostra() throws Exception
	{
		// Builds a fresh evaluator rather than using one from a business class, so this context's
		// types are only the two note DAOs.
		AvaliadorFormula avaliadorFormula = new AvaliadorFormula();
		EntityDAO cabNotaDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");
		EntityDAO itemNotaDAO = dwfEntityFacade.getDAOInstance("ItemNota");

		avaliadorFormula.registryAllStaticFunctions();
		avaliadorFormula.registryAllInstanceFunctions();
		// Types are registered under "Itens" and "Cabecalho", and those names become the field
		// groups and prefixes.
		avaliadorFormula.registryType("Itens", itemNotaDAO);
		avaliadorFormula.registryType("Cabecalho", cabNotaDAO);

		adicionaCampos(avaliadorFormula,true);
	}

}
