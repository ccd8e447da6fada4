/*
 * Prints a filled JasperReports document through Java's print API, using this object as the
 * Printable for every page. A printer is chosen by name from the services that accept Printable
 * output. When none matches, printing either falls back to the system print dialog or fails with
 * PrinterNotFoundException. Paper size and orientation are copied from the report before the job
 * is sent.
 */
package br.com.meldaria.modelcore.report;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Collection;
import java.util.HashSet;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.print.JRPrinterAWT;

public class ReportPrinter extends JRPrinterAWT
{
  private static final byte ORIENTATION_PORTRAIT = 1;
  private static final byte ORIENTATION_LANDSCAPE = 2;
  private JasperPrint jasperPrint;

  public ReportPrinter(JasperPrint jasperPrint)
    throws JRException
  {
    super(jasperPrint);
    this.jasperPrint = jasperPrint;
  }

  /**
   * Names come from services that accept Printable data; the set drops any duplicate names.
   */
  public static Collection<String> getAvailablePrinters()
  {
    Collection<String> availablePrinters = new HashSet<>();

    PrintService[] printServices = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);

    PrintService[] services = printServices;
    int length = printServices.length;
    for (int i = 0; i < length; i++)
    {
      PrintService printService = services[i];
      availablePrinters.add(printService.getName());
    }
    return availablePrinters;
  }

  public boolean printPages(String printServiceName)
    throws JRException, PrinterException, PrinterNotFoundException
  {
    return printPages(printServiceName, false);
  }

  /**
   * Returns false only when the print dialog is cancelled. A dialog is opened when no name is
   * given or the named printer is missing, but only if canShowPrinterDialog allows it.
   */
  public boolean printPages(String printServiceName, boolean canShowPrinterDialog)
    throws JRException, PrinterException, PrinterNotFoundException
  {
    // The name search is skipped only when no name was given and a dialog is allowed.
    boolean showDialog = (printServiceName == null) && (canShowPrinterDialog);

    boolean isOK = true;

    PrintService[] services = PrintServiceLookup.lookupPrintServices(DocFlavor.SERVICE_FORMATTED.PRINTABLE, null);

    PrintService printerService = null;
    if (!showDialog)
    {
      for (int i = 0; i < services.length; i++)
      {
        PrintService candidate = services[i];
        // Names are compared ignoring case, and the first match wins. A null name matches nothing,
        // so without dialog permission it leads to the exception below.
        if (candidate.getName().equalsIgnoreCase(printServiceName))
        {
          printerService = candidate;
          break;
        }
      }
    }

    if (printerService == null)
    {
      if (!canShowPrinterDialog)
      {
        throw new PrinterNotFoundException(new StringBuilder().append("Não foi possível encontrar a impressora ").append(printServiceName).append(".").toString());
      }

      showDialog = true;
    }

    PrinterJob printJob = PrinterJob.getPrinterJob();

    // The found service is bound only when no dialog is shown, so in dialog mode the user's choice
    // decides the printer.
    if (!showDialog)
    {
      printJob.setPrintService(printerService);
    }

    PageFormat pageFormat = printJob.defaultPage();
    Paper paper = pageFormat.getPaper();

    printJob.setJobName(this.jasperPrint.getName());

    // Orientation 2 selects PageFormat LANDSCAPE (0) and builds the paper with the report's width
    // and height swapped. For an 842x595 report this gives 595x842 paper, which landscape turns
    // back to 842x595. Any other value prints portrait with the dimensions as given.
    switch (this.jasperPrint.getOrientation())
    {
    case 2:
      pageFormat.setOrientation(0);
      paper.setSize(this.jasperPrint.getPageHeight(), this.jasperPrint.getPageWidth());
      paper.setImageableArea(0.0D, 0.0D, this.jasperPrint.getPageHeight(), this.jasperPrint.getPageWidth());

      break;
    case 1:
    default:
      pageFormat.setOrientation(1);
      paper.setSize(this.jasperPrint.getPageWidth(), this.jasperPrint.getPageHeight());
      paper.setImageableArea(0.0D, 0.0D, this.jasperPrint.getPageWidth(), this.jasperPrint.getPageHeight());
    }

    pageFormat.setPaper(paper);

    Book book = new Book();
    // One Book entry covers all report pages with the same format, using this printer as the
    // Printable.
    book.append(this, pageFormat, this.jasperPrint.getPages().size());

    printJob.setPageable(book);

    // Any failure from the dialog or the job is rethrown as a JRException carrying the original
    // cause.
    try
    {
      if (showDialog)
      {
        if (printJob.printDialog())
        {
          printJob.print();
        }
        else
        {
          isOK = false;
        }
      }
      else
      {
        printJob.print();
      }
    }
    catch (Exception e)
    {
      throw new JRException("Erro ao imprimir:", e);
    }

    return isOK;
  }
}
