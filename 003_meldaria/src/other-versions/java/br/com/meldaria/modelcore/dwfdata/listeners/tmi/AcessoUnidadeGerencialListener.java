/*
 * Checks grants of access to management units, given per user or per group. Each insert, update
 * and delete refuses a change to the logged-in user's own access or the access of their group,
 * unless the logged-in user is 0. Insert and update then build two count queries on the event's
 * JDBC wrapper and walk from the unit up through its CODUNGPAI ancestors, failing if any level
 * already grants access to the same user or group. A grant with TEMACESSO N is accepted only for a
 * user, never for a group, and skips the hierarchy walk.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmi;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Listener que valida a concessão de acesso às unidades gerenciais.
 */
public class AcessoUnidadeGerencialListener extends PersistenceEventAdapter {

	/**
	 * Both queries are rebuilt for each event by buildQueriesAcesso, which must run before
	 * validaAcessoUnidade uses them.
	 */
	private NativeSql sqlAcessoUsuario;
	private NativeSql sqlAcessoGrupo;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO acessoVO = (DynamicVO) event.getVo();
		validaAcessoProprioUsuario(acessoVO);
		// An insert loads the unit by its CODUNG primary key, while an update reads it from the
		// value object's UnidadeGerencial relation.
		DynamicVO unidadeVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
				"UnidadeGerencial", acessoVO.asBigDecimal("CODUNG"));
		buildQueriesAcesso(event.getJdbcWrapper());
		// The same unit is passed twice: the first argument moves up the hierarchy as the method
		// recurses, and the last stays fixed so error messages name the unit being granted.
		validaAcessosHieraquia(unidadeVO, acessoVO.asBigDecimal("CODUSU"), acessoVO
				.asBigDecimal("CODGRUPO"), acessoVO.asString("TEMACESSO"),
				unidadeVO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO acessoVO = (DynamicVO) event.getVo();
		validaAcessoProprioUsuario(acessoVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO acessoVO = (DynamicVO) event.getVo();
		validaAcessoProprioUsuario(acessoVO);
		DynamicVO unidadeVO = acessoVO.asDymamicVO("UnidadeGerencial");
		buildQueriesAcesso(event.getJdbcWrapper());
		validaAcessosHieraquia(unidadeVO, acessoVO.asBigDecimal("CODUSU"),
				acessoVO.asBigDecimal("CODGRUPO"),
				acessoVO.asString("TEMACESSO"), unidadeVO);
	}

	/**
	 * Valida se o usuário está alterando o próprio acesso ou o de seu grupo.
	 */
	private void validaAcessoProprioUsuario(DynamicVO acessoVO) throws Exception {
		BigDecimal codigoUsuarioLogado = AuthenticationInfo.getCurrent().getUserID();
		BigDecimal grupoUsuarioLogado = AuthenticationInfo.getCurrent().getGroupID();

		// The check is skipped entirely when the logged-in user is 0.
		if (codigoUsuarioLogado.intValue() != 0) {
			// A match is on the user code, or on the group when the record's CODGRUPO is non-zero
			// and equals the logged-in user's group, so a grant with CODGRUPO 0 never matches by
			// group.
			if (codigoUsuarioLogado.intValue() == acessoVO.asInt("CODUSU")
					|| (acessoVO.asInt("CODGRUPO") != 0 && 
							grupoUsuarioLogado.intValue() == acessoVO.asInt("CODGRUPO"))) {
				throw new PersistenceException("Não é permitido alterar seu próprio acesso ou o de seu grupo.");
			}
		}
	}

	private void validaAcessosHieraquia(DynamicVO unidadeVO, BigDecimal codUsu, BigDecimal codGrupo, String flag,
			DynamicVO unidadeAcessoVO) throws Exception {
		// With flag N, a group row is rejected, while a user row returns at once without checking
		// any unit.
		if ("N".equals(flag)) {
			if (codGrupo.intValue() != 0) {
				throw new PersistenceException(
						"Impossível restringir o acesso a grupos. No modo \"grupo\" o campo de acesso deve estar marcado.");
			} else {
				return;
			}
		}
		// The current unit is checked before moving to its parent. The walk stops when CODUNGPAI
		// is null or equals -999999999. For example, a grant on C, whose parent is B, whose parent
		// is A, checks C, then B, then A, and throws at the first that already grants access.
		validaAcessoUnidade(unidadeVO, codUsu, codGrupo, unidadeAcessoVO);
		if (unidadeVO.asBigDecimal("CODUNGPAI") != null
				&& unidadeVO.asBigDecimal("CODUNGPAI").intValue() != -999999999) {
			DynamicVO unidadePaiVo = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
					"UnidadeGerencial", unidadeVO.asBigDecimal("CODUNGPAI"));
			validaAcessosHieraquia(unidadePaiVo, codUsu, codGrupo, flag, unidadeAcessoVO);
		}
	}

	private void validaAcessoUnidade(DynamicVO unidadeVO, BigDecimal codUsu, BigDecimal codGrupo,
			DynamicVO unidadeAcessoVO) throws Exception {
		ResultSet rset = null;
		// A non-zero user selects the user query, which also counts TEMACESSO 'S' grants to that
		// user's group as read from TSIUSU; otherwise the group query is used.
		if (codUsu.intValue() != 0) {
			sqlAcessoUsuario.setNamedParameter("CODUSU", codUsu);
			sqlAcessoUsuario.setNamedParameter("CODUNG", unidadeVO.asBigDecimal("CODUNG"));
			rset = sqlAcessoUsuario.executeQuery();
		} else {
			sqlAcessoGrupo.setNamedParameter("CODGRUPO", codGrupo);
			sqlAcessoGrupo.setNamedParameter("CODUNG", unidadeVO.asBigDecimal("CODUNG"));
			rset = sqlAcessoGrupo.executeQuery();
		}
		// COUNT(1) yields one row, so the count decides. A count of 1 or more throws, naming the
		// unit from unidadeAcessoVO and the user or group.
		if (rset.next() && rset.getInt(1) >= 1) {
			StringBuffer msg = new StringBuffer();
			msg.append("A Unidade Gerencial \"").append(unidadeAcessoVO.asString("DESCRICAO"))
					.append("\" já é acessível");
			if (codUsu.intValue() != 0) {
				msg.append(" ao usuário ").append(codUsu);
			} else {
				msg.append(" ao grupo ").append(codGrupo);
			}

			throw new PersistenceException(msg.toString());

		}
		rset.close();
	}

	/**
	 * Constrói as queries de acesso.
	 */
	private void buildQueriesAcesso(JdbcWrapper jdbc) {

		sqlAcessoUsuario = new NativeSql(jdbc);
		sqlAcessoUsuario
				.appendSql("SELECT COUNT(1) FROM TMIAUN WHERE CODUNG = :CODUNG AND (CODUSU = :CODUSU OR (CODGRUPO = ("
						+ "\tSELECT CODGRUPO FROM TSIUSU WHERE CODUSU = :CODUSU) AND CODGRUPO <> 0 ))"
						+ " AND TEMACESSO = 'S'");
		// Statement reuse is requested because each query runs again, with new parameters, at each
		// level of the hierarchy.
		sqlAcessoUsuario.setReuseStatements(true);

		sqlAcessoGrupo = new NativeSql(jdbc);
		sqlAcessoGrupo
				.appendSql("SELECT COUNT(1) FROM TMIAUN WHERE CODUNG = :CODUNG AND (CODGRUPO = :CODGRUPO)"
						+ " AND TEMACESSO = 'S'");
		sqlAcessoGrupo.setReuseStatements(true);
	}
}
