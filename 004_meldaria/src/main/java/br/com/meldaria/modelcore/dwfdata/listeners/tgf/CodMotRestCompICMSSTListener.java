/*
 * Writes an XML snapshot of a CodMotRestCompICMSST record to a file in the repository when the
 * record is updated, deleted or inserted. Each hook passes a value object to backupMotivos. That
 * method keeps only the properties the entity's DAO has descriptors for, adds each one as a child
 * of a CONFIGCODMOT root, and saves the document under a timestamped name in a fixed repository
 * folder.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.jdom.Document;

public class CodMotRestCompICMSSTListener extends PersistenceEventAdapter {

	private static final long serialVersionUID = 1L;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		// Uses the old value object so the file records the state that the update replaces.
		backupMotivos((DynamicVO) event.getOldVO());
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		backupMotivos((DynamicVO) event.getVo());
	}

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		backupMotivos((DynamicVO) event.getVo());
	}



	private void backupMotivos(DynamicVO oldVO) throws Exception {

		Document xmlBackupFormulasSped = XMLUtils.buildDocumentFromString("<CONFIGCODMOT/>");

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO entityDAO = dwfFacade.getDAOInstance("CodMotRestCompICMSST");

		Map<String, EntityPropertyDescriptor> fieldsByName = entityDAO.getSQLProvider().getAllFieldsByName();

		// Properties whose name has no field descriptor in the entity are skipped, not written.
		for (Iterator<?> iterator = oldVO.iterator(); iterator.hasNext();) {
			VOProperty property = (VOProperty) iterator.next();
			String fieldName = property.getName();
			
			EntityPropertyDescriptor epd = fieldsByName.get(fieldName);

			if(epd==null) {
				continue;
			}

			DBColumnMetadata cmd = epd.getColumnMetadata();

			// 2: campo numérico; 0: campo de data
			if (cmd.getJapeType() == 2) {
				// A null number is written as 0 because asBigDecimalOrZero is used.
				XMLUtils.addContentElement(xmlBackupFormulasSped.getRootElement(), fieldName,
						oldVO.asBigDecimalOrZero(fieldName).toString());
			} else if (cmd.getJapeType() == 0) {
				XMLUtils.addContentElement(xmlBackupFormulasSped.getRootElement(), fieldName,
						oldVO.asTimestamp(fieldName));
			} else {
				// Any other column type is written as its string value.
				XMLUtils.addContentElement(xmlBackupFormulasSped.getRootElement(), fieldName, oldVO.asString(fieldName));
			}

		}

		// A null CODAJUSTE leaves an empty segment, as in SEQ_3_CODAJUSTE__<ddMMyy-HHmmss>.xml,
		// and two backups of the same record within one second get the same name.
		String fileName = "SEQ_" + oldVO.asInt("SEQUENCIA") + "_" + "CODAJUSTE_"
				+ StringUtils.getNullAsEmpty(oldVO.asString("CODAJUSTE")) + "_"+TimeUtils.getNow("ddMMyy-HHmmss")+".xml";

		File repoFile = null;
		File folder = null;
		try {

			folder = new File(SWRepositoryUtils.getBaseFolder().getAbsolutePath(),
					"Livros Fiscais/Formulas SPED/Cod Mot/");

			// Creates the folder and any missing parents on first use, and leaves an existing
			// folder as it is.
			folder.mkdirs();

			repoFile = new File(folder.getAbsoluteFile(), fileName);

			FileUtils.writeByteArrayToFile(repoFile, XMLUtils.documentToString(xmlBackupFormulasSped).getBytes());

		} catch (Exception e) {

			// Any failure while building the path or writing the file is rethrown from the hook as
			// error CORE_E06765, naming the target folder and file.
			throw SKError.registry(TSLevel.ERROR, "CORE_E06765",
					new Exception("Erro ao salvar no repositório:" + folder.getAbsolutePath() + " o arquivo " + fileName));

		}
	}

}
