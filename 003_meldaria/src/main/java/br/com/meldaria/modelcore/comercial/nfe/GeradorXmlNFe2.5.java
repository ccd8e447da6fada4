package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.impostos.CidadesOrigemDestino;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.impostos.ParamsBuscaCidadesOrigemDestino;
import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorEmail;
import com.meldaria.util.XMLUtils;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

import org.jdom.Element;

public class GeradorXmlNFe2 {

    private Collection paramTOPNFEINTEGR;

    private int paramRAZDESTINADANFE;
  private String paramUFsExigemIEHomol;
  
  
  private String paramUFsIEstDifal;

    private ResultSet rsetTGFCAB;

    private DynamicVO tipoOperacaoVO;
    private DynamicVO parceiroVO;
    private DynamicVO empresaVO;

    private EntityFacade dwfFacade;
    private boolean homologacao;

    private boolean ehVersaoNFe3 = false;
    private boolean ehNFCe = false;
    
    /**
     * Dados do adquirente para NFC-e
     */
    private static class DadosAdquirenteNFCe{
        /**Nome do adquirente**/
        private String nome;

        /**Tag que identifica o CPF ou CNPJ**/
        private String tagCgc;

        /**CPF ou CNPJ do adquirente**/
        private String cpfCnpj;
    }
    
	private void addEnderecoEmitente(Element emit) throws Exception {

		Element enderEmit = new Element("enderEmit");

		String tipo = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("Endereco.TIPO"));
		String logradouro = NFeUtils.arrumarNome(empresaVO.asInt("CODEND"), empresaVO.asString("Endereco.NOMEEND"));
		XMLUtils.addContentElement(enderEmit, "xLgr", getLogradouro(tipo, logradouro));

		// A missing street number is sent as "S/N".
		XMLUtils.addContentElement(enderEmit, "nro", (StringUtils.isEmpty(empresaVO.asString("NUMEND"))) ? "S/N"
				: StringUtils.getNullAsEmpty(empresaVO.asString("NUMEND")));

		String complemento = NFeUtils.removeCaracteresEspeciais(empresaVO.asString("COMPLEMENTO"));
		if (!StringUtils.isEmpty(complemento)) {
			complemento = StringUtils.ltrim(complemento);
			XMLUtils.addContentElement(enderEmit, "xCpl", complemento);
		}

		String bairro = NFeUtils.arrumarNome(empresaVO.asInt("CODBAI"), empresaVO.asString("Bairro.NOMEBAI"));
		XMLUtils.addContentElement(enderEmit, "xBairro", bairro);

		DynamicVO cidadeVO = empresaVO.asDymamicVO("Cidade");
		XMLUtils.addContentElement(enderEmit, "cMun", cidadeVO.asInt("CODMUNFIS"));

		String nomeCidade = NFeUtils.removeCaracteresEspeciais(cidadeVO.asString("NOMECID"));
		XMLUtils.addContentElement(enderEmit, "xMun", nomeCidade.trim());

		XMLUtils.addContentElement(enderEmit, "UF", cidadeVO.asString("UnidadeFederativa.UF"));

		XMLUtils.addContentElement(enderEmit, "CEP", NFeUtils.formataApenasNumeros(empresaVO.asString("CEP")));

		// The country code is zero-padded to 4 digits, e.g. 105 becomes "0105".
		String codigoFiscalPais = StringUtils.stringZero(Integer.valueOf(cidadeVO.asInt("UnidadeFederativa.Pais.CODPAISFIS")), 4);
		XMLUtils.addContentElement(enderEmit, "cPais", codigoFiscalPais);

		String nomePais = NFeUtils.removeCaracteresEspeciais(cidadeVO.asString("UnidadeFederativa.Pais.DESCRICAO"));
		XMLUtils.addContentElement(enderEmit, "xPais", nomePais);

		// Only digits are kept, e.g. "(11) 3333-4444" becomes "1133334444"; the tag is left out
		// when no digits remain.
		String telefone = StringUtils.getNullAsEmpty(empresaVO.asString("TELEFONE")).replaceAll("\\D", "");
		if (!StringUtils.isEmpty(telefone)) {
			XMLUtils.addContentElement(enderEmit, "fone", telefone);
		}

		emit.addContent(enderEmit);
	}

	private String getLogradouro(String tipo, String endereco) {
		String logradouro;
		// Without a type, only the street name is used; otherwise "RUA" plus "DAS FLORES" gives
		// "RUA DAS FLORES".
		if (StringUtils.isEmpty(tipo)) {
			logradouro = StringUtils.trim(endereco);
		} else {
			logradouro = new StringBuilder().append(StringUtils.trim(tipo)).append(" ").append(StringUtils.trim(endereco)).toString();
		}
		return logradouro;
	}

    /**
     * Recupera a inscricao estadual de substituicao tributaria da UF do parceiro
     * quando a nota tem valor de substituicao e a TOP e a empresa geram GNRE
     */
	private String inscricaoEstadualSubstitutoTributario() throws Exception {

		// All three conditions are required; otherwise, or when no registration exists for the
		// partner's UF, an empty string is returned. Only the first registration found is used.
		if (rsetTGFCAB.getDouble("VLRSUBST") > 0 && "S".equals(tipoOperacaoVO.asString("GERAGNRE"))
				&& "S".equals(empresaVO.asString("EmpresaFinanceiro.GERAGNRE"))) {
			FinderWrapper finder = new FinderWrapper("InscricaoUnidadeFederativa",
					"this.CODEMP = ? AND this.CODUF = ?");
			finder.setFinderArguments(new Object[] { rsetTGFCAB.getBigDecimal("CODEMP"),
					parceiroVO.asBigDecimal("Cidade.UnidadeFederativa.CODUF") });

			Collection<DynamicVO> inscricoes = dwfFacade.findByDynamicFinderAsVO(finder);
			if (!inscricoes.isEmpty()) {
				DynamicVO inscricaoVO = inscricoes.iterator().next();
				return NFeUtils.formataInscricaoEstadual(inscricaoVO.asString("INSCRICAO"),
						NFeUtils.InscricaoEstadual.SUBSTITUICAO_TRIBUTARIA);
			}
		}
		return "";
	}

    /**
     * Recupera a inscricao estadual da UF de destino quando a nota tem DIFAL
     * e essa UF consta no parametro de UFs que exigem a inscricao
     */
	private String inscricaoEstadualDifal() throws Exception {

		String result = "";

		if ("S".equals(rsetTGFCAB.getString("TEM_DIFAL"))) {

			// An empty parameter skips the origin/destination lookup entirely.
			if (this.paramUFsIEstDifal.length() > 0) {

				ParamsBuscaCidadesOrigemDestino params = new ParamsBuscaCidadesOrigemDestino();

				params.setCodEmp(rsetTGFCAB.getBigDecimal("CODEMP"));
				params.setCodEmpNegociacao(rsetTGFCAB.getBigDecimal("CODEMPNEGOC"));

				params.setCodParc(rsetTGFCAB.getBigDecimal("CODPARC"));
				params.setCodParcDest(rsetTGFCAB.getBigDecimal("CODPARCDEST"));
				params.setCodParcRemetente(rsetTGFCAB.getBigDecimal("CODPARCREMETENTE"));
				params.setCodContatoEntrega(rsetTGFCAB.getBigDecimal("CODCONTATOENTREGA"));
				params.setTipMov(rsetTGFCAB.getString("TIPMOV"));
				params.setClassICMS(
						ImpostosHelpper.getClassifICMSEmp(rsetTGFCAB.getBigDecimal("CODEMP"), tipoOperacaoVO, parceiroVO));
				CidadesOrigemDestino cids = ImpostosHelpper.callSNK_ORIGEM_DESTINO(params, dwfFacade);

				// The destination UF comes from the origin/destination resolution, not directly
				// from the partner's city.
				DynamicVO Ufs = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("UnidadeFederativa", Integer.valueOf(cids.getCodUFDestino()));

				// The parameter must be comma-delimited with a comma at both ends: ",SP,RJ,"
				// matches SP, but "SP,RJ" never matches its first entry, because the search key is
				// wrapped in commas.
				if ( paramUFsIEstDifal.indexOf("," + Ufs.asString("UF") + ",") > -1) {
					FinderWrapper finder = new FinderWrapper("InscricaoUnidadeFederativa", "this.CODEMP = ? AND this.CODUF = ?");
					finder.setFinderArguments(
							new Object[] { rsetTGFCAB.getBigDecimal("CODEMP"), cids.getCodUFDestino() });

					Collection<DynamicVO> inscricoes = this.dwfFacade.findByDynamicFinderAsVO(finder);
					if (!inscricoes.isEmpty()) {
						DynamicVO inscricaoVO = inscricoes.iterator().next();
						result = NFeUtils.formataInscricaoEstadual(inscricaoVO.asString("INSCRICAO"),
								NFeUtils.InscricaoEstadual.DIFAL);
					}
				}
			}
		}
		return result;
	}

  /**Formato  
  * <dest>
  * <CNPJ / CPF / Id (idEstrangeiro)>
  * <xNome>
  * <endereco>
  * <IE>
  */
	private void addDestinatarioTo(Element infNfe) throws Exception {

		Element destinatario = null;
		if (destinatarioEhEmpresa()) {
			destinatario = gerarDestinatarioComoEmpresa();
		} else {
			destinatario = gerarDestinatarioComoParceiro();
		}

		// Existem casos em que a NF-e não possui destinatário (NF-CE). Neste caso permaneço com o null, sem
		// add-lo à infNfe
		if (destinatario != null) {
			infNfe.addContent(destinatario);
		}
	}

	/**
	 *
	 * Este método indica se o destinatário da nota é uma empresa.
	 * Ele assumirá esta característica sempre que o campo CODPARC não tiver um valor associado (==0) e o campo
	 * CODEMPNEGOC tiver um valor associado (!= 0) considerando que estamos trabalhando com uma TIPMOV = (T).
	 *
	 */
	private boolean destinatarioEhEmpresa() throws SQLException {
		// A transfer with no partner but with a negotiating company is addressed to that company.
		if ("T".equals(rsetTGFCAB
				.getString("TIPMOV")) && rsetTGFCAB.getInt("CODPARC") == 0 && rsetTGFCAB.getInt("CODEMPNEGOC") != 0) {
			return true;
		}
		return false;
	}

	private Element gerarDestinatarioComoEmpresa() throws Exception {

		DynamicVO empresaNegociacaoVO = (DynamicVO) this.dwfFacade.findEntityByPrimaryKeyAsVO("Empresa",
				rsetTGFCAB.getBigDecimal("CODEMPNEGOC"));

		Element dest = new Element("dest");

		String cnpj = empresaNegociacaoVO.asString("CGC");
    boolean estrangeiro = ehPaisEstrangeiro(empresaNegociacaoVO);
    String tagCgc = "CNPJ";
    // A foreign company never sends its CNPJ: version 3 uses an empty idEstrangeiro, and older
    // layouts send an empty CNPJ tag.
    if(estrangeiro){
      cnpj = "";
      if(ehVersaoNFe3){
        tagCgc = "idEstrangeiro";
      }
    }
    else if (homologacao && this.paramUFsExigemIEHomol.indexOf(empresaNegociacaoVO.asString("Cidade.UnidadeFederativa.UF")) == -1){
        cnpj = "99999999000191";
		}

		XMLUtils.addContentElement(dest, tagCgc, cnpj);

		String nome;
    String inscricaoEstadual;
		if (homologacao) {
			nome = "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
			if (this.paramUFsExigemIEHomol.indexOf(empresaNegociacaoVO.asString("Cidade.UnidadeFederativa.UF")) > -1) {
				inscricaoEstadual = NFeUtils.formataInscricaoEstadual(empresaNegociacaoVO.asString("INSCESTAD"), NFeUtils.InscricaoEstadual.DESTINATARIO);
			} else {
				inscricaoEstadual = "";
			}
		} else {
			String razaoSocial = empresaNegociacaoVO.asString("RAZAOSOCIAL");
			String nomeFantasia = empresaNegociacaoVO.asString("NOMEFANTASIA");
			// The name is cut to 60 characters before special characters are removed, so the
			// result can be shorter than 60.
			nome = StringUtils.prefix(prepararRazaoSocial(razaoSocial, nomeFantasia), 60);
			inscricaoEstadual = NFeUtils.formataInscricaoEstadual(empresaNegociacaoVO.asString("INSCESTAD"), NFeUtils.InscricaoEstadual.DESTINATARIO);
		}
		nome = NFeUtils.removeCaracteresEspeciais(nome);
		XMLUtils.addContentElement(dest, "xNome", nome);

		addEnderecoDestinatarioTo(dest, empresaNegociacaoVO, estrangeiro);

		addIndicadorIEDestinatario(dest, estrangeiro, inscricaoEstadual);

		return dest;
	}

	/**
	 * Retorna Element do nó de dest ou null quando se trata de NFC-e cupom sem CPF/CNPJ
	 */
	private Element gerarDestinatarioComoParceiro() throws Exception {

		Element dest = new Element("dest");

		boolean fisica = ("F".equals(parceiroVO.asString("TIPPESSOA")));
		String tagCgc = (fisica) ? "CPF" : "CNPJ";
		String cpfCnpj = "";
		boolean parceiroEstrangeiro = false;

		if (ehParceiroBrasileiro(parceiroVO)) {
			cpfCnpj = parceiroVO.asString("CGC_CPF");
		} else {
			parceiroEstrangeiro = true;
		}

		String nome = null;
    String inscricaoEstadual;
    
    // The IE is resolved first so that homologation can blank it afterwards.
    inscricaoEstadual = resolveInscricaoEstadual(fisica);

    if (homologacao) {
      // This test uses the emitting company's UF, not the partner's. When that UF is absent, the
      // IE is cleared, and a legal-entity Brazilian partner gets the fixed CNPJ; a CPF keeps its
      // real value.
      if (this.paramUFsExigemIEHomol.indexOf(empresaVO.asString("Cidade.UnidadeFederativa.UF")) == -1) {
        inscricaoEstadual = "";
        if (!fisica && !parceiroEstrangeiro) {
          cpfCnpj = "99999999000191";
        }
      }
      nome = "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
    } else {

      // contains relies on equals, so the collection must hold BigDecimal values with the same
      // scale as CODTIPOPER. For those operation types, the emitter's CNPJ and name are sent
      // instead of the partner's.
      if (this.paramTOPNFEINTEGR.contains(rsetTGFCAB.getBigDecimal("CODTIPOPER"))) {
        tagCgc = "CNPJ";
        cpfCnpj = empresaVO.asString("CGC");
        nome = prepararRazaoSocial(empresaVO.asString("RAZAOSOCIAL"), parceiroVO.asString("NOMEPARC"));
      } else {
        nome = prepararRazaoSocial(parceiroVO.asString("RAZAOSOCIAL"), parceiroVO.asString("NOMEPARC"));
      }
    }

    boolean parceiroNFCePadrao = false;

    // The NFC-e purchaser data and the foreign-ID switch apply only to version 3 layouts; earlier
    // layouts keep the CPF/CNPJ tag even for foreign partners.
    if (ehVersaoNFe3) {
      if (ehNFCe) {
        parceiroNFCePadrao = ehParceiroPadraoNFCe();

        if (parceiroNFCePadrao) {
          DadosAdquirenteNFCe adquirente = getDadosAdquirenteNFCe();

          nome = adquirente.nome;
          cpfCnpj = adquirente.cpfCnpj;
          tagCgc = adquirente.tagCgc;

          // Para o Cupom Sem CPF/CNPJ deixar o nó de destinatário vazio
          if (cpfCnpj == null && nome == null) {
            return null;
          }
        }

      } else if (parceiroEstrangeiro) {
        tagCgc = "idEstrangeiro";
        cpfCnpj = StringUtils.getNullAsEmpty(rsetTGFCAB.getString("IDESTRANGEIRO"));
      }
    }

    if (cpfCnpj != null) {
      XMLUtils.addContentElement(dest, tagCgc, cpfCnpj);
    }

    if (nome != null) {
      nome = NFeUtils.removeCaracteresEspeciais(StringUtils.prefix(nome, 60));
      XMLUtils.addContentElement(dest, "xNome", nome.trim());
    }

    // The default NFC-e partner stands for an anonymous purchaser, so its registered address is
    // not sent.
    if (!parceiroNFCePadrao) {
      addEnderecoDestinatarioTo(dest, parceiroVO, parceiroEstrangeiro);
    }

    addIndicadorIEDestinatario(dest, parceiroEstrangeiro, inscricaoEstadual);

    String suframa = parceiroVO.asString("ComplementoParc.CODSUFRAMA");
        if (!StringUtils.isEmpty(suframa)) {
            XMLUtils.addContentElement(dest, "ISUF", suframa);
        }

    //Caso exista e-mail, ele será informado
    if (!StringUtils.isEmpty(parceiroVO.asString("EMAILNFE"))) {
      String email = parceiroVO.asString("EMAILNFE");
      email = email.replace(",", ";");
      int indexPv = email.indexOf(";");
      if (indexPv > -1) {
        email = email.substring(0, indexPv);
      }
      email = email.trim();
      // An invalid address is recorded in the note's tracking under NUNOTA, then generation is
      // aborted by the exception.
      if (!ValidadorEmail.isValid(email)) {
        String msg = String.format("O E-Mail de NF-e \"%s\" não é um endereço válido. Informe um E-Mail de NF-e válido.", email);

        ComercialNFEUtils.salvarAcompanhamentoNota(rsetTGFCAB.getBigDecimal("NUNOTA"), msg);
        throw new Exception(msg);
      }

      XMLUtils.addContentElement(dest, "email", email);
    }

		return dest;
	}

	private boolean ehParceiroPadraoNFCe() throws Exception {
		// The CODPARC > 0 guard stops a blank partner from matching when CODPARCNFCE is zero.
		return rsetTGFCAB.getInt("CODPARC") > 0 && (rsetTGFCAB
				.getInt("CODPARC") == empresaVO.asInt("EmpresaFinanceiro.CODPARCNFCE")) ? true : false;
	}

	private DadosAdquirenteNFCe getDadosAdquirenteNFCe() throws Exception {
		DadosAdquirenteNFCe dados = new DadosAdquirenteNFCe();

		dados.cpfCnpj = rsetTGFCAB.getString("CPFCNPJADQUIRENTE");

		if (dados.cpfCnpj != null) {
			// More than 11 characters means a CNPJ, padded to 14 digits; otherwise a CPF, padded
			// to 11. For example, "123456789" becomes an 11-digit CPF.
			if (dados.cpfCnpj.length() > 11) {
				dados.tagCgc = "CNPJ";
				dados.cpfCnpj = StringUtils.stringZero(dados.cpfCnpj, 14);
			} else {
				dados.tagCgc = "CPF";
				dados.cpfCnpj = StringUtils.stringZero(dados.cpfCnpj, 11);
			}
		}

		dados.nome = rsetTGFCAB.getString("NOMEADQUIRENTE");

		// Only a non-null name is replaced, so a purchaser with no name still reaches the
		// empty-destination case in homologation.
		if (dados.nome != null && homologacao) {
			dados.nome = "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
		}

		return dados;
	}

    private String prepararRazaoSocial(String razaoSocial, String nome) {
        String nomeRazao = null;

        // 1 sends the name only; 2 sends "razao/name", e.g. "ALFA LTDA/ALFA"; any other value
        // sends the legal name, falling back to the name when it is null.
        switch (paramRAZDESTINADANFE) {
            case 1:
                nomeRazao = nome;
                break;
            case 2:
                if (razaoSocial == null) {
                    nomeRazao = nome;
                } else {
                    nomeRazao = razaoSocial + "/" + nome;
                }
                break;
            default:
                if (razaoSocial == null) {
                    nomeRazao = nome;
                } else {
                    nomeRazao = razaoSocial;
                }
                break;
        }
        return nomeRazao;
    }

    /**
     * Formato das tags
     * <enderDest>
     * <xLgr>
     * <nro>
     * <xCpl>
     * <xBairro>
     * <cMun>
     * <xMun>
     * <UF>
     * <CEP>
     * <cPais>
     * <xPais>
     * <fone>
     */
	private void addEnderecoDestinatarioTo(Element dest, DynamicVO vo, boolean estrangeiro) throws Exception {

		Element enderDest = new Element("enderDest");

		String tipo = NFeUtils.removeCaracteresEspeciais(vo.asString("Endereco.TIPO"));
		String logradouro = NFeUtils.arrumarNome(vo.asInt("Endereco.CODEND"), vo.asString("Endereco.NOMEEND"));
		XMLUtils.addContentElement(enderDest, "xLgr", getLogradouro(tipo, logradouro));

		XMLUtils.addContentElement(enderDest, "nro", (StringUtils.isEmpty(vo.asString("NUMEND"))) ? "S/N"
				: StringUtils.getNullAsEmpty(NFeUtils.removeCaracteresEspeciais(vo.asString("NUMEND"))));

		String complemento = ComercialNFEUtils.trocaCaracterPorEspaco(NFeUtils.removeCaracteresEspeciais(vo.asString("COMPLEMENTO")));
		if (!StringUtils.isEmpty(complemento)) {
			complemento = StringUtils.ltrim(complemento);
			XMLUtils.addContentElement(enderDest, "xCpl", complemento);
		}

		String bairro = NFeUtils.arrumarNome(vo.asInt("CODBAI"), vo.asString("Bairro.NOMEBAI"));
		XMLUtils.addContentElement(enderDest, "xBairro", bairro);

		XMLUtils.addContentElement(enderDest, "cMun", vo.asInt("Cidade.CODMUNFIS"));

		String nomeCidade;
		DynamicVO cidadeVO = vo.asDymamicVO("Cidade");
		// Foreign addresses always send "EXTERIOR" as the municipality name.
		if (!estrangeiro) {
			nomeCidade = NFeUtils.arrumarNome(cidadeVO.asInt("CODCID"), cidadeVO.asString("NOMECID"));
		} else {
			nomeCidade = "EXTERIOR";
		}
		XMLUtils.addContentElement(enderDest, "xMun", nomeCidade.trim());
		XMLUtils.addContentElement(enderDest, "UF", cidadeVO.asString("UnidadeFederativa.UF"));
		String cep = NFeUtils.formataApenasNumeros(vo.asString("CEP"));
		// Unlike the emitter's address, an empty destination CEP is left out rather than sent
		// blank.
		if (!StringUtils.isEmpty(cep)) {
			XMLUtils.addContentElement(enderDest, "CEP", cep);
		}

		XMLUtils.addContentElement(enderDest, "cPais",
				StringUtils.stringZero(Integer.valueOf(cidadeVO.asInt("UnidadeFederativa.Pais.CODPAISFIS")), 4));
		String xPais = NFeUtils.removeCaracteresEspeciais(cidadeVO.asString("UnidadeFederativa.Pais.DESCRICAO"));
		XMLUtils.addContentElement(enderDest, "xPais", xPais);
		String telefone = StringUtils.getNullAsEmpty(vo.asString("TELEFONE")).replaceAll("\\D", "");
		if (!StringUtils.isEmpty(telefone)) {
			XMLUtils.addContentElement(enderDest, "fone", telefone);
		}

		dest.addContent(enderDest);
	}

}
