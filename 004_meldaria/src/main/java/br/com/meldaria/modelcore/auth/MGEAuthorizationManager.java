/*
 * Computes a user's permissions on a screen resource from hexadecimal bit masks stored per user
 * and per group, and exposes them as a map from action sigla to Dominio. Every action owns a
 * three-bit slot (permission, pass-on, group), standard actions in the first ten slots and special
 * items after them, so a mask such as hex 9 (bits 0 and 3) grants the first two standard actions.
 * Resolution reads the user's own mask, then the masks of their active groups, and falls back to a
 * parent resource when both are empty. The XML and JSON builders serialize the result, optionally
 * encoded, and uAuthorizationConfig decodes the encoded XML form; other helpers build masks from
 * siglas.
 */
package br.com.meldaria.modelcore.auth;

import br.com.meldaria.agent.Agent;
import br.com.meldaria.agent.AgentToReceive;
import br.com.meldaria.agent.BaseAgentClassLoader;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.ItemAcessoVO;
import br.com.meldaria.modelcore.data.vo.PermissaoVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.flow.utils.TelaNativaFlowUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.config.builders.ResourceIDResolver;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Only static helpers and two nested holder classes; possuiAcesso is the one instance method and
 * keeps no state.
 */
public class MGEAuthorizationManager implements Serializable {

	/**
	 * Bit offset inside a three-bit domain for the permission flag itself.
	 */
	public final static int OFFSET_PERMISSAO = 0;

	/**
	 * Bit offset inside a domain for the pass-on (repassar) flag.
	 */
	public final static int OFFSET_REPASSAR = 1;

	/**
	 * Bit offset inside a domain for the flag that lets group masks also grant the action.
	 */
	public final static int OFFSET_GRUPO = 2;

	/**
	 * Maps each standard action sigla to its sequence 1 to 8; filled in the static block and read
	 * by setBitsPorSigla and hasAnyAuthorization.
	 */
	private static final Map<String, Integer> siglaSequencia = new HashMap<String, Integer>();

	/**
	 * Bits per domain, so sequence n starts at bit (n - 1) * 3.
	 */
	public final static int TAMANHO_DOMINIO = 3;

	/**
	 * The eight label constants are not read anywhere in this class.
	 */
	public static final String INCLUIR_LABEL = AgentToReceive.decodeString("");

	public static final String ALTERAR_LABEL = BaseAgentClassLoader.decodeString("");

	public static final String EXCLUIR_LABEL = AgentToReceive.decodeString("");

	public static final String CONSULTAR_LABEL = BaseAgentClassLoader.decodeString("");

	public static final String CONFIGURAR_LABEL = AgentToReceive.decodeString("");

	public static final String CONFIGURAR_NUMERACAO_LABEL = BaseAgentClassLoader.decodeString("");

	public static final String DUPLICAR_LABEL = AgentToReceive.decodeString("");

	public static final String FILTRO_AVANCADO_LABEL = BaseAgentClassLoader.decodeString("");

	/**
	 * Each standard action's int is its sequence, which picks its domain: INCLUIR starts at bit 0,
	 * ALTERAR at 3, EXCLUIR at 6 and so on.
	 */
	public static final int INCLUIR = 1;

	public static final String SIGLA_INCLUIR = BaseAgentClassLoader.decodeString("");

	public static final int ALTERAR = 2;

	public static final String SIGLA_ALTERAR = AgentToReceive.decodeString("");

	public static final int EXCLUIR = 3;

	public static final String SIGLA_EXCLUIR = BaseAgentClassLoader.decodeString("");

	public static final int CONSULTAR = 4;

	public static final String SIGLA_CONSULTAR = AgentToReceive.decodeString("");

	public static final int CONFIGURAR = 5;

	public static final String SIGLA_CONFIGURAR = BaseAgentClassLoader.decodeString("");

	public static final int CONFIGURAR_NUMERACAO = 6;

	public static final String SIGLA_CONFIGURAR_NUMERACAO = AgentToReceive.decodeString("");

	public static final int DUPLICAR = 7;

	public static final String SIGLA_DUPLICAR = BaseAgentClassLoader.decodeString("");

	public static final int FILTRO_AVANCADO = 8;

	public static final String SIGLA_FILTRO_AVANCADO = BaseAgentClassLoader.decodeString("");

	public static final String SIGLA_CONFIGURAR_GRID = AgentToReceive.decodeString("");

	// Bits de permissao das acoes padrao INCLUIR, ALTERAR, EXCLUIR e CONSULTAR
	public static final int ACESSO_DE_CRUD_BITMASK = 585;

	/**
	 * Number of slots reserved for standard actions; special items start after them at bit 10 * 3
	 * = 30, even though only eight standard sequences are defined.
	 */
	public static final int QTD_DOMINIOS_PADRAO = 10;

	/**
	 * Special-item sigla to the name of the core parameter that switches it; read by
	 * isAcessoEspecialParamDesligado.
	 */
	private static final Map<String, String> siglaParametro = new HashMap<String, String>();

	/**
	 * Standard sequence to switch parameter; only DUPLICAR is registered, so only that standard
	 * action can be forced on by a parameter in getDominio.
	 */
	private final static Map<Integer, String> sequenciaParametro = new HashMap<Integer, String>();

	static {
		sequenciaParametro.put(DUPLICAR, BaseAgentClassLoader.decodeString(""));

		siglaSequencia.put(AgentToReceive.decodeString(""), INCLUIR);
		siglaSequencia.put(BaseAgentClassLoader.decodeString(""), ALTERAR);
		siglaSequencia.put(AgentToReceive.decodeString(""), EXCLUIR);
		siglaSequencia.put(BaseAgentClassLoader.decodeString(""), CONSULTAR);
		siglaSequencia.put(AgentToReceive.decodeString(""), CONFIGURAR);
		siglaSequencia.put(BaseAgentClassLoader.decodeString(""), CONFIGURAR_NUMERACAO);
		siglaSequencia.put(AgentToReceive.decodeString(""), DUPLICAR);
		siglaSequencia.put(BaseAgentClassLoader.decodeString(""), FILTRO_AVANCADO);

		siglaParametro.put(AgentToReceive.decodeString(""), BaseAgentClassLoader.decodeString(""));
		siglaParametro.put(AgentToReceive.decodeString(""), BaseAgentClassLoader.decodeString(""));
		siglaParametro.put(AgentToReceive.decodeString(""), BaseAgentClassLoader.decodeString(""));
		siglaParametro.put(AgentToReceive.decodeString(""), BaseAgentClassLoader.decodeString(""));
		siglaParametro.put(AgentToReceive.decodeString(""), BaseAgentClassLoader.decodeString(""));
		siglaParametro.put(AgentToReceive.decodeString(""), BaseAgentClassLoader.decodeString(""));
		siglaParametro.put(AgentToReceive.decodeString(""), BaseAgentClassLoader.decodeString(""));
		siglaParametro.put(AgentToReceive.decodeString(""), BaseAgentClassLoader.decodeString(""));
	}

	/**
	 * Match position marks where a derived resource ID ends and its parent ID prefix begins; used
	 * by buildItensAcesso. Case-insensitive, and DOTALL lets the dot match line breaks.
	 */
	private final static Pattern parentResourcePattern = Pattern.compile(AgentToReceive.decodeString(""), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public static Element getAuthorizationConfig(String resourceID, BigDecimal idUser, boolean encrypted) throws Exception {
		// The JapeSession opened here wraps the whole lookup and is closed in finally even if
		// resolution fails.
		JapeSession.SessionHandle hnd = null;

		Element elementTop = new Element(AgentToReceive.decodeString(""));
		try {
			hnd = JapeSession.open();

			// Uses the two-argument overload, so the parent resource ID is resolved from the
			// resource ID itself.
			MGEResourceAuthorization container = getMGEResourceAuthorization(resourceID, idUser);

			// One attribute marks the user 0 super user; for that user itensAcesso is empty, so
			// the loop below adds no sections.
			elementTop.setAttribute(BaseAgentClassLoader.decodeString(""), container.isSup ? AgentToReceive.decodeString("") : BaseAgentClassLoader.decodeString(""));

			// One child element per entry key, each carrying the sigla and the temPermissao result
			// as the text "true" or "false".
			for (String groupSigla : (Collection<String>) container.getAuthorizationGroups()) {
				Element section = new Element(AgentToReceive.decodeString(""));
				section.setAttribute(BaseAgentClassLoader.decodeString(""), groupSigla);
				section.setAttribute(AgentToReceive.decodeString(""), String.valueOf(container.hasAuthorization(groupSigla)));
				elementTop.addContent(section);
			}
		} catch (Exception e) {
			// throwMe rethrows the failure wrapped as a model exception; the finally still closes
			// the session first.
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

		// The encoded form serializes the whole tree to a string and stores its encoded text as
		// the only content of a new element; uAuthorizationConfig reads exactly that first content
		// back.
		if (encrypted) {
			String xml = XMLUtils.elementToString(elementTop);
			Element element = new Element(BaseAgentClassLoader.decodeString(""));
			element.addContent(MGEAuthorization.encodeText(xml));

			return element;
		} else {
			return elementTop;
		}
	}

	/**
	 * Defaults to the encoded form.
	 */
	public static Element getAuthorizationConfig(String resourceID, BigDecimal idUser) throws Exception {
		return getAuthorizationConfig(resourceID, idUser, true);
	}

	/**
	 * Main resolver. Order of checks: user 0 is a super user with an empty map, flow-mode
	 * resources are filled by TelaNativaFlowUtil, otherwise masks decide. A null codigoPai means
	 * the parent ID is looked up; pass an empty string to skip the parent fallback without a
	 * lookup.
	 */
	public static MGEResourceAuthorization getMGEResourceAuthorization(String resourceID, BigDecimal idUser, String codigoPai) throws Exception {
		JdbcWrapper jdbc = null;

		// A null or empty resource ID is rejected, registered as an error before being thrown.
		if (StringUtils.getEmptyAsNull(resourceID) == null) {
			Exception exception = new Exception(BaseAgentClassLoader.decodeString(""));
			throw (Exception) SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""), exception);
		}

		if (idUser == null) {
			Exception exception = new Exception(BaseAgentClassLoader.decodeString(""));
			throw (Exception) SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""), exception);
		}

		// Parent resolution needs its own JDBC session on the DWF facade, closed in finally even
		// when the resolver throws.
		if (codigoPai == null) {
			try {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
				codigoPai = ResourceIDResolver.getResolver(resourceID).buildLegacyResourceID(jdbc);
			} finally {
				if (jdbc != null) {
					jdbc.closeSession();
				}
			}
		}
		MGEResourceAuthorization container = new MGEResourceAuthorization(resourceID);
		// intValue truncates, so any id between -1 and 1 exclusive, not only exactly 0, counts as
		// the super user.
		if (idUser.intValue() == 0) {
			container.isSup = true;
			return container;
		}

		if (TelaNativaFlowUtil.ehModoFlow(resourceID)) {
			TelaNativaFlowUtil.fillAuthorization(container);
			return container;
		}

		// Own mask comes from the row keyed by resource, user and group zero; group masks from
		// rows keyed by resource, user zero and each group in the hierarchy.
		String acesso = getAcessoPermissao(resourceID, idUser);
		List<String> acessosPorGrupos = getAcessosPorGrupos(resourceID, getGruposHierarquia(idUser));

		// Parent fallback happens only when the child has neither an own mask nor any group row;
		// the parent's masks then replace both values for every step below.
		if (StringUtils.getEmptyAsNull(codigoPai) != null && isSemAcesso(acesso, acessosPorGrupos)) {
			acesso = getAcessoPermissao(codigoPai, idUser);
			acessosPorGrupos = getAcessosPorGrupos(codigoPai, getGruposHierarquia(idUser));
		}

		// With no mask at all, the container holds one entry with every flag set and no standard
		// or special entries.
		if (isSemAcesso(acesso, acessosPorGrupos)) {
			container.itensAcesso.put(AgentToReceive.decodeString(""), new Dominio(true, true, true));
			return container;
		}

		// The eight standard entries use isPadrao true, so their bits come from the first slots.
		container.itensAcesso.put(BaseAgentClassLoader.decodeString(""), getDominio(acesso, acessosPorGrupos, INCLUIR, true));
		container.itensAcesso.put(AgentToReceive.decodeString(""), getDominio(acesso, acessosPorGrupos, ALTERAR, true));
		container.itensAcesso.put(BaseAgentClassLoader.decodeString(""), getDominio(acesso, acessosPorGrupos, EXCLUIR, true));
		container.itensAcesso.put(AgentToReceive.decodeString(""), getDominio(acesso, acessosPorGrupos, CONSULTAR, true));
		container.itensAcesso.put(BaseAgentClassLoader.decodeString(""), getDominio(acesso, acessosPorGrupos, CONFIGURAR, true));
		container.itensAcesso.put(AgentToReceive.decodeString(""), getDominio(acesso, acessosPorGrupos, CONFIGURAR_NUMERACAO, true));
		container.itensAcesso.put(BaseAgentClassLoader.decodeString(""), getDominio(acesso, acessosPorGrupos, DUPLICAR, true));
		container.itensAcesso.put(AgentToReceive.decodeString(""), getDominio(acesso, acessosPorGrupos, FILTRO_AVANCADO, true));

		// When the parameter is on, grid configuration follows the hasAuthorization result for the
		// key given below, which must already have been put above; when it is off the grid entry
		// is always granted.
		boolean isParamCustomGridLiberado = MGECoreParameter.getParameterAsBoolean(BaseAgentClassLoader.decodeString(""));
		boolean permissaoConfigurarGrid = isParamCustomGridLiberado ? container.hasAuthorization(AgentToReceive.decodeString("")) : true;
		container.itensAcesso.put(BaseAgentClassLoader.decodeString(""), new Dominio(permissaoConfigurarGrid, permissaoConfigurarGrid, permissaoConfigurarGrid));

		// Special items go in last, so a special sigla equal to a standard key replaces the
		// standard entry.
		container.itensAcesso.putAll(buildItensAcesso(resourceID, acesso, acessosPorGrupos));

		return container;
	}

	/**
	 * Only siglas known in siglaSequencia contribute; bitMapPos selects which flag of each domain
	 * is set, for example EXCLUIR with pos 1 sets bit 6 + 1 = 7.
	 */
	public static BigInteger generateBitMapMaskAcessoPadrao(int bitMapPos, Collection<String> listAcessos) {
		BigInteger toRet = BigInteger.ZERO;

		return setBitsPorSigla(bitMapPos, listAcessos, toRet);
	}

	/**
	 * Special siglas get bits from their stored sequences (from bit 30 on), standard siglas from
	 * the static map, and both are OR-ed into one mask.
	 */
	public static BigInteger generateBitMapMaskEspecialEPadrao(int bitMapPos, String entityName, Collection<String> listAcessos) throws Exception {
		BigInteger bigInteger = generateBitMapMask(bitMapPos, entityName, listAcessos);

		return setBitsPorSigla(bitMapPos, listAcessos, bigInteger);
	}

	/**
	 * Position 0 builds a mask of permission bits only.
	 */
	public static BigInteger generateBitMapMask(String entityName, Collection<String> listAcessos) throws Exception {
		return generateBitMapMask(0, entityName, listAcessos);
	}

	/**
	 * Bulk variant for every resource a query returns. Unlike the single-resource method it
	 * applies no parent fallback, no flow mode and no grid entry, and only the matching group's
	 * mask is used per row.
	 */
	public static Map<String, MGEResourceAuthorization> getAllMGEResourceAuthorization(BigDecimal idUser, boolean groupsDecreasing) throws Exception {
		Map<String, MGEResourceAuthorization> containerMap = new HashMap<String, MGEResourceAuthorization>();

		if (idUser == null) {
			Exception exception = new Exception(BaseAgentClassLoader.decodeString(""));
			throw (Exception) SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""), exception);
		}

		JdbcWrapper jdbcWrapper = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			// Macro translation is turned on for the assembled SQL text.
			jdbcWrapper.setTranslateMacros(true);

			StringBuilder baseSqlBuilder = new StringBuilder();
			baseSqlBuilder.append(AgentToReceive.decodeString(""));
			baseSqlBuilder.append(BaseAgentClassLoader.decodeString(""));
			baseSqlBuilder.append(AgentToReceive.decodeString(""));
			baseSqlBuilder.append(BaseAgentClassLoader.decodeString(""));
			baseSqlBuilder.append(AgentToReceive.decodeString(""));
			baseSqlBuilder.append(BaseAgentClassLoader.decodeString(""));
			baseSqlBuilder.append(AgentToReceive.decodeString(""));
			baseSqlBuilder.append(BaseAgentClassLoader.decodeString(""));
			baseSqlBuilder.append(AgentToReceive.decodeString(""));
			baseSqlBuilder.append(BaseAgentClassLoader.decodeString(""));

			StringBuffer sqlBuilder = new StringBuffer();

			List<BigDecimal> gruposHierarquia = getGruposHierarquia(idUser);

			// groupsDecreasing wraps the base query between a fixed prefix and suffix; otherwise
			// the base query runs as is.
			if (groupsDecreasing) {
				sqlBuilder.append(AgentToReceive.decodeString(""));
				sqlBuilder.append(baseSqlBuilder);
				sqlBuilder.append(BaseAgentClassLoader.decodeString(""));
				sqlBuilder.append(AgentToReceive.decodeString(""));
			} else {
				sqlBuilder.append(baseSqlBuilder);
			}

			// The query runs once per group in the hierarchy, binding user and group twice; rows
			// for the same resource from a later group replace the container built for an earlier
			// one.
			for (BigDecimal parentGroup : gruposHierarquia) {
				PreparedStatement preparedStatement = jdbcWrapper.getPreparedStatement(sqlBuilder.toString());
				preparedStatement.setBigDecimal(1, idUser);
				preparedStatement.setBigDecimal(2, parentGroup);
				preparedStatement.setBigDecimal(3, idUser);
				preparedStatement.setBigDecimal(4, parentGroup);
				ResultSet rs = preparedStatement.executeQuery();
				while (rs.next()) {
					String resourceID = rs.getString(BaseAgentClassLoader.decodeString(""));
					MGEResourceAuthorization container = new MGEResourceAuthorization(resourceID);
					if (idUser.intValue() == 0) {
						container.isSup = true;
						containerMap.put(resourceID, container);
					} else {
						String acesso = StringUtils.getEmptyAsNull(rs.getString(AgentToReceive.decodeString("")));
						// For the group id that is the very BigDecimal.ZERO instance the group
						// column is ignored, leaving only the own mask.
						String acessoPorGrupo = parentGroup == BigDecimal.ZERO ? null : StringUtils.getEmptyAsNull(rs.getString(BaseAgentClassLoader.decodeString("")));
						// A resource with no mask from either source still gets an entry, but with
						// an empty map, so it grants nothing.
						if (acesso == null && acessoPorGrupo == null) {
							containerMap.put(resourceID, container);
							continue;
						} else {
							// The single group mask of this row becomes a one-element list so
							// getDominio can treat it like the hierarchy case.
							List<String> acessosPorGrupos = new ArrayList<String>();
							if (acessoPorGrupo != null) {
								acessosPorGrupos.add(acessoPorGrupo);
							}
							container.itensAcesso.put(AgentToReceive.decodeString(""), getDominio(acesso, acessosPorGrupos, INCLUIR, true));
							container.itensAcesso.put(BaseAgentClassLoader.decodeString(""), getDominio(acesso, acessosPorGrupos, ALTERAR, true));
							container.itensAcesso.put(AgentToReceive.decodeString(""), getDominio(acesso, acessosPorGrupos, EXCLUIR, true));
							container.itensAcesso.put(BaseAgentClassLoader.decodeString(""), getDominio(acesso, acessosPorGrupos, CONSULTAR, true));
							container.itensAcesso.put(AgentToReceive.decodeString(""), getDominio(acesso, acessosPorGrupos, CONFIGURAR, true));
							container.itensAcesso.put(BaseAgentClassLoader.decodeString(""), getDominio(acesso, acessosPorGrupos, CONFIGURAR_NUMERACAO, true));
							container.itensAcesso.put(AgentToReceive.decodeString(""), getDominio(acesso, acessosPorGrupos, DUPLICAR, true));
							container.itensAcesso.put(BaseAgentClassLoader.decodeString(""), getDominio(acesso, acessosPorGrupos, FILTRO_AVANCADO, true));
							container.itensAcesso.putAll(buildItensAcesso(resourceID, acesso, acessosPorGrupos));
						}

						containerMap.put(resourceID, container);
					}
				}
			}
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
		return containerMap;
	}

	/**
	 * Looks up the special access items of a screen, ordered by a fixed field; model failures are
	 * registered and rethrown as a new exception that keeps the original as cause.
	 */
	public static Collection getItensAcesso(String nomeTela) throws Exception {
		Collection<ItemAcessoVO> itensAcesso = null;
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getCoreFacade();
			FinderWrapper finder = new FinderWrapper(AgentToReceive.decodeString(""), BaseAgentClassLoader.decodeString(""), new Object[] { nomeTela });
			finder.setOrderBy(AgentToReceive.decodeString(""));
			Collection<ItemAcessoVO> valueObjectsItems = dwfFacade.findByDynamicFinderAsVO(finder);
			return valueObjectsItems;
		} catch (MGEModelException mge) {
			MGEModelException newMge = (MGEModelException) SKError.registry(TSLevel.ERROR, BaseAgentClassLoader.decodeString(""), new MGEModelException(mge.getMessage()));
			newMge.initCause(mge);
			throw newMge;
		}
	}

	public static Collection getItensAcessoPorSigla(String nomeTela, Collection<String> listSiglasItemAcesso) throws Exception {
		Collection<ItemAcessoVO> itensAcesso = null;
		// A null or empty sigla list returns an empty list without querying.
		if (listSiglasItemAcesso == null || listSiglasItemAcesso.isEmpty()) {
			itensAcesso = new ArrayList<ItemAcessoVO>();
		} else {
			try {
				EntityFacade dwfFacade = EntityFacadeFactory.getCoreFacade();
				FinderWrapper finder = new FinderWrapper(AgentToReceive.decodeString(""), BaseAgentClassLoader.decodeString(""), new Object[] { nomeTela, listSiglasItemAcesso });
				finder.setOrderBy(AgentToReceive.decodeString(""));
				Collection<ItemAcessoVO> valueObjectsItems = dwfFacade.findByDynamicFinderAsVO(finder);
				return valueObjectsItems;
			} catch (MGEModelException mge) {
				MGEModelException newMge = (MGEModelException) SKError.registry(TSLevel.ERROR, BaseAgentClassLoader.decodeString(""), new MGEModelException(mge.getMessage()));
				newMge.initCause(mge);
				throw newMge;
			}
		}
		return itensAcesso;
	}

	/**
	 * True only when the sigla has a mapped parameter and that parameter is false; unmapped siglas
	 * are never switched off.
	 */
	public static boolean isAcessoEspecialParamDesligado(String sigla) throws Exception {
		if (siglaParametro.containsKey(sigla)) {
			if (!(Boolean) MGECoreParameter.getParameter(siglaParametro.get(sigla))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A missing row is reported by FinderException and turns into null; an empty stored mask also
	 * becomes null.
	 */
	private static String getAcessoPermissao(String resourceID, BigDecimal idUser) throws Exception {
		String acesso = null;
		try {
			EntityFacade entityFacadeCad = EntityFacadeFactory.getCoreFacade();
			PermissaoVO permissaoVO = (PermissaoVO) entityFacadeCad.findEntityByPrimaryKey(AgentToReceive.decodeString(""), new Object[] { resourceID, idUser, BigDecimalUtil.ZERO_VALUE }).getValueObject();
			acesso = StringUtils.getEmptyAsNull(permissaoVO.getAcesso());
		} catch (FinderException fe) {
			acesso = null;
		}
		return acesso;
	}

	/**
	 * Builds special item entries for the resource and then for its parent prefix, if the pattern
	 * matches. Child items are read first, so a sigla defined on both keeps the child's domain.
	 */
	private static Map buildItensAcesso(String resourceID, String acesso, List<String> acessosPorGrupos) throws Exception {
		Map acoesEspeciais = new HashMap();

		Collection itens = getItensAcesso(resourceID);
		if (itens.size() > 0) {
			Iterator it = itens.iterator();
			while (it.hasNext()) {
				ItemAcessoVO item = (ItemAcessoVO) it.next();
				String sigla = item.getSigla();

				// A switched-off special item is granted without pass-on or group flags instead of
				// being read from the mask.
				if (isAcessoEspecialParamDesligado(sigla)) {
					acoesEspeciais.put(sigla, new Dominio(true, false, false));
					continue;
				}
				// The item's stored sequence places its domain after the standard slots; sequence
				// 1 reads bits 30 to 32.
				acoesEspeciais.put(sigla, getDominio(acesso, acessosPorGrupos, item.getSequencia().intValue(), false));
			}
		}

		Matcher parentResourceMatcher = parentResourcePattern.matcher(resourceID);
		if (parentResourceMatcher.find()) {
			// The parent ID is everything before the match start; a match at index 0 gives an
			// empty parent ID.
			String parentResourceID = resourceID.substring(0, parentResourceMatcher.start());
			itens = getItensAcesso(parentResourceID);

			Iterator it = itens.iterator();
			while (it.hasNext()) {
				ItemAcessoVO item = (ItemAcessoVO) it.next();
				String sigla = item.getSigla();
				if (acoesEspeciais.containsKey(item.getSigla())) {
					continue;
				}

				if (isAcessoEspecialParamDesligado(sigla)) {
					acoesEspeciais.put(sigla, new Dominio(true, false, false));
					continue;
				}
				acoesEspeciais.put(sigla, getDominio(acesso, acessosPorGrupos, item.getSequencia().intValue(), false));
			}
		}

		return acoesEspeciais;
	}

	/**
	 * Builds one domain from the own mask and the group masks. Own bits are read only when acesso
	 * is not null; with no own mask the default constructor leaves grupo true, so group masks can
	 * still grant the action.
	 */
	public static Dominio getDominio(String acesso, List<String> listGroupAcesso, int sequencia, boolean isPadrao) throws Exception {
		Dominio dominio = new Dominio();
		dominio.padrao = isPadrao;

		//Caso o parâmetro da ação padrão esteja desligado
		if (sequenciaParametro.containsKey(sequencia) && isPadrao && !(Boolean) MGECoreParameter.getParameter(sequenciaParametro.get(sequencia))) {
			dominio.permissao = true;
			dominio.repassar = false;
			dominio.grupo = false;
			return dominio;
		}

		// Standard ALTERAR (2) starts at bit 3; a special item with sequence 2 starts at 30 + 3 =
		// 33.
		int inicioDominio = isPadrao ? getInicioDominioPadrao(sequencia) : getInicioDominioEspecial(sequencia);

		if (acesso != null) {
			// The mask is hexadecimal, so "9" is binary 1001 and grants permission on INCLUIR (bit
			// 0) and ALTERAR (bit 3) with their pass-on and group bits cleared.
			BigInteger mask = new BigInteger(acesso, 16);
			int offset = inicioDominio + OFFSET_PERMISSAO;
			dominio.permissao = mask.testBit(offset);
			dominio.repassar = mask.testBit(inicioDominio + OFFSET_REPASSAR);
			dominio.grupo = mask.testBit(inicioDominio + OFFSET_GRUPO);
		}

		// With grupo set, dominioGrupo always exists; it keeps all-false flags when there are no
		// group masks.
		if (dominio.grupo) {
			dominio.dominioGrupo = new Dominio();
			if (listGroupAcesso != null && listGroupAcesso.size() > 0) {

				Boolean permissaoGrupo = false;
				Boolean repassarGrupo = false;

				// Group flags are OR-ed: one group with the bit set is enough, null entries are
				// skipped, and a later group without the bit does not clear it.
				for (String acessoGrupo : listGroupAcesso) {
					if (acessoGrupo != null) {
						BigInteger mask = new BigInteger(acessoGrupo, 16);
						if (mask.testBit(inicioDominio + OFFSET_PERMISSAO)) {
							permissaoGrupo = mask.testBit(inicioDominio + OFFSET_PERMISSAO);
						}

						if (mask.testBit(inicioDominio + OFFSET_REPASSAR)) {
							repassarGrupo = mask.testBit(inicioDominio + OFFSET_REPASSAR);
						}
					}
				}
				dominio.dominioGrupo.permissao = permissaoGrupo;
				dominio.dominioGrupo.repassar = repassarGrupo;
			}
		}
		return dominio;
	}

	// Os domínios especiais começam após os domínios padrão
	private static int getInicioDominioEspecial(int sequencia) {
		// Sequence 1 yields 30, sequence 3 yields 30 + 6 = 36.
		return (QTD_DOMINIOS_PADRAO * TAMANHO_DOMINIO) + ((sequencia - 1) * TAMANHO_DOMINIO);
	}

	public static int getInicioDominioPadrao(int sequencia) {
		// Sequence 1 yields 0 and FILTRO_AVANCADO (8) yields 21.
		return (sequencia - 1) * TAMANHO_DOMINIO;
	}

	/**
	 * True when any of the four CRUD permission bits is set: hex "8" (bit 3) gives true, hex "6"
	 * (bits 1 and 2) gives false. Pass-on and group bits never count.
	 */
	public static boolean hasAnyAccessByBitMap(String bitMask) {
		BigInteger bitMap = new BigInteger(bitMask, 16);
		BigInteger crudBitMask = new BigInteger(String.valueOf(ACESSO_DE_CRUD_BITMASK));
		BigInteger result = bitMap.and(crudBitMask);
		if (result.longValue() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * codigoPai null makes the main resolver look up the parent resource ID.
	 */
	public static MGEResourceAuthorization getMGEResourceAuthorization(String resourceID, BigDecimal idUser) throws Exception {
		return getMGEResourceAuthorization(resourceID, idUser, null);
	}

	/**
	 * Maps a screen code to its resource ID through a property of the screen control record; a
	 * missing property raises an IllegalArgumentException naming the code.
	 */
	public static MGEResourceAuthorization getMGEResourceAuthorization(BigDecimal codigoTela, BigDecimal idUsuario) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getCoreFacade();
		ControleTelaVO controleTelaVO = (ControleTelaVO) dwfFacade.findEntityByPrimaryKey(AgentToReceive.decodeString(""), new Object[] { codigoTela }).getValueObject();
		PropriedadeControleVO prop = controleTelaVO.getPropriedades(BaseAgentClassLoader.decodeString(""));
		if (prop == null)
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, AgentToReceive.decodeString(""),
					new IllegalArgumentException(BaseAgentClassLoader.decodeString("") + codigoTela));

		return getMGEResourceAuthorization(prop.getValor(), idUsuario);
	}

	/**
	 * Resolves rights of a single group: its own mask acts as the primary mask and no further
	 * group masks are consulted, with no super-user, flow or parent handling.
	 */
	public static MGEResourceAuthorization getMGEResourceGroupAuthorization(String resourceID, BigDecimal idUserGroup) throws Exception {
		if (StringUtils.getEmptyAsNull(resourceID) == null) {
			Exception exception = new Exception(AgentToReceive.decodeString(""));
			throw (Exception) SKError.registry(TSLevel.ERROR, BaseAgentClassLoader.decodeString(""), exception);
		}

		if (idUserGroup == null) {
			Exception exception = new Exception(AgentToReceive.decodeString(""));
			throw (Exception) SKError.registry(TSLevel.ERROR, BaseAgentClassLoader.decodeString(""), exception);
		}

		MGEResourceAuthorization container = new MGEResourceAuthorization(resourceID);

		List<BigDecimal> groupsIdUserIdGroup = new ArrayList<BigDecimal>();
		groupsIdUserIdGroup.add(idUserGroup);

		List<String> acessosPorGrupos = getAcessosPorGrupos(resourceID, groupsIdUserIdGroup);
		// No row for the group, or a row with an empty mask, yields a container with an empty map.
		if (StringUtils.getEmptyAsNull(acessosPorGrupos) == null || StringUtils.getEmptyAsNull(acessosPorGrupos.get(0)) == null) {
			return container;
		}
		String acesso = acessosPorGrupos.get(0);

		container.itensAcesso
				.put(BaseAgentClassLoader.decodeString(""), getDominio(acesso, new ArrayList<String>(), INCLUIR, true));
		container.itensAcesso
				.put(AgentToReceive.decodeString(""), getDominio(acesso, new ArrayList<String>(), ALTERAR, true));
		container.itensAcesso
				.put(BaseAgentClassLoader.decodeString(""), getDominio(acesso, new ArrayList<String>(), EXCLUIR, true));
		container.itensAcesso
				.put(AgentToReceive.decodeString(""), getDominio(acesso, new ArrayList<String>(), CONSULTAR, true));
		container.itensAcesso
				.put(BaseAgentClassLoader.decodeString(""), getDominio(acesso, new ArrayList<String>(), CONFIGURAR, true));
		container.itensAcesso
				.put(AgentToReceive.decodeString(""), getDominio(acesso, new ArrayList<String>(), CONFIGURAR_NUMERACAO, true));
		container.itensAcesso
				.put(BaseAgentClassLoader.decodeString(""), getDominio(acesso, new ArrayList<String>(), DUPLICAR, true));
		container.itensAcesso
				.put(AgentToReceive.decodeString(""), getDominio(acesso, new ArrayList<String>(), FILTRO_AVANCADO, true));

		container.itensAcesso.putAll(getMapaItensAcesso(resourceID, acesso));

		return container;
	}

	/**
	 * Special items for a group are built without group masks.
	 */
	private static Map getMapaItensAcesso(String resourceID, String acesso) throws Exception {
		return buildItensAcesso(resourceID, acesso, null);
	}

	/**
	 * JSON mirror of getAuthorizationConfig with the same session handling: a super-user flag and
	 * an array of sigla and boolean pairs, returned unencoded.
	 */
	public static JsonObject getAuthorizationConfigAsJson(String resourceID, BigDecimal idUser) throws Exception {
		JsonObject jsonAutorizacao = new JsonObject();

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			MGEResourceAuthorization container = getMGEResourceAuthorization(resourceID, idUser);

			jsonAutorizacao.addProperty(BaseAgentClassLoader.decodeString(""), container.isSup ? AgentToReceive.decodeString("") : BaseAgentClassLoader.decodeString(""));

			JsonArray arrayGruposAcessos = new JsonArray();
			for (String groupSigla : (Collection<String>) container.getAuthorizationGroups()) {
				JsonObject acessoJson = new JsonObject();
				acessoJson.addProperty(AgentToReceive.decodeString(""), groupSigla);
				acessoJson.addProperty(BaseAgentClassLoader.decodeString(""), container.hasAuthorization(groupSigla));

				arrayGruposAcessos.add(acessoJson);
			}
			jsonAutorizacao.add(AgentToReceive.decodeString(""), arrayGruposAcessos);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

		return jsonAutorizacao;
	}

	/**
	 * Wraps the JSON text, encoded, as a single property of a new object.
	 */
	public static JsonObject getAuthorizationSfConfig(String resourceID, BigDecimal idUser) throws Exception {
		JsonObject jsonConfig = getAuthorizationConfigAsJson(resourceID, idUser);
		JsonObject jsonRet = new JsonObject();
		jsonRet.addProperty(BaseAgentClassLoader.decodeString(""), MGEAuthorization.encodeText(jsonConfig.toString()));

		return jsonRet;
	}

	/**
	 * No access means both the own mask and the group list are empty; getAcessosPorGrupos returns
	 * null when no group has a row.
	 */
	private static boolean isSemAcesso(String acesso, List<String> acessosPorGrupos) {
		return (StringUtils.getEmptyAsNull(acesso) == null && StringUtils.getEmptyAsNull(acessosPorGrupos) == null);
	}

	/**
	 * Returns null rather than an empty list when no group has a row; a group whose row has an
	 * empty mask adds a null element, which getDominio skips.
	 */
	private static List<String> getAcessosPorGrupos(String resourceID, List<BigDecimal> listGroupIdGroup) throws Exception {
		List<String> listAcessos = null;
		for (BigDecimal idGroup : listGroupIdGroup) {
			try {
				EntityFacade entityFacadeCad = EntityFacadeFactory.getCoreFacade();
				PermissaoVO permissaoVO = (PermissaoVO) entityFacadeCad.findEntityByPrimaryKey(AgentToReceive.decodeString(""), new Object[] { resourceID, BigDecimalUtil.ZERO_VALUE, idGroup }).getValueObject();
				if (listAcessos == null) {
					listAcessos = new ArrayList<String>();
				}
				listAcessos.add(StringUtils.getEmptyAsNull(permissaoVO.getAcesso()));
			} catch (FinderException fe) {
				// O grupo pode não ter permissão cadastrada para o recurso
			}
		}

		return listAcessos;
	}

	/**
	 * Sets one bit per stored special sequence: sequence 2 with bitMapPos 0 sets bit 33. Siglas
	 * without a stored row add nothing.
	 */
	public static BigInteger generateBitMapMask(int bitMapPos, String entityName, Collection<String> siglasAcessos) throws Exception {
		Map<String, BigDecimal> bitMapSequencia = getValoresBitPorSigla(entityName, siglasAcessos);
		BigInteger toRet = BigInteger.ZERO;
		for (BigDecimal bitIndex : bitMapSequencia.values()) {
			int valSequencia = bitIndex.intValue();
			int inicioBit = getInicioDominioEspecial(valSequencia);
			toRet = toRet.setBit(inicioBit + bitMapPos);
		}

		return toRet;
	}

	private static Map<String, BigDecimal> getValoresBitPorSigla(String entityName, Collection<String> siglasAcessos) throws Exception {
		EntityFacade entityFacadeCad = EntityFacadeFactory.getCoreFacade();
		Collection<DynamicVO> bitMapSequencia = entityFacadeCad.findByDynamicFinderAsVO(
				new FinderWrapper(BaseAgentClassLoader.decodeString(""), AgentToReceive.decodeString(""), new Object[] { entityName, siglasAcessos }));

		// This local map hides the static field of the same name inside this method; a sigla seen
		// twice keeps its last sequence.
		Map<String, BigDecimal> siglaSequencia = new HashMap<String, BigDecimal>();
		for (DynamicVO dynamicVO : bitMapSequencia) {
			siglaSequencia.put(dynamicVO.asString(BaseAgentClassLoader.decodeString("")), (BigDecimal) dynamicVO.asBigDecimal(AgentToReceive.decodeString("")));
		}

		return siglaSequencia;
	}

	/**
	 * Runs the bulk query without the wrapping fragments.
	 */
	public static Map<String, MGEResourceAuthorization> getAllMGEResourceAuthorization(BigDecimal idUser) throws Exception {
		return getAllMGEResourceAuthorization(idUser, false);
	}

	/**
	 * First element is the user's own group field, or zero when empty; then every group membership
	 * whose date window contains today follows in query order.
	 */
	private static List<BigDecimal> getGruposHierarquia(BigDecimal idUser) throws Exception {
		List<BigDecimal> idsAcessos = new ArrayList();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO usuarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(AgentToReceive.decodeString(""), new Object[] { idUser });
		idsAcessos.add(BigDecimalUtil.getValueOrZero(usuarioVO.asBigDecimal(BaseAgentClassLoader.decodeString(""))));

		Collection<DynamicVO> listGroupVO = dwfFacade.findByDynamicFinderAsVO(
				new FinderWrapper(AgentToReceive.decodeString(""), BaseAgentClassLoader.decodeString(""), new Object[] { idUser }));
		for (DynamicVO userGroupVO : listGroupVO) {
			// Today is rounded through format and parse, so the comparison only uses the precision
			// of the date pattern.
			SimpleDateFormat dateFormat = new SimpleDateFormat(AgentToReceive.decodeString(""));
			Timestamp currentDate = new Timestamp(dateFormat.parse(dateFormat.format(new Date())).getTime());
			Timestamp initialDate = userGroupVO.asTimestamp(BaseAgentClassLoader.decodeString(""));

			// Memberships that start after today are skipped.
			if (currentDate.before(initialDate)) {
				continue;
			}
			
			Timestamp finalDate = userGroupVO.asTimestamp(AgentToReceive.decodeString(""));
			// A null end date means the membership has no end.
			if (finalDate != null && currentDate.after(finalDate)) {
				continue;
			}

			idsAcessos.add(userGroupVO.asBigDecimal(BaseAgentClassLoader.decodeString("")));
		}

		return idsAcessos;
	}

	/**
	 * Reverses the encoded form of getAuthorizationConfig: takes the text of the first content,
	 * decodes it and parses it, with DOCTYPE declarations rejected by the parser feature.
	 */
	public static Element uAuthorizationConfig(Element elementOriginal) {
		String configTemp = (String) elementOriginal.getContent(0).getValue();
		String configClean = MGEAuthorization.decodeText(configTemp);
		Document document = null;
		try {
			StringReader strReader = null;
			strReader = new StringReader(configClean);
			SAXBuilder saxBuilder = new SAXBuilder();
			saxBuilder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			document = saxBuilder.build(strReader);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return document.getRootElement();
	}

	/**
	 * Convenience check through the main resolver, with codigoPai looked up.
	 */
	public boolean possuiAcesso(String nomeTela, String sigla, BigDecimal usr_codigo) throws Exception {
		MGEResourceAuthorization container = getMGEResourceAuthorization(nomeTela, usr_codigo);
		return container.hasAuthorization(sigla);
	}

	/**
	 * Walks the static map, not the caller's list, so each standard sigla sets its bit at most
	 * once and unknown siglas are ignored.
	 */
	private static BigInteger setBitsPorSigla(int bitMapPos, Collection<String> siglasAcessos, BigInteger toRet) {
		for (String siglaBit : siglaSequencia.keySet()) {
			if (siglasAcessos.contains(siglaBit)) {
				Integer sequenciaBit = siglaSequencia.get(siglaBit);
				int inicioBit = getInicioDominioPadrao(sequenciaBit);
				toRet = toRet.setBit(inicioBit + bitMapPos);
			}
		}
		return toRet;
	}

	/**
	 * Verifica se o modulo está disponível
	 *
	 * @param codModulo Código do módulo que se deseja verificar
	 * @param parameter Parâmetro que contém os módulos que possuem acesso
	 * @return true se tiver acesso, false se não ou exception em caso de erro
	 */
	public static boolean hasAuthorizationModule(BigDecimal codModulo, String parameter) throws Exception {
		// A null parameter name means no module restriction.
		if (parameter == null) {
			return true;
		}

		// The properties file lives in the directory named by a system property; without the file
		// every module is allowed.
		File arquivo = new File(System.getProperty(BaseAgentClassLoader.decodeString("")), AgentToReceive.decodeString(""));
		if (!arquivo.exists()) {
			return true;
		}

		Properties properties = new Properties();
		properties.load(new FileInputStream(arquivo));

		// A parameter missing from the file or empty also allows every module.
		String listCodigos = StringUtils.getEmptyAsNull(properties.getProperty(parameter));
		if (listCodigos == null) {
			return true;
		}

		// List membership uses BigDecimal.equals, which compares scale as well as value.
		List<BigDecimal> codigos = ListBuilder.buildNumericListFromParameter(listCodigos);
		return codigos.contains(codModulo);
	}

	/**
	 * Result holder: resource ID, sigla to Dominio map, and the super-user flag that
	 * short-circuits every check.
	 */
	public static class MGEResourceAuthorization {
		public String resourceID = null;
		public Map itensAcesso = null;
		public boolean isSup = false; // Se eh o usuario de codigo 0

		/**
		 * All keys, granted or not, in the map's iteration order.
		 */
		public Collection getAuthorizationGroups() {
			Collection authorizationGroups = new ArrayList();

			Iterator it = itensAcesso.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				String key = (String) entry.getKey();

				authorizationGroups.add(key);
			}

			return authorizationGroups;
		}

		public List<String> getSiglasHasAuthorization() {
			List<String> retorno = new ArrayList<String>();
			Iterator it = itensAcesso.entrySet().iterator();

			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				Dominio value = (Dominio) entry.getValue();

				// Keeps keys granted by the own bit or by the group domain; for a super user every
				// key is kept, though that container's map is usually empty.
				if (!isSup && !value.permissao && (!value.grupo || !value.dominioGrupo.permissao)) {
					continue;
				}

				String key = (String) entry.getKey();

				retorno.add(key);
			}

			return retorno;
		}

		public Dominio getDominio(String groupName) {
			Dominio acesso = null;

			// A super user always gets a fresh all-true domain; unknown keys give a fresh
			// all-false domain instead of null.
			if (isSup) {
				return new Dominio(true, true, true);
			}

			acesso = (Dominio) itensAcesso.get(groupName);
			if (acesso != null) {
				return acesso;
			}

			return new Dominio(false, false, false);
		}

		/**
		 * Unknown keys are denied; known keys follow temPermissao.
		 */
		public boolean hasAuthorization(String acsName) {
			Dominio acesso = null;

			if (isSup) {
				return true;
			}

			acesso = (Dominio) itensAcesso.get(acsName);

			if (acesso != null) {
				return this.temPermissao(acesso);
			}

			return false;
		}

		/**
		 * True if any entry grants access, skipping standard entries whose switch parameter is off
		 * and one fixed key that is never counted.
		 */
		public boolean hasAnyAuthorization() throws Exception {
			if (isSup) {
				return true;
			}

			Iterator it = itensAcesso.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				Dominio value = (Dominio) entry.getValue();

				String key = (String) entry.getKey();

				if (siglaSequencia.containsKey(key)) {
					int valSequencia = siglaSequencia.get(key);
					if (sequenciaParametro.containsKey(valSequencia)) {
						if (!(Boolean) MGECoreParameter.getParameter(sequenciaParametro.get(valSequencia))) {
							continue;
						}
					}
				}

				if (this.temPermissao(value) && !Agent.unscramble("").equals(key)) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Own permission grants directly; otherwise the group flag and the group domain's
		 * permission must both be set. dominioGrupo is read only when grupo is true and the own
		 * bit is clear.
		 */
		private boolean temPermissao(Dominio value) {
			if (!value.permissao && (!value.grupo || !value.dominioGrupo.permissao)) {
				return false;
			} else {
				return true;
			}
		}

		public MGEResourceAuthorization(String resourceID) {
			this.resourceID = resourceID;
			itensAcesso = new HashMap();
		}
	}

	/**
	 * One three-bit slot: padrao marks a standard action, and dominioGrupo holds the OR of group
	 * masks when grupo is set.
	 */
	public static class Dominio {
		public boolean permissao = false;
		public boolean repassar = false;
		public boolean padrao = false;
		public boolean grupo = false;
		public Dominio dominioGrupo = null;

		public Dominio(boolean permissao, boolean repassar, boolean grupo, boolean padrao) {
			this(permissao, repassar, grupo);
			this.padrao = padrao;
		}

		public Dominio(boolean permissao, boolean repassar, boolean grupo) {
			this.permissao = permissao;
			this.repassar = repassar;
			this.grupo = grupo;
		}

		/**
		 * The no-argument form starts with grupo and padrao true, which getDominio relies on when
		 * the own mask is null.
		 */
		public Dominio() {
			this(false, false, true, true);
		}

	}

}
