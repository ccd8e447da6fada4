/*
 * Contract for an EDI record: load it from named queries or an XML element for an occurrence type,
 * export it as XML with or without occurrences, persist it, and give its title.
 */
package br.com.meldaria.modelcore.exportadorregistros.edi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;

import java.util.Map;

import org.jdom.Element;

public interface RegistroEDI {
	public void persistVO(EntityFacade dwfFacade) throws Exception;
	public void loadFromQuery(Map<String,NativeSql> queries, int tipoOcorrencia) throws Exception;
	public void loadFromElement(Element elemento, int tipoOcorrencia) throws Exception ;
	public Element buildXML(boolean exportarOcorrencia) throws Exception  ;
	public String getTitulo();
}
