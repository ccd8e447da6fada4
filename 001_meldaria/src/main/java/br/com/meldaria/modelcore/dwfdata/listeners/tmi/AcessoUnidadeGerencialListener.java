package br.com.meldaria.modelcore.dwfdata.listeners.tmi;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * 
 * Classe que valida o acesso de usuário e de grupo nas unidades gerenciais.
 * 
 * 
 */
public class AcessoUnidadeGerencialListener extends PersistenceEventAdapter {

	/**
	 * String de execução de query ao tentar incluir um acesso de um usuário
	 * para uma determinada UG
	 */
	private NativeSql sqlAcessoUsuario;

	/**
	 * String de execução de query ao tentar incluir um acesso de um grupo para
	 * uma determinada UG
	 */
	private NativeSql sqlAcessoGrupo;

	/**
	 * Chama o método que valida se um usuário possui acesso para a UG.
	 * 
	 * @see br.com.meldaria.jape.event.PersistenceEventAdapter#beforeInsert(br.com.meldaria.jape.event.PersistenceEvent)
	 */
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		// Objeto acesso a UG.
		DynamicVO acessoVO = (DynamicVO) event.getVo();

		// Valida se o usuário não está alterando seu próprio acesso.
		validaAcessoProprioUsuario(acessoVO);

		
		// Carrega o objeto UG.
		DynamicVO unidadeVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("UnidadeGerencial",
				acessoVO.asBigDecimal("CODUNG"));

		// Intancia as consultas SQL para validação de acesso de usuário
		// e de grupo de usuário.
		buildQueriesAcesso(event.getJdbcWrapper());

		// Verifica as contas acima na árvore de UG.
		validaAcessosHieraquia(unidadeVO, acessoVO.asBigDecimal("CODUSU"), acessoVO.asBigDecimal("CODGRUPO"),
				acessoVO.asString("TEMACESSO"), unidadeVO);
	}

	/**
	 * Delete only runs the self-access check; no hierarchy check applies.
	 */
	public void beforeDelete(PersistenceEvent event) throws Exception {

		// Valida se o usuário não está alterando ou deletando o seu
		// próprio acesso.
		DynamicVO acessoVO = (DynamicVO) event.getVo();
		validaAcessoProprioUsuario(acessoVO);
	}

	/**
	 * 
	 * @see br.com.meldaria.jape.event.PersistenceEventAdapter#beforeUpdate(br.com.meldaria.jape.event.PersistenceEvent)
	 */
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		
		DynamicVO acessoVO = (DynamicVO) event.getVo();
		
		
		validaAcessoProprioUsuario(acessoVO);

		// On update the unit comes from the row's reference rather than from a fresh lookup.
		DynamicVO unidadeVO = acessoVO.asDymamicVO("UnidadeGerencial");

		// Must run before validaAcessosHieraquia, because the statements are bound to this event's
		// JdbcWrapper and the fields stay null until then.
		buildQueriesAcesso(event.getJdbcWrapper());

		validaAcessosHieraquia(unidadeVO, acessoVO.asBigDecimal("CODUSU"), acessoVO.asBigDecimal("CODGRUPO"),
				acessoVO.asString("TEMACESSO"), unidadeVO);
	}
	
	
	

	/**
	 * 
	 * Valida se o usuário a ser incluído na UG não é o usuário logado.
	 * 
	 * 
	 * @param acessoVO
	 * @throws Exception
	 */
	private void validaAcessoProprioUsuario(DynamicVO acessoVO) throws Exception {
		BigDecimal codigoUsuarioLogado = AuthenticationInfo.getCurrent().getUserID();
		BigDecimal grupoUsuarioLogado = AuthenticationInfo.getCurrent().getGroupID();
		
		// User 0 is exempt. A group match counts only when CODGRUPO is not 0; for example, logged
		// user 5 in group 2 cannot edit a row with CODUSU 0 and CODGRUPO 2.
		if (codigoUsuarioLogado.intValue() != 0 && (codigoUsuarioLogado.intValue() == acessoVO.asInt("CODUSU")
				|| (acessoVO.asInt("CODGRUPO") != 0 && grupoUsuarioLogado.intValue() == acessoVO.asInt("CODGRUPO")))) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04512",
					new PersistenceException("Não é permitido alterar seu próprio acesso ou o de seu grupo."));
		}
	}

	/**
	 * 
	 * Recursivamente verifica se o usuário ou o grupo já estão incluídos na UG
	 * pai.
	 * 
	 * @param unidadeVO
	 * @param codUsu
	 * @param codGrupo
	 * @param flag
	 * @throws Exception
	 */
	private void validaAcessosHieraquia(DynamicVO unidadeVO, BigDecimal codUsu, BigDecimal codGrupo, String flag,
			DynamicVO unidadeAcessoVO) throws Exception {
		// "N" is only allowed for user rows, and a group row must grant access. A user denial
		// needs no hierarchy check.
		if ("N".equals(flag)) {
			if (codGrupo.intValue() != 0) {
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04513", new PersistenceException(
						"Impossível restringir o acesso a grupos. No modo \"grupo\" o campo de acesso deve estar marcado."));
			} else {
				return;
			}
		} else {
			// The unit itself is checked first, then each ancestor up the tree.
			validaAcessoUnidade(unidadeVO, codUsu, codGrupo, unidadeAcessoVO);

			// A null parent or -999999999 ends the climb.
			if (unidadeVO.asBigDecimal("CODUNGPAI") == null
					|| unidadeVO.asBigDecimal("CODUNGPAI").intValue() == -999999999) {
				return;
			} else {
				DynamicVO unidadePaiVo = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("UnidadeGerencial",
						unidadeVO.asBigDecimal("CODUNGPAI"));

				// unidadeAcessoVO stays the starting unit, so the error names the unit being
				// edited, not the ancestor where the grant was found.
				validaAcessosHieraquia(unidadePaiVo, codUsu, codGrupo, flag, unidadeAcessoVO);
			}
		}
	}

	/**
	 * 
	 * Verifica se o usuário ou o grupo já estão incluídos na UG.
	 * 
	 * @param unidadeVO
	 * @param codUsu
	 * @param codGrupo
	 * @throws Exception
	 */
	private void validaAcessoUnidade(DynamicVO unidadeVO, BigDecimal codUsu, BigDecimal codGrupo, DynamicVO unidadeAcessoVO)
			throws Exception {

		ResultSet rset = null;

		// A CODUSU other than 0 selects the user query, which also matches grants to the user's
		// group; otherwise the group query runs.
		if (codUsu.intValue() != 0) {
			sqlAcessoUsuario.setNamedParameter("CODUSU", codUsu);
			sqlAcessoUsuario.setNamedParameter("CODUNG", unidadeVO.asBigDecimal("CODUNG"));
			rset = sqlAcessoUsuario.executeQuery();
		} else {
			sqlAcessoGrupo.setNamedParameter("CODGRUPO", codGrupo);
			sqlAcessoGrupo.setNamedParameter("CODUNG", unidadeVO.asBigDecimal("CODUNG"));
			rset = sqlAcessoGrupo.executeQuery();
		}

		// Any granting row at this level means the access is already given here or inherited from
		// above.
		if (rset.next() && rset.getInt(1) >= 1) {

			StringBuffer msg = new StringBuffer();

			msg.append("A Unidade Gerencial \"");
			msg.append(unidadeAcessoVO.asString("DESCRICAO"));
			msg.append("\" já é acessível");

			if (codUsu.intValue() != 0) {
				msg.append(" ao usuário ").append(codUsu);
			} else {
				msg.append(" ao grupo ").append(codGrupo);
			}

			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04514", new PersistenceException(msg.toString()));
		}
		rset.close();
	}

	/**
	 * 
	 * Constrói as queries de validação de acesso (Usuário e Grupo de Usuário).
	 * 
	 * 
	 * @param jdbc
	 */
	private void buildQueriesAcesso(JdbcWrapper jdbc) {
		sqlAcessoUsuario = new NativeSql(jdbc);
		// CODGRUPO <> 0 keeps users without a group from matching group-0 rows; only rows with
		// TEMACESSO = 'S' count.
		sqlAcessoUsuario
				.appendSql("SELECT COUNT(1) FROM TMIAUN WHERE CODUNG = :CODUNG AND (CODUSU = :CODUSU OR (CODGRUPO = ("
						+ "\tSELECT CODGRUPO FROM TSIUSU WHERE CODUSU = :CODUSU) AND CODGRUPO <> 0 )) AND TEMACESSO = 'S'");
		sqlAcessoUsuario.setReuseStatements(true);

		sqlAcessoGrupo = new NativeSql(jdbc);
		sqlAcessoGrupo.appendSql("SELECT COUNT(1) FROM TMIAUN WHERE CODUNG = :CODUNG AND (CODGRUPO = :CODGRUPO) AND TEMACESSO = 'S'");
		sqlAcessoGrupo.setReuseStatements(true);
	}
}
