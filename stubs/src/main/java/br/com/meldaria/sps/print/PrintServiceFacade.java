// Stand-in for br.com.meldaria.sps.print.PrintServiceFacade (client of the maker's print server, not served by any registry).
// The print server is not here: a location whose host is "LOCAL" prints on this machine's printers
// (javax.print); any other host is refused with PRINT_SERVER_NOT_AVAILABLE.
package br.com.meldaria.sps.print;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.PrinterIsAcceptingJobs;
import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;

import org.jdom.Element;

import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.JobStatus;
import br.com.meldaria.sps.enumeration.PrinterStatus;
import br.com.meldaria.sps.print.exception.PrintErrorCode;
import br.com.meldaria.sps.print.exception.PrintException;

public class PrintServiceFacade {

	private static final Map<String, String[]> JOBS = new ConcurrentHashMap<String, String[]>();

	private final boolean activeLog;

	public PrintServiceFacade() {
		this(false);
	}

	public PrintServiceFacade(boolean activeLog) {
		this.activeLog = activeLog;
	}

	/**
	 * Sends the document; gives the job id.
	 */
	public String sendPrint(PrintRequestData data) throws PrintException {
		PrinterLocation loc = data.getPrinterLocation();
		PrintService service = localService(loc);
		final String jobId = UUID.randomUUID().toString();
		JOBS.put(jobId, new String[] { JobStatus.SENDING.name(), "" });
		try {
			if (data.getDocTaste() == DocTaste.JASPER) {
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data.getDocument()));
				JasperPrint jp = (JasperPrint) in.readObject();
				JRPrintServiceExporter exporter = new JRPrintServiceExporter();
				PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
				attrs.add(new Copies(Math.max(1, data.getCopies())));
				exporter.setParameter(JRExporterParameter.JASPER_PRINT, jp);
				exporter.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE, service);
				exporter.setParameter(JRPrintServiceExporterParameter.PRINT_REQUEST_ATTRIBUTE_SET, attrs);
				exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PRINT_DIALOG, Boolean.FALSE);
				exporter.exportReport();
				JOBS.put(jobId, new String[] { JobStatus.DONE.name(), "" });
			} else {
				DocPrintJob job = service.createPrintJob();
				job.addPrintJobListener(new PrintJobAdapter() {
					public void printJobCompleted(PrintJobEvent e) {
						JOBS.put(jobId, new String[] { JobStatus.DONE.name(), "" });
					}

					public void printJobNoMoreEvents(PrintJobEvent e) {
						String[] s = JOBS.get(jobId);
						if (s != null && JobStatus.SENDING.name().equals(s[0])) {
							JOBS.put(jobId, new String[] { JobStatus.READY.name(), "" });
						}
					}

					public void printJobFailed(PrintJobEvent e) {
						JOBS.put(jobId, new String[] { JobStatus.ERROR.name(), "print job failed" });
					}

					public void printJobCanceled(PrintJobEvent e) {
						JOBS.put(jobId, new String[] { JobStatus.CANCELED.name(), "" });
					}

					public void printJobRequiresAttention(PrintJobEvent e) {
						JOBS.put(jobId, new String[] { JobStatus.REQUIRE_ATTENTION.name(), "" });
					}
				});
				PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();
				attrs.add(new Copies(Math.max(1, data.getCopies())));
				if (data.getJobDescription() != null) {
					attrs.add(new JobName(data.getJobDescription(), null));
				}
				Doc doc = new SimpleDoc(data.getDocument(), DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
				job.print(doc, attrs);
			}
		} catch (Exception e) {
			JOBS.put(jobId, new String[] { JobStatus.ERROR.name(), String.valueOf(e.getMessage()) });
			throw new PrintException(PrintErrorCode.PRINT_FAILED, e);
		}
		if (activeLog) {
			System.out.println("[print] job " + jobId + " sent to " + loc.getPrinterUri() + " for " + data.getUserName());
		}
		return jobId;
	}

	/**
	 * &lt;job&gt;&lt;jobStatus&gt;JobStatus name&lt;/jobStatus&gt;&lt;jobStatusMessage/&gt;&lt;/job&gt;, or null for an unknown job.
	 */
	public Element getJobStatus(PrinterLocation location, String jobId) throws PrintException {
		localService(location);
		String[] s = JOBS.get(jobId);
		if (s == null) {
			return null;
		}
		Element e = new Element("job");
		e.addContent(new Element("jobId").setText(jobId));
		e.addContent(new Element("jobStatus").setText(s[0]));
		e.addContent(new Element("jobStatusMessage").setText(s[1]));
		return e;
	}

	/**
	 * &lt;impressoras&gt;&lt;impressora&gt;&lt;printerName&gt;...&lt;/printerName&gt;&lt;/impressora&gt;...
	 */
	public Element getPrinterListFromServer(String host, int port) throws PrintException {
		checkLocal(host);
		Element list = new Element("impressoras");
		for (PrintService s : PrintServiceLookup.lookupPrintServices(null, null)) {
			Element p = new Element("impressora");
			p.addContent(new Element("printerName").setText(s.getName()));
			list.addContent(p);
		}
		return list;
	}

	public PrinterStatus getPrinterStatus(PrinterLocation printer) throws PrintException {
		PrintService s = localService(printer);
		PrinterIsAcceptingJobs accepting = s.getAttribute(PrinterIsAcceptingJobs.class);
		if (accepting == null) {
			return PrinterStatus.UNKNOWN;
		}
		return accepting == PrinterIsAcceptingJobs.ACCEPTING_JOBS ? PrinterStatus.ONLINE : PrinterStatus.OFFLINE;
	}

	private static void checkLocal(String host) throws PrintException {
		if (!"LOCAL".equalsIgnoreCase(host)) {
			throw new PrintException(PrintErrorCode.PRINT_SERVER_NOT_AVAILABLE, "No print server is available for " + host + " (only LOCAL printers)");
		}
	}

	private static PrintService localService(PrinterLocation loc) throws PrintException {
		if (loc == null) {
			throw new PrintException(PrintErrorCode.PRINTER_NOT_FOUND, "No printer location");
		}
		checkLocal(loc.getHost());
		for (PrintService s : PrintServiceLookup.lookupPrintServices(null, null)) {
			if (s.getName().equalsIgnoreCase(loc.getPrinterName())) {
				return s;
			}
		}
		throw new PrintException(PrintErrorCode.PRINTER_NOT_FOUND, "Printer " + loc.getPrinterName() + " not found on this machine");
	}
}
