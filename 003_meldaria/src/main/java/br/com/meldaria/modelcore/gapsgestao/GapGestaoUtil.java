/*
 * Helpers that flag routines the company is neglecting and notify its users and managers.
 * getUsuariosNotificacao works out from TDDPER grants which users may view a resource, combining
 * group and user access through MGEAuthorizationManager.getDominio. addMsgInicializacao drops
 * users who already have a blocking notice for the routine, then creates an AvisoSistema for each
 * remaining user, with placeholders filled by replaceVars, plus a NotificacaoGapsGestao row.
 * enviaEmail does the same for manager addresses from getEmailGestores, queueing MSDFilaMensagem
 * rows. getUltimaExecucaoFromTSIAVI gives callers the latest access time to compare against their
 * thresholds.
 */
package br.com.meldaria.modelcore.gapsgestao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public  class GapGestaoUtil {

	/**
	 * Group 1 is the text between "${" and the next "}", so "Olá ${NOMEUSU}" yields "NOMEUSU";
	 * DOTALL lets a name span lines.
	 */
	private static final Pattern VARIAVEIS_MSG = Pattern.compile("\\$\\{([^}]+)\\}", Pattern.MULTILINE | Pattern.DOTALL);
	
	/**
	 * Recebe o e-mail dos gestores onde os e-mails estão separados por ; ou , ou espaço
	 * 
	 * @param paramName parâmetro onde estarão os e-mails
	 * @return Lista com os e-mails
	 * @throws Exception
	 */
	public static Collection<String> getEmailGestores(String paramName) throws Exception {
		ArrayList<String> listaEmails = new ArrayList<String>();
        String strListaEmails = (String) MGECoreParameter.getParameter(paramName);

        // An unset parameter (null) gives an empty list rather than an exception.
        if (strListaEmails != null) {
            for (String email : strListaEmails.split("[,;\\s]")) {
            	email = email.trim();
                if (!"".equals(email)) {
                    listaEmails.add(email);
                }
            }
        }
        return listaEmails;
	}

	/**
	 * Queues one e-mail per address left in gestores after removing addresses that already have a
	 * TMDFMG message joined through TSINGG to this rotina with DTENTRADA fewer than
	 * diasParaNotificacao days old. The removal is done on the caller's collection itself, so it
	 * must be modifiable and is changed after the call.
	 */
	public static void enviaEmail(Collection<String> gestores, String rotina, String mensagem,  int diasParaNotificacao, JdbcWrapper jdbc) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		NativeSql sqlEmail = new NativeSql(jdbc);
		sqlEmail.appendSql(" SELECT ");
		sqlEmail.appendSql(" 	FMG.EMAIL ");
		sqlEmail.appendSql(" FROM ");
		sqlEmail.appendSql("	    TSINGG NGG ");
		sqlEmail.appendSql("	    INNER JOIN TMDFMG FMG ON (FMG.CODFILA = NGG.CODFILA) ");
		sqlEmail.appendSql(" WHERE ");
		sqlEmail.appendSql("     NGG.ROTINA = :ROTINA ");
		// The addresses are written into the SQL as quoted literals, not bound as a named
		// parameter like ROTINA.
		sqlEmail.appendSql("     AND ").appendSql(SQLUtils.buildINClauseByValuesWithQuotes("FMG.EMAIL", gestores, 1000));
		sqlEmail.appendSql("     AND DiffDays(FMG.DTENTRADA,onlyDate(dbDate())) < :DIASPARANOTIFICACAO ");
		sqlEmail.setNamedParameter("ROTINA", rotina);
		sqlEmail.setNamedParameter("DIASPARANOTIFICACAO", diasParaNotificacao);

		ResultSet rs = sqlEmail.executeQuery();
		while (rs.next()) {
			// All removals finish before the loop below starts iterating gestores, so no iterator
			// is invalidated.
			gestores.remove(rs.getString("EMAIL"));
		}
		
		for (String email : gestores) {
			DynamicVO msdMensagemVo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
			msdMensagemVo.setProperty("STATUS", "PENDENTE");
			msdMensagemVo.setProperty("CODCON", BigDecimal.ZERO);
			// The message body is stored as a char array, not as a String.
			msdMensagemVo.setProperty("MENSAGEM", mensagem.toCharArray());
			msdMensagemVo.setProperty("EMAIL", email);
			StringBuffer assuntoBuffer = new StringBuffer();
			assuntoBuffer.append(ApplicationProfileManager.getInstance().isJivaW() ? "A JIVA" : "A MELDARIA");
			assuntoBuffer.append(" ALERTA! ATENÇÃO PARA A GESTÃO DA EMPRESA!");
			msdMensagemVo.setProperty("ASSUNTO", assuntoBuffer.toString());

			dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) msdMensagemVo);

			// NUAVISO is zero because this row tracks an e-mail; addMsgInicializacao creates the
			// mirror row with CODFILA zero instead.
			DynamicVO notificacaogapsgestaoVo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NotificacaoGapsGestao");
			notificacaogapsgestaoVo.setProperty("NUAVISO", BigDecimal.ZERO);
			// CODFILA is read from the message VO after createEntity, tying this tracking row to
			// the queued e-mail.
			notificacaogapsgestaoVo.setProperty("CODFILA", msdMensagemVo.getProperty("CODFILA"));
			notificacaogapsgestaoVo.setProperty("ROTINA", rotina);
			
			dwfEntityFacade.createEntity("NotificacaoGapsGestao", (EntityVO)notificacaogapsgestaoVo);
		}
		
	}

	/**
	 * Posts a type 'I' system notice to each user allowed to view resourceID, linked to rotina so
	 * later runs can find it. frequenciaEsperada is a number of days that bounds how often a user
	 * can receive a new notice for the same routine.
	 */
	public static void addMsgInicializacao(String rotina, String resourceID, String titulo, String mensagem,  int frequenciaEsperada, JdbcWrapper jdbc) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		Collection<BigDecimal> listaUsuario = getUsuariosNotificacao(jdbc, resourceID);
		
		// Remove os usuários que já possuem aviso recente ou ainda não lido
		if (!listaUsuario.isEmpty()) {
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql("	    DISTINCT CODUSU ");
			sql.appendSql(" FROM ");
			sql.appendSql(" 	TSINGG NGG ");
			sql.appendSql("  	INNER JOIN TSIAVI AVI ON AVI.NUAVISO = NGG.NUAVISO ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" 	NGG.ROTINA = :ROTINA ");
			sql.appendSql(" 	AND ").appendSql(SQLUtils.buildINClauseByValuesWithQuotes("AVI.CODUSU", listaUsuario, 1000));
			sql.appendSql("  	AND AVI.TIPO = 'I' ");
			sql.appendSql("  	AND ( NOT EXISTS(SELECT 1 FROM TSIRAV RAV WHERE RAV.NUAVISO = AVI.NUAVISO) ");
			// A TSINGG row marked IGNORARPROXIMAS = 'S' blocks new notices to that user regardless
			// of read state or age.
			sql.appendSql("  \t\t  OR  NGG.IGNORARPROXIMAS = 'S' ");
			// A read notice only blocks while it is recent: with frequenciaEsperada 7, one created
			// 3 days ago blocks a new notice, one created 10 days ago does not.
			sql.appendSql("  \t\t  OR  (EXISTS(SELECT 1 FROM TSIRAV RAV WHERE RAV.NUAVISO = AVI.NUAVISO) AND DiffDays(AVI.DHCRIACAO,onlyDate(dbDate())) < :FREQUENCIAESPERADA) ");
			sql.appendSql("  \t\t ) ");
			sql.setNamedParameter("ROTINA", rotina);
			sql.setNamedParameter("FREQUENCIAESPERADA", frequenciaEsperada);

			ResultSet rsAvisosInicializacao = sql.executeQuery();
			while (rsAvisosInicializacao.next()) {
				// remove relies on BigDecimal.equals, which also compares scale, so 5 and 5.0
				// would not match.
				listaUsuario.remove( rsAvisosInicializacao.getBigDecimal("CODUSU"));
			}
			NativeSql.releaseResources(sql);
		}
		
		
		for (BigDecimal codUsu: listaUsuario) {
			DynamicVO avisoSistemaVo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AvisoSistema");
			avisoSistemaVo.setProperty("CODUSU", codUsu);
			avisoSistemaVo.setProperty("TITULO", titulo);
			// The user is loaded only to supply NOMEUSU for the ${NOMEUSU} placeholder.
			DynamicVO usuarioVo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsu});
			HashMap<String, String> vars = new HashMap<String, String>();
			vars.put("NOMEUSU",usuarioVo.asString("NOMEUSU") );
			vars.put("CODUSU",String.valueOf(codUsu));
			avisoSistemaVo.setProperty("DESCRICAO", replaceVars(vars,mensagem));
			avisoSistemaVo.setProperty("IDENTIFICADOR", "GAP_GESTAO");
			avisoSistemaVo.setProperty("DHCRIACAO", TimeUtils.getNow());
			avisoSistemaVo.setProperty("TIPO", "I");
			
			dwfEntityFacade.createEntity("AvisoSistema", (EntityVO) avisoSistemaVo);
			
			DynamicVO notificacaogapsgestaoVo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("NotificacaoGapsGestao");
			// NUAVISO is read from the notice VO after createEntity, which is how the query above
			// later finds this user's notice.
			notificacaogapsgestaoVo.setProperty("NUAVISO", avisoSistemaVo.getProperty("NUAVISO"));
			notificacaogapsgestaoVo.setProperty("CODFILA", BigDecimal.ZERO);
			notificacaogapsgestaoVo.setProperty("ROTINA", rotina);
			dwfEntityFacade.createEntity("NotificacaoGapsGestao", (EntityVO)notificacaogapsgestaoVo);
		}
		
	}

	
	/**
	 * Substitui as variáveis ${PARAMETRO} pelo valor que virá em vars.
	 */
	private static String replaceVars(HashMap<String, String> vars,String mensagem) {
		// Names missing from vars are replaced by the bare name, so "${X}" becomes "X"; text
		// outside placeholders is copied unchanged by appendTail.
		StringBuffer bufMsg = new StringBuffer();
		Matcher m = VARIAVEIS_MSG.matcher(mensagem);
		while (m.find()) {
			String key = m.group(1);
			m.appendReplacement(bufMsg, vars.containsKey(key) ? vars.get(key) : key);
		}

		m.appendTail(bufMsg);
		return bufMsg.toString();
	}
	
	
	
	/**
	 * Retorna a data do último acesso à rotina
	 */
	public static Timestamp getUltimaExecucaoFromTSIAVI(JdbcWrapper jdbc, String resourceID) throws Exception {
		// MAX over no matching rows still returns one row with a null value, so a resource that
		// was never accessed yields null, as does an empty result.
		NativeSql query = new NativeSql(jdbc);
		query.appendSql(" SELECT ");
		query.appendSql(" 	MAX(DHACESSO) AS ULTIMOACESSO");
		query.appendSql(" FROM ");
		query.appendSql(" 	TSIACM ");
		query.appendSql(" WHERE ");
		query.appendSql(" 	RESOURCEID = :RESOURCEID ");
		query.setNamedParameter("RESOURCEID", resourceID);
		
		ResultSet rs = query.executeQuery();

		Timestamp ultimoAcesso = null;
		if (rs.next()) {
			ultimoAcesso = rs.getTimestamp("ULTIMOACESSO");
		}
		
		NativeSql.releaseResources(query);
		return ultimoAcesso;
	}
	
	/**
	 * Retorna uma lista de usuários que têm acesso à rotina.
	 */
	private static Collection<BigDecimal> getUsuariosNotificacao(JdbcWrapper jdbc, String resourceID) throws Exception {
		// Group grants and user grants are kept apart, keyed by code with the ACESSO string; a
		// later row for the same code overwrites an earlier one.
		Map<BigDecimal, String> groupsAccess = new HashMap<BigDecimal, String>();
		Map<BigDecimal, String> usersAccess = new HashMap<BigDecimal, String>();
		NativeSql queryPermissao = new NativeSql(jdbc);

		queryPermissao.appendSql(" SELECT ");
		queryPermissao.appendSql("       PER.ACESSO, ");
		queryPermissao.appendSql("       PER.CODGRUPO, ");
		queryPermissao.appendSql("       PER.CODUSU ");
		queryPermissao.appendSql(" FROM ");
		queryPermissao.appendSql("       TDDPER PER ");
		queryPermissao.appendSql(" WHERE ");
		queryPermissao.appendSql("       IDACESSO = :RESOURCEID ");
		// Drops user-specific rows whose user's DTLIMACESSO is in the past; a null limit counts as
		// today and never excludes. Rows with CODUSU 0 are never dropped here.
		queryPermissao.appendSql("       AND NOT EXISTS( ");
		queryPermissao.appendSql("       	SELECT 1 FROM TSIUSU USU WHERE ");
		queryPermissao.appendSql("       		PER.CODUSU <> 0");
		queryPermissao.appendSql("       		AND USU.CODUSU = PER.CODUSU ");
		queryPermissao.appendSql("       		AND nullValue(USU.DTLIMACESSO, dbDate()) < dbDate()");
		queryPermissao.appendSql("       ) ");
		// Keeps group rows unless that group is marked inactive; CODGRUPO 0 is always kept.
		queryPermissao.appendSql("       AND (PER.CODGRUPO = 0 OR NOT EXISTS( ");
		queryPermissao.appendSql("       	SELECT 1 FROM TSIGRU GRU WHERE ");
		queryPermissao.appendSql("              GRU.CODGRUPO = PER.CODGRUPO ");
		queryPermissao.appendSql("              AND GRU.ATIVO <> 'S') ");
		queryPermissao.appendSql("       ) ");
		queryPermissao.setNamedParameter("RESOURCEID", resourceID);

		ResultSet rs = queryPermissao.executeQuery();
		
		while (rs.next()) {
			BigDecimal group = rs.getBigDecimal("CODGRUPO");
			BigDecimal user = rs.getBigDecimal("CODUSU");
			String access = rs.getString("ACESSO");
			// A row with CODUSU 0 is a group grant; a row with both codes zero is ignored.
			if (user.compareTo(BigDecimal.ZERO) == 0) {
				if (group.compareTo(BigDecimal.ZERO) != 0) {
					groupsAccess.put(group, access);
				}
			} else {
				usersAccess.put(user, access);
			}
		}
		NativeSql.releaseResources(queryPermissao);
		
		Collection<BigDecimal> users = new ArrayList<BigDecimal>();
		NativeSql queryUsersFromGroup = new NativeSql(jdbc);
		// One statement is executed once per group with a new CODGRUPO value.
		queryUsersFromGroup.setReuseStatements(true);
		queryUsersFromGroup.appendSql(" SELECT ");
		queryUsersFromGroup.appendSql("       CODUSU ");
		queryUsersFromGroup.appendSql(" FROM ");
		queryUsersFromGroup.appendSql("       TSIUSU ");
		queryUsersFromGroup.appendSql(" WHERE ");
		queryUsersFromGroup.appendSql("       CODUSU <> 0 ");
		queryUsersFromGroup.appendSql("       AND CODGRUPO = :CODGRUPO ");
		
		for (BigDecimal codGroup : groupsAccess.keySet()) {
			String groupAccess = groupsAccess.get(codGroup);
			queryUsersFromGroup.setNamedParameter("CODGRUPO", codGroup);
			rs = queryUsersFromGroup.executeQuery();

			while (rs.next()) {
				BigDecimal codUsu = rs.getBigDecimal("CODUSU");
				String acessoUsuario = usersAccess.get(codUsu);

				// A group member with no grant of their own is evaluated with the fixed access
				// string "800" combined with the group's.
				if (acessoUsuario == null) {
					acessoUsuario = "800";
				}

				MGEAuthorizationManager.Dominio dominioVisualiza = MGEAuthorizationManager.getDominio(acessoUsuario,
						Collections.singletonList(groupAccess), 4, true);

				// && binds before ||: the user qualifies on their own domain permission, or when
				// the domain is group-based and the group domain permits.
				if (dominioVisualiza.permissao || dominioVisualiza.grupo && dominioVisualiza.dominioGrupo.permissao) {
					users.add(codUsu);
				}
			}
			// Each group's result set is closed before the next execution reuses the statement.
			rs.close();
		}

		// Users with only personal grants are evaluated against group access "0"; users already
		// added through a group are skipped so this loop adds no duplicates.
		for (BigDecimal codUsu : usersAccess.keySet()) {
			if (users.contains(codUsu)) {
				continue;
			}
			
			MGEAuthorizationManager.Dominio dominioVisualiza = MGEAuthorizationManager.getDominio(usersAccess.get(codUsu),
					Collections.singletonList("0"), 4, true);
			
			if (dominioVisualiza.permissao) {
				users.add(codUsu);
			}
		}

		NativeSql.releaseResources(queryUsersFromGroup);
		return users;
	}

	
}
