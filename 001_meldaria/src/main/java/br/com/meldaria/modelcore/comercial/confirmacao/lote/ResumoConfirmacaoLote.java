/*
 * Collects the outcome of a batch confirmation, one entry per document number, and renders it as a
 * JDOM summary element. Callers record each document as confirmed, not confirmed with a message,
 * or waiting on a liberation. Waiting documents are also counted as not confirmed. Messages are
 * kept per document and pending liberations are grouped by event code.
 * buildXmlResumoConfirmacaoLote reads all of this state at the end, so it reflects every add and
 * limpar call made before it.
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

public class ResumoConfirmacaoLote
{
    public static final String RESUMO_CONFIRMACAO_LOTE = "br.com.meldaria.modelcore.comercial.confirmacao.lote.RESUMO_CONFIRMACAO_LOTE";
    
    private Set<BigDecimal> docsConf;
    /**
     * Unlike the other collections this one is initialised at its declaration, but all four are
     * ready before any method can run.
     */
    private Set<BigDecimal> docsNaoConf = new HashSet<>();
    
    private Map<BigDecimal, Collection<Mensagem>> mensagens;
    /**
     * Keyed by LiberacaoSolicitada.getEvento(), so liberations for several documents share one
     * list when they wait on the same event.
     */
    private Map<Integer, Collection<LiberacaoSolicitada>> liberacoes;
    
    public ResumoConfirmacaoLote()
    {
        this.docsConf = new HashSet<>();
        this.liberacoes = new HashMap<Integer, Collection<LiberacaoSolicitada>>();
        this.mensagens = new HashMap<BigDecimal, Collection<Mensagem>>();
    }
    
    public void addDocConfirmado(BigDecimal nuNota)
    {
        docsConf.add(nuNota);
    }
    
    public void addDocNaoConfirmado(BigDecimal nuNota, Mensagem msg)
    {
        docsNaoConf.add(nuNota);
        addMensagem(nuNota, msg);
    }
    
    /**
     * Besides storing the liberation under its event, marks the document as not confirmed and
     * appends an AGUARDADANDO_LIBERACAO message naming the event.
     */
    public void addLiberacoes(BigDecimal nuNota,LiberacaoSolicitada lib)
    {
        if (!liberacoes.containsKey(lib.getEvento()))
            liberacoes.put(lib.getEvento(), new ArrayList<LiberacaoSolicitada>());
        
        liberacoes.get(lib.getEvento()).add(lib);
       
        docsNaoConf.add(nuNota);
        addMensagem(nuNota, new Mensagem(TipoMensagem.AGUARDADANDO_LIBERACAO, "Aguardando liberação do evento "+lib.getEvento()+" para confirmação."));
    }
    
    /**
     * Creates the message list lazily on a document's first message; later messages are appended
     * in call order, and duplicates are kept.
     */
    public void addMensagem(BigDecimal nuNota, Mensagem msg)
    {
        Collection<Mensagem> msgs = mensagens.get(nuNota);
        if (msgs == null)
        {
            msgs = new ArrayList<Mensagem>();
            mensagens.put(nuNota, msgs);
        }
        
        msgs.add(msg);
    }
    
    /**
     * Drops the document from both sets and its messages, but leaves any liberations already
     * stored under their events, so those still appear in the summary.
     */
    public void limpar(BigDecimal nuNota)
    {
        docsConf.remove(nuNota);
        docsNaoConf.remove(nuNota);
        mensagens.remove(nuNota);
    }
    
    public Element buildXmlResumoConfirmacaoLote() throws Exception
    {
        // totalDocs below is the plain sum of these two set sizes, so a number present in both
        // sets is counted twice.
        int totalDocConfi = docsConf.size();
        int totalDocNaoConfi = docsNaoConf.size();
        
        Element resumoElement = new Element("resumoConfirmacao");
        XMLUtils.addAttributeElement(resumoElement, "docsConfirmados", totalDocConfi);
        XMLUtils.addAttributeElement(resumoElement, "docsNaoConfirmados", totalDocNaoConfi);
        XMLUtils.addAttributeElement(resumoElement, "totalDocs", totalDocConfi + totalDocNaoConfi);
        
        if(totalDocConfi > 0){
        	Element docsConfirmados = new Element("confirmados");
        	// Notes appear in HashSet iteration order, not in the order the documents were added.
        	for(BigDecimal nuNota : docsConf){
        		docsConfirmados.addContent(buildXmlResumoNota(nuNota,true));
        	}
        	resumoElement.addContent(docsConfirmados);
        }
        
        if(totalDocNaoConfi > 0){
        	Element docsNaoConfirmados = new Element("naoConfirmados");
        	for(BigDecimal nuNota : docsNaoConf){
        		docsNaoConfirmados.addContent(buildXmlResumoNota(nuNota,false));
        	}
        	resumoElement.addContent(docsNaoConfirmados);
        }
        
        if(!liberacoes.isEmpty()){
        	Element eventosElement = new Element("eventosLiberacao");
        	for(Integer evento : liberacoes.keySet()){
        		Element eventoElement = new Element("evento");
            	// Passes a new list holding the event's liberations to the helper instead of the
            	// stored collection.
            	Collection<LiberacaoSolicitada> libs = new ArrayList<LiberacaoSolicitada>();
        		for (LiberacaoSolicitada liberacaosSolic : liberacoes.get(evento))
        	      {
            		libs.add(liberacaosSolic);
        	      }
        		
        		Element liberacao = LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(libs);
        		eventoElement.addContent(liberacao);
            	XMLUtils.addAttributeElement(eventoElement, "codEvento", evento);
            	// The event description is read from the first liberacao element inside the
            	// helper's liberacoes child, so it comes from the event's first pending
            	// liberation.
            	String descricaoEvento = XMLUtils.getAttributeAsString(eventoElement.getChild("liberacoes").getChild("liberacao"), "descricaoEvento");
            	XMLUtils.addAttributeElement(eventoElement, "descrEvento", descricaoEvento);
            	// qtdNotas counts the stored liberations for the event, so one document with two
            	// liberations for the same event counts as two.
            	XMLUtils.addAttributeElement(eventoElement, "qtdNotas", liberacoes.get(evento).size());
            	eventosElement.addContent(eventoElement);
        	}
        	resumoElement.addContent(eventosElement);
        }
        return resumoElement;
    }
    
    /**
     * Builds one CDATA text block per document. For example, nuNota 15, not confirmed, with
     * message "Sem estoque" gives "Documento nº 15 não foi confirmado.", then a newline and "- Sem
     * estoque", then a dashed separator line and a blank line.
     */
    private Element buildXmlResumoNota(BigDecimal nuNota, boolean docsConfirmados) throws Exception
    {
    	StringBuffer msgBuffer = new StringBuffer();
    	msgBuffer.append("Documento nº ").append(nuNota);
    	if(docsConfirmados){
    		msgBuffer.append(" foi confirmado com sucesso.");
    	}else{
    		msgBuffer.append(" não foi confirmado.");
    	}
    	
    	Collection<Mensagem> msgCollection = mensagens.get(nuNota);
    	if (msgCollection != null)
        {
            for (Mensagem mensagem : msgCollection)
            {
            	// Messages whose text StringUtils.getEmptyAsNull turns into null add no line.
            	if(StringUtils.getEmptyAsNull(mensagem.texto) != null){
            		msgBuffer.append("\n- ").append(mensagem.texto);
            	}
            }
        }
    	
    	msgBuffer.append("\n--------------------------------------------------------------------------------------------------------\n\n");
    	Element docElem = XMLUtils.buildCDATAElement("nota", msgBuffer.toString());
    	XMLUtils.addAttributeElement(docElem, "nuNota", nuNota);
    	
    	return docElem;
    }
    
    public static enum TipoMensagem
    {
        INFO, ERRO, AVISO, AGUARDADANDO_LIBERACAO;
    }
    
    public static class Mensagem{
        private TipoMensagem tipo;
        private String texto;
        
        public Mensagem (TipoMensagem tipo, String texto)
        {
            this.tipo = tipo;
            this.texto = texto;
        }

        public TipoMensagem getTipo()
        {
            return tipo;
        }
        
        public String getTexto()
        {
            return texto;
        }
    }
}
