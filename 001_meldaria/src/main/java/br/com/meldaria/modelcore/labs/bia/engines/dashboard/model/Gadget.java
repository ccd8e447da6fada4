/*
 * Holds one gadget's identity and descriptive fields plus its Information list, and scores the
 * gadget as the average of their scores, which Dashboard averages in turn. getRefreshDetails
 * reads, from a configuration XML string, the parameter ids and types tied to one component id.
 */
package br.com.meldaria.modelcore.labs.bia.engines.dashboard.model;

import br.com.meldaria.bialucene.model.Information;
import br.com.meldaria.modelcore.labs.bia.util.BiaXmlUtil;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Objeto que representa um gadget com suas informacoes e informacoes geradas
 */
public class Gadget {
	
	 /**
	  * These fields carry no access modifier, so other classes in this package can read and write
	  * them directly, bypassing the setters.
	  */
	 int                         nugdg; 		                // ID do Gadget
	 String                   	 title;	                        // Titulo do Gadget
	 String                      description;                   // Descricao
	 String                      category;                      // Categoria
	 ArrayList<Information>      informationList;               // Lista das informacoes que possuem para o card
	
	public int getNugdg() {
		return this.nugdg;
	}

	public void setNugdg(int nugdg) {
		this.nugdg = nugdg;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategory() {
		return this.category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
	
	public ArrayList<Information> getInformationList() {
		return this.informationList;
	}

	public void setInformationList(ArrayList<Information> informationList) {
		this.informationList = informationList;
	}
	
	/**
	 * Same averaging as Dashboard.getScore: information scores 1.0 and 0.5 give 0.75; a null or
	 * empty list returns 0 before dividing.
	 */
	public double getScore() {
		if(this.getInformationList() == null || this.getInformationList().isEmpty()) {
			return 0;
		}
		
		double score = 0;
		for(Information information : this.getInformationList()) {
			score +=  information.getScore();
		}
	
		score	=	score/this.getInformationList().size();
		
		return score;
		
	}
	
	public static Gadget fromJson(JsonObject json) {
		Gadget gadget = new Gadget();
		// The keys nugdg, title, description and category must all be present, since get returns
		// null for an absent key; the information list always starts empty.
		gadget.setNugdg(json.get("nugdg").getAsInt());
		gadget.setTitle(json.get("title").getAsString());
		gadget.setDescription(json.get("description").getAsString());
		gadget.setCategory(json.get("category").getAsString());
		gadget.setInformationList(new ArrayList<Information>());
		return gadget;
	}
	
    /**
     * Metodo que obtem as configs para atualizacao
     */
    public static Map<String, String> getRefreshDetails(String config, String idCmp) {

        Map<String, String> refreshDetails = new HashMap<String, String>();

        // Every refresh-details child whose ui-list equals idCmp adds its param entries to the
        // same map, so when several match, a repeated id keeps the type read last; no match yields
        // an empty map.
        NodeList details = (new BiaXmlUtil(config)).getChilds("refresh-details");
        for (int i = 0; i < details.getLength(); i++) {
            Element detail = (Element) details.item(i);

            if (idCmp.equals(detail.getAttribute("ui-list"))) {
                NodeList parameters = (new BiaXmlUtil(detail)).getChilds("param");
                for (int j = 0; j < parameters.getLength(); j++) {
                    Element parameter = (Element) parameters.item(j);
                    refreshDetails.put(parameter.getAttribute("id").toUpperCase(), parameter.getAttribute("type"));
                }
            }
        }

        return refreshDetails;
    }

}
