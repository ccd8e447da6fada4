/*
 * Implements every DatasetCRUDListener callback as a no-op, so a subclass overrides only the hooks
 * it needs.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.util.Collection;

public class DatasetCRUDListenerAdapter implements DatasetCRUDListener
{

	public void beforeLoadRecord(DynamicVO dvo) throws Exception
	{
	}

	public void afterResult(Collection vos) throws Exception
	{
	}

	public void beforeFind(FinderWrapper fw) throws Exception
	{
	}

	public void beforeInsert(DynamicVO vo) throws Exception
	{
	}

	public void afterInsert(DynamicVO vo) throws Exception
	{
	}

	public void beforeUpdate(DynamicVO vo) throws Exception
	{
	}

	public void afterUpdate(DynamicVO vo) throws Exception
	{
	}

	public void beforeDelete(DynamicVO vo) throws Exception
	{
	}

	public void afterDelete(DynamicVO vo) throws Exception
	{
	}

	/**
	 * Returns null rather than an empty collection, so a subclass that does not override this
	 * yields no collection at all.
	 */
	public Collection loadCustomData(FinderWrapper fw) throws Exception
	{
		return null;
	}
}
