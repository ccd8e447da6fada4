/*
 * Loads the product-tokenization setup, keeps its last-run timestamp, and builds SQL fragments for
 * token-based product search. Configuration is read from the ConfiguracaoTokenProduto entity with
 * key zero. When that entity is not found, the code falls back to an XML config stored under
 * CHAVE_TOKEN for user zero. getTokens splits a search term into words; buildWhereToken,
 * buildRelevanciaToken and buildOrderByRelevanciaToken each append text to a caller's NativeSql
 * and must be called in query order, because the ORDER BY uses the alias created by the relevance
 * column. TokenProduto groups the indexed columns (CampoToken) by entity name.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.facades.TokenProdutoScheduledAction;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

import org.jdom.Element;

public class TokenProdutoHelper {
	
	/**
	 * Search modes read from the user's "tipoBuscaToken" setting; a missing setting becomes 0
	 * through getValueOrZero, so the default is a contains match.
	 */
	public static final int BUSCA_CONTENDO         = 0;
	public static final int BUSCA_COMECANDO        = 1;
	public static final int BUSCA_PALAVRA_INTEIRA  = 2;

	/**
	 * Key of the XML configuration that is read, saved and passed to deleteConfig, always with
	 * user code zero.
	 */
	private final static String CHAVE_TOKEN  = "br.com.meldaria.core.cad.produtos.token_produtos";
	/**
	 * Used with matches(), so the whole token must be digits, as in "123", for it to be treated as
	 * a product code.
	 */
	private final static Pattern ONLY_NUMBERS = Pattern.compile("[0-9]+");
	
	/**
	 * Returns null only when the entity is missing and no XML config exists; FinderException is
	 * the signal to switch to the XML source.
	 */
	public static TokenProduto getConfigToken() throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade(); 
		TokenProduto tp = null;
		try {
			DynamicVO configVO    = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoTokenProduto", new Object[] { BigDecimal.ZERO });
			Collection<DynamicVO> fields = configVO.asCollection("CamposTokenProduto");
			String field;
			tp   = new TokenProduto();
			tp.ativo = configVO.asBoolean("ATIVO");
			for(DynamicVO vo : fields) {
				// Rows with an empty CAMPO are skipped, so they never reach the column map.
				if((field = StringUtils.getEmptyAsNull(vo.asString("CAMPO"))) != null) {
					tp.addCampo(vo.asString("TABELA"), vo.asString("ENTIDADE"), field, vo.asInt("RELEVANCIA"));	
				}
			}
			// Runs only after the entity was loaded, passing the XML key to
			// ConfigUtils.deleteConfig.
			ConfigUtils.deleteConfig(dwfFacade, BigDecimal.ZERO, CHAVE_TOKEN);
		} catch (FinderException e) {
			Element config = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, CHAVE_TOKEN);
			if (config != null) {
				tp = buildTokenProduto(config);
			}
		}
		return tp;
	}
	
	/**
	 * Ranks columns by their order under "colunasSelecionadas". The first gets 99999, and each
	 * next value truncates relevancia*(1-percRel). For example: 99999, 49999, 24999, 12499, 6249,
	 * then 4999 once count reaches 5.
	 */
	public static TokenProduto buildTokenProduto(Element config) throws Exception {
		TokenProduto tp = new TokenProduto();
		tp.ativo = Boolean.parseBoolean(config.getChildText("ligado"));
		Element camposElem = XMLUtils.getChild(config, "colunasSelecionadas");
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		String entidade, campo, tabela;	
		int count = 1, relevancia = 99999;
		EntityDAO dao;
		EntityMetaData entityMD;
		double percRel;
		Element campoElem;
		for(Iterator it = camposElem.getChildren().iterator(); it.hasNext();) {
			campoElem = (Element) it.next();
			entidade  = XMLUtils.getAttributeAsString(campoElem, "entityPath");
			campo     = XMLUtils.getAttributeAsString(campoElem, "name");
			// The table name comes from the entity metadata's main object rather than from the
			// XML.
			dao       = dwfEntityFacade.getDAOInstance(entidade);
			entityMD  = dao.getEntity();
			tabela    = entityMD.getEntityObject(entityMD.getMainObject()).getTable();
			tp.addCampo(tabela, entidade, campo, relevancia);

			// each following column gets a smaller relevance; the reduction shrinks as the column count grows
			if(it.hasNext()) {
				if (count < 5) {
					percRel = 0.50;
				} else if (count < 10) {
					percRel = 0.20;
				} else if (count < 20) {
					percRel = 0.14;
				} else if(count < 30) {
					percRel = 0.065;
				} else {
					percRel = 0.030;
				}
				// The int cast truncates, so 49999.5 becomes 49999.
				relevancia = (int) (relevancia - (relevancia * percRel));
			}
			count++;
		}
		return tp;
	}
	
	/**
	 * On the entity path, DHULTEXEC is overwritten even with null. On the XML path, nothing is
	 * saved unless a config exists and the timestamp is non-null.
	 */
	public static void salvarUltimaExecucao(Timestamp dtUltExec) throws Exception {
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade(); 
			PersistentLocalEntity entity  = dwfFacade.findEntityByPrimaryKey("ConfiguracaoTokenProduto", new Object[] { BigDecimal.ZERO });
			DynamicVO configVO = (DynamicVO)entity.getValueObject();
			configVO.setProperty("DHULTEXEC", dtUltExec);
			entity.setValueObject((EntityVO)configVO);
		} catch (FinderException e) {
			Element config = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, CHAVE_TOKEN);
			if (config != null && dtUltExec != null) {
				// Written as day-month-year with time, which is the form getUltimaExecucao reads
				// back from "dtUltExec".
				XMLUtils.addContentElement(config, "dtUltExec", TimeUtils.formataDDMMYYYYHHMMSS(dtUltExec));
				ConfigUtils.salvarConfig(BigDecimalUtil.ZERO_VALUE, CHAVE_TOKEN, config);
			}
		}
	}
	
	/**
	 * Mirrors salvarUltimaExecucao: entity first, XML on FinderException, and null when neither
	 * source holds a value.
	 */
	public static Timestamp getUltimaExecucao() throws Exception {
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity entity  = dwfFacade.findEntityByPrimaryKey("ConfiguracaoTokenProduto", new Object[] { BigDecimal.ZERO });
			DynamicVO configVO = (DynamicVO)entity.getValueObject();
			return configVO.asTimestamp("DHULTEXEC");
		} catch (FinderException e) {
			Element config = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, CHAVE_TOKEN);
			if (config != null) {
				return XMLUtils.getContentChildAsTimeStamp(config, "dtUltExec");
			}
		}
		return null;
	}
	
	/**
	 * Returns true when the count of TGFATUTOK rows, as a percentage of TGFPRO rows, is 30 or
	 * less. It also returns true when TGFPRO is empty (the CASE yields 0) or when no row comes
	 * back.
	 */
	public static boolean isUsaTokenizacao() throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql incAtualTok = null;
		boolean usaTokenizacao = true;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			incAtualTok = new NativeSql(jdbc);
			incAtualTok.appendSql(" SELECT ");
			incAtualTok.appendSql(" (CASE ");
			incAtualTok.appendSql(" WHEN (SELECT COUNT(*) FROM TGFPRO) > 0 THEN (SELECT COUNT(*) FROM TGFATUTOK) / (SELECT COUNT(*) FROM TGFPRO) * 100 ");
			incAtualTok.appendSql(" ELSE 0 ");
			incAtualTok.appendSql(" END) AS PERCPRODTOKEN ");
			incAtualTok.appendSql(" FROM DUAL ");
			ResultSet rs = incAtualTok.executeQuery();
			if (rs.next()) {
				// getInt drops any fraction of the percentage before the comparison.
				usaTokenizacao = rs.getInt("PERCPRODTOKEN") <= 30;
			}
	    } finally {
	        NativeSql.releaseResources(incAtualTok);
	        JdbcWrapper.closeSession(jdbc);
	    }
		return usaTokenizacao;
	}

	/**
	 * Clears the last-execution value on TokenProdutoScheduledAction only when a configuration
	 * exists and is active.
	 */
	public static void agendarTokenizacao() throws Exception {
		TokenProduto tp = getConfigToken();
		if(tp != null && tp.isAtivo()) {
			TokenProdutoScheduledAction.setUltimaExecucao(null);
		}
	}

	/**
	 * Upper-cases the term, replaces accented characters, removes listed short words, and splits
	 * on whitespace. For example, "cabo de rede" becomes "CABO REDE" and then [CABO, REDE]. An
	 * empty or null term gives the immutable Collections.EMPTY_LIST.
	 */
	public static List<String> getTokens(String termo) throws Exception {
		String token = StringUtils.getEmptyAsNull(termo);
		if(token != null) {
			Collection<String> preposicoes = Arrays.asList(new String[] { "DA", "DE", "DO", "NA", "NO", "EM", "A", "O", "E", "AS", "POR", "OS", "COM", "UMA", "ATE", "TRAS" });
			StringBuilder regex = new StringBuilder();
			for (Iterator<String> it = preposicoes.iterator(); it.hasNext();) {
				// Each alternative needs whitespace on both sides. A word at the start or end of
				// the term stays, and in "X DE A Y" the match on " DE " consumes the space before
				// A, so A stays.
				regex.append("(\\s").append(it.next()).append("\\s)");
				if (it.hasNext()) {
					regex.append("|");
				}
			}
			
			token = token.toUpperCase();
			token = StringUtils.replaceAccentuatedChars(token);
			token = token.replaceAll(regex.toString(), " ");
			List<String> tokens = new ArrayList<String>();
			
			// Runs of spaces produce empty pieces, and getEmptyAsNull drops them. Tokens longer
			// than 50 characters are discarded.
			for(String tk : token.split("\\s")) {
				tk = StringUtils.getEmptyAsNull(tk);
				if(tk != null && tk.length() <= 50) {
					tokens.add(tk);
				}
			}
			
			return tokens;
		}
		
		return Collections.EMPTY_LIST;
	}

	/**
	 * Appends "AND TGFPRO.CODPROD IN (...)", so the caller's query must already have a WHERE
	 * clause and reference TGFPRO. Each token gets an EXISTS joined with AND, so a product matches
	 * only if every token matches one of its TSITOK contents.
	 */
	public static void buildWhereToken(NativeSql natsql, String termoBusca, TokenProduto tokenProduto, BigDecimal codUsuLogado, String resourceID) throws Exception {
		if(StringUtils.getEmptyAsNull(termoBusca) != null && tokenProduto != null && natsql != null) {
			Collection<String> tokens = TokenProdutoHelper.getTokens(termoBusca);
			if(!tokens.isEmpty()) {
				int tipoBusca = TokenProdutoHelper.BUSCA_CONTENDO;
				boolean buscaPorCodProd = false;
				
				Element config = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID);
				if (config != null) {
					tipoBusca = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(config, "tipoBuscaToken")).intValue();
					buscaPorCodProd = "true".equals(XMLUtils.getContentChildAsString(config, "buscaCodProdToken"));
				}
				
				StringBuilder whereToken = new StringBuilder();
				whereToken.append(" AND TGFPRO.CODPROD IN( ");
				// With exactly one all-digit token and buscaCodProdToken set to "true", products
				// whose code equals the number are added by UNION. For "123", the product with
				// code 123 is included even without a token match.
				if(tokens.size() == 1 && buscaPorCodProd) {
					String token = (String) tokens.iterator().next();
					if(StringUtils.getEmptyAsNull(token) != null) {
						if(TokenProdutoHelper.ONLY_NUMBERS.matcher(token).matches()) {
							whereToken.append(" SELECT P.CODPROD FROM TGFPRO P WHERE P.CODPROD = ").append(BigDecimalUtil.valueOf(token));
							whereToken.append(" UNION ");
						}
					}
				}
				
				whereToken.append(" SELECT P2.CODPROD FROM TGFPRO P2 WHERE ");
				String token;
				for (Iterator<String> it = tokens.iterator(); it.hasNext();) {
					// Doubling single quotes keeps the token inside the SQL literal; D'AGUA
					// becomes D''AGUA.
					token = it.next().replace("'", "''");
					whereToken.append(" EXISTS ( ");
					whereToken.append(" SELECT 1 FROM TSITOKP P INNER JOIN TSITOK K ON(P.CODTOK = K.CODTOK) WHERE P.CODPROD = P2.CODPROD AND K.CONTEUDO ");
					if(tipoBusca == TokenProdutoHelper.BUSCA_CONTENDO) {
						whereToken.append(" LIKE '%").append(token).append("%'");
					} else if (tipoBusca == TokenProdutoHelper.BUSCA_COMECANDO) {
						whereToken.append(" LIKE '").append(token).append("%'");
					} else if (tipoBusca == TokenProdutoHelper.BUSCA_PALAVRA_INTEIRA) {
						whereToken.append(" = '").append(token).append("'");
					}
					whereToken.append(") ");
					if (it.hasNext()) {
						whereToken.append(" AND ");
					}
				}
				whereToken.append(" ) ");
				natsql.appendSql(whereToken.toString());
			}
		}
	}

	/**
	 * Appends a column beginning with a comma, so it must follow the caller's other select
	 * columns; it is aliased RELEVANCIATOTTOK. The first sum adds RELEVANCIA of the product's
	 * token rows matching any token in the configured mode, with the EXISTS clauses joined by OR.
	 * The second sum adds again the rows whose content equals a token exactly.
	 */
	public static void buildRelevanciaToken(NativeSql natsql, String termoBusca, TokenProduto tokenProduto, BigDecimal codUsuLogado, String resourceID) throws Exception {
		if(StringUtils.getEmptyAsNull(termoBusca) != null && tokenProduto != null && natsql != null) {
			Collection<String> tokens = TokenProdutoHelper.getTokens(termoBusca);
			if(!tokens.isEmpty()) {
				int tipoBusca = TokenProdutoHelper.BUSCA_CONTENDO;
				boolean buscaPorCodProd = false; 
				
				Element config = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID);
				if (config != null) {
					tipoBusca = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(config, "tipoBuscaToken")).intValue();
					buscaPorCodProd = "true".equals(XMLUtils.getContentChildAsString(config, "buscaCodProdToken"));
				}
				
				StringBuilder relevanciaPorConfig = new StringBuilder();
				relevanciaPorConfig.append(" nullValue((SELECT ");
				relevanciaPorConfig.append("    SUM(TP1.RELEVANCIA)");
				relevanciaPorConfig.append(" FROM TSITOKP TP1");
				relevanciaPorConfig.append(" WHERE");
				relevanciaPorConfig.append("    TP1.CODPROD = TGFPRO.CODPROD");
				relevanciaPorConfig.append("    AND(");
				String token;
				for (Iterator<String> it = tokens.iterator(); it.hasNext();) {
					token = it.next().replace("'", "''");
					relevanciaPorConfig.append(" EXISTS ( ");
					relevanciaPorConfig.append(" SELECT 1 FROM TSITOKP TP2 INNER JOIN TSITOK K ON(TP2.CODTOK = K.CODTOK) WHERE TP2.CODPROD = TP1.CODPROD AND TP2.CODTOK = TP1.CODTOK AND K.CONTEUDO ");
					if(tipoBusca == TokenProdutoHelper.BUSCA_CONTENDO) {
						relevanciaPorConfig.append(" LIKE '%").append(token).append("%'");
					} else if(tipoBusca == TokenProdutoHelper.BUSCA_COMECANDO) {
						relevanciaPorConfig.append(" LIKE '").append(token).append("%'");
					} else if(tipoBusca == TokenProdutoHelper.BUSCA_PALAVRA_INTEIRA) {
						relevanciaPorConfig.append(" = '").append(token).append("'");
					}
					relevanciaPorConfig.append(") ");
					if (it.hasNext()) {
						relevanciaPorConfig.append(" OR ");
					}
				}
				// nullValue turns the empty SUM of a product with no matching rows into 0, so the
				// addition stays numeric.
				relevanciaPorConfig.append(")),0)");
				
				StringBuilder relevanciaPorPalavraInteira = new StringBuilder();
				relevanciaPorPalavraInteira.append(" nullValue((SELECT ");
				relevanciaPorPalavraInteira.append("    SUM(TP1.RELEVANCIA)");
				relevanciaPorPalavraInteira.append(" FROM TSITOKP TP1");
				relevanciaPorPalavraInteira.append(" WHERE");
				relevanciaPorPalavraInteira.append("    TP1.CODPROD = TGFPRO.CODPROD");
				relevanciaPorPalavraInteira.append("    AND(");
				for (Iterator<String> it = tokens.iterator(); it.hasNext();) {
					token = it.next().replace("'", "''");
					relevanciaPorPalavraInteira.append(" EXISTS ( ");
					relevanciaPorPalavraInteira.append(" SELECT 1 FROM TSITOKP TP2 INNER JOIN TSITOK K ON(TP2.CODTOK = K.CODTOK) WHERE TP2.CODPROD = TP1.CODPROD AND TP2.CODTOK = TP1.CODTOK AND K.CONTEUDO ");
					relevanciaPorPalavraInteira.append(" = '").append(token).append("'");
					relevanciaPorPalavraInteira.append(") ");
					if (it.hasNext()) {
						relevanciaPorPalavraInteira.append(" OR ");
					}
				}
				// With a row CABO at 99999, searching "CAB" in contains mode scores 99999 + 0.
				// Searching "CABO" scores 99999 + 99999.
				relevanciaPorPalavraInteira.append(")),0)");
				
				StringBuilder relevanciaPorCodProd = new StringBuilder();
				if(tokens.size() == 1 && buscaPorCodProd) {
					token = (String) tokens.iterator().next();
					if(StringUtils.getEmptyAsNull(token) != null) {
						if(TokenProdutoHelper.ONLY_NUMBERS.matcher(token).matches()) {
							// Adds the constant 999999999 only for the product whose code equals
							// the single numeric token; other products get 0 from nullValue.
							relevanciaPorCodProd.append(" nullValue((SELECT 999999999 FROM TGFPRO P WHERE P.CODPROD = TGFPRO.CODPROD AND P.CODPROD = ").append(BigDecimalUtil.valueOf(token));
							relevanciaPorCodProd.append(" ),0) ");
						}
					}
				}
				
				StringBuilder relevanciaTotal = new StringBuilder();
				relevanciaTotal.append(" ,(");
				relevanciaTotal.append(relevanciaPorConfig.toString()).append(" + ").append(relevanciaPorPalavraInteira.toString());
				if(relevanciaPorCodProd.length() > 0) {
					relevanciaTotal.append(" + ").append(relevanciaPorCodProd.toString());
				}
				relevanciaTotal.append(" ) AS RELEVANCIATOTTOK ");
				natsql.appendSql(relevanciaTotal.toString());
			}
		}
	}

	/**
	 * Relies on the RELEVANCIATOTTOK alias, so buildRelevanciaToken must have added that column to
	 * the same query.
	 */
	public static void buildOrderByRelevanciaToken(NativeSql natsql) throws Exception {
		if(natsql != null) {
			natsql.appendSql(" ORDER BY RELEVANCIATOTTOK DESC ");
		}
	}

	/**
	 * Holds the active flag and the indexed columns keyed by entity name. addCampo creates a list
	 * on the first column of an entity and appends after that, so repeated names are kept as
	 * separate entries.
	 */
	public static class TokenProduto {
		private boolean ativo;
		private Map<String, Collection<CampoToken>> campos;
		
		public TokenProduto() {
			this.campos = new HashMap<String, Collection<CampoToken>>();
		}
		
		public boolean isAtivo() {
			return this.ativo;
		}
		
		public void addCampo(String tabela, String entidade, String nome, int relevancia) {
			CampoToken campo = new CampoToken(tabela, nome, relevancia);
			Collection<CampoToken> c = this.campos.get(entidade);
			if(c == null) {
				c = new ArrayList<CampoToken>();
				this.campos.put(entidade, c);
			}
			c.add(campo);
		}
		
		public Map<String, Collection<CampoToken>> getCampos() {
			return this.campos;
		}

		/**
		 * Returns the relevance of the first column with this name under the entity, and 0 when
		 * the entity or the column is absent.
		 */
		public int getRelevancia(String entidade, String campo) {
			Collection<CampoToken> camposPorEntidade = this.campos.get(entidade);
			if(camposPorEntidade != null) {
				for(CampoToken c : camposPorEntidade) {
					if(campo.equals(c.getNome())) {
						return c.getRelevancia();
					}
				}
			}
			return 0;
		}

	}
	
	/**
	 * One indexed column with its table and relevance, created through TokenProduto.addCampo. The
	 * constructor is package-private and there are no setters, so values are fixed after creation.
	 */
	public static class CampoToken {
		private String nome, tabela;
		private int relevancia;
		
		CampoToken(String tabela, String nome, int relevancia) {
			this.tabela = tabela;
			this.nome = nome;
			this.relevancia = relevancia;
		}
		
		public String getNome() {
			return this.nome;
		}
		
		public String getTabela() {
			return this.tabela;
		}
		
		public int getRelevancia() {
			return this.relevancia;
		}
		
	}

}
