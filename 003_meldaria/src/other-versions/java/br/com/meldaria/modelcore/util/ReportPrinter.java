/*
 * Sends a filled JasperPrint straight to an AWT print service. printPages resolves the service by
 * name, or takes the system default when the name matches the "padrão" pattern. It then reads the
 * copy count from a report property and sizes the paper to the report's page and orientation. All
 * pages are printed as a single Book with this object as the renderer. getAvailablePrinters lists
 * the names that can be passed to printPages, using the same Printable filter.
 */
package br.com.meldaria.modelcore.util;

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
import net.sf.jasperreports.engine.type.OrientationEnum;

/**
 *  Imprime relatórios diretamente para uma impressora.
 */
public class ReportPrinter extends JRPrinterAWT {

    /**
     * Kept so printPages can read the report's properties, name, orientation, page size and page
     * count.
     */
    private JasperPrint jasperPrint;

    /**
     * Flag 2 is Pattern.CASE_INSENSITIVE. With matches(), the whole name must be "padrao" or
     * "padrão" in any ASCII case, so "Impressora padrão" is looked up by name instead.
     */
    private static final Pattern REGEX_IMP_PADRAO = Pattern.compile("padr[aã]o", 2 | Pattern.MULTILINE | Pattern.DOTALL);

    public ReportPrinter(JasperPrint jasperPrint) throws JRException {
        super(jasperPrint);
        this.jasperPrint = jasperPrint;
    }

    /**
     *  Retorna as impressoras disponíveis.
     */
    public static Collection<String> getAvailablePrinters() {
        // A set, so services that report the same name appear once, in no fixed order.
        Collection<String> availablePrinters = new HashSet<String>();

        PrintService printServices[] = PrintServiceLookup.lookupPrintServices(
                DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
        for (PrintService printService : printServices) {
            availablePrinters.add(printService.getName());
        }
        return availablePrinters;
    }

    /**
     *  Imprime as páginas do relatório para a impressora especificada.
     */
    public boolean printPages(String printServiceName) throws JRException, PrinterException {
        PrintService printerService = null;

        // printServiceName must not be null, because the matcher is built from it before any
        // lookup.
        if (!REGEX_IMP_PADRAO.matcher(printServiceName).matches()) {
            PrintService services[] = PrintServiceLookup.lookupPrintServices(
                    DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);
            for (int i = 0; i < services.length; i++) {
                PrintService p = services[i];
                // The first service whose name equals the argument, ignoring case, is used.
                if (p.getName().equalsIgnoreCase(printServiceName)) {
                    printerService = p;
                    break;
                }
            }
        } else {
            printerService = PrintServiceLookup.lookupDefaultPrintService();
        }

        if (printerService == null) {
          // A missing printer returns false rather than throwing, so callers can tell it apart
          // from a print failure, which throws JRException.
          return false;
        }

        PrinterJob printJob = PrinterJob.getPrinterJob();
        printJob.setPrintService(printerService);

        // Defaults to one copy. A property of "3" gives 3, and an empty or non-numeric value such
        // as "abc" leaves 1.
        int copies = 1;
        String copiesProperty = this.jasperPrint.getProperty("br.com.meldaria.comercial.nfe.numeroCopias");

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
          case LANDSCAPE :

              pageFormat.setOrientation(PageFormat.LANDSCAPE);
              // In landscape the report's height becomes the paper width and its width the paper
              // height, since PageFormat.LANDSCAPE rotates the paper. The imageable area covers
              // the whole sheet, so no margins are added.
              paper.setSize(jasperPrint.getPageHeight(), jasperPrint.getPageWidth());
              paper.setImageableArea(0, 0, jasperPrint.getPageHeight(), jasperPrint.getPageWidth());
          break;
            default :
                pageFormat.setOrientation(PageFormat.PORTRAIT);
                paper.setSize(jasperPrint.getPageWidth(), jasperPrint.getPageHeight());
                paper.setImageableArea(0, 0, jasperPrint.getPageWidth(), jasperPrint.getPageHeight());
        }

        pageFormat.setPaper(paper);

        Book book = new Book();
        // The page count comes from the report, so the Book asks this inherited Printable for
        // indexes 0 through size minus one.
        book.append(this, pageFormat, jasperPrint.getPages().size());
        printJob.setPageable(book);

        try {
            // Any failure from the print job is rethrown as JRException with a fixed message and
            // the original as cause.
            printJob.print();
        } catch (Exception e) {
            throw new JRException("Erro ao imprimir nota.", e);
        }

        return true;
    }

}
