/*
 * Validates links between a master question and a dependent one. On insert, both questions are
 * loaded and the link is refused when either is based on a template (CODPERGTAB) or has type 7 or
 * 8. A circular-link check then runs, ORDEM is set after the master's last link, and DHALTER is
 * stamped. Updates rerun only the circular check, and only when one of the two keys changes.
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

public class RelacaoPerguntaListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) event.getVo();

		BigDecimal codPergDependente = (BigDecimal) vo.getProperty("CODPERGDEP");
		BigDecimal codPergMestre = (BigDecimal) vo.getProperty("CODPERGMESTRE");

		DynamicVO pergMestre = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Pergunta", new Object[] {codPergMestre});
		DynamicVO pergDependente = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Pergunta", new Object[] {codPergDependente});

		if (pergMestre.getProperty("CODPERGTAB") != null || pergDependente.getProperty("CODPERGTAB") != null)
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00827", new PersistenceException("Não é possível vincular uma Pergunta subordinada a uma Tabela."));

		String tipoPergMestre = (String) pergMestre.getProperty("TIPO");
		String tipoPergDependente = (String) pergDependente.getProperty("TIPO");

		// "7-8".indexOf gives 0 for "7" and 2 for "8", so either one makes the flag true, while
		// "1" gives -1 and passes.
		boolean pergMestreEhTabela = "7-8".indexOf(tipoPergMestre) > -1;
		boolean pergDependenteEhTabela = "7-8".indexOf(tipoPergDependente) > -1;
		if (pergMestreEhTabela || pergDependenteEhTabela)
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00828", new PersistenceException("Não é possível vincular uma Pergunta do tipo 'Tabela'."));

		// Detection takes the dependent and master codes in that order, and it runs only after the
		// template and type checks have passed.
		DetectorRelacionamentoCircularPergunta relacionamentoCircular = new DetectorRelacionamentoCircularPergunta(codPergDependente, codPergMestre, event.getJdbcWrapper());
		relacionamentoCircular.detectar();

		NativeSql queryOrdem = new NativeSql(event.getJdbcWrapper());
		// ORDEM counts per master. With links at 1 through 3 under the same CODPERGMESTRE, the new
		// one gets 4; MAX over no rows reads as 0 through getInt, giving 1.
		queryOrdem.appendSql("SELECT MAX(ORDEM) FROM TPQDPD WHERE CODPERGMESTRE = ?");
		queryOrdem.addParameter(codPergMestre);
		ResultSet rs = queryOrdem.executeQuery();
		int maxOrdem = 0;
		if (rs.next())
			maxOrdem = rs.getInt(1);

		vo.setProperty("ORDEM", BigDecimalUtil.valueOf(maxOrdem + 1));
		// Only DHALTER is stamped here; CODUSU is left as the caller sent it.
		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// isModifingAny takes both field names in one comma-separated string, so changing either
		// key triggers detection with the record's current pair.
		if (event.getModifingFields().isModifingAny("CODPERGDEP,CODPERGMESTRE")) {
			DetectorRelacionamentoCircularPergunta relacionamentoCircular = new DetectorRelacionamentoCircularPergunta((BigDecimal) vo.getProperty("CODPERGDEP"), (BigDecimal) vo.getProperty("CODPERGMESTRE"), event.getJdbcWrapper());

			relacionamentoCircular.detectar();
		}

		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
		event.getModifingFields().setReavaliate(true);
	}
}
