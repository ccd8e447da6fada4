package br.com.meldaria.modelcore.comercial.serasa.dto;

/**
 * Base of the blocks of a Serasa query result (GRID, CUSTOM, MULTI): the type tag, the titles and
 * the CSS class names the screen applies.
 */
public class Layout {
	public String type;
	public String title;
	public String subTitle;
	public String classNames;
}
