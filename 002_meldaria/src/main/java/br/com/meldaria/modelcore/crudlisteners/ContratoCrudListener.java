/*
 * Enriches contract records before they load and trims the contract metadata. beforeLoadRecord
 * derives TEMCRIRATESP from whether the CriterioRateio relation has a NUMCONTRATO. For records
 * with a NUMCONTRATO it also runs a native query on the DWF facade's JDBC session to fill
 * DTREFULTFAT. interceptMetadata finds the dd.Campo entry for TCSCON.TIPO and removes option 'L'
 * from that field's options when the application profile reports isJivaW.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DataSetEntity;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class ContratoCrudListener extends CRUDServiceListenerAdapter {

	@Override
	public void beforeLoadRecord(DynamicVO vo) throws Exception {
		// Set for every record, even one without NUMCONTRATO: 'S' when the related CriterioRateio
		// has a contract number, otherwise 'N'.
		vo.setProperty("TEMCRIRATESP",vo.asBigDecimal("CriterioRateio.NUMCONTRATO") != null ? "S" : "N");
		
		if (vo.getProperty("NUMCONTRATO") != null) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbcWrapper = null;

			try {
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				// A timeout of 0 on the wrapper, together with the session property below, lets
				// the union query run without a time limit.
				jdbcWrapper.setQueryTimeout(0);
				jdbcWrapper.openSession();
				JapeSession.putProperty("jape.session.no.query.timeout", true);

				// Consultar a data da última fatura do contrato
				NativeSql queDtUltFat = new NativeSql(jdbcWrapper);
				queDtUltFat.setReuseStatements(true);
				
				// Takes the later of two dates. One is the newest DTVAL among the contract's
				// TGFCAB notes that are not in TCSLIP. The other is the newest DTVAL among notes
				// listed in TGFRCA for the contract's latest DTREFERENCIA. For example, day 10
				// from the first part and day 15 from the second give day 15.
				queDtUltFat.appendSql("SELECT MAX(X.DTVAL) AS ULT_FAT FROM");
				queDtUltFat.appendSql("(  SELECT MAX(C.DTVAL) AS DTVAL FROM TGFCAB C WHERE C.NUMCONTRATO = :NUMCONTRATO ");
				queDtUltFat.appendSql(" AND C.NUNOTA NOT IN ( SELECT NUNOTA FROM TCSLIP WHERE NUMCONTRATO = :NUMCONTRATO) ");
				queDtUltFat.appendSql("		UNION ALL ");  
				queDtUltFat.appendSql("	  SELECT MAX(C.DTVAL) AS DTVAL ");
				queDtUltFat.appendSql("	  FROM TGFCAB C");
				queDtUltFat.appendSql("	  WHERE C.NUNOTA IN ( SELECT NUNOTA FROM TGFRCA	WHERE NUMCONTRATO = :NUMCONTRATO ");
				queDtUltFat.appendSql("		 			   		      AND DTREFERENCIA = (SELECT MAX(DTREFERENCIA) FROM TGFRCA WHERE ");
				queDtUltFat.appendSql("														 NUMCONTRATO = :NUMCONTRATO)) ");
				queDtUltFat.appendSql(") X ");
				

				// One named parameter is bound once and fills all four places where :NUMCONTRATO
				// appears.
				queDtUltFat.setNamedParameter("NUMCONTRATO", vo.asBigDecimal("NUMCONTRATO"));

				ResultSet rsQueDtUltFatr = queDtUltFat.executeQuery();
				
				// The outer MAX has no GROUP BY and so returns one row; DTREFULTFAT is then null
				// when the contract has no matching notes.
				if (rsQueDtUltFatr.next()) {
					vo.setProperty("DTREFULTFAT", rsQueDtUltFatr.getTimestamp("ULT_FAT"));
				}
				
				rsQueDtUltFatr.close();
			} finally {
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		}
	}

	
	@SuppressWarnings("unchecked")
	@Override
	public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception{
		
		Object[] params = {"TCSCON","TIPO"};
		Collection campos = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO((new FinderWrapper("dd.Campo","this.nomeTabela = ? AND this.nome = ?",params)));
		
		// Each matching field looks up its options by field number in the Contrato entity's map;
		// nothing changes when that map is empty or has no entry for the field.
		if (!campos.isEmpty()) {
			Iterator ite = campos.iterator();
			while (ite.hasNext()) {
				CampoVO campoVO = (CampoVO) ite.next();
				Map optionsByField = ((DataSetEntity) dataSetMetadata.getEntities().get("Contrato"))
						.getOptionsByField();
				if(!optionsByField.isEmpty()) {
					Map options = (Map)optionsByField.get(campoVO.getNumero());
					if(options != null) {
						if ((ApplicationProfileManager.getInstance().isJivaW())) {
							options.remove("L");
						}
					}
				}
			}
		}
		
		return dataSetMetadata;
	}


}
