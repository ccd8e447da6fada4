/*
 * Records who created and last changed each named customization in the RegistroPersonalizacoes
 * entity, and blocks customization edits depending on a configuration parameter, the current
 * screen's resource id and the logged-in user. updatePersonalization finds the latest record for
 * an id, then either stamps a new change date and name on that row or inserts a new row that keeps
 * the first creation date. The current user comes from the "usuario_logado" session property,
 * resolved through the Usuario entity. The create and update paths print and swallow their
 * exceptions, while insereAccountPartner, userCodParCtx and the check methods let them reach the
 * caller.
 */
package br.com.meldaria.modelcore.helper.gerenciapersonalizacao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.evo.account.AccountHelper;
import br.com.meldaria.modelcore.evo.account.AccountInfo;
import br.com.meldaria.modelcore.model.gerenciapersonalizacao.PersonalizationObject;
import br.com.meldaria.modelcore.model.gerenciapersonalizacao.UserPersonalization;
import br.com.meldaria.modelcore.model.gerenciapersonalizacao.resolver.PersonalizationObjectResolver;
import br.com.meldaria.modelcore.model.gerenciapersonalizacao.resolver.UserPersonalizationResolver;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PersonalizationManagementHelper {

	/**
	 * Resource ids checked by isResourceIdInPersonalizationList against the current service call;
	 * filled once by the static block below.
	 */
	public static final List<String> resourceIds = new ArrayList<>();
	public static String[] instancias;
	static {
		resourceIds.add("br.com.meldaria.gerenciadorDeObjetos");
		resourceIds.add("br.com.meldaria.core.cfg.TelasPersonalizadas");
		resourceIds.add("br.com.meldaria.edi.config.arquivo.remessa");
		resourceIds.add("br.com.meldaria.configuracao.arquivo.retorno");
		resourceIds.add("br.com.meldaria.core.cfg.RelFormatados");
		resourceIds.add("br.com.meldaria.core.cfg.DicionarioDados");
		resourceIds.add("br.com.meldaria.core.cfg.DashboardBuilder");
		resourceIds.add("br.com.meldaria.core.cfg.GadgetBuilder");
		resourceIds.add("br.com.meldaria.configuracao.arquivo.remessa");
		resourceIds.add("br.com.meldaria.mge.cad.ssempacotador");
		
		// Names accepted by verificarInstancia; any other name makes it return false.
		instancias = new String[] { "DetalheRetornoMovimentoBco", "FormatadorRemessa", "Instancia", "Campo",
				"PacotesMeldariaStore", "Dashboard", "Gadget", "ItemRemessa", "RegrasCustomizadas", "Relatorio",
				"RetornoMovimentoBancario", "dd.Instancia" };
	}

	/**
	 * Builds the record with the current user and inserts it as a new row; creationDate is null
	 * when updatePersonalization finds no earlier record for the id.
	 */
	public static void createPersonalization(String pk, String nome, String tipo, Timestamp creationDate) {
		try {
			UserPersonalization userPersonalization = PersonalizationManagementHelper.getCurrentUserPersonalization();
			PersonalizationObject personalizationObject = new PersonalizationObject(pk, nome, tipo, userPersonalization,
					creationDate);
			PersonalizationManagementHelper.insertPersonalization(personalizationObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Example: a record saved by user 5 of company A. If user 5 of company A edits it, that row's
	 * name and change date are updated in place. If user 7 of company A, or any user of company B,
	 * edits it, a new row is inserted that copies the original creation date, so the first
	 * creation date is kept across users.
	 */
	public static void updatePersonalization(String pk, String nome, String tipo) {
		try {
			PersonalizationObject personalizationObject = PersonalizationManagementHelper.getByPersonalization(pk);
			if (personalizationObject == null) {
				createPersonalization(pk, nome, tipo, null);
			} else {
				UserPersonalization userPersonalization = PersonalizationManagementHelper
						.getCurrentUserPersonalization();
				if (userPersonalization.getCompanyId()
						.equals(personalizationObject.getUserPersonalization().getCompanyId())) {
					if (PersonalizationManagementHelper.userChangeIsEqualCreation(userPersonalization,
							personalizationObject.getUserPersonalization())) {
						PersonalizationManagementHelper.updateChangePersonalization(personalizationObject.getCodSeq(),
								nome);
					} else {
						createPersonalization(pk, nome, tipo, personalizationObject.getCreationDate());
					}
				} else {
					createPersonalization(pk, nome, tipo, personalizationObject.getCreationDate());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Updates the row whose primary key is codseq, changing only the change date and the name; the
	 * type is left as stored.
	 */
	private static void updateChangePersonalization(BigDecimal codseq, String nome) {
		try {
			JapeWrapper dao = JapeFactory.dao("RegistroPersonalizacoes");
			((FluidUpdateVO) ((FluidUpdateVO) dao.prepareToUpdateByPK(new Object[] { codseq })
					.set("DTALTERACAO", TimeUtils.getNow())).set("NOMEPERSONALIZACAO", nome)).update();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only the user codes are compared; the caller passes the current user first and the record's
	 * creator second.
	 */
	private static boolean userChangeIsEqualCreation(UserPersonalization userPersonalizationOld,
			UserPersonalization userPersonalizationNew) throws Exception {
		if (userPersonalizationOld.getCodUsu().equals(userPersonalizationNew.getCodUsu()))
			return true;
		return false;
	}

	private static UserPersonalization getCurrentUserPersonalization() throws Exception {
		// The session property holds the logged-in user's code; null means nobody is logged in,
		// and null is returned without opening a session.
		BigDecimal authInfo = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		if (authInfo == null)
			return null;
		JapeSession.SessionHandle hnd = null;
		try {
			// The session is opened here and closed in finally, so the lookup is released even
			// when the resolver throws.
			hnd = JapeSession.open();
			JapeWrapper dao = JapeFactory.dao("Usuario");
			DynamicVO vo = dao.findByPK(new Object[] { authInfo });
			return UserPersonalizationResolver.getUserPersonalizationFromVO(vo);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Each call writes a new row rather than changing an existing one. DEVID stores the developer
	 * flag as "S" or "N", and DTCRIACAO may be null.
	 */
	private static void insertPersonalization(PersonalizationObject personalizationObject) {
		try {
			JapeWrapper dao = JapeFactory.dao("RegistroPersonalizacoes");
			((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) dao
					.create().set("CODUSU", personalizationObject.getUserPersonalization().getCodUsu()))
							.set("CODSANKHYAID", personalizationObject.getUserPersonalization().getAccountId()))
									.set("DEVID", personalizationObject.getUserPersonalization().isDevelepor() ? "S" : "N"))
							.set("DTCRIACAO", personalizationObject.getCreationDate())).set("DTALTERACAO", TimeUtils.getNow()))
						.set("TIPPERSONALIZACAO", personalizationObject.getType()))
					.set("IDPERSONALIZACAO", personalizationObject.getId()))
					.set("NOMEPERSONALIZACAO", personalizationObject.getName()))
					.set("COMPANYID", personalizationObject.getUserPersonalization().getCompanyId())).save();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static PersonalizationObject getByPersonalization(String id) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			JapeWrapper dao = JapeFactory.dao("RegistroPersonalizacoes");
			// Picks the row whose change date equals the latest change date recorded in TSIPNZ for
			// this id. updatePersonalization treats a null result as "no record yet".
			DynamicVO vo = dao.findOne(
					"DTALTERACAO = (SELECT MAX(DTALTERACAO) FROM TSIPNZ WHERE IDPERSONALIZACAO = ?)",
					new Object[] { id });
			return PersonalizationObjectResolver.getPersonalizationObjectFromVO(vo);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Joins the ids with commas inside parentheses, e.g. ("10", "20") gives "(10,20)", one id
	 * gives "(10)" and no ids give "()".
	 */
	public static String assembleCompositeKey(String... ids) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("(");
		for (int id = 0; id < ids.length; id++) {
			buffer.append(ids[id]);
			if (id != ids.length - 1) {
				buffer.append(",");
			}
		}
		buffer.append(")");
		return buffer.toString();
	}

	/**
	 * Writes codParc into ACCOUNTPARTNER for the given user with a native UPDATE. The finally
	 * block closes the session and releases the SQL and JDBC resources whether or not the update
	 * fails, and the exception is rethrown to the caller.
	 */
	public static void insereAccountPartner(BigDecimal codUsu, String codParc) throws Exception {
		JapeSession.SessionHandle hnd = JapeSession.open();

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();

		ResultSet rs = null;
		NativeSql nSql = new NativeSql(jdbc);
		try {
			nSql.appendSql("UPDATE TSIUSU SET ACCOUNTPARTNER = :codParc WHERE CODUSU = :codUsu");
			nSql.setNamedParameter("codParc", codParc);
			nSql.setNamedParameter("codUsu", codUsu);
			nSql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			JapeSession.close(hnd);
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(nSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Reads ACCOUNTPARTNER from the logged-in user's Usuario record; returns null when no record
	 * is found for the user id.
	 */
	public static BigDecimal userCodParCtx(AuthenticationInfo authInfo) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO userVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", authInfo.getUserID());
		if (userVo != null) {
			return (userVo.asBigDecimal("ACCOUNTPARTNER"));
		}
		return null;
	}

	/**
	 * Without account info the user cannot be linked to an account, so the result is false.
	 */
	public static boolean isUserLoggedAccountId(AuthenticationInfo authInfo) throws Exception {
		AccountInfo accountInfo = authInfo.getAccountInfo();
		if (accountInfo != null) {
			return AccountHelper.isAccountId(accountInfo);
		}
		return false;
	}

	/**
	 * Always throws: registers error CORE_F00006, whose HTML message asks the user to link the
	 * login to an account and offers a link that opens the account welcome screen.
	 */
	public static void generateException() throws Exception {
		throw SKError.registry(TSLevel.ERROR, "CORE_F00006", new Exception(
				"Para salvar ou alterar uma personalização é necessário estar vinculado a um Meldaria ID. <br> <br><a href=\"#\" onclick=\"parent.window.workspace.showAccountWelcome()\">Clique aqui</a> para realizar o login com o Meldaria ID."));

	}

	/**
	 * True only when the name is in instancias and the requirement parameter is enabled; an
	 * exception while reading the parameter is printed and yields false.
	 */
	public static boolean verificarInstancia(String instancia) {
		try {
			if (!Arrays.asList(instancias).contains(instancia)) {
				return false;
			}
			if (!isCheckParameters()) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads the parameter that says whether customization changes require a linked account.
	 */
	public static boolean isCheckParameters() throws Exception {
		return MGECoreParameter.getParameterAsBoolean("br.com.meldaria.mge.exigeskidpnz");
	}

	/**
	 * Outside a service call there is no current context, so the screen is treated as not in the
	 * list.
	 */
	private static boolean isResourceIdInPersonalizationList() {
		ServiceContext sctx = ServiceContext.getCurrent();
		if (sctx != null) {
			return resourceIds.contains(sctx.getResourceId());
		}
		return false;
	}

	/**
	 * Skipped entirely when the session's download property is true. Otherwise it throws
	 * CORE_F00008 only when the parameter is on, the current screen's resource id is in
	 * resourceIds and the current user is flagged as SUP.
	 */
	public static void checkisIsSupAndCheckParam() throws Exception {
		if (!JapeSession.getPropertyAsBoolean("br.com.meldaria.com.meldaria.place.download", null)) {
			if (isCheckParameters() && isResourceIdInPersonalizationList()) {
				AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
				if (authInfo != null && authInfo.isSUP()) {
					throw SKError.registry(TSLevel.ERROR, "CORE_F00008", new Exception(
							"Para criar, alterar, duplicar ou excluir registros nesta tela, é necessário estar logado com um usuário do Meldaria OM que possua vínculo com o Meldaria ID. Realize o login com um usuário com vínculo com o Meldaria ID para realizar as ações desejadas."));

				}
			}
		}
	}
}
