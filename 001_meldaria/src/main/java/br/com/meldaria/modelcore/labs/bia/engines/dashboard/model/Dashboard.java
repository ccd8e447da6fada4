/*
 * Holds one dashboard's identity and descriptive fields plus its gadget list, and scores the
 * dashboard as the plain average of the gadget scores. fromJson starts the gadget list empty, so
 * gadgets must be added afterwards for getScore to have anything to average.
 */
package br.com.meldaria.modelcore.labs.bia.engines.dashboard.model;

import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * Objeto que representa um Dashboard com suas informacoes e cards (Gadgets)
 */
public class Dashboard {

	private int									nudsb;								// ID do Dashboard
	private String							title;								// Titulo do Dashboard
	private String							description;					// Descricao
	private String							group;								// Grupo ao qual pertence
	private String							resourceid;						// Id do recurso do Dashboard
	/**
	 * Stays null until setGadgetList or fromJson assigns it; getScore treats null like an empty
	 * list.
	 */
	private ArrayList<Gadget>				gadgetList;					// Lista dos cards
	
	public int getNudsb() {
		return this.nudsb;
	}

	public void setNudsb(int nudsb) {
		this.nudsb = nudsb;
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

	public String getGroup() {
		return this.group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getResourceid() {
		return this.resourceid;
	}

	public void setResourceid(String resourceid) {
		this.resourceid = resourceid;
	}
	
	public ArrayList<Gadget> getGadgetList() {
		return gadgetList;
	}

	public void setGadgetList(ArrayList<Gadget> gadgetList) {
		this.gadgetList = gadgetList;
	}
	
	/**
	 * Unweighted mean of gadget scores: gadgets scoring 2 and 4 give (2+4)/2 = 3; a null or empty
	 * list returns 0 before the division, so there is no divide by zero.
	 */
	public double getScore() {
		if(this.getGadgetList() == null || this.getGadgetList().isEmpty()) {
			return 0;
		}
		
		double score = 0;
		for(Gadget gadget : this.getGadgetList()) {
			score +=  gadget.getScore();
		}
	
		score	=	score/this.getGadgetList().size();
		
		return score;
		
	}
	
	public static Dashboard fromJson(JsonObject json) {
		Dashboard dashboard = new Dashboard();
		// Each of the five keys must be present, since get returns null for an absent key and the
		// chained call then fails.
		dashboard.setNudsb(json.get("nudsb").getAsInt());
		dashboard.setTitle(json.get("title").getAsString());
		dashboard.setDescription(json.get("description").getAsString());
		dashboard.setGroup(json.get("group").getAsString());
		dashboard.setResourceid(json.get("resourceid").getAsString());
		dashboard.setGadgetList(new ArrayList<Gadget>());
		return dashboard;
	}

}
