/*
 * Sends raw text bytes to a print service chosen by name, and lists the names of available
 * services. Text is encoded once at construction, after which print can target any printer name.
 */
package br.com.meldaria.modelcore.comercial.processors;

import java.util.Collection;
import java.util.HashSet;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;

public class TextPlainPrinter {

	private byte[] bytesToPrint;

	public TextPlainPrinter(String text) throws Exception {
		// ISO-8859-1 encodes each character as one byte; characters outside that set become "?"
		// under String.getBytes.
		this(text.getBytes("ISO-8859-1"));
	}

	public TextPlainPrinter(byte[] bytes) {
		super();
		bytesToPrint = bytes;
	}

	public boolean print(String printerName) throws Exception {
		PrintService[] printers = PrintServiceLookup.lookupPrintServices(null, null);

		PrintService printer = null;

		// Names are compared ignoring case; if several services match, the last one is used.
		for (PrintService prt : printers) {
			if (prt.getName().equalsIgnoreCase(printerName)) {
				printer = prt;
			}
		}

		if (printer == null) {
			return false;
		}

		// AUTOSENSE lets the service detect the data format from the bytes, and one copy is
		// requested.
		SimpleDoc textDocument = new SimpleDoc(bytesToPrint, DocFlavor.BYTE_ARRAY.AUTOSENSE, null);
		PrintRequestAttributeSet printerAttributes = new HashPrintRequestAttributeSet();

		printerAttributes.add(new JobName("MeldariaW", null));
		printerAttributes.add(new Copies(1));

		DocPrintJob printJob = printer.createPrintJob();
		printJob.print(textDocument, printerAttributes);

		return true;
	}

	public Collection<String> getAvailablePrinters() {
		// A set, so duplicate names appear once and order is not kept.
		Collection<String> availablePrinters = new HashSet<String>();
		PrintService[] prints = PrintServiceLookup.lookupPrintServices(null, null);

		for (PrintService print : prints) {
			availablePrinters.add(print.getName());
		}

		return availablePrinters;
	}
}
