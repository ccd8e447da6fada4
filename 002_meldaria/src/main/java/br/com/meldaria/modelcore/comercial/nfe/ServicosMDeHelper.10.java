package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CTeXMLUtils;
import br.com.meldaria.modelcore.comercial.ImportacaoXMLNotasUtils;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFe;
import br.com.meldaria.modelcore.log.LogIdUtils;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import org.jdom.Element;

public class ServicosMDeHelper {
	private EntityFacade dwfFacade;
	private Empresa empresa;

	 //Controle para incrementar o resultado da chamada do servico.
	private int qtdNotasLocalizadas = 0;
	private int qtdNotasAtualizadas = 0;

	private boolean temLicencaPortalImpXml = false;

	//Guarda os parametros da chamada do servico. Utilizado para retornar ao cliente no xml da resposta.
	private Element paramsChamadaServico = null;

	private BigDecimal codTipOperCTeTerceiro;

	private boolean prefImpCteParaEmpNaoTomadora;

	private boolean paramConsidCStatXML;

	private boolean paramDfeEmModoDebug;

	private ServiceContext ctx = null;

	private Element retornoMultiManifestacoes = null;

	private class DadosPapelCTe {
		String cnpj;
		String papel;
	}
	public void tratarRetornoDFeCTe(final EventoDFe eventoDFe, boolean atualizarVarInternas) throws Exception {

		eventoDFe.processaXml();

		if (eventoDFe.getSchema().contains("procCTe")) {

			// Verifica o tipo do CTE ou tipo de serviço antes de gravar o documento.
			if (eventoDFe.getXmlEvento() != null) {
				String tpCte = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(eventoDFe.getXmlEvento(), "//tpCTe"));
				if (tpCte == null) { return; }

				String tpServ = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(eventoDFe.getXmlEvento(), "//tpServ"));
				// A missing tpServ skips the document, as type 4 does. A value that is not numeric
				// makes Integer.valueOf throw.
				if (tpServ == null || Integer.valueOf(tpServ) == 4) {
					// tpServ 4 nao e importado
					return;
				}

				Element infCte = XMLUtils.SimpleXPath.selectSingleNode(eventoDFe.getXmlEvento(), "//infCte");
				if (infCte != null) {
					DadosPapelCTe dados = resolveDadosPapelCTe(infCte);
					boolean isEmpresaTomadora = CTeXMLUtils.isEmpresaTomadora(eventoDFe.getXmlEvento(), empresa.cgc);

					// Importa se a empresa for tomadora ou se a empresa não for tomadora e o parâmetro estiver ativo 
					if (isEmpresaTomadora || prefImpCteParaEmpNaoTomadora && !isEmpresaTomadora) {

						//Recupera o infProt do retorno da SEFAZ
						Element infProt = XMLUtils.SimpleXPath.selectSingleNode(eventoDFe.getXmlEvento(), "//protCTe//infProt");

						//Seta a chave de acesso desse retorno
						eventoDFe.setChaveAcesso(XMLUtils.getContentChildAsString(infProt, "chCTe"));

						//Se a chave nao tiver vazia, busca as importacoes relacionadas ao CTe
						if (StringUtils.isNotEmpty(eventoDFe.getChaveAcesso())) {

							Collection<PersistentLocalEntity> importacoes;

							// A CGC longer than 11 digits is a CNPJ, and the lookup is then
							// limited to this company. With a CPF the access key is searched
							// across all companies.
							if (empresa.getCgc().length() > 11) {
								importacoes = dwfFacade.findByDynamicFinder(
									new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? AND this.CODEMP = ? ",
										new Object[] { eventoDFe.getChaveAcesso(), empresa.codigo }));
							} else {
								importacoes = dwfFacade.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas",
									"this.CHAVEACESSO = ?", new Object[] { eventoDFe.getChaveAcesso() }));
							}

							//Verifica a situação do cte
							if (paramConsidCStatXML && eventoDFe.getXmlEvento() != null) {
								String cStat = XMLUtils.SimpleXPath.getNodeText(eventoDFe.getXmlEvento(), ".//infProt//cStat");
								// 301 - Indica CT-e denegado
								if ("301".equals(cStat)) {
									eventoDFe.setSituacao("D"); // Denegado
								} else {
									eventoDFe.setSituacao("A"); // Autorizado
								}
							} else {
								eventoDFe.setSituacao("A");
							}

							//Se não houver importacao, registra a nova
							if (importacoes.size() == 0) {
								JapeSession.SessionHandle hnd = null;
								try {
									hnd = JapeSession.open();
									hnd.execEnsuringTX(new JapeSession.TXBlock() {
										@Override
										public void doWithTx() throws Exception {
											DynamicVO importacaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ImportacaoXMLNotas");

											BigDecimal nuNota = NativeSql.getBigDecimal("NUNOTA", "TGFCAB", "CHAVENFE = ?", new Object[] { eventoDFe.getChaveAcesso() });
											if (nuNota != null) {
												importacaoVO.setProperty("NUNOTA", nuNota);
											}

											importacaoVO.setProperty("IMPORTADOMDE", "S");
											importacaoVO.setProperty("NOMEARQUIVO", "Arquivo baixado pelo DF-e");// Usado no
											// lugar
											// de
											// nome/conteudo
											// de
											// arquivo
											// não
											// usados
											// no
											// CT-e
											importacaoVO.setProperty("CODEMP", empresa.codigo);
											importacaoVO.setProperty("CHAVEACESSO", eventoDFe.getChaveAcesso());
											importacaoVO.setProperty("TIPO", eventoDFe.getTipoDocFiscal());
											importacaoVO.setProperty("CODUSUIMP", BigDecimal.ZERO);
											importacaoVO.setProperty("DHIMPORT", TimeUtils.getNow());
											importacaoVO.setProperty("TIPIMPCTE", "T");// Identifica que a nota foi
											// importada como CT-e
											importacaoVO.setProperty("SITUACAOCTE", eventoDFe.getSituacao());
											importacaoVO.setProperty("PAPELCTE", dados.papel);
											importacaoVO.setProperty("ULTEVEDFE", eventoDFe.getDescrEvento());
											importacaoVO.setProperty("TIPOCTE", tpCte);
											importacaoVO.setProperty("DTAUTORIZACAO", eventoDFe.getDtAutorizacao());
											importacaoVO.setProperty("NATUREZAOPER", eventoDFe.getDescrNatOper());

											// DADOS DOS PARCEIROS

											importacaoVO.setProperty("CNPJREMET", eventoDFe.getCnpjCpfRemetente());
											importacaoVO.setProperty("CODPARCREMET", eventoDFe.getCodParcRemetente());

											importacaoVO.setProperty("CNPJDEST", eventoDFe.getCnpjCpfDestinatario());
											importacaoVO.setProperty("CODPARCDEST", eventoDFe.getCodParcDestinatario());

											importacaoVO.setProperty("CNPJEXPED", eventoDFe.getCnpjCpfExpedidor());
											importacaoVO.setProperty("CODPARCEXPED", eventoDFe.getCodParcExpedidor());

											importacaoVO.setProperty("CNPJRECEB", eventoDFe.getCnpjCpfRecebedor());
											importacaoVO.setProperty("CODPARCRECEB", eventoDFe.getCodParcRecebedor());

											// DADOS GERAIS
											importacaoVO.setProperty("CFOPXML", eventoDFe.getCfops());
											importacaoVO.setProperty("TOMADORCTE", isEmpresaTomadora ? "S" : "N");

											// Nomes das empresas
											importacaoVO.setProperty("XNOMEEMIT", eventoDFe.getNomeEmitente());
											importacaoVO.setProperty("XNOMEDEST", eventoDFe.getNomeDestinatario());
											importacaoVO.setProperty("XNOMETRANSP", eventoDFe.getNomeTransportadora());
											importacaoVO.setProperty("XNOMETOMA", eventoDFe.getNomeTomador());

											//Se a licença do portal estiver ativa, preenche com as
											//informações nos respectivos campos
											if (temLicencaPortalImpXml) {

												// Characters 25 to 33 of the access key (9 digits)
												// are read as the document number, so the key must
												// be at least 34 characters long.
												BigDecimal numeroNota = BigDecimalUtil.valueOf(eventoDFe.getChaveAcesso().substring(25, 34));
												importacaoVO.setProperty("NUMNOTA", numeroNota);

												String dhEmissao = getDhEmissao(eventoDFe);
												if (!StringUtils.isEmpty(dhEmissao)) {
													// Only the first 19 characters
													// ("yyyy-MM-ddTHH:mm:ss") are parsed, which drops
													// any time zone offset that follows; a shorter dhEmi
													// value throws here.
													importacaoVO.setProperty("DHEMISS", new Timestamp(MDeUtils.yyyymmddThhmmss.parse(dhEmissao.substring(0, 19)).getTime()));
												}

												importacaoVO.setProperty("VLRNOTA", eventoDFe.getVlrNota());
											}

											// Se for possível localizar um fornecedor com este CNPJ/CPF, então
											// atualizar a importação com as informações deste fornecedor.
											if (StringUtils.isNotEmpty(eventoDFe.getCnpjCpfEmitente())) {
												Collection<DynamicVO> parceiros = ImportacaoXMLNotasUtils.buscarParceiroFornecedor(eventoDFe.getCnpjCpfEmitente(),
													dwfFacade);

												// Only the first partner returned is used. The
												// CNPJ/CPF is stored together with its code.
												if (!parceiros.isEmpty()) {
													Iterator iterator = parceiros.iterator();
													if (iterator.hasNext()) {
														DynamicVO parcVO = (DynamicVO) iterator.next();
														BigDecimal codParc = parcVO.asBigDecimal("CODPARC");

														importacaoVO.setProperty("CODPARC", codParc);
														importacaoVO.setProperty("CNPJPARC", eventoDFe.getCnpjCpfEmitente());
													}
												}
											}

											// CODTIPOPER keeps its default value unless a
											// third-party CT-e operation type is configured.
											if (codTipOperCTeTerceiro != null) {
												importacaoVO.setProperty("CODTIPOPER", codTipOperCTeTerceiro);
											}

											importacaoVO.setProperty("XML", XMLUtils.elementToString(eventoDFe.getXmlEvento()).toCharArray());
											importacaoVO.setProperty("DTVENC", eventoDFe.getDtVencimento());
											importacaoVO.setProperty("SERIEDOC", eventoDFe.getSerie());

											// DOCSREF is filled before createEntity so that the
											// referenced keys are saved with the import.
											getChavesReferenciadas(importacaoVO, eventoDFe);
											dwfFacade.createEntity("ImportacaoXMLNotas", (EntityVO) importacaoVO);

											// NUARQUIVO is read only after createEntity. Moving
											// this call above the insert would read the key before
											// the record exists.
											MDeUtils.inserirDocsReferenciados(dwfFacade, importacaoVO.asBigDecimal("NUARQUIVO"), eventoDFe.getChavesRef());

											// The status is set before gravarEvento, and both run
											// in the same transaction as the import insert.
											eventoDFe.setStatus("C"); // Conclui e grava o evento
											MDeUtils.gravarEvento(dwfFacade, eventoDFe);
										}

										private String getDhEmissao(final EventoDFe eventoDFe) {
											// dhEmi is looked for first as a direct child of the
											// root and then anywhere in the document.
											String dhEmissao = XMLUtils.getContentChildAsString(eventoDFe.getXmlEvento(), "dhEmi");
											if (dhEmissao == null) {
												dhEmissao = XMLUtils.SimpleXPath
													.getNodeText(eventoDFe.getXmlEvento(), ".//dhEmi");
											}
											return dhEmissao;
										}
									});
								} finally {
									if (atualizarVarInternas) {
										JapeSession.close(hnd);
									}
								}

								if (atualizarVarInternas) {
									qtdNotasLocalizadas++;
								}

							}
							//Senão, lanca o processo de atualizar a importacao existente
							else {

								//Seta as informacoes necessarias para o processo de atualizacao
								PersistentLocalEntity importacao = (PersistentLocalEntity) ((Collection) importacoes).iterator().next();
								DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();

								// An existing import already in situation "A" is left alone. Any
								// other situation is overwritten with the new one, and the stored
								// data is refreshed.
								if (!"A".equals(importacaoVO.asString("SITUACAOCTE"))) {

									importacaoVO.setProperty("SITUACAOCTE", eventoDFe.getSituacao());

									//Chama o processo de atualizacao dos dados da importacao existente
									alterarDadosImportacao(importacao, importacaoVO, eventoDFe);

									if (atualizarVarInternas) {
										qtdNotasLocalizadas++;
									}
								}
							}
						}
					}

				}
			}
		}
		//Protocolo de evento
		else if (eventoDFe.getSchema().contains("procEventoCTe")) {
			Element infEvento = XMLUtils.SimpleXPath.selectSingleNode(eventoDFe.getXmlEvento(), "//eventoCTe//infEvento");

			if (infEvento != null) {

				eventoDFe.setChaveAcesso(XMLUtils.getContentChildAsString(infEvento, "chCTe"));

				eventoDFe.setTipoEvento(XMLUtils.getContentChildAsString(infEvento, "tpEvento"));

				// The situation is updated before the cancellation is recorded, so both use the
				// access key and event type set just above.
				atualizarSituacaoCTe(eventoDFe, atualizarVarInternas);

				// evento 110111
				if ("110111".equals(eventoDFe.getTipoEvento())) {
					gravarEventoCancelamento(eventoDFe);
				}
			}
		}
	}

	private void atualizarSituacaoCTe(EventoDFe eventoDFe, boolean atualizarVarInternas) throws Exception {

		Collection<PersistentLocalEntity> importacoes = dwfFacade.findByDynamicFinder(
			new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ? AND this.CODEMP = ? ",
				new Object[] { eventoDFe.getChaveAcesso(), empresa.codigo }));

		/* Se encontrou a importação a partir da chave do CTE, faz a atualização da situação. */
		if (!importacoes.isEmpty()) {

			PersistentLocalEntity importacao = (PersistentLocalEntity) ((Collection) importacoes).iterator().next();

			DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();

			//Verifica se efetivamente precisa atualizar a situação
			String ultSituacaoCte = importacaoVO.asString("SITUACAOCTE");
			// The situation changes only when a previous one exists, it differs from the new one,
			// and it is not one of the final states "C" or "D".
			boolean atualizarSituacao = !StringUtils.isEmpty(ultSituacaoCte) && !ultSituacaoCte.equals(eventoDFe.getSituacao()) && !ultSituacaoCte.equals("C")
				&& !ultSituacaoCte.equals("D");
			// The last event description is refreshed only when the event has one and it differs
			// from the stored value (null counts as empty). Final states "C" and "D" are also
			// frozen here.
			boolean atualizarUltEvento = !StringUtils.isEmpty(eventoDFe.getDescrEvento())
				&& !StringUtils.getNullAsEmpty(importacaoVO.asString("ULTEVEDFE")).equals(eventoDFe.getDescrEvento())
				&& !"C".equals(ultSituacaoCte) && !"D".equals(ultSituacaoCte);

			mensageDebug(String.format(
				"Atualiza\u00e7\u00e3o Situa\u00e7\u00e3o CTe CODEMP: %s CHAVENFE: %s ULTIMASITUACAOCTE: %s NOVASITUACAO: %s ATUALIZARULTEVT: %b",
				empresa.codigo, eventoDFe.getChaveAcesso(), ultSituacaoCte, eventoDFe.getSituacao(), atualizarUltEvento));

			//Se for verdadeiro, então chama o processo de atualização 
			if (atualizarSituacao || atualizarUltEvento) {
				if (atualizarSituacao) {
					importacaoVO.setProperty("SITUACAOCTE", eventoDFe.getSituacao());
				}

				alterarDadosImportacao(importacao, importacaoVO, eventoDFe);

				if (atualizarVarInternas) {
					qtdNotasAtualizadas++;
				}
			}
		}
	}
	/**
	 * Each matching role overwrites the previous one, so with one match the last check that
	 * matched decides the role. With two or more matches the role becomes null.
	 */
	private DadosPapelCTe resolveDadosPapelCTe(Element infCte) throws Exception {
		DadosPapelCTe dados = new DadosPapelCTe();
		int qtdPapeis = 0;

		String cnpjTomador = getCNPJFromSource(infCte, "//ide//toma4");
		String cnpjRemetente = getCNPJFromSource(infCte, "//rem");
		String cnpjExpedidor = getCNPJFromSource(infCte, "//exped");
		String cnpjRecebedor = getCNPJFromSource(infCte, "//receb");
		String cnpjDestinatario = getCNPJFromSource(infCte, "//dest");

		dados.cnpj = empresa.cgc;

		// Verificando cada um dos campos do XML.
		if (dados.cnpj.equals(cnpjTomador)) {
			dados.papel = "T"; // Tomador do serviço
			qtdPapeis++;

		}
		if (dados.cnpj.equals(cnpjRemetente)) {
			dados.papel = "R"; // Remetente
			qtdPapeis++;
		}
		if (dados.cnpj.equals(cnpjExpedidor)) {
			dados.papel = "E"; // Expedidor
			qtdPapeis++;
		}
		if (dados.cnpj.equals(cnpjRecebedor)) {
			dados.papel = "C"; // Recebedor
			qtdPapeis++;
		}
		if (dados.cnpj.equals(cnpjDestinatario)) {
			dados.papel = "D"; // Destinatário
			qtdPapeis++;
		}

		if (qtdPapeis > 1) {
			// Com mais de um papel, o papel fica indefinido.
			dados.papel = null;
		}

		return dados;
	}

	/**
	 * CNPJ takes precedence over CPF. When the node or both children are absent, an empty string
	 * is returned instead of null.
	 */
	private String getCNPJFromSource(Element infCte, String source) throws Exception {
		String cpfCnpj = "";
		Element elem = XMLUtils.SimpleXPath.selectSingleNode(infCte, source);
		if (elem != null) {
			cpfCnpj = XMLUtils.getContentChildAsString(elem, "CNPJ");
			if (cpfCnpj == null) {
				cpfCnpj = XMLUtils.getContentChildAsString(elem, "CPF");
			}
		}

		return StringUtils.getNullAsEmpty(cpfCnpj);
	}

	/**
	 * Returns true only when an import with this key has no stored XML yet and SITUACAOMDE is not
	 * 4. A null SITUACAOMDE counts as 0 and passes.
	 */
	private boolean podeDarCiencia(String chaveNFe) throws Exception {

		boolean podeDarCiencia = false;

		NativeSql sqlImportacao = null;
		ResultSet rsetImportacao = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sqlImportacao = new NativeSql(jdbc);
			sqlImportacao.appendSql("SELECT 1 ");
			sqlImportacao.appendSql("FROM TGFIXN ");
			sqlImportacao.appendSql("WHERE CHAVEACESSO = :CHAVEACESSO");
			sqlImportacao.appendSql("	AND NULLVALUE(SITUACAOMDE, 0) <> 4 ");
			sqlImportacao.appendSql("	AND XML IS NULL ");
			sqlImportacao.setNamedParameter("CHAVEACESSO", chaveNFe);
			rsetImportacao = sqlImportacao.executeQuery();

			podeDarCiencia = rsetImportacao.next();

		} finally {
			NativeSql.releaseResources(sqlImportacao);
			JdbcUtils.closeResultSet(rsetImportacao);
			JdbcWrapper.closeSession(jdbc);
		}

		return podeDarCiencia;
	}

	/** Verifica se a acao do evento e confirmacao da operacao (210200), e caso seja,
	 * so permite manifestar se a nota estiver confirmada.*/
	private boolean podeManifestar(boolean validarManifConfOperacao, BigDecimal nuNota, String acao) throws Exception {
		boolean podeManifestar = true;

		if (validarManifConfOperacao && "210200".equals(acao)) {

			// A missing or zero note number means there is no note to check, so confirmation of
			// the operation is refused.
			if (nuNota == null || nuNota.intValue() == 0) {
				podeManifestar = false;
			} else {
				boolean notaConfirmada = "L".equals(NativeSql.getString("STATUSNOTA", "TGFCAB", "STATUSNOTA = 'L' AND NUNOTA = " + nuNota));
				podeManifestar = notaConfirmada;
			}

		}

		return podeManifestar;
	}

	public void setParamsChamadaServico(Element parameters) {
		this.paramsChamadaServico = parameters;
	}

	private void getChavesReferenciadas(DynamicVO importacaoVO, EventoDFe eventoDFe) throws Exception {
		// Nothing is written when the event has no referenced keys. DOCSREF then keeps its default
		// value.
		Element chaves = eventoDFe.getChavesRef();
		if (!StringUtils.isEmpty(chaves)) {
			String docs = XMLUtils.elementToString(chaves);
			importacaoVO.setProperty("DOCSREF", docs.toCharArray());
		}
	}

	public void setEmpresa(Empresa empresa) {
		this.empresa = empresa;
	}

	private class MsgRetornoServico {

		private BigDecimal codEmp;
		private String chaveNFe;
		private BigDecimal codStatus;
		private StringBuilder mensagem;
		private int tipoServico;

		/**
		 * The buffer is created on the first append. getMensagem returns an empty string until
		 * then.
		 */
		public void append(String newMsg) {
			if (mensagem == null) {
				mensagem = new StringBuilder(newMsg);
			} else {
				mensagem.append(newMsg);
			}
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public BigDecimal getCodStatus() {
			return codStatus;
		}

		public String getChaveNFe() {
			return chaveNFe;
		}

		public String getMensagem() {
			return mensagem == null ? "" : mensagem.toString();
		}
	}

	public ServiceContext getCtx() {
		return ctx;
	}

	public void setCtx(ServiceContext ctx) {
		this.ctx = ctx;
	}

	public Element getRetornoMultiManifestacoes() {
		return retornoMultiManifestacoes;
	}

	private void mensageDebug(String debugText) {
		// These messages are logged only when DF-e debug mode is on. Otherwise the call does
		// nothing.
		if (paramDfeEmModoDebug) {
			LogIdUtils.addLog("DFE", debugText);
		}
	}

	private void insereEventoTgfemde(final String chaveNFe, final BigDecimal codStatusResposta) throws Exception {

		JapeSession.SessionHandle hnd = null;
		final DynamicVO eventoMDeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EventoMDe");

		try {
			eventoMDeVO.setProperty("CHAVENFE", chaveNFe);
			eventoMDeVO.setProperty("CODSTATUSRESPOSTA", codStatusResposta);
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					dwfFacade.createEntity("EventoMDe", (EntityVO) eventoMDeVO);
				}
			});
		}

		finally {
			JapeSession.close(hnd);
		}
	}
}
