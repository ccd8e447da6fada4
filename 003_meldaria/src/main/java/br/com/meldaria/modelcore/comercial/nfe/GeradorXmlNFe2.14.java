package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Map;

import org.jdom.Element;

/**
 * NF-e XML generator. Among others, builds the import declaration
 * (DI/adi), medicine, new vehicle, transport, carrier and transport vehicle
 * groups of the document.
 */
public class GeradorXmlNFe2 {

    private static final DateFormat yyyyMMddHifenFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final DecimalFormat dfValor2_en = new DecimalFormat("#0.00", DS_POINT);
    private static final DecimalFormat dfValor3_en = new DecimalFormat("#0.000", DS_POINT);
    private NativeSql queTGFIDI;
    private NativeSql queTGFIAD;
    private ResultSet rsetTGFCAB;
    private DynamicVO tipoOperacaoVO;
    private DynamicVO produtoVO;
    private Map<Timestamp, BigDecimal> cacheTabelaMedicamentos;
    private Map<String, BigDecimal> cachePrecoMedicamento;
    private EntityFacade dwfFacade;
    private TotaisItens totaisItens;
    private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;
    private boolean ehVersaoNFe3 = false;
    private boolean ehNFCe = false;
    private int versaoNFe;

    private class VeiculoTransportador {
        String antt;
        String placa;
        String siglaUf;
        int codigoUf;
    }

    private void adicionarInformacoesImportacao(Element parentElemen) throws Exception {
        // Items flagged without import declarations produce no DI group and run no query.
        if (!totaisItens.temTGFIDI) {
            return;
        }

        ResultSet rsetTGFIDI = null;

        try {
            // Declarations are read for the current grouped item's SEQUENCIA.
            queTGFIDI.setNamedParameter("SEQUENCIA", iteAgrupada.getInt("SEQUENCIA"));

            rsetTGFIDI = queTGFIDI.executeQuery();
            while (rsetTGFIDI.next()) {
                Element diEl = new Element("DI");
                XMLUtils.addContentElement(diEl, "nDI", ComercialNFEUtils.trocaCaracterPorEspaco(StringUtils.getNullAsEmpty(rsetTGFIDI.getString("NRODOCUMENTO"))));
                XMLUtils.addContentElement(diEl, "dDI", yyyyMMddHifenFormat.format(rsetTGFIDI.getTimestamp("DTREGISTRO")));

                String xLocDesemb = NFeUtils.removeCaracteresEspeciais(rsetTGFIDI.getString("LOCDESEMBARACO"));
                XMLUtils.addContentElement(diEl, "xLocDesemb", xLocDesemb);
                XMLUtils.addContentElement(diEl, "UFDesemb", rsetTGFIDI.getString("UF"));
                XMLUtils.addContentElement(diEl, "dDesemb", yyyyMMddHifenFormat.format(rsetTGFIDI.getTimestamp("DTDESEMBARACO")));

                if (ehVersaoNFe3) {

                    // Each import field is taken from the DI row first and falls back to the note
                    // header; if both are empty the note cannot be generated.
                    String tpViaTransp = rsetTGFIDI.getString("VIATRANSP");
                    if (StringUtils.isEmpty(tpViaTransp)) {
                        tpViaTransp = rsetTGFCAB.getString("VIATRANSP");
                    }

                    if (StringUtils.isEmpty(tpViaTransp)) {
                        throw new Exception("Necessário informar 'Tipo de Transporte' para Nota de Importação. Verifique as informações no Cabecalho da Nota/Itens de Importacão.");
                    }

                    // Integer.valueOf throws NumberFormatException if VIATRANSP holds anything
                    // that is not a whole number.
                    XMLUtils.addContentElement(diEl, "tpViaTransp", Integer.valueOf(tpViaTransp));

                    // Marinha mercante
                    if (Integer.valueOf(tpViaTransp) == 1) {
                        XMLUtils.addContentElement(diEl, "vAFRMM", dfValor2_en.format(BigDecimalUtil.getValueOrZero(rsetTGFIDI.getBigDecimal("VLRAFRMM"))));
                    }

                    String tpIntermedio = rsetTGFIDI.getString("TIPPROCIMP");
                    if (StringUtils.isEmpty(tpIntermedio)) {
                        tpIntermedio = rsetTGFCAB.getString("TIPPROCIMP");
                    }

                    if (StringUtils.isEmpty(tpIntermedio)) {
                        throw new Exception("Necessário informar 'Tipo Processo de Importação' para Nota de Importação. Verifique as informações no Cabecalho da Nota/Itens de Importacão.");
                    }

                    // Letter codes C, O and E are translated to 1, 2 and 3; any other value is
                    // written unchanged.
                    if ("C".equals(tpIntermedio)) {
                        tpIntermedio = "1";
                    } else if ("O".equals(tpIntermedio)) {
                        tpIntermedio = "2";
                    } else if ("E".equals(tpIntermedio)) {
                        tpIntermedio = "3";
                    }

                    XMLUtils.addContentElement(diEl, "tpIntermedio", tpIntermedio);

                    // Acquirer CNPJ and UF are required only for intermediation types 2 and 3.
                    if ("2".equals(tpIntermedio) || "3".equals(tpIntermedio)) {
                        String cnpjAdquirente = rsetTGFIDI.getString("CNPJADQUIRENTE");
                        if (StringUtils.isEmpty(cnpjAdquirente)) {
                            cnpjAdquirente = rsetTGFCAB.getString("CNPJADQUIRENTE");
                        }

                        if (StringUtils.isEmpty(cnpjAdquirente)) {
                            throw new Exception("Necessário informar 'CNPJ do Adquirente' para Nota de Importação. Verifique as informações no Cabecalho da Nota/Itens de Importacão.");
                        }

                        // The CNPJ is normalised to 14 positions by stringZero.
                        XMLUtils.addContentElement(diEl, "CNPJ", StringUtils.stringZero(cnpjAdquirente, 14));

                        String ufTerceiro = rsetTGFIDI.getString("UFADQUIRENTE");
                        if (StringUtils.isEmpty(ufTerceiro)) {
                            ufTerceiro = rsetTGFCAB.getString("UFADQUIRENTE");
                        }

                        if (StringUtils.isEmpty(ufTerceiro)) {
                            throw new Exception("Necessário informar 'UF do Adquirente' para Nota de Importação. Verifique as informações no Cabecalho da Nota/Itens de Importacão.");
                        }

                        XMLUtils.addContentElement(diEl, "UFTerceiro", ufTerceiro);
                    }
                }

                XMLUtils.addContentElement(diEl, "cExportador", rsetTGFIDI.getString("CODEXPORTADOR"));

                // Parameters are set again for every DI row, so each query reads only the
                // additions of this note, item and DI.
                queTGFIAD.setNamedParameter("NUNOTA", rsetTGFCAB.getInt("NUNOTA"));
                queTGFIAD.setNamedParameter("SEQUENCIA", iteAgrupada.getInt("SEQUENCIA"));
                queTGFIAD.setNamedParameter("SEQDI", rsetTGFIDI.getInt("SEQDI"));

                ResultSet rsTGFIAD = null;
                try {
                    rsTGFIAD = queTGFIAD.executeQuery();
                    while (rsTGFIAD.next()) {
                        Element adiEl = new Element("adi");
                        XMLUtils.addContentElement(adiEl, "nAdicao", rsTGFIAD.getInt("NROADICAO"));
                        XMLUtils.addContentElement(adiEl, "nSeqAdic", rsTGFIAD.getInt("SEQAD"));
                        // A null or empty manufacturer code becomes an empty string before the
                        // character replacement.
                        XMLUtils.addContentElement(adiEl, "cFabricante", ComercialNFEUtils.trocaCaracterPorEspaco(StringUtils.getNullAsEmpty(rsTGFIAD.getString("CODFABRICANTE")).equals("") ? "" : rsTGFIAD.getString("CODFABRICANTE")));

                        // vDescDI is written only for a non-zero discount; a NULL VLRDESC reads as
                        // 0 and is skipped.
                        if (rsTGFIAD.getDouble("VLRDESC") != 0) {
                            XMLUtils.addContentElement(adiEl, "vDescDI", dfValor2_en.format(rsTGFIAD.getDouble("VLRDESC")));
                        }

                        String nDraw;
                        // NUMACDRAW comes from the DI row, so every addition of the same DI
                        // repeats it.
                        if ((nDraw = StringUtils.getEmptyAsNull(rsetTGFIDI.getString("NUMACDRAW"))) != null) {
                            XMLUtils.addContentElement(adiEl, "nDraw", nDraw);
                        }

                        diEl.addContent(adiEl);
                    }
                } finally {
                    // The addition result set is closed before the next DI row runs the same query
                    // again.
                    JdbcUtils.closeResultSet(rsTGFIAD);
                }

                // The DI is attached only after all its adi children are added.
                parentElemen.addContent(diEl);
            }
        } finally {
            JdbcUtils.closeResultSet(rsetTGFIDI);
        }
    }

    /**
     * Returns null for NFC-e and for products that are not medicines, so callers must skip a null
     * group.
     */
    private Element gerarInformacoesMedicamento() throws Exception {
        if (!ehNFCe && ComercialUtils.isMedicamento(produtoVO)) {
            Element medEl = new Element("med");
            // From versaoNFe 600 on only the ANVISA code is sent, zero-filled to 13 positions;
            // below that, lot and dates are added instead.
            if (versaoNFe >= 600) {
                XMLUtils.addContentElement(medEl, "cProdANVISA", StringUtils.stringZero(ComercialNFEUtils
                        .trocaCaracterPorEspaco(StringUtils.getNullAsEmpty(produtoVO.asString("CODANVISA"))), 13));
            } else {
                addInformacoesLoteDtFabDtVal(medEl);
            }
            Timestamp dataNegociacao = rsetTGFCAB.getTimestamp("DTNEG");
            // Keyed by the negotiation date; a missing entry leaves numeroTabela null.
            BigDecimal numeroTabela = cacheTabelaMedicamentos.get(dataNegociacao);
            BigDecimal codigoProduto = produtoVO.asBigDecimal("CODPROD");

            BigDecimal codigoLocalOrigem = iteAgrupada.getBigDecimal("CODLOCALORIG");
            String controle = iteAgrupada.getString("CONTROLE");
            // Example: table 3, product 1001, origin 0, controle "L1" gives
            // "3:1001:0:yyyy-MM-dd:L1"; a null part is written as "null", so such keys still stay
            // distinct per date and lot.
            String chavePreco = numeroTabela + ":" + codigoProduto + ":" + codigoLocalOrigem + ":"
                    + yyyyMMddHifenFormat.format(dataNegociacao) + ":" + controle;

            BigDecimal precoMedicamento = cachePrecoMedicamento.get(chavePreco);
            // A null price is stored as null, so the next get misses again and obtemPreco3 is
            // called once more for that key.
            if (precoMedicamento == null) {
                precoMedicamento = ComercialUtils.obtemPreco3(numeroTabela, codigoProduto, codigoLocalOrigem,
                        dataNegociacao, controle);
                cachePrecoMedicamento.put(chavePreco, precoMedicamento);
            }
            // A price that is still null is written as 0.00.
            XMLUtils.addContentElement(medEl, "vPMC", dfValor2_en.format(BigDecimalUtil.getValueOrZero(precoMedicamento)));
            return medEl;
        } else {
            return null;
        }
    }

    private void validaData(Timestamp data, String nomeData) throws Exception {
        if (data == null) {
            // Both branches throw, so the year check below is never reached with a null date.
            if (versaoNFe >= 600) {
                throw new Exception("Produto " + produtoVO.asBigDecimal("CODPROD")
                        + " foi informado sem a " + nomeData + ". "
                        + "Este dado será gerado no grupo de rastreamento do XML da NF-e conforme legislação.");
            } else {
                throw new Exception("Produto " + produtoVO.asBigDecimal("CODPROD") + ", foi informado com"
                        + " Gênero 30 - Medicamentos, e não foi configurado o controle adicional de estoque por lote"
                        + " e informações necessárias: " + "Lote, Data de fabricação e validade, e valor de tabela PMC."
                        + " Estes dados serão gerados no XML da NF-e conforme legislação.");
            }
        }

        int ano = TimeUtils.getValueFieldTimestamp(data, GregorianCalendar.YEAR);
        // Dates must fall in 2000 to 2099 inclusive, e.g. 1999 or 2100 are rejected.
        if (ano < 2000 || ano > 2099) {
            throw new Exception("O ano da " + nomeData + " deve estar entre 2000 e 2099.");
        }
    }

    /**
     * Returns null for NFC-e, when the operation type does not ask for the vehicle group, or when
     * the product has no vehicle row.
     */
    private Element gerarInformacoesVeiculosNovos() throws Exception {
        String gerarTagNfe = tipoOperacaoVO.asString("GERARTAGJNFE");
        if (!ehNFCe && "S".equalsIgnoreCase(gerarTagNfe)) {
            FinderWrapper finder = new FinderWrapper("Veiculo", "this.CODPROD = ?",
                    new Object[]{produtoVO.asBigDecimal("CODPROD")});
            Collection<DynamicVO> veiculos = dwfFacade.findByDynamicFinderAsVO(finder);
            if (veiculos.isEmpty()) {
                return null;
            }
            // With several vehicle rows for the product only the first one returned is used.
            DynamicVO veiculoVO = veiculos.iterator().next();
            Element veicProd = new Element("veicProd");

            String tpOp = StringUtils.getNullAsEmpty(rsetTGFCAB.getString("TIPOPTAGJNFE"));

            XMLUtils.addContentElement(veicProd, "tpOp", tpOp);
            XMLUtils.addContentElement(veicProd, "chassi", StringUtils.getNullAsEmpty(veiculoVO.asString("CHASSIS")));
            XMLUtils.addContentElement(veicProd, "cCor", StringUtils.getNullAsEmpty(veiculoVO.asString("CORFAB")));
            XMLUtils.addContentElement(veicProd, "xCor", StringUtils.getNullAsEmpty(veiculoVO.asString("COR")));
            XMLUtils.addContentElement(veicProd, "pot", StringUtils.getNullAsEmpty(veiculoVO.asString("CAPPOTCIL")));
            XMLUtils.addContentElement(veicProd, "cilin", StringUtils.getNullAsEmpty(veiculoVO.asString("POTENCIA")));
            XMLUtils.addContentElement(veicProd, "pesoL", dfValor3_en.format(produtoVO.asDouble("PESOLIQ")));
            XMLUtils.addContentElement(veicProd, "pesoB", dfValor3_en.format(produtoVO.asDouble("PESOBRUTO")));
            XMLUtils.addContentElement(veicProd, "nSerie", StringUtils.getNullAsEmpty(veiculoVO.asString("SERIAL")));

            // The fuel code is zero-filled to 2 positions, as is cCorDENATRAN below.
            String tpComb = StringUtils.stringZero(veiculoVO.asString("COMBUSTIVEL"), 2);

            XMLUtils.addContentElement(veicProd, "tpComb", tpComb);
            XMLUtils.addContentElement(veicProd, "nMotor", StringUtils.getNullAsEmpty(veiculoVO.asString("NUMMOTOR")));
            XMLUtils.addContentElement(veicProd, "CMT", StringUtils.getNullAsEmpty(veiculoVO.asString("CMKG")));
            XMLUtils.addContentElement(veicProd, "dist", StringUtils.getNullAsEmpty(veiculoVO.asString("DISTEIXOS")));

            String renavam = veiculoVO.asString("RENAVAM");
            if (StringUtils.isEmpty(renavam)) {
                XMLUtils.addContentElement(veicProd, "RENAVAM", NFeUtils.removeCaracteresEspeciais(renavam));
            }
            XMLUtils.addContentElement(veicProd, "anoMod", veiculoVO.asBigDecimal("ANOMOD"));
            XMLUtils.addContentElement(veicProd, "anoFab", veiculoVO.asBigDecimal("ANOFABRIC"));
            XMLUtils.addContentElement(veicProd, "tpPint", StringUtils.getNullAsEmpty(veiculoVO.asString("TIPINT")));
            XMLUtils.addContentElement(veicProd, "tpVeic", veiculoVO.asBigDecimal("TIPVEI"));
            XMLUtils.addContentElement(veicProd, "espVeic", veiculoVO.asBigDecimal("ESPVEI"));
            XMLUtils.addContentElement(veicProd, "VIN", StringUtils.getNullAsEmpty(veiculoVO.asString("CONDVIN")));
            XMLUtils.addContentElement(veicProd, "condVeic", veiculoVO.asBigDecimal("CONDVEI"));
            XMLUtils.addContentElement(veicProd, "cMod", veiculoVO.asBigDecimal("CODMARCAMOD"));

            String corDenatran = StringUtils.stringZero(veiculoVO.asInt("CORDENATRAN"), 2);

            XMLUtils.addContentElement(veicProd, "cCorDENATRAN", corDenatran);
            XMLUtils.addContentElement(veicProd, "lota", veiculoVO.asBigDecimal("MAXLOTACAO"));
            XMLUtils.addContentElement(veicProd, "tpRest", veiculoVO.asBigDecimal("RESTRICAO"));
            return veicProd;
        } else {
            return null;
        }
    }

    private void addTransporte(Element infNfe) throws Exception {
        Element transp = new Element("transp");
        int modFrete;
        // Freight mode from CIF_FOB: C gives 0, T gives 2, S gives 9, R gives 3, D gives 4, and
        // any other value, null included, gives 1.
        if ("C".equals(rsetTGFCAB.getString("CIF_FOB"))) {
            modFrete = 0;
        } else if ("T".equals(rsetTGFCAB.getString("CIF_FOB"))) {
            modFrete = 2;
        } else if ("S".equals(rsetTGFCAB.getString("CIF_FOB"))) {
            modFrete = 9;
        } else if ("R".equals(rsetTGFCAB.getString("CIF_FOB"))) {
            modFrete = 3;
        } else if ("D".equals(rsetTGFCAB.getString("CIF_FOB"))) {
            modFrete = 4;
        } else {
            modFrete = 1;
        }
        XMLUtils.addContentElement(transp, "modFrete", modFrete);
        addTransportadora(transp);
        // NFC-e never carries the transport vehicle group.
        if (!ehNFCe) {
            addVeicTransp(transp);
        }

        boolean enviaVolume = true;
        
        // The system parameter is read on every call.
        JapeWrapper ParametroDAO = JapeFactory.dao("ParametroSistema");
        DynamicVO parametro = ParametroDAO.findByPK("TOPNAOENVIAVOL", 0);
        
        if (parametro != null){
            // The text is split on every non-digit, so separators such as commas, spaces or
            // semicolons all work; "5, 12" gives "5", "" and "12", and the empty pieces never
            // match an operation code.
            String[] listaTops = parametro.asString("TEXTO").split("[^0-9]");    
            // Volumes are left out only when the note's CODTIPOPER, as text, is one of the listed
            // codes; without the parameter row volumes are always sent.
            if (listaTops.length > 0 && Arrays.asList(listaTops).contains(rsetTGFCAB.getBigDecimal("CODTIPOPER").toString())){
                enviaVolume = false;
            }            
        }        
        
        if (enviaVolume){
             addVol(transp);
        }
        
        infNfe.addContent(transp);
    }

    private void addTransportadora(Element transp) throws Exception {
        // getInt returns 0 for SQL NULL, so a note with no carrier code and one with code 0 both
        // produce no transporta group.
        if (rsetTGFCAB.getInt("CODPARCTRANSP") == 0) {
            return;
        }
        DynamicVO transportadoraVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[]{rsetTGFCAB.getBigDecimal("CODPARCTRANSP")});
        Element transporta = new Element("transporta");
        // "0" marks that no state registration is emitted; only non-individual carriers with
        // IDENTINSCESTAD filled replace it.
        String inscricaoEstadual = "0";
        if ("F".equals(transportadoraVO.asString("TIPPESSOA"))) {
            if (!StringUtils.isEmpty(transportadoraVO.asString("CGC_CPF"))) {
                XMLUtils.addContentElement(transporta, "CPF", transportadoraVO.asString("CGC_CPF"));
            }
        } else {
            if (!StringUtils.isEmpty(transportadoraVO.asString("CGC_CPF"))) {
                XMLUtils.addContentElement(transporta, "CNPJ", transportadoraVO.asString("CGC_CPF"));
            }
            if (!StringUtils.isEmpty(transportadoraVO.asString("IDENTINSCESTAD"))) {
                inscricaoEstadual = NFeUtils.formataInscricaoEstadual(transportadoraVO.asString("IDENTINSCESTAD"), NFeUtils.InscricaoEstadual.TRANSPORTADORA);
            }
        }
        String razaoSocial = NFeUtils.removeCaracteresEspeciais(transportadoraVO.asString("RAZAOSOCIAL"));
        XMLUtils.addContentElement(transporta, "xNome", razaoSocial);

        if (!"0".equals(inscricaoEstadual)) {
            XMLUtils.addContentElement(transporta, "IE", inscricaoEstadual);
        }
        // Example: TIPO "RUA", NOMEEND "A", NUMEND "10", empty COMPLEMENTO gives "RUA A N. 10"
        // after the trailing space is trimmed; "N. " is written even when the address row is
        // missing.
        StringBuilder enderecoCompleto = new StringBuilder(32);
        DynamicVO enderecoVO = transportadoraVO.asDymamicVO("Endereco");
        if (enderecoVO != null) {
            String tipo = enderecoVO.asString("TIPO");
            if (StringUtils.getEmptyAsNull(tipo) != null) {
                enderecoCompleto.append(tipo).append(" ");
            }
            String nomeEnd = enderecoVO.asString("NOMEEND");
            if (StringUtils.getEmptyAsNull(nomeEnd) != null) {
                enderecoCompleto.append(ComercialNFEUtils.trocaCaracterPorEspaco(nomeEnd)).append(" ");
            }
        }
        enderecoCompleto.append("N. ").append(StringUtils.getNullAsEmpty(transportadoraVO.asString("NUMEND"))).append(" ");
        enderecoCompleto.append(StringUtils.getNullAsEmpty(transportadoraVO.asString("COMPLEMENTO")));
        String xEnder = NFeUtils.removeCaracteresEspeciais(enderecoCompleto.toString().trim());
        XMLUtils.addContentElement(transporta, "xEnder", xEnder);
        String cidade = NFeUtils.removeCaracteresEspeciais(transportadoraVO.asString("Cidade.NOMECID"));
        XMLUtils.addContentElement(transporta, "xMun", StringUtils.getNullAsEmpty(cidade).trim());
        // UF is written only together with IE, so a carrier without a state registration, and
        // every individual, gets no UF element.
        if (!"0".equals(inscricaoEstadual)) {
            XMLUtils.addContentElement(transporta, "UF", StringUtils.getNullAsEmpty(transportadoraVO.asString("Cidade.UnidadeFederativa.UF")));
        }
        transp.addContent(transporta);
    }

    private void addVeicTransp(Element transp) throws Exception {
        VeiculoTransportador veicTransportador = veiculoTransportador();
        // Without a plate the whole veicTransp group is left out, even if RNTC or UF are known.
        if (StringUtils.isEmpty(veicTransportador.placa)) {
            return;
        }
        Element veicTransp = new Element("veicTransp");
        XMLUtils.addContentElement(veicTransp, "placa", veicTransportador.placa);
        XMLUtils.addContentElement(veicTransp, "UF", veicTransportador.siglaUf);
        // RNTC is optional and written only when filled.
        if (!StringUtils.isEmpty(veicTransportador.antt)) {
            XMLUtils.addContentElement(veicTransp, "RNTC", veicTransportador.antt);
        }
        transp.addContent(veicTransp);
    }

}
