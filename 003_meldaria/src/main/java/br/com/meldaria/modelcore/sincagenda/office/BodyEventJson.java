/*
 * Holds an event body as the JSON fields ContentType and Content, and turns HTML bodies into plain
 * text. asTextPlain parses the HTML with HtmlCleaner and tries two XPath expressions in order,
 * keeping the first node found. It then trims the node's text and collapses its line breaks. Text
 * bodies are returned unchanged.
 */
package br.com.meldaria.modelcore.sincagenda.office;

import br.com.meldaria.modelcore.sincagenda.SincronizadorAgendaUtil;

import com.google.gson.annotations.SerializedName;

import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class BodyEventJson extends JsonEntity {

    public enum ContentType {
        Text, HTML
    }

    @SerializedName("ContentType")
    private ContentType contentType;

    @SerializedName("Content")
    private String content;

    /**
     * With one argument, the content is marked as plain text.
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

            TagNode root = cleaner.clean(this.content);
            Object[] nodes = null;
            // The expressions are tried in order and the first one that matches any node wins, so
            // the wrapper div takes priority over the PlainText div.
            String[] xpathExpressions = { "//body/div/[@id='divtagdefaultwrapper']", "//body//div[@class='PlainText']" };

            for (String path : xpathExpressions) {
                nodes = root.evaluateXPath(path);

                if (nodes.length > 0) {
                    break;
                }
            }

            // If neither expression matches, the raw content is logged and null is returned
            // instead of the HTML.
            if (nodes.length < 1) {
                SincronizadorAgendaUtil.showLog("Não foi possível recuperar a descrição longa.\n Valor: \n" + content);

                return null;
            }

            String text = ((TagNode)nodes[0]).getText().toString();

            // Remove quebras de linha repetidas
            text = text.replaceAll("\\r", "");
            // Carriage returns are removed first. Then a leading newline and a trailing newline
            // with whitespace are dropped, and runs of newlines become one. For example,
            // "\nA\n\n\nB\n " becomes "A\nB".
            text = text.replaceAll("^\\n", "");
            text = text.replaceAll("\\n\\s*$", "");
            text = text.replaceAll("\\n+", "\n");

            return text.trim();
        } else {
            return content;
        }
    }
}
