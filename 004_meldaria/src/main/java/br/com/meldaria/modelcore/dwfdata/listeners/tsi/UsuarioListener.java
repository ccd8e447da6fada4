/*
 * Enforces rules on user records as the persistence layer inserts, updates, loads and deletes
 * them, rejecting bad input through SKError.registry and rewriting fields before they are stored.
 * Before insert and update, the raw password in INTERNO is checked and replaced by an MD5 hash
 * tied to the user name, e-mails are lowercased and validated, and the user name, network user and
 * checkout token are kept unique through DWF facade finders. When a checkout is installed, the
 * insert, update and delete hooks also derive a profile code, flag version updates and clear PDV
 * links. After insert the listener re-creates relationship rows from a user code left in the
 * JapeSession, and after update it hands changed name, e-mail and CPF to LoginUnicoHelper.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.CaixaHelper;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.labs.loginunico.LoginUnicoHelper;
import br.com.meldaria.modelcore.labs.loginunico.Usuario;
import br.com.meldaria.modelcore.util.ACHelper;
import br.com.meldaria.modelcore.util.CheckoutUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.LoginConfiguration;
import br.com.meldaria.modelcore.util.LoginOption;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MptsYcrVOUtil;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.modelcore.util.ValidadorSenha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.PasswordFormat;
import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorCpfCnpj;
import com.meldaria.util.ValidadorEmail;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

import org.jdom.Element;

/**
 * The hooks keep no per-call state in fields; what they share comes from JapeSession properties,
 * MGECoreParameter values and the event itself.
 */
public class UsuarioListener extends PersistenceEventAdapter {

	/**
	 * Comma-separated field names handed to isModifingAny in beforeUpdate; an update touching any
	 * of them logs the user code with every modified field name, not only the ones listed here.
	 */
	private static final String CAMPOS_PERFIL = "ACESSAFORMULAREL,ACESSOVISUALCAB,ALTCTAFAT,ALTCTAIMPBOL,"
			+ "ALTORDCFECH,APENASCOMPLIB,APROVCOT,AVISAVARPRECO,BAIXADESP," + "BAIXAREC,CAIXA,CODCENCUSPAD,"
			+ "CODCONTATOPERFIL,CODCTABCOINT,CODCTABCOINT2,CODEMP,CODFUNC," + "CODGRUPO,CODIDECONECT,CODPARC,"
			+ "CODPARCPERFIL,CODPERFIL,CODVEND,CONTACESSO,CONTAGOL," + "CPF,EMAIL,EMAILSOLLIB,EXCLIBORC,"
			+ "EXIBIRVALANALRENT," + "GESTOR,IDPERFILECONECT,IMPLANTADOR," + "IMPNFCENTRAL,INSTALAPACOTESS,"
			+ "INTEGRAECONECT,NIVEL,NIVELACESSO," + "OPERACIONAL,PERMALTMOEDA,PERMEXPREL,PERMIMPRIMEREL,"
			+ "PERMREPERRO,PROPRIETARIO,RENDIASVALJUR," + "RESTRINGECART,RG,SELECTWCAPO," + "TEMECF,TIMBAIXAWORD,"
			+ "TIMBAIXTITRECABE,TIMVERTODASFACS,TOLERANCIAACESSO,"
			+ "TOPBAIXADESPESA,TOPBAIXARECEITA,VERCABPROPRIA,VISACESOUTUSU,"
			+ "VLRMAXAUT,ACCOUNTID,ACESSOPDVCANCITENS," + "ACESSOPDVSANG,ACESSOPDVSUPR,ACESSOPDVSANGPDESP,"
			+ "DESCTOTALNOTAPDV,ACCOUNTPARTNER,TIPOUSU," + "IMP2SANSUPCAI,ABREGAVETA,XPTOO";

	/**
	 * Values of the "padrao.entrada.dados" parameter that getNomeUsu maps to upper and lower case;
	 * any other value leaves the name as typed.
	 */
	private static int MAIUSCULO = 0;
	private static int MINUSCULO = 1;

	public void afterInsert(PersistenceEvent event) throws Exception {
		// The session property carries the code of a user whose relationships the new user takes
		// over; when it is absent the default "0" gives zero and nothing is re-created.
		BigDecimal oldCodUsu = BigDecimalUtil.valueOf((String) JapeSession.getProperty("usuario.old.codusu", "0"));
		if (oldCodUsu.intValue() > 0) {
			DynamicVO vo = (DynamicVO) event.getVo();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			// Three passes re-create relationship rows with the new code in place of the old one:
			// TIPO 'F' rows owned by the old user, TIPO 'G' rows where the old user is on the
			// CODUSUREL side, and TIPO 'G' rows owned by the old user. With old code 7 and new
			// code 15, a row CODUSU 7, TIPO 'G' is created again as CODUSU 15, TIPO 'G'; the rows
			// found for 7 are not removed here.
			Collection membrosVO = entityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("RelacionamentoUsuario", "this.CODUSU = ? AND this.TIPO = 'F'", oldCodUsu));
			Iterator ite = membrosVO.iterator();
			while (ite.hasNext()) {
				DynamicVO itemVO = (DynamicVO) ite.next();
				itemVO.setProperty("CODUSU", vo.asBigDecimal("CODUSU"));
				entityFacade.createEntity("RelacionamentoUsuario", (EntityVO) itemVO);
			}
			Collection gerentesVO = entityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("RelacionamentoUsuario", "this.CODUSUREL = ? AND this.TIPO = 'G'", oldCodUsu));
			Iterator ite1 = gerentesVO.iterator();
			while (ite1.hasNext()) {
				DynamicVO itemVO = (DynamicVO) ite1.next();
				itemVO.setProperty("CODUSUREL", vo.asBigDecimal("CODUSU"));
				entityFacade.createEntity("RelacionamentoUsuario", (EntityVO) itemVO);
			}
			Collection subordinadosVO = entityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("RelacionamentoUsuario", "this.CODUSU = ? AND this.TIPO = 'G'", oldCodUsu));
			Iterator ite2 = subordinadosVO.iterator();
			while (ite2.hasNext()) {
				DynamicVO itemVO = (DynamicVO) ite2.next();
				itemVO.setProperty("CODUSU", vo.asBigDecimal("CODUSU"));
				entityFacade.createEntity("RelacionamentoUsuario", (EntityVO) itemVO);
			}
		}
	}

	/**
	 * Checks run in order and the first failing one throws, aborting the insert; INTERNO is hashed
	 * before any lookup runs.
	 */
	public void beforeInsert(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) event.getVo();
		String nomeUsu = (String) vo.getProperty("NOMEUSU");
		if (com.meldaria.util.StringUtils.isEmpty(nomeUsu))
			throw SKError.registry(TSLevel.ERROR, "CORE_E06521",
					new PersistenceException("Por favor, preencha o campo referente ao nome do usuário."));
		// With a password typed in, the name is first put in the configured case, so under
		// parameter 0 the hash for "Ana" is computed from "ANA"; the NOMEUSU held in the VO is not
		// changed here.
		if (vo.getProperty("INTERNO") != null) {
			String interno = vo.getProperty("INTERNO").toString();
			nomeUsu = (String) vo.getProperty("NOMEUSU");
			nomeUsu = getNomeUsu(nomeUsu);
			String nomeCPLT = (String) vo.getProperty("NOMEUSUCPLT");
			// Strength is checked against the plain text, before it is replaced by the hash.
			ValidadorSenha.validaSenha(interno, nomeUsu, nomeCPLT);
			String senhaHex = PasswordFormat.getSenhaHexMD5(nomeUsu, interno);
			vo.setProperty("INTERNO", senhaHex);
		} else if (vo.getProperty("ACCOUNTEMAIL") != null && isAccountEnabled()) {
			nomeUsu = (String) vo.getProperty("NOMEUSU");
			String senhaHex = PasswordFormat.getSenhaHexMD5(nomeUsu,
					UUID.randomUUID().toString().substring(0, 10));
			vo.setProperty("INTERNO", senhaHex);
		} else {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03439",
					new PersistenceException("Por favor, preencha o campo 'senha'."));
		}

		vo.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
		// SENHASMTP goes through cryptSmtpPassword before MptsYcrVOUtil.before;
		// afterLoadValueObject applies the matching afterLoad on reads.
		MptsYcrVOUtil.before(vo, "SENHASMTP", PasswordFormat.cryptSmtpPassword(vo.asString("SENHASMTP")));
		validaTOPDespesa(dwfEntityFacade, vo.asBigDecimal("TOPBAIXADESPESA"));
		validaTOPReceita(dwfEntityFacade, vo.asBigDecimal("TOPBAIXARECEITA"));
		// The name must not match any NOMEUSU nor another user's USUREDE, and the network user is
		// checked against both columns too, so one login string cannot belong to two users in
		// either column.
		verificarNomeUsuarioRepetido(dwfEntityFacade, vo.asString("NOMEUSU"));
		verificarNomeUsuarioRedeRepetido(dwfEntityFacade, vo.asString("NOMEUSU"), vo.asInt("CODUSU"));
		String usuRede = StringUtils.getNullAsEmpty(vo.asString("USUREDE"));
		verificarNomeUsuarioRedeRepetido(dwfEntityFacade, usuRede, vo.asInt("CODUSU"));
		verificarNomeUsuarioRepetido(dwfEntityFacade, usuRede);
		String email = com.meldaria.util.StringUtils.getNullAsEmpty(vo.asString("EMAIL")).toLowerCase();
		if (!"".equals(email) && !ValidadorEmail.isValid(email))
			throw SKError.registry(TSLevel.ERROR, "CORE_E03440",
					new PersistenceException("Informe um E-Mail válido."));
		vo.setProperty("EMAIL", email);

		String emailLiberacao = com.meldaria.util.StringUtils.getNullAsEmpty(vo.asString("EMAILSOLLIB")).toLowerCase();
		if (!"".equals(emailLiberacao) && !ValidadorEmail.isValid(emailLiberacao)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03441",
					new PersistenceException("Informe um E-Mail p/ Solicitação de Liberação válido."));
		}
		// An empty LOCALE skips the check; a filled one must be supported by I18nManager.
		if ((StringUtils.getEmptyAsNull(vo.asString("LOCALE")) != null)
				&& !I18nManager.localeSuportado(vo.asString("LOCALE")))
			throw SKError.registry(TSLevel.ERROR, "CORE_E03442",
					new Exception("O idioma selecionado ainda não encontra-se disponível"));
		vo.setProperty("EMAILSOLLIB", emailLiberacao);
		validaCpf(vo.asString("CPF"));

		validaConfigEConect(vo);
		// Verifica se tem o checkout instalado
		JdbcWrapper jdbc = event.getJdbcWrapper();
		// On insert there is no old VO, so validaPerfil always derives CODPERFIL and the token is
		// checked only when filled in.
		if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
			validaPerfil(jdbc, vo, null);
			verificaAtualizacaoNUVERSAO(jdbc, vo, null);

			// verifica TOKENCHECKOUT duplicado
			String tokenCheckout = StringUtils.getNullAsEmpty(vo.asString("TOKENCHECKOUT")).toLowerCase();
			if (!tokenCheckout.equals("")) {
				verificaTokenCheckout(tokenCheckout, vo.asInt("CODUSU"));
			}
		}

	}

	/**
	 * Only fields listed in ModifingFields are checked again, so stored values that this update
	 * leaves alone are not revalidated.
	 */
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		Timestamp dataAtual = new Timestamp(System.currentTimeMillis());
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		ModifingFields modifingFields = event.getModifingFields();
		// DTALTER is left alone when the update touches only DTULTACESSO; any other field, or
		// DTULTACESSO plus another field, refreshes it.
		if ((modifingFields.size() != 1) || (!modifingFields.isModifing("DTULTACESSO")))
			vo.setProperty("DTALTER", dataAtual);
		if (modifingFields.isModifing("SENHASMTP"))
			MptsYcrVOUtil.before(vo, "SENHASMTP", PasswordFormat.cryptSmtpPassword(vo.asString("SENHASMTP")));
		if (modifingFields.isModifing("TOPBAIXADESPESA"))
			validaTOPDespesa(dwfEntityFacade, vo.asBigDecimal("TOPBAIXADESPESA"));
		if (modifingFields.isModifing("TOPBAIXARECEITA"))
			validaTOPReceita(dwfEntityFacade, vo.asBigDecimal("TOPBAIXARECEITA"));
		if (modifingFields.isModifing("INTERNO")) {
			// An empty password is turned into null before hashing.
			String interno = com.meldaria.util.StringUtils
					.getEmptyAsNull((String) vo.getProperty("INTERNO"));
			String nomeUsu = vo.getProperty("NOMEUSU").toString();
			String senhaHex = PasswordFormat.getSenhaHexMD5(nomeUsu, interno);
			// When the session marks a password requested by e-mail, the hash is stored straight
			// away, skipping the SUP and strength checks and leaving DTULTIMASENHA untouched.
			if (JapeSession.getPropertyAsBoolean("usuario.requisitando.senha.por.email", Boolean.FALSE).booleanValue())
				vo.setProperty("INTERNO", senhaHex);
			else {
				// User code 0 is treated as SUP, whose password only the authenticated user with
				// id 0 may change.
				boolean ehSup = vo.asInt("CODUSU") == 0;
				if (ehSup && !BigDecimal.ZERO.equals(AuthenticationInfo.getCurrent().getUserID())) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E03443",
							new PersistenceException(
									"Por questões de sigilo e segurança das informações, a senha do usuário SUP só pode ser alterada pelo próprio usuário SUP."));
				}

				// The stricter rule applies when ACHelper.ish is true for this user and
				// RegistroBaseHelper.isProducao holds; the standard rule applies when there is no
				// login configuration or its option is PADRAO; otherwise the new password is
				// accepted without a strength check.
				boolean validarHigh = (ACHelper.getInstance().ish(vo.asBigDecimal("CODUSU")))
						&& (RegistroBaseHelper.isProducao());
				LoginConfiguration loginConfig = LoginConfiguration.getConfiguration();
				if ((validarHigh) || (loginConfig == null)
						|| (loginConfig.getValueOptionLogin().equalsIgnoreCase(Integer.toString(LoginOption.PADRAO.value)))) {
					String nomeUsuCPLT = vo.asString("NOMEUSUCPLT");
					if (validarHigh) {
						// Stricter settings: at least 8 characters with at least one lowercase,
						// one uppercase and one special character, and TamSeqNome set to 0.
						ValidadorSenha.ConfigSenha cfg = new ValidadorSenha.ConfigSenha();
						cfg.setTamMinSenha(8);
						cfg.setContMinusculo(1);
						cfg.setContMaiusculo(1);
						cfg.setContCharEspec(1);
						cfg.setTamSeqNome(0);
						ValidadorSenha.validaSenha(interno, nomeUsu, nomeUsuCPLT, cfg);
					} else {
						ValidadorSenha.validaSenha(interno, nomeUsu, nomeUsuCPLT);
					}
				}
				if (ehSup)
					ACHelper.log("[CB-USU] alteração da senha do SUP.");
				vo.setProperty("INTERNO", senhaHex);
				// DTULTIMASENHA is stamped only on this path, not on the e-mail request path.
				vo.setProperty("DTULTIMASENHA", dataAtual);
			}
		}
		if (modifingFields.isModifing("NOMEUSU")) {
			DynamicVO oldVO = (DynamicVO) event.getOldVO();
			// The comparison ignores case so that renaming "ana" to "ANA" skips the duplicate
			// lookup, which searches all users without excluding this one and would otherwise find
			// the row itself.
			String nomeUsuOld = oldVO.asString("NOMEUSU").toUpperCase();
			if (!nomeUsuOld.equals(vo.asString("NOMEUSU").toUpperCase())) {
				verificarNomeUsuarioRepetido(dwfEntityFacade, vo.asString("NOMEUSU"));
			}
			// After a rename the current USUREDE is checked again against other users.
			verificarNomeUsuarioRedeRepetido(dwfEntityFacade, vo.asString("USUREDE"), vo.asInt("CODUSU"));
		}
		if (modifingFields.isModifing("USUREDE")) {
			verificarNomeUsuarioRedeRepetido(dwfEntityFacade, vo.asString("USUREDE"), vo.asInt("CODUSU"));
			verificarNomeUsuarioRepetido(dwfEntityFacade, vo.asString("USUREDE"));
		}
		// Any change of IGNORALDAP on user 0 is rejected, whatever its new value.
		if ((modifingFields.isModifing("IGNORALDAP")) && (vo.asInt("CODUSU") == 0)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E05711", new PersistenceException(
					"Não é permitido desmarcar 'ignorar Ldap' para usuário SUP!"));
		}
		if (modifingFields.isModifing("EMAIL")) {
			// The new value is taken from ModifingFields, validated when not empty and written
			// back lowercased.
			String email = StringUtils.getNullAsEmpty((String) modifingFields.getNewValue("EMAIL")).toLowerCase();
			if (!"".equals(email) && !ValidadorEmail.isValid(email))
				throw SKError.registry(TSLevel.ERROR, "CORE_E03444",
						new PersistenceException("Informe um E-Mail válido."));
			vo.setProperty("EMAIL", email);
		}
		if (modifingFields.isModifing("EMAILSOLLIB")) {
			// The e-mail for release requests is also trimmed; user 0 may only leave it empty, and
			// clearing it stores an empty string.
			String email = StringUtils.getNullAsEmpty((String) modifingFields.getNewValue("EMAILSOLLIB"))
					.toLowerCase().trim();
			if (email.length() > 0) {
				if (vo.asBigDecimal("CODUSU").intValue() == 0)
					throw SKError.registry(TSLevel.ERROR, "CORE_E03445",
							new PersistenceException(
									"Usuário zero não pode liberar limites, então não pode preencher \"E-Mail p/ Solicitação de Liberação\""));
				if (!ValidadorEmail.isValid(email)) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E03446",
							new PersistenceException("E-Mail p/ Solicitação de Liberação não é válido."));
				}
			}
			vo.setProperty("EMAILSOLLIB", email);
		}
		if ((modifingFields.isModifing("LOCALE"))
				&& (com.meldaria.util.StringUtils
						.getEmptyAsNull(vo.asString("LOCALE")) != null)
				&& !I18nManager.localeSuportado(vo.asString("LOCALE"))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03447",
					new Exception("O idioma selecionado ainda não encontra-se disponível"));
		}
		if (modifingFields.isModifing("CPF"))
			validaCpf(vo.asString("CPF"));
		// Moving CAIXA away from "S" is blocked while CaixaHelper still finds an open cash
		// register for this user.
		if ((modifingFields.isModifing("CAIXA"))
				&& ("S".equals(modifingFields.getOldValue("CAIXA"))
						&& (CaixaHelper.getVOCaixaAberto(vo.asBigDecimal("CODUSU")) != null))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03448",
					new Exception("Usuário ainda possui caixa aberto. Feche o caixa antes de alterar."));
		}
		// eConect settings are revalidated when the integration flag, its fields or CODEMP change.
		if (modifingFields.isModifingAny("INTEGRAECONECT,SENHAECONECT,CODIDECONECT,IDPERFILECONECT,CODEMP"))
			validaConfigEConect(vo);
		// Força uma reavaliação dos campos.
		modifingFields.setReavaliate(true);

		// Verifica se tem o checkout instalado
		JdbcWrapper jdbc = event.getJdbcWrapper();
		// With the old VO available, validaPerfil recalculates CODPERFIL only when the stored
		// profile was zero or empty.
		if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
			DynamicVO old_vo = (DynamicVO) event.getOldVO();
			validaPerfil(jdbc, vo, old_vo);
			verificaAtualizacaoNUVERSAO(jdbc, vo, old_vo);
			// verifica TOKENCHECKOUT duplicado
			String tokenCheckout = StringUtils.getNullAsEmpty(vo.asString("TOKENCHECKOUT")).toLowerCase();
			if (!tokenCheckout.equals("")) {
				verificaTokenCheckout(tokenCheckout, vo.asInt("CODUSU"));
			}
		}

		// The log line reads like "[CB-USU] 12: [CAIXA, DTALTER]", listing every modified field.
		if (modifingFields.isModifingAny(CAMPOS_PERFIL)) {
			StringBuilder camposAlterados = new StringBuilder();
			camposAlterados.append("[CB-USU] ").append(vo.asInt("CODUSU"));
			camposAlterados.append(": ").append(modifingFields.keySet());
			ACHelper.log(camposAlterados.toString());
		}

	}

	/**
	 * Applies only when SASUtil.temOpcional("30676") is true and INTEGRAECONECT is set;
	 * SENHAECONECT, CODIDECONECT, IDPERFILECONECT and CODEMP are then required, checked in that
	 * order with the first gap reported.
	 */
	private void validaConfigEConect(DynamicVO vo) throws Exception {
		if ((SASUtil.temOpcional("30676")) && (vo.asBoolean("INTEGRAECONECT"))) {
			if (BigDecimalUtil.isEmpty(vo.asBigDecimal("SENHAECONECT"))) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03453",
						new Exception(
								I18nServerSideBundle.getString("msgSenhaEConectObrigatorio", UsuarioListener.class)));
			}
			if (StringUtils.isEmpty(vo.asString("CODIDECONECT"))) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03452",
						new Exception(
								I18nServerSideBundle.getString("msgCodIdEConectObrigatorio", UsuarioListener.class)));
			}
			if (StringUtils.isEmpty(vo.asString("IDPERFILECONECT"))) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03451",
						new Exception(
								I18nServerSideBundle.getString("msgCodPerfilEConectObrigatorio", UsuarioListener.class)));
			}
			if ((!StringUtils.isEmpty(vo.asString("IDPERFILECONECT")))
					&& (!vo.asString("IDPERFILECONECT").matches("^([1-9][0-9]*,)*[1-9][0-9]*$"))) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03450",
						new Exception(
								I18nServerSideBundle.getString("msgCodPerfilEConectIncorreto", UsuarioListener.class)));
			}
			if (BigDecimalUtil.isEmpty(vo.asBigDecimal("CODEMP"))) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03449",
						new Exception(
								I18nServerSideBundle.getString("msgCodEmpEConectObrigatorio", UsuarioListener.class)));
			}
		}
	}

	/**
	 * When DTLIMACESSO is set to a value, the pending items from UsuarioUtil are counted and sent
	 * to the client as a "qtd" attribute; a null or empty result sends "0", three items send "3".
	 */
	public void afterUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();
		if ((modifingFields.isModifing("DTLIMACESSO")) && (event.getEntityProperty("DTLIMACESSO") != null)) {
			Collection<UsuarioUtil.ItemOS> itens = UsuarioUtil
					.getItensOSPendentes(vo.asBigDecimal("CODUSU"));
			Element infoOS = new Element("itensPendentes");
			int qtd = 0;
			if ((itens != null) && (!itens.isEmpty())) {
				qtd = itens.size();
			}
			infoOS.setAttribute("qtd", String.valueOf(qtd));
			ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgeos.substituir.executante", infoOS);
		}

		// With the account parameter off, a Usuario holding only the changed identity fields is
		// sent asynchronously, and only when at least one was set.
		if (!isAccountEnabled()) {
			Usuario usuario = getUsuario(vo, modifingFields);
			if (usuario.hasModifiedFields()) {
				LoginUnicoHelper.asyncUpdateUser(usuario);
			}
		}

	}

	/**
	 * Only with a checkout installed and a positive user code: code 12 with version 3 records
	 * "CODUSUARIO = 12 AND NUVERSAO = 3" through addTFXADE, a missing version becoming 0, then
	 * removes the PDV links.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {
		JdbcWrapper jdbc = event.getJdbcWrapper();
		// Verifica se tem o checkout instalado
		if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
			DynamicVO vo = (DynamicVO) event.getVo();
			BigDecimal codUsuario = vo.asBigDecimalOrZero("CODUSU");
			if (codUsuario.compareTo(BigDecimal.ZERO) > 0) {
				CheckoutUtil.addTFXADE(jdbc, "TUSUARIO", ("CODUSUARIO = " + codUsuario + " AND NUVERSAO = "
						+ vo.asBigDecimalOrZero("NUVERSAO")));
				deletaRelacionamentoUsuario(codUsuario);
			}
		}
	}

	/**
	 * Static so it can be called outside this listener; a null or non-positive code does nothing,
	 * otherwise UsuariosPdv and FuncoesUsuarioPdv rows for the code are deleted.
	 */
	public static void deletaRelacionamentoUsuario(BigDecimal codUsuario) throws Exception {
		if ((codUsuario != null) && (codUsuario.compareTo(BigDecimal.ZERO) > 0)) {
			JapeFactory.dao("UsuariosPdv").deleteByCriteria(" CODUSUARIO = ? ", new Object[] { codUsuario });
			JapeFactory.dao("FuncoesUsuarioPdv").deleteByCriteria(" CODUSUARIO = ? ", new Object[] { codUsuario });
		}
	}

	private boolean isAccountEnabled() throws Exception {
		// The parameter value is cast to Boolean and unboxed.
		return (Boolean) MGECoreParameter.getParameter("br.com.meldaria.mge.habilitar.account");
	}

	/**
	 * The name sent follows a precedence: a changed full name wins, and a changed NOMEUSU is used
	 * only when the full name is empty; e-mail and CPF are set only when modified.
	 */
	private Usuario getUsuario(DynamicVO vo, ModifingFields modifingFields) {
		Usuario usuario = new Usuario();
		usuario.setCodUsuario(vo.asBigDecimal("CODUSU"));
		if (modifingFields.isModifing("NOMEUSUCPLT"))
			usuario.setNomeUsu(vo.asString("NOMEUSUCPLT"));
		else if ((modifingFields.isModifing("NOMEUSU"))
				&& (StringUtils.getEmptyAsNull(vo.asString("NOMEUSUCPLT")) == null)) {
			usuario.setNomeUsu(vo.asString("NOMEUSU"));
		}
		if (modifingFields.isModifing("EMAIL"))
			usuario.setEmail(vo.asString("EMAIL"));
		if (modifingFields.isModifing("CPF"))
			usuario.setCpf(vo.asString("CPF"));
		return usuario;
	}

	/**
	 * A null or empty CPF is skipped; otherwise the validator is set to type 1 and an invalid
	 * number throws.
	 */
	private void validaCpf(String cpf) throws Exception {
		if (StringUtils.getEmptyAsNull(cpf) != null) {
			ValidadorCpfCnpj validador = new ValidadorCpfCnpj();
			validador.setTypenumber(1);
			validador.setNumber(cpf);
			if (!validador.isValid())
				throw SKError.registry(TSLevel.ERROR, "CORE_E03454",
						new PersistenceException("CPF inválido."));
		}
	}

	/**
	 * A null code is skipped; otherwise the operation type must exist and the first one found must
	 * have TIPMOV "G".
	 */
	private void validaTOPDespesa(EntityFacade dwfEntityFacade, BigDecimal codTipOper) throws Exception {
		if (codTipOper != null) {
			Collection<DynamicVO> topVO = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { codTipOper }));

			if (topVO.size() > 0) {
				if (!"G".equals(((DynamicVO) topVO.iterator().next()).asString("TIPMOV"))) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E03456",
							new PersistenceException("TOP baixa despesa inválida!"));
				}
			} else {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03455",
						new PersistenceException("TOP baixa despesa não encontrada!"));
			}
		}
	}

	/**
	 * Same lookup as validaTOPDespesa, but the first type found must have TIPMOV "R".
	 */
	private void validaTOPReceita(EntityFacade dwfEntityFacade, BigDecimal codTipOper) throws Exception {
		if (codTipOper != null) {
			Collection<DynamicVO> topVO = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { codTipOper }));
			if (topVO.size() > 0) {
				if (!"R".equals(((DynamicVO) topVO.iterator().next()).asString("TIPMOV"))) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E03458",
							new PersistenceException("TOP baixa receita inválida!"));
				}
			} else {
				throw SKError.registry(TSLevel.ERROR, "CORE_E03457",
						new PersistenceException("TOP baixa receita não encontrada!"));
			}
		}
	}

	private void verificarNomeUsuarioRepetido(EntityFacade entity, String nomeUsu) throws Exception {
		// Nome vazio (ex.: usuário de rede removido) não tem o que verificar
		if (nomeUsu == null) {
			return;
		}
		// The match ignores case and covers every user, including the one being saved.
		Collection usuarios = entity.findByDynamicFinder(
				new FinderWrapper("Usuario", "upper(this.NOMEUSU) = ?", new Object[] { nomeUsu.toUpperCase() }));
		if (!usuarios.isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03459",
					new PersistenceException("Já existe um usuário cadastrado com este nome!"));
		}
	}

	/**
	 * A null value is skipped; the current code is excluded so a user does not clash with their
	 * own stored USUREDE.
	 */
	private void verificarNomeUsuarioRedeRepetido(EntityFacade entity, String usuRede, int codUsu) throws Exception {
		if (usuRede != null) {
			Collection usuarios = entity.findByDynamicFinder(new FinderWrapper("Usuario",
					"upper(this.USUREDE) = ? AND this.CODUSU <> ?", new Object[] { usuRede.toUpperCase(), codUsu }));
			if (!usuarios.isEmpty()) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E05712",
						new PersistenceException("Já existe um Usuário de Rede cadastrado com este nome!"));
			}
		}
	}

	private String getNomeUsu(String nomeUsu) throws Exception {
		// The parameter is read as a BigDecimal and compared with MAIUSCULO and MINUSCULO.
		int param = ((BigDecimal) MGECoreParameter.getParameter("padrao.entrada.dados")).intValue();
		if (param == MAIUSCULO)
			return nomeUsu.toUpperCase();
		if (param == MINUSCULO)
			return nomeUsu.toLowerCase();
		return nomeUsu;
	}

	public void afterLoadValueObject(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Reverses what MptsYcrVOUtil.before stored for SENHASMTP each time a user record is
		// loaded.
		MptsYcrVOUtil.afterLoad(vo, "SENHASMTP");
	}

	/**
	 * Runs on insert or when the old profile is zero or empty; CODPERFIL is reset to 0, then user
	 * 0 gets 1, a cashier with no "Y" in CONTACESSO gets 3, someone with "Y" who is also a cashier
	 * gets 2, and someone with "Y" who is not a cashier gets 1.
	 */
	private void validaPerfil(JdbcWrapper jdbc, DynamicVO vo, DynamicVO old_vo) {
		if ((old_vo == null) || (old_vo.asBigDecimalOrZero("CODPERFIL").compareTo(BigDecimal.ZERO) == 0)) {
			// Define o perfil a partir de SUP, acesso de gerente e caixa
			String acessos = vo.asString("CONTACESSO");
			boolean ehSUP = vo.asBigDecimal("CODUSU").compareTo(BigDecimal.ZERO) == 0;
			boolean ehGerente = (acessos != null) && (acessos.contains("Y"));
			boolean ehCaixa = (vo.asString("CAIXA") != null) && (vo.asString("CAIXA").equalsIgnoreCase("S"));

			vo.setProperty("CODPERFIL", BigDecimal.ZERO);
			if (ehSUP) {
				vo.setProperty("CODPERFIL", BigDecimal.ONE);
			} else if (ehGerente || ehCaixa) {
				if (ehGerente == false)
					vo.setProperty("CODPERFIL", new BigDecimal("3"));
				else if (ehCaixa)
					vo.setProperty("CODPERFIL", new BigDecimal("2"));
				else
					vo.setProperty("CODPERFIL", BigDecimal.ONE);
			}
		}
	}

	/**
	 * If any field in the list differs from the old VO, ATUNUVERSAO is set to "S"; otherwise the
	 * flag is left as it was.
	 */
	private void verificaAtualizacaoNUVERSAO(JdbcWrapper jdbc, DynamicVO vo, DynamicVO old_vo) throws Exception {
		if (CheckoutUtil.hasChanged(vo, old_vo, "CODUSU") || CheckoutUtil.hasChanged(vo, old_vo, "NOMEUSU")
				|| CheckoutUtil.hasChanged(vo, old_vo, "CONTACESSO")
				|| CheckoutUtil.hasChanged(vo, old_vo, "DTLIMACESSO")
				|| CheckoutUtil.hasChanged(vo, old_vo, "INTERNO") || CheckoutUtil.hasChanged(vo, old_vo, "CAIXA")
				|| CheckoutUtil.hasChanged(vo, old_vo, "CODPERFIL") || CheckoutUtil.hasChanged(vo, old_vo, "TEMECF")
				|| CheckoutUtil.hasChanged(vo, old_vo, "TOKENCHECKOUT")) {
			vo.setProperty("ATUNUVERSAO", "S");
		}
	}

	/**
	 * A token shorter than 13 characters or holding anything but digits is rejected, as is one
	 * with more than two runs of three equal digits; the last check looks for another user with
	 * the same token, compared lowercased.
	 */
	private void verificaTokenCheckout(String tokenCheckout, int codUsu) throws Exception {
		if (tokenCheckout.length() < 13) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04817",
					new IllegalArgumentException(
							"Token de identificação do checkout deve possuir exatamente 13 caracteres!"));
		} else if (!tokenCheckout.matches("[0-9]+")) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04817",
					new IllegalArgumentException("Token de identificação do checkout deve possuir apenas números!"));
		}
		
		if(!verificaGruposRepetidosDeNumerosTokenCheckout(tokenCheckout, 2)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04817",
					new IllegalArgumentException("Por favor evite utilizar três ou mais grupos de números repetidos em sequência no token de identificação do checkout!"));
		}
		
		EntityFacade entity = EntityFacadeFactory.getDWFFacade();
		Collection usuarios = entity.findByDynamicFinder(new FinderWrapper("Usuario",
				"LOWER(this.TOKENCHECKOUT) = ? AND this.CODUSU <> ?", new Object[] { tokenCheckout, codUsu }));
		if (!usuarios.isEmpty()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E04817", new IllegalArgumentException(
					"Já existe um usuário cadastrado com este token de identificação do checkout!"));
		}
	}
	
	/**
	 * For each digit, counts non-overlapping runs of three in a row and sums them across digits:
	 * "1112223334445" holds 111, 222, 333 and 444, so 4 exceeds 2 and the result is false, while
	 * "0000001234567" holds two runs of "000" and passes.
	 */
	public static boolean verificaGruposRepetidosDeNumerosTokenCheckout(String value, int numberofRepeatsAllowed) {
		char[] numbers = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
		int repeatedGroups = 0;
		StringBuilder sb = null;
				
		for (int i = 0; i < numbers.length; i++) {
			int firstIndex = 0;
			sb = new StringBuilder();
			sb.append(numbers[i]).append(numbers[i]).append(numbers[i]);
			
			while(firstIndex != -1) {
				// The search resumes just past each match, so "1111111" counts two runs at 0 and 3
				// rather than five overlapping ones.
				firstIndex = value.indexOf(sb.toString(), firstIndex);
				if(firstIndex != -1) {
					repeatedGroups++;
					firstIndex += sb.toString().length();
				}
			}
		}
		
		// Equality is still allowed, so a limit of 2 accepts exactly two runs.
		return repeatedGroups <= numberofRepeatsAllowed;
	}
}
