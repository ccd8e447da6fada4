/*
 * Bridges JUnitCore run events to an Ant JUnitResultFormatter. Whenever the test class changes,
 * testStarted closes the previous suite and opens a new TEST-<class>.xml report. Each test's
 * System.out and System.err are redirected into buffers from testStarted until testFinished, and
 * the captured text is then handed to the formatter. Per-suite counters are written into the
 * JUnitTest when the suite is finalized, either on a class change or at the end of the run.
 * Run-wide progress is pushed into the RunTestes singleton.
 */
package br.com.meldaria.modelcore.automacao.testes.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import junit.framework.AssertionFailedError;

import org.apache.log4j.Logger;
import org.apache.tools.ant.taskdefs.optional.junit.JUnitResultFormatter;
import org.apache.tools.ant.taskdefs.optional.junit.JUnitTest;
import org.junit.runner.Description;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;

/**
 * Adapta um JUnitResultFormatter do ANT como RunListener do JUnitCore, gerando um relatório por classe de teste
 * e repassando o andamento da execução para o RunTestes.
 */
public class JUnitResultFormatterAsRunListener extends RunListener {
	final static Logger logger = Logger.getLogger(JUnitResultFormatterAsRunListener.class);

	protected final JUnitResultFormatter formatter;

	/**
	 * Buffers that capture a single test's output; the streams that were active before the test
	 * are kept in oldStdout and oldStderr so they can be restored.
	 */
	private ByteArrayOutputStream stdout;
	private ByteArrayOutputStream stderr;
	private PrintStream oldStdout;
	private PrintStream oldStderr;

	/**
	 * Reset at each testStarted; getCurrentTime measures elapsed milliseconds from it.
	 */
	private long startTime;
	/**
	 * Null until the first test starts; its name is compared with each test's class name to detect
	 * a change of class.
	 */
	private JUnitTest suite;
	String reportOutputDir;

	/**
	 * Per-suite counts, cleared by finalizeSuite after they are written.
	 */
	private int countTestSuite = 0;
	private int countFailuresSuite = 0;
	private int countErrorsSuite = 0;

	public JUnitResultFormatterAsRunListener(JUnitResultFormatter formatter, String reportOutputDir) {
		this.formatter = formatter;
		this.reportOutputDir = reportOutputDir;
	}

	@Override
	public void testRunStarted(Description description) throws Exception {
		// The total must be set before the status, because setTotalTests throws while the status
		// is EXECUTANDO.
		RunTestes.getInstance().setTotalTests(description.testCount());
		RunTestes.getInstance().setStatus(TestesRunnerStatus.EXECUTANDO);
	}

	@Override
	public void testRunFinished(Result result) throws Exception {
		RunTestes.getInstance().setStatus(TestesRunnerStatus.PARADO);
		// The last suite is never closed by a later class change, so it must be finalized here.
		finalizeSuite(suite); 

	}

	@Override
	public void testStarted(Description description) throws Exception {

		// Ao mudar de classe de teste, fecha a suite anterior e abre um novo relatório
		if (suite == null || !description.getClassName().equals(suite.getName())) {
			// Accepts null, which happens on the first test.
			finalizeSuite(suite);
			// For a test class com.x.FooTest, this writes reportOutputDir/TEST-com.x.FooTest.xml.
			File file = new File(reportOutputDir, "TEST-" + description.getClassName() + ".xml");
			formatter.setOutput(new FileOutputStream(file));
			suite = new JUnitTest(description.getClassName());

			formatter.startTestSuite(suite);
		}
		// Ignored tests are also added to this count, in testIgnored.
		countTestSuite++;

		if (logger.isInfoEnabled()) {
			logger.info("Teste: " + description.getMethodName() + " Rodando... ");
		}

		formatter.startTest(new DescriptionAsTest(description));

		startTime = System.currentTimeMillis();

		oldStdout = System.out;
		oldStderr = System.err;

		// The original streams are restored in testFinished.
		System.setOut(new PrintStream(stdout = new ByteArrayOutputStream()));
		System.setErr(new PrintStream(stderr = new ByteArrayOutputStream()));
	}

	public void testFinished(Description description) throws Exception {
		RunTestes.getInstance().addCountExecutedTests();
		// Flushing first ensures buffered text reaches the byte arrays before the streams are
		// swapped back.
		System.out.flush();
		System.err.flush();

		System.setOut(oldStdout);
		System.setErr(oldStderr);

		formatter.setSystemOutput(stdout.toString());
		formatter.setSystemError(stderr.toString());

		formatter.endTest(new DescriptionAsTest(description));
		if (logger.isInfoEnabled()) {
			logger.info("Teste: " + description.getMethodName() + " Finalizado em " + getCurrentTime() + " ms!");
		}
	}

	public void testFailure(Failure failure) throws Exception {
		if (logger.isInfoEnabled()) {
			logger.info("Teste: " + failure.getTestHeader() + " Falhou " + failure.getTrace());
		}

		// The failure is recorded run-wide, then classified for the suite report.
		RunTestes.getInstance().addFailure(failure);
		testAssumptionFailure(failure);
	}

	/**
	 * Assumption failures are classified the same way as failures, but they are not recorded in
	 * RunTestes.
	 */
	public void testAssumptionFailure(Failure failure) {
		addErroSuite(failure);
	}

	/**
	 * Ignored tests count toward the suite total and RunTestes, but they never reach the
	 * formatter's startTest or endTest.
	 */
	public void testIgnored(Description description) throws Exception {
		RunTestes.getInstance().addCountIgnoredTests();
		countTestSuite++;
	}

	private void finalizeSuite(JUnitTest suite) {
		if (suite != null) {
			suite.setCounts(countTestSuite, countFailuresSuite, countErrorsSuite);
			suite.setRunTime(getCurrentTime());

			formatter.endTestSuite(suite);
			countTestSuite = 0;
			countFailuresSuite = 0;
			startTime = 0;
			countErrorsSuite = 0;
		}
	}

	private long getCurrentTime() {
		return System.currentTimeMillis() - startTime;
	}

	private void addErroSuite(Failure fail) {
		// An AssertionError is reported as a failure carrying only its message; any other
		// exception is reported as an error with the original throwable.
		if (fail.getException() instanceof AssertionError) {
			countFailuresSuite++;
			formatter.addFailure(
					new DescriptionAsTest(fail.getDescription()),
					new AssertionFailedError(fail.getMessage()));
		} else {
			countErrorsSuite++;
			formatter.addError(new DescriptionAsTest(fail.getDescription()), fail.getException());
		}
	}

}
