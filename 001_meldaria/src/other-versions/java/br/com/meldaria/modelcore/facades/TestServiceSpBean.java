/*
 * Runs automated test classes on request and reports their progress. executeTest checks the
 * request, copies database and application connection settings from its configs element into
 * JVM-wide system properties, gathers the class names under ids and hands them to the RunTestes
 * singleton; getStatusExecution reads status, counts, estimate and failures from that same
 * singleton into a statusExecucao element. Since system properties and RunTestes are shared by the
 * whole JVM, one call's settings and run remain visible to later calls.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.automacao.testes.util.RunTestes;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.ejb.SessionBean;

import org.jdom.Element;
import org.junit.runner.notification.Failure;

public class TestServiceSpBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	public void executeTest(ServiceContext ctx) throws MGEModelException {
		// The request body must contain a test element; without it request is null and the next
		// getChild call fails with NullPointerException before configs is checked.
		Element request = ctx.getRequestBody().getChild("test");
		Element responseElem = ctx.getBodyElement();
		Element configElement = request.getChild("configs");
		if( configElement == null ){
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E04740", new MGEModelException("Elemento configs não encontrado."));
		}
		/*
		 * Deve-se identificar se a execução está sendo feita sob a vm de testes.
		 */
		System.setProperty("br.com.meldaria.test.vm.config", "true");
		/*
		 * Define as propriedades de conexão com o banco de dados.
		 */
		System.setProperty("br.com.meldaria.database.vendor", configElement.getChildText("br.com.meldaria.database.vendor"));
		// Each property value comes from a same-named child of configs; getChildText yields null
		// for a missing child and System.setProperty rejects null, so every listed child must be
		// present.
		System.setProperty("br.com.meldaria.database.host", configElement.getChildText("br.com.meldaria.database.host"));
		System.setProperty("br.com.meldaria.database.port", configElement.getChildText("br.com.meldaria.database.port"));		
		System.setProperty("br.com.meldaria.database.servico", configElement.getChildText("br.com.meldaria.database.servico"));
		System.setProperty("br.com.meldaria.database.user", configElement.getChildText("br.com.meldaria.database.user"));
		System.setProperty("br.com.meldaria.database.password", configElement.getChildText("br.com.meldaria.database.password"));
		System.setProperty("br.com.meldaria.test.database.name", configElement.getChildText("br.com.meldaria.test.database.name"));
		/*
		 * Define as propriedades de conexão com o serviço e usuário de testes para a aplicação e a testagem dos processos de 
		 * apresentação, etc.
		 */
		System.setProperty("br.com.meldaria.test.application.host", configElement.getChildText("br.com.meldaria.test.application.host"));
		System.setProperty("br.com.meldaria.test.application.port", configElement.getChildText("br.com.meldaria.test.application.port"));
		System.setProperty("br.com.meldaria.test.application.user", configElement.getChildText("br.com.meldaria.test.application.user"));
		System.setProperty("br.com.meldaria.test.application.password", configElement.getChildText("br.com.meldaria.test.application.password"));
		System.setProperty("br.com.meldaria.test.application.protocol", configElement.getChildText("br.com.meldaria.test.application.protocol"));
		
		Element idsElement = request.getChild("ids");
		List<?> idsDataRowList = idsElement.getChildren("id");
		// An ids element must exist and hold at least one id child; zero children raises
		// CORE_E04741 before any class name is collected.
		if(idsDataRowList.size() == 0){
			throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E04741", new MGEModelException("Nenhum elemento id encontrado."));
		}
		try{
			List<String> clazzNames = new ArrayList<String>();
			Iterator<?> iter = idsDataRowList.listIterator();
			while(iter.hasNext()){
				Element idDataRowElem = (Element)iter.next();
				// getValue takes the text of each id, which is passed on as a test class name; for
				// example, two id children yield a two-entry list in document order.
				clazzNames.add(idDataRowElem.getValue());				
			}
			// Starts the run on the shared RunTestes instance with the class names and the library
			// directory read from configs; only errors from this try block go through throwMe.
			RunTestes.getInstance().execute(clazzNames, configElement.getChildText("br.com.meldaria.dir.libs.automacao"));
			responseElem.addContent("TestsRodando");
		}catch(Exception e){
			MGEModelException.throwMe(e);
		}
	}
	
	/**
	 * Reads the current state of the same RunTestes singleton that executeTest starts, so it
	 * reports the latest run launched by any caller.
	 */
	public void getStatusExecution(ServiceContext ctx) throws MGEModelException, MalformedURLException {
		RunTestes runTests = RunTestes.getInstance();
		Element statusExecutionElem = new Element("statusExecucao");
		XMLUtils.addContentElement(statusExecutionElem, "statusExecution", runTests.getStatus());
		XMLUtils.addContentElement(statusExecutionElem, "totalTests", runTests.getTotalTests());
		XMLUtils.addContentElement(statusExecutionElem, "countExecuted", runTests.getCountExecutedTests());
		XMLUtils.addContentElement(statusExecutionElem, "countIgnored", runTests.getCountIgnoredTests());
		XMLUtils.addContentElement(statusExecutionElem, "countFaiulures", runTests.getCountFailuresTests());
		XMLUtils.addContentElement(statusExecutionElem, "estimateFinalization", runTests.getEstimateFinalization());
		Element failuresData = new Element("failuresDetail");
		// Adds one failure element with header and trace per recorded failure; with none, an empty
		// failuresDetail is still sent.
		for(Failure fail : runTests.getFailures()){
			Element failure = new Element("failure");
			XMLUtils.addContentElement(failure, "testName", fail.getTestHeader());
			XMLUtils.addContentElement(failure, "trace", fail.getTrace());
			failuresData.addContent(failure);
		}
		statusExecutionElem.addContent(failuresData);
		ctx.getBodyElement().addContent(statusExecutionElem);		
	}	
}
