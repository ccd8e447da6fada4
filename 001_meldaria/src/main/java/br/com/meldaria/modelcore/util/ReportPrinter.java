/*
 * Prints a filled JasperReports document to a named print service through the Java AWT printing
 * API. getAvailablePrinters lists the names of services that accept printable data. printPages
 * resolves a service from a name, or takes the system default when the name matches the "padrão"
 * pattern. It then sets the copy count from a report property and sizes the paper to the report's
 * page size and orientation. Finally it submits every page as one Book whose painter is this
 * object, the Printable inherited from JRPrinterAWT.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Collection;
import java.util.HashSet;
import java.util.regex.Pattern;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.print.JRPrinterAWT;

public class ReportPrinter extends JRPrinterAWT
{
	/**
	 * matches() needs the whole name to fit, in any case: "Padrão" or "PADRAO" selects the default
	 * printer, while "Impressora padrão" falls through to lookup by name.
	 */
	private static final Pattern REGEX_IMP_PADRAO = Pattern.compile("padr[aã]o", Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    /**
     * The same report handed to the superclass, which paints the pages; it is kept here to read
     * its properties, page size, orientation and page count.
     */
    private JasperPrint jasperPrint;

    public ReportPrinter(JasperPrint jasperPrint) throws JRException
    {
        super(jasperPrint);
        this.jasperPrint = jasperPrint;
    }
    
    public static Collection<String> getAvailablePrinters()
    {
    	// A HashSet drops duplicate service names and keeps no order.
    	Collection<String> availablePrinters = new HashSet<String>();
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
        for (PrintService printService : printServices)
        {
			availablePrinters.add(printService.getName());
		}
        return availablePrinters;
    }
    
    public boolean printPages(String printServiceName) throws JRException, PrinterException
    {
    	PrintService printerService = null;
        if (!REGEX_IMP_PADRAO.matcher(printServiceName).matches())
        {
            PrintService[] services = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
            for (int i = 0; i < services.length; i++)
            {
                PrintService service = services[i];
                // Comparison ignores case, and the first matching service wins.
                if(service.getName().equalsIgnoreCase(printServiceName))
                {
                    printerService = service;
                    break;
                }
            }
        }
        else
        {
            // The lookup can return null when the system has no default printer, which makes the
            // method return false below.
            printerService = PrintServiceLookup.lookupDefaultPrintService();
        }

        if (printerService == null)
        {
            return false;
        }

        PrinterJob printJob = PrinterJob.getPrinterJob();
        printJob.setPrintService(printerService);
        
        // Defaults to one copy; a property of "3" gives three copies, while a non-numeric value
        // such as "x" keeps 1.
        int copies = 1;
        String copiesProperty = this.jasperPrint.getProperty("br.com.meldaria.comercial.nfe.numeroCopias");
        if (!StringUtils.isEmpty(copiesProperty))
        {
        	try
        	{
        		copies = Integer.parseInt(copiesProperty);
        	}
        	catch (NumberFormatException e) {
        		// Não faz nada...
			}
        }
        printJob.setCopies(copies);

        PageFormat pageFormat = printJob.defaultPage();
        Paper paper = pageFormat.getPaper();

        printJob.setJobName("JasperReports - " + this.jasperPrint.getName());

        switch (this.jasperPrint.getOrientationValue())
        {
            // Landscape swaps the sides given to Paper, so an 842x595 report page becomes a
            // 595-wide, 842-tall sheet that the orientation then rotates; the imageable area
            // covers the whole sheet with no margin.
            case LANDSCAPE :
                pageFormat.setOrientation(PageFormat.LANDSCAPE);
                paper.setSize(this.jasperPrint.getPageHeight(), this.jasperPrint.getPageWidth());
                paper.setImageableArea(0d, 0d, this.jasperPrint.getPageHeight(), this.jasperPrint.getPageWidth());
                break;

            default :
                pageFormat.setOrientation(PageFormat.PORTRAIT);
                paper.setSize(this.jasperPrint.getPageWidth(), this.jasperPrint.getPageHeight());
                paper.setImageableArea(0d, 0d, this.jasperPrint.getPageWidth(), this.jasperPrint.getPageHeight());
                break;
        }
        pageFormat.setPaper(paper);

        Book book = new Book();
        // One entry spans all report pages, and each page index is painted by this object's
        // inherited print method.
        book.append(this, pageFormat, this.jasperPrint.getPages().size());
        printJob.setPageable(book);

        try
        {
            printJob.print();
            return true;
        }
        catch (Exception e)
        {
        	// Any failure from print(), including PrinterException, reaches callers as a
        	// registered JRException.
        	throw (JRException) SKError.registry(TSLevel.ERROR, "CORE_E04010", new JRException("Erro ao imprimir nota.", e));
        }
    }

}
