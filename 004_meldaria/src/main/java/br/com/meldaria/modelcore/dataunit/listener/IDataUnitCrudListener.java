package br.com.meldaria.modelcore.dataunit.listener;

import br.com.meldaria.jape.util.FinderWrapper;

import java.util.Collection;

/**
 * Every callback is an empty default, so a listener overrides only the events it handles. Each
 * callback may throw to its caller.
 */
public interface IDataUnitCrudListener {

	default void beforeInsert(DataUnitCrudListenerContext ctx) throws Exception {
	}

	default void afterInsert(DataUnitCrudListenerContext ctx) throws Exception {
	}

	default void beforeUpdate(DataUnitCrudListenerContext ctx) throws Exception {
	}

	default void afterUpdate(DataUnitCrudListenerContext ctx) throws Exception {
	}

	default void beforeDelete(DataUnitCrudListenerContext ctx) throws Exception {
	}

	default void afterDelete(DataUnitCrudListenerContext ctx) throws Exception {
	}

	/**
	 * Lets the finder be adjusted before the search runs.
	 * 
	 * @throws Exception when something goes wrong
	 * @see FinderWrapper
	 */
	default void beforeFind(FinderWrapper finder) throws Exception {
	}

	/**
	 * Lets the loaded result be adjusted.
	 * 
	 * @throws Exception when something goes wrong
	 */
	default void afterResult(Collection result) throws Exception {
	}

}
