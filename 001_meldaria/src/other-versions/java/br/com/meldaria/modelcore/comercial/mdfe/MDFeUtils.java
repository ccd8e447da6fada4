/*
 * Holds shared constants for MDF-e handling: status and event codes, emission types, modals,
 * vessel types and the XML namespace. montaResultado turns a service report into XML under the
 * service context's body element. It appends the avisos, servicos and impressoes elements in that
 * order, and adds each one only when its collection in the report is not empty. ZipEntryInfo pairs
 * a zip entry with its bytes, and the private constructor keeps the class from being instantiated.
 */
package br.com.meldaria.modelcore.comercial.mdfe;

import br.com.meldaria.modelcore.comercial.ImpressaoSolicitada;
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

public class MDFeUtils
{
    public static Namespace NAMESPACE_MDFE = Namespace.getNamespace("http://www.portalfiscal.inf.br/mdfe");
    public static final String PREFERENCIAS_IMPRESSAO_ID = "br.com.meldaria.Viagensdetransporte.configuracao.tela";
    public static final String RESOURCE_LOCK_ID = "br.com.meldaria.modelcore.facades.AgendadorEnvioMDFeJobBean";
    public static final BigDecimal MAXIMO_DIAS_CONTINGENCIA = new BigDecimal(7);
    
    private MDFeUtils(){};
    
    /**
     * Message status codes from the service; the constants without public are visible only inside
     * this package.
     */
    public static abstract class StatusServicoMDFe {
    	
    	/* Código do Status da mensagem enviada */
        static final int SERVICO_EM_OPERACAO       		= 107;
        static final int LOTE_RECEBIDO        	   		= 103;
        static final int REJEICAO      		   			= -1;  

        public static final int USO_AUTORIZADO        	= 100;
        public static final int EVENTO_REGISTRADO_E_VINCULADO = 135;
        
        public static final int ARQUIVO_EM_PROCESSAMENTO  = 105;
        public static final int ARQUIVO_NAO_LOCALIZADO    = 106;

        /**
         * Returns true for cStat in 203–299, in 402–686, or exactly 999, and false otherwise. So
         * rejeicao(204) and rejeicao(999) are true, while rejeicao(300), rejeicao(401) and every
         * named code above (100, 103, 105, 106, 107, 135) are false. The REJEICAO constant (-1) is
         * not matched here either.
         */
        public static boolean rejeicao(int cStat) {
            boolean rejeicao = false;

            if ((cStat >= 203) && (cStat <= 299)) {
                rejeicao = true;
            } else if ((cStat >= 402) && (cStat <= 686)) {
                rejeicao = true;
            } else if (cStat == 999) {
                rejeicao = true;
            }

            return rejeicao;
        }

    }
    
    /**
     * The call order fixes the order of the new children in the body: avisos first, then servicos,
     * then impressoes, which may instead be merged into an existing element.
     */
    public static void montaResultado(ServiceContext serviceCtx, MDFeHelper.RelatorioServicoMdfe relatorioServicoMdfe) throws Exception {
        Element response = serviceCtx.getBodyElement();

        adicionarOcorrencias(relatorioServicoMdfe, response);
        adicionarRetornoServico(relatorioServicoMdfe, response);
        addImpressoes(relatorioServicoMdfe, response);
    }
    
    private static void adicionarRetornoServico(final MDFeHelper.RelatorioServicoMdfe relatorioServicosMdfe, final Element response) {
        Collection<MDFeHelper.ResultadoServico> retornoServicos = relatorioServicosMdfe.getResultadoServico();
        Element servicoElem;

        if (!retornoServicos.isEmpty()) {
            Element servicosElem = new Element("servicos");

            for (MDFeHelper.ResultadoServico resultadoServico : retornoServicos) {
                servicoElem = new Element("servico");

                // An entry whose description is exactly "Resultado" becomes a servico with only a
                // titulo holding its value; any other entry gets titulo from the description and
                // valor from the value. A null description throws here.
                if (resultadoServico.getDescricao().equals("Resultado")) {
                    servicoElem.setAttribute("titulo", resultadoServico.getValor());
                } else {
                    servicoElem.setAttribute("titulo", resultadoServico.getDescricao());
                    servicoElem.setAttribute("valor", resultadoServico.getValor());
                }

                servicosElem.addContent(servicoElem);
            }

            response.addContent(servicosElem);
        }
    }

    private static void adicionarOcorrencias(MDFeHelper.RelatorioServicoMdfe relatorioServicoMdfe, final Element response) {
        Map<String, List<String>> avisos = relatorioServicoMdfe.getOcorrencias();

        if (!avisos.isEmpty()) {
            Element avisoElem;

            Element avisosElem = new Element("avisos");

            // Builds one aviso per map key. Each key must look like nuViag:seqMDFe, because index
            // 1 of the split is read and a key without a colon throws
            // ArrayIndexOutOfBoundsException.
            for (String key : avisos.keySet()) {
                List<String> avisosLst = avisos.get(key);
                StringBuilder sb = new StringBuilder();

                // Joins the messages for one key with newlines and no trailing one, so ["a","b"]
                // gives "a\nb" and an empty list gives empty text.
                for (String aviso : avisosLst) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }

                    sb.append(aviso);
                }

                String mensagem = sb.toString();
                String[] keyValue = key.split(":");
    			
                avisoElem = new Element("aviso");

                XMLUtils.setAttibuteValue(avisoElem, "nuViag", keyValue[0]);
                XMLUtils.setAttibuteValue(avisoElem, "seqMDFe", keyValue[1]);
                XMLUtils.setText(avisoElem, mensagem);

                avisosElem.addContent(avisoElem);
            }

            response.addContent(avisosElem);
        }
    }
    
    private static void addImpressoes(MDFeHelper.RelatorioServicoMdfe relatorioServicoMdfe, final Element response) {
        Collection<ImpressaoSolicitada> impressoesSolicitadas = relatorioServicoMdfe.getImpressoesSolicitadas();

        if (!impressoesSolicitadas.isEmpty()) {
			Element impressoes = ImpressaoSolicitada.buildImpressoesElementFromCollection(impressoesSolicitadas);

            // When the body already has a child with the same name, the new entries are merged
            // into it rather than adding a second element of that name.
            if (response.getChild(impressoes.getName()) == null) {
                response.addContent(impressoes);
            } else {
                Element impressoesResponse = response.getChild(impressoes.getName());
				Iterator<Element> ite = impressoes.getChildren().iterator();
				
				while(ite.hasNext()) {
					// Each child is cloned so the copy has no parent and can be added to the
					// existing element; the originals stay under the unused new wrapper.
					Element elem = (Element) ite.next().clone();
					impressoesResponse.addContent(elem.detach());
				}
            }
        }
    }

    /**
     * Stores the entry and the byte array exactly as passed; both fields are public and can be
     * reassigned.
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
     * Status values are single-digit strings from "0" to "9".
     */
    public interface StatusMDFe {    	
        String NAO_TRANSMITIDO = "0";  
        String ENVIADO = "1";  
        String AGUARDANDO_AUTORIZACAO = "2";  
        String AUTORIZADO = "3";  
        String AGUARDANDO_CORRECAO = "4";  
        String CANCELADO = "5";  
        String ENCERRADO = "6";
        String DENEGADO = "7";
        String ERRO_VALIDACAO = "8";
        String ENVIADO_CONTINGENCIA = "9";
    }
    
    public interface TipoEmissaoMDFe {
        int AMBIENTE_NACIONAL = 1;  
        int CONTINGENCIA = 2;  
    }
    
    public interface TiposModalMDFe {
    	String RODOVIARIO = "1";  
    	String AQUAVIARIO = "3";  
    }

    public interface TiposEmbarcacaoMDFe {
        int EMPURRADOR = 11;  
        int BALSA = 39;  
    }
    
    public interface EventosMdfe {	    	
    	String CANCELAMENTO = "110111";
        String ENCERRAMENTO = "110112";
        String INCLUSAO_CONDUTOR = "110114";
    }
    
    /**
     * toString returns the code, so AN prints as "998" rather than its constant name.
     */
    public enum OpcaoEnvio {
    	    	
    	AN("998");
    	
        private String codigo;

        OpcaoEnvio(String codigo) {
            this.codigo = codigo;
        }

        @Override
        public String toString() {
            return codigo;
        }
    }

}
