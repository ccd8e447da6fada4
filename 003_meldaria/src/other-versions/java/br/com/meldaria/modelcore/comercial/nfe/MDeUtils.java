/*
 * Shared helpers for the MDe flow: they parse timestamps from XML elements, write log and message
 * entities through an EntityFacade, build processing summaries and manage lists of access keys.
 * Nested classes hold constant groups for operation codes, statuses, schemas, versions and job
 * kinds. gravarLogRegistros writes inside the caller's session, while gravarLogMensagens and
 * removerMensagensMDe each open their own JapeSession and run one transaction. Message rows
 * written through verificaMensagensProcessamento are later purged by removerMensagensMDe once they
 * are older than the retention cutoff.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class MDeUtils
{
    /**
     * The pattern has no zone part; SimpleDateFormat.parse(String) stops after the seconds and
     * ignores any trailing text such as an offset, so the value is read in the JVM default zone.
     */
    public static final SimpleDateFormat yyyymmddThhmmss = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    public static final String CHAVE_CONFIGURACAO = "CONFIGURACAOMDE";
    public static final int MAX_DE_EVENTO_PARA_CIENCIA = 20;

    public static Timestamp getDataHoraTimestamp(Element source, String elementName) {
        return getTimestamp(source, elementName, yyyymmddThhmmss);
    }

    /**
     * Returns null when the child element is absent or its text does not parse, because any parse
     * exception is swallowed; callers must handle null.
     */
    public static Timestamp getTimestamp(Element source, String elementName, SimpleDateFormat sdf)
    {
        String content = XMLUtils.getContentChildAsString(source, elementName);
        Timestamp dataHora = null;
        if (content != null) {
            try {
                dataHora = new Timestamp(sdf.parse(content).getTime());
            } catch (Exception ex) {
            }
        }
        return dataHora;
    }

    public static class SituacaoNFe {

        public static final String CANCELADA = "3";
        public static final String USO_AUTORIZADO = "1";

    }

    public static class SchemaRetornoMDe {

        public static final String RES_NFE = "resNFe";
        public static final String PROC_NFE = "procNFe";
        public static final String RES_EVENTO = "resEvento";
        public static final String PROC_EVENTO_NFE = "procEventoNFe";

    }

    /**
     * Runs in the caller's current session and transaction; it copies the access key and both
     * situations from the import record and adds the given status.
     */
    public static void gravarLogRegistros(EntityFacade dwfFacade, DynamicVO importacaoVO, String status) throws Exception {
        DynamicVO logMdeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("LogRegistrosMDe");
        logMdeVO.setProperty("CHAVEACESSO", importacaoVO.asString("CHAVEACESSO"));
        logMdeVO.setProperty("SITUACAOMDE", importacaoVO.asString("SITUACAOMDE"));
        logMdeVO.setProperty("SITUACAONFE", importacaoVO.asString("SITUACAONFE"));
        logMdeVO.setProperty("STATUS", status);

        dwfFacade.createEntity("LogRegistrosMDe", (EntityVO) logMdeVO);
    }

    /**
     * Writes one MensagensMDe row in a separate session and transaction. Any failure is only
     * printed, so the caller carries on, and the session is closed in finally even if opening it
     * failed.
     */
    public static void gravarLogMensagens(final EntityFacade dwfFacade, final BigDecimal codEmp, final BigDecimal statusResposta, final Timestamp dhResposta, final String motivoResp,
            final String chaveNFe) throws Exception {

        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    DynamicVO logMdeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MensagensMDe");
                    logMdeVO.setProperty("CODEMP", codEmp);
                    logMdeVO.setProperty("STATUSRESP", statusResposta);
                    logMdeVO.setProperty("MOTIVORESP", motivoResp);
                    // A null response time falls back to the current time, so every row has a
                    // DHRESP for the age-based purge to compare.
                    logMdeVO.setProperty("DHRESP", dhResposta != null ? dhResposta : TimeUtils.getNow());
                    logMdeVO.setProperty("CHAVEACESSO", chaveNFe);
                    dwfFacade.createEntity("MensagensMDe", (EntityVO) logMdeVO);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
        }
    }

    public static class TipoOperacaoMDe {

        public static final String CONFIRMACAO_OPERACAO = "210200";
        public static final String CIENCIA_OPERACAO = "210210";
        public static final String DESCONHECIMENTO_OPERACAO = "210220";
        public static final String OPERACAO_NAO_REALIZADA = "210240";
        public static final String EVENTO_CANCELAMENTO = "110111";

        /**
         * Only the four manifest operations have descriptions and codes. EVENTO_CANCELAMENTO is in
         * neither map, so getDescricao and getCodigo return null for it.
         */
        private static Map<String, String> DESRICAO_OPERACAO = new HashMap<>();

        private static Map<String, String> CODIGO_POR_OPERACAO = new HashMap<>();

        public static final String NAO_TEM_JUSTIFICATIVA = null;

        static {
            DESRICAO_OPERACAO.put(CONFIRMACAO_OPERACAO, "Confirmacao da Operacao");
            DESRICAO_OPERACAO.put(CIENCIA_OPERACAO, "Ciencia da Operacao");
            DESRICAO_OPERACAO.put(DESCONHECIMENTO_OPERACAO, "Desconhecimento da Operacao");
            DESRICAO_OPERACAO.put(OPERACAO_NAO_REALIZADA, "Operacao nao Realizada");

            CODIGO_POR_OPERACAO.put(CONFIRMACAO_OPERACAO, "1");
            CODIGO_POR_OPERACAO.put(DESCONHECIMENTO_OPERACAO, "2");
            CODIGO_POR_OPERACAO.put(OPERACAO_NAO_REALIZADA, "3");
            CODIGO_POR_OPERACAO.put(CIENCIA_OPERACAO, "4");
            
            // This map is also keyed by the status MANIFESTADO, so getCodigo("M") returns "5",
            // next to the event codes, which map to "1" through "4".
            CODIGO_POR_OPERACAO.put(StatusManifestacao.MANIFESTADO, "5");
        }

        public static String getDescricao(String operacao) {
            return DESRICAO_OPERACAO.get(operacao);
        }

        public static String getCodigo(String operacao) {
            return CODIGO_POR_OPERACAO.get(operacao);
        }

    }

    public static class StatusManifestacao {

        public static final String MANIFESTADO = "M";
        public static final String DOWNLOAD = "D";
        public static final String CONSULTA = "C";
        public static final String AGURDANDO_EVENTO = "A";
        
    }

    /**
     * Builds a summary text and logs it with no access key through gravarLogMensagens, so logging
     * failures do not reach the caller. tipoServico 3 takes priority over the counts, and both
     * counts at zero means nothing new was found.
     */
    public static void verificaMensagensProcessamento(EntityFacade dwfFacade, int qtdNotasLocalizadas, int qtdNotasAtualizadas, Empresa empresa, BigDecimal codStatusResposta, Timestamp dhResposta, int tipoServico) throws Exception  {
		String motivo = null;
    	if(tipoServico == 3)
    		motivo = "Download de documento(s) realizado!";
    	else if(qtdNotasLocalizadas  == 0 && qtdNotasAtualizadas == 0)
    		motivo = "Todos os documentos localizados já foram processados anteriormente.";
    	else {
    		String msgParcial = "";
    		if(qtdNotasLocalizadas > 0)
				msgParcial += qtdNotasLocalizadas + " documento(s) incluído(s).";

    		if(qtdNotasAtualizadas > 0){
    			// Turns the trailing period into a joiner. With 2 included and 3 updated the
    			// result is "2 documento(s) incluído(s) e 3 documento(s) com statu(s)
    			// atualizado(s).", and with 0 included only the update sentence remains.
    			msgParcial = msgParcial.replace(".", " e ");
    			msgParcial += qtdNotasAtualizadas + " documento(s) com statu(s) atualizado(s).";
    		}

    		motivo = msgParcial;
    	}
        gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, motivo, null);
    }	

    /**
     * Adiciona o valor informado na lista passada, caso não exista.
     * 
     * @param chaveNFe
     * @param chavesNFe
     * @return chavesNFe
     */
    public static List<String> buildOrAddChavesNfe(String chaveNFe, List<String> chavesNFe)
    {
        // Creates the list when it is null, so callers must keep the returned reference.
        // Duplicates are skipped, which keeps each key at most once.
        if(chavesNFe == null)
            chavesNFe = new ArrayList<>();
        
        if(!chavesNFe.contains(chaveNFe))
            chavesNFe.add(chaveNFe);

        return chavesNFe;
    }
    
    /**
     * Remove a chave passada caso ela exista na lista informada.
     * 
     * @param chavesNFeParaDownload
     * @param chaveNFeToRemove
     */
    public static void removeChaveNFeSeExisteNaLista(List<String> chavesNFeParaDownload, String chaveNFeToRemove) {
        // A null list is accepted and left alone. remove(Object) deletes the first match, which is
        // the only one when the list was built by buildOrAddChavesNfe.
        if (chavesNFeParaDownload != null && chavesNFeParaDownload.contains(chaveNFeToRemove))
            chavesNFeParaDownload.remove(chaveNFeToRemove);
    }

    public static final String AMBIENTE_NACIONAL = "998";

    public static final int PROCESSO_MDE_1_00 = 0;

    public static class VersaoMDe {
        public static final int VERSAO_101 = 101;
        public static final int VERSAO_200 = 200;
    }

    public static class TipoJobMDe {
        public static final int DOWNLOAD = 1;
        public static final int CONSULTA = 2;
        public static final int NAO_EH_JOB = 0;
    }
    
    /**
     * Retention count used as the offset for the purge cutoff in removerMensagensMDe.
     */
    private static final int QTD_DIAL_MANTER_MENSAGENS_MDE = 90;
    
    /**
     * Deletes the company's message rows at or before the cutoff, in its own session and
     * transaction. Unlike gravarLogMensagens, failures propagate to the caller after the session
     * is closed.
     */
    public static void removerMensagensMDe(EntityFacade dwfFacade, final BigDecimal codEmp) throws Exception {
        JapeSession.SessionHandle hnd = null;
        // The cutoff is the current time moved back by QTD_DIAL_MANTER_MENSAGENS_MDE through
        // TimeUtils.add; it is computed once, before the transaction starts.
        final Timestamp dtRefRemov = new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), -QTD_DIAL_MANTER_MENSAGENS_MDE, 5));
        try {
            hnd = JapeSession.open();
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    dwfFacade.removeByCriteria(new FinderWrapper("MensagensMDe", "this.CODEMP = ? AND this.DHRESP <= ?", new Object[] { codEmp, dtRefRemov }));
                }
            });
        } finally {
            JapeSession.close(hnd);
        }
    }
    
    public static class TelaOrigemMDe{
    	public static final int CONFIGURACAO_MDE = 0;
    	public static final int PORTAL_IMPORTACAO_XML = 1;
    	public static final int CENTRAL_NOTAS = 2;
    }
}
