/*
 * Builds a new PrintServer from a DynamicVO row. It reads the columns NUSVP, URL, DESCRICAO,
 * ATIVO, CODUSUINC, DHALTER and PORTA, each with the typed getter that matches its field, and sets
 * one field per column.
 */
package br.com.meldaria.modelcore.comercial.util.print.helpers;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintServer;

public class PrintServerBuilder {
	
	public PrintServer build(DynamicVO printServerVO) {
		PrintServer printService = new PrintServer();
		
		printService.setNusvp(printServerVO.asBigDecimal("NUSVP"));
		printService.setUrl(printServerVO.asString("URL"));
		printService.setDescricao(printServerVO.asString("DESCRICAO"));
		printService.setAtivo(printServerVO.asBoolean("ATIVO"));
		printService.setCodUsuInc(printServerVO.asBigDecimal("CODUSUINC"));
		printService.setDhAlter(printServerVO.asTimestamp("DHALTER"));
		// PORTA is read as an int, unlike the BigDecimal keys above.
		printService.setPorta(printServerVO.asInt("PORTA"));
		
		return printService;
	}

}
