package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ImportadorDadosParceiro;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.StatusNFCom;
import br.com.meldaria.modelcore.comercial.confirmacao.lote.ResumoConfirmacaoLote;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.process.telemetry.Trace;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SASUtil;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.command.NFeWebServiceManager;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Electronic-document helper for NFCom. It gives DocumentoEletronicoHelper the NFCom root tag,
 * protocol tag, namespace, emission-type column and tag version. It also runs the Sefaz and
 * Suframa registration queries and the financial steps over the notes of each company.
 */
public class ServicosNFComHelper extends DocumentoEletronicoHelper {

	/**
	 * The constant names are used as the XML tag for the queried document, so renaming IE, CPF or
	 * CNPJ changes the request sent.
	 */
	public enum TipoConsulta {
		CNPJ, CPF, IE;
	}

	private int cStatusInutilizacao;

	public Element consultaSituacaoCadastroSefaz(BigDecimal codParc, BigDecimal codEmp, boolean ehProspect) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Dados do parceiro
		String parceiroEntityName = ehProspect ? "ParceiroProspect" : "Parceiro";
		DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(parceiroEntityName, new Object[] { codParc });

		// Dados Unidade Federativa
		DynamicVO ufVO = null;
		// A prospect keeps the UF on its own record, while a regular partner reaches it through
		// its city.
		if (ehProspect) {
			ufVO = parceiroVO.asDymamicVO("UnidadeFederativa");
		} else {
			DynamicVO cidadeVO = parceiroVO.asDymamicVO("Cidade");
			ufVO = cidadeVO.asDymamicVO("UnidadeFederativa");
		}

		if (ufVO == null) {
			throw new Exception("Para realizar a consulta do cadastro na Sefaz a Unidade Federativa deve ser informada!");
		} else if (ufVO.asString("UF") == null) {
			throw new Exception("Para realizar a consulta do cadastro na Sefaz a Unidade Federativa do parceiro deve ser informada!");
		}

		TipoConsulta tipoConsulta = null;
		String valorConsulta = null;

		// IE takes precedence over CPF/CNPJ. "ISENTO" is detected trimmed and case-insensitive,
		// but the value sent is the IE as stored.
		if (StringUtils.getEmptyAsNull(parceiroVO.asString("IDENTINSCESTAD")) != null && !"ISENTO".equalsIgnoreCase(StringUtils.trim(parceiroVO.asString("IDENTINSCESTAD")))) {

			tipoConsulta = TipoConsulta.IE;
			valorConsulta = parceiroVO.asString("IDENTINSCESTAD");

		} else if (parceiroVO.asString("CGC_CPF") == null) {
			throw new Exception("Para realizar a consulta do cadastro na Sefaz o CPF/CNPJ ou Inscrição Estadual do parceiro deve ser informado!");
		} else if (parceiroVO.asString("CGC_CPF").length() <= 11) {

			tipoConsulta = TipoConsulta.CPF;
			valorConsulta = StringUtils.stringZero(parceiroVO.asString("CGC_CPF"), 11);

		} else {

			tipoConsulta = TipoConsulta.CNPJ;
			valorConsulta = StringUtils.stringZero(parceiroVO.asString("CGC_CPF"), 14);

		}

		// The Sefaz reply is saved on the partner before it is returned, and a failure while
		// saving propagates to the caller.
		Element xmlRetornoSefaz = consultaCadastroSefaz(tipoConsulta, valorConsulta, ufVO.asString("UF"), codEmp);

		// Salva os dados do retorno no cadastro do parceiro
		ImportadorDadosParceiro.salvaRetornoConsultaCadastroSefaz(codParc, xmlRetornoSefaz, dwfEntityFacade);

		return xmlRetornoSefaz;
	}

	public Element consultaCadastroSefaz(TipoConsulta tipoConsulta, String valorConsulta, String uf, BigDecimal codEmp) throws Exception {

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Recebe a lista de UFs sem o serviço de consulta de cadastro
		String ufsNaoPossuiConsCad = StringUtils.getNullAsEmpty((String) MGECoreParameter.getParameter("mge.ufs.nao.tem.consulta.cadastro"));
		// This is a plain substring test, so the UF only has to appear somewhere in the parameter
		// text and no separator is required. An empty uf matches at index 0 and always throws.
		if (ufsNaoPossuiConsCad.indexOf(uf) > -1) {
			throw new EstadoSemConsultaSituacaoCadastralException("Para o estado de " + uf
					+ " o serviço de consulta de cadastro não está disponível.");
		}

		Element consCad = new Element("ConsCad");

		DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { codEmp });
		Empresa empresa = new Empresa(empresaVO);
		empresa.maximoNotasPorLote = 1;
		
		RegistroBaseHelper.verificarAmbienteEmpresaRegistro(empresa.codigo, empresa.ambienteNFCom);

		// The parameter holds one "UF=version" entry per line, e.g. "MG=2.00\nSP=4.00" gives
		// "4.00" for SP. The first matching line wins. A line without "=" stops the scan, so later
		// lines are ignored. "2.00" is kept when nothing matches.
		String versaoNfeConsCad = (String) MGECoreParameter.getParameter("mge.com.versao.nfe.cons.cad.uf");
		String versao = "2.00";

		if (StringUtils.getEmptyAsNull(versaoNfeConsCad) != null) {
			Collection<String> listVersionNfeConsCad = StringUtils.getLines(versaoNfeConsCad);
			Iterator iterator = listVersionNfeConsCad.iterator();
			String[] versionNfe;
			while (iterator.hasNext()) {
				String entry = (String) iterator.next();
				versionNfe = entry.split("=");
				if (versionNfe.length < 2) {
					System.out.println(
							"Parâmetro para mapeamento da versão da NF-e utilizada pela UF com formato inválido.\n" + "Conteúdo do parâmetro: "
									+ versaoNfeConsCad + "\n"
									+ "O valor esperado é xx=y.yy. Onde: xx é a UF do parceiro e y.yy é a versão da nf-e para consulta de cadastro.");
					break;
				}

				if (versionNfe[0].equals(uf)) {
					versao = versionNfe[1];
					break;
				}
			}
		}

		XMLUtils.setAttibuteValue(consCad, "versao", versao);

		Element infCons = new Element("infCons");
		XMLUtils.addContentElement(infCons, "xServ", "CONS-CAD");
		XMLUtils.addContentElement(infCons, "UF", uf);
		XMLUtils.addContentElement(infCons, tipoConsulta.name(), valorConsulta);

		consCad.addContent(infCons);
		Map<String, String> params = new HashMap<String, String>();
		// Replaces the empty map created above with the one built from the company and the UF.
		params = buildParameters(empresa, uf);
		
		// This "versao" parameter comes from the company's VERSAONFE for model 55. It is
		// independent of the versao attribute set on ConsCad from the UF mapping.
		params.put("versao", ComercialUtils.getVersaoNFe(55, empresaVO.asInt("EmpresaFinanceiro.VERSAONFE")));
		
		// This runs after all children are added, so the namespace reaches infCons and its
		// content. Elements added after this call would stay outside the namespace.
		XMLUtils.setNamespaceRecursively(consCad, Constants.NAMESPACE_NFCOM);
		// respostaServico is a shared field, so each query overwrites the previous response.
		respostaServico = SanNFe.validatorVersion().nfeConsultaCadNF(new Document(consCad), params);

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

		// A non-numeric "valor" makes parseInt throw NumberFormatException.
		return Integer.parseInt(XMLUtils.getAttributeAsString(retSit, "valor"));
	}

	/**
	 * debug.xml.log is left out when reading com.imprimir.xml.sannfe.log throws, so a missing
	 * parameter does not stop the query.
	 */
	private Map buildParameters(Empresa empresa, String uf) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uf", uf);
		params.put("cnpj", empresa.cgc);
		params.put("tipoAmbiente", empresa.ambienteNFCom);
		params.put("opcaoEnvio", String.valueOf(1));

		// Se o parâmetro não existir, a opção de log do XML não é enviada.
		try {
			params.put("debug.xml.log", String.valueOf(MGECoreParameter.getParameterAsBoolean("com.imprimir.xml.sannfe.log")));
		} catch (Exception e) {
			// parâmetro ainda não existe
		}
		return params;
	}

	@Override
	protected void validarLicencaDeUso() {
		SASUtil.checarLicencaDeUso(new String[] { "30610", "30337", "20427", "20451" }, "O serviço de emissão de NF-e não está presente em sua licença de uso do sistema, verifique.");
	}

	@Override
	protected String getColumnNameTipoEmissao() {
		return "TPEMISNFCOM";
	}
	
	@Override
	protected String getInstanceNameArquivosXML() {
		return "ArquivoNFe";
	}

	@Override
	protected String getProtocoloTagName() {
		return "protNFCom";
	}

	@Override
	protected String getRootTagName() {
		return "NFCom";
	}
	
	@Override
	protected Namespace getNamespace() {
		return Constants.NAMESPACE_NFCOM;
	}
	
	@Override
	protected String getTagVersao(String tag, int codModDoc, Empresa empresa) throws Exception {
		// Ignores its arguments, so every tag gets the same NFCom version.
		return NFComUtils.getVersaoTag();
	}
	
	public static class EstadoSemConsultaSituacaoCadastralException extends Exception {
		public EstadoSemConsultaSituacaoCadastralException(String msg) {
			super(msg);
		}
	}
	
	private void atualizaDataNegociacao() throws Exception {
		Trace.Span atualizaDataNegociacaoTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.atualizaDataNegociacao");

		try {
			// Obtendo uma nova instância do helper que atualiza a data de negociação
			AtualizaDtNegDocumentoHelper atualizaNota = new AtualizaDtNegDocumentoHelper();
			// Iterando sobre as notas que precisam ter sua data de negociação atualizada
			for (Empresa empresa : empresas) {
				for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
					for (DocumentoEletronico nfe : modeloDocumento.notas) {
						// Obtendo uma entidade do cabeçalho através da chave primária
						PersistentLocalEntity cabEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nfe.numeroUnico });
						DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();
						// This is the same key as in recalcularVencimentoFinanceiro, so both
						// methods share one CentralFinanceiro per session. Changing either string
						// stops the reuse.
						String cacheKey = getClass().getName() + ":recalcularVencimentoFinanceiro_cache@CentralFinanceiro";
						// Reaproveitando o CentralFinanceiro guardado em cache na sessão
						CentralFinanceiro centralFinanceiro = (CentralFinanceiro) JapeSession.getProperty(cacheKey);
						atualizaNota.setCentralFinanceiro(centralFinanceiro);
						// O método atualizaDtNeg atualiza a data de negociação de uma nota específica.
						atualizaNota.atualizaDtNeg(cabVO);
						// Definindo o valor da entidade de volta para o valor atualizado.
						cabEntity.setValueObject((EntityVO) cabVO);
						// Mantendo o CentralFinanceiro em cache para as próximas notas.
						if (atualizaNota.getCentralFinanceiro() != null) {
							JapeSession.putProperty(cacheKey, centralFinanceiro);
						}
					}
				}
			}
		} finally {
			atualizaDataNegociacaoTracer.end();
		}
	}

	private void recalcularVencimentoFinanceiro() throws Exception {
		Trace.Span recalcularVencimentoFinanceiroTracer = Trace.start("MGE-Modelcore", null,
				"br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.recalcularVencimentoFinanceiro");

		try {
			for (Empresa empresa : empresas) {
				for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
					for (DocumentoEletronico nfe : modeloDocumento.notas) {
						DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nfe.numeroUnico });
						DynamicVO tpvVO = cabVO.asDymamicVO("TipoNegociacao");

						// Due dates are recalculated only for TIPMOV "V" when the negotiation
						// type's VENCPREFIXPED is not "S". The CentralFinanceiro is created on
						// first use and kept in the session.
						if ("V".equals(cabVO.asString("TIPMOV")) && !"S".equals(tpvVO.asString("VENCPREFIXPED"))) {
							String cacheKey = getClass().getName() + ":recalcularVencimentoFinanceiro_cache@CentralFinanceiro";
							CentralFinanceiro cf = (CentralFinanceiro) JapeSession.getProperty(cacheKey);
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
		} finally {
			recalcularVencimentoFinanceiroTracer.end();
		}
	}

	private void addUrlChave(Element infNfeSupl, BigDecimal nuNota) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
		XMLUtils.addContentElement(infNfeSupl, "urlChave", ImpressaoNotaHelpper.getUrlConsultaNFCe(cabVO));
	}
	
	@Override
	protected void processarAgrupamentoFinanceiro(final boolean gerarBoletos) throws Exception {
		Trace.Span processarAgrupamentoFinanceiroTracer = Trace.start("MGE-Modelcore", null, "br.com.meldaria.modelcore.comercial.nfe.ServicosNFComHelper.processarAgrupamentoFinanceiro");

		try {
			// Percorrendo as notas de cada empresa para verificar se devem ter os financeiros agrupados.
			for (Empresa empresa : empresas) {
				for (ModeloDocumento modeloDocumento : empresa.modelosDocumento.values()) {
					for (DocumentoEletronico nfe : modeloDocumento.notas) {
						final DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nfe.numeroUnico });
						// Grouping happens only for notes with STATUSNOTA "L", AGRUPFINNOTA "S"
						// and an approved NF-e.
						if ("L".equals(cabVO.asString("STATUSNOTA")) && "S".equals(cabVO.asString("AGRUPFINNOTA")) && ComercialUtils.ehNFEAprovada(cabVO)) {
							// Agrupando os financeiros da nota de faturamento misto
							japeSession.execWithTX(new JapeSession.TXBlock() {
								@Override
								public void doWithTx() throws Exception {
									try {
										FinanceiroUtils.agruparFinanceiroFaturamentoMisto(cabVO, gerarBoletos);
									} catch (Exception ex) {
										String errorMsg = "Não foi possível efetuar o agrupamento dos financeiros do faturamento misto. Veja o erro: " + ex.getMessage();
										ResumoConfirmacaoLote resumo = ((ResumoConfirmacaoLote) JapeSession.getProperty("br.com.meldaria.modelcore.comercial.confirmacao.lote.RESUMO_CONFIRMACAO_LOTE"));
										// The error goes to the batch summary when one is in the
										// session. Otherwise it goes to the confirmation rules bus
										// of the current service context. With neither, only the
										// rollback remains.
										if (resumo != null) {
											ResumoConfirmacaoLote.Mensagem msg = new ResumoConfirmacaoLote.Mensagem(ResumoConfirmacaoLote.TipoMensagem.AVISO, errorMsg);
											resumo.addMensagem(cabVO.asBigDecimal("NUNOTA"), msg);
										} else {
											ServiceContext ctx = ServiceContext.getCurrent();

											if (ctx != null) {
												BarramentoRegra barramentoRegra = (BarramentoRegra) ctx.getAttribute("barramento.regras.confirmacao");
												if (barramentoRegra != null) {
													barramentoRegra.addMensagem(errorMsg);
												}
											}
										}
										throw new JapeSession.CanceledTransactionException();
									}
								}
							});
						}
					}
				}
			}
		} finally {
			processarAgrupamentoFinanceiroTracer.end();
		}
	}

	/**
	 * Returns false whenever there is no current session, and the flag defaults to false.
	 */
	private boolean isGeracaoLoteAssincrona() {
        return JapeSession.hasCurrentSession() && JapeSession.getPropertyAsBoolean("br.com.meldaria.geracao.lote.nfe.assincrona", false);
    }

	/**
	 * Stores the receipt number and tMed on the batch. It then marks every note of the batch as
	 * AGUARDANDO_AUTORIZACAO, both in the database and in memory, before closing the company's
	 * contingencies.
	 */
	private String tratarInfRec(final Empresa empresa, final ModeloDocumento modeloDocumento, final LoteNFe loteNfe, final Element xmlRetorno) throws Exception, PersistenceException {
        Element infRec = xmlRetorno.getChild("infRec");
        String numeroRecebimento = XMLUtils.getContentChildAsString(infRec, "nRec");

        loteNfe.numeroRecebimento = numeroRecebimento;
        loteNfe.tempoMedio = XMLUtils.getContentChildAsString(infRec, "tMed");

        for (DocumentoEletronico nfe : loteNfe.notas) {
            PersistentLocalEntity notaEntity = dwfFacade.findEntityByPrimaryKey("CabecalhoNota", nfe.numeroUnico);
            
            DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
            notaVO.setProperty("STATUSNFCOM", StatusNFCom.AGUARDANDO_AUTORIZACAO.getValue());
            notaEntity.setValueObject((EntityVO) notaVO);
            
            nfe.status = StatusNFCom.AGUARDANDO_AUTORIZACAO.getValue();
            printDebug(nfe);
        }
        fechaContingencias(empresa);
        return numeroRecebimento;
    }
	
	public static class NotaErro {
		private BigDecimal nuNota;
		private String erro;

		public NotaErro(BigDecimal nuNota, String erro) {
			this.nuNota = nuNota;
			this.erro = erro;
		}

		public BigDecimal getNuNota() {
			return this.nuNota;
		}

		public String getErro() {
			return this.erro;
		}
	}

	/**
	 * The error is recorded only if the session already holds the list under this key; otherwise
	 * the note is dropped. Whoever reads the list must put it there first.
	 */
	private void addNotaComErroSessao(NotaErro nota) {
		if (JapeSession.hasCurrentSession() && (nota != null)) {
			Collection<ServicosNFComHelper.NotaErro> notasComErro = (Collection<ServicosNFComHelper.NotaErro>) JapeSession.getProperty("br.com.meldaria.lote.assincrono.lista.notas.com.erro");
			if (notasComErro != null) {
				notasComErro.add(nota);
			}
		}
	}
	
	/**
	 * Looks up earlier rejections of this note with the same content hash. Returns true at the
	 * first match unless confirmaGeracaoXmlRejeitado is set in the session. When it is set, or
	 * when nothing matches, it returns false.
	 */
	private boolean processaRejeicoesPorNota(Map<String, String> params, Element xml, BigDecimal numeroUnico) throws Exception {
        boolean habilitaClientEvent = JapeSession.getPropertyAsBoolean("br.com.meldaria.com.habilita.client.event", false);
        boolean confirmaGeracaoXmlRejeitado = JapeSession.getPropertyAsBoolean("br.com.meldaria.com.confirmaGeracaoXmlRejeitado", false);

        // The clone keeps the caller's XML intact, because removerTagsMutaveis alters the element
        // it gets. The hash is taken without those tags, so a resend of the same content matches
        // an earlier rejection.
        Element xmlRegeitadoCopia = (Element) xml.clone();
        removerTagsMutaveis(xmlRegeitadoCopia);

        String hashRejeicao = NFeUtils.gerarHashXml(xmlRegeitadoCopia);

        FinderWrapper finder = new FinderWrapper("RejeicaoNfe", "this.NUNOTA = ? AND this.HASHUTLREJEICAO = ?");
        finder.setFinderArguments(new Object[] { numeroUnico, hashRejeicao });

        Collection<PersistentLocalEntity> rejeicoesNfeDaNota = dwfFacade.findByDynamicFinder(finder);

        for (PersistentLocalEntity rejeicaoNfeEntity : rejeicoesNfeDaNota) {
            DynamicVO rejeicaoNfeVO = (DynamicVO) rejeicaoNfeEntity.getValueObject();

            // Verifica se está sendo forçado a geração do XML rejeitado
            if (!confirmaGeracaoXmlRejeitado) {
                NFeServiceReturn nfComServiceReturn = SanNFe.validatorVersion().getConfiguracaoPrevencaoUsoIndevido(new Document(xml), params);
                NFeWebServiceManager.ConfiguracaoPrevencaoUsoIndevido configuracaoPrevencaoUsoIndevido = nfComServiceReturn.getConfiguracaoPrevencaoUsoIndevido();
                validaLimiteRejeicoesConsumoIndevido(rejeicaoNfeVO, configuracaoPrevencaoUsoIndevido, xml, numeroUnico, habilitaClientEvent);
                return true;
            }
        }
        return false;
	}
}
