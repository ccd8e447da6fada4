/*
 * Callback contract for a CRUD service. It has hooks before and after find, load, insert, update
 * and delete of DynamicVO records, and a hook to supply custom data for a find. Further hooks let
 * an implementation replace the metadata DataSet and alter the XML built for metadata fields and
 * entity rows.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.util.Collection;

import org.jdom.Element;

public interface CRUDServiceListener {
	public void beforeLoadRecord(DynamicVO vo) throws Exception;
	public void afterResult(Collection records) throws Exception;
	public void beforeFind(FinderWrapper finderWrapper) throws Exception;
	public void beforeInsert(DynamicVO vo) throws Exception;
	public void afterInsert(DynamicVO vo) throws Exception;
	public void beforeUpdate(DynamicVO vo) throws Exception;
	public void afterUpdate(DynamicVO vo) throws Exception;
	public void beforeDelete(DynamicVO vo) throws Exception;
	public void afterDelete(DynamicVO vo) throws Exception;
	public Collection loadCustomData(FinderWrapper finderWrapper) throws Exception;
	public DataSet interceptMetadata(DataSet dataSetMetadata, Element entidadesElement) throws Exception;
	public void interceptEntitiesElement(Element entityElem, DynamicVO vo) throws Exception;
	public void interceptMetadataFields(Element metaFields) throws Exception;
}
