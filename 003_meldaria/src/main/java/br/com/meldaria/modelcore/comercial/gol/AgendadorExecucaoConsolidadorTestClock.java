/*
 * Adapts a test object to the scheduler's Clock interface: now() asks that test for its date on
 * every call, so the test decides what time the scheduler sees.
 */
package br.com.meldaria.modelcore.comercial.gol;

import java.util.Date;

/*package*/ class AgendadorExecucaoConsolidadorTestClock implements AgendadorConsolidacaoGOL.Clock {

	/*package*/ final AgendadorExecucaoConsolidadorTest test;
	
	/*package*/ AgendadorExecucaoConsolidadorTestClock(AgendadorExecucaoConsolidadorTest test) {
		this.test = test;
	}
	
	@Override
	public Date now() {
		return test.getDateTest().getTime();
	}
	
}
