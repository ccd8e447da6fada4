/*
 * Installs an additional screen template. The entry point that takes bytes unpacks them into a
 * metadata element, and the one that takes an element creates a new exporter. Both then call the
 * two-argument install. That install imports the entity instances and reads the first instance's
 * name and description. It registers the instance name when getIsCript is true. Finally, in one
 * transaction, it adds a menu item of type "T" and logs the item's resource id.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.schemaregistry.ExecutionRegistry;
import br.com.meldaria.modelcore.metadata.custom.datadictionary.MetadataExporter;
import br.com.meldaria.modelcore.util.SSFileItemImpl;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import org.jdom.Element;

public class SSTelaAdicionalInstaller extends SSTemplateInstaller {
	
	public SSTelaAdicionalInstaller(EntityFacade dwfFacade, BigDecimal codUsu, String chaveMeldariaStore, String sequenciaMeldariaStore, String nomeItem, String codHis) {
		super(dwfFacade, codUsu, chaveMeldariaStore, sequenciaMeldariaStore, nomeItem, codHis);
	}

	@Override
	public int install(byte[] templateContent) throws Exception {
		MetadataExporter exporter = new MetadataExporter();
		Element metadata = exporter.unpackMetadata(new SSFileItemImpl(templateContent));
		// The exporter that unpacked the bytes is reused for the import.
		return install(metadata, exporter);
	}
	
	@Override
	public int install(Element metadata) throws Exception {
		MetadataExporter exporter = new MetadataExporter();
		return install(metadata, exporter);
	}
	
	@Override
	public int install(Element metadata, MetadataExporter exporter) throws Exception {
		exporter.addModuleConflictSolution("ALL", "NONE");
		exporter.addProceduresConflictSolution("ALL", "NONE");
		boolean importedFromOracle = MetadataExporter.importedFromOracle(metadata);
		exporter.importEntities(XMLUtils.getRequiredChild(metadata, "instances"), null, importedFromOracle);
		
        // Only the first "instance" under "instances" supplies the name and description for the
        // menu item.
        Element instPrincElement = metadata.getChild("instances").getChild("instance"); //$NON-NLS-1$ //$NON-NLS-2$
        final String nomeInstancia = instPrincElement.getAttributeValue("name"); //$NON-NLS-1$
        final String descrInstancia = instPrincElement.getChild("instanceDescription").getText();
        
        // Registration happens before the menu transaction opens, so it is not part of that
        // transaction.
        if (getIsCript()) { 
        	ExecutionRegistry.registerExecution(nomeInstancia);
        }
		
		JapeSession.SessionHandle hnd2 = null;
		try {
			hnd2 = JapeSession.open();
			// The menu item and its log entry are written in the same block, and finally closes
			// the session whether or not either call fails.
			hnd2.execEnsuringTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					String resourceId = incluirItemMenu(descrInstancia, nomeInstancia, "T");
					logTemplateItem("ItemMenu", resourceId); //$NON-NLS-1$
				}
			});
		} finally {
			JapeSession.close(hnd2); 
		} 
		// Returns 0 after the menu item is added; errors propagate as exceptions.
		return 0;
	}


}
