/*
 * Authenticates a user by name and password and checks whether they may enter now, returning a
 * LoginResult. It also lists which users may reach a given resource. The AcessoSistema overload of
 * getUserAuthenticate does the work, and the other two overloads feed it. It finds the user by
 * network name, by login name or by contact e-mail, then checks the company's concurrent-access
 * limit, the expiry date, scheduled maintenance and horarioPermitido's time window. Last, it
 * validates the password locally or through AuthenticateLDAP. horarioPermitido keeps each
 * weekday's schedule rows in the HTTP session, so later calls in that session skip the query.
 * Failures are registered with SKError under a code and thrown.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.PasswordFormat;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.naming.AuthenticationException;

public class AuthorizationHelper {

	/**
	 * Método para obter o usuário baseado no nome de usuário e senha.
	 * 
	 * @param nomeUsuario Nome do usuário
	 * @param senha Senha
	 * @return UsuárioVO autenticado
	 * @throws Exception Em caso de usuário expirado, fora do horário de acesso ou usuário/senha inválidos
	 */
	public static UsuarioVO getUserAuthenticate(String nomeUsuario, String senha) throws Exception {
		// Passes no host or IP, forces password validation and uses isLogin false, so no login
		// access is recorded. Only the user is returned, and the contact and access code are
		// dropped.
		return getUserAuthenticate(nomeUsuario, senha, null, null, true, false).getUsuarioVO();
	}

	/**
	 * Allows user code 0 outright. Otherwise the user's own schedule code is used, or the global
	 * default if the user has none. With no schedule at all, access is unrestricted. With a
	 * schedule, the current minute of the day must fall inside one of that weekday's intervals,
	 * and the user's tolerance extends only each interval's end.
	 */
	public static boolean horarioPermitido(UsuarioVO vo) {
		if (vo.getCODUSU().intValue() == 0) {
			return true;
		}

		BigDecimal cargaHoraria = ((DynamicVO)vo).asBigDecimal("CODCARGAACESSO");
		try {
			if (cargaHoraria == null) {
				// A failure reading the parameter is registered under the same code as query
				// failures and rethrown as IllegalStateException.
				cargaHoraria = (BigDecimal)MGECoreParameter.getParameter("global.acesso.carga.horaria.padrao");
			}
		} catch (Exception e) {
			IllegalStateException illegalException = (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E01427", new IllegalStateException(e));
			e.printStackTrace();
			throw illegalException;
		}
		if (cargaHoraria == null) {
			return true;
		}

		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());

		BigDecimal tolerancia = ((DynamicVO)vo).asBigDecimalOrZero("TOLERANCIAACESSO");
		// Calendar field 7 is DAY_OF_WEEK (1 = Sunday to 7 = Saturday), and it is matched against
		// the DIASEM column.
		BigDecimal diaSemana = new BigDecimal(cal.get(7));

		// For schedule 3 on a Monday the key is "CargaHoraria:3DiaSemana:2". With no current
		// ServiceContext nothing is cached, so the rows are queried on every call.
		String chSessionKey = String.format("CargaHoraria:%sDiaSemana:%s", new Object[] {
				Integer.valueOf(cargaHoraria.intValue()), Integer.valueOf(diaSemana.intValue())
		});
		ServiceContext serviceCtx = ServiceContext.getCurrent();
		ArrayList<CargaHoraria> itens = null;
		if (serviceCtx != null) {
			itens = (ArrayList<CargaHoraria>)serviceCtx.getHttpSessionAttributes().get(chSessionKey);
		}
		if (itens == null) {
			JapeSession.SessionHandle hnd = null;
			try {
				hnd = JapeSession.open();

				Collection<DynamicVO> itensVO = EntityFacadeFactory.getDWFFacade()
						.findByDynamicFinderAsVO(new FinderWrapper("CargaHoraria", "this.CODCARGAHOR = ? AND this.DIASEM = ?",
								new Object[] {
										cargaHoraria, diaSemana
								}));

				itens = new ArrayList();
				for (DynamicVO itemVO : itensVO) {
					CargaHoraria ch = new CargaHoraria();
					// ENTRADA and SAIDA are converted with TimeUtils.time2Minutes so they can be
					// compared with agoraMinutos below.
					ch.inicio = TimeUtils.time2Minutes(itemVO.asBigDecimal("ENTRADA")).intValue();
					ch.fim = TimeUtils.time2Minutes(itemVO.asBigDecimal("SAIDA")).intValue();
					itens.add(ch);
				}

				if (serviceCtx != null) {
					// CargaHoraria must be Serializable because the list is stored as an HTTP
					// session attribute.
					serviceCtx.putHttpSessionAttribute(chSessionKey, itens);
				}
			} catch (Exception e) {
				IllegalStateException illegalException = (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E01427", new IllegalStateException(e));
				e.printStackTrace();
				throw illegalException;
			} finally {
				JapeSession.close(hnd);
			}
		}

		// Fields 11 and 12 are HOUR_OF_DAY and MINUTE. At 14:30 this gives 870, which falls inside
		// an interval of 480 to 1080. With a tolerance of 15, anything up to 1095 is also
		// accepted, and both bounds are inclusive.
		int agoraMinutos = cal.get(11) * 60 + cal.get(12);
		// If the schedule has no rows for today the list is empty and access is denied.
		for (CargaHoraria ch : itens) {
			if ((agoraMinutos >= ch.inicio) && (agoraMinutos <= ch.fim + tolerancia.intValue())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Loads the user by primary key inside its own Jape and JDBC sessions and delegates to the
	 * UsuarioVO overload. Code 0 returns before any session is opened. Any failure, including one
	 * already registered by the inner call, is wrapped again under CORE_E01427.
	 */
	public static boolean horarioPermitido(BigDecimal codUsu) {
		if (codUsu.intValue() == 0) {
			return true;
		}
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			UsuarioVO vo = (UsuarioVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] {
					codUsu
			}, UsuarioVO.class);

			return horarioPermitido(vo);
		} catch (Exception e) {
			IllegalStateException illegalException = (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E01427", new IllegalStateException(e));
			e.printStackTrace();
			throw illegalException;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Copies the loose arguments into an AcessoSistema, whose flags steer the checks in the
	 * overload below.
	 */
	public static LoginResult getUserAuthenticate(String nomeUsuario, String senha, String hostName, String ip,
			boolean validarSenha, boolean isLogin) throws Exception {
		
		ValidadorLogin.AcessoSistema acessoSistema = new ValidadorLogin.AcessoSistema();
		
		acessoSistema.setHostName(hostName);
		acessoSistema.setIp(ip);
		acessoSistema.setSenha(senha);
		acessoSistema.setNomeUsuario(nomeUsuario);
		acessoSistema.setValidarSenha(validarSenha);
		acessoSistema.setLogin(isLogin);
				
		return getUserAuthenticate(acessoSistema);
	}

	/**
	 * Runs the steps in a fixed order: find the user, then the company limit, expiry, maintenance,
	 * time window and password, and finally record the login. Any failing step throws, so nothing
	 * later runs, and a rejected attempt is recorded only by the password step.
	 */
	public static LoginResult getUserAuthenticate(ValidadorLogin.AcessoSistema acessoSistema) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			UsuarioVO usuarioVO = null;
			DynamicVO contatoVO = null;
			I18nManager i18n = I18nManager.getInstance();

			JdbcWrapper jdbc = null;

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			String msgErro = null;
			// The invalid-credentials text is localized once here and reused by most rejection
			// paths below.
			msgErro = i18n.getDescricao(jdbc, "messagemErro", "Usuário/Senha inválido.");
			String senha = acessoSistema.getSenha();
			Collection usuarios = null;
			LoginConfiguration loginConfig = LoginConfiguration.getConfiguration();

			// The name "SUP", in any case, is never looked up through the network-name path. When
			// LDAP or single sign-on is on, users are matched by USUREDE (falling back to NOMEUSU)
			// and users with IGNORALDAP set are skipped.
			if ((!acessoSistema.getNomeUsuario().toUpperCase().equals("SUP")) && (loginConfig != null) && ((loginConfig.isLoginLdap()) || (loginConfig.isSingleSingOn()))) {
				usuarios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
						"Usuario", "upper( nullValue(this.USUREDE, this.NOMEUSU) ) = ? AND nullValue(IGNORALDAP, 'N') = 'N'", new Object[] {
								acessoSistema.getNomeUsuario().toUpperCase()
						}));
				
			}

			if ((usuarios != null) && (!usuarios.isEmpty())) {
				// A match here routes the later password check to LDAP instead of the stored hash.
				acessoSistema.setAutenticaLdap(true);
			} else {
				usuarios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
						"Usuario", "upper(this.NOMEUSU) = ?", new Object[] {
								acessoSistema.getNomeUsuario().toUpperCase()
						}));
			}

			// When no user matches, only a login attempt whose name contains "@" gets a second
			// chance as a contact e-mail. The password is MD5-hashed as uppercase hex and compared
			// with SENHAACESSO, and exactly one contact must match.
			if (usuarios.isEmpty()) {
				if ((acessoSistema.isLogin()) && (acessoSistema.getNomeUsuario().indexOf("@") > -1)) {
					MessageDigest md = MessageDigest.getInstance("MD5");

					if (StringUtils.getEmptyAsNull(senha) == null) {
						throw (IllegalAccessException)SKError.registry(TSLevel.ERROR, "CORE_E01429", new IllegalAccessException(msgErro));
					}

					byte[] textoMD5 = md.digest(senha.getBytes("ISO-8859-1"));
					senha = StringUtils.toHexString(textoMD5).toUpperCase();

					Collection contatos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Contato",
							"upper(this.EMAIL) = ? and upper(this.SENHAACESSO) = ?", new Object[] {
									acessoSistema.getNomeUsuario().toUpperCase(), senha
							}));
					if ((contatos.isEmpty()) || (contatos.size() > 1)) {
						throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E01428", new IllegalArgumentException(msgErro));
					}
					contatoVO = (DynamicVO)contatos.iterator().next();
					// A contact whose CODUSU is 0 has no linked user and is rejected.
					if (contatoVO.asInt("CODUSU") == 0) {
						throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E01430", new IllegalArgumentException(
								"Não existe usuário vinculado a este contato, verifique."));
					}
					usuarioVO = (UsuarioVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] {
							contatoVO.asBigDecimal("CODUSU")
					}, UsuarioVO.class);
					// The contact lookup already matched the password, so the later password check
					// is turned off.
					acessoSistema.setValidarSenha(false);
				} else {
					throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E01428", new IllegalArgumentException(msgErro));
				}
			} else {
				// If several users share the uppercased name, the first returned is taken.
				usuarioVO = (UsuarioVO)((DynamicVO)usuarios.iterator().next()).wrapInterface(UsuarioVO.class);
			}

			DynamicVO empresaVO = ((DynamicVO)usuarioVO).asDymamicVO("Empresa");
			if (empresaVO != null) {
				// The concurrent-session limit is enforced only when the user's company sets a
				// positive QTDACESSOS.
				int qtdPermitida = empresaVO.asInt("QTDACESSOS");

				if (qtdPermitida > 0) {
					verificaAcessosSimultaneos(empresaVO.asBigDecimal("CODEMP"), qtdPermitida);
				}
			}

			String locale = usuarioVO.getLOCALE();
			if ((usuarioVO.getDTLIMACESSO() != null) && (usuarioVO.getDTLIMACESSO().before(new Date()))) {
				// Only the en_US locale gets the localized text. Every other locale gets the fixed
				// Portuguese message under a different error code.
				if ("en_US".equals(locale)) {
					String msgException = i18n.getDescricao(jdbc, "msgUserExpirou", "Usuário expirou.");
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01431", new Exception(msgException));
				} else {
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E05636", new Exception("Usuário expirou."));
				}
			}

			if (ManutencaoProgramadaUtil.impedirLogin(usuarioVO.getCODUSU())) {
				ManutencaoProgramadaUtil.ManutencaoProgramadaInfo ppInfo = ManutencaoProgramadaUtil.getManutencaoAtiva();
				// For example, a difference of 8 minutes plus 30 minutes of downtime gives 38. If
				// the sum is negative, only the downtime is shown.
				long previsaoRetorno = TimeUtils.getDifferenceInMinutes(ppInfo.dhParada, TimeUtils.getNow(), false) +
						ppInfo.tempoIndisponivel.longValue();
				StringBuffer msg = new StringBuffer(
						"Uma Manutenção Programada está agendada para 10 minutos ou menos, não será possível realizar o login.");
				msg.append("\n");
				msg.append("Retorno previsto em: ").append(previsaoRetorno < 0L ? ppInfo.tempoIndisponivel : Long.valueOf(previsaoRetorno))
						.append(" minutos.");
				throw (ManutencaoProgramadaException)SKError.registry(TSLevel.ERROR, "CORE_E01432", new ManutencaoProgramadaException(msg.toString()));
			}

			if (!horarioPermitido(usuarioVO)) {
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01433",
						new Exception("Fora do horário de acesso previsto para esse usuário."));
			}
			// Both records go onto acessoSistema before ValidadorLogin is built from it. contatoVO
			// is null unless the e-mail path was taken.
			acessoSistema.setContatoVO(contatoVO);
			acessoSistema.setUsuarioVO(usuarioVO);
			ValidadorLogin validador = new ValidadorLogin(acessoSistema);
			
			// Three local formats exist. A password starting with '¤' is compared verbatim
			// (without that character) with INTERNO. A 10-character INTERNO is compared with
			// PasswordFormat.format of the input. Anything else is compared with the name-salted
			// MD5 hex, and only this last format takes part in lockout handling.
			if (acessoSistema.isValidarSenha()) {
				if (!acessoSistema.isAutenticaLdap()) {
					String interno = usuarioVO.getINTERNO();
					if (interno == null) {
						interno = PasswordFormat.format("");
					}

					if ((StringUtils.getEmptyAsNull(senha) != null) && (senha.charAt(0) == '¤')) {
						senha = senha.substring(1);
						if (!interno.equals(senha)) {
							throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E01428", new IllegalArgumentException(msgErro));
						}
					} else if (interno.length() == 10) {
						if (!PasswordFormat.format(senha).equals(interno)) {
							throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E01428", new IllegalArgumentException(msgErro));
						}
					} else {
						String senhaHex = PasswordFormat.getSenhaHexMD5(usuarioVO.getNOMEUSU(), senha);
						String msg = msgErro;

						if (acessoSistema.isLogin()) {
							// On login the block check runs before the comparison, even when the
							// password is right.
							validador.validarBloqueioAcesso();
						}
						
						if (!interno.equals(senhaHex)) {
							if (acessoSistema.isLogin()) {
								// The failed attempt is recorded first, so if it triggers the
								// block the message tells the user they are now blocked.
								validador.registrarSenhaErrada(acessoSistema);
								if (validador.isUsuarioBloqueado()) {
									msg = "Número máximo de tentativas excedido, seu usúario foi bloqueado.";
								}
							}
							throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E01434", new IllegalArgumentException(msg));
						}
					}
				} else {
					AuthenticateLDAP authLdap = new AuthenticateLDAP(loginConfig);
					try {
						// An empty or missing network group on the user falls back to the
						// configured default group.
						String grupoRedeUsu = (usuarioVO.getGRUPOREDE() == null) || (usuarioVO.getGRUPOREDE().isEmpty()) ?
								loginConfig.getGrupoRedePadrao() : usuarioVO.getGRUPOREDE();
						authLdap.validateUserLdap(acessoSistema.getNomeUsuario(), grupoRedeUsu, senha);
					} catch (AuthenticationException authEx) {
						msgErro = i18n.getDescricao(jdbc, "messagemErroLdap", "Usuário/Senha de domínio inválido.");
						throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E05709", new IllegalArgumentException(msgErro, authEx));
					} catch (Exception ne) {
						// If the LDAP failure was caused by an IOException anywhere in the cause
						// chain, the password is compared directly with INTERNO instead. Other
						// errors reject the login under CORE_E05710.
						boolean redeIndisp = ExceptionIterator.isCausedBy(ne, IOException.class);
						if (redeIndisp) {
							msgErro = i18n.getDescricao(jdbc, "messagemErroLdap", "Usuário/Senha de domínio inválido.");
							String interno = usuarioVO.getINTERNO();
							if (!interno.equals(senha)) {
								throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E01428", new IllegalArgumentException(msgErro));

							}
						} else {
							throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E05710", new IllegalArgumentException(msgErro, ne));
						}
					}
				}
			}

			// The JDBC session is closed before the login is recorded.
			JdbcWrapper.closeSession(jdbc);

			if (acessoSistema.isLogin()) {
				validador.registrarAcessoLogin();
			}

			// codigoAcesso comes from the validator and is set by registrarAcessoLogin on login.
			return new LoginResult(usuarioVO, contatoVO, validador.getCodigoAcesso());
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads the resource's permission rows, leaving out rows for expired users (other than code 0)
	 * and for inactive groups. Rows with CODUSU 0 and a nonzero group become group grants, other
	 * rows become user grants, and rows where both are 0 are ignored. Each group is expanded into
	 * its members, and each member's own access (or "800" when absent) is judged together with the
	 * group access. Users with only their own grant are judged with group "0".
	 */
	public static Collection<BigDecimal> getUsuariosComAcesso(JdbcWrapper jdbc, String resourceID) throws Exception {

		Map<BigDecimal, String> groupsAccess = new HashMap();
		Map<BigDecimal, String> usersAccess = new HashMap();

		NativeSql queryPermissao = new NativeSql(jdbc);
		queryPermissao.appendSql(" SELECT ");
		queryPermissao.appendSql("       PER.ACESSO, ");
		queryPermissao.appendSql("       PER.CODGRUPO, ");
		queryPermissao.appendSql("       PER.CODUSU ");
		queryPermissao.appendSql(" FROM ");
		queryPermissao.appendSql("       TDDPER PER ");
		queryPermissao.appendSql(" WHERE ");
		queryPermissao.appendSql("       IDACESSO = :RESOURCEID ");
		queryPermissao.appendSql("       AND NOT EXISTS( ");
		queryPermissao.appendSql("       \tSELECT 1 FROM TSIUSU USU WHERE ");
		queryPermissao.appendSql("       \t\tPER.CODUSU <> 0");
		queryPermissao.appendSql("       \t\tAND USU.CODUSU = PER.CODUSU ");
		// A user with no DTLIMACESSO is treated as never expired.
		queryPermissao.appendSql("       \t\tAND nullValue(USU.DTLIMACESSO, dbDate()) < dbDate()");
		queryPermissao.appendSql("       ) ");
		queryPermissao.appendSql("       AND (PER.CODGRUPO = 0 OR NOT EXISTS( ");
		queryPermissao.appendSql("       \tSELECT 1 FROM TSIGRU GRU WHERE ");
		queryPermissao.appendSql("              GRU.CODGRUPO = PER.CODGRUPO ");
		queryPermissao.appendSql("              AND GRU.ATIVO <> 'S') ");
		queryPermissao.appendSql("       ) ");
		queryPermissao.setNamedParameter("RESOURCEID", resourceID);

		ResultSet rs = queryPermissao.executeQuery();
		while (rs.next()) {
			BigDecimal group = rs.getBigDecimal("CODGRUPO");
			BigDecimal user = rs.getBigDecimal("CODUSU");
			String access = rs.getString("ACESSO");

			// A later row for the same group or user overwrites the earlier one in its map.
			if (user.compareTo(BigDecimal.ZERO) == 0) {
				if (group.compareTo(BigDecimal.ZERO) != 0)
					groupsAccess.put(group, access);
			} else
				usersAccess.put(user, access);
		}
		NativeSql.releaseResources(queryPermissao);

		Collection<BigDecimal> users = new ArrayList();
		NativeSql queryUsersFromGroup = new NativeSql(jdbc);
		// The same prepared statement is run once per group, with only CODGRUPO rebound.
		queryUsersFromGroup.setReuseStatements(true);
		queryUsersFromGroup.appendSql(" SELECT ");
		queryUsersFromGroup.appendSql("       CODUSU ");
		queryUsersFromGroup.appendSql(" FROM ");
		queryUsersFromGroup.appendSql("       TSIUSU ");
		queryUsersFromGroup.appendSql(" WHERE ");
		queryUsersFromGroup.appendSql("       CODUSU <> 0 ");
		queryUsersFromGroup.appendSql("       AND CODGRUPO = :CODGRUPO ");

		for (BigDecimal codGroup : groupsAccess.keySet()) {
			String groupAccess = (String)groupsAccess.get(codGroup);

			queryUsersFromGroup.setNamedParameter("CODGRUPO", codGroup);
			rs = queryUsersFromGroup.executeQuery();
			while (rs.next()) {
				BigDecimal codUsu = rs.getBigDecimal("CODUSU");

				String acessoUsuario = (String)usersAccess.get(codUsu);

				if (acessoUsuario == null) {
					acessoUsuario = "800";
				}
				MGEAuthorizationManager.Dominio dominioVisualiza = MGEAuthorizationManager.getDominio(acessoUsuario, groupAccess, 4, true);
				// A member is added if their own access grants view, or if the domain marks a
				// group and the group's domain grants it.
				if ((dominioVisualiza.permissao) || ((dominioVisualiza.grupo) && (dominioVisualiza.dominioGrupo.permissao))) {
					users.add(codUsu);
				}
			}
			rs.close();
		}

		for (BigDecimal codUsu : usersAccess.keySet()) {
			// Users already added through a group are skipped, so a direct grant cannot add them
			// twice.
			if (!users.contains(codUsu)) {
				MGEAuthorizationManager.Dominio dominioVisualiza = MGEAuthorizationManager.getDominio((String)usersAccess.get(codUsu), "0", 4, true);

				if (dominioVisualiza.permissao) {
					users.add(codUsu);
				}
			}
		}
		NativeSql.releaseResources(queryUsersFromGroup);
		return users;
	}

	/**
	 * Counts the logged-in users taken from the thread property that belong to the company. Each
	 * code contributes one UNION ALL row worth 1 when its CODEMP matches, and the rows are summed.
	 * With a limit of 3, two logged users of the company pass and three are rejected. A null or
	 * empty list skips the check.
	 */
	private static void verificaAcessosSimultaneos(BigDecimal codEmp, int permitidos) throws Exception {
		Collection<BigDecimal> loggedUsers = (Collection)ThreadProperties.getThreadProperty("br.com.meldaria.core.usuarios.logados.em.sessoes");
		if ((loggedUsers != null) && (!loggedUsers.isEmpty())) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbc = null;
			try {
				jdbc = dwfFacade.getJdbcWrapper();
				jdbc.openSession();

				NativeSql queryUsuLogados = new NativeSql(jdbc);

				queryUsuLogados.appendSql(" SELECT SUM(X.LOGADO) FROM( ");
				boolean first = true;
				for (BigDecimal user : loggedUsers) {
					if (!first)
						queryUsuLogados.appendSql(" UNION ALL ");
					queryUsuLogados.appendSql(" SELECT CASE WHEN CODEMP = :CODEMP THEN 1 ELSE 0 END AS LOGADO FROM TSIUSU WHERE CODUSU = ");
					queryUsuLogados.appendSql(String.valueOf(user.longValue()));

					first = false;
				}
				queryUsuLogados.appendSql(" ) X ");
				queryUsuLogados.setNamedParameter("CODEMP", codEmp);
				ResultSet resultSetLogadosPermitidos = queryUsuLogados.executeQuery();
				int usuLogados = 0;
				if (resultSetLogadosPermitidos.next()) {
					// If none of the codes exists in TSIUSU the SUM is SQL NULL, and getInt
					// returns 0 for it.
					usuLogados = resultSetLogadosPermitidos.getInt(1);
				}
				resultSetLogadosPermitidos.close();

				if (usuLogados >= permitidos)
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01435",
							new Exception(
									"Número máximo de acessos simultâneos atingido (Somente " + permitidos + (permitidos > 1 ? " são permitidos)."
											: " é permitdo).")));
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}

	/**
	 * Holds one schedule interval for a weekday, with start and end taken from time2Minutes. It is
	 * Serializable so it can be kept in the HTTP session.
	 */
	private static class CargaHoraria implements Serializable {
		private int inicio;
		private int fim;
	}

	/**
	 * Carries the authenticated user, the contact (set only on the e-mail path) and the access
	 * code, which is null from the two-argument constructor.
	 */
	public static class LoginResult {
		private UsuarioVO usuarioVO;
		private DynamicVO contatoVO;
		private Object[] codigoAcesso;

		public LoginResult(UsuarioVO usuarioVO, DynamicVO contatoVO) {
			this(usuarioVO, contatoVO, null);
		}

		public LoginResult(UsuarioVO usuarioVO, DynamicVO contatoVO, Object[] codigoAcesso) {
			this.usuarioVO = usuarioVO;
			this.contatoVO = contatoVO;
			this.codigoAcesso = codigoAcesso;
		}

		public UsuarioVO getUsuarioVO() {
			return usuarioVO;
		}

		public DynamicVO getContatoVO() {
			return contatoVO;
		}

		public Object[] getCodigoAcesso() {
			return codigoAcesso;
		}
	}
}
