/*
 * Imports additional-field metadata for a domain inside one ensured transaction. Each row from
 * RepositoryUtil.getDataAdditionalFields holds a packed metadata blob, which MetadataExporter
 * unpacks into entity definitions. Their fields and relationships are then created or updated in
 * the data dictionary. The stored rows are deleted after every one has been applied, and any
 * failure is rethrown wrapped under error code CORE_E07726.
 */
package br.com.meldaria.modelcore.helper.plugandplay.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.metadata.custom.datadictionary.CustomDataDictionaryManager;
import br.com.meldaria.modelcore.metadata.custom.datadictionary.CustomFieldMetadata;
import br.com.meldaria.modelcore.metadata.custom.datadictionary.CustomInstanceMetadata;
import br.com.meldaria.modelcore.metadata.custom.datadictionary.MetadataExporter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SSFileItemImpl;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.XMLUtils;

import java.sql.ResultSet;
import java.util.Collection;

import org.jdom.Element;

public class FieldsAd {

	public void importFields(String domaim) throws Exception {
		JapeSession.SessionHandle hdl = null;
		try {
			hdl = JapeSession.open();
			hdl.execEnsuringTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;
					try {
						EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
						jdbc = EntityFacadeFactory.getCoreFacade().getJdbcWrapper();
						ResultSet rset = RepositoryUtil.getDataAdditionalFields(jdbc, domaim);
						while (rset.next()) {
							// The whole first-column blob is read into memory, with its length
							// narrowed to int for getBytes.
							byte[] file = rset.getBlob(1).getBytes(1, (int) rset.getBlob(1).length());
							MetadataExporter exporter = new MetadataExporter();
							Element metadata = exporter.unpackMetadata(new SSFileItemImpl(file));
							// The unpacked metadata must contain an instances element, and entity
							// definitions are loaded from it.
							Element instanciasElem = XMLUtils.getRequiredChild(metadata, "instances");
							Collection<CustomInstanceMetadata> entities = exporter.loadEntitiesFromElement(
									instanciasElem, null);

							if (entities != null) {
								for (CustomInstanceMetadata entity : entities) {
									if (entity.getFields() != null) {
										for (CustomFieldMetadata field : entity.getFields())
											CustomDataDictionaryManager.createUpdateField(entityFacade,
													entity.getTableName(), field);
									}

									if (entity.getRelationShip() != null) {
										CustomDataDictionaryManager.createDDRelationShip(jdbc, entityFacade, entity);
									}
								}
							}

						}

						// Runs only after all rows are imported; an exception from any row skips
						// the deletion and propagates out of the block.
						RepositoryUtil.deleteBackupFiledsAd(jdbc, domaim);
					} finally {
						JdbcWrapper.closeSession(jdbc);

					}
				}
			});
		} catch (Exception e) {
			// Any failure, including one from inside the transaction block, is wrapped and
			// registered with SKError before it is rethrown. The session is still closed in
			// finally.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07726", new Exception(
					"Erro ao importar campos AD.", e));
		} finally {
			JapeSession.close(hdl);
		}
	}
}
