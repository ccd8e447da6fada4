package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ServicosNFeHelper;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InternetNotConnectedException;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.nfe.exception.SanNFeException;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper
{
    /**
     * Event type codes stored in CODEVENTO.
     */
    public interface EventosNFe
    {
        public static final BigDecimal CARTA_CORREACAO = new BigDecimal("110110");
        public static final BigDecimal CANCELAMENTO = new BigDecimal("110111");
        public static final BigDecimal EPEC = new BigDecimal("110140");
    }

    /**
     * Sets TPEMISNFE on each note to tipoEmissao, or clears it when marcarNotas is false. Notes
     * that fail a rule are skipped, some with a warning in relatorioServicos.
     */
    public void atualizarTipoEmissaoNotas(Collection<BigDecimal> notas, final int tipoEmissao, final boolean marcarNotas) throws Exception
    {
        JapeSession.SessionHandle hnd = null;

        // Only types 4 and 2 have labels; any other tipoEmissao still runs, but the warning texts
        // show "null".
        final Map<Integer, String> mapTipoEmissaoNFe = new HashMap<>();
        mapTipoEmissaoNFe.put(4, "EPEC");
        mapTipoEmissaoNFe.put(2, "Danfe de Segurança");

        try
        {

            hnd = JapeSession.open();

            // All notes are updated in one transaction; an exception on any note rolls back the
            // changes made to the others.
            hnd.execWithTX(new JapeSession.TXBlock()
            {
                @Override
                public void doWithTx() throws Exception
                {
                    for (BigDecimal numeroNota : notas)
                    {

                        PersistentLocalEntity cabNotaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", numeroNota);
                        DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();

                        // STATUSNFE is matched as a substring of "D-A-E-P", so any one of the
                        // statuses D, A, E or P skips the note silently, along with invalid NF-e
                        // and SCAN series.
                        if (!ComercialNFEUtils.validarNotaNFe(numeroNota.intValue()) || (cabVO.asString("STATUSNFE") != null && "D-A-E-P".indexOf(cabVO.asString("STATUSNFE")) > -1) || ehSerieScan(cabVO.asString("SERIENOTA")))
                        {
                            continue;
                        }

                        ChaveNFe chaveNfe = cabVO.asString("CHAVENFE") != null ? ChaveNFe.parseChave(cabVO.asString("CHAVENFE")) : null;
                        int tipoEmissaoNota = cabVO.asBigDecimalOrZero("TPEMISNFE").intValue();

                        if (ComercialUtils.ehModeloDocumentoFiscalNFCE(cabVO))
                        {
                            relatorioServicos.addAviso(numeroNota, new StringBuilder().append("Não é possivel ").append(marcarNotas ? "marcar" : "desmarcar").append(" a nota como ").append(mapTipoEmissaoNFe.get(tipoEmissao)).append(". Modelo de documento '65' inválido para essa operação.").toString());
                            continue;
                        }

                        if (marcarNotas)
                        {
                            // Marking is refused when the note already carries this emission type,
                            // or when a key already exists whose embedded emission type differs,
                            // because the key cannot be changed by marking. TPEMISNFE null reads
                            // as 0 and never blocks.
                            if (((tipoEmissaoNota > 0) && (tipoEmissaoNota == tipoEmissao)) || ((chaveNfe != null) && (chaveNfe.getTipoEmissao() != tipoEmissao)))
                            {
                                relatorioServicos.addAviso(numeroNota, new StringBuilder().append("Não é possivel marcar a nota como ").append(mapTipoEmissaoNFe.get(tipoEmissao)).append(". A nota já esta marcada como ").append(mapTipoEmissaoNFe.get(tipoEmissao)).append(" ou a chaveNFe foi gerada com tipo de emissão diferente de ").append(mapTipoEmissaoNFe.get(tipoEmissao)).append(".").toString());
                                continue;
                            }
                        }
                        else
                        {
                            // Unmarking is refused when the note is marked with another type, or
                            // when the existing key was generated with this type, since the key
                            // would keep contradicting the cleared field.
                            if (((tipoEmissaoNota > 0) && (tipoEmissaoNota != tipoEmissao)) || ((chaveNfe != null) && (chaveNfe.getTipoEmissao() == tipoEmissao)))
                            {
                                relatorioServicos.addAviso(numeroNota, new StringBuilder().append("Não é possivel retirar ").append(mapTipoEmissaoNFe.get(tipoEmissao)).append(" da nota. A nota não esta marcada como ").append(mapTipoEmissaoNFe.get(tipoEmissao)).append(" ou a chaveNFe foi gerada com tipo de emissão ").append(mapTipoEmissaoNFe.get(tipoEmissao)).append(".").toString());
                                continue;
                            }
                        }

                        // Unmarking stores null rather than 0, so the field reads as unset
                        // afterwards.
                        cabVO.setProperty("TPEMISNFE", marcarNotas ? BigDecimalUtil.valueOf(tipoEmissao) : null);

                        cabNotaEntity.setValueObject((EntityVO) cabVO);
                    }

                }
            });

        }
        finally
        {
            JapeSession.close(hnd);
        }

    }

    public void gerarDPEC(Collection<BigDecimal> numerosNotas) throws Exception
    {
        carregaEmpresasAgrupandoNotas(numerosNotas, null, 65);
        for (Empresa empresa : empresas)
        {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values())
            {
                // Every document model of every company is forced to emission type 4 before the
                // XML is generated, so the generated notes carry that type.
                modeloDocumento.tipoEmissao = 4;
            }
        }
        try
        {
            // The XML is built inside a transaction. Validation, numbering, signing, batching and
            // sending then run in this order, each working on the previous step's output, and
            // print requests run in a second transaction on the same session.
            japeSession = JapeSession.open();
            japeSession.execWithTX(new JapeSession.TXBlock()
            {
                @Override
                public void doWithTx() throws Exception
                {
                    gerarXmlNotas(true);
                }
            });
            if (aplicarValidacaoBasica)
            {
                validarXmlsNotas();
                // Companies left with no valid note are removed so later steps do not build empty
                // batches.
                removeEmpresasSemNotasValidas();
            }
            numerarNotas();
            assinarXmlsNotas();
            gerarLotes();
            enviarLotes();
            japeSession.execWithTX(new JapeSession.TXBlock()
            {
                @Override
                public void doWithTx() throws Exception
                {
                    solicitaImpressoes();
                }
            });
        }
        finally
        {
            JapeSession.close(japeSession);
        }
    }

    @Override
    public void inutilizarNumeracao(ServicosNFeHelper.InutilizaNFE inutilizacaoNFE) throws Exception
    {
        inutilizarNumeracaoNFe(inutilizacaoNFE);
    }

    /**
     * Registers the company and requests inutilization of the number range. On approval, one
     * InutilizacaoNFE row is stored per number.
     */
    public void inutilizarNumeracaoNFe(ServicosNFeHelper.InutilizaNFE inutilizacaoNFE) throws Exception
    {
        DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { inutilizacaoNFE.getCodEmp() });
        Empresa empresa = new Empresa(empresaVO);
        empresas.add(empresa);

        // A request is refused if any number in the range is already recorded for the same
        // company, series, movement date and model. The date must match exactly.
        FinderWrapper finder = new FinderWrapper("InutilizacaoNFE", "this.NUMNOTA >= ? AND this.NUMNOTA <= ?  AND this.CODEMP = ? AND this.SERIENOTA = ? AND this.DTMOV = ? AND this.CODMODDOC = ?");
        finder.setFinderArguments(new Object[] { inutilizacaoNFE.getNuIni(), inutilizacaoNFE.getNuFin(), inutilizacaoNFE.getCodEmp(), inutilizacaoNFE.getSerieNota(), inutilizacaoNFE.getDataMov(), inutilizacaoNFE.getModelo() });
        Collection<?> notas = dwfFacade.findByDynamicFinder(finder);

        if (!notas.isEmpty())
        {
            throw new Exception("No intervalo para inutilização já existem números de notas inutilizados!");
        }

        String ano2digitos = anoFormat.format(inutilizacaoNFE.getDataMov());

        // Key layout: UF 2 digits, year 2, CGC, model 2, series 3, first and last number 9 each.
        // For example, UF 35, year 24, a 14-digit CGC, model 55, series 1 and numbers 10 to 20
        // give 35 24 <CGC> 55 001 000000010 000000020, 41 characters, and the Id becomes 43 with
        // the "ID" prefix.
        StringBuilder chaveInutilizacao = new StringBuilder();
        chaveInutilizacao.append(StringUtils.stringZero(empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"), 2));
        chaveInutilizacao.append(ano2digitos);
        chaveInutilizacao.append(empresaVO.asString("CGC"));
        chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getModelo(), 2));
        chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getSerieNota(), 3));
        chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getNuIni(), 9));
        chaveInutilizacao.append(StringUtils.stringZero(inutilizacaoNFE.getNuFin(), 9));

        Element inutNFe = new Element("inutNFe");
        XMLUtils.setAttibuteValue(inutNFe, "versao", NFeUtils.getVersaoTag("inutNFe", Integer.parseInt(inutilizacaoNFE.getModelo()), empresa.versaoNFe));

        Element infInut = new Element("infInut");
        XMLUtils.setAttibuteValue(infInut, "Id", new StringBuilder().append("ID").append(chaveInutilizacao.toString()).toString());
        XMLUtils.addContentElement(infInut, "tpAmb", empresaVO.asString("EmpresaFinanceiro.NFE"));
        XMLUtils.addContentElement(infInut, "xServ", "INUTILIZAR");
        XMLUtils.addContentElement(infInut, "cUF", empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
        XMLUtils.addContentElement(infInut, "ano", ano2digitos);
        XMLUtils.addContentElement(infInut, "CNPJ", empresaVO.asString("CGC"));
        XMLUtils.addContentElement(infInut, "mod", StringUtils.stringZero(inutilizacaoNFE.getModelo(), 2));
        XMLUtils.addContentElement(infInut, "serie", inutilizacaoNFE.getSerieNota());
        XMLUtils.addContentElement(infInut, "nNFIni", String.valueOf(inutilizacaoNFE.getNuIni()));
        XMLUtils.addContentElement(infInut, "nNFFin", String.valueOf(inutilizacaoNFE.getNuFin()));
        XMLUtils.addContentElement(infInut, "xJust", String.valueOf(inutilizacaoNFE.getJustificativa()));
        inutNFe.addContent(infInut);
        XMLUtils.setNamespaceRecursively(inutNFe, Constants.NAMESPACE);

        Map<String, String> params = buildParams(empresa);
        addCustomParams(params, Integer.parseInt(inutilizacaoNFE.getModelo()), empresa.versaoNFe);
        // The series must map to a numeric send option, or parseInt throws before anything is
        // sent.
        int tipoEmissao = Integer.parseInt(getOpcaoEnvio(inutilizacaoNFE.getSerieNota()));
        params.put("opcaoEnvio", String.valueOf(tipoEmissao));
        // buildParams may contribute xmlAssinado; it is dropped so the inutilization request does
        // not carry it.
        params.remove("xmlAssinado");

        try
        {
            respostaServico = SanNFe.validatorVersion().nfeInutilizacaoNF(new Document(inutNFe), params);

            Element infInutEl = respostaServico.getElement().getChild("infInut", Constants.NAMESPACE);

            // Without infInut in the response, nothing is recorded and no result is reported.
            if (infInutEl != null)
            {
                Element cStatEl = infInutEl.getChild("cStat", Constants.NAMESPACE);
                // cStat is required; a response without it fails here with a NullPointerException.
                int cStat = Integer.valueOf(cStatEl.getText()).intValue();

                Element dhRecbtoNotaEl = infInutEl.getChild("dhRecbto", Constants.NAMESPACE);
                String strDhRecbtoNota = "";
                Timestamp dhRecbtoNota = null;

                if (dhRecbtoNotaEl != null)
                {
                    // The first parser returns empty when the text is not in its format; the EPEC
                    // variant is then tried.
                    strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmm(dhRecbtoNotaEl.getText());

                    if (StringUtils.isEmpty(strDhRecbtoNota))
                    {
                        strDhRecbtoNota = ComercialNFEUtils.formatoddmmmaaaahhmmEpec(dhRecbtoNotaEl.getText());
                    }
                    dhRecbtoNota = TimeUtils.buildTimestamp(strDhRecbtoNota);
                }

                Element nNFInitEl = infInutEl.getChild("nNFIni", Constants.NAMESPACE);
                int nNFIni = 0;

                if (nNFInitEl != null)
                {
                    nNFIni = Integer.valueOf(nNFInitEl.getText()).intValue();
                }

                Element nNFFinEl = infInutEl.getChild("nNFFin", Constants.NAMESPACE);
                int nNFFin = 0;

                if (nNFFinEl != null)
                {
                    nNFFin = Integer.valueOf(nNFFinEl.getText()).intValue();
                }

                Element nProtEl = infInutEl.getChild("nProt", Constants.NAMESPACE);
                String nProt = "";

                if (nProtEl != null)
                {
                    nProt = nProtEl.getText();
                }

                Element serieEl = infInutEl.getChild("serie", Constants.NAMESPACE);
                String serie = "";

                if (serieEl != null)
                {
                    serie = serieEl.getText();
                }

                Element modEl = infInutEl.getChild("mod", Constants.NAMESPACE);
                int mod = 0;

                if (modEl != null)
                {
                    mod = Integer.valueOf(modEl.getText()).intValue();
                }

                // Only cStat 102 records numbers locally. Any other status is still passed to
                // montaRetornoConsulta below. The range, series and model come from the response,
                // not the request; if nNFIni and nNFFin are both absent, the loop runs once with
                // number 0.
                if (cStat == 102)
                {
                    for (int notaInutilizada = nNFIni; notaInutilizada <= nNFFin; notaInutilizada++)
                    {
                        // A failure on one number is printed and skipped, so the remaining numbers
                        // are still recorded and nothing is rolled back.
                        try
                        {
                            DynamicVO inutilizacaoNfeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("InutilizacaoNFE");
                            inutilizacaoNfeVO.setProperty("NUMNOTA", BigDecimal.valueOf(notaInutilizada));
                            inutilizacaoNfeVO.setProperty("CODEMP", inutilizacaoNFE.getCodEmp());
                            inutilizacaoNfeVO.setProperty("SERIENOTA", serie);
                            inutilizacaoNfeVO.setProperty("CODMODDOC", BigDecimal.valueOf(mod));
                            inutilizacaoNfeVO.setProperty("DTMOV", inutilizacaoNFE.getDataMov());
                            inutilizacaoNfeVO.setProperty("MOTIVO", inutilizacaoNFE.getJustificativa());
                            inutilizacaoNfeVO.setProperty("NUMPROTOC", nProt);
                            inutilizacaoNfeVO.setProperty("DHPROTOC", dhRecbtoNota);
                            dwfFacade.createEntity("InutilizacaoNFE", (EntityVO) inutilizacaoNfeVO);
                        }
                        catch (Exception igException)
                        {
                            igException.printStackTrace();
                        }

                    }

                }

                montaRetornoConsulta(respostaServico, "gerarInutilizacaoDeNumeracaoNFE", relatorioServicos, tipoEmissao);
            }
        }
        catch (InternetNotConnectedException ince)
        {
            // The original exception is not attached, so only this message reaches the caller.
            throw new Exception("Não foi possível obter conexão com a internet");
        }
        catch (InvalidXMLException ixmle)
        {
            String erros = analisaErros(ixmle.getMessage());
            // Schema validation messages containing "cvc-" are rethrown with the analysed text but
            // the original cause. Other invalid XML errors propagate unchanged.
            if (erros.indexOf("cvc-") > -1)
            {

                Exception ex = new Exception(erros);

                ex.initCause(ixmle.getCause());

                throw ex;
            }
            else
            {
                throw ixmle;
            }

        }
        catch (SanNFeException snfeex)
        {
            throw snfeex;

        }
        catch (Exception e)
        {
            throw e;
        }

    }

    public String getTextoCartaCorrecao(BigDecimal nuNota) throws Exception
    {

        JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            DynamicVO cabVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);

            // Only notes with status A may have a correction letter.
            if (!"A".equals(cabVo.asString("STATUSNFE")))
            {
                throw new MGEModelException("O envio de carta de correção só é permitido para notas aprovadas !");
            }

            // Picks the correction-letter event with the highest SEQEVENTO for the note, the most
            // recent one.
            Collection<DynamicVO> eventoNfeCol = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoNotaFiscalEletronica", "this.NUNOTA = ? AND this.CODEVENTO = ? AND this.SEQEVENTO = (SELECT MAX(SEQEVENTO) FROM TGFENFE E WHERE E.NUNOTA = ? AND E.CODEVENTO = ?)", new Object[] { nuNota, EventosNFe.CARTA_CORREACAO, nuNota, EventosNFe.CARTA_CORREACAO }));

            String texto = null;
            if (!eventoNfeCol.isEmpty())
            {
                DynamicVO eventoVo = eventoNfeCol.iterator().next();

                char[] c = eventoVo.asClob("TEXTOCORRECAO");

                // Returns null when there is no event or its text is empty.
                if (c != null && c.length > 0)
                {
                    texto = new String(c);
                }

            }

            return texto;

        }
        catch (Exception e)
        {
            MGEModelException.throwMe(e);
        }
        finally
        {
            JapeSession.close(hnd);

        }
        return "";
    }

    public boolean possuiEventoProcessado(BigDecimal nuNota) throws Exception
    {
        JapeSession.SessionHandle hnd = null;
        boolean ret = false;
        try
        {
            hnd = JapeSession.open();

            // Only correction-letter events marked as processed count; other event codes are
            // ignored.
            Collection<DynamicVO> eventoNfeCol = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoNotaFiscalEletronica", "this.NUNOTA = ? AND this.CODEVENTO = ? AND this.PROCESSADO = 'S'", new Object[] { nuNota, EventosNFe.CARTA_CORREACAO }));

            ret = !eventoNfeCol.isEmpty();

        }
        catch (Exception e)
        {
            MGEModelException.throwMe(e);
        }
        finally
        {
            JapeSession.close(hnd);

        }
        return ret;
    }

    public void enviarCartaCorrecao(BigDecimal nuNota, String texto) throws Exception
    {
        // The license is checked before any event is built or sent.
        validarLicencaDeUso();

        EventoCartaCorrecaoNFe eventoCartaCorrecaoNFe = new EventoCartaCorrecaoNFe();
        eventoCartaCorrecaoNFe.enviar(nuNota, texto);
    }

    public static void gerarLoteNFeVersao2(Collection<BigDecimal> numerosNotas) throws Exception
    {
        ServiceContext ctx = ServiceContext.getCurrent();
        Collection<BigDecimal> numeroNotasConfirmadas = new ArrayList<>();
        // confirmarNotas fills numeroNotasConfirmadas; only those notes go on to batch generation.
        BarramentoRegra.DadosBarramento dadosBarramento = confirmarNotas(numerosNotas, numeroNotasConfirmadas);

        RelatorioServicosNfe relatorioServico = null;
        if (!numeroNotasConfirmadas.isEmpty())
        {
            ServicosNFeHelper2 nfeHelper = build();
            nfeHelper.adicionaContingencias(buildContingenciasPorEmpresa(ctx));
            nfeHelper.gerarLotes(numeroNotasConfirmadas);
            relatorioServico = nfeHelper.getRelatorioServicos();
        }
        else
        {
            // An empty report is still passed on so the result is built even when no note was
            // confirmed.
            relatorioServico = new RelatorioServicosNfe();
        }
        ComercialNFEUtils.montaResultado(ctx, relatorioServico, dadosBarramento);
    }

    public static void gerarLoteNFeVersao2SemInteracao(Collection<BigDecimal> numerosNotas) throws Exception
    {
        Collection<BigDecimal> numeroNotasConfirmadas = new ArrayList<>();
        confirmarNotas(numerosNotas, numeroNotasConfirmadas);
        if (!numeroNotasConfirmadas.isEmpty())
        {
            ServicosNFeHelper2 nfeHelper = build();
            nfeHelper.gerarLotes(numeroNotasConfirmadas, false);
        }
        else
        {
            // With no interaction there is no report to show, so having no confirmed note is an
            // error.
            throw new Exception(I18nServerSideBundle.getString("loteNaoEnviado", ServicosNFeHelper2.class));
        }
    }

    private static Collection<BigDecimal> buildListaNotas(ServiceContext ctx) throws Exception
    {
        Element notasElement = XMLUtils.getRequiredChild(ctx.getRequestBody(), "notas");
        return XMLUtils.getChildrenContentAsBigDecimalCollection(notasElement, "nunota");
    }

    private void salvaChaveCabNota(DynamicVO notaVO, DocumentoEletronico nfe, String ambiente)
    {
        // These fields are what atualizarTipoEmissaoNotas reads back. The emission type stored
        // here must match the one embedded in CHAVENFE.
        notaVO.setProperty("NUMALEATORIO", BigDecimalUtil.valueOf(nfe.chave.getNumeroAleatorio()));
        notaVO.setProperty("CHAVENFE", nfe.chave.getChave());
        notaVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(nfe.chave.getTipoEmissao()));
        notaVO.setProperty("TPAMBNFE", ambiente);

        Timestamp now = TimeUtils.getNow();
        Timestamp dataMovimento = notaVO.asTimestamp("DTMOV");

        // Only records the time when the movement date is today
        if (TimeUtils.compareOnlyDates(dataMovimento, now) == 0)
        {
            notaVO.setProperty("HRMOV", TimeUtils.timestamp2BigDecimal(now));
        }
    }

    /**
     * Shared state for one event submission on a single note.
     */
    private abstract class EventoNFe
    {
        protected Element retEventoElem;
        protected Element envEventoElem;
        protected Collection<Element> xmlEpec;
        protected Map<String, BigDecimal> notaPorChave;
        private RelatorioServicosNfe relatorioServicosNfe;
        protected BigDecimal nuNota;
        protected Empresa empresa;
        protected ModeloDocumento modeloDocumento;
        protected String chaveNfe;
        protected String opcaoEnvio;
        protected JapeSession.SessionHandle hnd;
    }
}
