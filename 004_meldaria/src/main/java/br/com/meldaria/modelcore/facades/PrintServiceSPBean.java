/*
 * Exposes print-service operations as session bean methods. Most take a ServiceContext, read an
 * XML request body and, in some cases, append XML to the response body; findLocalPrintJobs,
 * findSentLocalPrintJobs and updatePrintJob take plain arguments instead. Every public method
 * opens a JapeSession first and closes its handle in a finally block, so the repository and
 * entity-facade calls all run inside that session. The work is delegated to the printer,
 * print-server, print-job and pending-print-job repositories, the DWF EntityFacade and the
 * PrintManager singleton, with PrintConversionService turning model objects into XML elements or
 * maps. Printer names, and in pending-print replies also printer URIs, are Base64-encoded before
 * being returned.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.helpers.PrintjobFileUtil;
import br.com.meldaria.modelcore.comercial.util.print.model.PendingPrintingJobData;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintJob;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintJobStatus;
import br.com.meldaria.modelcore.comercial.util.print.repository.PendingPrintJobRepository;
import br.com.meldaria.modelcore.comercial.util.print.repository.PrintJobRepository;
import br.com.meldaria.modelcore.comercial.util.print.repository.PrintServerRepository;
import br.com.meldaria.modelcore.comercial.util.print.repository.PrinterRepository;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.skw.environment.utils.FileUtil;
import br.com.meldaria.sps.conversion.converter.JasperPrintToExportedByteArrayConverter;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.sps.print.PrintServerLocation;
import br.com.meldaria.sps.print.PrintServiceFacade;
import br.com.meldaria.sps.print.PrinterLocation;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;
import br.com.meldaria.ws.ServiceContext;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.SessionBean;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperPrint;

import org.jdom.Element;

/**
 * Each method stands on its own and shares no mutable fields; the only state carried between calls
 * lives in the database, the PrintManager singleton and the inherited bean context used when
 * rolling back.
 */
public class PrintServiceSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 3899156093870107428L;

	/**
	 * Busca as impressoras de determinado servidor de impressão que não estão cadastradas.<br>
	 * @param ctx Contexto do serviço..
	 * 
	 * 
	 * @throws Exception Quando houver algum problema na comunicação com o servidor de impressão ou a lógica de negócio da aplicação acionar alguma SKError.
	 */
	public void getRemainingPrintersFromPrintServer(ServiceContext ctx) throws Exception {
		
		// The handle is declared outside the try so the finally block can close whatever
		// JapeSession.open returned, including when a later step throws.
		SessionHandle hnd = null;
		
		try {
			
			hnd = JapeSession.open();
			
			Element printServerElement = new Element("printServer");
			
			Element requestBody = ctx.getRequestBody();
			
			// host and port are required attributes of the request's printServer child.
			// Integer.parseInt throws NumberFormatException for non-numeric text, and that
			// exception goes to MGEModelException.throwMe like any other failure.
			Element printService = XMLUtils.getRequiredChild(requestBody,"printServer");
			String host = XMLUtils.getRequiredAttributeAsString(printService, "host");
			String portText = XMLUtils.getRequiredAttributeAsString(printService, "port");
			int port = Integer.parseInt(portText); 
			
			// The reply echoes the port text exactly as sent while the lookups use the parsed int,
			// so "0631" is echoed as "0631" but searched as 631.
			printServerElement.setAttribute("host", host);
			printServerElement.setAttribute("port", portText);
			
			PrintServiceFacade printServiceFacade = new PrintServiceFacade();
			// The live printer list is fetched from the print server itself, before and
			// independent of what is registered in the database.
			Element printers = printServiceFacade.getPrinterListFromServer(host, port); 
			
			PrinterRepository printerRepository = new PrinterRepository();
			PrintServerRepository printServerRepository = new PrintServerRepository();
			
			// Buscando se o servidor de impressão existe
			PrintServerLocation printServer = printServerRepository.findPrintServerFromPrintServerTable(host, port);
			// Printers already registered for this host and port are indexed by printer name. Only
			// membership is checked later, so if two locations share a name, the later one simply
			// replaces the earlier.
			Collection<PrinterLocation> printerLocations = printerRepository.findPrintersByHostAndPort(host, port);
			
			Map<String, PrinterLocation> map = new HashMap<String, PrinterLocation>();
			for (PrinterLocation printerLocation : printerLocations) {
				map.put(printerLocation.getPrinterName(), printerLocation);
			}
			
			List<Element> children = printers.getChildren("impressora");
			Element printerNameChild; 
			String printerName = null;
			// Registered printers are only collected during the loop and detached afterwards,
			// because removing them from the list being walked would disturb the iteration.
			List<Element> removedChildren = new ArrayList<Element>();
					
			// Each impressora entry either matches a registered name and is marked for removal, or
			// keeps its place with its name text replaced by Base64.
			for(Element element : children) {
				printerNameChild = element.getChild("printerName");
				printerName = XMLUtils.getContentAsString(printerNameChild);
				if (map.containsKey(printerName)) {	
					removedChildren.add(element);
				} else {
					// The name is turned into bytes with the platform default charset and then
					// Base64-encoded, so names with accents or spaces survive the XML trip. For
					// example, "HP" becomes "SFA=". The lookup above used the plain name, so
					// encoding must happen after the containsKey check.
					XMLUtils.setText(printerNameChild, Base64Impl.encode(printerName.getBytes()));
				}
			}
			
			for(Element element : removedChildren) {
				printers.removeContent(element);
			} 
			
			// After removal, the printers element holds only printers the database does not know
			// yet, and it is moved into the reply.
			printServerElement.addContent(printers);
			
			// printersCount counts all remaining children of printers. For example, if the server
			// reports 5 printers and 2 are registered, the count is 3. When the print server
			// itself is not registered, exists is false and the count is forced to "0", although
			// the unregistered printers are still listed.
			if (printServer != null) {
				printServerElement.setAttribute("exists", "true");
				printServerElement.setAttribute("printersCount", "" + printers.getChildren().size()); 
			} else {
				printServerElement.setAttribute("exists", "false");
				printServerElement.setAttribute("printersCount", "0");
			}
			
			ctx.getBodyElement().addContent(printServerElement);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	
	/**
	 * Busca as locações de impressão cadastradas para o determinado usuário bem como o acesso dele à essas impressoras.<br> 
	 * @param ctx contexto do serviço contendo a especificação do formulário preenchido na camada de apresentação.
	 *
	 */   
	public void findPrinterLocationsFromUser(ServiceContext ctx) throws Exception {
		
		SessionHandle hnd = null;
		
		try {
			
			hnd = JapeSession.open();
			
			Element requestBody = ctx.getRequestBody();
			Element printerLocationsElement = new Element("printerLocations");
			
			// codusu is required; the reply lists only the printer locations the repository says
			// this user can access.
			BigDecimal codusu = XMLUtils.getRequiredContentChildAsBigDecimal(requestBody, "codusu");
			 
			PrinterRepository printerRepository = new PrinterRepository();
			Collection<PrinterLocation> printersByUser = printerRepository.findPrinterLocationsAccessibleToTheUser(codusu);
			
			Element printerLocationElement = null;
			
			// Each location is converted to its own XML element through the shared conversion
			// service. An empty result still yields an empty printerLocations element.
			for (PrinterLocation printerLocation : printersByUser) {
				printerLocationElement = PrintConversionService.getInstance().convert(printerLocation, Element.class);
				printerLocationsElement.addContent(printerLocationElement);
			}
			
			ctx.getBodyElement().addContent(printerLocationsElement);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	} 
	
	/**
	 * Persiste um servidor de impressão e suas impressoras do cadastro server side.<br>
	 * @param ctx Contexto do serviço contendo a especificação do formulário preenchido na camada de apresentação.
	 * 
	 */
	public void savePrintServer(ServiceContext ctx) throws Exception {
				
		SessionHandle hnd = null;
		
		try {		
			
			hnd = JapeSession.open();
			
			// All reads and writes below go through the DWF entity facade, using the
			// ServidorImpressao and Impressora entity names.
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();  
			
			Element printServerDataElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "printServerData");
			Element printServerElement = XMLUtils.getRequiredChild(printServerDataElem, "printServer");
			Element recordElement = XMLUtils.getRequiredChild(printServerElement, "records");
			// Only the first row under records is used. URL and PORTA are required children of
			// that row.
			Element printServerElem = recordElement.getChild("row");
			
			Element urlElement = XMLUtils.getRequiredChild(printServerElem, "URL");
			Element portaElement = XMLUtils.getRequiredChild(printServerElem, "PORTA");
			
			String url = XMLUtils.getContentAsString(urlElement);
			String porta = XMLUtils.getContentAsString(portaElement);
			
			// The existing server is matched on URL and PORTA as they arrive from the form. The
			// port is bound as a string here, unlike the int lookups in
			// getRemainingPrintersFromPrintServer.
			FinderWrapper finder = new FinderWrapper("ServidorImpressao",
					"this.URL = ? AND this.PORTA=?", new Object[] {url, porta});
			
			Collection<DynamicVO> existingPrintServers = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			
			PersistentLocalEntity entity = null;
			DynamicVO printServerVO = null;
			BigDecimal nusvp = null;
			
			// If several servers match, only the first is used. Its NUSVP loads the persistent
			// entity, and the value object is taken from that entity so the update at the end goes
			// through it.
			if (!existingPrintServers.isEmpty()) {
				printServerVO = existingPrintServers.iterator().next();
				nusvp = printServerVO.asBigDecimal("NUSVP");
				entity = dwfEntityFacade.findEntityByPrimaryKey("ServidorImpressao", nusvp);
				printServerVO = (DynamicVO) entity.getValueObject();
			}
			
			EntityDAO printServerDAO = dwfEntityFacade.getDAOInstance("ServidorImpressao");
			
			// No match means a new server, and a default value object for the DAO's entity is
			// created instead.
			if (printServerVO == null) {
				printServerVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance(printServerDAO.getEntityName());
			}
			
			// The form row's fields are copied onto the value object using the DAO's metadata.
			ValueObjectManager.getSingleton().updateValueObject(printServerVO, printServerElem, printServerDAO);
			
			// The existing NUSVP is set again after the copy, so the row's content cannot change
			// which record is updated.
			if (nusvp != null) {
				printServerVO.setProperty("NUSVP", nusvp);
			}
			
			Element printersElem = XMLUtils.getRequiredChild(printServerDataElem, "printers");
			Collection<DynamicVO> printers = new ArrayList<DynamicVO>();
			DynamicVO printerVO = null;
				
			Map<String, Object> values = null;
					
			// Each child of printers becomes a fresh default Impressora value object. For a new
			// server NUSVP is still null here. ALIASLOCAL is given the same value as PRINTERURI.
			for (Element printer : (List<Element>) printersElem.getChildren()) {
				
				printerVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Impressora");
				
				values = new HashMap<String, Object>();
				
				values.put("NUSVP", nusvp);
				values.put("NOME", XMLUtils.getContentChildAsString(printer, "nome"));
				values.put("ATIVO", XMLUtils.getContentChildAsString(printer, "ativo"));
				values.put("STATUS", XMLUtils.getContentChildAsString(printer, "status"));
				values.put("PRINTERURI", XMLUtils.getContentChildAsString(printer, "printeruri"));
				values.put("ALIASLOCAL", values.get("PRINTERURI"));
				
				ValueObjectManager.getSingleton().updateValueObject(printerVO, values);
				printers.add(printerVO);
			}
				
			// The whole collection is set as the Impressora property, so the printers sent in this
			// request are the list attached to the server value object.
			printServerVO.setProperty("Impressora", printers);
			
			// An existing server is updated through its entity, and a new one is created through
			// the facade with the same value object.
			if (entity != null) {
				entity.setValueObject((EntityVO)printServerVO);
			} else {
				dwfEntityFacade.createEntity(printServerDAO.getEntityName(), (EntityVO)printServerVO);
			}
			
		} catch (Exception e) {
			// Any failure marks the bean context for rollback before the exception is passed on
			// with that context.
			context.setRollbackOnly();
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Salva a configuração de substituição de uma impressora original por uma impressora escolhida
	 * e redireciona para ela os jobs pendentes da impressora original.<br>
	 * 
	 * @param ctx Contexto do serviço.
	 * 
	 */
	public void saveSubstitutePrinter(ServiceContext ctx) throws Exception {
		
		SessionHandle hnd = null;
		
		try {
			
			hnd = JapeSession.open();
			
			Element requestBody = ctx.getRequestBody();
			Element substitutePrintersRequestElement = XMLUtils.getRequiredChild(requestBody, "substitutePrintersRequest");
			Element saveSubstitutePrintersElement = XMLUtils.getRequiredChild(substitutePrintersRequestElement, "saveSubstitutePrinters");
			Element substitutePrintersElement = XMLUtils.getRequiredChild(substitutePrintersRequestElement, "substitutePrinters");
			
			// A blank transactionId becomes null, and that null chooses the wider job search
			// further down.
			String transactionId = StringUtils.getEmptyAsNull(XMLUtils.getRequiredContentChildAsString(substitutePrintersRequestElement, "transactionId"));
			
			// The logged-in user is taken from the authentication info, not from the request, so
			// only that user's jobs are redirected.
			BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
				
			Collection<Element> substitutePrinters = new ArrayList<Element>();
			substitutePrinters.addAll(substitutePrintersElement.getChildren("pendingPrinter"));
			
			// This flag only controls whether the substitution is stored for future prints;
			// pending jobs are redirected either way.
			Boolean saveSubstitutePrinters = XMLUtils.getContentAsBoolean(saveSubstitutePrintersElement);
			
			PrinterRepository printerRepository = new PrinterRepository();
			PrintJobRepository printJobRepository = new PrintJobRepository();
			
			String printerName = null;
			String docTypeString = null;
			DocType docType = null;
			String printerUri = null;
			Collection<PrintJob> printJobs = null;
			
			// Each pendingPrinter entry is validated, its substitution is saved if requested, and
			// then its pending jobs are moved to the chosen printer.
			for (Element substitutePrinter : substitutePrinters) {
				
				printerName = XMLUtils.getRequiredContentChildAsString(substitutePrinter, "originalPrinterName");
				printerUri = StringUtils.getEmptyAsNull(XMLUtils.getRequiredContentChildAsString(substitutePrinter, "printerUri"));
				docTypeString = StringUtils.getEmptyAsNull(XMLUtils.getRequiredContentChildAsString(substitutePrinter, "docType"));
				
				// DocType.valueOf needs an exact enum constant name and throws
				// IllegalArgumentException for anything else, which aborts the request.
				if (docTypeString != null) {
					docType = DocType.valueOf(docTypeString);
				}

				// The checks run in order: original name, then URI, then document type. The first
				// failure throws an SKError, and entries handled earlier in this call then go
				// through the rollback handling in the catch.
				if (StringUtils.isEmpty(printerName)) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E05128", new Exception("Erro interno: Informe o nome original da impressora na requisição."));
				} else if (StringUtils.isEmpty(printerUri)) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E05129", new Exception("Erro interno: Informe o caminho da impressora na requisição."));
				} else if (docType == null) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E05130", new Exception("Erro interno: Informe o tipo do documento na requisição."));
				}
				
				if (saveSubstitutePrinters) {
					printerRepository.saveSubstitutePrinter(codUsuLogado, printerName, printerUri, docType);
				}
				
				// With a transactionId, only that transaction's pending jobs for this printer and
				// document type are redirected. Without it, all of the user's pending jobs for
				// that printer and document type are.
				if (transactionId != null) {
					printJobs = printJobRepository.findPendingPrintJobs(codUsuLogado, printerName, docType, transactionId);
				} else {
					printJobs = printJobRepository.findPendingPrintJobs(codUsuLogado, printerName, docType);
				}
				
				// Each job receives the printer and print-server URIs parsed from printerUri and
				// is saved before it is dispatched. Local jobs only register their group id on the
				// context so the client can print them, while server jobs are handed to
				// PrintManager.
				for (PrintJob printJob : printJobs) {
					PrinterLocation printerLocation = PrintConversionService.getInstance().convert(printerUri, PrinterLocation.class);
					printJob.setPrinterUri(printerLocation.getPrinterUri());
					printJob.setPrintServerUri(printerLocation.getPrintServerUri());
					printJobRepository.update(printJob);
					if (printJob.isLocalPrintJob()) {	
						ctx.addTransactionWithLocalPrint(printJob.getIdGrupoJob());
					} else { 
						PrintManager.getInstance().putPrintJob(printJob);
					}
				}
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Atualiza o status dos jobs do usuário solicitante. 
	 * 
	 * @param ctx Contexto do serviço.
	 *
	 */
	public void updatePrintJobStatus(ServiceContext ctx) throws Exception {
		
		SessionHandle hnd = null;
		
		try {
			
			hnd = JapeSession.open();
			
			BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
			
			// Status refresh is left entirely to PrintManager and is scoped to the logged-in
			// user's jobs. Nothing is added to the reply.
			PrintManager.getInstance().updatePrintJobsStatus(codUsuLogado);
			
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Realiza um teste para validar se a impressora e servidor informados no formulário de cadastro server side estão respondendo aos comandos.
	 * 
	 * @param ctx Contexto do serviço.
	 * 
	 * @throws Exception Quando houver algum problema na comunicação com o servidor de impressão ou a lógica de negócio da aplicação acionar alguma SKError.
	 */
	public void testPrinter(ServiceContext ctx) throws Exception {
		
		SessionHandle hnd = null;
		
		try {
			
			hnd = JapeSession.open();
			
			// params is looked up with getChild, not getRequiredChild, and printerUri is read as
			// optional.
			Element params = ctx.getRequestBody().getChild("params");
			
			String printerUri = XMLUtils.getContentChildAsString(params, "printerUri");
			
			BigDecimal userID = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
			String userName = AuthenticationInfo.getCurrent().getName();
			
			Map<String, Object> jasperParams = new HashMap<String, Object>();
			jasperParams.put("CODUSU", userID);
			jasperParams.put("NOMEUSU", userName);
			jasperParams.put("PRINTERURI", printerUri);
			// IMGPATH is a filesystem path resolved from the servlet context, which the test
			// template receives as a parameter.
			jasperParams.put("IMGPATH", ctx.getServletContext().getRealPath("/img/print-service.png"));
			
			// The template is loaded from the classpath next to this class. FileUtil.readStream
			// yields text, which is converted back to bytes with the default charset.
			byte[] templateFile = FileUtil.readStream(this.getClass().getResourceAsStream("printer_test_template.jrxml")).getBytes();
	
			Collection<byte[]> files = new ArrayList<byte[]>();
			files.add(templateFile);
			// JREmptyDataSource() supplies one empty record, so the test page is filled only from
			// the parameters map.
			JasperPrint print = Report.load(files).buildJasperPrint(jasperParams, new JREmptyDataSource());
			
			JasperPrintToExportedByteArrayConverter converter = new JasperPrintToExportedByteArrayConverter();
			
			byte[] conteudoExportado = converter.convert(print);

			// The document is exported as a RELATORIO of JASPER taste. Its identifier is
			// TESTE_IMP_ followed by the current epoch milliseconds, so repeated tests get
			// distinct identifiers.
			PrintInfo printInfo = new PrintInfo(conteudoExportado, DocTaste.JASPER, DocType.RELATORIO, printerUri, "Teste de impressão", 1, userID, userName, null, "TESTE_IMP_" + System.currentTimeMillis());
			
			boolean imprimiu = PrintManager.getInstance().print(printInfo);
			
			// PrintManager reports failure by returning false rather than throwing, so a false
			// result is turned into the CORE_E05131 error here.
			if (!imprimiu) {
				throw  SKError.registry(TSLevel.ERROR, "CORE_E05131", new Exception("Não foi possível realizar a impressão, verifique o status da impressora em seu servidor de impressão."));
			}
			
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	
	/**
	 * Atualiza o status das impressoras do servidor informado e devolve uma mensagem
	 * com as impressoras cujo nome contém acentuação ou caracteres especiais.<br>
	 * 
	 * @param ctx Contexto do serviço.
	 * 
	 */
	public void updatePrinterStatus(ServiceContext ctx) throws Exception {
		
		SessionHandle hnd = null;
		
		try {
			
			hnd = JapeSession.open();
			
			Element requestBody = ctx.getRequestBody();
			Set<String> listaPrinterContainsAccent = null;
			
			// A missing or blank printServerUri leaves printServerLocation null, and that null is
			// passed as it is to both PrintManager calls.
			String printServerUri = StringUtils.getEmptyAsNull(XMLUtils.getContentChildAsString(requestBody, "printServerUri"));
			
			PrintServerLocation printServerLocation = null;
			if(printServerUri != null){
				printServerLocation = PrintConversionService.getInstance().convert(printServerUri, PrintServerLocation.class);
			}
			PrintManager.getInstance().updatePrintersStatus(printServerLocation);
			
			// The accent check runs after the status refresh, on the same print-server location.
			listaPrinterContainsAccent = PrintManager.getInstance().getPrinterNameContainAccent(printServerLocation);
			
			// A null set means no message. Otherwise the names are joined with ", " in the set's
			// iteration order; for example {"A","B"} gives "A, B" appended after the fixed text.
			// The message goes in a CDATA msgErro element rather than being thrown, so the status
			// update still completes.
			if(listaPrinterContainsAccent != null){
				String msg = "Nome da impressora não pode conter acentuação ou caracteres especiais, por favor, verifique a(s) impressora(s)\n ";
				String printerNames = null;
				for (String printerName : listaPrinterContainsAccent) {
					if(printerNames == null){
						printerNames = printerName;
					}else{
						printerNames = printerNames + ", " + printerName;
					}
				}
				if (printerNames != null) {
					msg +=  printerNames;
				}
				
				Element resultErro = XMLUtils.buildCDATAElement("msgErro", msg);
				ctx.getBodyElement().addContent(resultErro);
			}
			
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	
	/**
	 * Reimprime os jobs informados e devolve os ids dos que falharam. 
	 */
	public void reprint(ServiceContext ctx) throws Exception {
		
		SessionHandle hnd = null;
		
		try {
			
			hnd = JapeSession.open();
			
			Element requestBody = ctx.getRequestBody();
			
			Element prinJobIdsElement = XMLUtils.getRequiredChild(requestBody, "printJobIds");
			
			Collection<Element> printJobIdElements = new ArrayList<Element>();
			// The printJobId children are copied into a separate list before they are parsed.
			printJobIdElements.addAll(prinJobIdsElement.getChildren("printJobId"));
			
			Collection<BigDecimal> printJobIds = new ArrayList<BigDecimal>(); 
			BigDecimal printJobId = null;
			
			for (Element printJobIdElement : printJobIdElements) {
				// Each id is parsed as a BigDecimal. A non-numeric id makes the whole reprint call
				// fail before PrintManager is reached.
				printJobId = XMLUtils.getContentAsBigDecimal(printJobIdElement);
				printJobIds.add(printJobId);
			}
			
			// PrintManager returns the ids it could not reprint. An empty result adds nothing to
			// the reply.
			Collection<BigDecimal> failedPrintJobs = PrintManager.getInstance().reprint(printJobIds); 
			
			if (!failedPrintJobs.isEmpty()) {
				
				Element failedPrintJobsElement = new Element("failedPrintJobIds");
				Element printJobIdElement = null;
				
				for (BigDecimal bigDecimal : failedPrintJobs) {
					// Failed ids are written under the element name prinJobId, which is the name
					// clients have to read.
					printJobIdElement = new Element("prinJobId");
					printJobIdElement.addContent(bigDecimal.toString()); 
					failedPrintJobsElement.addContent(printJobIdElement); 
				}
				
				ctx.getBodyElement().addContent(failedPrintJobsElement);
			}
			
			
			
			
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}  
	}
	
	/**
	 * Busca as impressões pendentes de um usuário através das id's de transação de impressão informadas.
	 * 
	 * @throws Exception Quando houver algum problema na comunicação com o servidor de impressão e a lógica de negócio da aplicação acionar alguma SKError.
	 */
	public void findPendingPrinters(ServiceContext ctx) throws Exception {
		
		SessionHandle hnd = null;
		
		try {
			
			hnd = JapeSession.open();
			
			BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
				
			Element requestBody = ctx.getRequestBody();
			
			Element transactionIdsElement = XMLUtils.getRequiredChild(requestBody, "transactionIds");
			
			List<Element> transactionIdElements = transactionIdsElement.getChildren("transactionId");
			
			List<String> transactionIds = new ArrayList<String>();
			
			String transactionId = null;
			
			for (Element transactionIdElement : transactionIdElements) {
				// Every transactionId child must have content, and the ids keep request order.
				transactionId = XMLUtils.getRequiredContentAsString(transactionIdElement);
				transactionIds.add(transactionId);
			}
			
			PendingPrintJobRepository pendingPrintJobRepository = new PendingPrintJobRepository(); 

			// When the user has no pending jobs in these transactions, the request fails with
			// CORE_E05132 before any data is loaded.
			boolean hasPendingPrinting = pendingPrintJobRepository.hasPendingPrinting(codUsuLogado, transactionIds);
			
			if (!hasPendingPrinting) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E05132", new BusinessException("Não foram encontradas impressões pendentes."));
			}
			
			PendingPrintingJobData pendingPrintJobData = pendingPrintJobRepository.findPendingPrintingDataByCodusuAndTransactionIds(codUsuLogado, transactionIds);
			Element pendingPrintingDataElement = PrintConversionService.getInstance().convert(pendingPrintJobData, Element.class);
			
			// Names and URIs are encoded in place before the element is attached to the reply.
			convertEncodePrintNameAndPrintUriToBase64(pendingPrintingDataElement); 
			
			ctx.getBodyElement().addContent(pendingPrintingDataElement);
			
			// With exactly one transaction, its id is added afterwards. The element is already
			// attached to the body, so the added child still appears in the reply.
			if (transactionIds.size() == 1) {
				XMLUtils.addContentElement(pendingPrintingDataElement, "transactionId", transactionIds.get(0));
			}
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Busca as impressões pendentes de um usuário através dos grupos informados para substituição de impressora.
	 * 
	 * @param ctx Contexto do serviço contendo a especificação do formulário preenchido na camada de apresentação.
	 * 
	 * @throws Exception Quando houver algum problema na comunicação com o servidor de impressão e a lógica de negócio da aplicação acionar alguma SKError.
	 */
	public void findPendingPrintersForPrintGroups(ServiceContext ctx) throws Exception {
		
		SessionHandle hnd = null;
		
		try {
			
			hnd = JapeSession.open();
			
			BigDecimal codUsuLogado = ((AuthenticationInfo)ctx.getAutentication()).getUserID();
				
			Element requestBody = ctx.getRequestBody();
			
			Element printGroupsElement = XMLUtils.getRequiredChild(requestBody, "printGroups");
			
			List<Element> printGroupElements = printGroupsElement.getChildren("printGroup");
			
			// Groups are indexed by doctype, with original printer names as values.
			// ArrayListMultimap keeps repeated pairs, so groups (RELATORIO, P1) and (RELATORIO,
			// P2) give RELATORIO → [P1, P2].
			ArrayListMultimap multimap = ArrayListMultimap.create();
			
			String originalPrinterName = null;
			String doctype = null;
			
			for (Element printGroupElement : printGroupElements) {
				originalPrinterName = XMLUtils.getRequiredContentChildAsString(printGroupElement, "originalPrinterName");
				doctype = XMLUtils.getRequiredContentChildAsString(printGroupElement, "doctype");
				((Multimap) multimap).put(doctype, originalPrinterName);
			}
			
			PendingPrintJobRepository pendingPrintJobRepository = new PendingPrintJobRepository(); 

			// The same multimap drives both the existence check and the data query, and an empty
			// result fails with CORE_E05133.
			boolean hasPendingPrinting = pendingPrintJobRepository.hasPendingPrinting(codUsuLogado, (Multimap) multimap);
			
			if (!hasPendingPrinting) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E05133", new BusinessException("Não foram encontradas impressões pendentes."));
			}
			
			PendingPrintingJobData pendingPrintJobData = pendingPrintJobRepository.findPendingPrintingDataByPrintGroups(codUsuLogado, (Multimap) multimap);
			Element pendingPrintingJobDataElement = PrintConversionService.getInstance().convert(pendingPrintJobData, Element.class);
			 
			convertEncodePrintNameAndPrintUriToBase64(pendingPrintingJobDataElement);
			
			ctx.getBodyElement().addContent(pendingPrintingJobDataElement);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		
	}
	 

	/**
	 * Walks printServers, then printServer, then printerLocation, and replaces the printerName and
	 * printerUri text with Base64 of the default-charset bytes. A missing printServers element or
	 * missing child is simply skipped, so partial data passes through unchanged.
	 */
	private void convertEncodePrintNameAndPrintUriToBase64(Element pendingPrintingJobDataElement) {
		
		Element printServersElement = pendingPrintingJobDataElement.getChild("printServers");
		
		List<Element> printerLocationElements = null;
		
		Element printerNameChild = null;
		String printerName = null;
		
		Element printerUriChild = null;
		String printerUri = null;
		
		if (printServersElement != null) { 
			List<Element> printServerElements = printServersElement.getChildren("printServer");
			for (Element printServerElement : printServerElements) {
				
				printerLocationElements = printServerElement.getChildren("printerLocation");

				for (Element printerLocationElement : printerLocationElements) {
					printerNameChild = printerLocationElement.getChild("printerName");
					if (printerNameChild != null) {
						printerName = XMLUtils.getContentAsString(printerNameChild);
						XMLUtils.setText(printerNameChild, Base64Impl.encode(printerName.getBytes()));	
					}
					
					printerUriChild = printerLocationElement.getChild("printerUri");
					if (printerUriChild != null) {
						printerUri = XMLUtils.getContentAsString(printerUriChild);
						XMLUtils.setText(printerUriChild, Base64Impl.encode(printerUri.getBytes()));
					}
					
					 
				}
			}
		}
	}
	 
	
	/**
	 * Busca as impressões locais das transações informadas, marca-as como enviadas
	 * e as devolve convertidas em mapas.<br>
	 * 
	 * @param transactionIds ids das transações de impressão
	 * 
	 */
	public List<Map<String, Object>> findLocalPrintJobs(Collection<String> transactionIds) throws Exception {
		
		SessionHandle hnd = null;
		
		try {
			
			hnd = JapeSession.open();
			
			// An empty or null id collection is rejected with CORE_E05134 before any query runs.
			if (transactionIds == null || transactionIds.size() == 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E05134", new Exception("Erro interno: não é possível buscar por impressões locais."));
			}
			
			PrintJobRepository printJobRepository = new PrintJobRepository();
			
			// The debug parameter only switches on timing messages written to standard output; it
			// does not change the results.
			boolean debug = MGECoreParameter.getParameterAsBoolean("mge.core.debug.servlet.impressao");
			long startTime = 0; 
			long threadId = 0;
			String processId = "[ImpressaoNotaServlet]"; 
			
			if (debug) {
				startTime = System.currentTimeMillis();
				threadId = Thread.currentThread().getId();
				processId += "[" + threadId + "] ";
				System.out.println(processId + "Executando query na busca por PrintJobs.");
			}
			
			Collection<PrintJob> localPrintJobs = printJobRepository.findLocalPrintJobs(transactionIds);
			
			if (debug) {
				long periodo = System.currentTimeMillis() - startTime;
				// The average uses integer division and is printed only when jobs were found,
				// which avoids division by zero. For example, 250 ms over 4 jobs prints 62.
				System.out.println(processId + "Concluída query busca por PrintJobs em " + periodo + " ms." + (localPrintJobs != null && localPrintJobs.size() > 0 ? " Média p/ os " + localPrintJobs.size() + " PrintJobs: " + periodo/localPrintJobs.size() : ""));
			}
			
			
			// Lista que será retornada ao aplicativo
			List<Map<String, Object>> printJobs = new ArrayList<Map<String, Object>>();
			
			Map<String, Object> printJobMap = null;
			
			// For each job, the stored file content is loaded and attached, the job is moved to
			// the sent state and saved, and then it is converted to a map. Changing the state
			// before update is what makes the stored job show it as sent.
			for (PrintJob printJob : localPrintJobs) {
				
				if (debug) { 
					startTime = System.currentTimeMillis();
					System.out.println(processId + "Buscando arquivo para impressão do printJob " + printJob.getFileName());
				}
				
				// Buscando o documento
				byte[] printJobFileContent = PrintjobFileUtil.getPrintJobFileContent(printJob);
				
				if (debug) { 
					long periodo = System.currentTimeMillis() - startTime;
					System.out.println(processId + "Busca pelo arquivo finalizada em " + periodo + " ms para impressão do printJob " + printJob.getFileName());
				}
				
				
				printJob.setDocument(printJobFileContent);
				printJob.changeToSentState();
				
				if (debug) {
					startTime = System.currentTimeMillis();
					System.out.println(processId + "Update no status de impressão do printJob " + printJob.getFileName());
				}
				
				printJobRepository.update(printJob);
				
				if (debug) {
					long periodo = System.currentTimeMillis() - startTime;
					System.out.println(processId + "Update no status de impressão finalizado em " + periodo + " ms para impressão do printJob " + printJob.getFileName());
				}
				
				
				printJobMap = PrintConversionService.getInstance().convert(printJob, Map.class);
				printJobs.add(printJobMap);
			}
			
			return printJobs;
			
			
		} catch (Exception e) {
			// throwMe is expected to throw, and return null is reached only if it returns
			// normally.
			MGEModelException.throwMe(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		} 
	}
	
	/**
	 * Busca as impressões locais enviadas das transações informadas, marca-as como enviadas
	 * e as devolve convertidas em mapas.<br>
	 * 
	 * @param transactionIds ids das transações de impressão
	 * 
	 */
	public List<Map<String, Object>> findSentLocalPrintJobs(Collection<String> transactionIds) throws Exception {
		
		SessionHandle hnd = null;
		
		try {
			
			hnd = JapeSession.open();
			
			// The same guard and error code as findLocalPrintJobs apply to a null or empty id
			// collection.
			if (transactionIds == null || transactionIds.size() == 0) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E05134", new Exception("Erro interno: não é possível buscar por impressões locais."));
			}
			
			PrintJobRepository printJobRepository = new PrintJobRepository();
			
			boolean debug = MGECoreParameter.getParameterAsBoolean("mge.core.debug.servlet.impressao");
			long startTime = 0; 
			long threadId = 0;
			String processId = "[ImpressaoNotaServlet]"; 
			
			if (debug) {
				startTime = System.currentTimeMillis();
				threadId = Thread.currentThread().getId();
				processId += "[" + threadId + "] ";
				System.out.println(processId + "Executando query na busca por PrintJobs.");
			}
			
			// Jobs are fetched through the same repository finder as in findLocalPrintJobs and
			// then go through the same load, mark-sent, save and convert steps.
			Collection<PrintJob> localPrintJobs = printJobRepository.findLocalPrintJobs(transactionIds);
			
			if (debug) {
				long periodo = System.currentTimeMillis() - startTime;
				System.out.println(processId + "Concluída query busca por PrintJobs em " + periodo + " ms." + (localPrintJobs != null && localPrintJobs.size() > 0 ? " Média p/ os " + localPrintJobs.size() + " PrintJobs: " + periodo/localPrintJobs.size() : ""));
			}
			
			
			// Lista que será retornada ao aplicativo
			List<Map<String, Object>> printJobs = new ArrayList<Map<String, Object>>();
			
			Map<String, Object> printJobMap = null;
			
			// Each job is given its file content and moved to the sent state before it is saved,
			// so repeated calls save the sent state again.
			for (PrintJob printJob : localPrintJobs) {
				
				if (debug) { 
					startTime = System.currentTimeMillis();
					System.out.println(processId + "Buscando arquivo para impressão do printJob " + printJob.getFileName());
				}
				
				// Buscando o documento
				byte[] printJobFileContent = PrintjobFileUtil.getPrintJobFileContent(printJob);
				
				if (debug) { 
					long periodo = System.currentTimeMillis() - startTime;
					System.out.println(processId + "Busca pelo arquivo finalizada em " + periodo + " ms para impressão do printJob " + printJob.getFileName());
				}
				
				
				printJob.setDocument(printJobFileContent);
				printJob.changeToSentState();
				
				if (debug) {
					startTime = System.currentTimeMillis();
					System.out.println(processId + "Update no status de impressão do printJob " + printJob.getFileName());
				}
				
				printJobRepository.update(printJob);
				
				if (debug) {
					long periodo = System.currentTimeMillis() - startTime;
					System.out.println(processId + "Update no status de impressão finalizado em " + periodo + " ms para impressão do printJob " + printJob.getFileName());
				}
				
				
				printJobMap = PrintConversionService.getInstance().convert(printJob, Map.class);
				printJobs.add(printJobMap);
			}
			
			return printJobs;
			
			
		} catch (Exception e) {
			// Failures are rethrown through throwMe, and the null return applies only if that call
			// returns.
			MGEModelException.throwMe(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		} 
	}
	
	/**
	 * Atualiza o status do job de impressão.
	 */
	public void updatePrintJob(BigDecimal nujpr, PrintJobStatus printJobStatus) throws Exception {
		
		SessionHandle hnd = null;
		
		try {
			
			hnd = JapeSession.open();
			
 			PrintJobRepository printJobRepository = new PrintJobRepository();
			
 			// The job is loaded by nujpr, moved to the requested status through changeToState and
 			// saved within the same session.
 			PrintJob printJob = printJobRepository.findPrintJobByNujpr(nujpr);
 			
 			printJob.changeToState(printJobStatus);
 			
 			printJobRepository.update(printJob);
			
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	
}
