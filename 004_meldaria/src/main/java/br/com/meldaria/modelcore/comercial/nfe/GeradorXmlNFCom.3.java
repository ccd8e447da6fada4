package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.ValidadorEmail;
import com.meldaria.util.XMLUtils;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.jdom.Element;

public class GeradorXmlNFCom extends GeradorXmlNFeAbstract {

    private NativeSql queContingenciaNFCom;

    private void addIdeTo(Element infNfe, ChaveNFCom chaveNfCom) throws Exception {
        // A null TIPOEMISSAONFCOM makes this String switch throw NullPointerException. "A" sets
        // finNFCom 4, "N" sets 0, and any other code sets 3.
        switch (tipoOperacaoVO.asString("TIPOEMISSAONFCOM")) {
            case "A":
                finalidade = 4;
                break;
            case "N":
                finalidade = 0;
                break;
            default:
                finalidade = 3;
                break;
        }

        Element ide = new Element("ide");

        XMLUtils.addContentElement(ide, "cUF", empresaVO.asInt("Cidade.UnidadeFederativa.CODIBGE"));
        XMLUtils.addContentElement(ide, "tpAmb", StringUtils.getNullAsEmpty(empresaVO.asString("EmpresaFinanceiro.TPAMBNFCOM")));
        XMLUtils.addContentElement(ide, "mod", ComercialNFEUtils.getCodModDocGov(tipoOperacaoVO.asInt("CODMODDOC")));
        XMLUtils.addContentElement(ide, "serie", NFeUtils.validaSerie(rsetTGFCAB.getString("SERIENOTA"), empresaVO.asString("CGC"), tipoOperacaoVO.asInt("CODMODDOC")));
        // nNF, cNF and cDV come from the key object, so ide repeats the values carried in the key.
        XMLUtils.addContentElement(ide, "nNF", chaveNfCom.getNumeroNota());
        XMLUtils.addContentElement(ide, "cNF", chaveNfCom.getNumeroAleatorio());
        XMLUtils.addContentElement(ide, "cDV", chaveNfCom.getDigitoVerificador());

        String dhEmissCalculado = null;
        if (dhEmiss != null) {
            String uf = empresaVO.asString("Cidade.UnidadeFederativa.UF");
            // When fusoEmissEpec is set, that offset is appended instead of the one derived from
            // the company's UF.
            if (fusoEmissEpec != null) {
                dhEmissCalculado = yyyyMMddTHHmmssHifenFormat.format(dhEmiss) + fusoEmissEpec;
            } else {
                dhEmissCalculado = yyyyMMddTHHmmssHifenFormat.format(dhEmiss) + NfeTimeZone.getInstance().getTimeZoneByUf(uf);
            }
            XMLUtils.addContentElement(ide, "dhEmi", dhEmissCalculado);
        } else {
            // Without dhEmiss, the negotiation date DTNEG becomes the emission date-time.
            XMLUtils.addContentElement(ide, "dhEmi", buildDataHoraTimeZone(rsetTGFCAB.getTimestamp("DTNEG")));
        }

        // tpEmis also comes from the key. Value 2 triggers the contingency tags below.
        int tipoEmissaoNfe = chaveNfCom.getTipoEmissao();
        XMLUtils.addContentElement(ide, "tpEmis", tipoEmissaoNfe);

        int AUTORIZADOR_COM_SITE_UNICO = 0;
        XMLUtils.addContentElement(ide, "nSiteAutoriz", AUTORIZADOR_COM_SITE_UNICO);

        XMLUtils.addContentElement(ide, "cMunFG", empresaVO.asInt("Cidade.CODMUNFIS"));
        XMLUtils.addContentElement(ide, "finNFCom", finalidade);
        XMLUtils.addContentElement(ide, "tpFat", TipoFaturamentoNfCom.NORMAL.getCodigo());

        XMLUtils.addContentElement(ide, "verProc", paramVersaoSistema);

        // Emissão em contingência: informa data/hora de entrada e justificativa
        if ("2".equals(String.valueOf(tipoEmissaoNfe))) {
            // The query object is a shared field, so both named parameters are rebound on every
            // call before executing.
            queContingenciaNFCom.setNamedParameter("NUNOTA", rsetTGFCAB.getInt("NUNOTA"));
            queContingenciaNFCom.setNamedParameter("TPEMISNFCOM", tipoEmissaoNfe);
            ResultSet rsetContingencia = null;
            try {
                rsetContingencia = queContingenciaNFCom.executeQuery();
                Timestamp dataContingencia = null;
                String justificativa = null;
                String dhConti = null;
                // Only the first row is used. A null DHABERTURA falls back to the current time.
                if (rsetContingencia.next()) {
                    dataContingencia = rsetContingencia.getTimestamp("DHABERTURA");
                    if (dataContingencia == null) {
                        dataContingencia = TimeUtils.getNow();
                    }
                    justificativa = rsetContingencia.getString("JUSTIFICATIVA");
                } else {
                    // With no contingency row, the current time and a fixed justification are
                    // used.
                    dataContingencia = TimeUtils.getNow();
                    if (tipoEmissaoNfe == 2) {
                        justificativa = "Contingência off-line da NFCom em decorrência de problemas técnicos.";
                    } else {
                        throw new IllegalArgumentException("Tipo de emissão inválida!");
                    }
                }
                dhConti = buildDataHoraTimeZone(dataContingencia);
                XMLUtils.addContentElement(ide, "dhCont", dhConti);
                String xJust = NFeUtils.removeCaracteresEspeciais(justificativa);
                XMLUtils.addContentElement(ide, "xJust", xJust);
            } finally {
                // The result set is closed even when building the tags throws.
                JdbcUtils.closeResultSet(rsetContingencia);
            }
        }
        infNfe.addContent(ide);
    }

    /**
     * When paramCODPAISBRASIL is 0, every partner counts as Brazilian and ehPaisEstrangeiro is
     * always false. The two methods are exact complements.
     */
    public boolean ehParceiroBrasileiro(DynamicVO parceiroVO) {
        return paramCODPAISBRASIL == 0 || parceiroVO.asInt("Cidade.UnidadeFederativa.CODPAIS") == paramCODPAISBRASIL;
    }

    public boolean ehPaisEstrangeiro(DynamicVO vo) {
        return paramCODPAISBRASIL != 0 && vo.asInt("Cidade.UnidadeFederativa.CODPAIS") != paramCODPAISBRASIL;
    }

    private void addEmitenteTo(Element infNfe) throws Exception {
        Element emit = new Element("emit");
        String cpfCnpj = StringUtils.getNullAsEmpty(empresaVO.asString("CGC")).trim();

        // An 11-character CGC is sent as CPF. Anything else, including empty, is sent as CNPJ.
        if (cpfCnpj.length() == 11) {
            XMLUtils.addContentElement(emit, "CPF", cpfCnpj);
        } else {
            XMLUtils.addContentElement(emit, "CNPJ", cpfCnpj);
        }

        String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(empresaVO.asString("INSCESTAD"), NFeUtils.InscricaoEstadual.EMITENTE);

        XMLUtils.addContentElement(emit, "IE", inscricaoEstadual);
        int regimeTributario = empresaVO.asInt("CODREGTRIB");
        // An unset regime code (0) is sent as CRT 3.
        if (regimeTributario == 0) {
            regimeTributario = 3;
        }

        // The razão social is cut to its first 60 characters.
        String razaoSocial = StringUtils.prefix(getRazaoSocialEmpresa(empresaVO), 60);
        String nomeFantasia = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("NOMEFANTASIA"));

        XMLUtils.addContentElement(emit, "CRT", regimeTributario);
        XMLUtils.addContentElement(emit, "xNome", razaoSocial);
        XMLUtils.addContentElement(emit, "xFant", nomeFantasia);
        addEnderecoEmitente(emit);
        infNfe.addContent(emit);
    }

    private void addEnderecoEmitente(Element emit) throws Exception {
        Element enderEmit = new Element("enderEmit");

        String tipo = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("Endereco.TIPO"));
        String logradouro = NFeUtils.arrumarNome(empresaVO.asInt("CODEND"), empresaVO.asString("Endereco.NOMEEND"));

        XMLUtils.addContentElement(enderEmit, "xLgr", getLogradouro(tipo, logradouro));

        // An empty NUMEND is sent as "S/N".
        XMLUtils.addContentElement(enderEmit, "nro", StringUtils.isEmpty(empresaVO.asString("NUMEND")) ? "S/N" : StringUtils.getNullAsEmpty(empresaVO.asString("NUMEND")));

        String complemento = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("COMPLEMENTO"));
        if (!StringUtils.isEmpty(complemento)) {
            // The complement is emitted only when non-empty, with leading spaces removed.
            complemento = StringUtils.ltrim(complemento);
            XMLUtils.addContentElement(enderEmit, "xCpl", complemento);
        }

        String bairro = NFeUtils.arrumarNome(empresaVO.asInt("CODBAI"), empresaVO.asString("Bairro.NOMEBAI"));

        XMLUtils.addContentElement(enderEmit, "xBairro", bairro);
        DynamicVO cidadeVO = empresaVO.asDymamicVO("Cidade");
        XMLUtils.addContentElement(enderEmit, "cMun", cidadeVO.asInt("CODMUNFIS"));

        String nomeCidade = NFeUtils.removeCaracteresEspeciais(cidadeVO.asString("NOMECID"));
        XMLUtils.addContentElement(enderEmit, "xMun", nomeCidade.trim());

        XMLUtils.addContentElement(enderEmit, "CEP", NFeUtils.formataApenasNumeros(empresaVO.asString("CEP")));
        XMLUtils.addContentElement(enderEmit, "UF", cidadeVO.asString("UnidadeFederativa.UF"));

        // The phone is reduced to digits, e.g. "(11) 4321-0000" gives "1143210000". It is omitted
        // when no digits remain.
        String telefone = StringUtils.getNullAsEmpty(empresaVO.asString("TELEFONE")).replaceAll("\\D", "");
        if (!StringUtils.isEmpty(telefone)) {
            XMLUtils.addContentElement(enderEmit, "fone", telefone);
        }
        String email = empresaVO.asString("EMAIL");

        if (StringUtils.isNotEmpty(email)) {
            XMLUtils.addContentElement(enderEmit, "email", email);
        }
        emit.addContent(enderEmit);
    }

    private String getLogradouro(String tipo, String endereco) {
        // The 60-character limit includes the type prefix. For example, "RUA" plus a 70-character
        // name keeps 60 characters, 4 of them "RUA ".
        String logradouro = getLogradouro(tipo, endereco, 0, 60);
        return StringUtils.trim(logradouro);
    }

    private String getLogradouro(String tipo, String endereco, int start, int end) {
        String logradouro = null;
        // With an empty type, only the street name is used, without a leading space.
        if (StringUtils.isEmpty(tipo)) {
            logradouro = StringUtils.trim(endereco);
        } else {
            logradouro = StringUtils.trim(tipo) + " " + StringUtils.trim(endereco);
        }
        return StringUtils.secureSubstring(logradouro, start, end).trim();
    }

    private void addDestinatarioTo(Element infNfe) throws Exception {
        Element destinatario = null;

        if (destinatarioEhEmpresa()) {
            destinatario = gerarDestinatarioComoEmpresa();
        } else {
            destinatario = gerarDestinatarioComoParceiro();
        }

        if (destinatario != null) {
            infNfe.addContent(destinatario);
        }
    }

    /**
     * A transfer ("T") with no partner (CODPARC 0) and a negotiating company set goes to that
     * company. Every other note goes to parceiroVO.
     */
    private boolean destinatarioEhEmpresa() throws SQLException {
        return "T".equals(rsetTGFCAB.getString("TIPMOV")) && rsetTGFCAB.getInt("CODPARC") == 0 && rsetTGFCAB.getInt("CODEMPNEGOC") != 0;
    }

    private Element gerarDestinatarioComoEmpresa() throws Exception {
        DynamicVO empresaNegociacaoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", rsetTGFCAB.getBigDecimal("CODEMPNEGOC"));

        Element dest = new Element("dest");

        String razaoSocial = getRazaoSocialEmpresa(empresaNegociacaoVO);
        String nomeFantasia = empresaNegociacaoVO.asString("NOMEFANTASIA");
        String nome = StringUtils.prefix(prepararRazaoSocial(razaoSocial, nomeFantasia), 60);

        String inscricaoEstadual = NFeUtils.formataInscricaoEstadual(
            empresaNegociacaoVO.asString("INSCESTAD"), NFeUtils.InscricaoEstadual.DESTINATARIO);

        nome = NFeUtils.removeCaracteresEspeciais(nome);
        XMLUtils.addContentElement(dest, "xNome", nome);

        String cnpj = StringUtils.getNullAsEmpty(empresaNegociacaoVO.asString("CGC")).trim();
        boolean estrangeiro = ehPaisEstrangeiro(empresaNegociacaoVO);
        String tagCgc = "CNPJ";
        if (estrangeiro) {
            cnpj = "";
            tagCgc = "idOutros";
        }
        // This runs after the foreign branch. A foreign company's document is already "", so its
        // length is 0 and the tag stays idOutros.
        if (cnpj.length() == 11) {
            tagCgc = "CPF";
        }
        XMLUtils.addContentElement(dest, tagCgc, cnpj);

        addIndicadorIEDestinatario(dest, estrangeiro, inscricaoEstadual);
        addEnderecoDestinatarioTo(dest, empresaNegociacaoVO, estrangeiro);

        return dest;
    }

    private Element gerarDestinatarioComoParceiro() throws Exception {
        Element dest = new Element("dest");

        boolean fisica = "F".equals(parceiroVO.asString("TIPPESSOA"));
        String tagCgc = fisica ? "CPF" : "CNPJ";
        String cpfCnpj = "";
        boolean parceiroEstrangeiro = false;
        if (ehParceiroBrasileiro(parceiroVO)) {
            cpfCnpj = parceiroVO.asString("CGC_CPF");
        } else {
            parceiroEstrangeiro = true;
        }
        String nome = nome = prepararRazaoSocial(parceiroVO.asString("RAZAOSOCIAL"), parceiroVO.asString("NOMEPARC"));
        String inscricaoEstadual = resolveInscricaoEstadual(fisica);
        boolean parceiroNFCePadrao = false;
        if (parceiroEstrangeiro) {
            tagCgc = "idOutros";
            // A foreign partner always gets an idOutros element, empty when IDESTRANGEIRO is null.
            // A Brazilian partner whose CGC_CPF is null gets no document element.
            cpfCnpj = StringUtils.getNullAsEmpty(rsetTGFCAB.getString("IDESTRANGEIRO"));
        }
        if (nome != null) {
            nome = NFeUtils.removeCaracteresEspeciais(StringUtils.prefix(nome, 60));
            XMLUtils.addContentElement(dest, "xNome", nome.trim());
        }
        if (cpfCnpj != null) {
            XMLUtils.addContentElement(dest, tagCgc, cpfCnpj);
        }
        addIndicadorIEDestinatario(dest, parceiroEstrangeiro, inscricaoEstadual);

        if (!parceiroNFCePadrao) {
            addEnderecoDestinatarioTo(dest, parceiroVO, parceiroEstrangeiro);
        }

        return dest;
    }

    /**
     * paramRAZDESTINADANFE picks the name: 1 uses nome only. 2 joins both, e.g. "X LTDA" and "X"
     * give "X LTDA/X". 0 or any other value uses the razão social. Whenever razaoSocial is null,
     * nome is used.
     */
    private String prepararRazaoSocial(String razaoSocial, String nome) {
        String nomeRazao = null;
        switch (paramRAZDESTINADANFE) {
            case 1:
                nomeRazao = nome;
                break;
            case 2:
                if (razaoSocial == null) {
                    nomeRazao = nome;
                } else nomeRazao = razaoSocial + "/" + nome;
                break;
            case 0:
            default:
                if (razaoSocial == null) {
                    nomeRazao = nome;
                } else nomeRazao = razaoSocial;
                break;
        }
        return nomeRazao;
    }

    private void addEnderecoDestinatarioTo(Element dest, DynamicVO vo, boolean estrangeiro) throws Exception {
        Element enderDest = new Element("enderDest");

        String tipo = NFeUtils.removeCaracteresEspeciais(vo.asString("Endereco.TIPO"));
        String logradouro = NFeUtils.arrumarNome(vo.asInt("Endereco.CODEND"), vo.asString("Endereco.NOMEEND"));

        XMLUtils.addContentElement(enderDest, "xLgr", getLogradouro(tipo, logradouro));
        XMLUtils.addContentElement(enderDest, "nro", StringUtils.isEmpty(vo.asString("NUMEND")) ? "S/N" : StringUtils.getNullAsEmpty(NFeUtils.removeCaracteresEspeciais(vo.asString("NUMEND"))));

        String complemento = NFeUtils.removeCaracteresEspeciais(vo.asString("COMPLEMENTO"));
        complemento = ComercialNFEUtils.trocaCaracterPorEspaco(complemento);
        if (!StringUtils.isEmpty(complemento)) {
            complemento = StringUtils.ltrim(complemento);

            XMLUtils.addContentElement(enderDest, "xCpl", complemento);
        }

        String bairro = NFeUtils.arrumarNome(vo.asInt("CODBAI"), vo.asString("Bairro.NOMEBAI"));

        XMLUtils.addContentElement(enderDest, "xBairro", bairro);
        XMLUtils.addContentElement(enderDest, "cMun", vo.asInt("Cidade.CODMUNFIS"));
        // This method has side effects: it sets codMunFisDest and ufDest on the instance for
        // whichever destination branch called it.
        codMunFisDest = vo.asInt("Cidade.CODMUNFIS");

        DynamicVO cidadeVO = vo.asDymamicVO("Cidade");
        String nomeCidade;
        if (!estrangeiro) {
            nomeCidade = NFeUtils.arrumarNome(cidadeVO.asInt("CODCID"), cidadeVO.asString("NOMECID"));
        } else {
            // A foreign destination sends "EXTERIOR" as xMun, while cMun above still comes from
            // the city record.
            nomeCidade = "EXTERIOR";
        }
        XMLUtils.addContentElement(enderDest, "xMun", nomeCidade.trim());

        String cep = NFeUtils.formataApenasNumeros(vo.asString("CEP"));
        // CEP is omitted when the field has no digits.
        if (!StringUtils.isEmpty(cep)) {
            XMLUtils.addContentElement(enderDest, "CEP", cep);
        }
        ufDest = cidadeVO.asString("UnidadeFederativa.UF");

        XMLUtils.addContentElement(enderDest, "UF", ufDest);

        String telefone = StringUtils.getNullAsEmpty(vo.asString("TELEFONE")).replaceAll("\\D", "");
        if (!StringUtils.isEmpty(telefone)) {
            XMLUtils.addContentElement(enderDest, "fone", telefone);
        }

        // The e-mail is always read from parceiroVO, whichever vo supplied the address.
        if (!StringUtils.isEmpty(parceiroVO.asString("EMAILNFE"))) {
            String email = parceiroVO.asString("EMAILNFE");
            email = email.replace(",", ";");
            int indexPv = email.indexOf(";");
            if (indexPv > -1) {
                email = email.substring(0, indexPv);
            }
            email = email.trim();
            boolean emailValido = ValidadorEmail.isValid(email);
            boolean validaEmailParceiro = MGECoreParameter.getParameterAsBoolean("com.valida.email.parceiro.nfe");
            // An invalid address aborts generation only when com.valida.email.parceiro.nfe is on.
            // In that case the message is saved to the note's tracking before the throw. Otherwise
            // the invalid address is just left out below.
            if (!emailValido && validaEmailParceiro) {
                String msg = String.format("O E-Mail de NF-e \"%s\" não é um endereço válido. Informe um E-Mail de NF-e válido.", email);
                ComercialNFEUtils.salvarAcompanhamentoNota(rsetTGFCAB.getBigDecimal("NUNOTA"), msg);
                throw new Exception(msg);
            }

            // SUPRIMIREMAILDEST "S" suppresses the e-mail even when it is valid.
            if (!"S".equals(empresaVO.asString("EmpresaFinanceiro.SUPRIMIREMAILDEST")) && emailValido) {
                XMLUtils.addContentElement(enderDest, "email", email);
            }
        }
        dest.addContent(enderDest);
    }

}
