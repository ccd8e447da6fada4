package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFe;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFeCTe;
import br.com.meldaria.modelcore.comercial.dfe.EventoDFeNFe;
import br.com.meldaria.nfe.NFeServiceReturn;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.Constants;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.jdom.Document;
import org.jdom.Element;

public class ServicosMDeHelper {
	
	private EntityFacade dwfFacade;
	private Map<String, String> param;
		
	private Empresa empresa;
	private DynamicVO empresaVO;
	private BigDecimal ultimoNSU = BigDecimal.ZERO;
	private BigDecimal nsuFaltante;
	private int tempoEntreExec;
	private int versaoMDe;
	
	private int tipoServico = 0;
	private String chaveNFe;
	
	private BigDecimal codEmpresa = BigDecimal.ZERO;
	private BigDecimal ultimoNSUCTe = BigDecimal.ZERO;
	private BigDecimal nsuCTeFaltante;
	
	// Tipo de consulta: N = NF-e, C = CT-e
	private String tipoConsulta = "N";
	private boolean executarConsultaCTe = true;
	private boolean paramTratarCaracEsoDFE;
	private int maxConsultasHora = 19;
		
	private static final String NFE = "N";
	private static final String CTE = "C";
	
	/**
	 * Reprocesses the stored distribution events matched by the finder. Each event is handled and
	 * saved independently. A null finder does nothing.
	 */
	private void tratarDocumentoNaoProcessados(FinderWrapper finder) throws Exception {
		if (finder == null) {
			return;
		}
		// The company is loaded lazily from codEmpresa, only on the first call that needs it.
		if (empresa == null) {
			DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmpresa);
			empresa = new Empresa(empresaVO);
		}
		Collection<PersistentLocalEntity> eventosDfeRecebidos = dwfFacade.findByDynamicFinder(finder);
		EventoDFe eventoDFe = null;
		for (PersistentLocalEntity eventosEntity : eventosDfeRecebidos) {
			DynamicVO eventoVO = null;
			try {
				eventoVO = (DynamicVO) eventosEntity.getValueObject();
				// TPDOC zero means NF-e and any other value means CT-e. This overwrites the
				// tipoConsulta field, which later calls such as buscarNSUFaltante and
				// envioServiceDFeEReturnSefaz read. The value left by the last row stays in effect
				// after the loop.
				if (eventoVO.asBigDecimal("TPDOC").compareTo(BigDecimal.ZERO) == 0) {
					eventoDFe = new EventoDFeNFe();
					tipoConsulta = "N";
				} else {
					eventoDFe = new EventoDFeCTe();
					tipoConsulta = "C";
				}
				eventoDFe.limparCamposReutilizaveis();
				// When only DOCZIP is filled, it is decoded from Base64, gunzipped and stored as
				// XMLEVENTO, so the branch below processes it the same way as an event that
				// arrived as plain XML.
				if (StringUtils.isEmpty(eventoVO.asString("XMLEVENTO")) && StringUtils.isNotEmpty(eventoVO.asString("DOCZIP"))) {
					byte[] compressedData = Base64Impl.decode(eventoVO.asString("DOCZIP"));
					GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(compressedData));
					Element docZipEl = XMLUtils.buildDocumentFromStream(gis).getRootElement();
					XMLUtils.setNamespaceRecursively(docZipEl, null);
					eventoVO.setProperty("XMLEVENTO", XMLUtils.elementToString(docZipEl).toCharArray());
				}
				if (StringUtils.isNotEmpty(eventoVO.asString("XMLEVENTO"))) {
					eventoDFe.setNsu(StringUtils.getEmptyAsNull(eventoVO.asString("NSU")));
					eventoDFe.setSchema(StringUtils.getEmptyAsNull(eventoVO.asString("SCHEM")));
					Element xmlElement;
					// With this parameter on, the XML also goes through UTF-8 conversion before
					// accented characters are replaced.
					if (paramTratarCaracEsoDFE) {
						String xml = eventoVO.asString("XMLEVENTO");
						xml = StringUtils.transformUTF8(xml);
						xml = ComercialNFEUtils.trocaCaracterAcentuado(xml);
						xmlElement = XMLUtils.stringToElement(xml);
					} else {
						xmlElement = XMLUtils.stringToElement(ComercialNFEUtils.trocaCaracterAcentuado(eventoVO.asString("XMLEVENTO")));
					}
					// Namespaces are removed so that later handlers can look up elements by their
					// plain names.
					XMLUtils.setNamespaceRecursively(xmlElement, null);
					eventoDFe.setXmlEvento(xmlElement);
					if ("N".equals(tipoConsulta)) {
						tratarRetorno(eventoDFe);
					} else {
						tratarRetornoDFeCTe(eventoDFe);
					}
					// These fields are set only when XML was present and parsed. A row with
					// neither XMLEVENTO nor DOCZIP is still saved, but without a status change.
					eventoVO.setProperty("CHAVEACESSO", eventoDFe.getChaveAcesso());
					eventoVO.setProperty("TPEVENT", eventoDFe.getTipoEvento());
					eventoVO.setProperty("STATUS", "S");
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A null exception message is replaced by a fixed text, so MSGERRO always receives
				// a value.
				String msgErro = e.getMessage() != null ? e.getMessage() : "Sem mensagem de erro.";
				if (eventoVO != null) {
					try {
						eventoVO.setProperty("STATUS", "T");
						eventoVO.setProperty("MSGERRO", msgErro);
					} catch (Exception eDnp) {
						eDnp.printStackTrace();
						System.out.println("#DFe: Erro na tratativa de erro ao setar [eventoVO] - Chave [" + StringUtils.getEmptyAsNull(eventoDFe.getChaveAcesso() + "]"));
					}
				} else {
					System.out.println("#DFe: " + msgErro);
				}
			} finally {
				// Grava o evento em transação própria, com sucesso ou erro
				if (eventoVO != null) {
					JapeSession.SessionHandle hnd = null;
					// The save runs in its own transaction from the finally block, so each row is
					// written whether it succeeded (STATUS S) or failed (STATUS T with MSGERRO). A
					// failure on one event neither rolls back nor stops the others. The clone is
					// what the anonymous block captures, because it needs a final reference.
					final DynamicVO dynamicVO = eventoVO.buildClone();
					try {
						hnd = JapeSession.open();
						hnd.execWithTX(new JapeSession.TXBlock() {
							@Override
							public void doWithTx() throws Exception {
								dwfFacade.saveEntity("EventosDfeRecebidos", (EntityVO) dynamicVO);
							}
						});
					} catch (Exception eDnp) {
						eDnp.printStackTrace();
					} finally {
						JapeSession.close(hnd);
					}
				}
			}
		}
	}
			
	/**
	 * Grava o evento de cancelamento, caso ainda não exista um para a chave de acesso.
	 */
	private void gravarEventoCancelamento(final EventoDFe eventoDFe) throws Exception {
		// At most one cancellation row is kept per access key. If any row already exists, nothing
		// is written. Errors while creating the row are printed and swallowed.
		BigDecimal qtdCancel = NativeSql.getBigDecimal("COUNT(1)", "TGFDFEEC", "CHAVEACESSO = ?", new Object[] { eventoDFe.getChaveAcesso() });
		if (qtdCancel.compareTo(BigDecimal.ZERO) > 0) {
			return;
		}
		JapeSession.SessionHandle hnd = null;
		final DynamicVO dynamicVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EventosDfeCancelamento");
		try {
			dynamicVO.setProperty("CODEMP", codEmpresa);
			dynamicVO.setProperty("CHAVEACESSO", eventoDFe.getChaveAcesso());
			dynamicVO.setProperty("NSU", eventoDFe.getNsu());
			dynamicVO.setProperty("XMLEVENTO", XMLUtils.elementToString(eventoDFe.getXmlEvento()).toCharArray());
			dynamicVO.setProperty("TPDOC", eventoDFe.getTipoDocumento());
			dynamicVO.setProperty("STATUS", "I");
			dynamicVO.setProperty("STATUSREPORT", "I");
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					dwfFacade.createEntity("EventosDfeCancelamento", (EntityVO) dynamicVO);
				}
			});
		} catch (Exception eDnp) {
			eDnp.printStackTrace();
		} finally {
			JapeSession.close(hnd);
		}
	}
		
	private void buscarNSUFaltante() throws Exception {
		// Somente para versões posteriores à 1.01
		if (this.versaoMDe > 101) {
			// Type 2 makes the request document use consNSU, which asks for one specific NSU.
			this.tipoServico = 2;
			ResultSet rsetNsuFaltantes = null;
			JdbcWrapper jdbc = null;
			NativeSql sqlNsuFaltantes = null;
			try {
				jdbc = dwfFacade.getJdbcWrapper();
				jdbc.openSession();

				sqlNsuFaltantes = new NativeSql(jdbc);
				// The row limit depends on the dialect. SQL Server uses TOP and Oracle uses
				// ROWNUM. Any other dialect gets no limit. The default limit is 19.
				if (1 == jdbc.getDialect()) { // SQL Server
					sqlNsuFaltantes.appendSql("SELECT TOP " + this.maxConsultasHora + " NSU ");
				} else {
					sqlNsuFaltantes.appendSql("SELECT NSU ");
				}
				sqlNsuFaltantes.appendSql("FROM TGFNSUF ");
				sqlNsuFaltantes.appendSql("WHERE LOCALIZADO = 'N' ");
				sqlNsuFaltantes.appendSql("\t  AND DHLIMCONSULTA >= DBDATE() ");
				sqlNsuFaltantes.appendSql("\t  AND TIPO = :TIPO");
				sqlNsuFaltantes.appendSql("\t  AND (CODEMP = :CODEMP)");

				if (0 == jdbc.getDialect()) { // Oracle
					sqlNsuFaltantes.appendSql("\t  AND ROWNUM <= " + this.maxConsultasHora);
				}
				sqlNsuFaltantes.setNamedParameter("TIPO", "N".equals(tipoConsulta) ? NFE : CTE);
				sqlNsuFaltantes.setNamedParameter("CODEMP", empresa.codigo);
				sqlNsuFaltantes.setScrollableResult(true);
				rsetNsuFaltantes = sqlNsuFaltantes.executeQuery();

				mensageDebug("buscarNSUFaltante antes do while");
				while (rsetNsuFaltantes.next()) {
					if ("N".equals(tipoConsulta)) {
						// The pause comes before every request except when this field is still
						// null. Because the field persists between calls, a later call also pauses
						// before its first NSU.
						if (nsuFaltante != null) {
							Thread.sleep(tempoEntreExec);
						}
						mensageDebug(String.format("buscarNSUFaltante dentro do while NFE nsuFaltante %S", rsetNsuFaltantes.getBigDecimal("NSU")));
						nsuFaltante = rsetNsuFaltantes.getBigDecimal("NSU");
					} else {
						if (nsuCTeFaltante != null) {
							Thread.sleep(tempoEntreExec);
						}
						mensageDebug(String.format("buscarNSUFaltante dentro do while CTE nsuFaltante %S", rsetNsuFaltantes.getBigDecimal("NSU")));
						nsuCTeFaltante = rsetNsuFaltantes.getBigDecimal("NSU");
					}
					// Each pending NSU costs one separate request to the web service.
					Element xmlRetorno = envioServiceDFeEReturnSefaz();
					processaRetorno(xmlRetorno);
				}
			} finally {
				NativeSql.releaseResources(sqlNsuFaltantes);
				JdbcUtils.closeResultSet(rsetNsuFaltantes);
				JdbcWrapper.closeSession(jdbc);
			}
		}
		mensageDebug("Fim buscarNSUFaltante");
	}

	private boolean buscarDFe() throws Exception {
		// Type 1 asks for everything after ultimoNSU through distNSU.
		this.tipoServico = 1;
		Element xmlRetorno = envioServiceDFeEReturnSefaz();
		return processaRetorno(xmlRetorno);
	}
	
	private Element envioServiceDFeEReturnSefaz() throws Exception{
		mensageDebug("envioServiceDFeEReturnSefaz início");
		NFeServiceReturn serviceReturn = null;
		// The CT-e service is used only when executarConsultaCTe is on. Otherwise the NF-e service
		// is called even for a CT-e query.
		if (CTE.equals(tipoConsulta) && executarConsultaCTe) {
            serviceReturn = SanNFe.validatorVersion().cteDistribuicaoDFe(getDocumentToService(), param);
        } else {
            serviceReturn = SanNFe.validatorVersion().nfeDistribuicaoDFe(getDocumentToService(), param);
        }
		
		Element xmlRetorno = serviceReturn.getElement();
		XMLUtils.setNamespaceRecursively(xmlRetorno, null);
		mensageDebug(String.format("envioServiceDFeEReturnSefaz XMLRETORNO: %s", (xmlRetorno != null ? XMLUtils.elementToString(xmlRetorno) : "XML NULO")));
		return xmlRetorno;
	}

	/**
	 * Monta o documento distDFeInt da consulta de distribuição de DF-e.
	 */
	@SuppressWarnings("deprecation")
	public static Document getDocumentToService(PreferenciasConsultaDFe preferenciasConsultaDFe) throws Exception{
		Element distDFeIntEl = null;
		// NF-e requests use version 1.01 and the NF-e namespace. CT-e requests use 1.00 and the
		// CT-e namespace. Consulting by access key exists only for NF-e.
		if ("N".equals(preferenciasConsultaDFe.getTipoConsulta())) {
			distDFeIntEl = new Element("distDFeInt");
			XMLUtils.setAttibuteValue(distDFeIntEl, "versao", "1.01");
			XMLUtils.addContentElement(distDFeIntEl, "tpAmb", preferenciasConsultaDFe.getEmpresa().ambiente);
			XMLUtils.addContentElement(distDFeIntEl, "cUFAutor", Estado.getCodigoEstado(preferenciasConsultaDFe.getEmpresa().getUf()));
			// A document with more than 11 characters is sent as CNPJ, otherwise as CPF. A null
			// value counts as empty and therefore as CPF.
			XMLUtils.addContentElement(distDFeIntEl, StringUtils.getNullAsEmpty(preferenciasConsultaDFe.getEmpresa().getCgc()).length() > 11 ? "CNPJ" : "CPF",
					preferenciasConsultaDFe.getEmpresa().getCgc());

			switch (preferenciasConsultaDFe.getTipoServico()) {
				case 1: // a partir do último NSU
					Element distNSUEl = new Element("distNSU");
					// NSUs are left-padded with zeros to 15 digits, for example 1234 becomes
					// 000000000001234.
					XMLUtils.addContentElement(distNSUEl, "ultNSU", StringUtils.padl(preferenciasConsultaDFe.getUltimoNSU().toString(), 15, '0'));
					distDFeIntEl.addContent(distNSUEl);
					break;
				case 2: // NSU específico
					Element consNSUEl = new Element("consNSU");
					XMLUtils.addContentElement(consNSUEl, "NSU", StringUtils.padl(preferenciasConsultaDFe.getNsuFaltante().toString(), 15, '0'));
					distDFeIntEl.addContent(consNSUEl);
					break;
				case 3: // chave de acesso
					Element consChNFeEl = new Element("consChNFe");
					XMLUtils.addContentElement(consChNFeEl, "chNFe", preferenciasConsultaDFe.getChaveNFe());
					distDFeIntEl.addContent(consChNFeEl);
					break;
				default:
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05654", new Exception("Não foi definido um tipo de serviço válido para o MD-e."));
			}
			// The namespace is applied after every child has been added, so the recursive call
			// reaches all of them.
			XMLUtils.setNamespaceRecursively(distDFeIntEl, Constants.NAMESPACE);
		} else {
			distDFeIntEl = new Element("distDFeInt");
			XMLUtils.setAttibuteValue(distDFeIntEl, "versao", "1.00");
			XMLUtils.addContentElement(distDFeIntEl, "tpAmb", preferenciasConsultaDFe.getEmpresa().getAmbiente());
			XMLUtils.addContentElement(distDFeIntEl, "cUFAutor", Estado.getCodigoEstado(preferenciasConsultaDFe.getEmpresa().getUf()));
			if (StringUtils.getNullAsEmpty(preferenciasConsultaDFe.getEmpresa().getCgc()).length() > 11) {
				XMLUtils.addContentElement(distDFeIntEl, "CNPJ", preferenciasConsultaDFe.getEmpresa().getCgc());
			} else {
				XMLUtils.addContentElement(distDFeIntEl, "CPF", preferenciasConsultaDFe.getEmpresa().getCgc());
			}
			switch (preferenciasConsultaDFe.getTipoServico()) {
				case 1: // a partir do último NSU
					Element distNSUEl = new Element("distNSU");
					XMLUtils.addContentElement(distNSUEl, "ultNSU", StringUtils.padl(preferenciasConsultaDFe.getUltimoNSU().toString(), 15, '0'));
					distDFeIntEl.addContent(distNSUEl);
					break;
				case 2: // NSU específico
					Element consNSUEl = new Element("consNSU");
					XMLUtils.addContentElement(consNSUEl, "NSU", StringUtils.padl(preferenciasConsultaDFe.getNsuFaltante().toString(), 15, '0'));
					distDFeIntEl.addContent(consNSUEl);
					break;
				default:
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05653", new Exception(
							"Não foi definido um tipo de serviço válido para o DF-e de consulta de CT-e."));
			}
			XMLUtils.setNamespaceRecursively(distDFeIntEl, Constants.NAMESPACE_CTE);
		}
		return new Document(distDFeIntEl);
	}
	
	private Document getDocumentToService() throws Exception{
		PreferenciasConsultaDFe preferenciasConsultaDFe = new PreferenciasConsultaDFe(empresa, tipoConsulta, tipoServico);
		// The NF-e or CT-e counters are chosen by tipoConsulta, so both series advance separately.
		preferenciasConsultaDFe.setUltimoNSU(NFE.equals(tipoConsulta) ? ultimoNSU : ultimoNSUCTe);
		preferenciasConsultaDFe.setNsuFaltante(NFE.equals(tipoConsulta) ? nsuFaltante : nsuCTeFaltante);
		preferenciasConsultaDFe.setChaveNFe(chaveNFe);
		return getDocumentToService(preferenciasConsultaDFe);
	}
}
