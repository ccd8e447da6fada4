/*
 * Holds an event the server asks the client to run: an id plus a name-to-value attribute map.
 * buildXMLClientEvents turns a collection of them into one clientEvents element with a clientEvent
 * child per event.
 */
package br.com.meldaria.modelcore.comercial;

import com.meldaria.util.XMLUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

/**
 * Classe para permitir que o servidor peça para executar determinados eventos do lado CLIENTE
 */
public class ClientEvent implements Serializable{
	
	
	private String idEvent;
	
	/**
	 * getAttributes and getEventAttributes both return this field itself, so changes made by
	 * callers show up in later XML output.
	 */
	private Map<String, Object> attributes;
	
	public ClientEvent(String idEvent){
		this.idEvent = idEvent;
		attributes = new HashMap<String, Object>();
	}
	
	public void putAttribute(String name, Object value){
		this.attributes.put(name, value);
	}
	
	public Object getAttribute(String name) {
		return this.attributes.get(name);
	}
	
	public Map<String, Object> getAttributes() {
		return attributes;
	}
	
	public static Element buildXMLClientEvents(Collection<ClientEvent> clientEvents){
		Element clientEventsElem = new Element("clientEvents");
		
		for(ClientEvent cEvent : clientEvents){
			Element cEventElement = new Element("clientEvent");
			XMLUtils.setAttibuteValue(cEventElement, "id", cEvent.getEventID());
			Map atts = cEvent.getEventAttributes();
			Iterator ite = atts.entrySet().iterator();
			while( ite.hasNext() ){
				Map.Entry entry = (Map.Entry) ite.next();
				// Keys are upper-cased into element names, so msg becomes MSG, and keys differing
				// only in case produce same-named elements. HashMap leaves the order of these
				// children unspecified.
				Element itemElement = new Element(((String)entry.getKey()).toUpperCase());
				// A null value becomes an empty element rather than failing on toString.
				itemElement.addContent(entry.getValue() == null ? "" : entry.getValue().toString());
				cEventElement.addContent(itemElement);
			}
			clientEventsElem.addContent(cEventElement);
		}
		
		return clientEventsElem;
	}

	public String getEventID() {
		return idEvent;
	}

	public Map<String, Object> getEventAttributes() {
		return attributes;
	}
	
	public void setIdEvent(String id) {
		this.idEvent = id;
	}

	
}
