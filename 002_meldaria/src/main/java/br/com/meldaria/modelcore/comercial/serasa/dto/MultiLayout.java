/*
 * Layout subclass whose type is "MULTI" and which holds child layouts in blocks.
 */
package br.com.meldaria.modelcore.comercial.serasa.dto;

import java.util.ArrayList;

public class MultiLayout extends Layout {

	public MultiLayout() {
		this.type = "MULTI";
		// Starts with an empty list so blocks can be added right after construction.
		this.blocks = new ArrayList<>();
	}
	
	public ArrayList<Layout> blocks;

	
	public ArrayList<Layout> getBlocks() {
		return blocks;
	}
	
	public void setBlocks(ArrayList<Layout> blocks) {
		this.blocks = blocks;
	}
	
	
}
