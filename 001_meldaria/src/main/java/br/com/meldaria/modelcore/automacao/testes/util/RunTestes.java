/*
 * Process-wide singleton that starts a test run and tracks its progress. execute builds a class
 * loader over the .jar and .properties files in a directory, then resets the counters. It then
 * loads MeldariaJUnitCore and the test classes through that loader and starts the runner on a
 * daemon thread. The listener on that thread updates status and counters here while callers read
 * the getters. The add methods throw while the status is PARADO, and setTotalTests throws while it
 * is EXECUTANDO, so the listener must set the total before switching the status.
 */
package br.com.meldaria.modelcore.automacao.testes.util;

import br.com.meldaria.modelcore.automacao.testes.exceptions.AutomatedTestException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.net.MalformedURLException;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.junit.runner.notification.Failure;

public class RunTestes {
	private static RunTestes instance = null;

	private TestesRunnerStatus status = TestesRunnerStatus.PARADO;
	private AutomacaoTestesHelper autoHelper = new AutomacaoTestesHelper();
	private Integer totalTests = 0;
	private Integer countExecutedTests = 0;
	private Integer countFailuresTests = 0;
	private Integer countIgnoredTests = 0;
	private long startExecution = 0;
	private List<Failure> failures = new ArrayList<Failure>();
	private MeldariaJUnitCore snkJunit;
	URLClassLoader urcl;

	/**
	 * Creates the shared instance on the first call; later calls return the same instance.
	 */
	public static RunTestes getInstance() throws MalformedURLException {
		if (instance == null) {
			instance = new RunTestes();
		}

		return instance;
	}

	public void execute(List<String> clazzNames, String urlLibTests) throws Exception {
		if (status == TestesRunnerStatus.EXECUTANDO) {
			throw (AutomatedTestException) SKError.registry(TSLevel.ERROR, "CORE_E03501", new AutomatedTestException(
					"A inst\u00e2ncia j\u00e1 est\u00e1 com testes em execu\u00e7\u00e3o no momento."));
		} else {
			// Classes not found in the directory's files are delegated to the current thread's
			// context class loader.
			urcl = URLClassLoader.newInstance(autoHelper.getFileList(urlLibTests), Thread.currentThread()
					.getContextClassLoader());
			// Counters are reset before the new runner exists, so the new run starts from zero.
			setup();
			// The runner is built through its (Class[], String) constructor; reports go under
			// <urlLibTests>/reports, so /opt/libs gives /opt/libs/reports.
			snkJunit = (MeldariaJUnitCore) urcl
					.loadClass("br.com.meldaria.modelcore.automacao.testes.util.MeldariaJUnitCore").getConstructor(
							Class[].class, String.class)
					.newInstance(autoHelper.loadTestClazzs(clazzNames, urcl), urlLibTests + "/reports");
			Thread threadTestes = new Thread(snkJunit);
			// As a daemon thread, it does not keep the JVM alive, and execute returns without
			// waiting for the tests.
			threadTestes.setDaemon(true);
			threadTestes.start();
		}
	}

	private void setup() {
		totalTests = 0;
		countExecutedTests = 0;
		countFailuresTests = 0;
		countIgnoredTests = 0;
		// This is the reference point for the finish estimate.
		startExecution = System.currentTimeMillis();
		failures = new ArrayList<Failure>();
	}

	public TestesRunnerStatus getStatus() {
		return status;
	}

	public void setStatus(TestesRunnerStatus status) {
		this.status = status;
	}

	public int getTotalTests() {
		return totalTests;
	}

	public void setTotalTests(int totalTests) throws Exception {
		if (status == TestesRunnerStatus.EXECUTANDO) {
			throw (Exception) SKError
					.registry(TSLevel.ERROR, "CORE_E03502",
							new Exception("O total de testes n\u00e3o pode ser alterado se a inst\u00e2ncia estiver em execu\u00e7\u00e3o."));
		} else {
			this.totalTests = totalTests;
		}
	}

	public int getCountExecutedTests() {
		return countExecutedTests;
	}

	public void addCountExecutedTests() throws Exception {
		if (status == TestesRunnerStatus.PARADO) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03503", new Exception(
					"Testes em execu\u00e7\u00e3o s\u00f3 pode ser alterado se o status for executando."));
		}

		this.countExecutedTests++;
	}

	public int getCountFailuresTests() {
		return countFailuresTests;
	}

	public void addFailure(Failure fail) throws Exception {
		if (status == TestesRunnerStatus.PARADO) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03504", new Exception(
					"Testes com falha s\u00f3 pode ser alterado se o status for executando."));
		}

		this.countFailuresTests++;
		failures.add(fail);
	}

	public int getCountIgnoredTests() {
		return countIgnoredTests;
	}

	public void addCountIgnoredTests() throws Exception {
		if (status == TestesRunnerStatus.PARADO) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03505", new Exception(
					"Testes ignorados s\u00f3 pode ser alterado se o status for executando."));
		}

		this.countIgnoredTests++;
	}

	/**
	 * While EXECUTANDO, at least one executed test is expected, because the average divides by
	 * countExecutedTests. For example, 30,000 ms elapsed with 3 of 10 tests done gives an average
	 * of 10,000 ms, times 7 remaining tests, which is 70,000 ms, or "00:01:10".
	 */
	public String getEstimateFinalization() {

		if (status == TestesRunnerStatus.PARADO) {
			return "00:00:00";
		}
		long averageExecuted = (System.currentTimeMillis() - startExecution) / countExecutedTests;
		long estimate = averageExecuted * (totalTests - countExecutedTests);

		return autoHelper.getTimeFromLong(estimate);
	}

	/**
	 * setup replaces this list at the start of each run.
	 */
	public List<Failure> getFailures() {
		return failures;
	}

}
