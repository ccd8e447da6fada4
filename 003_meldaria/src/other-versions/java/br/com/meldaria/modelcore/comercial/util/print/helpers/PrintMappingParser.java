/*
 * Turns a semicolon-separated text of printer mappings into a case-insensitive map from local
 * printer name to remote printer location. parseRawPrinterMapping removes line breaks and one
 * trailing semicolon, splits the entries and hands each to parseMapping. parseMapping picks
 * between two forms: the short form "local@remote", resolved against a caller-given default host
 * and port, and the extended form "local#host:port/remote", which parsePrinterLocation reads.
 * parsePrintServerLocation reads "host:port" for a server alone, with an optional path. Malformed
 * input raises PrintException, mostly with INVALID_RAW_PRINTER_MAPPING.
 */
package br.com.meldaria.modelcore.comercial.util.print.helpers;

import br.com.meldaria.modelcore.comercial.util.print.model.PrinterLocationMapping;
import br.com.meldaria.sps.print.DefaultPrintServerLocation;
import br.com.meldaria.sps.print.DefaultPrinterLocation;
import br.com.meldaria.sps.print.PrintServerLocation;
import br.com.meldaria.sps.print.PrinterLocation;
import br.com.meldaria.sps.print.exception.PrintErrorCode;
import br.com.meldaria.sps.print.exception.PrintException;

import com.meldaria.util.StringUtils;

import java.util.Map;
import java.util.TreeMap;

public class PrintMappingParser {

	/**
	 * Example: "A@P1;B#srv:631/P2;" with host "h" and port 9100 gives A to (h, 9100, P1) and B to
	 * (srv, 631, P2); one bad entry aborts the whole parse.
	 */
	public Map<String, PrinterLocation> parseRawPrinterMapping( String rawPrinterMappings, String host, int port ) throws PrintException {

		if ( StringUtils.isEmpty( rawPrinterMappings ) ) {
			throw new PrintException( PrintErrorCode.RAW_PRINTER_MAPPING_CANNOT_BE_NULL_OR_EMPTY );
		}

		// Keys compare without case, so "laser" and "LASER" are the same entry and the later put
		// wins; iteration is in alphabetical order.
		Map<String, PrinterLocation> map = new TreeMap<String, PrinterLocation>(String.CASE_INSENSITIVE_ORDER);

		// Only "\n" is removed; a "\r" stays in the text, and the later trims strip it only at the
		// edges of each part.
		String noBreakLine = rawPrinterMappings.replace( "\n", "" );

		// Only one trailing semicolon is dropped here; String.split also discards trailing empty
		// pieces, so "A@P1;;" still yields one entry.
		if ( noBreakLine.endsWith( ";" ) ) {
			noBreakLine = noBreakLine.substring( 0, noBreakLine.length() - 1 );
		}

		// An empty entry in the middle, as in "A@P1;;B@P2", survives the split and makes
		// parseMapping throw.
		String[] rawMappings = noBreakLine.split( ";" );

		PrinterLocationMapping printerLocationMapping = null;

		for ( String raw : rawMappings ) {
			printerLocationMapping = parseMapping( raw, host, port );
			map.put( printerLocationMapping.getLocalPrinterName(), printerLocationMapping.getPrinterLocation() );
		}

		return map;

	}

	public PrinterLocationMapping parseMapping( String raw, String host, int port ) {

		if ( StringUtils.isEmpty( raw ) ) {
			throw new PrintException( PrintErrorCode.INVALID_RAW_PRINTER_MAPPING, "O caminho da impressora não pode ser vazio" );
		}

		PrinterLocationMapping printerLocationMapping = null;
		// Any "@" selects the short form, even when the entry also contains "#".
		if ( raw.contains( "@" ) ) {
			printerLocationMapping = parseDefaultMapping( raw, host, port );
		} else {
			printerLocationMapping = parseExtendedMapping( raw );
		}
		return printerLocationMapping;
	}

	/**
	 * Uses the first ":" and the first "/", so "srv:631/Fila/1" gives host "srv", port 631 and
	 * printer name "Fila/1".
	 */
	public PrinterLocation parsePrinterLocation( String printerUri ) {
		if ( StringUtils.isEmpty( printerUri ) ) {
			throw new PrintException( PrintErrorCode.INVALID_RAW_PRINTER_MAPPING, "O caminho da impressora não pode ser vazio" );
		}


		String host = null;
		String sPort = null;
		String printerName = null;
		int colonIndex = -1;
		int slashIndex = -1;

		colonIndex = printerUri.indexOf( ":" );
		slashIndex = printerUri.indexOf( "/" );

		if ( ( colonIndex < 0 ) || ( slashIndex < 0 ) ) {
			throw new PrintException(
					PrintErrorCode.INVALID_RAW_PRINTER_MAPPING,
					"Valor de caminho de impressora inválido. Forneça um caminho de impressora no formato servidor:porta/nomeDaImpressoraRemota" );
		}

		host = printerUri.substring( 0, colonIndex ).trim();
		sPort = printerUri.substring( colonIndex + 1, slashIndex ).trim();
		printerName = printerUri.substring( slashIndex + 1, printerUri.length() ).trim();

		// Each of host, port and printer name must be non-empty after trimming.
		if ( StringUtils.isEmpty( host ) || StringUtils.isEmpty( sPort ) || StringUtils.isEmpty( printerName ) ) {
			throw new PrintException( PrintErrorCode.INVALID_RAW_PRINTER_MAPPING );
		}

		int port = 0;
		try {
			// Non-numeric text such as "abc" is wrapped in a PrintException that keeps the
			// NumberFormatException as its cause.
			port = Integer.parseInt( sPort );
		} catch ( NumberFormatException e ) {
			throw new PrintException( PrintErrorCode.INVALID_RAW_PRINTER_MAPPING, e );
		}

		return new DefaultPrinterLocation( host, port, printerName );

	}

	/**
	 * Unlike parsePrinterLocation, the path is optional and ignored, so "srv:631" and
	 * "srv:631/any" both give (srv, 631).
	 */
	public PrintServerLocation parsePrintServerLocation( String printServerUri ) {
		String host = null;
		String sPort = null;
		int colonIndex = -1;
		int slashIndex = -1;

		colonIndex = printServerUri.indexOf( ":" );
		slashIndex = printServerUri.indexOf( "/" );

		if ( colonIndex < 0 ) {
			throw new PrintException(
					PrintErrorCode.INVALID_RAW_PRINTER_MAPPING,
					"Valor de caminho de impressora inválido. Forneça um caminho de impressora no formato servidor:porta/nomeDaImpressoraRemota" );
		}

		// With no slash, the port runs to the end of the string.
		if ( slashIndex == -1 ) {
			slashIndex = printServerUri.length();
		}

		host = printServerUri.substring( 0, colonIndex ).trim();
		sPort = printServerUri.substring( colonIndex + 1, slashIndex ).trim();

		if ( ( StringUtils.isEmpty(host) ) || ( StringUtils.isEmpty(sPort) ) ) {
			throw new PrintException( PrintErrorCode.INVALID_RAW_PRINTER_MAPPING );
		}

		int port = 0;
		try {
			port = Integer.parseInt( sPort );
		} catch ( NumberFormatException e ) {
			throw new PrintException( PrintErrorCode.INVALID_RAW_PRINTER_MAPPING, e );
		}

		return new DefaultPrintServerLocation( host, port );
	}

	/**
	 * Example: "Caixa @ Epson" becomes local "Caixa" mapped to printer "Epson" at defaultHost and
	 * defaultPort.
	 */
	public PrinterLocationMapping parseDefaultMapping( String raw, String defaultHost, int defaultPort ) {

		String printerName = null;
		PrinterLocation printerLocation = null;
		String localPrinterName = null;
		PrinterLocationMapping printerLocationMapping;

		String[] keyPair = raw.split( "@" );

		// "a@b@c" splits into three parts and "a@" into one, since split drops the trailing empty
		// piece; both are rejected. The emptiness checks run before trimming.
		if ( ( keyPair.length != 2 ) || ( StringUtils.isEmpty( keyPair[ 0 ] ) ) || ( StringUtils.isEmpty( keyPair[ 1 ] ) ) ) {
			throw new PrintException( PrintErrorCode.INVALID_RAW_PRINTER_MAPPING );
		}

		printerName = keyPair[ 1 ].trim();
		printerLocation = new DefaultPrinterLocation( defaultHost, defaultPort, printerName );
		localPrinterName = keyPair[ 0 ].trim();
		printerLocationMapping = new PrinterLocationMapping( localPrinterName, printerLocation );

		return printerLocationMapping;

	}

	public PrinterLocationMapping parseExtendedMapping( String raw ) {

		PrinterLocation printerLocation = null;
		String localPrinterName = null;
		String printerPath = null;
		int sharpindex = -1;
		PrinterLocationMapping printerLocationMapping;

		// Only the first "#" splits the entry; everything after it goes to parsePrinterLocation,
		// whose exceptions pass through unchanged.
		sharpindex = raw.indexOf( "#" );

		if ( sharpindex == -1 ) {
			throw new PrintException( PrintErrorCode.INVALID_RAW_PRINTER_MAPPING );
		}

		localPrinterName = raw.substring( 0, sharpindex ).trim();
		printerPath = raw.substring( sharpindex + 1, raw.length() ).trim();

		// Only the local name is checked here, because parsePrinterLocation already rejects an
		// empty path.
		if ( ( StringUtils.isEmpty(localPrinterName) ) ) {
			throw new PrintException( PrintErrorCode.INVALID_RAW_PRINTER_MAPPING );
		}

		printerLocation = parsePrinterLocation( printerPath );
		printerLocationMapping = new PrinterLocationMapping( localPrinterName, printerLocation );

		return printerLocationMapping;

	}

}
