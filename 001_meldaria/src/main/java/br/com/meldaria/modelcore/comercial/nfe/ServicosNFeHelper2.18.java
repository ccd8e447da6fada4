package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ImportadorDadosParceiro;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.confirmacao.lote.ResumoConfirmacaoLote;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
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

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {

	private String estadosEnviaDPEC = null;

	private List<BigDecimal> listNotasPendentesAutorizacao = new ArrayList<>();

	private int cStatusInutilizacao;
	
	public Element consultaSituacaoCadastroSefaz(BigDecimal codParc, BigDecimal codEmp, boolean ehProspect) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		String parceiroEntityName = ehProspect ? "ParceiroProspect" : "Parceiro";
	
		DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(parceiroEntityName,
				new Object[] { codParc });
		DynamicVO ufVO = null;
		// A prospect stores its UF directly, while a partner gets its UF through its city.
		if (ehProspect) {
			ufVO = parceiroVO.asDymamicVO("UnidadeFederativa");
		} else {
			DynamicVO cidadeVO = parceiroVO.asDymamicVO("Cidade");
			ufVO = cidadeVO.asDymamicVO("UnidadeFederativa");
		}
	
		if (ufVO == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04938", new Exception(
					"Para realizar a consulta do cadastro na Sefaz a Unidade Federativa deve ser informada!"));
		} else if (ufVO.asString("UF") == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04937", new Exception(
					"Para realizar a consulta do cadastro na Sefaz a Unidade Federativa do parceiro deve ser informada!"));
		}
	
		TipoConsulta tipoConsulta = null;
		String valorConsulta = null;
	
		// Inscrição Estadual is preferred when it is filled and is not "ISENTO" (trimmed, any
		// case). Otherwise the query uses CPF/CNPJ.
		if (StringUtils.getEmptyAsNull(parceiroVO.asString("IDENTINSCESTAD")) != null
				&& !"ISENTO".equalsIgnoreCase(StringUtils.trim(parceiroVO.asString("IDENTINSCESTAD")))) {
	
			tipoConsulta = TipoConsulta.IE;
			valorConsulta = parceiroVO.asString("IDENTINSCESTAD");
		} else if (parceiroVO.asString("CGC_CPF") == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04939", new Exception(
					"Para realizar a consulta do cadastro na Sefaz o CPF/CNPJ ou Inscrição Estadual do parceiro deve ser informado!"));
		} else if (parceiroVO.asString("CGC_CPF").length() <= 11) {
			tipoConsulta = TipoConsulta.CPF;
			valorConsulta = StringUtils.stringZero(parceiroVO.asString("CGC_CPF"), 11);
		} else {
			tipoConsulta = TipoConsulta.CNPJ;
			valorConsulta = StringUtils.stringZero(parceiroVO.asString("CGC_CPF"), 14);
		}
	
		Element xmlRetornoSefaz = consultaCadastroSefaz(tipoConsulta, valorConsulta, ufVO.asString("UF"),
				codEmp);
		// The Sefaz reply is saved on the partner before it is returned, so the partner record
		// reflects every successful query.
		ImportadorDadosParceiro.salvaRetornoConsultaCadastroSefaz(codParc, xmlRetornoSefaz, dwfEntityFacade);
		return xmlRetornoSefaz;
	}
	
	public static enum TipoConsulta {
		CNPJ, CPF, IE;
	}
	
	public Element consultaCadastroSefaz(TipoConsulta tipoConsulta, String valorConsulta, String uf, BigDecimal codEmp)
			throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
		// Verificando o estado possui o serviço de consulta de cadastro.
		String ufsNaoPossuiConsCad = StringUtils
				.getNullAsEmpty((String) MGECoreParameter.getParameter("mge.ufs.nao.tem.consulta.cadastro"));
		// The UF is looked up as a substring of the parameter text, not as a list item. An empty
		// parameter lets every UF through.
		if (ufsNaoPossuiConsCad.indexOf(uf) > -1) {
			throw (EstadoSemConsultaSituacaoCadastralException) SKError.registry(TSLevel.ERROR, "CORE_E04940", new EstadoSemConsultaSituacaoCadastralException(
					"Para o estado de " + uf + " o serviço de consulta de cadastro não está disponível."));
		}
	
		Element ConsCad = new Element("ConsCad");
	
		DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { codEmp });
		Empresa empresa = new Empresa(empresaVO);
		// The company's environment is checked before the request is built, so a mismatch fails
		// without contacting Sefaz.
		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambiente);
	
		// Pegando a versão a ser utilizada de acordo com o estado onde será
		// feita a consulta:
		String versaoNfeConsCad = (String) MGECoreParameter.getParameter("mge.com.versao.nfe.cons.cad.uf");
		// This default is kept when the parameter is empty or no line matches the UF.
		String versao = "2.00";
		
		if (StringUtils.getEmptyAsNull(versaoNfeConsCad) != null) {
	
			Collection<String> listVersionNfeConsCad = StringUtils.getLines(versaoNfeConsCad);
	
			for (String entry : listVersionNfeConsCad) {
				String[] versionNfe = entry.split("=");
	
				// The first malformed line stops the whole scan, so later valid entries are
				// ignored and the version stays at the default.
				if (versionNfe.length < 2) {
					System.out.println(
							"Parâmetro para mapeamento da versão da NF-e utilizada pela UF com formato inválido." + "\n"
									+ "Conteúdo do parâmetro: " + versaoNfeConsCad + "\n"
									+ "O valor esperado é xx=y.yy. Onde: xx é a UF do parceiro e y.yy é a versão da nf-e para consulta de cadastro.");
					break;
				}
	
				// The match is exact and case-sensitive. For an entry such as "SP=4.00", a UF of
				// "SP" uses version "4.00".
				if (versionNfe[0].equals(uf)) {
					versao = versionNfe[1];
					break;
				}
	
			}
		}
	
		XMLUtils.setAttibuteValue(ConsCad, "versao", versao);
	
		Element infCons = new Element("infCons");
		XMLUtils.addContentElement(infCons, "xServ", "CONS-CAD");
		XMLUtils.addContentElement(infCons, "UF", uf);
		// The enum constant's name becomes the XML element name (CNPJ, CPF or IE), so renaming a
		// TipoConsulta constant changes the request sent to Sefaz.
		XMLUtils.addContentElement(infCons, tipoConsulta.name(), valorConsulta);
		ConsCad.addContent(infCons);
	
		Map<String, String> params = new HashMap<>();
		params = buildParameters(empresa, uf);
		// This "versao" is the company's NF-e layout version for model 55. It is separate from the
		// "versao" attribute on ConsCad, which comes from the per-UF mapping.
		params.put("versao", ComercialUtils.getVersaoNFe(55, empresaVO.asInt("EmpresaFinanceiro.VERSAONFE")));
	
		// The namespace is applied after every child is added because it only reaches elements
		// already in the tree. Elements appended later would be sent without it.
		XMLUtils.setNamespaceRecursively(ConsCad, Constants.NAMESPACE);
	
		// The reply is kept in the inherited respostaServico field and is overwritten by each
		// service call.
		respostaServico = SanNFe.validatorVersion().nfeConsultaCadNF(new Document(ConsCad), params);
		Element xmlRetorno = respostaServico.getElement();
		return xmlRetorno;
	}

	public int getcStatusInutilizacao() {
		return cStatusInutilizacao;
	}

	public int consultaSituacaoCadastroSuframa(String cnpj, String inscSuf, String cnpjEmp) throws Exception {
		Map<String, String> param = new HashMap<String, String>();
		param.put("cnpj", cnpjEmp);
		param.put("inscSuf", inscSuf);
		param.put("cnpjParc", cnpj);

		respostaServico = SanNFe.validatorVersion().consultaCadSuframa(null, param);
		Element retSit = respostaServico.getElement();

		// The reply's "valor" attribute must be an integer. A missing or non-numeric value makes
		// parseInt throw NumberFormatException.
		return Integer.parseInt(XMLUtils.getAttributeAsString(retSit, "valor"));
	}

	private Map buildParameters(Empresa empresa, String uf) throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("uf", uf);
		params.put("cnpj", empresa.cgc);
		params.put("tipoAmbiente", empresa.ambiente);
		// The send option is always "1" for requests built here.
		params.put("opcaoEnvio", String.valueOf(1));
		try {
			// If reading the debug parameter fails, the key is left out and the request proceeds
			// without it.
			params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
		} catch (Exception e) {
		}
		return params;
	}

	private class DadosDPEC {
		private Timestamp dhRecbtoNota;
		private String nRegDPEC;
	}

	@Override
	protected void validarLicencaDeUso() {
		SASUtil.checarLicencaDeUso(new String[] { "30610", "30337", "20427", "20451" },
				"O serviço de emissão de NF-e não está presente em sua licença de uso do sistema, verifique.");
	}

	public boolean ufUsaDpec(String uf) {
		// The UF is matched as a substring of the configured state text, as in
		// consultaCadastroSefaz.
		return estadosEnviaDPEC.indexOf(uf) > -1;
	}

	public static class EstadoSemConsultaSituacaoCadastralException extends Exception {
		public EstadoSemConsultaSituacaoCadastralException(String msg) {
			super(msg);
		}
	}

	private void salvarNotasPendentesAutorizacao() throws Exception {
		Timestamp dtInclusao = TimeUtils.getNow();
		DynamicVO notaPendenteAutorizacaoVO = null;

		Element notas = ServiceContext.getCurrent().getRequestBody().getChild("notas");
		Element notasCompensar = null;
		if (notas != null) {
			notasCompensar = notas.getChild("notasCompensar");
		}

		boolean podeCompensar = JapeSession.getPropertyAsBoolean("central.notas.pode.compensar", false);

		ArrayList<BigDecimal> nuNotasCompensar = new ArrayList<>();

		if (notasCompensar != null) {
			for (Iterator ite = notasCompensar.getChildren("nota").iterator(); ite.hasNext();) {
				Element notaElement = (Element) ite.next();
				// A note element without nuNota is added as zero.
				nuNotasCompensar.add(XMLUtils.getAttributeAsBigDecimalOrZero(notaElement, "nuNota"));
			}
		}

		// Only notes without an existing pending-authorization row get a new one. Existing rows
		// are left as they are.
		for (BigDecimal nuNota : this.listNotasPendentesAutorizacao) {
			try {
				PersistentLocalEntity notaPendenteAutorizacaoEntity = dwfFacade
						.findEntityByPrimaryKey("NotaPendenteAutorizacao", new Object[] { nuNota });
				notaPendenteAutorizacaoVO = (DynamicVO) notaPendenteAutorizacaoEntity.getValueObject();
			} catch (FinderException e) {
				notaPendenteAutorizacaoVO = (DynamicVO) dwfFacade
						.getDefaultValueObjectInstance("NotaPendenteAutorizacao");
				notaPendenteAutorizacaoVO.setProperty("NUNOTA", nuNota);
				notaPendenteAutorizacaoVO.setProperty("DHINCLUSAO", dtInclusao);
				notaPendenteAutorizacaoVO.setProperty("QTDENVIO", BigDecimal.ZERO);
				notaPendenteAutorizacaoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
				// The session flag marks every new row as compensable. Without it, only notes
				// listed under notasCompensar are marked.
				notaPendenteAutorizacaoVO.setProperty("COMPENSAR", (nuNotasCompensar.contains(nuNota) || podeCompensar) ? "S" : "N");
				dwfFacade.createEntity("NotaPendenteAutorizacao", (EntityVO) notaPendenteAutorizacaoVO);
			}
		}

		// The list is cleared so a later call does not process the same notes again.
		this.listNotasPendentesAutorizacao.clear();
	}


	private void atualizaDataNegociacao() throws Exception {
		AtualizaDtNegDocumentoHelper atualizaNota = new AtualizaDtNegDocumentoHelper();
		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (DocumentoEletronico nfe : modeloDocumento.notas) {
					PersistentLocalEntity cabEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota",
							new Object[] { nfe.numeroUnico });

					DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

					// This key is shared with recalcularVencimentoFinanceiro, so both methods
					// reuse one CentralFinanceiro kept in the Jape session.
					String cacheKey = getClass().getName() + ":recalcularVencimentoFinanceiro_cache@CentralFinanceiro";
					CentralFinanceiro centralFinanceiro = (CentralFinanceiro) JapeSession.getProperty(cacheKey);

					atualizaNota.setCentralFinanceiro(centralFinanceiro);
					atualizaNota.atualizaDtNeg(cabVO);

					cabEntity.setValueObject((EntityVO) cabVO);

					if (atualizaNota.getCentralFinanceiro() != null) {
						JapeSession.putProperty(cacheKey, centralFinanceiro);
					}
				}
			}
		}
	}

	private void recalcularVencimentoFinanceiro() throws Exception {
		for (Empresa empresa : empresas) {
			for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
				for (DocumentoEletronico nfe : modeloDocumento.notas) {
					DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							new Object[] { nfe.numeroUnico });
					DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");

					// Due dates are recalculated only for sale movements whose negotiation type
					// does not keep the due dates fixed from the order.
					if (("V".equals(cabVO.asString("TIPMOV"))) && (!"S".equals(tpvVO.asString("VENCPREFIXPED")))) {
						String cacheKey = getClass().getName()
								+ ":recalcularVencimentoFinanceiro_cache@CentralFinanceiro";
						CentralFinanceiro cf = (CentralFinanceiro) JapeSession.getProperty(cacheKey);

						// The CentralFinanceiro is created once per session and then reused for
						// every note that qualifies.
						if (cf == null) {
							cf = new CentralFinanceiro();
							JapeSession.putProperty(cacheKey, cf);
						}

						cf.inicializaNota(cabVO, null);
						cf.recalcularVencimento(TimeUtils.getNow());
					}
				}
			}
		}
	}

	private void addUrlChave(Element infNfeSupl, BigDecimal nuNota) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		XMLUtils.addContentElement(infNfeSupl, "urlChave", ImpressaoNotaHelpper.getUrlConsultaNFCe(cabVO));
	}

    /**
     * Realiza o agrupamento do financeiro
     */
    @Override
    protected void processarAgrupamentoFinanceiro(boolean gerarBoletos) throws Exception {
        for (Empresa empresa : empresas) {
            for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
                for (DocumentoEletronico nfe : modeloDocumento.notas) {
                    DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nfe.numeroUnico});
                    // Grouping applies only to released notes that have financial grouping enabled
                    // and an approved NF-e.
                    if ("L".equals(cabVO.asString("STATUSNOTA")) 
            				&& "S".equals(cabVO.asString("AGRUPFINNOTA"))
                            && ComercialUtils.ehNFEAprovada(cabVO)
                            ) {
                        // Each note is grouped in its own transaction, so a failure cancels only
                        // that note's grouping.
                        this.japeSession.execWithTX(new JapeSession.TXBlock() {
                            @Override
							public void doWithTx() throws Exception {
                                try {
                                    FinanceiroUtils.agruparFinanceiroFaturamentoMisto(cabVO, gerarBoletos);
                                } catch (Exception ex) {
                                    String errorMsg = "Não foi possível efetuar o agrupamento dos financeiros do faturamento misto. Veja o erro: " + ex.getMessage();

                                    ResumoConfirmacaoLote.Mensagem msg;
                                    ResumoConfirmacaoLote resumo = (ResumoConfirmacaoLote) JapeSession.getProperty("br.com.meldaria.modelcore.comercial.confirmacao.lote.RESUMO_CONFIRMACAO_LOTE");
                                    // The error goes to the batch confirmation summary when one is
                                    // in the session. Otherwise it goes to the rule bus of the
                                    // current service context. If neither exists, it is not
                                    // recorded.
                                    if (resumo != null) {
                                        msg = new ResumoConfirmacaoLote.Mensagem(ResumoConfirmacaoLote.TipoMensagem.AVISO, errorMsg);
                                        resumo.addMensagem(cabVO.asBigDecimal("NUNOTA"), msg);
                                    }else{
                                        ServiceContext ctx = ServiceContext.getCurrent();
                                        if (ctx != null) {
                                            BarramentoRegra barramentoRegra = (BarramentoRegra) ctx.getAttribute("barramento.regras.confirmacao");
                                            if (barramentoRegra != null) {
                                                barramentoRegra.addMensagem(errorMsg);
                                            }
                                        }
                                    }

                                    // The message is recorded before the transaction is cancelled
                                    // so the user still sees why grouping failed.
                                    throw new JapeSession.CanceledTransactionException();
                                }
                            }
                        });
                    }
                }
            }
        }
    }
	
	private boolean isGeracaoLoteAssincrona() {
		// Returns false when there is no current session, even if the flag would otherwise be set.
		return JapeSession.hasCurrentSession()
				&& JapeSession.getPropertyAsBoolean("br.com.meldaria.geracao.lote.nfe.assincrona", false);
	}
	
	private String tratarInfRec(Empresa empresa, ModeloDocumento modeloDocumento, LoteNFe loteNfe, Element xmlRetorno)
			throws Exception, PersistenceException {
		
		Element infRec = xmlRetorno.getChild("infRec");
		String numeroRecebimento = XMLUtils.getContentChildAsString(infRec, "nRec");
		loteNfe.numeroRecebimento = numeroRecebimento;
		loteNfe.tempoMedio = XMLUtils.getContentChildAsString(infRec, "tMed");

		for (DocumentoEletronico nfe : loteNfe.notas) {
			PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
			DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
			// The status is written to the database and to the in-memory note so that later steps
			// in the same run see "E".
			notaVO.setProperty("STATUSNFE", "E");
			notaEntity.setValueObject((EntityVO) notaVO);
			nfe.status = "E";
		}

		// With emission type 6, each note in the batch is registered as SVC contingency. Any other
		// type closes the company's open contingencies.
		if (modeloDocumento.tipoEmissao == 6) {
			adicionaContingencia(empresa, loteNfe.notas, 6,
					"Contingência SVC em decorrência de problemas técnicos.");
		} else {
			fechaContingencias(empresa);
		}
		
		return numeroRecebimento;
	}

	private void addNotaComErroSessao(NotaErro nota) {
		if (JapeSession.hasCurrentSession() && nota != null) {
			// A note is recorded only when a list was already placed in the session. Otherwise it
			// is dropped without an error.
			Collection<NotaErro> notasComErro = (Collection) JapeSession.getProperty("br.com.meldaria.lote.assincrono.lista.notas.com.erro");
			if (notasComErro != null) {
				notasComErro.add(nota);
			}
		}
	}
	
	public interface TipoEnvioNFe {
		static final String SEFAZ_CONTINGENCIA = "A";
		static final String PREFERIR_CONTINGENCIA = "B";
		static final String SOMENTE_CONTINGENCIA = "C";
	}

	private static class XMLNotaParam {
		ModeloDocumento modeloDocumento;
		Empresa empresa;
		GeradorXmlNFe2 geradorXmlNFe;
		Iterator<DocumentoEletronico> ite;
		Timestamp dhAtualServidorSefaz;
		boolean tipoEmissaoResolvido;
		BigDecimal ultDocProcessado;
	}

	private static class XMLNotaEPECParam {
		GeradorXmlNFe2 geradorXmlNFe;
		Empresa empresa;
		ModeloDocumento modeloDocumento;
		DocumentoEletronico nfe;
		String nomeElemento;
		boolean ehDPEC;
	}
	
	/**
	 * Pairs a note's unique number with the error message collected during asynchronous batch
	 * generation.
	 */
	public static class NotaErro {
		private BigDecimal nuNota;
		private String erro;

		public NotaErro(BigDecimal nuNota, String erro) {
			this.nuNota = nuNota;
			this.erro = erro;
		}

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public String getErro() {
			return erro;
		}
	}

	@Override
    protected String getColumnNameTipoEmissao() {
	    return "TPEMISNFE";
    }

	@Override
    protected String getInstanceNameArquivosXML() {
	    return "ArquivoNFe";
    }

	@Override
    protected String getProtocoloTagName() {
	    return "protNFe";
    }

	@Override
    protected String getRootTagName() {
	    return "nfeProc";
    }

	@Override
    protected Namespace getNamespace() {
	    return Constants.NAMESPACE;
    }

	@Override
    protected String getTagVersao(String tag, int codModDoc, Empresa empresa) throws Exception {
	    return NFeUtils.getVersaoTag(tag, codModDoc, empresa.versaoNFe);
    }
	
}
