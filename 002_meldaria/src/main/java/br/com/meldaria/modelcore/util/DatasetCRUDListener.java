/*
 * Declares callbacks around finding, loading, inserting, updating and deleting DynamicVO records:
 * before a find, before each record load, after the result collection, before and after each
 * change, plus loadCustomData, which returns a collection. Every method may throw any Exception.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.util.Collection;

public interface DatasetCRUDListener
{
	public void beforeLoadRecord(DynamicVO dvo) throws Exception;

	public void afterResult(Collection vos) throws Exception;

	public void beforeFind(FinderWrapper fw) throws Exception;

	public void beforeInsert(DynamicVO vo) throws Exception;
	
	public void afterInsert(DynamicVO vo) throws Exception;

	public void beforeUpdate(DynamicVO vo) throws Exception;
	
	public void afterUpdate(DynamicVO vo) throws Exception;
	
	public void beforeDelete(DynamicVO vo) throws Exception;
	
	public void afterDelete(DynamicVO vo) throws Exception;
	
	public Collection loadCustomData(FinderWrapper fw) throws Exception;
	
}
