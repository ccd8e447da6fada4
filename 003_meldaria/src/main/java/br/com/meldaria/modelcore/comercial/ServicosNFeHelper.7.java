package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InternetNotConnectedException;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.nfe.exception.SanNFeException;
import br.com.meldaria.nfe.ssl.NotTrustCertificateException;
import br.com.meldaria.nfe.util.Constants;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import javax.transaction.Transaction;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosNFeHelper {


    /**
     * Métodos para tratamento de lote e DPEC
     */
    private InformacoesLoteNfe informacoesLoteNfe;
    private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe;

    private Map<String, String> buildParamSanNfeRecLote() throws Exception {

        Map<String, String> param = new HashMap<String, String>();

        // The map is replaced by the base SanNFe parameters, and tMed is added on top. tMed comes
        // from the infRec of the last lot sent.
        param = buildParamSanNfe();
        param.put("tMed", informacoesLoteNfe.getTMed());

        return param;
    }

    /**
     * Método responsável por testar se o serviço Ativo é o SEFAZ Origem ou o SCAN.
     *
     * @param gerandoLote - true, quando o serviço em manutenção não deve interromper o processamento; false, quando
     *                    a falha do serviço deve ser propagada;
     * @return - Código do serviço: 1 - SEFAZ ORIGEM; 2 - serviço em manutenção; 3 - SCAN; 0 - nenhuma nota
     * selecionada.
     * @throws Exception
     */
    private int buscaServicoAtivo(boolean gerandoLote) throws Exception {

        int servicoAtivo = 0;

        // With no notes selected, the status service is not queried and 0 is returned.
        if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
            return servicoAtivo;
        }

        // -1 means no company was set for the lot, and the Empresa lookup below needs a real key.
        if (informacoesLoteNfe.getCodEmpLote() == -1) {
            throw new Exception("Erro interno informacoesLoteNfe.getCodEmpLote() com valor -1");
        }

        DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa", new Object[]{BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote())});

        NFeServiceReturn nfeServiceReturn = null;

        try {
            //Faz consulta de status do serviço para uma determinada UnidadeFederativa.
            nfeServiceReturn = SanNFe.getInstance().getSefazOuScanStatus(XMLUtils.buildDocumentFromString(this.montaCabServico("consStatServ", empVO)), this.buildParamSanNfe());

            if (nfeServiceReturn == null) {
                throw new Exception("Erro interno: retorno nulo de getSefazOuScanStatus!");
            }

            String strUFAcessado = (String) nfeServiceReturn.getParameter("servico.uf.acessado");

            if ((StringUtils.getEmptyAsNull(strUFAcessado)) == null) {
                throw new Exception("Parâmetro 'servico.uf.acessado' igual a nulo!");
            }

            // The service counts as SEFAZ origin only when the UF it answered from equals the
            // company's UF. Any other UF is recorded as SCAN.
            if (strUFAcessado.equals(empVO.asString("Cidade.UnidadeFederativa.UF"))) {
                informacoesLoteNfe.setStrUFServico(strUFAcessado);
                // SEFAZ ORIGEM
                servicoAtivo = 1;
            } else {
                informacoesLoteNfe.setStrUFServico("SCAN");
                // SCAN
                servicoAtivo = 3;
            }

        } catch (InternetNotConnectedException ince) {
            throw new Exception("Não foi possível obter conexão com a internet");
        } catch (InvalidXMLException ixmle) {

            String erros = this.analisaErros(ixmle.getMessage());

            // Messages containing "cvc-" are schema-validation errors. They are rethrown as a
            // plain Exception carrying the readable text from analisaErros and the original cause.
            // Any other XML error is rethrown as it is.
            if (erros.indexOf("cvc-") > -1) {
                Exception ex = new Exception(erros);
                ex.initCause(ixmle.getCause());
                throw ex;
            }
            throw ixmle;

        } catch (NotTrustCertificateException ntce) {
            throw ntce;
        } catch (SanNFeException snfeex) {

            // Only while a lot is being generated is a service failure turned into code 2 (service
            // in maintenance) instead of being propagated.
            if (!gerandoLote) {
                throw snfeex;
            }

            // Serviço em manutenção
            servicoAtivo = 2;

        } catch (Exception e) {
            throw e;
        }

        return servicoAtivo;
    }

    /**
     * Calcula o dígito verificador (módulo 11) da chave da NF-e
     *
     * @param chaveNFE
     * @return
     */
    private static String calculoDigitoNFE(String chaveNFE) {

        // Modulo-11 check digit. Weights 2 to 9 run from the rightmost digit and restart at 2
        // after 9. For "123": 3*2 + 2*3 + 1*4 = 16, and 16 % 11 = 5, so the digit is 11 - 5 = 6. A
        // remainder of 0 or 1 gives "0", and so does an empty key. Any non-digit character makes
        // parseInt throw NumberFormatException.
        int soma = 0, digito;
        int multiplicador = 2, resto;

        for (int j = chaveNFE.length() - 1; j >= 0; j--) {

            digito = Integer.parseInt(String.valueOf(chaveNFE.charAt(j)));
            soma += digito * multiplicador;
            if (multiplicador == 9) {
                multiplicador = 2;
            } else {
                ++multiplicador;
            }
        }

        resto = soma % 11;

        if (resto <= 1) {
            return "0";
        }

        return String.valueOf(11 - resto);
    }

    private void dadosAcompanhamentoNota(BigDecimal nuNota, String ocorrencia) throws Exception {

        long now = System.currentTimeMillis();

        DynamicVO acompNotaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("AcompanhamentoNota");

        acompNotaVO.setProperty("SEQUENCIA", BigDecimalUtil.valueOf(0L));
        acompNotaVO.setProperty("NUNOTA", nuNota);
        // DHOCOR keeps only the date. The time of day goes separately into HRACT as a BigDecimal
        // taken from the same instant.
        acompNotaVO.setProperty("DHOCOR", new Timestamp(TimeUtils.clearTime(now)));
        acompNotaVO.setProperty("HRACT", TimeUtils.timestamp2BigDecimal(new Timestamp(now)));
        acompNotaVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
        acompNotaVO.setProperty("OCORRENCIAS", ocorrencia);

        EntityFacadeFactory.getDWFFacade().createEntity("AcompanhamentoNota", (EntityVO) acompNotaVO);

    }

    /**
     * Envia as notas selecionadas em DPEC. Com o registro aceito (cStat 124), as notas passam para o status 'S' com o
     * número e a data do registro DPEC; com rejeição de uma nota identificada, a nota passa para o status 'R'.
     */
    private void enviarDPEC(boolean onlyDpec) throws Exception {

        if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
            return;
        }

        if (informacoesLoteNfe.getNotasPorChaveNfe().size() == 0) {
            return;
        }

        JapeSession.SessionHandle hnd = null;
        Transaction tx = null;
        EntityFacade dwfEntityFacade = null;

        NFeServiceReturn nfeServiceReturn = null;

        try {

            hnd = JapeSession.open();

            dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            String strXmlNotasDpec = this.gerarXMLNotasDpec(ComercialNFEUtils.getVersaoLayout(informacoesLoteNfe.getCodEmpLote(), "envDPEC"));

            // The size estimate adds one signature length per note, because the XML is still
            // unsigned here. 500000 characters is the upper limit.
            int tamLote = strXmlNotasDpec.length() + (ComercialNFEUtils.getTamAssinaturaNFE() * informacoesLoteNfe.getNotasPorChaveNfe().size());

            if (tamLote > 500000) {
                throw new Exception("XML gerado para a nota está muito grande. O tamanho máximo permitido é de 500000 caracteres.");
            }

            try {

                // The transaction is opened before the DPEC call. A SanNFeException or any other
                // failure can then roll back whatever was already written to the notes.
                tx = hnd.beginTransaction();

                nfeServiceReturn = SanNFe.getInstance().sceRecepcaoDPEC(XMLUtils.buildDocumentFromString(strXmlNotasDpec), this.buildParamSanNfe());

                Element infDPECRegEl = nfeServiceReturn.getElement().getChild("infDPECReg", Constants.NAMESPACE);

                if (infDPECRegEl == null) {
                    throw new Exception("Erro interno: retorno nulo de sceRecepcaoDPEC!");
                }

                Element cStatEl = infDPECRegEl.getChild("cStat", Constants.NAMESPACE);
                int cStat = Integer.valueOf(cStatEl.getText());

                Element dhRegDPECEl = infDPECRegEl.getChild("dhRegDPEC", Constants.NAMESPACE);
                String strDhRecbtoNota = "";
                Timestamp dhRecbtoNota = null;

                if (dhRegDPECEl != null) {
                    strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRegDPECEl.getText());
                    dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
                }

                Element nRegDPECEl = infDPECRegEl.getChild("nRegDPEC", Constants.NAMESPACE);
                String nRegDPEC = "";

                if (nRegDPECEl != null) {
                    nRegDPEC = (String) nRegDPECEl.getText();
                }

                Element chNFeEl = infDPECRegEl.getChild("chNFe", Constants.NAMESPACE);
                String chNFeProblema = "";

                if (chNFeEl != null) {
                    chNFeProblema = (String) chNFeEl.getText();
                }

                Element xMotivoNotaEl = infDPECRegEl.getChild("xMotivo", Constants.NAMESPACE);
                String xMotivo = xMotivoNotaEl.getText();

                /**
                 * ANALISA EXITO DA OPERACAO
                 */
                if (cStat == 124) {

                    //Entrou nos testes de rejeição da DPEC e não rejeitou nenhuma nota
                    BigDecimal nuNota = null;
                    PersistentLocalEntity cabNotaEntity = null;
                    DynamicVO cabVO = null;

                    for (Iterator<?> iterator = informacoesLoteNfe.getXmlNotasDpec().entrySet().iterator(); iterator.hasNext(); ) {

                        Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();

                        nuNota = (BigDecimal) entry.getKey();

                        //Buscando a nota no banco de dados para ser atualizado seu status=S
                        cabNotaEntity = null;
                        try {
                            cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
                        } catch (FinderException e) {
                            // A note that is no longer in the database is skipped, and the rest of
                            // the batch is still updated.
                            continue;
                        }

                        cabVO = (DynamicVO) cabNotaEntity.getValueObject();

                        cabVO.setProperty("NULOTENFE", null);
                        cabVO.setProperty("STATUSNFE", "S");
                        //DPEC
                        cabVO.setProperty("NUMREGDPEC", nRegDPEC);
                        cabVO.setProperty("DHREGDPEC", dhRecbtoNota);

                        cabNotaEntity.setValueObject((EntityVO) cabVO);
                    }

                    //ANALISA REJEICAO DA OPERACAO
                } else if ((cStat >= 201 && cStat <= 299) || (cStat >= 401 && cStat <= 488) || cStat == 999) {

                    // The rejected note is found through the chNFe in the reply. It stays an empty
                    // string when that tag is absent.
                    BigDecimal nuNota = (BigDecimal) informacoesLoteNfe.getNotasPorChaveNfe().get(chNFeProblema);

                    //Sem chave de nota no retorno, nenhuma nota é localizada e a rejeição vai para o relatório
                    if (nuNota != null) {

                        /**
                         * PEGA A NOTA REJEITADA PARA ATUALIZAR
                         */
                        PersistentLocalEntity cabNotaEntity = null;
                        try {
                            cabNotaEntity = (PersistentLocalEntity) dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
                        } catch (FinderException e) {
                        }

                        Collection<String> mensagensNota = new ArrayList<String>();
                        mensagensNota = this.montaRetornoNotaDpec(nfeServiceReturn.getElement(), nuNota);

                        this.gravaAcompanhamentoNota(nuNota, mensagensNota);
                        DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();

                        cabVO.setProperty("STATUSNFE", "R");

                        cabNotaEntity.setValueObject((EntityVO) cabVO);

                    } else {
                        // Warnings not tied to a note use 0 as the note number. Outside DPEC-only
                        // mode the lot is also flagged as not sent.
                        this.relatorioServicosNfe.addAviso(BigDecimalUtil.valueOf(0L), "DPEC->Stat: " + cStat + " Motivo: " + xMotivo);

                        if (!onlyDpec) {
                            informacoesLoteNfe.setLoteEnviado(false);
                        }
                    }

                } else {
                    this.relatorioServicosNfe.addAviso(BigDecimalUtil.valueOf(0L), "DPEC->Stat: " + cStat + " Motivo: " + xMotivo);

                    if (!onlyDpec) {
                        informacoesLoteNfe.setLoteEnviado(false);
                    }
                }

                tx.commit();

            } catch (NotTrustCertificateException ntce) {
                throw ntce;
            } catch (InternetNotConnectedException ince) {
                throw new Exception("Não foi possível obter conexão com a internet");
            } catch (InvalidXMLException ixmle) {

                String erros = this.analisaErros(ixmle.getMessage());

                if (erros.indexOf("cvc-") > -1) {
                    Exception ex = new Exception(erros);
                    ex.initCause(ixmle.getCause());
                    throw ex;

                } else {
                    throw ixmle;
                }

            } catch (SanNFeException snfeex) {

                // In DPEC-only mode a service failure is propagated. Otherwise the lot is flagged
                // as not sent, the transaction rolls back, and the method returns normally.
                if (onlyDpec) {
                    throw snfeex;
                }

                informacoesLoteNfe.setLoteEnviado(false);
                if (tx != null) {
                    tx.rollback();
                }

            } catch (Exception e) {
                throw e;
            }

        } catch (Exception e) {
            // Covers failures the inner catch lets through, including the size check, which runs
            // before any transaction exists.
            if (tx != null) {
                tx.rollback();
            }
            throw e;
        } finally {
            // Always runs, so the session's context transaction is cleared and the session is
            // closed even after a rollback or a rethrow.
            JapeSession.getCurrentSession().cleanContextTransaction();
            JapeSession.close(hnd);
        }
    }

    /**
     * Método para envio do lote de notas a SEFAZ. Se houver sucesso grava o lote, atualiza o NuLoteNota e atualiza o
     * StatusNfe para 'E' (Enviado). Caso contrário grava o lote com a observação do retorno e não altera o StatusNfe
     * da nota.
     *
     * @throws Exception
     */
    private void enviarLote() throws Exception {

        if (informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
            return;
        }

        if (informacoesLoteNfe.getNotasPorChaveNfe().size() == 0) {
            return;
        }

        JapeSession.SessionHandle hnd = null;
        Transaction tx = null;
        EntityFacade dwfEntityFacade = null;

        NFeServiceReturn nfeServiceReturn = null;
        String xmlLote = null;

        try {

            hnd = JapeSession.open();

            dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            // A new lot number is taken before the XML is built, so idLote and NULOTE refer to the
            // same number.
            this.novoNroLote();

            xmlLote = this.gerarXMLLote(ComercialNFEUtils.getVersaoLayout(informacoesLoteNfe.getCodEmpLote(), "enviNFe"), String.valueOf(informacoesLoteNfe.getNuLote()));

            int tamLote = xmlLote.length() + (ComercialNFEUtils.getTamAssinaturaNFE() * informacoesLoteNfe.getNotasPorChaveNfe().size());

            if (tamLote > 500000) {
                throw new Exception("XML de lote está muito grande. O tamanho máximo permitido é de 500000 caracteres.");
            }

            try {

                nfeServiceReturn = SanNFe.getInstance().nfeRecepcaoLote(XMLUtils.buildDocumentFromString(xmlLote), this.buildParamSanNfe());

                if (nfeServiceReturn == null) {
                    throw new Exception("Erro interno: retorno nulo de nfeRecepcaoLote!");
                }

                // Notes are read from the signed document, so the XML stored per note is the
                // signed one.
                Document doc = nfeServiceReturn.getXmlSigned();
                Element cStatEl = nfeServiceReturn.getElement().getChild("cStat", Constants.NAMESPACE);
                int cStat = Integer.valueOf(cStatEl.getText());

                // Stays null when the reply has no infRec, and DHRECEB is then built from null.
                String strDhRecbto = null;

                Element infRecEl = nfeServiceReturn.getElement().getChild("infRec", Constants.NAMESPACE);

                Element xMotivoEl = nfeServiceReturn.getElement().getChild("xMotivo", Constants.NAMESPACE);

                if (infRecEl != null) {
                    Element nRecEl = infRecEl.getChild("nRec", Constants.NAMESPACE);

                    informacoesLoteNfe.setNumReceb(nRecEl.getText());

                    Element dhRecbtoEl = infRecEl.getChild("dhRecbto", Constants.NAMESPACE);
                    strDhRecbto = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoEl.getText());

                    Element tMedEl = infRecEl.getChild("tMed", Constants.NAMESPACE);
                    informacoesLoteNfe.setTMed(tMedEl.getText());
                }

                DynamicVO loteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LoteNotaFiscalEletronica");

                // NULOTE is set before branching, so the success record and the rejection record
                // use the same lot number.
                loteVO.setProperty("NULOTE", BigDecimalUtil.valueOf(informacoesLoteNfe.getNuLote()));

                if (cStat == 103) {

                    //Envio do lote com Sucesso
                    tx = hnd.beginTransaction();

                    loteVO.setProperty("NUMRECEB", informacoesLoteNfe.getNumReceb());
                    loteVO.setProperty("DHRECEB", TimeUtils.buildTimestamp(strDhRecbto));

                    dwfEntityFacade.createEntity("LoteNotaFiscalEletronica", (EntityVO) loteVO);

                    Element rootElem = doc.getRootElement();

                    rootElem.getAttributeValue("versao");
                    rootElem.getChild("idLote", Constants.NAMESPACE).getText();

                    List<?> notasRecebidasXml = rootElem.getChildren("NFe", Constants.NAMESPACE);

                    /**
                     * ANALISANDO mensagem
                     */
                    for (Iterator<?> iterator = notasRecebidasXml.iterator(); iterator.hasNext(); ) {

                        Element nfeElement = (Element) iterator.next();
                        Element infNFeElem = nfeElement.getChild("infNFe", Constants.NAMESPACE);

                        String chaveNFE = infNFeElem.getAttributeValue("Id");
                        // Drops the first three characters of the infNFe Id attribute, so the rest
                        // matches the keys of getNotasPorChaveNfe.
                        chaveNFE = chaveNFE.substring(3, chaveNFE.length());

                        BigDecimal nuNota = (BigDecimal) informacoesLoteNfe.getNotasPorChaveNfe().get(chaveNFE);

                        if (nuNota == null) {
                            // A note that came back in the lot but was not selected for this send
                            // is only reported. Its status is not touched.
                            this.relatorioServicosNfe.addAviso(BigDecimalUtil.valueOf(0L), "Nota recebida com chave [" + chaveNFE + "] do envio do lote não selecionada para este envio.");
                            continue;
                        }

                        //Buscando a nota no banco de dados para ser atualizado seu status
                        PersistentLocalEntity cabNotaEntity = null;
                        try {
                            cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[]{nuNota});
                        } catch (FinderException e) {
                            continue;
                        }

                        DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();

                        String strTagProtNfe = "";
                        String strTagNfe = XMLUtils.elementToString((Element) nfeElement.clone(), "UTF-8");

                        this.gravaXmlNotaSigned(strTagNfe, nuNota, chaveNFE, strTagProtNfe);

                        cabVO.setProperty("NULOTENFE", BigDecimalUtil.valueOf(informacoesLoteNfe.getNuLote()));
                        cabVO.setProperty("STATUSNFE", "E");

                        cabNotaEntity.setValueObject((EntityVO) cabVO);

                    } //fim do iterator

                    tx.commit();

                } else {
                    tx = hnd.beginTransaction();

                    // Pads the "cStat-xMotivo" text on the left to 255 characters, then keeps
                    // characters 1 to 254, so OBSERVACAO gets 254 characters with the first one
                    // dropped. For "225-Rejeicao" (12 characters) that leaves 242 fill characters
                    // followed by the text.
                    String observacao = StringUtils.padl((cStatEl.getText()).concat("-").concat(xMotivoEl.getText()), 255).substring(1, 255);

                    loteVO.setProperty("OBSERVACAO", observacao);
                    loteVO.setProperty("DHRECEB", TimeUtils.buildTimestamp(strDhRecbto));

                    dwfEntityFacade.createEntity("LoteNotaFiscalEletronica", (EntityVO) loteVO);

                    tx.commit();

                    // Only cStat 108 and 109 flag the lot as not sent. Other rejections are stored
                    // in the lot's observation and leave the flag unchanged.
                    if (cStat == 108) {
                        informacoesLoteNfe.setLoteEnviado(false);
                    } else if (cStat == 109) {
                        informacoesLoteNfe.setLoteEnviado(false);
                    }
                }
            } catch (NotTrustCertificateException ntce) {
                throw ntce;
            } catch (InternetNotConnectedException ince) {
                throw new Exception("Não foi possível obter conexão com a internet");
            } catch (InvalidXMLException ixmle) {

                String erros = this.analisaErros(ixmle.getMessage());

                if (erros.indexOf("cvc-") > -1) {
                    Exception ex = new Exception(erros);
                    ex.initCause(ixmle.getCause());
                    throw ex;

                }
                // Demais erros de XML não interrompem o envio do lote
            } catch (SanNFeException snfeex) {

                // A service failure is not rethrown here. It flags the lot as not sent and rolls
                // back any transaction that was opened.
                informacoesLoteNfe.setLoteEnviado(false);
                if (tx != null) {
                    tx.rollback();
                }

            } catch (Exception e) {
                throw e;
            }

        } catch (Exception e) {
            if (tx != null) {
                tx.rollback();
            }
            throw e;
        } finally {
            JapeSession.getCurrentSession().cleanContextTransaction();
            JapeSession.close(hnd);
        }
    }

}
