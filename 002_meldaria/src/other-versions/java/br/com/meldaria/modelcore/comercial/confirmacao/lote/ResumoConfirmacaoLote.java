/*
 * Gathers the outcome of confirming a batch of notes and renders it as an XML summary. The batch
 * process records confirmed notes, unconfirmed notes with their messages, approval requests
 * grouped by event code, and notes whose NF-e was rejected, all in instance collections.
 * buildXmlResumoConfirmacaoLote then reads that state into a "resumoConfirmacao" element. Each
 * note becomes a CDATA text block, and the pending approvals are grouped per event.
 */
package br.com.meldaria.modelcore.comercial.confirmacao.lote;

import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class ResumoConfirmacaoLote {
    /**
     * Sets ensure a note recorded twice is counted only once in the totals.
     */
    private Set<BigDecimal> docsConf;
    private Set<BigDecimal> docsNaoConf;
    private Map<BigDecimal, Collection<Mensagem>> mensagens;
    /**
     * Keyed by event code; each list holds every request raised for that event, across all notes.
     */
    private Map<Integer, Collection<LiberacaoSolicitada>> liberacoes;
    private Set<BigDecimal> notasMsgsRejeicoesNFe;

    public final static String RESUMO_CONFIRMACAO_LOTE = "br.com.meldaria.modelcore.comercial.confirmacao.lote.RESUMO_CONFIRMACAO_LOTE";

    public ResumoConfirmacaoLote() {
        this.docsNaoConf = new HashSet<BigDecimal>();
        this.docsConf = new HashSet<BigDecimal>();
        this.liberacoes = new HashMap<Integer, Collection<LiberacaoSolicitada>>();
        this.mensagens = new HashMap<BigDecimal, Collection<Mensagem>>();
        this.notasMsgsRejeicoesNFe = new HashSet<BigDecimal>();
    }

    public void addNotasMsgsRejeicoesNFe(BigDecimal nuNota) {
        this.notasMsgsRejeicoesNFe.add(nuNota);
    }

    public void addDocConfirmado(BigDecimal nuNota) {
        this.docsConf.add(nuNota);
    }

    public void addDocNaoConfirmado(BigDecimal nuNota, Mensagem msg) {
        this.docsNaoConf.add(nuNota);
        addMensagem(nuNota, msg);
    }

    /**
     * Besides grouping the request under its event, this marks the note as not confirmed and adds
     * a standard waiting message. A note pending on two events therefore gets two such messages.
     */
    public void addLiberacoes(BigDecimal nuNota, LiberacaoSolicitada lib) {
        if (!liberacoes.containsKey(lib.getEvento()))
            liberacoes.put(lib.getEvento(), new ArrayList<LiberacaoSolicitada>());

        liberacoes.get(lib.getEvento()).add(lib);
        this.docsNaoConf.add(nuNota);
        // e tambem adiciona uma mensagem dizendo que aguarda liberacao.
        addMensagem(nuNota, new Mensagem(TipoMensagem.AGUARDADANDO_LIBERACAO, "Aguardando liberação do evento " + lib.getEvento() + " para confirmação."));
    }

    /**
     * The list for a note is created on first use, and messages keep their insertion order.
     */
    public void addMensagem(BigDecimal nuNota, Mensagem msg) {
        Collection<Mensagem> msgs = this.mensagens.get(nuNota);
        if (msgs == null) {
            msgs = new ArrayList<Mensagem>();
            this.mensagens.put(nuNota, msgs);
        }
        msgs.add(msg);
    }

    /**
     * Removes the note's confirmation status and messages only; its approval requests and its NF-e
     * rejection mark stay recorded.
     */
    public void limpar(BigDecimal nuNota) {
        this.docsConf.remove(nuNota);
        this.docsNaoConf.remove(nuNota);
        this.mensagens.remove(nuNota);
    }

    public Element buildXmlResumoConfirmacaoLote() throws Exception {
        // totalDocs is the sum of the two set sizes; for example, 4 confirmed and 2 not confirmed
        // gives 6.
        int totalDocConfi = this.docsConf.size();
        int totalDocNaoConfi = this.docsNaoConf.size();

        Element resumoElement = new Element("resumoConfirmacao");
        XMLUtils.addAttributeElement(resumoElement, "docsConfirmados", totalDocConfi);
        XMLUtils.addAttributeElement(resumoElement, "docsNaoConfirmados", totalDocNaoConfi);
        XMLUtils.addAttributeElement(resumoElement, "totalDocs", totalDocConfi + totalDocNaoConfi);

        // Empty groups are left out of the XML rather than emitted as empty elements.
        if (totalDocConfi > 0) {
            Element docsConfirmados = new Element("confirmados");
            for (BigDecimal nuNota : docsConf) {
                docsConfirmados.addContent(buildXmlResumoNota(nuNota, true));
            }
            resumoElement.addContent(docsConfirmados);
        }

        if (totalDocNaoConfi > 0) {
            Element docsNaoConfirmados = new Element("naoConfirmados");
            for (BigDecimal nuNota : docsNaoConf) {
                docsNaoConfirmados.addContent(buildXmlResumoNota(nuNota, false));
            }
            resumoElement.addContent(docsNaoConfirmados);
        }

        if (!liberacoes.isEmpty()) {
            Element eventosElement = new Element("eventosLiberacao");
            for (Integer evento : liberacoes.keySet()) {
                Element eventoElement = new Element("evento");
                // The event's requests are copied into a new list before being handed to the
                // helper.
                Collection<LiberacaoSolicitada> libs = new ArrayList<LiberacaoSolicitada>();
                for (LiberacaoSolicitada liberacaosSolic : liberacoes.get(evento)) {
                    libs.add(liberacaosSolic);
                }
                Element liberacao = LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(libs);
                eventoElement.addContent(liberacao);
                XMLUtils.addAttributeElement(eventoElement, "codEvento", evento);
                // Reads the event description from the first "liberacao" under "liberacoes" in the
                // helper's output, so that structure must be present.
                String descricaoEvento = XMLUtils.getAttributeAsString(eventoElement.getChild("liberacoes").getChild("liberacao"), "descricaoEvento");
                XMLUtils.addAttributeElement(eventoElement, "descrEvento", descricaoEvento);
                // qtdNotas is the number of requests for the event, which can exceed the number of
                // distinct notes.
                XMLUtils.addAttributeElement(eventoElement, "qtdNotas", liberacoes.get(evento).size());
                eventosElement.addContent(eventoElement);
            }
            resumoElement.addContent(eventosElement);
        }

        return resumoElement;
    }

    /**
     * Builds text such as "Documento nº 123 não foi confirmado." and appends each message on its
     * own "- " line, skipping empty texts. It adds the NF-e rejection notice when the note is
     * marked and ends with a separator line. The text is wrapped in a CDATA "nota" element
     * carrying the nuNota attribute.
     */
    private Element buildXmlResumoNota(BigDecimal nuNota, boolean docsConfirmados) throws Exception {
        StringBuffer msgBuffer = new StringBuffer();

        msgBuffer.append("Documento nº ").append(nuNota);
        if (docsConfirmados) {
            msgBuffer.append(" foi confirmado com sucesso.");
        } else {
            msgBuffer.append(" não foi confirmado.");
        }
        Collection<Mensagem> msgCollection = this.mensagens.get(nuNota);
        if (msgCollection != null) {
            for (Mensagem mensagem : msgCollection) {
                if (StringUtils.getEmptyAsNull(mensagem.texto) != null) {
                    msgBuffer.append("\n- ").append(mensagem.texto);
                }
            }
        }

        if (this.notasMsgsRejeicoesNFe.contains(nuNota)) {
            msgBuffer.append("\n");
            msgBuffer.append("Existem rejeições que impedem a autorização das suas notas fiscais pela SEFAZ. Por favor, verifique a ocorrência em \'Ver acompanhamentos\'.");
        }
        msgBuffer.append("\n--------------------------------------------------------------------------------------------------------\n\n");

        Element docElem = XMLUtils.buildCDATAElement("nota", msgBuffer.toString());
        XMLUtils.addAttributeElement(docElem, "nuNota", nuNota);

        return docElem;
    }

    /**
     * Only texto is used when building the summary; tipo is kept for callers through getTipo.
     */
    public static class Mensagem {
        private TipoMensagem tipo;
        private String texto;

        public Mensagem(TipoMensagem tipo, String texto) {
            this.tipo = tipo;
            this.texto = texto;
        }

        public TipoMensagem getTipo() {
            return tipo;
        }

        public String getTexto() {
            return texto;
        }

    }

    public static enum TipoMensagem {
        INFO, ERRO, AVISO, AGUARDADANDO_LIBERACAO;

    }

}
