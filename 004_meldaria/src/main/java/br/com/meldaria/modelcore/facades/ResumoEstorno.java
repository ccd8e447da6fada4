/*
 * Collects the reversal outcome for each financial record number and renders it as XML.
 * addEstornado and addNaoEstornado append entries, and only the second sets a message.
 * buildElement turns the entries into a retornoEstorno element with one titulo child per entry,
 * each carrying nuFin and status attributes and a CDATA msg.
 */
package br.com.meldaria.modelcore.facades;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Element;

public class ResumoEstorno {

	/**
	 * An ArrayList keeps insertion order and duplicates, so adding the same nuFin twice yields two
	 * titulo elements.
	 */
	private Collection<FinanceiroEstorno> financeiros = new ArrayList<FinanceiroEstorno>();
	
	public void addEstornado(BigDecimal nuFin) {
		FinanceiroEstorno fin = new FinanceiroEstorno();
		fin.setNuFin(nuFin);
		fin.setStatus(FinanceiroEstorno.StatusEstorno.ESTORNADO);
		financeiros.add(fin);
	}
	
	public void addNaoEstornado(BigDecimal nuFin, String msg) {
		FinanceiroEstorno fin = new FinanceiroEstorno();
		fin.setNuFin(nuFin);
		fin.setStatus(FinanceiroEstorno.StatusEstorno.NAO_ESTORNADO);
		fin.setMsg(msg);
		financeiros.add(fin);
	}
	
	public Element buildElement() {
		Element titulos = new Element("retornoEstorno");
		for (Iterator<FinanceiroEstorno> iterator = financeiros.iterator(); iterator.hasNext();) {
			FinanceiroEstorno estorno = iterator.next();
			Element titulo = new Element("titulo");
			XMLUtils.addAttributeElement(titulo, "nuFin", estorno.getNuFin());
			XMLUtils.addAttributeElement(titulo, "status", estorno.getStatus().getValue());
			XMLUtils.addCDATAContentElement(titulo, "msg", estorno.getMsg());
			titulos.addContent(titulo);
		}
		return titulos;
	}

}
