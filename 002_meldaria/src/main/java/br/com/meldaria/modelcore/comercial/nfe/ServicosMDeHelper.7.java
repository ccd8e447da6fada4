package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFe;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFeNFe;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.jdom.Element;

/**
 * Sends MDe manifestation events for one company's NF-e keys and records each result in
 * ImportacaoXMLNotas and the event log. Instance state carries over between calls, so one instance
 * should not be shared across concurrent requests.
 */
public class ServicosMDeHelper {

    private EntityFacade dwfFacade = null;
    private Empresa empresa = null;
    private DynamicVO empresaVO = null;

    // Diferente de 0: as chaves são acumuladas e baixadas depois em processaChavesParaDownload()
    private int tipoServico = 0;

    private String chaveNFe;

    /**
     * Keys for the next batch. The list is cleared only after the response has been processed. If
     * sending or processing throws, the keys stay and go out again with the next call.
     */
    private List<String> chavesNFeParaManifestar = new ArrayList<String>();

    private List<String> chavesNFeParaDownload = new ArrayList<String>();

    //Tela de origem do evento
    private int telaOrigemMDe;

    /**
     * Holds a value only after the paramsElem variant runs with multiRegistros and a non-empty
     * message.
     */
    private Element retornoMultiManifestacoes = null;

    private boolean prefValidarConfOperacaoNFe;

    private boolean paramItNSeqEvento;

    /**
     * Reads the request from paramsElem. acao and codEmp are required. chaveNFe wins over
     * chaveAcesso when it is not empty. Action "5" takes the CT-e disagreement path, and every
     * other action manifests NF-e. Returns the message to show, or null.
     */
    public String registrarManifestacao(Element paramsElem, boolean multiRegistros) throws Exception {

        String mensagem = null;
        String chaveNfe = XMLUtils.getAttributeAsString(paramsElem, "chaveNFe");
        String chaveAcesso = XMLUtils.getAttributeAsString(paramsElem, "chaveAcesso");
        String chave = StringUtils.isEmpty(chaveNfe) ? chaveAcesso : chaveNfe;
        String acao = XMLUtils.getRequiredAttributeAsString(paramsElem, "acao");
        BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(paramsElem, "codEmp");
        String justifOperNaoRealizada = XMLUtils.getAttributeAsString(paramsElem, "justificativa");
        BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimalOrZero(paramsElem, "nuNota");

        // The integration path skips the cancellation check, the confirmation check, the
        // multi-record entry and processaChavesParaDownload.
        if (SASUtil.temOpcional("30428") && validarEstrutura()) {
            mensagem = registrarManifestacaoIntegracaoNDD(codEmp, chave, acao, justifOperNaoRealizada);
        } else {
            //Antes do evento 210200, registra também o evento 210210 quando permitido.
            if ("210200".equals(acao) && podeDarCiencia(chave)) {
                // The cancellation check runs only on this path. When nuNota is absent it defaults
                // to zero. The exception aborts the whole request, including the 210200 event.
                if (validaExisteRegistroCancelado(nuNota)) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07927", new Exception("Este documento fiscal foi cancelado," +
                            " não é possível realizar a confirmação desta operação"));
                }
                try {
                    // This call uses the same pending-key list. It sends and clears the key before
                    // the requested event adds it again.
                    registrarManifestacao(codEmp, chave, "210210", justifOperNaoRealizada);
                } catch (Exception e) {
                    //Uma falha no evento 210210 não impede o registro do evento solicitado
                }
            }
            String retornoSefaz = "Sim";
            if ("5".equals(acao)) {
                verificarEmpresa(codEmp);
                // verificarEmpresa must run first so that empresaVO is loaded. A null CGC becomes
                // empty (length 0) and is rejected the same way as a CPF.
                if (StringUtils.getNullAsEmpty(empresaVO.asString("CGC")).length() < 12) {
                    //Pessoa Jurídica é de 14 e Pessoa Física é de 11
                    mensagem = "Evento Manifestação Serviço Desacordo para CT-e não é previsto para Tomador do Serviço Pessoa Física (CPF).";
                    retornoSefaz = "Não";
                } else {
                    InfoEventoPrestServDesacordo info = new InfoEventoPrestServDesacordo();
                    info.setCodEmp(codEmp);
                    info.setChaveCTe(chave);
                    info.setObservacao(justifOperNaoRealizada);
                    info.setCodUsu(AuthenticationInfo.getCurrent().getUserID());
                    info.setSequencia(BigDecimal.ONE);
                    info.setTelaOrigem("PORTALIMPORTACAOXML");

                    ServicosCTeHelper servicosCTeHelper = new ServicosCTeHelper();
                    Element retorno = servicosCTeHelper.eventoPrestacaoServicoDesarco(info);

                    // The CT-e response replaces mensagem only when concluido is "N" and a message
                    // is present. Otherwise mensagem stays null and no multi-record entry is
                    // built.
                    if (retorno != null) {
                        String resultado = XMLUtils.SimpleXPath.getNodeText(retorno, ".//concluido");
                        if (resultado != null && "N".equals(resultado)) {
                            String msg = XMLUtils.SimpleXPath.getNodeText(retorno, ".//mensagem");
                            if (!StringUtils.isEmpty(msg))
                                mensagem = msg;
                        }
                    }
                }
            } else {
                // When podeManifestar refuses, nothing is sent and the entry is marked "Não".
                if (podeManifestar(prefValidarConfOperacaoNFe, nuNota, acao))
                    mensagem = registrarManifestacao(codEmp, chave, acao, justifOperNaoRealizada);
                else {
                    mensagem = "Registro só pode ser manifestado como 'Operação confirmada' se a nota estiver " +
                            "confirmada no sistema, sendo possível visualiza-lá na Central de notas.";
                    retornoSefaz = "Não";
                }
            }
            // This is reset on every call, so a caller never reads an entry left over from a
            // previous call.
            retornoMultiManifestacoes = null;
            // The entry exists only when there is a message. A send that returns an empty message
            // produces no entry.
            if (multiRegistros && !StringUtils.isEmpty(mensagem)) {
                Element entity = new Element("entity");
                XMLUtils.addContentElement(entity, "CODEMP", codEmp);
                XMLUtils.addContentElement(entity, "CHAVEACESSO", chave);
                XMLUtils.addContentElement(entity, "ACAO", acao);
                XMLUtils.addContentElement(entity, "MSG", mensagem);
                XMLUtils.addContentElement(entity, "RETORNOSEFAZ", retornoSefaz);
                retornoMultiManifestacoes = entity;
            }
            // This downloads the keys queued by 210210 responses. It runs even when the requested
            // action was refused.
            processaChavesParaDownload();
        }
        return mensagem;
    }

    /**
     * True when EventosDfeCancelamento has any row for nuNota.
     */
    private boolean validaExisteRegistroCancelado(BigDecimal nuNota) throws Exception {

        Collection<?> nuNotaCancelados = dwfFacade.findByDynamicFinder(
                new FinderWrapper("EventosDfeCancelamento", "this.NUNOTA = ?", new Object[]{nuNota}));

        return !nuNotaCancelados.isEmpty() && nuNotaCancelados.size() > 0;
    }

    /**
     * Any error while opening the session or validating yields false. The exception is not
     * propagated.
     */
    private boolean validarEstrutura() {
        JdbcWrapper jdbc = null;
        boolean estruturaValida = false;

        try {
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            estruturaValida = EntradaEMonitorHelper.validaEstrutura(jdbc, new StringBuilder());
        } catch (Exception e) {
            return estruturaValida;
        } finally {
            jdbc.closeSession();
        }

        return estruturaValida;
    }

    //Lê um atributo booleano das preferências de DF-e do usuário logado
    private Boolean getPreferenciasDFe(String atributo) throws Exception {
        boolean pref = false;
        BigDecimal userID = AuthenticationInfo.getCurrent().getUserID();
        String config = NativeSql.getString("CONFIG", "TSICFG",
                " CHAVE = 'br.com.meldaria.cac.ImportacaoXMLNota.preferenciasDFe.config' AND CODUSU = ?",
                new Object[]{userID});

        // False when the user has no CONFIG row, when the config is empty, or when it lacks a
        // preferenciasDFe element.
        if (!StringUtils.isEmpty(config)) {
            Element preferenciasDFe = XMLUtils.getChild(XMLUtils.stringToElement(config), "preferenciasDFe");
            if (preferenciasDFe != null) {
                pref = XMLUtils.getAttributeAsBoolean(preferenciasDFe, atributo);
            }
        }
        return pref;
    }

    /**
     * The key joins any keys already pending, and all of them go out in the same batch.
     */
    public String registrarManifestacao(final BigDecimal codEmp, String chaveNFe, String operacao, String justificativa) throws Exception {
        MDeUtils.buildOrAddChavesNfe(chaveNFe, chavesNFeParaManifestar);
        return registrarManifestacao(codEmp, operacao, justificativa);
    }

    /**
     * Sends one envEvento with one event per pending key, all sharing operacao and justificativa.
     * Returns the logged motives joined by newlines. The result is empty when nothing was logged
     * or when no key was pending, and then no company data is read.
     */
    public String registrarManifestacao(BigDecimal codEmp, String operacao, String justificativa) throws Exception {
        prepararDados(codEmp);

        StringBuilder retorno = new StringBuilder();
        Map<String, String> params = buildParamsManifestos(empresa);

        if (!chavesNFeParaManifestar.isEmpty()) {
            Element envEventoElem = buildEnvEvento();
            // The justification is cleaned once and reused for every event in the batch.
            justificativa = ComercialNFEUtils.trocaCaracterPorEspaco(justificativa);

            for (String chaveNFe : chavesNFeParaManifestar)
                envEventoElem.addContent(buildXmlEvento(empresa, operacao, justificativa, chaveNFe));

            Element xmlReturn = manifestacaoEnvioERetornoSefaz(params, envEventoElem);
            BigDecimal codStatusResposta = XMLUtils.getContentChildAsBigDecimal(xmlReturn, "cStat");
            // This runs before the response is examined, so every pending key gets an event record
            // with the batch status even when the batch is rejected.
            if (paramItNSeqEvento) {
                for (String chaveNFe : chavesNFeParaManifestar) {
                    insereEventoTgfemde(chaveNFe, codStatusResposta);
                }
            }
            Timestamp dhResposta = TimeUtils.getNow();
            String motivoResp = XMLUtils.getContentChildAsString(xmlReturn, "xMotivo");
            EventoDFe eventoDFe = new EventoDFeNFe();

            // Only batch status 128 carries per-key infEvento results. Any other status is logged
            // once per pending key, using the batch cStat and xMotivo.
            switch (codStatusResposta.intValue()) {
                case 128: {
                    for (Element infEventoRet : XMLUtils.SimpleXPath.selectNodes(xmlReturn, "//retEvento//infEvento")) {
                        // One EventoDFe is reused for every result in the response. Clearing it
                        // first keeps fields from the previous key out of this one.
                        eventoDFe.limparCamposReutilizaveis();

                        final BigDecimal codStatusNota = XMLUtils.getContentChildAsBigDecimal(infEventoRet, "cStat");
                        String motivoNota = XMLUtils.getContentChildAsString(infEventoRet, "xMotivo");
                        final String chNFeNota = XMLUtils.getContentChildAsString(infEventoRet, "chNFe");
                        final String tipoEvento = XMLUtils.getContentChildAsString(infEventoRet, "tpEvento");

                        eventoDFe.setXmlEvento(infEventoRet);
                        eventoDFe.setSituacaoMDe(MDeUtils.TipoOperacaoMDe.getCodigo(tipoEvento));
                        eventoDFe.processaXml();
                        eventoDFe.setTipoEvento(tipoEvento);
                        eventoDFe.setCodEmp(empresa.codigo);
                        eventoDFe.setTipoAmbiente(XMLUtils.getContentChildAsString(infEventoRet, "tpAmb"));
                        eventoDFe.setJustificativaManifestacao(justificativa);

                        switch (codStatusNota.intValue()) {
                            //Evento registrado
                            case 135:
                            case 136: {
                                // This lookup uses getChaveAcesso(), which is read from the event
                                // XML, so processaXml must run before it. The other cases look up
                                // by chNFeNota.
                                final Collection<PersistentLocalEntity> importacoes = dwfFacade.findByDynamicFinder(
                                        new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? AND this.CODEMP = ? ", new Object[]{eventoDFe.getChaveAcesso(), empresa.codigo})
                                );
                                eventoDFe.setStatus("M");
                                // Each key gets its own transaction. If a later key throws, the
                                // loop stops, but keys already committed stay saved.
                                if (importacoes.isEmpty()) {
                                    JapeSession.SessionHandle hnd = null;
                                    try {
                                        hnd = JapeSession.open();
                                        hnd.execWithTX(new JapeSession.TXBlock() {
                                            public void doWithTx() throws Exception {
                                                //Não encontrou nota, registra a manifestação
                                                DynamicVO importacaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ImportacaoXMLNotas");
                                                importacaoVO.setProperty("CHAVEACESSO", chNFeNota);
                                                importacaoVO.setProperty("SITUACAOMDE", MDeUtils.TipoOperacaoMDe.getCodigo(tipoEvento));
                                                if (eventoDFe.getDescrEvento() != null) {
                                                    importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
                                                }
                                                MDeUtils.gravarEvento(dwfFacade, eventoDFe);
                                            }
                                        });
                                    } finally {
                                        JapeSession.close(hnd);
                                    }

                                } else {
                                    JapeSession.SessionHandle hnd = null;
                                    try {
                                        hnd = JapeSession.open();
                                        hnd.execWithTX(
                                                new JapeSession.TXBlock() {
                                                    public void doWithTx() throws Exception {
                                                        // When several rows share the key and company, only
                                                        // the first one returned is updated.
                                                        PersistentLocalEntity importacao = importacoes.iterator().next();
                                                        DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
                                                        importacaoVO.setProperty("SITUACAOMDE", MDeUtils.TipoOperacaoMDe.getCodigo(tipoEvento));
                                                        if (eventoDFe.getDescrEvento() != null) {
                                                            importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
                                                        }
                                                        importacao.setValueObject(importacaoVO);
                                                        MDeUtils.gravarEvento(dwfFacade, eventoDFe);
                                                    }
                                                }
                                        );
                                    } finally {
                                        JapeSession.close(hnd);
                                    }
                                }

                                //No evento 210210, baixa o XML quando permitido
                                if ("210210".equals(operacao) && baixarNaConciencia()) {

                                    // Keys are queued only when tipoServico is non-zero and the
                                    // origin screen is not 1. Otherwise the XML is downloaded
                                    // right away, inside the response loop.
                                    if (tipoServico != 0 && telaOrigemMDe != 1) {
                                        //As chaves são armazenadas e baixadas depois pelo método processaChavesParaDownload().
                                        chavesNFeParaDownload.add(chNFeNota);
                                    } else {
                                        downloadXMLNFe(empresa.codigo, chNFeNota);
                                    }
                                }
                                break;
                            }

                            case 573: {
                                // A FinalWrapper is used because the anonymous TXBlock cannot
                                // assign a local variable. The flag stays false unless the event
                                // is stored, and then the rejection motive is logged instead.
                                final FinalWrapper<Boolean> registrouEvento = new FinalWrapper<>();
                                registrouEvento.setWrapperReference(false);

                                //Somente os eventos 210210 e 210200 podem atualizar o registro.
                                if ("210210".equals(operacao) || "210200".equals(operacao)) {

                                    final Collection<PersistentLocalEntity> importacoes = dwfFacade.findByDynamicFinder(
                                            new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? AND this.CODEMP = ? ", new Object[]{chNFeNota, empresa.codigo})
                                    );

                                    if (!importacoes.isEmpty()) {
                                        final String operacaoRej = operacao;
                                        JapeSession.SessionHandle hnd = null;
                                        try {
                                            hnd = JapeSession.open();
                                            hnd.execWithTX(
                                                    new JapeSession.TXBlock() {
                                                        public void doWithTx() throws Exception {
                                                            boolean podeAtualizarImportacao = true;

                                                            // An existing 'M' log row for this key and company
                                                            // with the same situation counts as a duplicate.
                                                            // Then nothing is saved and the flag stays false.
                                                            // nullValue maps a null situation to '0' before
                                                            // comparing.
                                                            Collection<?> logNotasDuplicadas = dwfFacade.findByDynamicFinder(
                                                                    new FinderWrapper("LogRegistrosMDe", "this.CHAVEACESSO = ? AND nullValue(this.SITUACAOMDE,'0') = ? AND this.STATUS = 'M' AND this.CODEMP = ?", new Object[]{chNFeNota, eventoDFe.getSituacaoMDe(), empresa.codigo})
                                                            );

                                                            if (logNotasDuplicadas.isEmpty()) {
                                                                // For 210210, an existing 'M' row with situation 1,
                                                                // 2 or 3 leaves the import row unchanged. The event
                                                                // is still stored and the flag is still set.
                                                                if ("210210".equals(operacaoRej)) {
                                                                    logNotasDuplicadas = dwfFacade.findByDynamicFinder(
                                                                            new FinderWrapper("LogRegistrosMDe", "this.CHAVEACESSO = ? AND this.SITUACAOMDE in('1', '2', '3') AND this.STATUS = 'M' AND this.CODEMP = ?", new Object[]{chNFeNota, empresa.codigo})
                                                                    );
                                                                    podeAtualizarImportacao = logNotasDuplicadas.isEmpty();
                                                                }

                                                                if (podeAtualizarImportacao) {
                                                                    PersistentLocalEntity importacao = importacoes.iterator().next();
                                                                    DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
                                                                    importacaoVO.setProperty("SITUACAOMDE", StringUtils.getNullAsEmpty(
                                                                            eventoDFe.getSituacaoMDe()));

                                                                    if (eventoDFe.getDescrEvento() != null) {
                                                                        importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
                                                                    }

                                                                    importacao.setValueObject(importacaoVO);
                                                                }

                                                                registrouEvento.setWrapperReference(true);
                                                                eventoDFe.setStatus("M");
                                                                MDeUtils.gravarEvento(dwfFacade, eventoDFe);
                                                            }
                                                        }
                                                    }
                                            );
                                        } finally {
                                            JapeSession.close(hnd);
                                        }
                                    }
                                }

                                // The motive is logged when the operation is neither 210210 nor
                                // 210200, when no import row exists, or when a duplicate was
                                // found.
                                if (!registrouEvento.getWrapperReference()) {
                                    gravarLogMsgPorEnvioDeServico(empresa, dhResposta, codStatusNota, motivoNota, chNFeNota, retorno);
                                }
                                break;
                            }

                            case 650:
                            case 651: {

                                final Collection<PersistentLocalEntity> importacoes = dwfFacade.findByDynamicFinder(
                                        new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? AND this.CODEMP = ?", new Object[]{chNFeNota, empresa.codigo})
                                );

                                if (!importacoes.isEmpty()) {
                                    JapeSession.SessionHandle hnd = null;
                                    try {
                                        hnd = JapeSession.open();
                                        hnd.execWithTX(
                                                new JapeSession.TXBlock() {
                                                    public void doWithTx() throws Exception {

                                                        PersistentLocalEntity importacao = importacoes.iterator().next();
                                                        DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
                                                        // Both the event and the import row get situation
                                                        // "3".
                                                        eventoDFe.setSituacao("3");
                                                        importacaoVO.setProperty("SITUACAONFE", eventoDFe.getSituacao());
                                                        importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
                                                        importacao.setValueObject(importacaoVO);
                                                        eventoDFe.setStatus("M");
                                                        MDeUtils.gravarEvento(dwfFacade, eventoDFe);

                                                    }
                                                }
                                        );
                                    } finally {
                                        JapeSession.close(hnd);
                                    }
                                }
                                // This is logged whether or not an import row was found and
                                // updated.
                                gravarLogMsgPorEnvioDeServico(empresa, dhResposta, codStatusNota, motivoNota, chNFeNota, retorno);
                                break;
                            }
                            default:
                                gravarLogMsgPorEnvioDeServico(empresa, dhResposta, codStatusNota, motivoNota, chNFeNota, retorno);
                                break;
                        }
                    }
                    break;
                }
                default:
                    // The whole list is passed, so one log row is written per pending key, all
                    // with the same batch status and motive.
                    gravarLogMsgPorEnvioDeServico(empresa, dhResposta, codStatusResposta, motivoResp, chavesNFeParaManifestar, retorno);
                    break;
            }
            // Clearing here makes the next call start with an empty batch.
            if (!chavesNFeParaManifestar.isEmpty()) {
                chavesNFeParaManifestar.clear();
            }
        }
        return retorno.toString();
    }

    /**
     * chavesNFe is either one key as a String or a List of keys. Anything else is cast to String.
     * A null retorno skips message collection. Example: retorno "A" plus motivo "B" becomes
     * "A\nB".
     */
    private void gravarLogMsgPorEnvioDeServico(Empresa empresa, Timestamp dhResposta, BigDecimal codStatus, final String motivo,
                                               Object chavesNFe, StringBuilder retorno) throws Exception {
        if (retorno != null) {
            if (retorno.length() > 0)
                retorno.append("\n");
            retorno.append(motivo);
        }
        if (chavesNFe instanceof List) {
            for (String chaveNFe : (List<String>) chavesNFe)
                MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatus, dhResposta, motivo, chaveNFe);
        } else {
            MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatus, dhResposta, motivo, (String) chavesNFe);
        }
    }

}
