package br.com.meldaria.modelcore.automacao.testes.util;

import junit.framework.Test;
import junit.framework.TestResult;

import org.junit.runner.Description;

/**
 * A JUnit 4 test description seen as a JUnit 3 test, so the Ant result formatters can report it.
 * Two wrappers of the same description are equal, because the formatters find the start of a test
 * again by the test object given at its end.
 */
public class DescriptionAsTest implements Test {

	private final Description description;

	public DescriptionAsTest(Description description) {
		this.description = description;
	}

	public int countTestCases() {
		return description.testCount();
	}

	/**
	 * Only describes a test that JUnit 4 runs; it cannot run by itself.
	 */
	public void run(TestResult result) {
		throw new UnsupportedOperationException("Teste descrito apenas para o relatório: " + description.getDisplayName());
	}

	/**
	 * Read by the Ant formatters (through reflection) as the test case name.
	 */
	public String getName() {
		String methodName = description.getMethodName();
		return methodName != null ? methodName : description.getDisplayName();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DescriptionAsTest && description.equals(((DescriptionAsTest) obj).description);
	}

	@Override
	public int hashCode() {
		return description.hashCode();
	}

	@Override
	public String toString() {
		return description.getDisplayName();
	}
}
