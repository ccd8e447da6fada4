/*
 * Holds an event body as content plus a Text or HTML flag, which Gson serializes as ContentType
 * and Content, and turns it into plain text on request. For HTML, asTextPlain parses the markup
 * with HtmlCleaner, takes the first node matched by one of two XPath expressions tried in order,
 * and normalizes its line breaks. Any other content type passes through unchanged.
 */
package br.com.meldaria.modelcore.sincagenda.office;

import br.com.meldaria.modelcore.sincagenda.SincronizadorAgendaUtil;

import com.google.gson.annotations.SerializedName;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class BodyEventJson extends JsonEntity {

	public enum ContentType {
		Text,
		HTML
	}

	@SerializedName("ContentType")
	private ContentType contentType;

	@SerializedName("Content")
	private String content;

	/**
	 * A body built from a bare string defaults to Text, so asTextPlain returns it as given.
	 */
	public BodyEventJson(String descrLonga) {
		this(descrLonga, ContentType.Text);
	}

	public BodyEventJson(String descrLonga, ContentType contentType) {
		this.content = descrLonga;
		this.contentType = contentType;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String asTextPlain() throws Exception {
		if (contentType == ContentType.HTML) {
			HtmlCleaner cleaner = new HtmlCleaner();
			TagNode node = cleaner.clean(content);

			// The paths are tried in order, and the first one with any match wins.
			String possiblePaths[] = new String[] {
					"//body/div/[@id='divtagdefaultwrapper']",
					"//body//div[@class='PlainText']"
			};

			Object texto[] = null;
			for (String path : possiblePaths) {
				texto = node.evaluateXPath(path);
				if (texto.length > 0) {
					break;
				}
			}

			String result;
			// When neither path matches, the raw content is logged and null is returned instead of
			// the markup.
			if (texto.length < 1) {
				SincronizadorAgendaUtil.showLog("Não foi possível recuperar a descrição longa.\n Valor: \n" + content);
				result = null;
			} else {
				// Only the first matched node is used, e.g. "\r\nA\n\n\nB\n " loses the \r, the
				// leading newline and the trailing newline with its space, then collapses to
				// "A\nB".
				result = ((TagNode) texto[0]).getText().toString();
				result = result.replaceAll("\\r", "");
				result = result.replaceAll("^\\n", "");
				result = result.replaceAll("\\n\\s*$", "");
				result = result.replaceAll("\\n+", "\n");
				result = result.trim();
			}
			return result;
		} else {
			// A null contentType also ends up here and returns the content unchanged.
			return content;
		}
	}
}
