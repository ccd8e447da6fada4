/*
 * Refuses inserting an access rule whose key (CODCONFIG, user, group) already exists, looking up a
 * missing user or group as zero. When the lookup finds a row, the error names the group or the
 * user; a FinderException means no row exists and the insert proceeds.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import javax.ejb.FinderException;

public class ConsolidacaoAcessosListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		try {
			DynamicVO vo = (DynamicVO) event.getVo();
			DynamicVO acessoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKeyAsVO("ConsolidacaoAcessos", new Object[] { vo.asBigDecimal("CODCONFIG"), vo.asBigDecimalOrZero("CODUSU"), vo.asBigDecimalOrZero("CODGRUPO") });

			StringBuffer msg = new StringBuffer("Controle de acesso já existente para: ");
			// The group is named only when the user is null and the group is set; any other case,
			// both null included, names the user.
			if (vo.asBigDecimal("CODUSU") == null && vo.asBigDecimal("CODGRUPO") != null) {
				msg.append("Grupo: ").append(vo.asBigDecimal("CODGRUPO")).append(" - ").append(acessoVO.asString("GrupoUsuario.NOMEGRUPO"));
			} else {
				msg.append("Usuário: ").append(vo.asBigDecimal("CODUSU")).append(" - ").append(acessoVO.asString("Usuario.NOMEUSU"));
			}
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00864", new Exception(msg.toString()));
		} catch (FinderException ignored) {
			// executa na exception de acesso inexistente
		}
	}

}
