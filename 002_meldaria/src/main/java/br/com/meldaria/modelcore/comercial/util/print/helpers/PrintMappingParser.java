package br.com.meldaria.modelcore.comercial.util.print.helpers;

import br.com.meldaria.modelcore.comercial.util.print.model.PrinterLocationMapping;
import br.com.meldaria.sps.print.DefaultPrintServerLocation;
import br.com.meldaria.sps.print.DefaultPrinterLocation;
import br.com.meldaria.sps.print.PrintServerLocation;
import br.com.meldaria.sps.print.PrinterLocation;
import br.com.meldaria.sps.print.exception.PrintErrorCode;
import br.com.meldaria.sps.print.exception.PrintException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Parses printer mapping text. A "local@remote" entry uses the given default host and port. A
 * "local#host:port/remote" entry carries its own server.
 */
public class PrintMappingParser {
	/**
	 * Realiza o parsing dos mapeamentos de impressora em um objeto do tipo {@link Map}.
	 * 
	 * @param rawPrinterMappings O {@link String} contendo o valor dos mapeamentos de impressora.
	 * @param host O servidor padrão para a impressora remota        
	 * @param port A porta de acesso do servidor.        
	 * @return Um mapa contendo chaves com o nome da impressora "local" para impressão (definido pelo usuário) e
	 * valores com o caminho da impressora "remota" (isto é, o nome usado no servidor de impressão e o host do
	 * servidor de impressão).
	 */	
	public Map<String, PrinterLocation> parseRawPrinterMapping(String rawPrinterMappings, String host, int port) throws PrintException {
		if (StringUtils.isEmpty(rawPrinterMappings)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01142", new PrintException(PrintErrorCode.RAW_PRINTER_MAPPING_CANNOT_BE_NULL_OR_EMPTY));
		}
		
		// Keys ignore case. A later entry whose local name differs only in case, or not at all,
		// replaces the earlier one.
		Map<String, PrinterLocation> map = new TreeMap<String, PrinterLocation>(String.CASE_INSENSITIVE_ORDER);		
		// Line breaks are removed so entries may be written one per line, separated by ";". For
		// example, "A@P1;\nB@P2;" gives two entries. An empty entry, as in "A@P1;;B@P2", is
		// rejected by parseMapping.
		String noBreakLine = rawPrinterMappings.replace("\n", "");
		if (noBreakLine.endsWith(";")) {
			noBreakLine = noBreakLine.substring(0, noBreakLine.length() - 1);
		}
		String[] rawMappings = noBreakLine.split(";");
		PrinterLocationMapping printerLocationMapping = null;
		
		for (String raw : rawMappings) {
			printerLocationMapping = parseMapping(raw, host, port);
			map.put(printerLocationMapping.getLocalPrinterName(), printerLocationMapping.getPrinterLocation());
		}
		
		return map;
	}
	
	/**
	 * Realiza o parsing de um valor do {@link PrinterLocationMapping} de acordo com a <i>string</i> informada
	 * como parâmetro.
	 * 
	 * @param raw A <i>string</i> contendo a definição do mapeamento local/remoto para uma impressora.
	 * @param host O servidor padrão para a impressora remota     
	 * @param port A porta de acesso do servidor.        
	 * @return A instancia do mapeamento informado como parâmetro.
	 */
	public PrinterLocationMapping parseMapping(String raw, String host, int port) {
		if (StringUtils.isEmpty(raw)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01143", new PrintException(PrintErrorCode.INVALID_RAW_PRINTER_MAPPING, "O caminho da impressora não pode ser vazio"));
		}
		
		PrinterLocationMapping printerLocationMapping = null;
		// Any "@" selects the default form, even if the entry also contains "#".
		if (raw.contains("@")) {
			printerLocationMapping = parseDefaultMapping(raw, host, port);
		}
		else {
			printerLocationMapping = parseExtendedMapping(raw);
		}
		
		return printerLocationMapping;
	}
	
	/**
	 * Realiza o parsing de uma informação de localização de impressora
	 * no formato servidor:porta/nomeDaImpressoraRemota.
	 */
	public PrinterLocation parsePrinterLocation(String printerUri) {
		if (StringUtils.isEmpty(printerUri)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01144", new PrintException(PrintErrorCode.INVALID_RAW_PRINTER_MAPPING, "O caminho da impressora não pode ser vazio"));
		}
		
		String host = null;
		String sPort = null;
		
		String printerName = null;
		int colonIndex = -1;
		int slashIndex = -1; 
		
		// Only the first ":" and the first "/" are used. The host comes before the colon, the port
		// sits between colon and slash, and the printer name is the rest, each trimmed. For
		// example, "srv : 8080 / HP01" gives srv, 8080 and HP01. The printer name may contain
		// further slashes.
		colonIndex = printerUri.indexOf(":");
		slashIndex = printerUri.indexOf("/");
		
		if (colonIndex < 0 || slashIndex < 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01145", new PrintException(PrintErrorCode.INVALID_RAW_PRINTER_MAPPING, "Valor de caminho de impressora inválido. Forneça um caminho de impressora no formato servidor:porta/nomeDaImpressoraRemota"));
		}
		
		host = printerUri.substring(0, colonIndex).trim();
		sPort = printerUri.substring(colonIndex + 1, slashIndex).trim();
		printerName = printerUri.substring(slashIndex + 1, printerUri.length()).trim();
		
		// All three parts must be non-empty after trimming.
		if (StringUtils.isEmpty(host) || StringUtils.isEmpty(sPort) || StringUtils.isEmpty(printerName)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01146", new PrintException(PrintErrorCode.INVALID_RAW_PRINTER_MAPPING));
		}
		
		int port = 0;
		
		try {
			// The port must be an integer. Non-numeric text raises CORE_E01147.
			port = Integer.parseInt(sPort);
		} catch (NumberFormatException e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01147", new PrintException(PrintErrorCode.INVALID_RAW_PRINTER_MAPPING, e));
		}
		
		return new DefaultPrinterLocation(host, port, printerName);
	}
	
	/**
	 * Realiza o parsing de uma informação de localização de um serviço de impressão.
	 */
	public PrintServerLocation parsePrintServerLocation(String printServerUri) {
		String host = null;
		String sPort = null;
		
		int colonIndex = -1;
		int slashIndex = -1; 
		
		// For a server, the slash is optional and without it the port runs to the end. "srv:8080"
		// and "srv:8080/x" both give srv and 8080, and anything after the slash is ignored.
		colonIndex = printServerUri.indexOf(":");
		slashIndex = printServerUri.indexOf("/");
		
		if (colonIndex < 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01148", new PrintException(PrintErrorCode.INVALID_RAW_PRINTER_MAPPING, "Valor de caminho de impressora inválido. Forneça um caminho de impressora no formato servidor:porta/nomeDaImpressoraRemota"));
		}
		else if (slashIndex == -1) {
			slashIndex = printServerUri.length();
		}
		
		host = printServerUri.substring(0, colonIndex).trim();
		sPort = printServerUri.substring(colonIndex + 1, slashIndex).trim();
		
		if (StringUtils.isEmpty(host) || StringUtils.isEmpty(sPort)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01149", new PrintException(PrintErrorCode.INVALID_RAW_PRINTER_MAPPING));
		}
		
		int port = 0;
		
		try {
			port = Integer.parseInt(sPort);
		} catch (NumberFormatException e) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01150", new PrintException(PrintErrorCode.INVALID_RAW_PRINTER_MAPPING, e));
		}
		
		return new DefaultPrintServerLocation(host, port);
	}
	
	/**
	 * Faz o parsing do valor do mapeamento quando está fora do modo 
	 * estendido de associação de impressoras.
	 * 
	 * @param raw O valor do mapeamento formatado.        
	 * @param defaultHost O host padrão para uso do servidor da impressora.                
	 * @return O resultado do parsing.
	 */
	public PrinterLocationMapping parseDefaultMapping(String raw, String defaultHost, int defaultPort) {
		String printerName = null;
		PrinterLocation printerLocation = null;
		String localPrinterName = null;		
		PrinterLocationMapping printerLocationMapping = null;
		// Requires exactly one "@" with text on both sides. For example, "Caixa@HP01" maps Caixa
		// to HP01 at the default host and port. "a@b@c", "@HP01" and "a@" are rejected with
		// CORE_E01151.
		String[] keyPair = raw.split("@");
		
		if (keyPair.length == 2 && !StringUtils.isEmpty(keyPair[0]) && !StringUtils.isEmpty(keyPair[1])) {
			printerName = keyPair[1].trim();
			printerLocation = new DefaultPrinterLocation(defaultHost, defaultPort, printerName);			
		}
		else {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01151", new PrintException(PrintErrorCode.INVALID_RAW_PRINTER_MAPPING));
		}
		
		localPrinterName = keyPair[0].trim();
		printerLocationMapping = new PrinterLocationMapping(localPrinterName, printerLocation);
		
		return printerLocationMapping;
	}
	
	/**
	 * Faz o parsing do valor do mapeamento quando está no modo 
	 * estendido de associação de impressoras.
	 * 
	 * @param raw O valor do mapeamento formatado.                
	 * @return O resultado do parsing.
	 */
	public PrinterLocationMapping parseExtendedMapping(String raw) {
		PrinterLocation printerLocation = null;
		String localPrinterName = null;
		String printerPath = null;		
		PrinterLocationMapping printerLocationMapping = null;
		
		int sharpindex = -1;
		// Only the first "#" separates the local name. For example, "Caixa # srv:9100/HP01" gives
		// Caixa and srv:9100/HP01 after trimming.
		sharpindex = raw.indexOf("#");
		
		// A missing "#" and a blank local name are both reported as CORE_E01152.
		if (sharpindex == -1) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01152", new PrintException(PrintErrorCode.INVALID_RAW_PRINTER_MAPPING));
		}
		
		localPrinterName = raw.substring(0, sharpindex);
		printerPath = raw.substring(sharpindex + 1, raw.length());
		
		localPrinterName = localPrinterName.trim();
		printerPath = printerPath.trim();
		
		if (StringUtils.isEmpty(localPrinterName)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01152", new PrintException(PrintErrorCode.INVALID_RAW_PRINTER_MAPPING));
		}
		
		printerLocation = parsePrinterLocation(printerPath);
		printerLocationMapping = new PrinterLocationMapping(localPrinterName, printerLocation);
		
		return printerLocationMapping;
	}
}
