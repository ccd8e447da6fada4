/*
 * Works out what a user may do on each screen resource from hex bitmaps stored in permission
 * records for the user and for the user's group. Each bitmap is read in 3-bit domains: seven
 * standard actions fill the first ten slots, and special items defined per resource follow from
 * bit 30. getDominio decodes one domain, and the lookup methods fetch the user and group strings
 * per resource or for all resources in one query. They then fill MGEResourceAuthorization maps
 * keyed by letter code. A user id whose intValue is 0 is a superuser, and duplication can be
 * switched off by a core parameter, which grants that domain.
 */
package br.com.meldaria.modelcore.auth;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.ItemAcessoVO;
import br.com.meldaria.modelcore.data.vo.PermissaoVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

import org.jdom.Element;

/**
 * Holds only static helpers and constants, apart from possuiAcesso, which is an instance method
 * that still performs a full lookup on each call.
 */
public class MGEAuthorizationManager implements Serializable {

	/**
	 * These are 1-based sequence indexes of the standard domains; getInicioDominioPadrao turns
	 * index n into start bit (n-1)*3, so CONSULTAR 4 reads bits 9, 10 and 11.
	 */
	public static final int INCLUIR = 1;
	public static final int ALTERAR = 2;
	public static final int EXCLUIR = 3;
	public static final int CONSULTAR = 4;
	public static final int CONFIGURAR = 5;
	public static final int CONFIGURAR_NUMERACAO = 6;
	public static final int DUPLICAR = 7;

	/**
	 * These are bit offsets inside one 3-bit domain: own permission, pass-on permission, and a
	 * flag that defers to the group bitmap.
	 */
	public static final int OFFSET_PERMISSAO = 0;
	public static final int OFFSET_REPASSAR = 1;
	public static final int OFFSET_GRUPO = 2;

	/**
	 * Ten standard slots of three bits reserve bits 0 to 29, so special items start at bit 30 even
	 * though only seven standard indexes are defined.
	 */
	public static final int QTD_DOMINIOS_PADRAO = 10;
	public static final int TAMANHO_DOMINIO = 3;

	/**
	 * These are the keys of itensAcesso; the builder methods put the same letters as literals, so
	 * both must change together.
	 */
	public static final String SIGLA_INCLUIR = "I";
	public static final String SIGLA_ALTERAR = "A";
	public static final String SIGLA_EXCLUIR = "E";
	public static final String SIGLA_CONSULTAR = "C";
	public static final String SIGLA_CONFIGURAR = "F";
	public static final String SIGLA_CONFIGURAR_NUMERACAO = "N";
	public static final String SIGLA_DUPLICAR = "D";

	public static final String INCLUIR_LABEL = "Incluir";
	public static final String ALTERAR_LABEL = "Alterar";
	public static final String EXCLUIR_LABEL = "Excluir";
	public static final String CONSULTAR_LABEL = "Consultar";
	public static final String CONFIGURAR_LABEL = "Configurar";
	public static final String CONFIGURAR_NUMERACAO_LABEL = "Numeração";
	public static final String DUPLICAR_LABEL = "Duplicar";
	// pattern identifica variações de tela para verificação de permissão no recurso
	// original em caso de variação.
	// Ex.: ad_tpscab__2
	private static final Pattern regexVariacaoTela = Pattern.compile("__[0-9]+", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Map com indice do dominio para o nome do parâmetro que liga o seu controle.
	 * Veja CONTROLE_POR_SINGLA
	 */
	private static final Map<Integer, String> CONTROLE_POR_PARAM = new HashMap<Integer, String>();

	static {
		// Only DUPLICAR is gated; when this parameter is false, getDominio grants the domain
		// outright and hasAnyAuthorization ignores it.
		CONTROLE_POR_PARAM.put(DUPLICAR, "controlar.acesso.duplicacao");
	}
	/**
	 * Map com sigla do dominio e indice para testbit. Veja CONTROLE_POR_PARAM
	 */
	private static final Map<String, Integer> CONTROLE_POR_SINGLA = new HashMap<String, Integer>();

	static {
		// Maps a letter back to its sequence index so hasAnyAuthorization can find the parameter
		// gate from a map key; special-item letters are absent here and are never skipped.
		CONTROLE_POR_SINGLA.put(MGEAuthorizationManager.SIGLA_INCLUIR, MGEAuthorizationManager.INCLUIR);
		CONTROLE_POR_SINGLA.put(MGEAuthorizationManager.SIGLA_ALTERAR, MGEAuthorizationManager.ALTERAR);
		CONTROLE_POR_SINGLA.put(MGEAuthorizationManager.SIGLA_EXCLUIR, MGEAuthorizationManager.EXCLUIR);
		CONTROLE_POR_SINGLA.put(MGEAuthorizationManager.SIGLA_CONSULTAR, MGEAuthorizationManager.CONSULTAR);
		CONTROLE_POR_SINGLA.put(MGEAuthorizationManager.SIGLA_CONFIGURAR, MGEAuthorizationManager.CONFIGURAR);
		CONTROLE_POR_SINGLA.put(MGEAuthorizationManager.SIGLA_CONFIGURAR_NUMERACAO,
				MGEAuthorizationManager.CONFIGURAR_NUMERACAO);
		CONTROLE_POR_SINGLA.put(MGEAuthorizationManager.SIGLA_DUPLICAR, MGEAuthorizationManager.DUPLICAR);
	}

	/**
	 * Retorna controle de acesso para um identificador de tela
	 * 
	 * @param idTela
	 * @param userID
	 * @return
	 * @throws Exception
	 */
	public static MGEResourceAuthorization getMGEResourceAuthorization(BigDecimal idTela, BigDecimal userID)
			throws Exception {
		// The screen id is resolved to its "resourceID" property, and the string overload does the
		// real lookup; a screen without that property raises IllegalArgumentException.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();

		ControleTelaVO conVO = (ControleTelaVO) dwfEntityFacade
				.findEntityByPrimaryKey("dd.ControleTela", new Object[] { idTela }).getValueObject();

		PropriedadeControleVO resourceIDPropVO = conVO.getPropriedades("resourceID");

		if (resourceIDPropVO == null) {
			throw new IllegalArgumentException(
					new StringBuilder("Propriedade 'resourceID Não definida para a tela ").append(idTela).toString());
		}

		return getMGEResourceAuthorization(resourceIDPropVO.getValor(), userID);
	}

	/**
	 * A module is open to every user when moduleID is null, when mge-acesso.properties is absent
	 * from the user's home directory, or when the module's key is missing or empty; otherwise the
	 * key holds a numeric list and userID must be in it.
	 */
	public static boolean hasAuthorizationModule(BigDecimal userID, String moduleID) throws Exception {
		if (moduleID != null) {
			File userHomeFile = new File(System.getProperty("user.home"), "mge-acesso.properties");

			if (!userHomeFile.exists()) {
				return true;
			}

			Properties prop = new Properties();

			prop.load(new FileInputStream(userHomeFile));

			String alowedUsers = StringUtils.getEmptyAsNull(prop.getProperty(moduleID));

			if (alowedUsers == null) {
				return true;
			}

			List parameters = ListBuilder.buildNumericListFromParameter(alowedUsers);

			return parameters.contains(userID);
		} else {
			// Se o moduleID for nulo retorna TRUE, pois autoriza para todos os módulos.
			return true;
		}
	}

	/**
	 * Retorna conjunto de {@code MGEResourceAuthorization} para todos os recursos
	 * do sistema.
	 * 
	 * @param userID
	 * @return
	 * @throws Exception
	 */
	public static Map<String, MGEResourceAuthorization> getAllMGEResourceAuthorization(BigDecimal userID) throws Exception {
		// Passes filterTree false, so resources with only a user access string are also returned.
		return getAllMGEResourceAuthorization(userID, false);
	}

	/**
	 * Retorna controle de acesso em formato de Element Jdom para um determinado recurso e usuario
	 * @param resourceID
	 * @param codUsu
	 * @return XML de configuracao de acesso
	 * @throws Exception 
	 */
	public static Element getAuthorizationConfig(String resourceID, BigDecimal codUsu) throws Exception {

		// The lookup runs inside its own JapeSession, which is closed in finally even when the
		// lookup fails; any exception is rethrown through MGEModelException.throwMe.
		JapeSession.SessionHandle hnd = null;
		Element result = new Element("authorization");

		try {
			hnd = JapeSession.open();

			MGEResourceAuthorization resourceAuthorization = getMGEResourceAuthorization(resourceID, codUsu);
			
			// For a superuser the map is empty, because the lookup returns before decoding, so the
			// element carries isSup="S" and no item children.
			result.setAttribute("isSup", resourceAuthorization.isSup ? "S" : "N");
			

			Iterator ite = resourceAuthorization.getAuthorizationGroups().iterator();

			while (ite.hasNext()) {
				String groupName = (String) ite.next();

				Element item = new Element("item");
				item.setAttribute("name", groupName);
				item.setAttribute("status", String.valueOf(resourceAuthorization.hasAuthorization(groupName)));

				result.addContent(item);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

		 return result;
	}
	
	/**
	 * Retorna conjunto de {@code MGEResourceAuthorization} para todos os recursos
	 * do sistema.
	 * 
	 * @param userID
	 * @param filterTree
	 * @return
	 * @throws Exception
	 */
	public static Map<String, MGEResourceAuthorization> getAllMGEResourceAuthorization(BigDecimal userID, boolean filterTree) throws Exception {
		// Result maps each resource id with any non-null ACESSO row for this user or group to its
		// authorization.
		Map<String, MGEResourceAuthorization> result = new HashMap<String, MGEResourceAuthorization>();

		if (userID == null)
			throw new Exception("Impossível retornar \"MGEResourceAuthorization\", pois \"userID\" é nulo!");

		// A user without a group yields zero here, so the group CASE column only matches rows
		// whose group is literally zero, which nullValue(CODGRUPO,0) > 0 excludes.
		BigDecimal groupFromUserID = getGroupFromUser(userID);

		JdbcWrapper jdbcWrapper = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			jdbcWrapper.setTranslateMacros(true);

			StringBuilder query = new StringBuilder();
			query.append("SELECT  RTRIM(IDACESSO) AS IDACESSO, ");
			// One grouped row per resource: ACESSO_USU takes the access string of the user's own
			// row and ACESSO_GRUPO that of the group's row, with MAX collapsing the non-matching
			// rows, which are NULL.
			query.append("   MAX(CASE WHEN nullValue(CODUSU,0) > 0 AND CODUSU = ? THEN");// user
			query.append("          ACESSO ");
			query.append("       ELSE NULL END) AS ACESSO_USU, ");
			query.append("   MAX(CASE WHEN nullValue(CODGRUPO,0) > 0 AND CODGRUPO = ? THEN");// group
			query.append("          ACESSO ");
			query.append("       ELSE NULL END) AS ACESSO_GRUPO ");
			query.append("FROM TDDPER WHERE (CODUSU = ? OR CODGRUPO = ?) AND ");// user | group
			query.append("ACESSO IS NOT NULL ");
			query.append("GROUP BY IDACESSO");

			StringBuffer finalQuery = new StringBuffer();
			
			// With filterTree, the grouped query becomes a subquery and only resources that have a
			// group access string are kept.
			if ( filterTree ) {
				finalQuery.append(" SELECT * FROM (");
				finalQuery.append(query);
				finalQuery.append(" )");
				finalQuery.append(" WHERE ACESSO_GRUPO IS NOT NULL");
			} else {
				finalQuery.append(query);
			}

			PreparedStatement ps = jdbcWrapper.getPreparedStatement(finalQuery.toString());

			// Parameter order matches the placeholders: user and group for the two CASE columns,
			// then user and group again for the WHERE clause.
			ps.setBigDecimal(1, userID);
			ps.setBigDecimal(2, groupFromUserID);
			ps.setBigDecimal(3, userID);
			ps.setBigDecimal(4, groupFromUserID);

			ResultSet rs = ps.executeQuery();

			while (rs.next()) {
				String resourceID = rs.getString("IDACESSO");

				MGEResourceAuthorization autho = new MGEResourceAuthorization(resourceID);

				// A superuser gets isSup and an empty map for every resource the query returns,
				// with no bits decoded.
				if (userID.intValue() == 0) {
					autho.isSup = true;
				} else {
					String acessoUsuario = StringUtils.getEmptyAsNull(rs.getString("ACESSO_USU"));
					String acessoGrupo = groupFromUserID == BigDecimal.ZERO ? null
							: StringUtils.getEmptyAsNull(rs.getString("ACESSO_GRUPO"));

					// Rows whose strings are both empty still get an entry, with an empty map, so
					// hasAuthorization answers false for every letter of that resource.
					if (acessoUsuario == null && acessoGrupo == null) {
						result.put(resourceID, autho);
						continue;
					}

					// Standard letters are decoded at their fixed bit positions, then the
					// resource's special items are merged in, and these can overwrite a standard
					// letter with the same code.
					autho.itensAcesso.put("I", getDominio(acessoUsuario, acessoGrupo, MGEAuthorizationManager.INCLUIR, true));
					autho.itensAcesso.put("A", getDominio(acessoUsuario, acessoGrupo, MGEAuthorizationManager.ALTERAR, true));
					autho.itensAcesso.put("E", getDominio(acessoUsuario, acessoGrupo, MGEAuthorizationManager.EXCLUIR, true));
					autho.itensAcesso.put("C", getDominio(acessoUsuario, acessoGrupo, MGEAuthorizationManager.CONSULTAR, true));
					autho.itensAcesso.put("F", getDominio(acessoUsuario, acessoGrupo, MGEAuthorizationManager.CONFIGURAR, true));
					autho.itensAcesso.put("N", getDominio(acessoUsuario, acessoGrupo, MGEAuthorizationManager.CONFIGURAR_NUMERACAO, true));
					autho.itensAcesso.put("D", getDominio(acessoUsuario, acessoGrupo, MGEAuthorizationManager.DUPLICAR, true));

					autho.itensAcesso.putAll(buildAcessosEspeciais(resourceID, acessoUsuario, acessoGrupo));
				}

				result.put(resourceID, autho);
			}
		} finally {
			// The JDBC session is closed in finally, so a failed query or a bad hex string does
			// not leave it open.
			if (jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}

		return result;
	}

	/**
	 * Retorna controle de acesso para um determinado recurso original
	 * 
	 * @param resourceID
	 * @param userID
	 * @return
	 * @throws Exception
	 */
	public static MGEResourceAuthorization getMGEResourceAuthorization(String resourceID, BigDecimal userID)
			throws Exception {
		// Empty and null resource ids are both rejected, because getEmptyAsNull maps empty text to
		// null.
		if (StringUtils.getEmptyAsNull(resourceID) == null)
			throw new Exception("Impossível retornar \"MGEResourceAuthorization\", pois \"resourceID\" é nulo!");
		if (userID == null)
			throw new Exception("Impossível retornar \"MGEResourceAuthorization\", pois \"userID\" é nulo!");

		MGEResourceAuthorization autho = new MGEResourceAuthorization(resourceID);

		// intValue drops any fraction, so an id such as 0.5 also counts as superuser; no
		// permission records are read for it.
		if (userID.intValue() == 0) {
			autho.isSup = true;
			return autho;
		}

		// The user string comes from the permission key (resource, user, 0) and the group string
		// from (resource, 0, group); each is null when no record exists.
		String acessoUsuario = getAcessoUsuario(resourceID, userID);
		String acessoGrupo = getAcessoGrupo(resourceID, getGroupFromUser(userID));

		// With no record for either, the map stays empty and every hasAuthorization call returns
		// false.
		if (StringUtils.getEmptyAsNull(acessoUsuario) == null && StringUtils.getEmptyAsNull(acessoGrupo) == null) {
			return autho;
		}

		autho.itensAcesso.put("I", getDominio(acessoUsuario, acessoGrupo, MGEAuthorizationManager.INCLUIR, true));
		autho.itensAcesso.put("A", getDominio(acessoUsuario, acessoGrupo, MGEAuthorizationManager.ALTERAR, true));
		autho.itensAcesso.put("E", getDominio(acessoUsuario, acessoGrupo, MGEAuthorizationManager.EXCLUIR, true));
		autho.itensAcesso.put("C", getDominio(acessoUsuario, acessoGrupo, MGEAuthorizationManager.CONSULTAR, true));
		autho.itensAcesso.put("F", getDominio(acessoUsuario, acessoGrupo, MGEAuthorizationManager.CONFIGURAR, true));
		autho.itensAcesso.put("N", getDominio(acessoUsuario, acessoGrupo, MGEAuthorizationManager.CONFIGURAR_NUMERACAO, true));
		autho.itensAcesso.put("D", getDominio(acessoUsuario, acessoGrupo, MGEAuthorizationManager.DUPLICAR, true));

		autho.itensAcesso.putAll(buildAcessosEspeciais(resourceID, acessoUsuario, acessoGrupo));

		return autho;
	}

	/**
	 * Retorna controle de acesso para um determinado recurso original e grupo
	 * 
	 * @param resourceID
	 *            Recurso alvo da consulta
	 * @param groupID
	 *            Grupo alvo da consulta
	 * @return
	 * @throws Exception
	 */
	public static MGEResourceAuthorization getMGEResourceGroupAuthorization(String resourceID, BigDecimal groupID)
			throws Exception {
		// Unlike the user lookup, this has no superuser shortcut, and the group id is used as
		// given.
		if (StringUtils.getEmptyAsNull(resourceID) == null)
			throw new Exception("Impossível retornar \"MGEResourceAuthorization\", pois \"resourceID\" é nulo!");
		if (groupID == null)
			throw new Exception("Impossível retornar \"MGEResourceAuthorization\", pois \"groupID\" é nulo!");

		MGEResourceAuthorization autho = new MGEResourceAuthorization(resourceID);
		String acessoGrupo = getAcessoGrupo(resourceID, groupID);

		if (StringUtils.getEmptyAsNull(acessoGrupo) == null) {
			return autho;
		}

		// The group string is passed as the user argument, so its bits fill the top-level flags;
		// with a null group string, any domain whose group bit is set gets a nested domain without
		// permission.
		autho.itensAcesso.put("I", getDominio(acessoGrupo, null, MGEAuthorizationManager.INCLUIR, true));
		autho.itensAcesso.put("A", getDominio(acessoGrupo, null, MGEAuthorizationManager.ALTERAR, true));
		autho.itensAcesso.put("E", getDominio(acessoGrupo, null, MGEAuthorizationManager.EXCLUIR, true));
		autho.itensAcesso.put("C", getDominio(acessoGrupo, null, MGEAuthorizationManager.CONSULTAR, true));
		autho.itensAcesso.put("F", getDominio(acessoGrupo, null, MGEAuthorizationManager.CONFIGURAR, true));
		autho.itensAcesso.put("N", getDominio(acessoGrupo, null, MGEAuthorizationManager.CONFIGURAR_NUMERACAO, true));
		autho.itensAcesso.put("D", getDominio(acessoGrupo, null, MGEAuthorizationManager.DUPLICAR, true));

		autho.itensAcesso.putAll(buildAcessosEspeciais(resourceID, acessoGrupo));

		return autho;
	}

	/**
	 * Used by the group-only lookup, where the group string already sits in the user slot.
	 */
	private static Map buildAcessosEspeciais(String resourceID, String acessoUsuario) throws Exception {
		return buildAcessosEspeciais(resourceID, acessoUsuario, null);
	}

	/**
	 * Each special item of the resource is decoded as a non-standard domain, so an item with
	 * sequencia 2 reads bits 33, 34 and 35 of both bitmaps.
	 */
	private static Map buildAcessosEspeciais(String resourceID, String acessoUsuario, String acessoGrupo)
			throws Exception {
		Map acessosEspeciais = new HashMap();
		Collection itensAcessoVOCollection = getItensAcesso(resourceID);

		if (itensAcessoVOCollection.size() > 0) {
			Iterator ite = itensAcessoVOCollection.iterator();
			while (ite.hasNext()) {
				ItemAcessoVO itemAcesso = (ItemAcessoVO) ite.next();
				acessosEspeciais.put(itemAcesso.getSigla(), getDominio(acessoUsuario, acessoGrupo,
						itemAcesso.getSequencia().intValue(), false));
			}
		}

		// verifica possível variação de tela com alias __0
		Matcher mVariacaoTela = regexVariacaoTela.matcher(resourceID);

		// For a variant id such as ad_tpscab__2, everything before the first "__" plus digits is
		// the original resource, and its items are added too.
		if (mVariacaoTela.find()) {
			// recupera id da tela original em caso de variação
			String origResourceID = resourceID.substring(0, mVariacaoTela.start());

			// recupera os itens de acesso originais de um ControleTela
			Collection origItensAcessoList = getItensAcesso(origResourceID);

			// The original's items are decoded from the variant's own bitmaps, and only letters
			// that the variant does not define already are added, so the variant's items win.
			Iterator ite = origItensAcessoList.iterator();

			while (ite.hasNext()) {
				ItemAcessoVO itemAcesso = (ItemAcessoVO) ite.next();

				// garante unicidade de acesso por domínio
				if (!acessosEspeciais.containsKey(itemAcesso.getSigla())) {
					acessosEspeciais.put(itemAcesso.getSigla(), getDominio(acessoUsuario, acessoGrupo,
							itemAcesso.getSequencia().intValue(), false));
				}
			}
		}

		return acessosEspeciais;
	}

	/**
	 * Delegates to the static lookup, so a null or empty resourceID or a null codUsu throws rather
	 * than returning false.
	 */
	public boolean possuiAcesso(String resourceID, String sigla, BigDecimal codUsu) throws Exception {
		MGEResourceAuthorization autho = getMGEResourceAuthorization(resourceID, codUsu);

		return autho.hasAuthorization(sigla);
	}

	/**
	 * Starts from the default Dominio (grupo true, padrao true); for example, with user "5"
	 * (binary 101) and INCLUIR at bit 0, permissao is true, repassar false and grupo true, so the
	 * group bitmap is also read.
	 */
	public static Dominio getDominio(String acessosUsuario, String acessosGrupo, int sequencia, boolean padrao)
			throws Exception {
		Dominio dominio = new Dominio();

		dominio.padrao = padrao;

		// The parameter gate applies only to standard domains, so a special item with sequence 7
		// is still read from its bits.
		if (CONTROLE_POR_PARAM.containsKey(sequencia) && padrao) {
			if (!(Boolean) (MGECoreParameter.getParameter(CONTROLE_POR_PARAM.get(sequencia)))) {
				dominio.permissao = true;
				dominio.repassar = false;
				dominio.grupo = false;

				return dominio;
			}
		}

		// The same sequence number maps to different bits depending on padrao: 1 reads bit 0 for a
		// standard domain but bit 30 for a special item.
		int inicioDominio = (padrao ? getInicioDominioPadrao(sequencia) : getInicioDominioNaoPadrao(sequencia));

		// When the user has no string, permissao and repassar stay false but grupo keeps its
		// default true, so the decision falls to the group bitmap.
		if (acessosUsuario != null) {
			// The string is parsed as hexadecimal, so non-hex text throws NumberFormatException;
			// bits beyond its length read as false.
			BigInteger bitMapUsuario = new BigInteger(acessosUsuario, 16);

			dominio.permissao = bitMapUsuario.testBit(inicioDominio + MGEAuthorizationManager.OFFSET_PERMISSAO);
			dominio.repassar = bitMapUsuario.testBit(inicioDominio + MGEAuthorizationManager.OFFSET_REPASSAR);
			dominio.grupo = bitMapUsuario.testBit(inicioDominio + MGEAuthorizationManager.OFFSET_GRUPO);
		}

		// The nested group domain takes only permission and pass-on from the group bitmap; with no
		// group string it keeps permissao false.
		if (dominio.grupo) {
			dominio.dominioGrupo = new Dominio();

			if (acessosGrupo != null) {
				BigInteger bitMapGrupo = new BigInteger(acessosGrupo, 16);

				dominio.dominioGrupo.permissao = bitMapGrupo
						.testBit(inicioDominio + MGEAuthorizationManager.OFFSET_PERMISSAO);
				dominio.dominioGrupo.repassar = bitMapGrupo
						.testBit(inicioDominio + MGEAuthorizationManager.OFFSET_REPASSAR);
			}
		}

		return dominio;
	}

	/**
	 * For example, sequence 1 starts at bit 30 and sequence 3 at bit 36.
	 */
	private static int getInicioDominioNaoPadrao(int indiceDominio) {
		int inicioDominiosNaoPadroes = QTD_DOMINIOS_PADRAO * TAMANHO_DOMINIO;

		// os domínios não padrão ficam no bitmap logo após os domínios padrão
		int inicioDominio = inicioDominiosNaoPadroes + ((indiceDominio - 1) * TAMANHO_DOMINIO);

		return inicioDominio;
	}

	/**
	 * Indexes start at 1; for example, DUPLICAR 7 starts at bit 18, while index 0 would give -3,
	 * and testBit rejects negative positions with ArithmeticException.
	 */
	public static int getInicioDominioPadrao(int indiceDominio) {
		return (indiceDominio - 1) * TAMANHO_DOMINIO;
	}

	/**
	 * The group comes from the user's CODGRUPO, and a null value becomes zero.
	 */
	private static BigDecimal getGroupFromUser(BigDecimal userID) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO usuario = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { userID });

		return BigDecimalUtil.getValueOrZero(usuario.asBigDecimal("CODGRUPO"));
	}

	/**
	 * Returns ItemAcessoVO rows for the resource sorted by sequencia; an MGEModelException is
	 * rewrapped with the same message and the original as cause.
	 */
	public static Collection getItensAcesso(String resourceID) throws Exception {
		Collection itensAcessoCollection = null;

		try {
			EntityFacade facade = EntityFacadeFactory.getCoreFacade();

			FinderWrapper finder = new FinderWrapper("dd.ItemAcesso", "this.idAcesso = ?",
					new Object[] { resourceID });

			finder.setOrderBy("this.sequencia");

			itensAcessoCollection = facade.findByDynamicFinderAsVO(finder);
		} catch (MGEModelException e) {
			MGEModelException modelException = new MGEModelException(e.getMessage());
			modelException.initCause(e);
			throw modelException;
		}

		return itensAcessoCollection;
	}

	/**
	 * FinderException means the user has no record, and the result is null; an empty access string
	 * is also turned into null.
	 */
	private static String getAcessoUsuario(String resourceID, BigDecimal userID) throws Exception {

		String acesso = null;

		try {
			EntityFacade facade = EntityFacadeFactory.getCoreFacade();

			PersistentLocalEntity entity = facade.findEntityByPrimaryKey("dd.Permissao",
					new Object[] { resourceID, userID, BigDecimalUtil.ZERO_VALUE });

			PermissaoVO permissao = (PermissaoVO) entity.getValueObject();

			acesso = StringUtils.getEmptyAsNull(permissao.getAcesso());
		} catch (FinderException e) {
			// sem permissão cadastrada para o usuário
		}

		return acesso;
	}

	/**
	 * This mirrors getAcessoUsuario with the user slot fixed to zero, so only group-level records
	 * match.
	 */
	private static String getAcessoGrupo(String resourceID, BigDecimal groupID) throws Exception {
		String acesso = null;

		try {
			EntityFacade facade = EntityFacadeFactory.getCoreFacade();

			PersistentLocalEntity entity = facade.findEntityByPrimaryKey("dd.Permissao",
					new Object[] { resourceID, BigDecimalUtil.ZERO_VALUE, groupID });

			PermissaoVO permissao = (PermissaoVO) entity.getValueObject();

			acesso = StringUtils.getEmptyAsNull(permissao.getAcesso());
		} catch (FinderException e) {
			// sem permissão cadastrada para o grupo
		}

		return acesso;
	}

	/**
	 * Holds the decoded bits of one domain, plus an optional nested domain with the group's bits.
	 */
	public static class Dominio {
		public boolean permissao;
		public boolean repassar;
		public boolean grupo;
		/**
		 * This is true for standard actions and false for per-resource special items, as set by
		 * getDominio.
		 */
		public boolean padrao;

		/**
		 * Set by getDominio only when grupo is true; domains built directly through the
		 * constructors leave it null.
		 */
		public Dominio dominioGrupo = null;

		public Dominio(boolean permissao, boolean repassar, boolean grupo) {
			this.permissao = permissao;
			this.repassar = repassar;
			this.grupo = grupo;
		}

		public Dominio(boolean permissao, boolean repassar, boolean grupo, boolean padrao) {
			this(permissao, repassar, grupo);

			this.padrao = padrao;
		}

		/**
		 * Defaults to grupo true so that, with no user bitmap, getDominio still consults the
		 * group.
		 */
		public Dominio() {
			this(false, false, true, true);
		}
	}

	/**
	 * itensAcesso maps each letter code to its Dominio; isSup overrides every check on it.
	 */
	public static class MGEResourceAuthorization {
		public String resourceID;
		public boolean isSup;
		public Map itensAcesso;

		public MGEResourceAuthorization(String resourceID) {
			this.resourceID = resourceID;

			itensAcesso = new HashMap();
		}

		/**
		 * Retorna lista de itens (siglas) que o usuario possui acesso
		 * 
		 * @return
		 */
		public List<String> getSiglasHasAuthorization() {

			// A letter is listed if the user is a superuser, holds permission directly, or defers
			// to a group that holds it; builder-made superuser maps are empty, so superusers get
			// an empty list from this method.
			List<String> siglas = new ArrayList<String>();
			Dominio dominio;

			Iterator ite = itensAcesso.entrySet().iterator();
			Map.Entry entry = null;
			while (ite.hasNext()) {
				entry = (Map.Entry) ite.next();
				dominio = (Dominio) entry.getValue();

				// verifica se o dominio possui permissao OU se possui ser for de grupo
				if (this.isSup || (dominio.permissao || (dominio.grupo && dominio.dominioGrupo.permissao))) {
					siglas.add((String) entry.getKey());
				}
			}

			return siglas;
		}

		/**
		 * Retorna se recurso possui alguma permissão para o usuário.
		 * 
		 * @return
		 * @throws Exception 
		 */
		public boolean hasAnyAuthorization() throws Exception {
			// Letters whose parameter gate is off are skipped, because getDominio grants them
			// unconditionally and they would otherwise make every resource look accessible.
			if (this.isSup) {
				return true;
			}
			
			Iterator ite = itensAcesso.entrySet().iterator();

			while (ite.hasNext()) {
				Map.Entry iteEntry = (Map.Entry) ite.next();
				Dominio dominio = (Dominio) iteEntry.getValue();
				String sigla = (String) iteEntry.getKey();
				
				if (CONTROLE_POR_SINGLA.containsKey(sigla)) {
					int sequencia = CONTROLE_POR_SINGLA.get(sigla);
					
					if (CONTROLE_POR_PARAM.containsKey(sequencia)) {
						if ( !((Boolean) (MGECoreParameter.getParameter(CONTROLE_POR_PARAM.get(sequencia)))) ) {
							continue;
						}
					}
				}

				if (dominioTemPermissao(dominio)) {
					return true;
				}
			}

			return false;
		}

		// verifica se o dominio possui permissao OU se possui ser for de grupo
		private boolean dominioTemPermissao(Dominio dominio) {
			// dominioGrupo is only read when grupo is true, which getDominio pairs with a non-null
			// nested domain.
			if (dominio.permissao || (dominio.grupo && dominio.dominioGrupo.permissao)) {
				return true;
			}

			return false;
		}

		/**
		 * Retorna a lista dos domínios de um determinado recurso original.
		 * 
		 * @return
		 */
		public Collection getAuthorizationGroups() {
			// Keys come back in HashMap iteration order, which is not sorted and not stable across
			// map changes.
			Collection result = new ArrayList();
			Iterator ite = this.itensAcesso.entrySet().iterator();

			while (ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next();

				String domainName = (String) entry.getKey();

				result.add(domainName);
			}

			return result;
		}

		/**
		 * Retorna se o usuario possui autorização para o dominio de um determinado
		 * recurso original.
		 * 
		 * Se o usuário for super usuário retorna sempre TRUE.
		 * 
		 * @param sigla
		 * @return
		 */
		public boolean hasAuthorization(String sigla) {
			// A letter absent from the map, such as one for a resource with no records, returns
			// false.
			if (this.isSup) {
				return true;
			}

			Dominio dominio = null;

			dominio = (Dominio) this.itensAcesso.get(sigla);

			if (dominio != null) {
				if (dominio.permissao || (dominio.grupo && dominio.dominioGrupo.permissao)) {
					return true;
				} else {
					return false;
				}
			}

			return false;
		}

		/**
		 * A superuser gets a fresh all-true domain with no nested group, and an unknown letter
		 * gets an all-false one; these instances are not stored in the map.
		 */
		public Dominio getDominio(String sigla) {
			if (this.isSup) {
				return (new Dominio(true, true, true));
			}

			Dominio dominio = null;

			dominio = (Dominio) this.itensAcesso.get(sigla);

			if (dominio != null) {
				return dominio;
			}

			return (new Dominio(false, false, false));
		}
	}
}
