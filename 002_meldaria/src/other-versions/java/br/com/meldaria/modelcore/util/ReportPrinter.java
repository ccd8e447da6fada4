/*
 * Prints a filled JasperPrint to a chosen print service through AWT, using the inherited
 * JRPrinterAWT as the page renderer. getAvailablePrinters lists the names of services that accept
 * printable documents. printPages resolves a service by name, or takes the default service when
 * the name reads as padrão or padrao. It then sets the copy count from a print property, sizes the
 * paper to the report page for its orientation and sends every page as one Book.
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

public class ReportPrinter extends JRPrinterAWT {

    /**
     * Whole-string, case-insensitive match: "Padrão" or "PADRAO" selects the default printer,
     * while "Impressora padrão" is looked up by name.
     */
    private static final Pattern REGEX_IMP_PADRAO = Pattern.compile("padr[aã]o", Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    private JasperPrint jasperPrint;

    public ReportPrinter(JasperPrint jasperPrint) throws JRException {
        super(jasperPrint);
        this.jasperPrint = jasperPrint;
    }

    public static Collection<String> getAvailablePrinters() {
        // A set, so services that share a name appear once.
        Collection<String> availablePrinters = new HashSet<String>();
        PrintService[] printServices = PrintServiceLookup
            .lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);

        for (PrintService printService : printServices) {
            availablePrinters.add(printService.getName());
        }
        return availablePrinters;
    }

    public boolean printPages(String printServiceName) throws JRException, PrinterException {
        PrintService printerService = null;
        if (!REGEX_IMP_PADRAO.matcher(printServiceName).matches()) {
            PrintService[] services = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
            for (int i = 0; i < services.length; i++) {
                PrintService p = services[i];
                // Names compare ignoring case and the first match wins; no match, or no default
                // service, makes printPages return false without printing.
                if (p.getName().equalsIgnoreCase(printServiceName)) {
                    printerService = p;
                    break;
                }
            }
        } else {
            printerService = PrintServiceLookup.lookupDefaultPrintService();
        }

        if (printerService == null) {
            return false;
        }

        PrinterJob printJob = PrinterJob.getPrinterJob();
        printJob.setPrintService(printerService);

        // número de cópias
        int copies = 1;
        // A missing or non-numeric property keeps one copy; e.g. "3" prints three.
        String copiesProperty = jasperPrint.getProperty("br.com.meldaria.comercial.nfe.numeroCopias");
        if (!StringUtils.isEmpty(copiesProperty)) {
            try {
                copies = Integer.parseInt(copiesProperty);
            } catch (NumberFormatException e) {
            }
        }
        printJob.setCopies(copies);

        PageFormat pageFormat = printJob.defaultPage();
        Paper paper = pageFormat.getPaper();

        printJob.setJobName("JasperReports - " + jasperPrint.getName());

        switch (jasperPrint.getOrientationValue()) {
            case LANDSCAPE:
                pageFormat.setOrientation(PageFormat.LANDSCAPE);
                // The paper gets the report's height as its width, so a report with pageWidth 842
                // and pageHeight 595 gets 595x842 paper, and LANDSCAPE orientation turns it back
                // to 842 wide; the whole page is imageable.
                paper.setSize(jasperPrint.getPageHeight(), jasperPrint.getPageWidth());
                paper.setImageableArea(0, 0, jasperPrint.getPageHeight(), jasperPrint.getPageWidth());
                break;
            default:
                pageFormat.setOrientation(PageFormat.PORTRAIT);
                paper.setSize(jasperPrint.getPageWidth(), jasperPrint.getPageHeight());
                paper.setImageableArea(0, 0, jasperPrint.getPageWidth(), jasperPrint.getPageHeight());
                break;
        }

        pageFormat.setPaper(paper);

        Book book = new Book();
        // One PageFormat serves every page, and the page count comes from the JasperPrint; this
        // object renders each page through the inherited printing code.
        book.append(this, pageFormat, jasperPrint.getPages().size());

        printJob.setPageable(book);
        try {
            // Returns true once print() returns; any failure is rethrown as CORE_E04010 wrapped in
            // a JRException.
            printJob.print();
            return true;
        } catch (Exception e) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04010", new JRException("Erro ao imprimir nota.", e));
        }

    }

}
