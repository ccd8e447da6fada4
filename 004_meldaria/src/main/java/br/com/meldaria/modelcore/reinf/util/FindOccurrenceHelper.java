package br.com.meldaria.modelcore.reinf.util;

import com.meldaria.util.XMLUtils;

import java.util.List;

import org.jdom.Element;

public class FindOccurrenceHelper {
	
	/**
	 * Retorna o Atributo ou o conteúdo do campo pesquisado
	 * @param campo
	 * @param doc
	 */
	public String getFindValueElement(String campo, Element doc) throws Exception {
		
		// The path takes one of three forms. "@name" reads an attribute of the node before it,
		// "[n]" picks the nth child, and anything else reads element text. The result is null when
		// the node is absent.
		String valueElement = null;
		
		// This removes every "/eSocial" in the path, not only the leading one.
		String locationElem = campo.replace("/eSocial", "");//retira o primeiro elemento 

		int atributElem = locationElem.indexOf("@");//localiza caracter identificador de Atributo
		
		int positionListElem = locationElem.indexOf("[");//localiza se há uma lista
		
		if(atributElem > -1) {
			
			if(XMLUtils.SimpleXPath.selectSingleNode(doc, getWayElement('@', locationElem, atributElem)) != null) {
			
				valueElement = XMLUtils.SimpleXPath.selectSingleNode(doc, getWayElement('@', locationElem, atributElem)).
					getAttributeValue(getElementAtribut(locationElem, atributElem));			
					
			}				
		}else if (positionListElem > -1) {
			
			// Only one character is read as the index, so only 0 to 9 are supported. For example,
			// "/a/b[2]/c" gives "2".
			String index = locationElem.substring(positionListElem+1,positionListElem+2);
			
			// For "/a/b[2]/c" this lists the children of "/a", whatever their names.
			List<Element> listOccurrenceElem = XMLUtils.SimpleXPath.selectSingleNode(doc, 
					getWayElement('/', locationElem, positionListElem)).getChildren();
			
			if(listOccurrenceElem != null){				
				
				// The index is zero-based, and an index past the last child throws.
				Element element = listOccurrenceElem.get(Integer.parseInt(index));
				
				if(XMLUtils.SimpleXPath.selectSingleNode(element, getElementList(locationElem, positionListElem)) != null) {
				
					valueElement = XMLUtils.SimpleXPath.selectSingleNode(element
							, getElementList(locationElem, positionListElem)).getText();
					
				}				

			}			
			
		}else {
			
			if(XMLUtils.SimpleXPath.selectSingleNode(doc, locationElem) != null) {
			
				valueElement =  XMLUtils.SimpleXPath.selectSingleNode(doc, locationElem).getText();	
			
			}
		}
		
		return valueElement;
	}
	
	/**
	 * Retorna o caminho do elemento 
	 * @param caracter
	 * @param locationElem
	 * @param posIndex
	 */
	private String getWayElement(char caracter, String locationElem, int posIndex) {
		
		String element = null;
		
		for (int i = posIndex; i >= 0; i--) {
			
			if(locationElem.charAt(i) == caracter) {				
				if(caracter=='@') {
					// This also drops the '/' before '@', so "/a/b/@id" gives "/a/b".
					element = locationElem.substring(0, i-1);
				}else {
					element = locationElem.substring(0, i);
				}
				
				break;
			}
		}
		
		// Returns null when the character does not occur at or before posIndex.
		return element;
	}
	
	/**
	 * Retorna o elemento apartir do indexador
	 * @param locationElem
	 * @param posIndex
	 */
	private String getElementAtribut(String locationElem, int posIndex) {
		// This removes the prefix up to and including '@', so "/a/b/@id" gives "id".
		return locationElem.replace(locationElem.substring(0,posIndex+1), "");
	}
	
	/**
	 * Retorna o elemento dentro da lista apartir do indexador
	 * @param locationElem
	 * @param posIndex
	 */
	private String getElementList(String locationElem, int posIndex) {
		// The +3 covers '[', the single digit and ']', so "/a/b[2]/c" gives "/c".
		return locationElem.replace(locationElem.substring(0,posIndex+3), "");
	}

}
