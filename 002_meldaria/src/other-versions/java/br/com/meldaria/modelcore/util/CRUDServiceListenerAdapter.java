/*
 * No-op base for CRUDServiceListener. Every hook does nothing or passes its input back, and
 * loadCustomData returns null, so subclasses override only what they need. Subclasses can also
 * fill standAloneColumns to append VO property values as extra columns in the metadata and entity
 * XML.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.xml.EscapedCharsElement;

import java.util.Collection;
import java.util.regex.Pattern;

import org.jdom.Element;

public abstract class CRUDServiceListenerAdapter implements CRUDServiceListener {

	/**
	 * Names of VO properties to emit as extra columns; null or empty makes both intercept methods
	 * do nothing.
	 */
	protected Collection<String> standAloneColumns;
	private boolean useMetadata;
	
	@Override
	public void afterResult(Collection records) throws Exception {}

	@Override
	public void beforeFind(FinderWrapper finderWrapper) throws Exception {}

	@Override
	public void beforeInsert(DynamicVO vo) throws Exception {}

    @Override
    public void afterInsert(DynamicVO vo) throws Exception {}

    @Override
	public void beforeLoadRecord(DynamicVO vo) throws Exception {}

	@Override
	public void beforeUpdate(DynamicVO vo) throws Exception {}

	@Override
	public void afterUpdate(DynamicVO vo) throws Exception {}

	@Override
	public void beforeDelete(DynamicVO vo) throws Exception {}

    @Override
    public void afterDelete(DynamicVO vo) throws Exception {}

    @Override
	public DataSet interceptMetadata(DataSet dataSetMetadata,
			Element entidadesElement) throws Exception 
	{
		return dataSetMetadata;
	}
	
	@Override
	public Collection loadCustomData(FinderWrapper finderWrapper) throws Exception {
		return null;
	}
	
	@Override
	public void interceptMetadataFields(Element metaFields) throws Exception {
		if (standAloneColumns != null && standAloneColumns.size() > 0){
			for (String fieldName : standAloneColumns) {
				Element fieldMetadataElem = new Element("field");
				fieldMetadataElem.setAttribute("name", fieldName);
				metaFields.addContent(fieldMetadataElem);
			}
			// Once set, the flag stays true for all later calls, which makes entity elements use
			// positional names.
			useMetadata = true;
		}
	}
	
	@Override
	public void interceptEntitiesElement(Element entityElem, DynamicVO vo) throws Exception {
		if (standAloneColumns != null && standAloneColumns.size() > 0){
			int colIndex = 0;
			// Counts existing children named f followed by one to three digits. With f0 to f4
			// present, the first extra column is named f5.
			if (useMetadata){
				for (Element child : entityElem.getChildren())
					if (Pattern.matches("^f\\d{1,3}$", child.getName()))
						colIndex++;
			}
			
			for (String fieldName : standAloneColumns) {
				EscapedCharsElement campoElem = null;
				if (useMetadata)
					campoElem = new EscapedCharsElement("f"+colIndex++);
				else
					campoElem = new EscapedCharsElement(fieldName);
				Object value = vo.getProperty(fieldName);
				campoElem.addContent(value == null ? "" : value.toString());
				entityElem.addContent(campoElem);
			}
		}
	}
}
