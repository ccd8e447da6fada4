/*
 * Guards the links between a master question and a dependent question in TPQDPD. On insert, it
 * rejects table-type dependents and runs the loop check of DetectorRelacionamentoCircularPergunta.
 * It then places the new link after the master's existing ones and stamps DHALTER. On update, it
 * repeats the loop check only when either key changes, then stamps DHALTER.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tpq;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class PerguntaFilhaListener extends PersistenceEventAdapter
{
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception
	{
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO vo = (DynamicVO) event.getVo();
		
		BigDecimal codPergDependente = (BigDecimal) vo.getProperty("CODPERGDEP");
		BigDecimal codPergMestre = (BigDecimal) vo.getProperty("CODPERGMESTRE");
		
		DynamicVO pergDependente = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Pergunta", new Object []{codPergDependente});
		if (pergDependente.getProperty("CODPERGTAB") != null)
		{
			throw new PersistenceException("Não é possível vincular uma Pergunta do tipo Tabela.");
		}
	
		// indexOf is a substring test on "7-8", so a TIPO of "7" or of "8" is rejected.
		if ("7-8".indexOf((String)pergDependente.getProperty("TIPO")) > -1)
		{
			throw new PersistenceException("Não é possível vincular uma Pergunta do tipo 'Tabela'.");
		}
		
		DetectorRelacionamentoCircularPergunta relacionamentoCircular = new DetectorRelacionamentoCircularPergunta(codPergDependente, codPergMestre, event.getJdbcWrapper());
		relacionamentoCircular.detectar();
		
		// MAX(ORDEM) over no rows yields SQL NULL, which getInt reads as 0, so a master's first
		// link gets ORDEM 1; with existing orders 1, 2 and 4, the new link gets 5.
		NativeSql queryOrdem = new NativeSql(event.getJdbcWrapper());
		
		queryOrdem.appendSql("SELECT MAX(ORDEM) FROM TPQDPD WHERE CODPERGMESTRE = ?"); 
		queryOrdem.addParameter(codPergMestre);
		
		ResultSet rs = queryOrdem.executeQuery();
		
		int maxOrdem = 0;
		
		if (rs.next())
		{
			maxOrdem = rs.getInt(1);
		}
		
		vo.setProperty("ORDEM", BigDecimalUtil.valueOf(maxOrdem + 1));
		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
		
	}
	
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception 
	{

		DynamicVO vo = (DynamicVO) event.getVo();
		
		if (event.getModifingFields().isModifingAny("CODPERGDEP,CODPERGMESTRE"))
		{
			DetectorRelacionamentoCircularPergunta relacionamentoCircular = new DetectorRelacionamentoCircularPergunta(
				(BigDecimal) vo.getProperty("CODPERGDEP"), 
				(BigDecimal) vo.getProperty("CODPERGMESTRE"), 
				event.getJdbcWrapper());
		
			relacionamentoCircular.detectar();
		}
		

		
		vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));

		// setReavaliate(true) is called on every update, whether or not the keys changed.
		ModifingFields mf = event.getModifingFields();		
		mf.setReavaliate(true);

	}

}
