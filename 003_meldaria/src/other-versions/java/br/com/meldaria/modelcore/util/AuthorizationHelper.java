/*
 * Authenticates a user by login name or, on login, by contact e-mail and password, then applies a
 * fixed chain of access checks: company concurrent-session limit, access expiry date, scheduled
 * maintenance window, allowed time-of-day ranges and, when requested, the password itself. All
 * public getUserAuthenticate overloads end in getUserAuthenticate(AcessoSistema). That overload
 * opens a JapeSession, resolves the UsuarioVO, runs the checks in that order and returns a
 * LoginResult; any failing check throws instead. horarioPermitido loads today's schedule rows for
 * the user, converts them to minute ranges and caches them in the current ServiceContext's HTTP
 * session under a key built from schedule code and weekday.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.PasswordFormat;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Classe responsavel pela autenticacao dos usuarios e pela verificacao
 * dos horarios em que o usuario pode ou nao acessar.
 */
public class AuthorizationHelper {

	/**
	 * Retorna um usuario autenticado na base, caso contrario retornara um
	 * exception.
	 * 
	 * @param nomeUsuario
	 *            Nome do usuario
	 * @param senha
	 *            Senha do usuario
	 * @return Caso seja usuario e senha válidos retornara um
	 *         UsuarioVO
	 */
	public static br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO getUserAuthenticate(String nomeUsuario,
			String senha) throws Exception {

		// Passes no host or IP, asks for password validation and marks the call as not a login, so
		// no lockout tracking or access registration happens; only the user part of the result is
		// returned.
		return getUserAuthenticate(nomeUsuario, senha, null, null, true, false).getUsuarioVO();
	}	
	
	/**
	 * User code 0 always passes. The schedule code is the user's CODCARGAACESSO or, if that is
	 * null, the global default parameter; with neither, access is allowed. Otherwise the current
	 * minute of the day must fall inside some range [inicio, fim + tolerance], and having no
	 * ranges for today denies access.
	 */
	public static boolean horarioPermitido(UsuarioVO vo) {
		if(vo.getCODUSU().intValue()==0){
			return true;
		}
		BigDecimal cargaHoraria = ((DynamicVO)vo).asBigDecimal("CODCARGAACESSO");
		try {
			if(cargaHoraria==null){
				// A failure reading the parameter is printed and rethrown unchecked as
				// IllegalStateException.
				cargaHoraria = (BigDecimal) MGECoreParameter.getParameter("global.acesso.carga.horaria.padrao");
			}
		} catch (Exception e) {
			IllegalStateException illegalException = new IllegalStateException(e);
			e.printStackTrace();
			throw illegalException;
		}
		
		if(cargaHoraria==null) {
			return true;
		}else {
			Calendar cal = new GregorianCalendar();
			cal.setTimeInMillis(System.currentTimeMillis());
			// Tolerance, in minutes, extends only the end of each range; a null value becomes
			// zero.
			BigDecimal tolerancia = (BigDecimal) ((DynamicVO)vo).asBigDecimalOrZero("TOLERANCIAACESSO");
			// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and is matched
			// against DIASEM.
			BigDecimal diaSemana = new BigDecimal((int) cal.get(Calendar.DAY_OF_WEEK));
            
            // Example: schedule 3 on a Monday gives "CargaHoraria:3DiaSemana:2", so a list cached
            // on one weekday is not reused on another.
            String chSessionKey = String.format("CargaHoraria:%sDiaSemana:%s" ,cargaHoraria.intValue() ,diaSemana.intValue());
            
            // As faixas de horario do dia ficam guardadas na sessao HTTP
            ServiceContext serviceCtx = ServiceContext.getCurrent();
            // Without a ServiceContext nothing is cached, and the rows are queried on every call.
            ArrayList<CargaHoraria> itens = null;
            if(serviceCtx != null){
                itens = (ArrayList<CargaHoraria>) serviceCtx.getHttpSessionAttributes().get(chSessionKey);
                
            }
            
            if(itens == null)
               {
                JapeSession.SessionHandle hnd = null;
                try {
                    hnd = JapeSession.open();
                    Collection<DynamicVO> itensVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("CargaHoraria","this.CODCARGAHOR = ? AND this.DIASEM = ?",new Object[]{cargaHoraria,diaSemana}));
                    itens = new ArrayList();
                    for(DynamicVO itemVO : itensVO){
                        CargaHoraria ch = new CargaHoraria();
                        // ENTRADA and SAIDA are turned into minutes by TimeUtils.time2Minutes, so
                        // they can be compared with the current minute count.
                        ch.inicio = TimeUtils.time2Minutes(itemVO.asBigDecimal("ENTRADA")).intValue();
                        ch.fim = TimeUtils.time2Minutes(itemVO.asBigDecimal("SAIDA")).intValue();
                        itens.add(ch);
                    }
                    if(serviceCtx != null){
                        // An empty list is cached too, so a schedule with no rows for today keeps
                        // denying access for that session without querying again.
                        serviceCtx.putHttpSessionAttribute(chSessionKey, itens);
                    }
                } catch (Exception e) {
                    IllegalStateException illegalException = new IllegalStateException(e);
                    e.printStackTrace();
                    throw illegalException;
                } finally {
                    JapeSession.close(hnd);
                }
            }
            
            // Example: at 14:35 the count is 14*60+35 = 875; a range 480..1080 with tolerance 10
            // accepts counts up to 1090, that is until 18:10.
            int agoraMinutos = cal.get(Calendar.HOUR_OF_DAY)*60 + cal.get(Calendar.MINUTE);
                for(CargaHoraria ch : itens)
                {
                    // Both bounds are inclusive; the first range that matches allows access.
                    if ((agoraMinutos >= ch.inicio) && (agoraMinutos <= ch.fim + tolerancia.intValue()))
                        return true;
                    
                }
        }

        return false;
	}
	/**
	 * Verifica se o usuario esta dentro do horario de acesso permitido.
	 * @param codUsu codigo do usuario
	 * @return true se o acesso for permitido no horario atual
	 */
	public static boolean horarioPermitido(BigDecimal codUsu){
    	// User 0 passes without loading the user record, matching the rule in the UsuarioVO
    	// overload.
    	if(codUsu.intValue()==0){
    		return true;
    	}
    	EntityFacade dwfEntityFacade;
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		try{
			hnd = JapeSession.open();
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			// Loads the user by primary key and delegates; any exception in loading or checking is
			// printed and rethrown as IllegalStateException.
			UsuarioVO vo= (UsuarioVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu },UsuarioVO.class );
			return horarioPermitido(vo);
			
		} catch (Exception e) {
			IllegalStateException illegalException = new IllegalStateException(e);
			e.printStackTrace();
			throw illegalException;
		} finally {
			// The JDBC session is closed before the Jape session it was opened under.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}	
	
	/**
	 * Packs the arguments into an AcessoSistema; hostName and ip are only stored on it for the
	 * validator.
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

	public static LoginResult getUserAuthenticate(ValidadorLogin.AcessoSistema acessoSistema) throws Exception {

		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			String senha = acessoSistema.getSenha();

			// The name lookup is case-insensitive because both the column and the argument are
			// uppercased.
			Collection usuarios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Usuario",
					"upper(this.NOMEUSU) = ?", new Object[]{acessoSistema.getNomeUsuario().toUpperCase()}));
			UsuarioVO usuarioVO = null;
			DynamicVO contatoVO = null;

			I18nManager i18n = I18nManager.getInstance();
			JdbcWrapper jdbc = null;
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			String msgErro = null;
			// The localized generic error, with a default text, is reused for an unknown user, a
			// bad contact login and a wrong password.
			msgErro = i18n.getDescricao(jdbc, "messagemErro", "Usuário/Senha inválido.");

			if (usuarios.isEmpty()) {

				// Contact fallback applies only on login and only when the name contains "@",
				// which is then treated as a contact e-mail.
				if (acessoSistema.isLogin() && acessoSistema.getNomeUsuario().indexOf("@") > -1) {
					MessageDigest md = MessageDigest.getInstance("MD5");

					if (StringUtils.getEmptyAsNull(senha) == null) {
						throw new IllegalAccessException(msgErro);
					}

					// The password is MD5-hashed over its ISO-8859-1 bytes and turned into
					// uppercase hex, then compared case-insensitively with SENHAACESSO.
					byte[] textoMD5 = md.digest(senha.getBytes("ISO-8859-1"));
					senha = StringUtils.toHexString(textoMD5).toUpperCase();

					Collection contatos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Contato",
							"upper(this.EMAIL) = ? and upper(this.SENHAACESSO) = ?",
							new Object[]{acessoSistema.getNomeUsuario().toUpperCase(), senha}));

					// Both no matching contact and more than one matching contact are rejected
					// with the generic message.
					if (contatos.isEmpty() || contatos.size() > 1) {
						throw new IllegalArgumentException(msgErro);
					}
					contatoVO = (DynamicVO) contatos.iterator().next();

					// A contact whose CODUSU is 0 has no linked user, so the login stops with a
					// specific message.
					if (contatoVO.asInt("CODUSU") == 0) {
						throw new IllegalArgumentException("Não existe usuário vinculado a este contato, verifique.");
					}

					usuarioVO = (UsuarioVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario",
							new Object[]{contatoVO.asBigDecimal("CODUSU")}, UsuarioVO.class);
					// The contact password has already been checked here, and senha now holds its
					// hash, so the later password check is turned off.
					acessoSistema.setValidarSenha(false);
				} else {
					throw new IllegalArgumentException(msgErro);
				}
			} else {
				// Pegamos o usuario.
				usuarioVO = (br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO) ((DynamicVO) usuarios.iterator()
						.next()).wrapInterface(br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO.class);
			}

			// The concurrent-session limit applies only when the user's company has a positive
			// QTDACESSOS.
			DynamicVO empresaVO = ((DynamicVO)usuarioVO).asDymamicVO("Empresa");
			if(empresaVO!=null) {
				int qtdPermitida = empresaVO.asInt("QTDACESSOS");
				if(qtdPermitida>0) {
					verificaAcessosSimultaneos(empresaVO.asBigDecimal("CODEMP"),qtdPermitida);
				}
			}
			String locale = usuarioVO.getLOCALE();

			// Verifica a data limite de acesso.
			if (usuarioVO.getDTLIMACESSO() != null && usuarioVO.getDTLIMACESSO().before(new Date())) {
				// Only the en_US locale gets the expiry message through I18nManager; any other
				// locale gets the fixed Portuguese text.
				if ("en_US".equals(locale)) {
					String msgException = i18n.getDescricao(jdbc, "msgUserExpirou", "Usuário expirou.");
					throw new Exception(msgException);
				} else {
					throw new Exception("Usuário expirou.");
				}
			}
			// Impede login caso uma manutenção rápida (10 ou menos mins) esteja na janela de atuação
			if (ManutencaoProgramadaUtil.impedirLogin(usuarioVO.getCODUSU()) ) {
							
				ManutencaoProgramadaUtil.ManutencaoProgramadaInfo ppInfo = ManutencaoProgramadaUtil.getManutencaoAtiva();
				
				// Expected return in minutes is the difference between the stop time and now, as
				// TimeUtils computes it, plus the unavailability time; a negative result falls
				// back to the unavailability time alone.
				long previsaoRetorno = TimeUtils.getDifferenceInMinutes(ppInfo.dhParada, TimeUtils.getNow(), false) + ppInfo.tempoIndisponivel.longValue();
				
				StringBuffer msg = new StringBuffer("Uma Manutenção Programada está agendada para 10 minutos ou menos, não será possível realizar o login.").append("\n");
				msg.append("Retorno previsto em: ").append((previsaoRetorno<0 ? ppInfo.tempoIndisponivel : Long.valueOf(previsaoRetorno))).append(" minutos.");
				
				throw new ManutencaoProgramadaException(msg.toString());		
			}
			
			if(!horarioPermitido(usuarioVO)){
				throw new Exception("Fora do horário de acesso previsto para esse usuário.");				
			}
			// The validator reads the contact and user from AcessoSistema, so both must be set
			// before it is built.
			acessoSistema.setContatoVO(contatoVO);
			acessoSistema.setUsuarioVO(usuarioVO);

			ValidadorLogin validador = new ValidadorLogin(acessoSistema);

			if (acessoSistema.isValidarSenha()) {
				String interno = usuarioVO.getINTERNO();
				if (interno == null) {
					interno = PasswordFormat.format(""); // caso não tenha senha
															// gravada mas queira
															// permitir a entrada
															// no sistemas
				}

				// When the first character has code 164, it is stripped and the rest is compared
				// directly with the stored value, with no formatting.
				if (StringUtils.getEmptyAsNull(senha) != null && senha.charAt(0) == 164) {
					senha = senha.substring(1);

					if (!interno.equals(senha)) {
						throw new IllegalArgumentException(msgErro);
					}
				} else {
					// A stored value of length 10 is compared with PasswordFormat.format(senha).
					// Any other length is compared with getSenhaHexMD5 of name and password, and
					// only that branch takes part in lockout handling.
					if (interno.length() == 10) {
						if (!(PasswordFormat.format(senha).equals(interno))) {
							throw new IllegalArgumentException(msgErro);
						}
					} else {
						String senhaHex = PasswordFormat.getSenhaHexMD5(usuarioVO.getNOMEUSU(), senha);

						String msg = msgErro;
						if (acessoSistema.isLogin()) {
							// On login, the validator's lockout state is consulted before the
							// comparison, whether or not the password is right.
							validador.validarBloqueioAcesso();
						}

						if (!interno.equals(senhaHex)) {

							if (acessoSistema.isLogin()) {
								// On login, a wrong password is recorded; if that leaves the user
								// blocked, the thrown message reports the block instead of the
								// generic error.
								validador.registrarSenhaErrada(acessoSistema);
								if (validador.isUsuarioBloqueado()) {
									msg = "Número máximo de tentativas excedido, seu usúario foi bloqueado.";
								}
							}
							throw new IllegalArgumentException(msg);
						}
					}
				}
			}
			
			// Closes the JDBC session used for message lookups before the access is registered.
			JdbcWrapper.closeSession(jdbc);

			if (acessoSistema.isLogin()) {
				// Only a real login is registered; the validator's access code is then stored in
				// the result.
				validador.registrarAcessoLogin();
			}

			return new LoginResult(usuarioVO, contatoVO, validador.getCodigoAcesso());
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Counts how many users in the thread property "usuarios.logados.em.sessoes" belong to company
	 * codEmp, and throws once that count reaches the limit. For example, a limit of 5 with 5 such
	 * users already logged refuses the new login.
	 */
	private static void verificaAcessosSimultaneos(BigDecimal codEmp, int permitidos) throws Exception {
		
		Collection<BigDecimal> loggedUsers = (Collection<BigDecimal>) ThreadProperties.getThreadProperty("br.com.meldaria.core.usuarios.logados.em.sessoes");
		
		// If the property is missing or empty, no query runs and the login is not limited.
		if(loggedUsers!=null  && !loggedUsers.isEmpty()) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbc = null;
			try {
				jdbc = dwfFacade.getJdbcWrapper();
				jdbc.openSession();
				
				NativeSql queryUsuLogados = new NativeSql(jdbc);
				// Builds one SELECT per logged user, joined by UNION ALL, each giving 1 when that
				// user's CODEMP matches. For users 10 and 20 the SQL sums the rows from "...WHERE
				// CODUSU = 10 UNION ALL ...WHERE CODUSU = 20". UNION ALL keeps duplicates, so a
				// user listed twice counts twice.
				queryUsuLogados.appendSql(" SELECT SUM(X.LOGADO) FROM( ");
				boolean first = true;
				for(BigDecimal user : loggedUsers) {					
					if(!first) {
						queryUsuLogados.appendSql(" UNION ALL ");
					}
					queryUsuLogados.appendSql(" SELECT CASE WHEN CODEMP = :CODEMP THEN 1 ELSE 0 END AS LOGADO FROM TSIUSU WHERE CODUSU = ");
					queryUsuLogados.appendSql(String.valueOf(user.longValue()));
					first = false;
				}
				queryUsuLogados.appendSql(" ) X ");
				queryUsuLogados.setNamedParameter("CODEMP", codEmp);
				ResultSet resultSetLogadosPermitidos = queryUsuLogados.executeQuery();
								
				int usuLogados = 0;
				// If no listed user exists, SUM yields SQL NULL, which getInt reads as 0.
				if(resultSetLogadosPermitidos.next()) {
					usuLogados = resultSetLogadosPermitidos.getInt(1);
				}				
				
				resultSetLogadosPermitidos.close();
				if(usuLogados >= permitidos) {
					throw new Exception(new StringBuilder("Número máximo de acessos simultâneos atingido (Somente ").append(permitidos).append((permitidos>1? " são permitidos)." : " é permitdo).")).toString());
				}
			}finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}
	
	/**
	 * Holds one allowed range as minutes since midnight. It is Serializable because lists of it
	 * are stored as HTTP session attributes.
	 */
	private static class CargaHoraria implements Serializable {
        private int inicio;
        private int fim;
        
    }
    


	/**
	 * Responsavel por guardar o resultado do login de um usuario.
	 */
	public static class LoginResult {

		private UsuarioVO usuarioVO;
		private DynamicVO contatoVO;
		/**
		 * The access code comes from the validator after a login; the two-argument constructor
		 * leaves it null.
		 */
		private Object[] codigoAcesso;

		public LoginResult(br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO usuarioVO, DynamicVO contatoVO) {
			this(usuarioVO, contatoVO, null);
		}

		public LoginResult(br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO usuarioVO, DynamicVO contatoVO,
				Object[] codigoAcesso) {
			this.usuarioVO = usuarioVO;
			this.contatoVO = contatoVO;
			this.codigoAcesso = codigoAcesso;
		}

		public br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO getUsuarioVO() {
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
