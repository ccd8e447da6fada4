// Replacement for com.meldaria.util.Worker: a unit of work run with a context object.
package com.meldaria.util;

public interface Worker {

	void doWork(Object workContext) throws Exception;
}
