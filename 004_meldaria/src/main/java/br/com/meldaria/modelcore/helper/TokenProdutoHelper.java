/*
 * Builds the SQL fragments for indexed product search and loads the configuration that says which
 * product columns feed the index and with what relevance. Configuration is read from the entity
 * row with key zero, then from XML config stored under a key, then from a bundled XML resource.
 * Search text is split into upper-case, accent-free terms by getTokens; buildWhereToken then
 * filters products, buildRelevanciaToken adds a RELEVANCIATOTTOK select column, and
 * buildOrderByRelevanciaToken orders by it. All three read the same per-user XML config
 * (tipoBuscaToken, buscaCodProdToken, ordenacaoToken, considTermoDigToken), and ordering types 0
 * and 2 refer to RELEVANCIATOTTOK, so the relevance column must already be in the query's select
 * list. The VR variants repeat this against the TSITOKPVR/TSITOKVR tables and never bind named
 * parameters.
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
import br.com.meldaria.modelcore.facades.TokenProdutoVRScheduledAction;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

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
	 * Values of the tipoBuscaToken config entry, which sets how each term is compared with
	 * K.CONTEUDO: 0 uses LIKE '%term%', 1 uses LIKE 'term%', 2 uses plain equality.
	 */
	public static final int BUSCA_CONTENDO = 0;

	public static final int BUSCA_COMECANDO = 1;

	public static final int BUSCA_PALAVRA_INTEIRA = 2;

	/**
	 * These match the considTermoDigToken config entry, which the builders compare with the
	 * literal 1: 1 joins the per-term EXISTS clauses with OR, and any other value joins them with
	 * AND.
	 */
	public static final int TODOS_OS_TERMOS = 0;

	public static final int QUALQUER_TERMO = 1;

	/**
	 * Values of the mgecom.tipo.consulta.indexada.termos parameter; 1 selects the table-function
	 * filter, but only when the connection is Oracle.
	 */
	private static final int CONSULTA_NORMAL = 0;

	private static final int CONSULTA_POR_FUNCAO = 1;

	/**
	 * Values of the ordenacaoToken config entry, read by ordenaByRelevancia and by the relevance
	 * builders, which return early for ORDENACAO_DESCRICAO.
	 */
	private static final int ORDENACAO_RELEVANCIA = 0;

	private static final int ORDENACAO_DESCRICAO = 1;

	private static final int ORDENACAO_AMBAS = 2;

	private static final int ORDENACAO_PERSONALIZADA = 3;

	/**
	 * Key under which the XML form of the token configuration is stored for code zero;
	 * getConfigToken, salvarUltimaExecucao and getUltimaExecucao use it as the fallback store.
	 */
	private static final String CHAVE_TOKEN = "br.com.meldaria.core.cad.produtos.token_produtos";

	private static final String CHAVE_TOKEN_VR = "br.com.meldaria.mgecom.ConfigLayoutVendaRapida.token_produtos";
	
	/**
	 * Used with matches(), so the whole token must be digits; "0042" qualifies, "42A" does not.
	 */
	private static final Pattern ONLY_NUMBERS = Pattern.compile("[0-9]+");	


	/**
	 * Returns null only when the entity row, the stored XML and the bundled resource are all
	 * missing. Columns with a blank CAMPO are skipped, so a row without a column name adds
	 * nothing.
	 */
	public static TokenProduto getConfigToken() throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		TokenProduto tp = null;
		try {
			DynamicVO configVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoTokenProduto", new Object[] { BigDecimal.ZERO });
			Collection<DynamicVO> fields = configVO.asCollection("CamposTokenProduto");
			tp = new TokenProduto();
			tp.ativo = configVO.asBoolean("ATIVO");
			for (DynamicVO vo : fields) {
				String field = StringUtils.getEmptyAsNull(vo.asString("CAMPO"));
				if (field != null) {
					tp.addCampo(vo.asString("TABELA"), vo.asString("ENTIDADE"), field, vo.asInt("RELEVANCIA"));
				}
			}
			// Once the entity row has been read, the older XML config under CHAVE_TOKEN is
			// deleted, so later reads go only through the entity.
			ConfigUtils.deleteConfig(dwfFacade, BigDecimal.ZERO, CHAVE_TOKEN);
		} catch (FinderException e) {
			// FinderException means the entity row with key zero does not exist, so the stored XML
			// config is tried before the bundled resource.
			Element config = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, CHAVE_TOKEN);
			if (config != null) {
				tp = buildTokenProduto(config);
			} else {
				String source = StringUtils.loadStringFromResource(TokenProdutoHelper.class, "TokenProdutoHelper_configCVR.xml");
				if (source != null) {
					Element elem = XMLUtils.stringToElement(source);
					tp = buildTokenProduto(elem);
				}
			}
		}
		return tp;
	}

	/**
	 * Same as getConfigToken but reads the VR entity. On FinderException it goes straight to the
	 * bundled resource and never consults or deletes stored XML config.
	 */
	public static TokenProduto getConfigTokenVR() throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		TokenProduto tp = null;
		try {
			DynamicVO configVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ConfiguracaoTokenProdutoVR", new Object[] { BigDecimal.ZERO });
			Collection<DynamicVO> fields = configVO.asCollection("CamposTokenProdutoVR");
			tp = new TokenProduto();
			tp.ativo = configVO.asBoolean("ATIVO");
			for (DynamicVO vo : fields) {
				String field = StringUtils.getEmptyAsNull(vo.asString("CAMPO"));
				if (field != null) {
					tp.addCampo(vo.asString("TABELA"), vo.asString("ENTIDADE"), field, vo.asInt("RELEVANCIA"));
				}
			}
		} catch (FinderException e) {
			String source = StringUtils.loadStringFromResource(TokenProdutoHelper.class, "TokenProdutoHelper_configCVR.xml");
			if (source != null) {
				Element elem = XMLUtils.stringToElement(source);
				tp = buildTokenProduto(elem);
			}
		}

		return tp;
	}

	/**
	 * Each child of colunasSelecionadas gives an entity path and a column name. The table comes
	 * from the entity's main object metadata, and relevance falls with the column's position. A
	 * missing colunasSelecionadas child or an unknown entity path fails inside the DAO and
	 * metadata calls and propagates.
	 */
	public static TokenProduto buildTokenProduto(Element config) throws Exception {
		TokenProduto tp = new TokenProduto();
		tp.ativo = Boolean.parseBoolean(config.getChildText("ligado"));
		Element camposElem = XMLUtils.getChild(config, "colunasSelecionadas");

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Starting relevance for the first column; each later column gets a smaller value computed
		// from the previous one.
		int relevancia = 99999;
		int count = 1;
		for (Iterator it = camposElem.getChildren().iterator(); it.hasNext();) {
			Element campoElem = (Element) it.next();
			String entidade = XMLUtils.getAttributeAsString(campoElem, "entityPath");
			String campo = XMLUtils.getAttributeAsString(campoElem, "name");

			EntityDAO dao = dwfEntityFacade.getDAOInstance(entidade);
			EntityMetaData entityMD = dao.getEntity();
			String tabela = entityMD.getEntityObject(entityMD.getMainObject()).getTable();

			tp.addCampo(tabela, entidade, campo, relevancia);

			// A relevância decresce conforme a posição da coluna na configuração
			if (it.hasNext()) {
				// Trace: columns 1 to 5 get 99999, 49999, 24999, 12499 and 6249 (each step halves
				// and truncates, e.g. 99999 - 49999.5 = 49999.5, truncated to 49999); from count 5
				// the cut is 20%, so column 6 gets (int)(6249 - 1249.8) = 4999.
				double percRel;
				if (count < 5) {
					percRel = 0.5d;
				} else if (count < 10) {
					percRel = 0.2d;
				} else if (count < 20) {
					percRel = 0.14d;
				} else if (count < 30) {
					percRel = 0.065d;
				} else {
					percRel = 0.03d;
				}
				// The cast truncates toward zero. Relevance therefore never rises, and after
				// enough steps it can reach zero for long column lists.
				relevancia = (int) (relevancia - (relevancia * percRel));
			}

			count++;
		}

		return tp;
	}

	/**
	 * With the entity row present the timestamp is stored as given, null included. In the XML
	 * fallback nothing is saved when there is no stored config or when the timestamp is null.
	 */
	public static void salvarUltimaExecucao(Timestamp dtUltExec) throws Exception {
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("ConfiguracaoTokenProduto", new Object[] { BigDecimal.ZERO });
			DynamicVO configVO = (DynamicVO) entity.getValueObject();
			configVO.setProperty("DHULTEXEC", dtUltExec);
			entity.setValueObject((EntityVO) configVO);
		} catch (FinderException e) {
			Element config = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, CHAVE_TOKEN);
			if (config != null && dtUltExec != null) {
				// The date goes in as formatted text under dtUltExec, which getUltimaExecucao
				// reads back with getContentChildAsTimeStamp.
				XMLUtils.addContentElement(config, "dtUltExec", TimeUtils.formataDDMMYYYYHHMMSS(dtUltExec));
				ConfigUtils.salvarConfig(BigDecimalUtil.ZERO_VALUE, CHAVE_TOKEN, config);
			}
		}
	}

	/**
	 * Writes DHULTEXEC on the VR config row. When that row does not exist, the call has no effect.
	 */
	public static void salvarUltimaExecucaoVR(Timestamp dtUltExec) throws Exception {
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("ConfiguracaoTokenProdutoVR", new Object[] { BigDecimal.ZERO });
			DynamicVO configVO = (DynamicVO) entity.getValueObject();
			configVO.setProperty("DHULTEXEC", dtUltExec);
			entity.setValueObject((EntityVO) configVO);
		} catch (FinderException e) {

		}
	}

	/**
	 * Reads the time stored by salvarUltimaExecucao from the same two places in the same order.
	 * Returns null when neither the entity row nor the XML config exists, or when the stored value
	 * is null.
	 */
	public static Timestamp getUltimaExecucao() throws Exception {
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("ConfiguracaoTokenProduto", new Object[] { BigDecimal.ZERO });
			DynamicVO configVO = (DynamicVO) entity.getValueObject();
			return configVO.asTimestamp("DHULTEXEC");
		} catch (FinderException e) {
			Element config = ConfigUtils.getConfigAsXML(BigDecimal.ZERO, CHAVE_TOKEN);
			if (config != null) {
				return XMLUtils.getContentChildAsTimeStamp(config, "dtUltExec");
			} else {
				return null;
			}
		}
	}

	/**
	 * Defaults to true, so tokenization stays on if the query returns no row. The session is
	 * always closed in the finally block, even when the query fails.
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
			// Percentage of TGFATUTOK rows relative to TGFPRO rows, with the CASE avoiding
			// division by zero when there are no products. Example: 400 pending rows over 1000
			// products gives 40, which turns tokenization off.
			incAtualTok.appendSql(" WHEN (SELECT COUNT(*) FROM TGFPRO) > 0 THEN (SELECT COUNT(*) FROM TGFATUTOK) / (SELECT COUNT(*) FROM TGFPRO) * 100 ");
			incAtualTok.appendSql(" ELSE 0 ");
			incAtualTok.appendSql(" END) AS PERCPRODTOKEN ");
			incAtualTok.appendSql(" FROM DUAL ");
			ResultSet rs = incAtualTok.executeQuery();
			if (rs.next()) {
				// getInt truncates any fractional percentage, so 30.9 counts as 30 and still
				// allows tokenization.
				int percProdToken = rs.getInt("PERCPRODTOKEN");
				// Não usar tokenização se > 30%
				usaTokenizacao = percProdToken <= 30;
			}
		} finally {
			NativeSql.releaseResources(incAtualTok);
			JdbcWrapper.closeSession(jdbc);
		}
		return usaTokenizacao;
	}
	
	/**
	 * True whenever the custom index ordering parameter holds any text. buildTermosDigitados
	 * depends on this, and ordering type 3 places the same text after ORDER BY.
	 */
	public static boolean isUsaEXPORDINDEX() throws Exception {
		return !MGECoreParameter.getParameterAsString("configurar.avancada.index.personalizado").isEmpty();		
	}

	/**
	 * Clears the recorded last run of the scheduled action, but only when a configuration exists
	 * and is active.
	 */
	public static void agendarTokenizacao() throws Exception {
		TokenProduto tp = getConfigToken();
		if ((tp != null) && (tp.isAtivo())) {
			TokenProdutoScheduledAction.setUltimaExecucao(null);
		}
	}

	/**
	 * VR counterpart of agendarTokenizacao, checked against the VR configuration.
	 */
	public static void agendarTokenizacaoVR() throws Exception {
		TokenProduto tp = getConfigTokenVR();
		if ((tp != null) && (tp.isAtivo())) {
			TokenProdutoVRScheduledAction.setUltimaExecucao(null);
		}
	}

	/**
	 * Returns Collections.EMPTY_LIST, which is immutable, for null or blank input. Otherwise it
	 * returns a new list of terms, each at most 50 characters, in the order they were typed.
	 */
	public static List<String> getTokens(String termo) throws Exception {
		String token = StringUtils.getEmptyAsNull(termo);
		if (token != null) {
			// Retira de todos os termos jah digitados, os termos (palavras) reservadas que
			// estao configuradas
			ArrayList<String> preposicoes = new ArrayList<String>(Arrays.asList(MGECoreParameter.getParameterAsString("br.com.meldaria.prep.descons.consulta")
					.split(",")));
			// cria um bloco regex
			StringBuilder regex = new StringBuilder();

			// Each configured word becomes a whole-word alternative, and the trailing '|' is then
			// removed. Words are inserted as regex text without case change, so they only match
			// when written in upper case without accents, the form the term has by then.
			if (preposicoes.size() > 0) {
				for (String preposicao : preposicoes) {
					regex.append("(\\b").append(preposicao).append("\\b)|");
				}
				regex.deleteCharAt(regex.length() - 1);
			}
			// Upper-casing and accent removal come before the stop-word removal, so the stored
			// index content and the typed term are compared in the same normalised form.
			token = token.toUpperCase();
			token = StringUtils.replaceAccentuatedChars(token);
			// Example: "Caixa de Papel" with the parameter "DE,DA" becomes "CAIXA DE PAPEL", then
			// the regex (\bDE\b)|(\bDA\b) replaces DE with a space, and the split yields [CAIXA,
			// PAPEL].
			token = token.replaceAll(regex.toString(), " ");
			List<String> tokens = new ArrayList<String>();
			for (String tk : token.split("\\s")) { // "\\s" eh: espaco, '\t', '\n'
				tk = StringUtils.getEmptyAsNull(tk);
				// Splitting on single whitespace characters leaves empty pieces where spaces
				// repeat, which getEmptyAsNull turns into null and this check drops; pieces longer
				// than 50 characters are dropped too.
				if ((tk != null) && (tk.length() <= 50)) {
					tokens.add(tk);
				}
			}
			return tokens;
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * Variant without search by product code. The per-user config can still turn that search on,
	 * since it overrides the flag.
	 */
	public static void buildWhereToken(NativeSql natsql, String termoBusca, TokenProduto tokenProduto, BigDecimal codUsuLogado, String resourceID) throws Exception {
		buildWhereToken(natsql, termoBusca, tokenProduto, codUsuLogado, resourceID, false);
	}

	/**
	 * Appends " AND TGFPRO.CODPROD IN(...)" to natsql and nothing else. It does nothing when the
	 * term, the configuration or natsql is missing, or when every word was a stop word. When a
	 * per-user XML config exists, its buscaCodProdToken value replaces the buscaPorCodProd
	 * argument.
	 */
	public static void buildWhereToken(NativeSql natsql, String termoBusca, TokenProduto tokenProduto, BigDecimal codUsuLogado, String resourceID, boolean buscaPorCodProd)
			throws Exception {
		if ((StringUtils.getEmptyAsNull(termoBusca) != null) && (tokenProduto != null) && (natsql != null)) {
			Collection<String> tokens = getTokens(termoBusca);
			if (!tokens.isEmpty()) {
				int tipoConsulta = MGECoreParameter.getParameterAsInt("mgecom.tipo.consulta.indexada.termos");

				int tipoBusca = TokenProdutoHelper.BUSCA_CONTENDO;
				int considTermoDig = 0;
				// The per-user config for this resource overrides the defaults; values missing
				// from it become zero through getValueOrZero, that is, "contains" and "all terms".
				Element config = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID);
				if (config != null) {
					tipoBusca = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(config, "tipoBuscaToken")).intValue();
					buscaPorCodProd = "true".equals(XMLUtils.getContentChildAsString(config, "buscaCodProdToken"));
					considTermoDig = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(config, "considTermoDigToken")).intValue();
				}

				// Function path: all terms go to the SNK_GET_PRODTOK table function as one
				// comma-separated quoted string, with two S/N flags for code lookup and any-term
				// matching.
				if ((tipoConsulta == CONSULTA_POR_FUNCAO) && (natsql.getConn() != null) && (natsql.getConn().isOracle())) {

					StringBuilder termos = new StringBuilder();

					for (Iterator<String> it = tokens.iterator(); it.hasNext();) {
						String token = it.next();

						termos.append(escapaAspas(token));

						if (it.hasNext()) {
							termos.append(",");
						}
					}

					// "S" only when a single all-digit term is typed and search by code is
					// enabled; for example "123" sets it, while "123 CAIXA" does not.
					String buscaPK = "N";

					if ((tokens.size() == 1) && (buscaPorCodProd)) {
						String token = tokens.iterator().next();
						if ((StringUtils.getEmptyAsNull(token) != null) && (TokenProdutoHelper.ONLY_NUMBERS.matcher(token).matches())) {
							buscaPK = "S";
						}
					}
					String qualquerTermo = (considTermoDig == 1 ? "S" : "N");

					StringBuilder whereToken = new StringBuilder();
					whereToken.append(String.format(" AND TGFPRO.CODPROD IN(SELECT CODPROD FROM TABLE(${user.name}.SNK_GET_PRODTOK('%s', '%s', '%s')))", termos.toString(),
							buscaPK, qualquerTermo));

					natsql.appendSql(whereToken.toString());
				} else {
					StringBuilder whereToken = new StringBuilder();
					whereToken.append(" AND TGFPRO.CODPROD IN( ");
					// A single numeric term also matches the product whose code equals it, through
					// a UNION with the token search; for example "123" finds product 123 even if
					// no token contains "123".
					if ((tokens.size() == 1) && (buscaPorCodProd)) {
						String token = tokens.iterator().next();
						if ((StringUtils.getEmptyAsNull(token) != null) && (TokenProdutoHelper.ONLY_NUMBERS.matcher(token).matches())) {
							whereToken.append(" SELECT P.CODPROD FROM TGFPRO P WHERE P.CODPROD = ").append(BigDecimalUtil.valueOf(token));
							whereToken.append(" UNION ");
						}
					}
					whereToken.append(" SELECT P2.CODPROD FROM TGFPRO P2 WHERE ");
					// When this parameter is on, each term is bound as a named parameter B1, B2,
					// ... in term order instead of being inlined as a quoted literal.
					boolean utilizarParametros = MGECoreParameter.getParameterAsBoolean("mge.consulta.produto.token.par");
					int countParametro = 0;
					for (Iterator<String> it = tokens.iterator(); it.hasNext();) {
						String token = it.next();
						whereToken.append(" EXISTS ( ");
						// One EXISTS per term checks that the product has an index token whose
						// content matches that term.
						whereToken.append(" SELECT 1 FROM TSITOKP P INNER JOIN TSITOK K ON(P.CODTOK = K.CODTOK) WHERE P.CODPROD = P2.CODPROD AND K.CONTEUDO ");
						if (utilizarParametros) {
							countParametro++;
							if (tipoBusca == TokenProdutoHelper.BUSCA_CONTENDO) {
								// The LIKE patterns are built in SQL with CONCATSTR around the
								// bound value, since the wildcards cannot be part of the parameter
								// name.
								whereToken.append(" LIKE CONCATSTR(CONCATSTR(").append("'%'").append(",").append(":B" + countParametro).append("),'%')");
							} else if (tipoBusca == TokenProdutoHelper.BUSCA_COMECANDO) {
								whereToken.append(" LIKE ").append("CONCATSTR(:B" + countParametro).append(",'%')");
							} else if (tipoBusca == TokenProdutoHelper.BUSCA_PALAVRA_INTEIRA) {
								whereToken.append(" = ").append(":B" + countParametro);
							}
							// buildRelevanciaToken binds the same names to the same terms in the
							// same order, so the two builders can share one NativeSql.
							natsql.setNamedParameter("B" + countParametro, token);
						} else {
							if (tipoBusca == TokenProdutoHelper.BUSCA_CONTENDO) {
								whereToken.append(" LIKE '%").append(escapaAspas(token)).append("%'");
							} else if (tipoBusca == TokenProdutoHelper.BUSCA_COMECANDO) {
								whereToken.append(" LIKE '").append(escapaAspas(token)).append("%'");
							} else if (tipoBusca == TokenProdutoHelper.BUSCA_PALAVRA_INTEIRA) {
								whereToken.append(" = '").append(escapaAspas(token)).append("'");
							}
						}
						whereToken.append(") ");

						// Example with [CAIXA, PAPEL] and considTermoDig 0: EXISTS(... LIKE
						// '%CAIXA%') AND EXISTS(... LIKE '%PAPEL%'), so both terms must be found;
						// with 1 the join is OR.
						if (it.hasNext()) {
							if (considTermoDig == 1) {
								whereToken.append(" OR ");
							} else {
								whereToken.append(" AND ");
							}
						}
					}
					whereToken.append(" ) ");
					natsql.appendSql(whereToken.toString());
				}
			}
		}
	}

	/**
	 * Same result as buildWhereToken, but against the VR index tables, always with inlined quoted
	 * literals, and with no overload that defaults the code-search flag.
	 */
	public static void buildWhereTokenVR(NativeSql natsql, String termoBusca, TokenProduto tokenProduto, BigDecimal codUsuLogado, String resourceID, boolean buscaPorCodProd)
			throws Exception {
		if ((StringUtils.getEmptyAsNull(termoBusca) != null) && (tokenProduto != null) && (natsql != null)) {
			Collection<String> tokens = getTokens(termoBusca);
			if (!tokens.isEmpty()) {
				int tipoConsulta = MGECoreParameter.getParameterAsInt("mgecom.tipo.consulta.indexada.termos");

				int tipoBusca = TokenProdutoHelper.BUSCA_CONTENDO;
				int considTermoDig = 0;
				Element config = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID);
				if (config != null) {
					tipoBusca = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(config, "tipoBuscaToken")).intValue();
					buscaPorCodProd = "true".equals(XMLUtils.getContentChildAsString(config, "buscaCodProdToken"));
					considTermoDig = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(config, "considTermoDigToken")).intValue();
				}

				if ((tipoConsulta == CONSULTA_POR_FUNCAO) && (natsql.getConn() != null) && (natsql.getConn().isOracle())) {

					StringBuilder termos = new StringBuilder();

					for (Iterator<String> it = tokens.iterator(); it.hasNext();) {
						String token = it.next();

						termos.append(escapaAspas(token));

						if (it.hasNext()) {
							termos.append(",");
						}
					}

					String buscaPK = "N";

					if ((tokens.size() == 1) && (buscaPorCodProd)) {
						String token = tokens.iterator().next();
						if ((StringUtils.getEmptyAsNull(token) != null) && (TokenProdutoHelper.ONLY_NUMBERS.matcher(token).matches())) {
							buscaPK = "S";
						}
					}
					String qualquerTermo = (considTermoDig == 1 ? "S" : "N");

					StringBuilder whereToken = new StringBuilder();
					whereToken.append(String.format(" AND TGFPRO.CODPROD IN(SELECT CODPROD FROM TABLE(${user.name}.SNK_GET_PRODTOK('%s', '%s', '%s')))", termos.toString(),
							buscaPK, qualquerTermo));

					natsql.appendSql(whereToken.toString());
				} else {
					StringBuilder whereToken = new StringBuilder();
					whereToken.append(" AND TGFPRO.CODPROD IN( ");
					if ((tokens.size() == 1) && (buscaPorCodProd)) {
						String token = tokens.iterator().next();
						if ((StringUtils.getEmptyAsNull(token) != null) && (TokenProdutoHelper.ONLY_NUMBERS.matcher(token).matches())) {
							whereToken.append(" SELECT P.CODPROD FROM TGFPRO P WHERE P.CODPROD = ").append(BigDecimalUtil.valueOf(token));
							whereToken.append(" UNION ");
						}
					}
					whereToken.append(" SELECT P2.CODPROD FROM TGFPRO P2 WHERE ");
					for (Iterator<String> it = tokens.iterator(); it.hasNext();) {
						String token = it.next();
						whereToken.append(" EXISTS ( ");
						whereToken.append(" SELECT 1 FROM TSITOKPVR P INNER JOIN TSITOKVR K ON(P.CODTOK = K.CODTOK) WHERE P.CODPROD = P2.CODPROD AND K.CONTEUDO ");
						if (tipoBusca == TokenProdutoHelper.BUSCA_CONTENDO) {
							whereToken.append(" LIKE '%").append(escapaAspas(token)).append("%'");
						} else if (tipoBusca == TokenProdutoHelper.BUSCA_COMECANDO) {
							whereToken.append(" LIKE '").append(escapaAspas(token)).append("%'");
						} else if (tipoBusca == TokenProdutoHelper.BUSCA_PALAVRA_INTEIRA) {
							whereToken.append(" = '").append(escapaAspas(token)).append("'");
						}
						whereToken.append(") ");
						if (it.hasNext()) {
							if (considTermoDig == 1) {
								whereToken.append(" OR ");
							} else {
								whereToken.append(" AND ");
							}
						}
					}
					whereToken.append(" ) ");
					natsql.appendSql(whereToken.toString());
				}
			}
		}
	}

	/**
	 * Variant that starts with search by product code turned off; a per-user config can still turn
	 * it on.
	 */
	public static void buildRelevanciaToken(NativeSql natsql, String termoBusca, TokenProduto tokenProduto, BigDecimal codUsuLogado, String resourceID) throws Exception {
		buildRelevanciaToken(natsql, termoBusca, tokenProduto, codUsuLogado, resourceID, false);
	}

	/**
	 * Appends ", (<score>) AS RELEVANCIATOTTOK", so it must come while the select list is being
	 * written. The score is the sum of configured relevance over the product's tokens matching any
	 * term, plus the same sum over exact matches, plus 999999999 when the product code equals a
	 * single numeric term.
	 */
	public static void buildRelevanciaToken(NativeSql natsql, String termoBusca, TokenProduto tokenProduto, BigDecimal codUsuLogado, String resourceID, boolean buscaPorCodProd)
			throws Exception {
		if ((StringUtils.getEmptyAsNull(termoBusca) != null) && (tokenProduto != null) && (natsql != null)) {
			Collection<String> tokens = getTokens(termoBusca);
			if (!tokens.isEmpty()) {
				int tipoBusca = TokenProdutoHelper.BUSCA_CONTENDO;
				int tipoOrdenacao = TokenProdutoHelper.ORDENACAO_RELEVANCIA;
				Element config = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID);
				if (config != null) {
					tipoBusca = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(config, "tipoBuscaToken")).intValue();
					buscaPorCodProd = "true".equals(XMLUtils.getContentChildAsString(config, "buscaCodProdToken"));
					tipoOrdenacao = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(config, "ordenacaoToken")).intValue();
				}

				// Ordering by description never uses the score, so no column is added; for every
				// other ordering type the column is added.
				if (tipoOrdenacao == TokenProdutoHelper.ORDENACAO_DESCRICAO) {
					return;
				}

				// nullValue turns an empty SUM into 0, so products without matching tokens score
				// zero instead of null, which would make the whole total null.
				StringBuilder relevanciaPorConfig = new StringBuilder();
				relevanciaPorConfig.append(" nullValue((SELECT ");
				relevanciaPorConfig.append("    SUM(TP1.RELEVANCIA)");
				relevanciaPorConfig.append(" FROM TSITOKP TP1");
				relevanciaPorConfig.append(" WHERE");
				relevanciaPorConfig.append("    TP1.CODPROD = TGFPRO.CODPROD");
				relevanciaPorConfig.append("    AND(");
				// Named parameters are numbered from B1 in term order, the same numbering
				// buildWhereToken uses, so a name bound twice gets the same term both times.
				boolean utilizarParametros = MGECoreParameter.getParameterAsBoolean("mge.consulta.produto.token.par");
				int countParametro = 0;
				for (Iterator<String> it = tokens.iterator(); it.hasNext();) {
					String token = it.next();
					relevanciaPorConfig.append(" EXISTS ( ");
					relevanciaPorConfig.append(" SELECT 1 FROM TSITOKP TP2 INNER JOIN TSITOK K ON(TP2.CODTOK = K.CODTOK) WHERE TP2.CODPROD = TP1.CODPROD AND TP2.CODTOK = TP1.CODTOK AND K.CONTEUDO ");
					if (utilizarParametros) {
						countParametro++;
						if (tipoBusca == TokenProdutoHelper.BUSCA_CONTENDO) {
							relevanciaPorConfig.append(" LIKE CONCATSTR(CONCATSTR(").append("'%'").append(",").append(":B" + countParametro).append("),'%')");
						} else if (tipoBusca == TokenProdutoHelper.BUSCA_COMECANDO) {
							relevanciaPorConfig.append(" LIKE ").append("CONCATSTR(:B" + countParametro).append(",'%')");
						} else if (tipoBusca == TokenProdutoHelper.BUSCA_PALAVRA_INTEIRA) {
							relevanciaPorConfig.append(" = ").append(":B" + countParametro);
						}
						natsql.setNamedParameter("B" + countParametro, token);
					} else {
						if (tipoBusca == TokenProdutoHelper.BUSCA_CONTENDO) {
							relevanciaPorConfig.append(" LIKE '%").append(escapaAspas(token)).append("%'");

						} else if (tipoBusca == TokenProdutoHelper.BUSCA_COMECANDO) {
							relevanciaPorConfig.append(" LIKE '").append(escapaAspas(token)).append("%'");
						} else if (tipoBusca == TokenProdutoHelper.BUSCA_PALAVRA_INTEIRA) {
							relevanciaPorConfig.append(" = '").append(escapaAspas(token)).append("'");
						}
					}
					relevanciaPorConfig.append(") ");

					if (it.hasNext()) {
						relevanciaPorConfig.append(" OR ");
					}
				}

				relevanciaPorConfig.append(")),0)");

				// The second sum uses equality whatever the search type, so exact matches count
				// twice. Example: tokens CAIXA (49999) and CAIXAS (24999) with the term CAIXA
				// under "contains" give 74998 + 49999 = 124997.
				StringBuilder relevanciaPorPalavraInteira = new StringBuilder();
				relevanciaPorPalavraInteira.append(" nullValue((SELECT ");
				relevanciaPorPalavraInteira.append("    SUM(TP1.RELEVANCIA)");
				relevanciaPorPalavraInteira.append(" FROM TSITOKP TP1");
				relevanciaPorPalavraInteira.append(" WHERE");
				relevanciaPorPalavraInteira.append("    TP1.CODPROD = TGFPRO.CODPROD");
				relevanciaPorPalavraInteira.append("    AND(");
				// The counter restarts so the placeholders here reuse B1..Bn already bound in the
				// first loop; no new values are set in this loop.
				countParametro = 0;
				for (Iterator<String> it = tokens.iterator(); it.hasNext();) {
					String token = it.next();
					relevanciaPorPalavraInteira.append(" EXISTS ( ");
					relevanciaPorPalavraInteira.append(" SELECT 1 FROM TSITOKP TP2 INNER JOIN TSITOK K ON(TP2.CODTOK = K.CODTOK) WHERE TP2.CODPROD = TP1.CODPROD AND TP2.CODTOK = TP1.CODTOK AND K.CONTEUDO ");
					if (utilizarParametros) {
						countParametro++;
						relevanciaPorPalavraInteira.append(" = ").append(":B" + countParametro);
					} else {
						relevanciaPorPalavraInteira.append(" = '").append(escapaAspas(token)).append("'");
					}
					relevanciaPorPalavraInteira.append(") ");

					if (it.hasNext()) {
						relevanciaPorPalavraInteira.append(" OR ");
					}
				}

				relevanciaPorPalavraInteira.append(")),0)");

				// The code bonus is added only for a single all-digit term with code search
				// enabled, and it is far larger than any summed relevance that starts at 99999 per
				// column, so a code match ranks first.
				StringBuilder relevanciaPorCodProd = new StringBuilder();
				if ((tokens.size() == 1) && (buscaPorCodProd)) {
					String token = tokens.iterator().next();
					if ((StringUtils.getEmptyAsNull(token) != null) && (TokenProdutoHelper.ONLY_NUMBERS.matcher(token).matches())) {
						relevanciaPorCodProd.append(" nullValue((SELECT 999999999 FROM TGFPRO P WHERE P.CODPROD = TGFPRO.CODPROD AND P.CODPROD = ")
								.append(BigDecimalUtil.valueOf(token));
						relevanciaPorCodProd.append(" ),0) ");
					}
				}

				// The fragment starts with a comma because it is appended after existing select
				// columns.
				StringBuilder relevanciaTotal = new StringBuilder();
				relevanciaTotal.append(" ,(");
				relevanciaTotal.append(relevanciaPorConfig.toString()).append(" + ").append(relevanciaPorPalavraInteira.toString());
				if (relevanciaPorCodProd.length() > 0) {
					relevanciaTotal.append(" + ").append(relevanciaPorCodProd.toString());
				}
				relevanciaTotal.append(" ) AS RELEVANCIATOTTOK ");

				natsql.appendSql(relevanciaTotal.toString());
			}
		}
	}

	/**
	 * VR copy of buildRelevanciaToken on TSITOKPVR/TSITOKVR, always with inlined quoted literals
	 * instead of named parameters.
	 */
	public static void buildRelevanciaTokenVR(NativeSql natsql, String termoBusca, TokenProduto tokenProduto, BigDecimal codUsuLogado, String resourceID, boolean buscaPorCodProd)
			throws Exception {
		if ((StringUtils.getEmptyAsNull(termoBusca) != null) && (tokenProduto != null) && (natsql != null)) {
			Collection<String> tokens = getTokens(termoBusca);
			if (!tokens.isEmpty()) {
				int tipoBusca = TokenProdutoHelper.BUSCA_CONTENDO;
				int tipoOrdenacao = TokenProdutoHelper.ORDENACAO_RELEVANCIA;
				Element config = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID);
				if (config != null) {
					tipoBusca = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(config, "tipoBuscaToken")).intValue();
					buscaPorCodProd = "true".equals(XMLUtils.getContentChildAsString(config, "buscaCodProdToken"));
					tipoOrdenacao = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(config, "ordenacaoToken")).intValue();
				}

				if (tipoOrdenacao == TokenProdutoHelper.ORDENACAO_DESCRICAO) {
					return;
				}

				StringBuilder relevanciaPorConfig = new StringBuilder();
				relevanciaPorConfig.append(" nullValue((SELECT ");
				relevanciaPorConfig.append("    SUM(TP1.RELEVANCIA)");
				relevanciaPorConfig.append(" FROM TSITOKPVR TP1");
				relevanciaPorConfig.append(" WHERE");
				relevanciaPorConfig.append("    TP1.CODPROD = TGFPRO.CODPROD");
				relevanciaPorConfig.append("    AND(");
				for (Iterator<String> it = tokens.iterator(); it.hasNext();) {
					String token = it.next();
					relevanciaPorConfig.append(" EXISTS ( ");
					relevanciaPorConfig.append(" SELECT 1 FROM TSITOKPVR TP2 INNER JOIN TSITOKVR K ON(TP2.CODTOK = K.CODTOK) WHERE TP2.CODPROD = TP1.CODPROD AND TP2.CODTOK = TP1.CODTOK AND K.CONTEUDO ");
					if (tipoBusca == TokenProdutoHelper.BUSCA_CONTENDO) {
						relevanciaPorConfig.append(" LIKE '%").append(escapaAspas(token)).append("%'");
					} else if (tipoBusca == TokenProdutoHelper.BUSCA_COMECANDO) {
						relevanciaPorConfig.append(" LIKE '").append(escapaAspas(token)).append("%'");
					} else if (tipoBusca == TokenProdutoHelper.BUSCA_PALAVRA_INTEIRA) {
						relevanciaPorConfig.append(" = '").append(escapaAspas(token)).append("'");
					}
					relevanciaPorConfig.append(") ");

					if (it.hasNext()) {
						relevanciaPorConfig.append(" OR ");
					}
				}

				relevanciaPorConfig.append(")),0)");

				StringBuilder relevanciaPorPalavraInteira = new StringBuilder();
				relevanciaPorPalavraInteira.append(" nullValue((SELECT ");
				relevanciaPorPalavraInteira.append("    SUM(TP1.RELEVANCIA)");
				relevanciaPorPalavraInteira.append(" FROM TSITOKPVR TP1");
				relevanciaPorPalavraInteira.append(" WHERE");
				relevanciaPorPalavraInteira.append("    TP1.CODPROD = TGFPRO.CODPROD");
				relevanciaPorPalavraInteira.append("    AND(");
				for (Iterator<String> it = tokens.iterator(); it.hasNext();) {
					String token = it.next();
					relevanciaPorPalavraInteira.append(" EXISTS ( ");
					relevanciaPorPalavraInteira.append(" SELECT 1 FROM TSITOKPVR TP2 INNER JOIN TSITOKVR K ON(TP2.CODTOK = K.CODTOK) WHERE TP2.CODPROD = TP1.CODPROD AND TP2.CODTOK = TP1.CODTOK AND K.CONTEUDO ");
					relevanciaPorPalavraInteira.append(" = '").append(escapaAspas(token)).append("'");
					relevanciaPorPalavraInteira.append(") ");

					if (it.hasNext()) {
						relevanciaPorPalavraInteira.append(" OR ");
					}
				}

				relevanciaPorPalavraInteira.append(")),0)");

				StringBuilder relevanciaPorCodProd = new StringBuilder();
				if ((tokens.size() == 1) && (buscaPorCodProd)) {
					String token = tokens.iterator().next();
					if ((StringUtils.getEmptyAsNull(token) != null) && (TokenProdutoHelper.ONLY_NUMBERS.matcher(token).matches())) {
						relevanciaPorCodProd.append(" nullValue((SELECT 999999999 FROM TGFPRO P WHERE P.CODPROD = TGFPRO.CODPROD AND P.CODPROD = ")
								.append(BigDecimalUtil.valueOf(token));
						relevanciaPorCodProd.append(" ),0) ");
					}
				}

				StringBuilder relevanciaTotal = new StringBuilder();
				relevanciaTotal.append(" ,(");
				relevanciaTotal.append(relevanciaPorConfig.toString()).append(" + ").append(relevanciaPorPalavraInteira.toString());
				if (relevanciaPorCodProd.length() > 0) {
					relevanciaTotal.append(" + ").append(relevanciaPorCodProd.toString());
				}
				relevanciaTotal.append(" ) AS RELEVANCIATOTTOK ");

				natsql.appendSql(relevanciaTotal.toString());
			}
		}
	}

	/**
	 * Plain relevance ordering that ignores the per-user config; it requires RELEVANCIATOTTOK in
	 * the select list.
	 */
	public static void buildOrderByRelevanciaToken(NativeSql natsql) throws Exception {
		if (natsql != null) {
			natsql.appendSql(" ORDER BY RELEVANCIATOTTOK DESC ");
		}
	}

	/**
	 * Reads ordering type and code-search flag from the per-user config, defaulting to relevance
	 * without code search, and appends the ORDER BY clause to natsql. A single numeric term with
	 * code search enabled first sorts the product whose code equals it ahead of the rest.
	 */
	public static void buildOrderByRelevanciaToken(NativeSql natsql, BigDecimal codUsuLogado, String resourceID, String termoBusca) throws Exception {
		int tipoOrdenacao = TokenProdutoHelper.ORDENACAO_RELEVANCIA;
		boolean buscaPorCodProd = false;
		boolean ordenaPelaPK = false;
		String token = null;
		BigDecimal tokenFormat = BigDecimal.ZERO;

		Element config = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID);
		if (config != null) {
			buscaPorCodProd = "true".equals(XMLUtils.getContentChildAsString(config, "buscaCodProdToken"));
			tipoOrdenacao = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(config, "ordenacaoToken")).intValue();
		}

		Collection<String> tokens = getTokens(termoBusca);

		if ((tokens.size() == 1) && (buscaPorCodProd)) {
			token = tokens.iterator().next();
			if ((StringUtils.getEmptyAsNull(token) != null) && (TokenProdutoHelper.ONLY_NUMBERS.matcher(token).matches())) {
				// Parsing cannot fail here because the token has already matched ONLY_NUMBERS.
				tokenFormat = new BigDecimal(token);
				ordenaPelaPK = true;
			}
		}

		if (natsql != null) {
			StringBuffer orderBy = ordenaByRelevancia(tipoOrdenacao, " ORDER BY ");
			if (orderBy.length() > 0) {
				if (ordenaPelaPK) {
					// The ORDER BY is replaced in place in the StringBuffer; the '?' is filled by
					// the parameter added on the next line.
					StringUtils.replaceString("${ORDENA_PK}", " (CASE WHEN TGFPRO.CODPROD = ? THEN 0 ELSE 1 END), ", orderBy);
					// A token whose value is zero, such as "0" or "000", is passed as its original
					// text; any other value is passed as the parsed BigDecimal.
					natsql.addParameter(BigDecimal.ZERO.compareTo(tokenFormat) == 0 ? token : tokenFormat);
				} else {
					StringUtils.replaceString("${ORDENA_PK}", "", orderBy);
				}
				natsql.appendSql(orderBy.toString());
			}
		}
	}

	/**
	 * Returns the ordering text instead of appending it. It carries no ORDER BY keyword except for
	 * the personalised type, whose text already starts with ORDER BY, and it is empty for an
	 * ordering type outside 0 to 3.
	 */
	public static String buildOrderByRelevanciaTokenVR(BigDecimal codUsuLogado, String resourceID, String termoBusca) throws Exception {
		int tipoOrdenacao = TokenProdutoHelper.ORDENACAO_RELEVANCIA;
		boolean buscaPorCodProd = false;
		boolean ordenaPelaPK = false;
		String token = null;

		Element config = ConfigUtils.getConfigAsXML(codUsuLogado, resourceID);
		if (config != null) {
			buscaPorCodProd = "true".equals(XMLUtils.getContentChildAsString(config, "buscaCodProdToken"));
			tipoOrdenacao = BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(config, "ordenacaoToken")).intValue();
		}

		Collection<String> tokens = getTokens(termoBusca);

		if ((tokens.size() == 1) && (buscaPorCodProd)) {
			token = tokens.iterator().next();
			if ((StringUtils.getEmptyAsNull(token) != null) && (TokenProdutoHelper.ONLY_NUMBERS.matcher(token).matches())) {
				ordenaPelaPK = true;
			}
		}

		// The one-argument form passes an empty command, so no ORDER BY keyword is written for
		// types 0 to 2.
		StringBuffer orderBy = ordenaByRelevancia(tipoOrdenacao);
		if (orderBy.length() > 0) {
			if (ordenaPelaPK) {
				// The code is inlined rather than bound; it has only digits because of the
				// ONLY_NUMBERS check above.
				StringUtils.replaceString("${ORDENA_PK}", " (CASE WHEN TGFPRO.CODPROD = ${TOKEN} THEN 0 ELSE 1 END), ", orderBy);
				StringUtils.replaceString("${TOKEN}", token, orderBy);
			} else {
				StringUtils.replaceString("${ORDENA_PK}", "", orderBy);
			}
		}

		return orderBy.toString();
	}

	/**
	 * Only when custom index ordering is configured: appends ", " and the columns TERMO_01 to
	 * TERMO_10. Column n holds term n when DESCRPROD or REFFORN contains it, and is NULL
	 * otherwise. Terms past the tenth are ignored.
	 */
	public static void buildTermosDigitados(NativeSql natsql, String termos) throws Exception {
		if((isUsaEXPORDINDEX()) && (StringUtils.getEmptyAsNull(termos) != null)) {				 
			List<String> TOKENS = getTokens(termos);
			
			// The number of TERMO_nn columns is fixed, so the select list has the same shape
			// whatever the number of terms.
			int QTDTERMOSACEITOS = 10;
			int QTDTERMOS = TOKENS.size();
			int idxTermo = 0;
			StringBuilder colunasTermo = new StringBuilder();
			
			// Gera sempre as colunas TERMO_01..TERMO_10, nulas para os termos não digitados
			if(QTDTERMOS > 0) {
				for(int termo = 0; termo < QTDTERMOSACEITOS; termo++) {
					idxTermo++;
					
					// Example with [CAIXA]: TERMO_01 is CASE WHEN TGFPRO.DESCRPROD LIKE '%CAIXA%'
					// THEN 'CAIXA' WHEN TGFPRO.REFFORN LIKE '%CAIXA%' THEN 'CAIXA' END, and
					// TERMO_02 to TERMO_10 are NULL.
					if(termo < QTDTERMOS) {
						String termoSql = escapaAspas(TOKENS.get(termo));
						colunasTermo.append(
								" CASE WHEN TGFPRO.DESCRPROD LIKE '%".concat(termoSql).concat("%' THEN '").concat(termoSql).concat("' WHEN TGFPRO.REFFORN LIKE '%").concat(termoSql).concat("%' THEN '").concat(termoSql).concat("' END AS TERMO_")
								.concat(String.format("%02d", idxTermo))
								);
					} else {
						colunasTermo.append(" NULL AS TERMO_".concat(String.format("%02d", idxTermo)));
					}
					
					// A comma goes after every column except the tenth, which keeps the list valid
					// SQL.
					if(termo < QTDTERMOSACEITOS -1) {
						colunasTermo.append(",");
					}
				}
			}
			natsql.appendSql(", ".concat(colunasTermo.toString()));
		}
	}
	
	/**
	 * Form without a leading command, used by the VR builder that returns text.
	 */
	private static StringBuffer ordenaByRelevancia(int tipoOrdenacao) throws Exception{
		return ordenaByRelevancia(tipoOrdenacao, "");
	}

	// O marcador ${ORDENA_PK} é substituído pelo chamador
	private static StringBuffer ordenaByRelevancia(int tipoOrdenacao, String comando) throws Exception{
		StringBuffer orderBy = new StringBuffer();
		// Type 0 sorts by relevance, type 1 by description, type 2 by description then relevance,
		// and type 3 appends the custom-index parameter text with its own ORDER BY, ignoring
		// comando. Any other type yields only comando, or nothing at all.
		if (tipoOrdenacao != ORDENACAO_PERSONALIZADA) {
			if (!comando.isEmpty()) {
				orderBy.append(comando);
			}
			if (tipoOrdenacao == TokenProdutoHelper.ORDENACAO_RELEVANCIA) {
				orderBy.append(" ${ORDENA_PK} RELEVANCIATOTTOK DESC ");
			} else {
				if (tipoOrdenacao == TokenProdutoHelper.ORDENACAO_DESCRICAO) {
					orderBy.append(" ${ORDENA_PK} TGFPRO.DESCRPROD ");
				} else {
					if (tipoOrdenacao == TokenProdutoHelper.ORDENACAO_AMBAS) {
						orderBy.append(" ${ORDENA_PK} TGFPRO.DESCRPROD, RELEVANCIATOTTOK DESC ");
					}
				}
			}
		} else {			
			orderBy.append(" ORDER BY ${ORDENA_PK} ".concat(MGECoreParameter.getParameterAsString("configurar.avancada.index.personalizado")));
		}
		return orderBy;
	}

	// Duplica aspas simples para uso seguro do termo em literais SQL
	private static String escapaAspas(String valor) {
		// Example: D'AGUA becomes D''AGUA. A null value throws NullPointerException.
		return valor.replace("'", "''");
	}

	/**
	 * Configuration loaded by getConfigToken and buildTokenProduto: the active flag plus the
	 * indexed columns grouped by entity name.
	 */
	public static class TokenProduto {
		private boolean ativo;
		/**
		 * Key is the entity name; each value keeps columns in the order they were added.
		 */
		private Map<String, Collection<TokenProdutoHelper.CampoToken>> campos = new HashMap<String, Collection<TokenProdutoHelper.CampoToken>>();

		public boolean isAtivo() {
			return this.ativo;
		}

		/**
		 * Groups the column under its entity, creating the list on first use. Adding the same
		 * column name twice keeps both entries, and getRelevancia then returns the first.
		 */
		public void addCampo(String tabela, String entidade, String nome, int relevancia) {
			TokenProdutoHelper.CampoToken campo = new TokenProdutoHelper.CampoToken(tabela, nome, relevancia);
			Collection<TokenProdutoHelper.CampoToken> c = this.campos.get(entidade);
			if (c == null) {
				c = new ArrayList<TokenProdutoHelper.CampoToken>();
				this.campos.put(entidade, c);
			}
			c.add(campo);
		}

		/**
		 * Returns the live internal map, so changes made through it change this configuration.
		 */
		public Map<String, Collection<TokenProdutoHelper.CampoToken>> getCampos() {
			return this.campos;
		}

		/**
		 * Returns 0 when the entity or the column is absent. campo must not be null, because
		 * equals is called on it.
		 */
		public int getRelevancia(String entidade, String campo) {
			Collection<TokenProdutoHelper.CampoToken> camposPorEntidade = this.campos.get(entidade);
			if (camposPorEntidade != null) {
				for (TokenProdutoHelper.CampoToken c : camposPorEntidade) {
					if (campo.equals(c.getNome())) {
						return c.getRelevancia();
					}
				}
			}
			return 0;
		}
	}

	/**
	 * Holds one indexed column's table, name and relevance. Fields are set only in the
	 * package-private constructor and have no setters.
	 */
	public static class CampoToken {
		private String nome;

		private String tabela;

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
