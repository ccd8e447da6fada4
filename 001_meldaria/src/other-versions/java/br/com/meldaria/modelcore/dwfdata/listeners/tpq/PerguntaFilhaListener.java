/*
 * Validates new and changed question dependency links. An insert rejects a dependent question that
 * has CODPERGTAB set or whose TIPO passes the "7-8" check. It then runs
 * DetectorRelacionamentoCircularPergunta and places the link last in the master's ORDEM sequence.
 * An update reruns cycle detection only when either key changes. Inserts and updates both stamp
 * DHALTER with the current time.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tpq;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class PerguntaFilhaListener extends PersistenceEventAdapter {

	public PerguntaFilhaListener() {
	}

	public void beforeInsert(PersistenceEvent contextoEvt) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) contextoEvt.getVo();
		BigDecimal codPergDependente = (BigDecimal) vo.getProperty("CODPERGDEP");
		BigDecimal codPergMestre = (BigDecimal) vo.getProperty("CODPERGMESTRE");
		DynamicVO pergDependente = null;
		// Loads the dependent question to inspect its table link and TIPO before any link is
		// accepted.
		pergDependente = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Pergunta", new Object[] { codPergDependente });
		if (pergDependente.getProperty("CODPERGTAB") != null) {
			throw ((PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01224",
					new PersistenceException("Não é possível vincular uma Pergunta do tipo Tabela.")));
		}

		// The test is a substring search in "7-8", so TIPO values "7" and "8" are both rejected.
		if ("7-8".indexOf((String) pergDependente.getProperty("TIPO")) > -1) {
			throw ((PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01225",
					new PersistenceException("Não é possível vincular uma Pergunta do tipo 'Tabela'.")));
		} else {
			// Cycle detection runs before ORDEM is computed, so a rejected link never reads the
			// ordering.
			DetectorRelacionamentoCircularPergunta relacionamentoCircular = new DetectorRelacionamentoCircularPergunta(codPergDependente, codPergMestre,
					contextoEvt.getJdbcWrapper());
			relacionamentoCircular.detectar();
			NativeSql queryOrdem = new NativeSql(contextoEvt.getJdbcWrapper());
			// MAX over no rows yields SQL NULL, which getInt reads as 0. The first dependent of a
			// master therefore gets ORDEM 1, and a master whose highest ORDEM is 3 gets 4.
			queryOrdem.appendSql("SELECT MAX(ORDEM) FROM TPQDPD WHERE CODPERGMESTRE = ?");
			queryOrdem.addParameter(codPergMestre);
			ResultSet rs = queryOrdem.executeQuery();
			int maxOrdem = 0;
			if (rs.next()) {
				maxOrdem = rs.getInt(1);
			}

			vo.setProperty("ORDEM", BigDecimalUtil.valueOf(maxOrdem + 1));
			vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
		}
	}

	public void beforeUpdate(PersistenceEvent contextoEvt) throws Exception {
		DynamicVO vo = (DynamicVO) contextoEvt.getVo();
		// Either key changing can create a cycle, so both are named in the comma-separated list.
		if (contextoEvt.getModifingFields().isModifingAny("CODPERGDEP,CODPERGMESTRE")) {
			DetectorRelacionamentoCircularPergunta relacionamentoCircular = new DetectorRelacionamentoCircularPergunta(
					(BigDecimal) vo.getProperty("CODPERGDEP"), (BigDecimal) vo.getProperty("CODPERGMESTRE"), contextoEvt.getJdbcWrapper());
			relacionamentoCircular.detectar();
		}

		// Runs on every update, even when neither key changed.
		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
		// Flags the modified fields for reevaluation, because DHALTER was set on the VO here.
		contextoEvt.getModifingFields().setReavaliate(true);
	}
}
