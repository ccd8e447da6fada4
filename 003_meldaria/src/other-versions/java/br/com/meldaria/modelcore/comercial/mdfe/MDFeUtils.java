/*
 * Holds the MDF-e constants (status codes, event codes, emission types, XML namespace) and turns a
 * RelatorioServicoMdfe into the XML body of a service response. montaResultado appends to the
 * context's body element, in this order, warnings grouped per manifest, service results and
 * requested prints. Each part is skipped when its collection is empty. The class has only static
 * members and cannot be instantiated.
 */
package br.com.meldaria.modelcore.comercial.mdfe;

import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
import br.com.meldaria.modelcore.comercial.mdfe.MDFeHelper.RelatorioServicoMdfe;
import br.com.meldaria.modelcore.comercial.mdfe.MDFeHelper.ResultadoServico;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;

import org.jdom.Element;
import org.jdom.Namespace;

public class MDFeUtils {	
	
    /**
     * Pairs a zip entry with the bytes to be written for it.
     */
    public static class ZipEntryInfo {
        public ZipEntry zipEntry;
        public byte[] content;

        public ZipEntryInfo(ZipEntry zipEntry, byte[] content) {
            this.zipEntry = zipEntry;
            this.content = content;
        }
    }	
	
	/**
	 * toString returns the code ("998") rather than the constant name, so the value can be
	 * concatenated straight into requests.
	 */
	static public enum OpcaoEnvio { AN("998"); private String codigo;
		
		private OpcaoEnvio(String codigo){this.codigo=codigo;}
		public String toString() {
			return codigo;
		}
	}
	
	public static Namespace NAMESPACE_MDFE = Namespace.getNamespace("http://www.portalfiscal.inf.br/mdfe");
	
	public static final String PREFERENCIAS_IMPRESSAO_ID = "br.com.meldaria.Viagensdetransporte.configuracao.tela";
	public static final String RESOURCE_LOCK_ID = "br.com.meldaria.modelcore.facades.AgendadorEnvioMDFeJobBean";
	
	public static final BigDecimal MAXIMO_DIAS_CONTINGENCIA = new BigDecimal(7);	
	
	public abstract static class StatusServicoMDFe {
	    static final int REJEICAO = -1;
	    public static final int USO_AUTORIZADO = 100;
	    static final int LOTE_RECEBIDO = 103;
	    static final int SERVICO_EM_OPERACAO = 107;
	    public static final int EVENTO_REGISTRADO_E_VINCULADO = 135;
	    /**
	     * A status counts as a rejection in the ranges 203–299 and 402–686 or for 999. For
	     * example, 204 gives true, while 100 and 300 give false.
	     */
	    public static boolean rejeicao(int cStat) {
	        return (cStat >= 203 && cStat <= 299)
	            || (cStat >= 402 && cStat <= 686)
	            || cStat == 999;
	    }
	    
	    
	}
	
	public interface TipoEmissaoMDFe {
	    int AMBIENTE_NACIONAL = 1;
	    int CONTINGENCIA = 2;
	}
	
	public interface EventosMdfe {
		public static final String CANCELAMENTO = "110111";  
		public static final String ENCERRAMENTO = "110112";
		public static final String INCLUSAO_CONDUTOR = "110114";
	}
	
	/**
	 * Manifest statuses are stored as single-character strings "0" to "9".
	 */
	public interface StatusMDFe {
		public static final String NAO_TRANSMITIDO = "0";
	    public static final String ENVIADO = "1";
	    public static final String AGUARDANDO_AUTORIZACAO = "2";
	    public static final String AUTORIZADO = "3";
	    public static final String AGUARDANDO_CORRECAO = "4";
	    public static final String CANCELADO = "5";
	    public static final String ENCERRADO = "6";
	    public static final String DENEGADO = "7";
	    public static final String ERRO_VALIDACAO = "8";
	    public static final String ENVIADO_CONTINGENCIA = "9";
	}
	
	/**
	 * The call order fixes the element order in the body: "avisos", then "servicos", then the
	 * prints.
	 */
	public static void montaResultado(ServiceContext serviceCtx, RelatorioServicoMdfe relatorioServicoMdfe) throws Exception {
	    Element response = serviceCtx.getBodyElement();
	    
	    adicionarOcorrencias(relatorioServicoMdfe,  response);
	    adicionarRetornoServico(relatorioServicoMdfe, response);
	    addImpressoes(relatorioServicoMdfe,  response);
	    
	}
	
	private static void adicionarRetornoServico(RelatorioServicoMdfe relatorioServicosMdfe, Element response) {
		Collection<ResultadoServico> retornoServicos = relatorioServicosMdfe.getResultadoServico();
		
		if(retornoServicos.isEmpty()){
			return;
		}	
		
		Element servicosElem = new Element("servicos");
		Element servicoElem;
		
		for(ResultadoServico resultadoServico : retornoServicos){
			servicoElem = new Element("servico");
						
			// A result described as "Resultado" shows only its value as the title; any other
			// result gets its description as title and its value as "valor".
			if(resultadoServico.getDescricao().equals("Resultado")){
				servicoElem.setAttribute("titulo", resultadoServico.getValor());
			}else{
				servicoElem.setAttribute("titulo", resultadoServico.getDescricao());
				servicoElem.setAttribute("valor",resultadoServico.getValor());
			}
			
			servicosElem.addContent(servicoElem);
		}				
		
		response.addContent(servicosElem);
	}
	
    private static void adicionarOcorrencias(RelatorioServicoMdfe relatorioServicoMdfe, Element response) {
    	
    	Map<String, List<String>> avisos = relatorioServicoMdfe.getOcorrencias();
    	
    	if(avisos.isEmpty()){ return; }
    	
    	Element avisosElem = new Element("avisos");
    	List<String> avisosLst;
    	StringBuilder sb;
    	
        // Each key must have the form "nuViag:seqMDFe", because both parts are read after
        // splitting at ":". A key without ":" fails on the second index.
        for (String key : avisos.keySet()) {
        	
        	avisosLst = avisos.get(key);
        	
        	// The messages for one manifest are joined with newlines, e.g. ["a","b"] gives "a\nb".
        	sb = new StringBuilder();
        	for(String aviso : avisosLst){
        		if(sb.length() > 0)
        			sb.append("\n");
        		sb.append(aviso);
        	}
        	
        	String mensagem = sb.toString();        	
        	
            String[] keyValue = key.split(":");
            Element msgElem = new Element("aviso");
            
            XMLUtils.setAttibuteValue(msgElem, "nuViag", keyValue[0]);
            XMLUtils.setAttibuteValue(msgElem, "seqMDFe", keyValue[1]);
            
            XMLUtils.setText(msgElem, mensagem);
            avisosElem.addContent(msgElem);
        }
        response.addContent(avisosElem);
    }
	
	private static void addImpressoes(RelatorioServicoMdfe relatorioServicoMdfe, Element response) {
		
		Collection<ImpressaoSolicitada> impressoesSolicitadas = relatorioServicoMdfe.getImpressoesSolicitadas();
		
		if(impressoesSolicitadas.isEmpty()){
			return;
		}
		
		Element impressoes = ImpressaoSolicitada.buildImpressoesElementFromCollection(impressoesSolicitadas);
		
		// When the body already has an element with this name, its children are merged into that
		// element instead of adding a second one.
		if (response.getChild(impressoes.getName()) != null) {
			Element impressoesResponse = response.getChild(impressoes
					.getName());
			
			@SuppressWarnings("unchecked")			
			Iterator<Element> ite = impressoes.getChildren().iterator();
			while (ite.hasNext()) {
				// Cloned copies are appended because a JDOM element that still has a parent cannot
				// be added elsewhere.
				Element elem = (Element) ite.next().clone();
				impressoesResponse.addContent(elem.detach());
			}
		} else {
			response.addContent(impressoes);
		}
		
		
	}
	
	private MDFeUtils() {}
}
