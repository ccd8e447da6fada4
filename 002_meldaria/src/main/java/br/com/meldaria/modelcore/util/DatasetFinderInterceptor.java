/*
 * Declares the same ten callbacks, with the same signatures, as DatasetCRUDListener, but as an
 * unrelated type: a class implementing one cannot be passed where the other is expected. The hooks
 * cover find, per-record load, result, insert, update, delete and loadCustomData.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.util.Collection;

public interface DatasetFinderInterceptor
{
	public void beforeLoadRecord(DynamicVO vo) throws Exception;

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
