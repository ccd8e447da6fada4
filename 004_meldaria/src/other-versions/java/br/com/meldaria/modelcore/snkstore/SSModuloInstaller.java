/*
 * Installs a module template from its packed bytes. The bytes are unpacked into a metadata
 * element, and the entity instances are imported. Then, if the package has a menu element, the
 * rest of the metadata is imported under the installations folder control number. Both conflict
 * solutions are set on the single MetadataExporter before either import runs.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.modelcore.metadata.custom.datadictionary.MetadataExporter;
import br.com.meldaria.modelcore.util.SSFileItemImpl;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import org.jdom.Element;

public class SSModuloInstaller extends SSTemplateInstaller {
	EntityFacade dwfFacade = null;
	
	public SSModuloInstaller(EntityFacade dwfFacade, BigDecimal codUsu, String chaveMeldariaStore, String sequenciaMeldariaStore, String nomeItem, String codHis) {
		super(dwfFacade, codUsu, chaveMeldariaStore, sequenciaMeldariaStore, nomeItem, codHis);
		this.dwfFacade = dwfFacade;
	}

	@Override
	public int install(byte[] templateContent) throws Exception 
	{
		MetadataExporter exporter = new MetadataExporter();
		Element metadata = exporter.unpackMetadata(new SSFileItemImpl(templateContent));
		exporter.addModuleConflictSolution("ALL", "NONE");
		exporter.addProceduresConflictSolution("ALL", "NONE");

		// Whether the package came from an Oracle database is read from the metadata itself and
		// passed on to importEntities.
		boolean importedFromOracle = MetadataExporter.importedFromOracle(metadata);
		exporter.importEntities(XMLUtils.getRequiredChild(metadata, "instances"), null, importedFromOracle);

		Element menuElement = metadata.getChild("menu");
		// This check runs after importEntities, so a package without a menu has already had its
		// instances passed to importEntities when the exception is thrown.
		if (menuElement==null) 
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00919", new IllegalStateException("Atenção: Essa exportação não possui itens de menu e só pode ser importada na tela \"Construtor de Telas\"."));
		
		BigDecimal nuControle = getNuControlePastaInstalacoes();

		exporter.importMetadata(metadata, nuControle, null);

		// Always returns 0 when it finishes; failures reach the caller as exceptions.
		return 0;

	}




}
