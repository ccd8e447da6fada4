/*
 * Builds a Printer with its PrintServer attached from one row of a query that carries both printer
 * and print-server columns. Flags stored as "S" become booleans, and the cursor is read in place
 * and never advanced. Any failure is registered through SKError and rethrown as a
 * ConversionException.
 */
package br.com.meldaria.modelcore.comercial.util.print.converter;

import br.com.meldaria.modelcore.comercial.util.print.model.PrintServer;
import br.com.meldaria.modelcore.comercial.util.print.model.Printer;
import br.com.meldaria.sps.conversion.Converter;
import br.com.meldaria.sps.conversion.exception.ConversionException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.ResultSet;

public class ResultSetToPrinterConverter implements Converter<ResultSet, Printer> {

  @Override
  public Printer convert(ResultSet source) {
    try {
      Printer printer = new Printer();
      
      printer.setNuPrinter(source.getBigDecimal("NUPRINTER")); //$NON-NLS-1$
      printer.setNome(source.getString("NOME")); //$NON-NLS-1$
      String impressoraAtiva = source.getString("IMPRESSORA_ATIVA"); //$NON-NLS-1$
      // Only the exact string S counts as active; N, a lowercase s or NULL all give false.
      printer.setAtivo("S".equals(impressoraAtiva)); //$NON-NLS-1$
      printer.setStatus(source.getString("STATUS")); //$NON-NLS-1$
      printer.setDhStatus(source.getDate("DHSTATUS")); //$NON-NLS-1$
      printer.setPrinterUri(source.getString("PRINTERURI")); //$NON-NLS-1$
      printer.setAliasLocal(source.getString("ALIASLOCAL")); //$NON-NLS-1$
      
      // A new PrintServer for each row, so printers converted from different rows never share a
      // server object, even when NUSVP matches.
      PrintServer printServer = new PrintServer();
      printServer.setNusvp(source.getBigDecimal("NUSVP")); //$NON-NLS-1$
      printServer.setUrl(source.getString("URL"));//$NON-NLS-1$
      printServer.setDescricao(source.getString("DESCRICAO")); //$NON-NLS-1$
      String servidorAtivo = source.getString("SERVIDOR_ATIVO"); //$NON-NLS-1$
      printServer.setAtivo("S".equals(servidorAtivo)); //$NON-NLS-1$
      printServer.setCodUsuInc(source.getBigDecimal("CODUSUINC")); //$NON-NLS-1$
      printServer.setDhAlter(source.getDate("DHALTER")); //$NON-NLS-1$
      // getInt returns 0 for a NULL PORTA, so a server without a port gets port 0.
      printServer.setPorta(source.getInt("PORTA")); //$NON-NLS-1$
      
      printer.setPrintServer(printServer);
      
      return printer;
    } catch(Exception e) {
      throw (ConversionException) SKError.registry(TSLevel.ERROR,
              "CORE_E00958", new ConversionException("Não foi possível converter o ResultSet em um PrintJob devido ao seguinte erro: " + e.getMessage(), e));
    }
  }
}
