package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.exception.InvalidXMLException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.ValidadorCpfCnpj;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.jdom.Element;

public class ServicosNFeHelper {

    private InformacoesLoteNfe informacoesLoteNfe;

    /**
     * Returns null rather than an empty map when the batch has no XML, so callers must tell
     * "nothing to validate" apart from "validated with no errors".
     */
    private Map<BigDecimal, String> validacaoBasicaSanNFE() throws Exception {
        if (this.informacoesLoteNfe.getXmlNotas().isEmpty()) {
            return null;
        }

        JapeSession.SessionHandle hnd = null;
        final Map<BigDecimal, String> errosValidacaoBasica = new HashMap<BigDecimal, String>();
        // This is the same collection the batch holds, not a copy, so removals below change the
        // batch's selection directly.
        final Collection<BigDecimal> lisNotasValidadas = this.informacoesLoteNfe.getLisNotasSelecionadas();

        try {
            hnd = JapeSession.open();

            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {

                    // An explicit iterator is needed because failing notes are removed while
                    // looping; removing through the map itself would throw
                    // ConcurrentModificationException.
                    Iterator<Map.Entry<BigDecimal, Element>> iterator = ServicosNFeHelper.this.informacoesLoteNfe.getXmlNotas().entrySet().iterator();
                    while (iterator.hasNext()) {

                        Map.Entry<BigDecimal, Element> entry = iterator.next();
                        BigDecimal nuNota = entry.getKey();

                        PersistentLocalEntity cabNotaEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
                        DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();

                        Element nfeEl = (Element) entry.getValue();
                        // The layout version depends only on the batch company, so every note in
                        // the batch is wrapped with the same version.
                        final String versaoLayout = ComercialNFEUtils.getVersaoLayout(ServicosNFeHelper.this.informacoesLoteNfe.getCodEmpLote(), "enviNFe");

                        final String strXmNota = montarXMLNFE(versaoLayout, "1", XMLUtils.elementToString(nfeEl, "UTF-8"));
                        try {
                            SanNFe.getInstance().validarNota(XMLUtils.buildDocumentFromString(strXmNota), buildParamSanNfe());
                        } catch (Exception e) {
                            // Only an InvalidXMLException anywhere in the cause chain counts as a
                            // validation failure of the note; any other error is rethrown and
                            // aborts the whole transaction.
                            if (ExceptionIterator.isCausedBy(e, InvalidXMLException.class)) {
                                String erros = analisaErros(e.getMessage());
                                // Drops the note from the XML to be sent, so only notes that
                                // passed validation remain in the batch.
                                iterator.remove();
                                // Removal matches by BigDecimal.equals, which also compares scale,
                                // so the NUNOTA here must have the same scale as the values in the
                                // selection.
                                lisNotasValidadas.remove(cabVO.asBigDecimal("NUNOTA"));
                                // Messages are capped at 4000 characters and then trimmed; a
                                // 5000-character message keeps its first 4000.
                                errosValidacaoBasica.put(cabVO.asBigDecimal("NUNOTA"), (erros.length() > 4000) ? erros.substring(0, 4000).trim() : erros);
                                // Status "V" is written back in the same transaction, so a later
                                // error in the loop rolls it back too.
                                cabVO.setProperty("STATUSNFE", "V");
                                cabNotaEntity.setValueObject((EntityVO) cabVO);
                            } else {
                                throw e;
                            }
                        }
                    }
                    ServicosNFeHelper.this.informacoesLoteNfe.setLisNotasSelecionadas(lisNotasValidadas);
                }

            });
        } finally {
            JapeSession.close(hnd);
        }
        return errosValidacaoBasica;
    }

    /**
     * The checks run in this order so that each one can assume the previous passed: non-empty,
     * exactly 14 characters, not all zeros, then the check digits.
     */
    private void validacoesCNPJ() throws Exception {
        String ZEROS_CNPJ = StringUtils.stringZero("0", 14);
        DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa",
                new Object[] { BigDecimalUtil.valueOf(this.informacoesLoteNfe.getCodEmpLote()) });
        // CNPJ da empresa
        if (StringUtils.getEmptyAsNull(empVO.asString("CGC")) == null) {
            throw new Exception("CNPJ da empresa emitente vazio!");
        }
        // Reached only when CGC is non-empty, so length() cannot hit a null here.
        if (empVO.asString("CGC").length() != 14) {
            throw new Exception("CNPJ da empresa emitente não possui 14 caracteres!");
        }
        if (empVO.asString("CGC").equals(ZEROS_CNPJ)) {
            throw new Exception("CNPJ da empresa emitente não pode ser igual a zero!");
        }
        ValidadorCpfCnpj val = new ValidadorCpfCnpj();
        val.setNumber(empVO.asString("CGC"));
        val.setTypenumber(2);
        if (!val.isValid()) {
            throw new Exception("CNPJ da empresa emitente da nota está inválido! ");
        }
    }

    /**
     * Returns true when the note may be cancelled normally, and false when it is older than 7
     * days; in that case it either already has a protocol or is queued for the over-tolerance
     * flow.
     */
    private boolean validarCancelamentoNFE(CentralCabecalhoNota.CancelamentoNotaCtx cancelCtx) throws Exception {
        // DENEGADA is tested first only to give it its own message; the next check would reject it
        // anyway.
        if ("D".equals(cancelCtx.cabVO.asString("STATUSNFE"))) {
            throw new IllegalStateException(new StringBuilder().append("Nota ").append(cancelCtx.cabVO.asBigDecimal("NUNOTA")).append(" DENEGADA não pode ser Cancelada.")
                    .toString());
        }
        if (!"A".equals(cancelCtx.cabVO.asString("STATUSNFE"))) {
            throw new IllegalStateException(new StringBuilder().append("Nota ").append(cancelCtx.cabVO.asBigDecimal("NUNOTA"))
                    .append(" não está aprovada na SEFAZ, ela não pode ser cancelada.").toString());
        }

        int qtdDiasNeg = TimeUtils.getDifference(new Timestamp(System.currentTimeMillis()), cancelCtx.cabVO.asTimestamp("DTNEG"));
        String ufOrigem = cancelCtx.cabVO.asString("Empresa.Cidade.UnidadeFederativa.UF");

        // Exactly 7 days still counts as within tolerance; the parameter name reflects the same
        // limit, since 7 days × 24 h = 168 h.
        if (qtdDiasNeg > 7) {
            CentralCabecalhoNota.ProtocoloCancelamentoNfeAcimaTolerancia protocolo = cancelCtx.getProtocoloCancelamento();
            // When a protocol number is already present, none of the checks below run and the
            // method returns false.
            if (protocolo == null || StringUtils.isEmpty(protocolo.getNumeroProtocolo())) {

                String paramEstadosCancelamento7dias = (String) MGECoreParameter.getParameter("mge.comercial.nfe.estados.cancelamento.168h");

                // The parameter is matched as a substring, so a value such as "SP,RJ" accepts UF
                // "SP"; an empty parameter blocks every late cancellation.
                if (StringUtils.isEmpty(paramEstadosCancelamento7dias) || (paramEstadosCancelamento7dias.indexOf(ufOrigem) < 0)) {
                    throw new Exception("Cancelamento de nota de NF-e só pode ser feito em até 7 dias da emissão da nota.");
                }

                Element nota = new Element("nota");
                XMLUtils.setAttibuteValue(nota, "nuNota", cancelCtx.cabVO.asBigDecimal("NUNOTA"));
                XMLUtils.setAttibuteValue(nota, "numeroNota", cancelCtx.cabVO.asBigDecimal("NUMNOTA"));
                // Several notes cancelled in one request are appended under a single
                // "cancelamento" element instead of replacing each other.
                if (ServiceContext.getCurrent().hasClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia")) {
                    Element cancelamento = (Element) ServiceContext.getCurrent().getClientEvents().get("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia");
                    cancelamento.addContent(nota);
                } else {
                    Element cancelamento = new Element("cancelamento");
                    cancelamento.addContent(nota);
                    ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia", cancelamento);
                }
            }
            return false;
        }
        return true;
    }




    /**
     * Non-static inner class, so an instance can only be created through an enclosing
     * ServicosNFeHelper.
     */
    public class DadosNotaNFE {

        private BigDecimal numAlteatorio;
        private String chaveNFE;
        private int numNota;
        private int tpEmisNFE;

        public DadosNotaNFE() {
            this.numAlteatorio = BigDecimalUtil.valueOf(0L);
            this.chaveNFE = "";
            this.numNota = 0;
            this.tpEmisNFE = 0;
        }

        /**
         * Parameter order differs from the field order: the number comes before the key.
         */
        public DadosNotaNFE(BigDecimal numAlteatorio, int numNota, String chaveNFE, int tpEmisNFE) {
            this.numAlteatorio = numAlteatorio;
            this.numNota = numNota;
            this.chaveNFE = chaveNFE;
            this.tpEmisNFE = tpEmisNFE;
        }

        public String getChaveNFE() {
            return this.chaveNFE;
        }

        public BigDecimal getNumAlteatorio() {
            return this.numAlteatorio;
        }

        public int getNumNota() {
            return this.numNota;
        }

        public int getTpEmisNFE() {
            return this.tpEmisNFE;
        }

        public void setChaveNFE(String chaveNFE) {
            this.chaveNFE = chaveNFE;
        }

        public void setNumAlteatorio(BigDecimal numAlteatorio) {
            this.numAlteatorio = numAlteatorio;
        }

        public void setNumNota(int numNota) {
            this.numNota = numNota;
        }

        public void setTpEmisNFE(int tpEmisNFE) {
            this.tpEmisNFE = tpEmisNFE;
        }

    }

    // Informações referente ao lote de notas
    public static class InformacoesLoteNfe {

        private Collection<BigDecimal> lisNotasSelecionadas;
        private Map<String, BigDecimal> notasPorChaveNfe;
        private Map<BigDecimal, Element> xmlNotas;
        private Map<BigDecimal, Element> xmlNotasDpec;
        private String numReceb;
        private String strUFServico;
        private String tMed;
        private boolean loteEnviado;
        private int codEmpLote;
        private int nuLote;
        private int servicoAtivo;

        public InformacoesLoteNfe() {
            this.lisNotasSelecionadas = new ArrayList<BigDecimal>();
            this.notasPorChaveNfe = new HashMap<String, BigDecimal>();
            this.xmlNotas = new HashMap<BigDecimal, Element>();
            this.xmlNotasDpec = new HashMap<BigDecimal, Element>();

            this.numReceb = "";
            this.strUFServico = "";
            this.tMed = "";
            // A new batch starts as already sent; callers must clear this flag explicitly.
            this.loteEnviado = true;

            // -1 marks company and batch number as not yet set.
            this.codEmpLote = -1;
            this.nuLote = -1;
            this.servicoAtivo = 0;
        }

        public int getCodEmpLote() {
            return this.codEmpLote;
        }

        public Collection<BigDecimal> getLisNotasSelecionadas() {
            return this.lisNotasSelecionadas;
        }

        public Map<String, BigDecimal> getNotasPorChaveNfe() {
            return this.notasPorChaveNfe;
        }

        public int getNuLote() {
            return this.nuLote;
        }

        public String getNumReceb() {
            return this.numReceb;
        }

        public int getServicoAtivo() {
            return this.servicoAtivo;
        }

        public String getStrUFServico() {
            return this.strUFServico;
        }

        public String getTMed() {
            return this.tMed;
        }

        public Map<BigDecimal, Element> getXmlNotas() {
            return this.xmlNotas;
        }

        public Map<BigDecimal, Element> getXmlNotasDpec() {
            return this.xmlNotasDpec;
        }

        public boolean isLoteEnviado() {
            return this.loteEnviado;
        }

        public void setCodEmpLote(int codEmpLote) {
            this.codEmpLote = codEmpLote;
        }

        public void setLisNotasSelecionadas(Collection<BigDecimal> lisNotasSelecionadas) {
            this.lisNotasSelecionadas = lisNotasSelecionadas;
        }

        public void setLoteEnviado(boolean loteEnviado) {
            this.loteEnviado = loteEnviado;
        }

        public void setNotasPorChaveNfe(Map<String, BigDecimal> notasPorChaveNfe) {
            this.notasPorChaveNfe = notasPorChaveNfe;
        }

        public void setNuLote(int nuLote) {
            this.nuLote = nuLote;
        }

        public void setNumReceb(String numReceb) {
            this.numReceb = numReceb;
        }

        public void setServicoAtivo(int servicoAtivo) {
            this.servicoAtivo = servicoAtivo;
        }

        public void setStrUFServico(String strUFServico) {
            this.strUFServico = strUFServico;
        }

        public void setTMed(String med) {
            this.tMed = med;
        }

        public void setXmlNotas(Map<BigDecimal, Element> xmlNotasEnvio) {
            this.xmlNotas = xmlNotasEnvio;
        }

        public void setXmlNotasDpec(Map<BigDecimal, Element> xmlNotasDpec) {
            this.xmlNotasDpec = xmlNotasDpec;
        }

    }

    /**
     * The numbering range runs from nuIni to nuFin for one company, series and model.
     */
    public static class InutilizaNFE {

        BigDecimal codEmp;
        String serieNota;
        BigDecimal nuIni;
        BigDecimal nuFin;
        String justificativa;
        Timestamp dataMov;
        String modelo;

        public BigDecimal getCodEmp() {
            return this.codEmp;
        }

        public Timestamp getDataMov() {
            return this.dataMov;
        }

        public String getJustificativa() {
            return this.justificativa;
        }

        public String getModelo() {
            return this.modelo;
        }

        public BigDecimal getNuFin() {
            return this.nuFin;
        }

        public BigDecimal getNuIni() {
            return this.nuIni;
        }

        public String getSerieNota() {
            return this.serieNota;
        }

        public void setCodEmp(BigDecimal codEmp) {
            this.codEmp = codEmp;
        }

        public void setDataMov(Timestamp dataMov) {
            this.dataMov = dataMov;
        }

        public void setJustificativa(String justificativa) {
            this.justificativa = justificativa;
        }

        public void setModelo(String modelo) {
            this.modelo = modelo;
        }

        public void setNuFin(BigDecimal nuFin) {
            this.nuFin = nuFin;
        }

        public void setNuIni(BigDecimal nuIni) {
            this.nuIni = nuIni;
        }

        public void setSerieNota(String serieNota) {
            this.serieNota = serieNota;
        }

    }

    /**
     * Holds the outcome of a cancellation request: service status, protocol number and receipt
     * time.
     */
    public static class ResultadoCancelamentoNFe {
        private ServicosNFeHelper2.RelatorioServicosNfe relatorioServNFe;
        private Timestamp dhRecbtoNota;
        private String nroProtocolo;
        private int statusServ;

        public Timestamp getDhRecbtoNota() {
            return this.dhRecbtoNota;
        }

        public String getNroProtocolo() {
            return this.nroProtocolo;
        }

        public ServicosNFeHelper2.RelatorioServicosNfe getRelatorioServNFe() {
            return this.relatorioServNFe;
        }

        public int getStatusServ() {
            return this.statusServ;
        }

        public void setRelatorioServNFe(ServicosNFeHelper2.RelatorioServicosNfe relatorioServNFe) {
            this.relatorioServNFe = relatorioServNFe;
        }

        public void setNroProtocolo(String nroProtocolo) {
            this.nroProtocolo = nroProtocolo;
        }

        public void setDhRecbtoNota(Timestamp dhRecbtoNota) {
            this.dhRecbtoNota = dhRecbtoNota;
        }

        public void setStatusServ(int statusServ) {
            this.statusServ = statusServ;
        }

    }

    /**
     * A description and value pair, both kept as text.
     */
    public static class ResultadoServico {
        String descricao;
        String valor;

        public ResultadoServico() {
        }

        public ResultadoServico(String descr, String vlr) {
            this.descricao = descr;
            this.valor = vlr;
        }

        public String getDescricao() {
            return this.descricao;
        }

        public String getValor() {
            return this.valor;
        }

        public void setDescricao(String descricao) {
            this.descricao = descricao;
        }

        public void setValor(String valor) {
            this.valor = valor;
        }

    }
}
