/*
 * Enriches contract records and their screen metadata. Before a record loads, the listener flags
 * whether a related rateio criterion exists. For a contract that has a number, it also fetches the
 * latest DTVAL among the TGFCAB rows of that contract. When metadata is built, it may drop one
 * option of the TIPO field for one profile.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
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
	public void beforeLoadRecord(DynamicVO contratoVO) throws Exception {
		// The flag is "S" when the related CriterioRateio.NUMCONTRATO resolves to a value, and "N"
		// otherwise.
		boolean temCriterioRateio = contratoVO.asBigDecimal("CriterioRateio.NUMCONTRATO") != null;
		contratoVO.setProperty("TEMCRIRATESP", temCriterioRateio ? "S" : "N");

		// Records without a contract number skip the query.
		if (contratoVO.getProperty("NUMCONTRATO") != null) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbcWrapper = null;

			try {
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				// The session opened here is closed in the finally block, even if the query
				// throws.
				jdbcWrapper.openSession();

				NativeSql queDtUltFat = new NativeSql(jdbcWrapper);
				queDtUltFat.setReuseStatements(true);
				// MAX without GROUP BY returns one row even when no invoice matches, so
				// DTREFULTFAT is then set to null.
				queDtUltFat.appendSql(" SELECT MAX(C.DTVAL) AS ULT_FAT");
				queDtUltFat.appendSql(" \tFROM TGFCAB C ");
				queDtUltFat.appendSql("  WHERE ");
				queDtUltFat.appendSql(" \tC.NUMCONTRATO = :NUMCONTRATO ");
				queDtUltFat.setNamedParameter("NUMCONTRATO", contratoVO.asBigDecimal("NUMCONTRATO"));
				ResultSet rsQueDtUltFatr = queDtUltFat.executeQuery();
				if (rsQueDtUltFatr.next()) {
					contratoVO.setProperty("DTREFULTFAT", rsQueDtUltFatr.getTimestamp("ULT_FAT"));
				}
				rsQueDtUltFatr.close();
			} finally {
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		}
	}

	/**
	 * No perfil JivaW, a opção "L" do campo TIPO não é exibida.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception {
		Object[] params = { "TCSCON", "TIPO" };
		// Finds the dictionary entries of field TIPO in table TCSCON. Each entry's number is the
		// key into the options map.
		Collection campos = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(new FinderWrapper("dd.Campo", "this.nomeTabela = ? AND this.nome = ?", params));
		if (!campos.isEmpty()) {
			for (Iterator ite = campos.iterator(); ite.hasNext();) {
				CampoVO campoVO = (CampoVO) ite.next();
				// Assumes the metadata holds an entity named "Contrato". The options map is
				// changed in place, so returning the same dataset carries the removal.
				Map optionsByField = ((DataSetEntity) dataSetMetadata.getEntities().get("Contrato")).getOptionsByField();

				if (!optionsByField.isEmpty()) {
					Map options = (Map) optionsByField.get(campoVO.getNumero());
					// options is null when the field has no option list in this dataset.
					if (options != null && ApplicationProfileManager.getInstance().isJivaW()) {
						options.remove("L");
					}
				}
			}
		}
		// The same dataset that came in is returned, with the change made in place.
		return dataSetMetadata;
	}
}
