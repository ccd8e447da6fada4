package br.com.meldaria.modelcore.comercial.nfe;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.util.Constants;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import com.meldaria.util.XMLUtils.SimpleXPath;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosNFeHelper2 extends DocumentoEletronicoHelper {
	// Formatador para horas de 00hh 00mm 00ss
	private DateFormat hhmmss = new SimpleDateFormat("HHmmss");

	/**
	 * These codes are used both as tpEvento and inside the infEvento Id.
	 */
	public interface EventosNFe {
		/* Códigos dos eventos Nfe */
		public BigDecimal CARTA_CORREACAO = new BigDecimal("110110");
		public BigDecimal CANCELAMENTO = new BigDecimal("110111");
		public BigDecimal EPEC = new BigDecimal("110140");
	}

	/**
	 * Shared flow for one event type, run by enviar: build, number, sign, send, check the return
	 * and save. Subclasses supply the event code, the detail element and the persistence targets.
	 */
	private abstract class EventoNFe {
		protected Element retEventoElem;
		protected Element envEventoElem;
		private RelatorioServicosNfe relatorioServicosNfe;

		protected BigDecimal nuNota;
		protected Empresa empresa;
		protected String chaveNfe;
		protected String opcaoEnvio;
		protected SessionHandle hnd;

		protected static final String MSG_EVENTO_NAO_VINCULADO = "Lote de evento para %s processado. Mas o evento não foi vinculado a NFe. "
				+ "Status de retorno: %d, motivo: %s.";

		protected abstract Element getDetElemento(String texto, String protocoloNfe) throws Exception;

		protected abstract String getMsgErroEnvioSEFAZ();

		protected abstract BigDecimal getCodigoEvento();

		protected abstract void salvaXmlEnvio() throws Exception;

		protected abstract void salvaXmlAutorizacao() throws Exception;

		protected abstract DynamicVO getEventoNFeVO(BigDecimal idLote, String texto) throws Exception;

		protected abstract String getDescricaoEvento();

		protected abstract NFeServiceReturn assinarXmlEvento(final Document xml, Map<String, String> params) throws Exception;

		protected abstract NFeServiceReturn nfeRecepcaoEvento(Document xmlSig, Map<String, String> params) throws Exception;

		protected abstract NFeServiceReturn validarXmlEpec(Document xml, Map<String, String> params) throws Exception;

		protected abstract void adicionaAcompanhamento(String ocorrencia) throws Exception;

		protected abstract void determinaOpcaoServicoEnvio(int statusSefazSvc, String serieNota) throws Exception;

		protected abstract void verificaStatusRetorno(int codStatus, String xMotivo, Element retEnvEventoElem) throws Exception;

		protected BigDecimal getCodOrigem() {
			// cOrgao defaults to the company's UF IBGE code; subclasses may override it.
			return this.empresa.ufIbge;
		}

		EventoNFe() {
		};

		EventoNFe(RelatorioServicosNfe relatorioServicosNfe) {
			this.relatorioServicosNfe = relatorioServicosNfe;
		}

		public RelatorioServicosNfe getRelatorioServicosNfe() {
			return relatorioServicosNfe;
		}

		public Element gerarXmlEnvioEvento(final String texto, String protocoloNfe) throws Exception {
			// Para cada texto passado é gerado um novo envEvento,
			// ocasionando um novo valor nSeqEvento
			BigDecimal seqEvento = BigDecimal.ONE;
			// The Id and nSeqEvento built from this value are provisional; enviar overwrites both
			// with the persisted SEQEVENTO before the event is signed for sending.
			seqEvento = new BigDecimal(4);

			// elem envevento
			Element envEventoElem = new Element("envEvento");
			envEventoElem.setAttribute("versao", "1.00");

			// idLote - substituído posteriormente pelo lote definitivo, mas obrigatório
			Element idLoteElem = new Element("idLote");
			idLoteElem.setText("1");
			envEventoElem.addContent(idLoteElem);

			// elem evento, sem atributo id
			Element eventoElem = new Element("evento");
			eventoElem.setAttribute("versao", "1.00");
			envEventoElem.addContent(eventoElem);

			// elem infevento
			Element infEventoElem = new Element("infEvento");
			eventoElem.addContent(infEventoElem);

			// atributo id
			StringBuilder idBuf = new StringBuilder();
			// Id is "ID" + event code + chave + sequence formatted by stringZero to width 2; with
			// code 110111 and sequence 1 it is "ID110111", the chave, then "01".
			idBuf.append("ID").append(this.getCodigoEvento()).append(this.chaveNfe).append(StringUtils.stringZero(seqEvento, 2));
			infEventoElem.setAttribute("Id", idBuf.toString());

			// cOrgao
			XMLUtils.addContentElement(infEventoElem, "cOrgao", getCodOrigem());

			// tipo ambiente
			XMLUtils.addContentElement(infEventoElem, "tpAmb", empresa.ambiente);

			// Cgc
			XMLUtils.addContentElement(infEventoElem, "CNPJ", empresa.cgc);

			// Chave NFe
			XMLUtils.addContentElement(infEventoElem, "chNFe", chaveNfe);

			// data e hora do evento no fuso da UF
			Date dhEvento = new Date(NfeTimeZone.getInstance().getTimeByUf(empresa.uf));
			// Formats local time without an offset; the UF offset from NfeTimeZone is appended
			// after the seconds.
			SimpleDateFormat formatDhEventoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			String data = formatDhEventoFormat.format(dhEvento) + NfeTimeZone.getInstance().getTimeZoneByUf(empresa.uf);

			XMLUtils.addContentElement(infEventoElem, "dhEvento", data);

			// tipo evento
			XMLUtils.addContentElement(infEventoElem, "tpEvento", this.getCodigoEvento());

			// seq. do evento
			XMLUtils.addContentElement(infEventoElem, "nSeqEvento", seqEvento);

			// versao evento
			XMLUtils.addContentElement(infEventoElem, "verEvento", "1.00");

			Element detEventoElem = getDetElemento(texto, protocoloNfe);
			infEventoElem.addContent(detEventoElem);
			// Applied after detEvento is added, so the namespace reaches the whole tree, including
			// the subclass element.
			XMLUtils.setNamespaceRecursively(envEventoElem, Constants.NAMESPACE);
			return envEventoElem;
		}

		private String buildXmlEnvioRetorno() throws Exception {
			// <procEventoNFe versao="1.00" xmlns="http://www.portalfiscal.inf.br/nfe">
			Element procEventoNFeElem = new Element("procEventoNFe");
			procEventoNFeElem.setAttribute("versao", "1.00");
			// Detaching moves both elements out of their current parents into procEventoNFe, which
			// JDOM requires. The fields still point at the moved elements, so later serialization
			// of retEventoElem still works.
			procEventoNFeElem.addContent(envEventoElem.detach());
			procEventoNFeElem.addContent(retEventoElem.detach());

			XMLUtils.setNamespaceRecursively(procEventoNFeElem, Constants.NAMESPACE);
			Document docEnvCli = new Document(procEventoNFeElem);
			String envioRetorno = XMLUtils.documentToString(docEnvCli, "UTF-8");

			return envioRetorno;
		}

		/**
		 * Writes the event tracking row and then appends the same text to the note's tracking,
		 * each in its own transaction block.
		 */
		protected void criarNovoAcompanhamento(String ocorrencia) throws Exception {
			DynamicVO acompEventoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoEvento");
			acompEventoVO.setProperty("NUNOTA", nuNota);
			acompEventoVO.setProperty("CODEVENTO", getCodigoEvento());
			acompEventoVO.setProperty("DHOCOR", TimeUtils.getNow());
			acompEventoVO.setProperty("OCORRENCIA", ocorrencia.toCharArray());
			hnd.execWithTX(new TXBlock() {
				public void doWithTx() throws Exception {
					dwfFacade.createEntity("AcompanhamentoEvento", (EntityVO) acompEventoVO);
				}
			});
			salvarAcompanhamentoNota(nuNota, ocorrencia);
		}

		protected void salvarAcompanhamentoNota(final BigDecimal nuNota, String ocorrencia) throws Exception {
			hnd.execWithTX(new TXBlock() {
				public void doWithTx() throws Exception {
					PersistentLocalEntity actEntity = null;
					DynamicVO actVO = null;
					Timestamp hoje = new Timestamp(TimeUtils.getToday());
					BigDecimal hora = BigDecimalUtil.valueOf(hhmmss.format(new Date()));
					// Busca uma acompanhamento existente para a nota atual
					try {
						// The key includes today's date and the current time as HHmmss (14:05:09
						// gives 140509). An existing row is found only within the same second;
						// otherwise a new one is created.
						actEntity = dwfFacade.findEntityByPrimaryKey("AcompanhamentoNota", new Object[] { nuNota, BigDecimal.ZERO, hoje, hora });
						actVO = (DynamicVO) actEntity.getValueObject();
					} catch (FinderException e) {
						// nao encontrado, cria um novo
						actVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AcompanhamentoNota");
						actVO.setProperty("NUNOTA", nuNota);
						actVO.setProperty("SEQUENCIA", BigDecimal.ZERO);
						actVO.setProperty("DHOCOR", hoje);
						actVO.setProperty("HRACT", hora);
					}
					// Monta nova ocorrencia
					StringBuffer msg = new StringBuffer();
					msg.append(ocorrencia);
					// Se existe uma ocorrência anterior insere acima do texto
					if (actVO.asString("OCORRENCIAS") != null) {
						msg.insert(0, actVO.asString("OCORRENCIAS") + "\n---------------\n");
					}
					actVO.setProperty("OCORRENCIAS", msg.toString());
					if (actEntity == null) {
						// Criar um novo acompanhamento
						dwfFacade.createEntity("AcompanhamentoNota", (EntityVO) actVO);
					} else {
						// Salvar alterações no acompanhamento
						actEntity.setValueObject((EntityVO) actVO);
					}
				}
			});
		}

		private void processaRetorno(Element retEnvEventoElem) throws Exception {

			// cStat
			Element cStatElem = SimpleXPath.selectSingleNode(retEnvEventoElem, ".//cStat");
			if (cStatElem == null) {
				// RetEnvEvento deveria possuir cStat
				throw new Exception("Xml retornado para evento de " + getDescricaoEvento() + " não é válido. "
						+ "Não possui o retorno do status (<cStat>).");
			}
			// A non-numeric cStat throws NumberFormatException; enviar records its message as an
			// acompanhamento.
			int statusRet = Integer.parseInt(cStatElem.getText());
			// 128: Lote de Evento Processado
			if (statusRet != 128) {
				Element xMotivoElem = SimpleXPath.selectSingleNode(retEnvEventoElem, ".//xMotivo");
				throw new Exception(String.format("Lote de evento para " + getDescricaoEvento() + " não processado. "
						+ "Status de retorno: %d, motivo: %s", statusRet, xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText()));
			}

			// RETORNO PROCESSAMENTO DO LOTE
			// ELEM RETEVENTO
			Element retornoEventoElem = SimpleXPath.selectSingleNode(retEnvEventoElem, ".//retEvento");
			if (retornoEventoElem == null) {
				throw new Exception("Xml retornado para evento de " + getDescricaoEvento() + " não é válido. "
						+ "Não possui o elemento (<retEvento>).");
			}
			// atribui ao atributo da classe
			retEventoElem = retornoEventoElem;
			// ELEM INFEVENTO
			Element infRetornoElem = SimpleXPath.selectSingleNode(retornoEventoElem, ".//infEvento");
			// CSTAT DO EVENTO
			Element cStatProcEventElem = SimpleXPath.selectSingleNode(infRetornoElem, ".//cStat");
			if (cStatProcEventElem == null) {
				throw new Exception("Não foi retornado código de status do processamento do " + "evento de " + getDescricaoEvento() + ".");
			}
			int codStatusProcEvento = Integer.parseInt(cStatProcEventElem.getText());
			// 135: Evento registrado e vinculado a NFe!
			if (codStatusProcEvento != 135) {
				// Erro, pois o status retornado da sefaz não foi 135. Mostra
				// mensagem de retorno.
				Element xMotivoElem = SimpleXPath.selectSingleNode(infRetornoElem, ".//xMotivo");
				// xMotivo
				String xMotivo = null;
				xMotivo = xMotivoElem == null ? "Sem motivo" : xMotivoElem.getText();

				// For these statuses the UF time zone is refreshed from the server's dhRegEvento,
				// so the next dhEvento uses it. verificaStatusRetorno still runs afterwards.
				switch (codStatusProcEvento) {

				case 577:
				case 578:
				case 579:
					// Atualiza TimeZone
					atualizarTimeZoneByUf(infRetornoElem);
					break;
				}

				// Any event status other than 135 is left to the subclass to accept or reject.
				verificaStatusRetorno(codStatusProcEvento, xMotivo, retEnvEventoElem);
			}
		}

		protected void atualizarTimeZoneByUf(Element infRetornoElem) throws Exception {

			Element dhRegEventoElement = SimpleXPath.selectSingleNode(infRetornoElem, ".//dhRegEvento");
			Element cOrgaoElement = SimpleXPath.selectSingleNode(infRetornoElem, ".//cOrgao");

			if (dhRegEventoElement != null && cOrgaoElement != null) {

				// cOrgao is trimmed and read as a number; a non-numeric value throws here and no
				// time zone is updated.
				int codigoUf = new BigDecimal(cOrgaoElement.getText().trim()).intValue();
				String siglaUF = br.com.meldaria.nfe.util.Estado.getSiglaEstado(codigoUf);

				NfeTimeZone.getInstance().updateUfTimeZone(siglaUF, dhRegEventoElement.getText());
			}

		}

		/**
		 * At this point envEventoElem holds the signed <evento>, not the whole envEvento, so that
		 * is the element stored.
		 */
		protected void salvaXmlEnvio(String propertyName) throws Exception {
			if (envEventoElem == null) {
				throw new IllegalArgumentException("Erro interno ao gravar xml de envio do " + "evento: É necessário informar um valor válido para o elemento <evento>.");
			}

			// Salva XML em ArquivoNFe
			PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoNFe", nuNota);
			DynamicVO arquivoNFeVo = (DynamicVO) arquivoNFeEntity.getValueObject();
			arquivoNFeVo.setProperty(propertyName, XMLUtils.elementToString(envEventoElem).toCharArray());
			hnd.execWithTX(new TXBlock() {
				public void doWithTx() throws Exception {
					arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVo);
				}
			});
		}

		protected DynamicVO buildNewSequenciaEventoVO(BigDecimal idLote, String texto) throws Exception {
			// dto para a seq evento
			DynamicVO newEventoNFeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EventoNotaFiscalEletronica");
			// seta codigo do lote
			newEventoNFeVO.setProperty("NULOTE", idLote);
			// seta codigo da nota
			newEventoNFeVO.setProperty("NUNOTA", nuNota);
			// seta codigo do evento
			newEventoNFeVO.setProperty("CODEVENTO", getCodigoEvento());
			// carrega o texto de correcao no servico
			newEventoNFeVO.setProperty("TEXTOCORRECAO", texto.toCharArray());

			hnd.execWithTX(new TXBlock() {
				public void doWithTx() throws Exception {
					dwfFacade.createEntity("EventoNotaFiscalEletronica", (EntityVO) newEventoNFeVO);
				}
			});
			return newEventoNFeVO;
		}

		protected void salvaXmlAutorizacao(String propertyNamePROTCANC, String propertyNameENVCLI) throws Exception {
			// Both elements are only present after a send whose return passed processaRetorno's
			// checks.
			if (envEventoElem == null || retEventoElem == null) {
				throw new IllegalArgumentException("Erro interno ao gravar xml de autorização do "
						+ "evento: É necessário informar um valor válido para os elementos " + "<retEvento> e <evento>.");
			}

			// Salva XML em ArquivoNFe
			PersistentLocalEntity arquivoNFeEntity = dwfFacade.findEntityByPrimaryKey("ArquivoNFe", nuNota);
			DynamicVO arquivoNFeVo = (DynamicVO) arquivoNFeEntity.getValueObject();

			// transforma envEvento + retEvento para o xml que
			// posteriormente será mostrado
			String xmlEnvioRetorno = buildXmlEnvioRetorno();
			arquivoNFeVo.setProperty(propertyNamePROTCANC, XMLUtils.elementToString(retEventoElem).toCharArray());
			arquivoNFeVo.setProperty(propertyNameENVCLI, xmlEnvioRetorno.toCharArray());

			hnd.execWithTX(new TXBlock() {
				public void doWithTx() throws Exception {
					arquivoNFeEntity.setValueObject((EntityVO) arquivoNFeVo);
				}
			});
		}

		/*
		 * enviar: Ordem: 1 - Captura informações e monta Array de params. 2 - Monta texto evento 3 -
		 * Assinar Evento 4 - Envio do Evento
		 */
		public void enviar(final BigDecimal nuNota, String texto) throws Exception {
			// hnd para execWithTx
			try {
				// hnd is a field that every transaction block in this class uses, so one instance
				// must not run enviar twice at the same time. It is closed in finally on every
				// path.
				hnd = JapeSession.open();

				// Aplica a regra de trocar os caracteres especiais por espaço
				texto = ComercialNFEUtils.trocaCaracterPorEspaco(texto);

				// Recebe DTO de cabecalho
				DynamicVO cabVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
				// Recebe o dto de empresa para setar no objeto empresa
				DynamicVO empresaVo = (DynamicVO) cabVo.getProperty("Empresa");
				empresa = new Empresa(empresaVo);
				this.nuNota = nuNota;
				chaveNfe = cabVo.asString("CHAVENFE");
				String protocoloNfe = cabVo.asString("NUMPROTOC");
				int statusSefazSvc = 0;
				int codModDoc = cabVo.asInt("TipoOperacao.CODMODDOC");

				// Notes whose TPEMISNFE equals the SVC code for the UF take this branch. Here a
				// cancellation more than 7 days from the start date, or any correction letter,
				// goes through getStatusSEFAZ with the series; everything else goes through
				// getStatusSVC with a null series.
				if (cabVo.asInt("TPEMISNFE") == SvcPorUf.buscaSvcPorUf(empresa.uf)) {

					// Verifica tipo do evento.
					boolean ehCancelamento = EventosNFe.CANCELAMENTO.equals(getCodigoEvento());
					boolean ehCartaCorrecao = EventosNFe.CARTA_CORREACAO.equals(getCodigoEvento());
					Timestamp dtInicio = null;
					// With no protocol date, the day count starts from DTNEG.
					if (cabVo.asTimestamp("DHPROTOC") == null) {
						dtInicio = cabVo.asTimestamp("DTNEG");
					} else {
						dtInicio = cabVo.asTimestamp("DHPROTOC");
					}
					int qtdDiasNeg = TimeUtils.getDifference(new Timestamp(System.currentTimeMillis()), dtInicio);

					// Verifica dias de negociacao da nota.
					if ((ehCancelamento && qtdDiasNeg > 7) || ehCartaCorrecao) {
						statusSefazSvc = getStatusSEFAZ(empresa, codModDoc);
						// Determina a opcao de servico (SEFAZ/SVC) para envio.
						determinaOpcaoServicoEnvio(statusSefazSvc, cabVo.asString("SERIENOTA"));

					} else {
						statusSefazSvc = getStatusSVC(empresa, codModDoc);
						// Determina a opcao de servico (SEFAZ/SVC) para envio.
						determinaOpcaoServicoEnvio(statusSefazSvc, null);
					}

				} // End IF.

				else {
					statusSefazSvc = getStatusSEFAZ(empresa, codModDoc);
					// Determina a opcao de servico (SEFAZ/SVC) para envio.
					determinaOpcaoServicoEnvio(statusSefazSvc, cabVo.asString("SERIENOTA"));

				}

				// Monta o envio do evento.
				Element eventoElem = gerarXmlEnvioEvento(texto, protocoloNfe);
				Map<String, String> param = ServicosNFeHelper2.this.buildParams(empresa);
				// opcaoEnvio has to be set by determinaOpcaoServicoEnvio before this point.
				param.put("opcaoEnvio", opcaoEnvio);
				ServicosNFeHelper2.this.addCustomParams(param, codModDoc, empresa.versaoNFe);

				// monta string xml para processamento.
				Document xml = new Document((Element) eventoElem.detach());
				String strXml = XMLUtils.documentToString(xml, "UTF-8");

				// coloca namespace: pois faltou na pos. acima
				// Não me pergunte como, mas o namespace é mostrado em
				// qualquer
				// método de serialização, apenas com exceções aos método
				// detach().
				// Portanto, após o usado em linha acima, transforma em string
				// e remonta o xml novamente
				xml = XMLUtils.buildDocumentFromString(strXml);

				// assina o xml do evento
				NFeServiceReturn nfeRet = assinarXmlEvento(xml, param);

				// ========= Criação sequência =========//
				Element loteElem = SimpleXPath.selectSingleNode(eventoElem, ".//idLote");

				// Cria o DTO de lote.
				final BigDecimal idLote = ComercialUtils.pegaCodigoTGFNUM("NULOTE", "LoteNotaFiscalEletronica", "TGFLNF");
				// The lote is persisted in its own transaction block before the event record that
				// references idLote is created.
				hnd.execWithTX(new TXBlock() {
					public void doWithTx() throws Exception {
						persistirLote(idLote);
					}
				});

				// cria o DTO de id seq.
				DynamicVO eventoNFeVO = getEventoNFeVO(idLote, texto);
				// This sequence sets the Id and nSeqEvento below and is part of the key used to
				// mark the event processed at the end.
				BigDecimal seqEvento = eventoNFeVO.asBigDecimal("SEQEVENTO");

				// FIM DE CRIAÇÃO DA SEQUÊNCIA
				// ============================================//
				// ========= Seta o novo idLote e idInf ========//
				loteElem.setText(idLote.toString());

				StringBuilder idBuf = new StringBuilder();
				idBuf.append("ID").append(this.getCodigoEvento()).append(this.chaveNfe).append(StringUtils.stringZero(seqEvento, 2));

				Element infEventoElem = SimpleXPath.selectSingleNode(eventoElem, ".//evento/infEvento");
				infEventoElem.setAttribute("Id", idBuf.toString());
				Element nSeqEventoElem = SimpleXPath.selectSingleNode(infEventoElem, ".//nSeqEvento");
				nSeqEventoElem.setText(seqEvento.toString());

				// ===========================================//
				// FIM DE SETAGEM NOVA SEQ. E LOTE//
				// ============================================//
				xml = new Document((Element) eventoElem.detach());
				strXml = XMLUtils.documentToString(xml, "UTF-8");
				xml = XMLUtils.buildDocumentFromString(strXml);
				nfeRet = assinarXmlEvento(xml, param);
				Document xmlSig = nfeRet.getXmlSigned();
				// atribui a variavel membro o evento assinado;
				envEventoElem = SimpleXPath.selectSingleNode(xmlSig.getRootElement(), ".//evento");
				// salva xml de envio do evento
				this.salvaXmlEnvio();

				// Recepcao do evento retorna getElement(RetEvento)
				try {
					nfeRet = nfeRecepcaoEvento(xmlSig, param);
				} catch (Exception e) {
					// Se não conseguiu envio do evento para a sefaz por
					// algum problema (falha na construção ou envio ou
					// retorno), apenas insere o acompanhamento.
					// Insere o acompanhamento:
					// Pega a mensagem de erro:
					String ocorrencia = e.getMessage() == null ? "Erro interno." : "Erro no envio do evento " + getDescricaoEvento() + ": " + e.getMessage();
					this.adicionaAcompanhamento(ocorrencia);
					// tendo em vista que este método só é chamado por
					// serviço de eventos e este trata os tipos de
					// retornos corretamente, é utilizado nfeexception
					// para
					// capturar exceções de envio de evento, e com isso
					// apenas fazer mensagem de log e não exibi-las na
					// tela.
					EventNfeException nfeE = new EventNfeException(e.getMessage());
					nfeE.initCause(e.getCause());
					throw nfeE;
				}
				// Processa o retorno; lança exceção se o lote ou o evento não foi processado.
				try {
					processaRetorno(nfeRet.getElement());
				} catch (Exception e) {
					// Adiciona acompanhamento da ocorrência e propaga o erro.
					adicionaAcompanhamento(e.getMessage());
					EventNfeException nfeE = new EventNfeException(e.getMessage());
					nfeE.initCause(e.getCause());
					throw nfeE;

				}
				// salva evento processado + evento original
				// em um único xml.
				salvaXmlAutorizacao();

				// Marca o evento como processado.
				PersistentLocalEntity persistentEventVo = dwfFacade.findEntityByPrimaryKey("EventoNotaFiscalEletronica", new Object[] {nuNota, getCodigoEvento(), seqEvento});
				DynamicVO vo = (DynamicVO) persistentEventVo.getValueObject();
				vo.setProperty("PROCESSADO", "S");
				hnd.execWithTX(new TXBlock() {
					public void doWithTx() throws Exception {
						persistentEventVo.setValueObject((EntityVO) vo);
					}
				});
			} catch (Exception e) {
				// Every failure, including the EventNfeException thrown above, leaves enviar
				// through MGEModelException.throwMe.
				MGEModelException.throwMe(e);
			} finally {
				// termina transação da persistencia
				JapeSession.close(hnd);
			}
		}
	}
}
