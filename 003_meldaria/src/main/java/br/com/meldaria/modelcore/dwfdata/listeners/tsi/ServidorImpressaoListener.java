/*
 * Blocks deletion of a print server while print jobs still refer to it, and otherwise removes it
 * from the PrintManager singleton before the row is deleted. The row is built into a PrintServer,
 * and its URI drives a prefix count over TSIJPR. Only a zero count lets the removal run.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintServerBuilder;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintServer;

import java.sql.ResultSet;

public class ServidorImpressaoListener extends PersistenceEventAdapter {
	
	private static final long serialVersionUID = -7122290080432379090L;

	public ServidorImpressaoListener() {
		
	}
	
	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO printServerVO = (DynamicVO) event.getVo();

		PrintServerBuilder builder = new PrintServerBuilder();
		PrintServer printServer = builder.build(printServerVO);
		
		NativeSql sql = new NativeSql(event.getJdbcWrapper());
		
		sql.appendSql("SELECT COUNT(*)");
		sql.appendSql(" FROM TSIJPR");
		sql.appendSql(" WHERE");
		sql.appendSql(" PRINTERURI LIKE ?");
		
		// The trailing % makes this a prefix match, so any job whose PRINTERURI starts with the
		// server URI is counted.
		String likeParam = printServer.getPrintServerUri() + "%";
		
		sql.addParameter(likeParam);
		
		ResultSet rs = sql.executeQuery();
		
		int qtJobs = 0;
		
		if (rs.next()) {
			qtJobs = rs.getInt(1);
		}
		
		// The thrown exception aborts the delete, so removePrintServer is reached only when the
		// count is zero or the query returns no row.
		if (qtJobs > 0) {
			throw new Exception("Não é possivel excluir este servidor de impressão, pois ele ainda possui " + qtJobs + " trabalho(s) de impressão.");
		}
		
		PrintManager.getInstance().removePrintServer(printServer);
	}

}
