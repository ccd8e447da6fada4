/*
 * Builds a Printer together with its PrintServer from a single ResultSet row that carries the
 * columns of both. Active flags arrive as text, and only the exact value "S" counts as active. A
 * new PrintServer is created on each call and attached to the printer before returning. Failures
 * are wrapped in ConversionException with the cause kept.
 */
package br.com.meldaria.modelcore.comercial.util.print.converter;

import br.com.meldaria.modelcore.comercial.util.print.model.PrintServer;
import br.com.meldaria.modelcore.comercial.util.print.model.Printer;
import br.com.meldaria.sps.conversion.Converter;
import br.com.meldaria.sps.conversion.exception.ConversionException;

import java.sql.ResultSet;

public class ResultSetToPrinterConverter implements Converter<ResultSet, Printer> {

	@Override
	public Printer convert(ResultSet source) {

		try {
			Printer printer = new Printer();

			printer.setNuPrinter(source.getBigDecimal("NUPRINTER"));
			printer.setNome(source.getString("NOME"));

			String impressoraAtiva = source.getString("IMPRESSORA_ATIVA");
			// "S".equals is null-safe, so a SQL NULL, "N" or a lowercase "s" all give an inactive
			// printer.
			printer.setAtivo("S".equals(impressoraAtiva));

			printer.setStatus(source.getString("STATUS"));
			// getDate yields a java.sql.Date, whereas the job converter reads its timestamps with
			// getTimestamp.
			printer.setDhStatus(source.getDate("DHSTATUS"));
			printer.setPrinterUri(source.getString("PRINTERURI"));
			printer.setAliasLocal(source.getString("ALIASLOCAL"));
			
			PrintServer printServer = new PrintServer();
			printServer.setNusvp(source.getBigDecimal("NUSVP"));
			printServer.setUrl(source.getString("URL"));
			printServer.setDescricao(source.getString("DESCRICAO"));
			
			String servidorAtivo = source.getString("SERVIDOR_ATIVO");
			printServer.setAtivo("S".equals(servidorAtivo));
			
			printServer.setCodUsuInc(source.getBigDecimal("CODUSUINC"));
			printServer.setDhAlter(source.getDate("DHALTER"));
			// getInt returns 0 when PORTA is SQL NULL, so an unset port cannot be told apart from
			// port 0 here.
			printServer.setPorta(source.getInt("PORTA"));
		
			printer.setPrintServer(printServer);
			
			return printer;
		} catch (Exception e) {
			throw new ConversionException(
					new StringBuilder("Não foi possível converter o ResultSet em um PrintJob devido ao seguinte erro: ")
							.append(e.getMessage()).toString(),
					e);
		}
	}
}
