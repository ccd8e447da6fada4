/*
 * Fills two derived fields when a contract record loads and trims field options when metadata is
 * requested. TEMCRIRATESP becomes "S" or "N" depending on whether the related CriterioRateio has a
 * NUMCONTRATO, and DTREFULTFAT gets the latest DTVAL among TGFCAB rows for the contract. For
 * metadata, the "L" option of the TCSCON.TIPO field is removed from the Contrato entity's options
 * when the application profile reports isJivaW.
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
	public void beforeLoadRecord(DynamicVO vo) throws Exception {
		// Runs before the NUMCONTRATO check, so records without a number also get "N".
		vo.setProperty("TEMCRIRATESP", vo.asBigDecimal("CriterioRateio.NUMCONTRATO") != null ? "S" : "N");

		// Without a contract number there is nothing to look up, so DTREFULTFAT is left untouched.
		if (vo.getProperty("NUMCONTRATO") != null) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			JdbcWrapper jdbcWrapper = null;

			try {
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				jdbcWrapper.openSession();
				NativeSql queDtUltFat = new NativeSql(jdbcWrapper);
				queDtUltFat.setReuseStatements(true);
				queDtUltFat.appendSql(" SELECT MAX(C.DTVAL) AS ULT_FAT");
				queDtUltFat.appendSql(" \tFROM TGFCAB C ");
				queDtUltFat.appendSql("  WHERE ");
				queDtUltFat.appendSql(" \tC.NUMCONTRATO = :NUMCONTRATO ");

				queDtUltFat.setNamedParameter("NUMCONTRATO", vo.asBigDecimal("NUMCONTRATO"));
				ResultSet rsQueDtUltFatr = queDtUltFat.executeQuery();
				// MAX with no matching rows still returns one row holding NULL, so DTREFULTFAT is
				// then set to null.
				if (rsQueDtUltFatr.next())
					vo.setProperty("DTREFULTFAT", rsQueDtUltFatr.getTimestamp("ULT_FAT"));

				rsQueDtUltFatr.close();

			} finally {
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public DataSet interceptMetadata(final DataSet dataSetMetadata, final Element rootElement) throws Exception {
		// Remove a opção "L" do campo TIPO do contrato quando o perfil da aplicação é JIVA.
		Object[] params = { "TCSCON", "TIPO" };
		// Looks up the data dictionary entries for table TCSCON and field TIPO to learn the field
		// number.
		Collection campos = EntityFacadeFactory.getCoreFacade()
				.findByDynamicFinderAsVO(new FinderWrapper("dd.Campo", "this.nomeTabela = ? AND this.nome = ?", params));
		if (!campos.isEmpty()) {
			Iterator ite = campos.iterator();
			while (ite.hasNext()) {
				CampoVO campoVO = (CampoVO) ite.next();

				// Options are keyed first by field number, then by option value.
				Map optionsByField = ((DataSetEntity) dataSetMetadata.getEntities()
						.get("Contrato")).getOptionsByField();
				if (!optionsByField.isEmpty()) {
					Map options = (Map) optionsByField.get(campoVO.getNumero());
					// If the field has no option map, or the profile check fails, the options are
					// kept.
					if (options != null && ApplicationProfileManager.getInstance().isJivaW()) {
						options.remove("L");
					}
				}
			}
			return dataSetMetadata;
		}
		// Returned as received when no dictionary field matches.
		return dataSetMetadata;
	}

}
