package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.comercial.ComercialUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CentralCertificacaoUtils {	
	public static final String IGNORAR_REGRAS = CentralCertificacaoUtils.class.getName()+".ignorar.regras";
	
	/**
	 * These texts are matched against REG.INSTPRINC, exactly in getEntidadesCertificadas and
	 * ignoring case elsewhere.
	 */
	public interface Entidade {
		public static final String PARCEIRO = "Parceiro";
		public static final String PROJETO = "Projeto";
		public static final String EMPRESA = "Empresa";
		public static final String TIPO_OPERACAO = "TOP";
		public static final String NATUREZA = "Natureza";
		public static final String PRODUTO = "Produto";
		public static final String GRUPO_PRODUTO = "Grupo de Produto";
		public static final String CENTRO_RESULTADO = "Centro de Resultado";
		public static final String CONTA_BANCARIA = "Conta Bancária";
		public static final String LOCAL = "Local";
		public static final String TIPO_NEGOCIACAO = "Tipo de Negociação";
	}
	
	/**
	 * permitido is true for type 'P'. codInstPrinc holds only the item's start code.
	 */
	public static class Regra {
		public Regra(boolean permitido, BigDecimal codInstPrinc) {
			this.permitido = permitido;
			this.codInstPrinc = codInstPrinc;
		}

		public BigDecimal codInstPrinc;
		public boolean permitido;		
	}
	

	/**
	 * where carries no outer parentheses, and parametros lists values in the order of the '?'
	 * placeholders. Both are null until set.
	 */
	public static class FiltroCentral {		
		private Collection parametros;
		private String where;
		
		public FiltroCentral() {
		}
		
		public FiltroCentral(Collection parametros, String where) {			
			this.parametros = parametros;
			this.where = where;
		}

		public Collection getParametros() {
			return parametros;
		}

		public String getWhere() {
			return where;
		}

		public void setParametros(Collection parametros) {
			this.parametros = parametros;
		} 

		public void setWhere(String where) {
			this.where = where;
		}
	}
	
	/**
	 * Receives a rule's closed IN clause for extension. params holds all values so far and
	 * paramsIn only this rule's values.
	 */
	public interface RegraBuilderCallBack {
		void addExternalFilter(StringBuilder regraIn, Collection<Object> params, Collection<Object> paramsIn, String alias, boolean permitido) throws Exception;
	}
	
	/**
	 * Adiciona o filtro da regra de certificação da entidade na FinderWrapper
	 * 
	 * @param codUsu Código do usuário certificado
	 * @param finder FinderWrapper
	 * @param nomeInstanciaEstrangeira Nome da instância (entidade) estrangeira
	 * @param nomeColunaFK Nome da coluna do FK 
	 * @throws Exception
	 */
	public static void adicionaRegraInstanciaEstrangeira(BigDecimal codUsu, FinderWrapper finder, String nomeInstanciaEstrangeira, String nomeColunaFK) throws Exception {
		adicionaRegraInstanciaEstrangeira(codUsu, finder, nomeInstanciaEstrangeira, nomeColunaFK, null);
	}
	
	/**
	 * Adiciona o filtro da regra de certificação da entidade na FinderWrapper
	 * 
	 * @param codUsu Código do usuário certificado
	 * @param finder FinderWrapper
	 * @param nomeInstanciaEstrangeira Nome da instância (entidade) estrangeira
	 * @param nomeColunaFK Nome da coluna do FK
	 * @param finderListenerFilter Permite criar filtros customizados
	 * @throws Exception
	 */
	public static void adicionaRegraInstanciaEstrangeira(BigDecimal codUsu, FinderWrapper finder, String nomeInstanciaEstrangeira, String nomeColunaFK, RegraBuilderCallBack finderListenerFilter) throws Exception {
		FiltroCentral filtroCentral = buildRegraCentral(codUsu, nomeInstanciaEstrangeira, null, nomeColunaFK, finderListenerFilter);
		mergeToFinder(filtroCentral, finder);
	}
	
	/**
	 * Adiciona o filtro da regra de certificação da entidade na FinderWrapper
	 * 
	 * @param codUsu Código do usuário certificado
	 * @param finder FinderWrapper
	 * @param nomeInstanciaEstrangeira Nome da instância (entidade) estrangeira
	 * @param useIsnullFk Define se o nome do FK será envolvido no teste <code>IS NULL</code> 
	 * @param nomeColunasFK Array de nomes de coluna do FK 
	 * @throws Exception
	 */
	public static void adicionaRegraInstanciaEstrangeira(BigDecimal codUsu, FinderWrapper finder, String nomeInstanciaEstrangeira, boolean useIsnullFk, String... nomeColunasFK) throws Exception {
		// Each column runs its own query and gets its own filter, and all of them are ANDed into
		// the finder. An empty column list leaves the finder unchanged.
		for(String nomeColunaFK : nomeColunasFK) {
			FiltroCentral filtroCentral = buildRegraCentral(codUsu, nomeInstanciaEstrangeira, null, nomeColunaFK, null, false, useIsnullFk);
			mergeToFinder(filtroCentral, finder);
		}
	}
	
	/**
	 * Adiciona o filtro da regra de certificação da instância de primeiro nívela na FinderWrapper. 
	 * A regra será selecionada de acordo com o nome da instância (table) de primeiro nível.
	 * 
	 * @param nomeTabela Nome da tabela
	 * @param finder FinderWrapper
	 * @param codUsu Código do usuário
	 * @throws Exception
	 */
	public static void aplicaRegrasCentral(String nomeTabela, FinderWrapper finder, BigDecimal codUsu) throws Exception {
		aplicaRegrasCentral(nomeTabela, finder, codUsu, null);
	}
		 
	public static void aplicaRegrasCentral(String nomeTabela, FinderWrapper finder, BigDecimal codUsu, String alias) throws Exception {
		aplicaRegrasCentral(nomeTabela, finder, codUsu, alias, false);		
	}
	
	public static void aplicaRegrasCentral(String nomeTabela, FinderWrapper finder, BigDecimal codUsu, String alias, boolean useFinderAlias) throws Exception {
		FiltroCentral filtroCentral = buildConjuntoRegrasCentral(nomeTabela, alias, codUsu, useFinderAlias);
		mergeToFinder(filtroCentral, finder);
	}
	
	/**
	 * Leaves the finder unchanged when the filter is null or its where is empty.
	 */
	private static void mergeToFinder(FiltroCentral filtroCentral, FinderWrapper finder) throws Exception {
		if(filtroCentral != null && StringUtils.getEmptyAsNull(filtroCentral.getWhere()) != null) {
			StringBuffer finalBuffer = new StringBuffer();
			if(StringUtils.getEmptyAsNull(finder.getWhere()) != null) {
				finalBuffer.append(finder.getWhere()).append(" AND ");
			}
			// The filter is parenthesised so its internal ORs cannot bind to the existing where
			// once the two are joined with AND.
			finalBuffer.append('(').append(filtroCentral.getWhere()).append(')');
			finder.setWhere(finalBuffer.toString());	
			
			// The finder's existing values come first and the filter's values after them. This
			// matches the order of the placeholders in the combined where.
			Collection params = new ArrayList();
			if(finder.getValues() != null) {
				Object[] finderParams = finder.getValues();
				for(int i=0; i<finderParams.length; i++) {
					params.add(finderParams[i]);
				}				
			}
			// parametros must be non-null whenever where is non-empty; the builders in this class
			// meet that rule.
			if(!filtroCentral.getParametros().isEmpty()) {
				params.addAll(filtroCentral.getParametros());
			}	
			finder.setFinderArguments(params.toArray());		
		}
	}
	
	/**
	 * A partir da instância de primeiro nível (Empresa, TOP,CR,Natureza,etc), o método monta um conjunto de regras.  
	 * 
	 * @param nomeInstanciaEstrangeira
	 * @param nomeColunaFK
	 * @return FiltroCentral com uma lista de parâmetros e o filtro ( WHERE )
	 * @throws Exception
	 */
	public static FiltroCentral buildRegraCentral(BigDecimal codUsu, String nomeInstanciaEstrangeira, String nomeAlias, String nomeColunaFK) throws Exception {
		return buildRegraCentral(codUsu, nomeInstanciaEstrangeira, nomeAlias, nomeColunaFK, null);
	}
	
	/**
	 * A partir da instância de primeiro nível (Empresa, TOP,CR,Natureza,etc), o método monta um conjunto de regras.
	 * 
	 * @param nomeInstanciaEstrangeira Nome da instância
	 * @param nomeAlias Nome do alias 
	 * @param nomeColunaFK Nome do coluna FK
	 * @param callBack Permite criar filtros customizados 
	 * @return FiltroCentral com uma lista de parâmetros e o filtro ( WHERE )
	 * @throws Exception
	 */
	public static FiltroCentral buildRegraCentral(BigDecimal codUsu, String nomeInstanciaEstrangeira, String nomeAlias, String nomeColunaFK, RegraBuilderCallBack callBack) throws Exception {
		return buildRegraCentral(codUsu, nomeInstanciaEstrangeira, nomeAlias, nomeColunaFK, callBack, false);
	}
	
	/**
	 * A partir da instância de primeiro nível (Empresa, TOP,CR,Natureza,etc), o método monta um conjunto de regras.
	 * 
	 * @param nomeInstanciaEstrangeira Nome da instância
	 * @param nomeAlias Nome do alias 
	 * @param nomeColunaFK Nome do coluna FK
	 * @param callBack Permite criar filtros customizados
	 * @param useInstancia 
	 *    Se o valor for <code>true</code> a coluna FK será tratada como instância estrangeira. 
	 *    <br>O nome da coluna será formada por: <code>nomeAlias</code> + <code>'->'</code> + <code>nomeColunaFK</code>.<br>
	 *  Se o valor for <code>false</code> o nome da coluna será formado por: <code>nomeAlias</code> + <code>'.'</code> + <code>nomeColunaFK</code>.<br>
	 * @return FiltroCentral com uma lista de parâmetros e o filtro ( WHERE )
	 * @throws Exception
	 */
	public static FiltroCentral buildRegraCentral(BigDecimal codUsu, String nomeInstanciaEstrangeira, String nomeAlias, String nomeColunaFK, RegraBuilderCallBack callBack, boolean useInstancia) throws Exception {
		return buildRegraCentral(codUsu, nomeInstanciaEstrangeira, nomeAlias, nomeColunaFK, callBack, useInstancia, false);		
	}
	
	/**
	 * A partir da instância de primeiro nível (Empresa, TOP,CR,Natureza,etc), o método monta um conjunto de regras.
	 * 
	 * @param nomeInstanciaEstrangeira Nome da instância
	 * @param nomeAlias Nome do alias 
	 * @param nomeColunaFK Nome do coluna FK		
	 * @param callBack Permite criar filtros customizados
	 * @param useInstancia
	 *      Se o valor for <code>true</code> a coluna FK será tratada como instância estrangeira. 
	 *      <br>O nome da coluna será formada por: <code>nomeAlias</code> + <code>'->'</code> + <code>nomeColunaFK</code>.<br>
	 *      Se o valor for <code>false</code> o nome da coluna será formado por: <code>nomeAlias</code> + <code>'.'</code> + <code>nomeColunaFK</code>.<br>  
	 * @param isNvlColunaFk 
	 *      Identifica se o campo FK deve ser envolvido com o teste de <code>IS NULL</code>
	 *      <br>O campo FK será envolvido pela função 'nullValue' quando:
	 *      <br>a) O parâmetro 'com.visualiza.registros.coluna.nullValue' estiver habilitado.
	 *      <br>b) O parâmetro <code>isNvlColunaFk</code> for <code>true</code>.
	 *      <br>c) A regra for negativa.
	 * @return FiltroCentral com uma lista de parâmetros e o filtro ( WHERE )
	 * @throws Exception
	 */
	public static FiltroCentral buildRegraCentral(BigDecimal codUsu, String nomeInstanciaEstrangeira, String nomeAlias, String nomeColunaFK, RegraBuilderCallBack callBack, boolean useInstancia, boolean isNvlColunaFk) throws Exception {
		JdbcWrapper jdbc = null;		
		// Columns are qualified with "this" when no alias is given.
		String alias = StringUtils.getEmptyAsNull(nomeAlias) == null ? "this" : nomeAlias;
		FiltroCentral regraWhere = new FiltroCentral();
		
		boolean useNvlColunaFk = isNvlColunaFk || MGECoreParameter.getParameterAsBoolean("com.visualiza.registros.coluna.nullValue");
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
						
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ITR.CODREGRA,ITR.CODINSTPRINC, REG.TIPO");
				sql.appendSql(" FROM TGFITR ITR");
					sql.appendSql("   INNER JOIN TGFREG REG ON (REG.CODREGRA = ITR.CODREGRA)");
					sql.appendSql("   INNER JOIN TGFCER CER ON (CER.CODREGRA = REG.CODREGRA)");
				sql.appendSql(" WHERE");
					// Only user certifications ('U') keyed by codUsu and flagged for filtering are
					// read, and only for rules without a secondary instance.
					sql.appendSql("   CER.TIPO = 'U' ");
					sql.appendSql("   AND CER.ATIVO = 'S' ");
					sql.appendSql("   AND ITR.ATIVO = 'S' ");
				sql.appendSql("   AND CER.CHAVE = :CHAVE ");
				sql.appendSql("   AND IGNORECASE(REG.INSTPRINC) = :INSTPRINC");
				sql.appendSql("   AND CER.FILTRAR = 'S' ");
				sql.appendSql("   AND (REG.INSTSEC IS NULL OR REG.INSTSEC = '') ");
			// This ordering is required. Both branches detect a new rule by comparing with the
			// previous row, so unsorted rows would split one rule into several clauses.
			sql.appendSql(" ORDER BY ITR.CODREGRA,ITR.SEQUENCIA");
			sql.setNamedParameter("CHAVE", codUsu);
			// The name is upper-cased and passed through replaceAccentuatedChars so it can match
			// IGNORECASE(REG.INSTPRINC). A null name throws NullPointerException.
			sql.setNamedParameter("INSTPRINC", StringUtils.replaceAccentuatedChars(nomeInstanciaEstrangeira.toUpperCase()));
			 	
			ResultSet rset = sql.executeQuery();
			if(rset.next()) {
				StringBuilder regraFinal = new StringBuilder();
				StringBuilder regraIn = new StringBuilder();
				// Sentinel so that the first row always starts a new rule.
				int curRegra = Integer.MIN_VALUE;
				Collection params = new ArrayList<Object>();
				Collection paramsIn = new ArrayList<Object>();
				boolean permitidoAnt = false;
				
				String nomeColuna =  new StringBuilder(alias).append(useInstancia ? "->" : ".").append(nomeColunaFK).toString();
				if(callBack == null) {
					do { 
						int codRegra = rset.getInt("CODREGRA");
						boolean permitido = "P".equals(rset.getString("TIPO"));
						// Rows arrive sorted by CODREGRA, so only the first row of each rule emits
						// a clause. Later rows of the same rule are skipped because the EXISTS
						// subquery already tests every item of that rule. Rules are joined with
						// AND, so a value must satisfy every rule.
						if(curRegra != codRegra) {
							if(regraFinal.length() > 0) {
								regraFinal.append(" AND ");
							}
							curRegra = codRegra;
							// A rule that is not 'P' always lets a null or zero FK pass before the
							// EXISTS test. A 'P' rule does so only when useNvlColunaFk is on.
							// Example for non-'P' rule 20: ( nullValue(this.CODEMP, 0) = 0 OR NOT
							// EXISTS(... = 20 ...) ).
							if(!permitido || useNvlColunaFk) {
								regraFinal.append(" ( nullValue(").append(nomeColuna).append(", 0) = 0 ");
								regraFinal.append(" OR ");
							}
							if(!permitido) {
								regraFinal.append(" NOT ");
							}
							regraFinal.append(" EXISTS( ");
							regraFinal.append("   SELECT 1 FROM TGFITR ITR ");
							regraFinal.append("   WHERE ITR.CODREGRA = ").append(curRegra);
							// The rule code is written into the SQL as a number, and the column is
							// compared inclusively against each item's
							// CODINSTPRINC..CODINSTPRINCFIN range. No placeholder is added, so
							// params stays empty in this branch. Example: rule 10 of type 'P' on
							// CODEMP with an item 100..199 yields EXISTS(... ITR.CODREGRA = 10 AND
							// (this.CODEMP BETWEEN ...)), and a row with CODEMP 150 passes it.
							regraFinal.append("   AND ("+nomeColuna+" BETWEEN ITR.CODINSTPRINC AND ITR.CODINSTPRINCFIN) ");
							regraFinal.append(" )");
							if(!permitido || useNvlColunaFk) {
								regraFinal.append(" )");
							}
						}
					} while(rset.next());				
				} else {
					do { 
						int codRegra = rset.getInt("CODREGRA");
						boolean permitido = "P".equals(rset.getString("TIPO"));
						// A change of CODREGRA closes the previous rule's IN list and hands it to
						// the callback before it is wrapped in parentheses, so the callback can
						// extend that clause. permitidoAnt is the type of the rule being closed,
						// not the one just read. params accumulates across all rules, while
						// paramsIn holds only the closed rule's values and is cleared afterwards.
						if(curRegra != codRegra) {
							if(regraIn.length() > 0) {
								regraIn.append(") ");
								// Any '?' the callback appends to regraIn must be matched by
								// values appended to params at this point, in the same order. The
								// placeholders of later rules follow them.
								callBack.addExternalFilter(regraIn, params, paramsIn, alias, permitidoAnt);
								if(regraFinal.length() > 0) {
									regraFinal.append(" AND ");
								}
								regraFinal.append("(").append(regraIn).append(")");
								regraIn = new StringBuilder();
								paramsIn.clear();
							}
							curRegra = codRegra;
							permitidoAnt = permitido;
							if(!permitido || useNvlColunaFk) {
								regraIn.append(" nullValue(").append(alias).append(useInstancia ? "->" : ".").append(nomeColunaFK).append(", 0) = 0 ");
								regraIn.append(" OR ");								
							}
							regraIn.append(alias).append(useInstancia ? "->" : ".").append(nomeColunaFK);					
							if(!permitido) {
								regraIn.append(" NOT ");
							}
							regraIn.append(" IN( ");
						} else {
							regraIn.append(",");
						}
						// This branch compares exact CODINSTPRINC values with IN and never reads
						// CODINSTPRINCFIN. One placeholder and one value are added per row, which
						// keeps placeholders and params aligned.
						regraIn.append('?');
						params.add(rset.getBigDecimal("CODINSTPRINC"));
						paramsIn.add(rset.getBigDecimal("CODINSTPRINC"));					
					} while(rset.next()); 
					// The last rule has no following change of CODREGRA to close it, so it is
					// closed here in the same way.
					if(regraIn.length() > 0) {
						regraIn.append(") ");
						callBack.addExternalFilter(regraIn, params, paramsIn, alias, permitidoAnt);
						if(regraFinal.length() > 0) {
							regraFinal.append(" AND ");
						}
						regraFinal.append("(").append(regraIn).append(")");							
					}					
				}
				StringBuffer finalBuffer = new StringBuffer();
				finalBuffer.append('(').append(regraFinal).append(')');
				regraWhere.parametros = params;
				// The where text has no outer parentheses; mergeToFinder adds them. When the query
				// returns no rows, where and parametros both stay null, so callers must test where
				// before reading parametros.
				regraWhere.where = regraFinal.toString();
			}
		} finally {
			if(jdbc != null) {
				jdbc.closeSession();
			}
		}
		return regraWhere;
	}

	
	/**
	 * Monta uma conjunto de regras a partir da instância (TABLE) de primeiro nível. 	
	 * 
	 * @param tabela Nome da instância. Apenas é aceitado os valores <code>TABLES</code>: <code>TGFFIN</code>,<code>TGFCAB</code>,<code>TGFTAG</code> e <code>TGFMGC</code>
	 * @param alias Nome do alias
	 * @param codUsu Código do usuário
	 * @return FiltroCentral com uma lista de parâmetros e o filtro ( WHERE ), ou <code>null</code> se nenhum filtro for gerado.
	 * @throws Exception
	 */
	public static FiltroCentral buildConjuntoRegrasCentral(String tabela, String alias, BigDecimal codUsu) throws Exception {
		return buildConjuntoRegrasCentral(tabela, alias, codUsu, false);
	}
	
	/**
	 * Monta uma conjunto de regras a partir da instância (TABLE) de primeiro nível. 	
	 * 
	 * @param tabela Nome da instância. Apenas é aceitado os valores <code>TABLES</code>: <code>TGFFIN</code>,<code>TGFCAB</code>,<code>TGFTAG</code> e <code>TGFMGC</code>.
	 * @param alias Nome do alias
	 * @param codUsu Código do usuário
	 * @param useFinderAlias Se for <code>true</code> a coluna FK será tratada como instância estrangeira ao montar o campo do novo filtro
	 * @return FiltroCentral com uma lista de parâmetros e o filtro ( WHERE ), ou <code>null</code> se nenhum filtro for gerado.
	 * @throws Exception
	 */
	public static FiltroCentral buildConjuntoRegrasCentral(String tabela, String alias, BigDecimal codUsu, boolean useFinderAlias) throws Exception {
		// useFinderAlias is passed on as useInstancia for every column. No callback is passed, so
		// every partial filter has empty parameters.
		Collection<FiltroCentral> filtros = new ArrayList<FiltroCentral>(); 

		if("TGFFIN".equals(tabela)) {
			filtros.add(buildRegraCentral(codUsu, "Empresa", alias, "CODEMP", null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Centro de Resultado", alias, "CODCENCUS", null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Natureza", alias, "CODNAT", null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Projeto", alias, "CODPROJ", null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Conta Bancária", alias, "CODCTABCOINT", null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Parceiro", alias, "CODPARC", null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "TOP", alias, "CODTIPOPER", null, useFinderAlias));
		} else if("TGFCAB".equals(tabela)) {
			filtros.add(buildRegraCentral(codUsu, "Empresa", alias, "CODEMP", null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Centro de Resultado", alias, "CODCENCUS", null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Natureza", alias, "CODNAT", null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Projeto", alias, "CODPROJ", null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Parceiro", alias, "CODPARC", null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "TOP", alias, "CODTIPOPER", null, useFinderAlias));
		} else if("TGFTAG".equals(tabela)) {
			filtros.add(buildRegraCentral(codUsu, "Empresa", alias, "CODEMP", null, useFinderAlias));
		} else if("TGFMGC".equals(tabela)) {
			filtros.add(buildRegraCentral(codUsu, "Empresa", alias, "CODEMP", null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Centro de Resultado", alias, "CODCENCUS", null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Natureza", alias, "CODNAT", null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Projeto", alias, "CODPROJ", null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "Parceiro", alias, "CODPARC", null, useFinderAlias));
			filtros.add(buildRegraCentral(codUsu, "TOP", alias, "CODTIPOPER", null, useFinderAlias));
		} else {
			// Any table other than the four listed throws.
			throw new Exception("Regras para a tabela " + tabela + " ainda não implementada.");
		}
		
		StringBuffer where = new StringBuffer();
		Collection<Object> params = new ArrayList<Object>();
		for(FiltroCentral filtroParcial : filtros) {
			// Partials whose query returned no rows are skipped. Each kept partial is
			// parenthesised and joined with AND, and its params are appended in the same order.
			if(StringUtils.getEmptyAsNull(filtroParcial.getWhere()) != null) {
				where.append(where.length() > 0 ? " AND (" : "(");
				where.append(filtroParcial.getWhere());
				where.append(")");
				params.addAll(filtroParcial.getParametros());
			}
		}
		// Returns null, not an empty filter, when no partial produced text.
		FiltroCentral filtroCentral = null;
		if(where.length() > 0) {
			filtroCentral = new FiltroCentral(params, where.toString());
		}		
		return filtroCentral;
	}

	
	/**
	 * Returns rules of one type only: isRegra true selects 'P' and false selects 'R', so every
	 * Regra's permitido equals isRegra. Only the start code CODINSTPRINC is read. The returned
	 * ArrayList is later added to by temAcessoCentroResultado.
	 */
	public static Collection getRegrasCentral(BigDecimal codUsu, String nomeInstanciaEstrangeira, boolean isRegra) throws Exception {
		JdbcWrapper jdbc = null;
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ITR.CODINSTPRINC, REG.TIPO");
				sql.appendSql(" FROM TGFITR ITR");
					sql.appendSql("   INNER JOIN TGFREG REG ON (REG.CODREGRA = ITR.CODREGRA)");
					sql.appendSql("   INNER JOIN TGFCER CER ON (CER.CODREGRA = REG.CODREGRA)");
				sql.appendSql(" WHERE");
					sql.appendSql("   CER.TIPO = 'U' ");
					sql.appendSql("   AND CER.ATIVO = 'S' ");
					sql.appendSql("   AND ITR.ATIVO = 'S' ");
					sql.appendSql("   AND CER.CHAVE = :CHAVE ");
					sql.appendSql("   AND IGNORECASE(REG.INSTPRINC) = :INSTPRINC ");
					sql.appendSql("   AND CER.FILTRAR = 'S' ");
					sql.appendSql("   AND (REG.INSTSEC IS NULL OR REG.INSTSEC = '') ");					
					sql.appendSql("   AND REG.TIPO = :TIPO");
			sql.setNamedParameter("CHAVE", codUsu); 	
			sql.setNamedParameter("INSTPRINC", StringUtils.replaceAccentuatedChars(nomeInstanciaEstrangeira.toUpperCase()));
			sql.setNamedParameter("TIPO", isRegra ? "P" : "R");
			ResultSet rset = sql.executeQuery();
					
			Collection result = new ArrayList();
			while(rset.next()) {
				result.add(new Regra("P".equals(rset.getString("TIPO")), rset.getBigDecimal("CODINSTPRINC")));
			}
			return result;
		} finally {
			if(jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	
	/**
	 * Each negotiation CR is checked against denied rules first, so a denial wins over a
	 * permission for the same CR. The result is decided by the first CR that falls in any rule
	 * range; later CRs are not examined. If no CR matches, access is granted only when there are
	 * no permitted rules. Because the user's own CR is added as permitted, a non-null
	 * codCenCusUsuario makes that fallback false. An empty collection also reaches the fallback.
	 */
	public static boolean temAcessoCentroResultado(BigDecimal codUsu, BigDecimal codCenCusUsuario, Collection cenCusNegociacoes) throws Exception {
		Collection crNaoPermitidos = getRegrasCentral(codUsu, "Centro de Resultado", false);
		Collection crPermitidos = getRegrasCentral(codUsu, "Centro de Resultado", true);
		
		if(codCenCusUsuario != null) {
			crPermitidos.add(new Regra(true, codCenCusUsuario));
		}
		int[] mascaraCentroResultado = BuilderHierarqUtil.buildMascara((String)MGECoreParameter.getParameter("mge.mascara.centro.resultado"));
		
		Iterator iterCen = cenCusNegociacoes.iterator();
		while(iterCen.hasNext()) { 
			// Elements must be BigDecimal. Codes are compared as int values.
			int codCenCus = ((BigDecimal)iterCen.next()).intValue();
			
			Iterator ite = crNaoPermitidos.iterator();			
			while(ite.hasNext()) {
				Regra regra = (Regra)ite.next();
				BigDecimal crA = regra.codInstPrinc;
				BigDecimal crB = MGEUtils.getProximoNivel(mascaraCentroResultado, crA);							    		
				// A rule covers the half-open range [crA, crB), where crB is computed from crA.
				if(codCenCus >= crA.intValue() && codCenCus < crB.intValue()) {
					return false;
				}
			}
			
			Iterator ite1 = crPermitidos.iterator();			
			while(ite1.hasNext()) {
				Regra regra = (Regra)ite1.next();
				BigDecimal crA = regra.codInstPrinc;
				BigDecimal crB = MGEUtils.getProximoNivelCR(crA);							    		
				if(codCenCus >= crA.intValue() && codCenCus < crB.intValue()) {
					return true;
				}
			}
		}
		return crPermitidos.isEmpty();
	}
	

	/**
	 * Returns true when the user has no active rule with active items for this instance. Otherwise
	 * it returns false if any rule blocks the code: a 'P' rule with no active item equal to
	 * codigo, or a non-'P' rule that has one. Matching uses exact CODINSTPRINC equality, not
	 * ranges. Example: 'P' rules {1,2} and {2,3} allow only 2.
	 */
	public static boolean verificarRegra(String nomeInstanciaPrincipal, BigDecimal codigo, BigDecimal codUsu) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();	
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT 1");
				sql.appendSql(" FROM TGFREG REG");
					sql.appendSql("   INNER JOIN TGFCER CER ON (CER.CODREGRA = REG.CODREGRA)");
				sql.appendSql(" WHERE ");
					sql.appendSql("   CER.TIPO = 'U' ");
					sql.appendSql("   AND CER.ATIVO = 'S' ");
				sql.appendSql("   AND CER.CHAVE = :CHAVE ");
				sql.appendSql("   AND IGNORECASE(REG.INSTPRINC) = :INSTPRINC ");
				sql.appendSql("   AND CER.FILTRAR = 'S' ");
				sql.appendSql("   AND (REG.INSTSEC IS NULL OR REG.INSTSEC = '') ");
				sql.appendSql("   AND EXISTS(SELECT 1 FROM TGFITR ITR WHERE ITR.CODREGRA = REG.CODREGRA AND ITR.ATIVO = 'S')");
			sql.setNamedParameter("CHAVE", codUsu);
			sql.setNamedParameter("INSTPRINC", StringUtils.replaceAccentuatedChars(nomeInstanciaPrincipal.toUpperCase()));
			ResultSet rset = sql.executeQuery();
			if(!rset.next()) {
				return true;
			}
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT");
				sql.appendSql("   1");
				sql.appendSql(" FROM TGFREG REG");
					sql.appendSql("   INNER JOIN TGFCER CER ON (CER.CODREGRA = REG.CODREGRA)");
				sql.appendSql(" WHERE");
					sql.appendSql("   CER.TIPO = 'U' ");
					sql.appendSql("   AND CER.ATIVO = 'S' ");
				sql.appendSql("   AND CER.CODUSU = :CODUSU ");
				sql.appendSql("   AND IGNORECASE(REG.INSTPRINC) = :INSTPRINC ");
				sql.appendSql("   AND CER.FILTRAR = 'S' ");
				sql.appendSql("   AND (REG.INSTSEC IS NULL OR REG.INSTSEC = '') ");
				sql.appendSql("   AND ((REG.TIPO = 'P' AND NOT EXISTS(");
					sql.appendSql("       SELECT 1");
					sql.appendSql("       FROM TGFITR ITR");
					sql.appendSql("       WHERE");
					sql.appendSql("         ITR.CODREGRA = REG.CODREGRA AND");
					sql.appendSql("         ITR.ATIVO = 'S' AND");
					sql.appendSql("         ITR.CODINSTPRINC = :CODINSTPRINC");
				sql.appendSql("     )) OR");
					sql.appendSql("    (REG.TIPO <> 'P' AND EXISTS(");
					sql.appendSql("       SELECT 1 ");
					sql.appendSql("       FROM TGFITR ITR");
					sql.appendSql("       WHERE");
					sql.appendSql("         ITR.CODREGRA = REG.CODREGRA AND");
					sql.appendSql("         ITR.ATIVO = 'S' AND");
					sql.appendSql("         ITR.CODINSTPRINC = :CODINSTPRINC");
				sql.appendSql("  )))");
			sql.setNamedParameter("CODUSU", codUsu); 	
			sql.setNamedParameter("INSTPRINC", StringUtils.replaceAccentuatedChars(nomeInstanciaPrincipal.toUpperCase()));
			sql.setNamedParameter("CODINSTPRINC", codigo);
			rset = sql.executeQuery();
			return !rset.next();
		} finally {
			if(jdbc != null) {
				jdbc.closeSession();
			}
		}		
	}
	
	/**
	 * Collects the instances certified for the user directly ('U') or through the user's seller
	 * ('V') and maps them to entity names. INSTPRINC values not listed in Entidade are dropped.
	 * This comparison is exact, unlike the IGNORECASE match used by the other queries.
	 */
	public static Set<String> getEntidadesCertificadas(BigDecimal codUsu) throws Exception {
		JdbcWrapper jdbc = null;
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DISTINCT REG.INSTPRINC");
			sql.appendSql(" FROM TGFREG REG");
				sql.appendSql("   INNER JOIN TGFCER CER ON (CER.CODREGRA = REG.CODREGRA)");
			sql.appendSql(" WHERE");
				sql.appendSql("   ((CER.TIPO = 'U' AND CER.CHAVE = :CODUSU) OR (CER.TIPO = 'V' AND CER.CHAVE = :CODVEND))");
				sql.appendSql("   AND CER.ATIVO = 'S'");
				sql.appendSql("   AND EXISTS(SELECT 1 FROM TGFITR ITR WHERE ITR.CODREGRA = REG.CODREGRA AND ITR.ATIVO = 'S')");
				sql.appendSql("   AND CER.FILTRAR = 'S' ");
				sql.appendSql("   AND (REG.INSTSEC IS NULL OR REG.INSTSEC = '') ");
			sql.setNamedParameter("CODUSU", codUsu);
			// A user without a seller is queried with seller key 0.
			sql.setNamedParameter("CODVEND", BigDecimalUtil.getValueOrZero(ComercialUtils.getVendedorUsuLogado(codUsu)));
			ResultSet rset = sql.executeQuery();
			Set<String> result = new HashSet<String>();
			while(rset.next()) {
				String entidade = rset.getString(1);
				if(Entidade.PARCEIRO.equals(entidade)) {
					result.add("Parceiro");
				} else if(Entidade.PROJETO.equals(entidade)) {
					result.add("Projeto");
				} else if(Entidade.EMPRESA.equals(entidade)) {
					result.add("Empresa");
				} else if(Entidade.TIPO_OPERACAO.equals(entidade)) {
					result.add("TipoOperacao");
				} else if(Entidade.NATUREZA.equals(entidade)) {
					result.add("Natureza");
				} else if(Entidade.PRODUTO.equals(entidade)) {
					result.add("Produto");
				} else if(Entidade.GRUPO_PRODUTO.equals(entidade)) {
					result.add("GrupoProduto");
				} else if(Entidade.CENTRO_RESULTADO.equals(entidade)) {
					result.add("CentroResultado");
				} else if(Entidade.CONTA_BANCARIA.equals(entidade)) {
					result.add("ContaBancaria");
				} else if(Entidade.LOCAL.equals(entidade)) {
					result.add("LocalFinanceiro");
				} else if(Entidade.TIPO_NEGOCIACAO.equals(entidade)) {
					result.add("TipoNegociacao");
				}
			}
			return result;
		} finally {
			if(jdbc != null) {
				JdbcWrapper.closeSession(jdbc);	
			}
		}
	}
	
	
	/**
	 * Applies only when the parameter is on and the session holds a logged-in user; otherwise the
	 * finder is untouched. The parameter value is unboxed, so it must be a non-null Boolean.
	 */
	public static void regraCertificacaoComissao(FinderWrapper finder, String nomeInstanciaEstrangeira, String nomeAlias, String nomeColunaFK, boolean useInstancia) throws Exception {
		boolean usaCertificaoComissao = (Boolean)MGECoreParameter.getParameter("mgefin.usa.certificacao.comissao");
		if(usaCertificaoComissao) {
			BigDecimal codUsuarioLogado = (BigDecimal)JapeSessionContext.getProperty( "usuario_logado");
			if(codUsuarioLogado != null) {
				FiltroCentral filtroCentral = CentralCertificacaoUtils.buildRegraCentral(codUsuarioLogado, nomeInstanciaEstrangeira, nomeAlias, nomeColunaFK, null, useInstancia);
				mergeToFinder(filtroCentral, finder);
			}
		}
	}	
 }
