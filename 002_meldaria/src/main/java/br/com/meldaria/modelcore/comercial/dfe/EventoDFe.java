/*
 * Holds the data read from one fiscal-document event XML and declares the extraction steps each
 * concrete event type must supply. A caller sets xmlEvento, plus values such as situacaoMDe, nsu,
 * schema and codEmp, through setters and then calls processaXml. processaXml runs the abstract
 * getters in a fixed order and stores each result in a protected field, which the public getters
 * then expose. limparCamposReutilizaveis resets most per-event fields so one instance can be
 * reused for the next event. Shared helpers read child values from the XML with fallbacks and look
 * up a partner code in TGFPAR by CNPJ/CPF.
 */
package br.com.meldaria.modelcore.comercial.dfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.nfe.MDeUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.jdom.Element;

public abstract class EventoDFe {

	protected String chaveAcesso;
	protected BigDecimal codUsuario;
	protected String descrEvento;
	protected Timestamp dhAlteracao;
	protected Timestamp dhEvento;
	/**
	 * Only processaXml sets this to true; it never sets it back to false, so a false value relies
	 * on limparCamposReutilizaveis or setEmissTerc.
	 */
	protected boolean emissTerc;
	protected String infComplementar;
	protected String nsu;
	protected String numProtocolo;
	protected BigDecimal sequencia;
	protected BigDecimal seqEvento;
	/**
	 * Set by the caller, not taken from the XML; processaXml reads it to decide emissTerc, so it
	 * must be assigned before that call.
	 */
	protected String situacaoMDe;
	protected String situacao;
	protected String situacaoCTe;
	protected String status;
	protected String tipoAmbiente;
	protected BigDecimal tipoDocumento;
	protected String tipoEvento;
	protected Element xmlEvento;
	protected BigDecimal codStatus;
	protected String motivo;
	protected String schema;
	/**
	 * Only changed through its setter and kept by limparCamposReutilizaveis, so it survives from
	 * one event to the next.
	 */
	protected boolean maxNSUAtingido;
	/**
	 * Assigned only by processaXml, from isEventoNFe, and no setter exists.
	 */
	protected boolean isNFe;

	protected Timestamp dtVencimento;
	protected BigDecimal serie;
	protected Element chavesRef;
	protected String tipoEspecificoDoc;
	protected BigDecimal nroNota;
	protected BigDecimal vlrNota;
	protected boolean isEventoParaEmpTransp;

	protected String cnpjCpfEmitente;
	protected String cnpjCpfDestinatario;
	/**
	 * Set only through setCodEmp; printed by logEvento and kept when fields are cleared.
	 */
	private BigDecimal codEmp;

	protected String descrNatOper;
	protected Timestamp dtAutorizacao;
	protected String placaVeiculo;
	protected String cnpjCpfTransportadora;
	protected BigDecimal codParcTransportadora;
	protected BigDecimal codParcEmitente;
	protected BigDecimal codParcDestinatario;
	protected String cnpjCpfRemetente;
	protected BigDecimal codParcRemetente;
	protected String cnpjCpfExpedidor;
	protected BigDecimal codParcExpedidor;
	protected String cnpjCpfRecebedor;
	protected BigDecimal codParcRecebedor;
	protected String entradaSaida;
	protected String cfops;
	protected String modeloDoc;
	/**
	 * Each instance fetches its own facade from EntityFacadeFactory when it is constructed.
	 */
	protected EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	/**
	 * Filled only by processaXml, from getTipoDocumentoFiscalInXml, and kept by
	 * limparCamposReutilizaveis.
	 */
	private String tipoDocFiscal;

	protected String nomeEmitente;
	protected String nomeDestinatario;
	protected String nomeTransportadora;
	protected String nomeTomador;
	protected String nomeRecebedor;
	protected String tagTomador;
	protected String cnpjCpfTomador;

	protected String justificativaManifestacao;
	
	/**
	 * A static flag with no setter shown, so logEvento prints nothing unless this initial value is
	 * changed.
	 */
	private static boolean ISDEBUG = false;

	
	public EventoDFe() {
	}

	/**
	 * Resets the per-event fields before the next XML is loaded. tipoAmbiente, maxNSUAtingido,
	 * codEmp, justificativaManifestacao and the facade keep their values. isNFe, modeloDoc,
	 * tipoDocFiscal, tagTomador and cnpjCpfTomador are not cleared here, but processaXml
	 * overwrites them whenever xmlEvento is set. situacaoMDe is cleared too, so it has to be set
	 * again before processaXml.
	 */
	public void limparCamposReutilizaveis() {
		chaveAcesso = null;
		descrEvento = null;
		dhEvento = null;
		emissTerc = false;
		infComplementar = null;
		nsu = null;
		numProtocolo = null;
		situacaoMDe = null;
		situacao = null;
		status = null;
		motivo = null;
		schema = null;

		seqEvento = null;
		codUsuario = null;
		dhAlteracao = null;
		sequencia = null;
		tipoDocumento = null;
		tipoEvento = null;
		xmlEvento = null;
		codStatus = null;

		dtVencimento = null;
		serie = null;
		chavesRef = null;
		tipoEspecificoDoc = null;
		nroNota = null;
		vlrNota = null;
		isEventoParaEmpTransp = false;

		cnpjCpfEmitente = null;
		cnpjCpfDestinatario = null;
		descrNatOper = null;
		codParcEmitente = null;
		dtAutorizacao = null;
		placaVeiculo = null;
		cnpjCpfTransportadora = null;
		codParcTransportadora = null;
		codParcEmitente = null;
		codParcDestinatario = null;

		cnpjCpfRemetente = null;
		codParcRemetente = null;
		cnpjCpfExpedidor = null;
		codParcExpedidor = null;
		cnpjCpfRecebedor = null;
		codParcRecebedor = null;
		entradaSaida = null;
		cfops = null;

		nomeEmitente = null;
		nomeDestinatario = null;
		nomeTransportadora = null;
		nomeTomador = null;
		nomeRecebedor = null;
	}

	/**
	 * Copies every value from xmlEvento into the fields. When xmlEvento is null nothing is
	 * extracted and only the debug log runs. Any exception from a subclass getter or from date
	 * parsing stops the later assignments and propagates, so fields after the failing one keep
	 * their earlier values.
	 */
	public void processaXml() throws Exception {
		try {
			if (xmlEvento != null) {
				// Runs before every other getter, so overrides called later in this method see
				// this event's isNFe value.
				isNFe = isEventoNFe();
				this.chaveAcesso = getChaveInXml();
				this.tipoDocumento = getTipoDocumento();
				this.descrEvento = getDescrEventoInXml();
				this.numProtocolo = getNroProtocoloInXml();
				this.tipoEvento = getTipoEventoInXml();
				// tipoEvento is assigned before the emissTerc check below, which looks up its MDe
				// code.
				this.seqEvento = getSeqEventoInXml();

				String dhEventoElement = getDhEventoInXml();
				if (dhEventoElement != null) {
					// Keeps only the first 19 characters, the yyyy-MM-dd'T'HH:mm:ss part (10 date
					// chars, 'T', 8 time chars), so a trailing timezone offset is dropped before
					// parsing; a shorter string throws StringIndexOutOfBoundsException.
					this.dhEvento = new Timestamp(
							MDeUtils.yyyymmddThhmmss.parse(dhEventoElement.substring(0, 19)).getTime());
				}

				// Sem situação de MDe, ou tipo de evento sem código de MDe: emissão de terceiros
				String codSitMDe = MDeUtils.TipoOperacaoMDe.getCodigo(this.tipoEvento);
				// This reduces to: situacaoMDe empty, or no MDe code for tipoEvento. For example,
				// a non-empty situacaoMDe with a tipoEvento whose code lookup returns null gives
				// true, while a non-empty situacaoMDe with a mapped tipoEvento leaves emissTerc
				// unchanged.
				if (StringUtils.isEmpty(situacaoMDe) || !StringUtils.isEmpty(situacaoMDe) && codSitMDe == null) {
					this.emissTerc = true;
				}

				this.infComplementar = getInfoComplementarInXml();

				this.dtVencimento = getDtVencDuplicata();
				this.serie = getSerieInXml();
				this.tipoEspecificoDoc = getTipoEspecificoDocInXml();

				this.chavesRef = getDocsReferenciados();

				this.vlrNota = getVlrNotaInXml();
				this.nroNota = getNroNotaInXml();
				this.situacao = getSituacaoInXml();
				this.cnpjCpfEmitente = getCnpjCpfEmitenteInXml();
				this.cnpjCpfDestinatario = getCnpjCpfDestinatarioInXml();
				this.descrNatOper = getNatOpInXml();
				this.dtAutorizacao = getDtAutorizacaoInXml();
				this.cnpjCpfTransportadora = getCnpjCpfTransportadoraInXml();
				this.placaVeiculo = getPlacaVeiculoInXml();
				this.codParcTransportadora = getCodParcTransportadoraInXml();
				this.codParcEmitente = getCodParcEmitenteInXml();
				this.codParcDestinatario = getCodParcDestinatarioInXml();

				// TAGs específicas da CT-e
				this.cnpjCpfRemetente = getCnpjCpfRemetenteInXml();
				this.codParcRemetente = getCodParcRemetenteInXml();
				this.cnpjCpfExpedidor = getCnpjCpfExpedidorInXml();
				this.codParcExpedidor = getCodParcExpedidorInXml();
				this.cnpjCpfRecebedor = getCnpjCpfRecebedorInXml();
				this.codParcRecebedor = getCodParcRecebedorInXml();
				this.entradaSaida = getEntradaSaidaInXml();
				this.cfops = getCfopsInXml();
				this.modeloDoc = getModeloDocInXml();
				// Writes the private field directly; subclasses can only reach it through the
				// public accessors.
				this.tipoDocFiscal = getTipoDocumentoFiscalInXml();

				this.tagTomador = getTagTomadorInXml();
				this.cnpjCpfTomador = getCnpjTomadorInXml();

				this.nomeEmitente = getNomeEmitenteInXml();
				this.nomeDestinatario = getNomeDestinatarioInXml();
				this.nomeTransportadora = getNomeTransportadoraInXml();
				this.nomeTomador = getNomeTomadorInXml();
				this.nomeRecebedor = getNomeRecebedorInXml();
			}
		} finally {
			// Runs on success and on failure alike, so when debugging is on, the fields gathered
			// before an exception are still printed.
			logEvento();
		}
	}

	/**
	 * Searches for natOp anywhere below the event element, not only among its direct children.
	 */
	private String getNatOpInXml() {
		String natOp = null;
		if (this.xmlEvento != null) {
			natOp = XMLUtils.SimpleXPath.getNodeText(xmlEvento, ".//natOp");
		}

		return natOp;
	}

	/**
	 * Reads dhRecbto from any infProt descendant and returns null when the tag is missing or
	 * empty.
	 */
	protected Timestamp getDtAutorizacaoInXml() throws Exception {

		Timestamp dtAutorizacao = null;

		if (this.xmlEvento != null) {

			String dhRecbto = XMLUtils.SimpleXPath.getNodeText(this.xmlEvento, ".//infProt//dhRecbto");

			if (dhRecbto != null && !StringUtils.isEmpty(dhRecbto)) {

				// A new formatter is built on each call, so no parse state is shared between
				// calls; it parses in the JVM's default time zone.
				SimpleDateFormat sdfInit = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				// Cutting to 19 characters removes the offset suffix, which this pattern cannot
				// parse; a value shorter than 19 characters throws.
				dtAutorizacao = new Timestamp(sdfInit.parse(dhRecbto.substring(0, 19)).getTime());
			}
		}

		return dtAutorizacao;
	}

	/**
	 * Looks for the child first as a direct child of xmlEvento, then as a descendant at any depth
	 * through the XPath ".//child". It returns null when neither lookup finds text or when
	 * StringUtils.isEmpty reports the element empty.
	 */
	protected String getChildStringInXml(String child) {
		String retorno = null;
		if (!StringUtils.isEmpty(this.xmlEvento)) {
			retorno = XMLUtils.getContentChildAsString(this.xmlEvento, child);
			if (retorno == null) {
				retorno = XMLUtils.SimpleXPath.getNodeText(this.xmlEvento, ".//" + child);
			}
			if (retorno == null) {
				retorno = XMLUtils.SimpleXPath.getNodeText(this.xmlEvento, ".//" + child);
			}
		}

		return retorno;
	}

	/**
	 * Tries the direct child as a BigDecimal first. If that yields null, it falls back to the
	 * absolute path /retEvento/infEvento/child, which only matches documents rooted at retEvento.
	 */
	protected BigDecimal getChildBigDecimalInXml(String child) {
		BigDecimal fieldRetorno = null;

		if (StringUtils.isEmpty(fieldRetorno) && !StringUtils.isEmpty(this.xmlEvento)) {
			fieldRetorno = XMLUtils.getContentChildAsBigDecimal(this.xmlEvento, child);
		}

		if (fieldRetorno == null) {
			String retorno = XMLUtils.SimpleXPath.getNodeText(this.xmlEvento, "/retEvento/infEvento/" + child);

			if (retorno != null) {
				// Text that is not a valid number makes the BigDecimal constructor throw
				// NumberFormatException, which leaves the method.
				fieldRetorno = new BigDecimal(retorno);
			}
		}
		return fieldRetorno;
	}

	/**
	 * Returns the code of an active partner whose CGC_CPF equals the given value, or null without
	 * querying when the value is empty.
	 */
	protected BigDecimal getCodParcSistemaPorCnpj(String cnpjCpfParc, String where) throws Exception {

		BigDecimal codParc = null;

		if (!StringUtils.isEmpty(cnpjCpfParc)) {
			// The extra filter is appended as raw SQL right after the bound parameter, so it must
			// be empty or start with its own " AND ..."; ascending CODPARC ordering makes the
			// lowest code come first when several active partners share the document number.
			codParc = NativeSql.getBigDecimal("CODPARC", "TGFPAR",
					"ATIVO = 'S' AND CGC_CPF = ? " + where + " ORDER BY CODPARC ASC", new Object[] { cnpjCpfParc });

		}

		return codParc;
	}

	/**
	 * Selects the node at the XPath source relative to infCte and reads its CNPJ child, falling
	 * back to CPF.
	 */
	protected String getCNPJFromSource(Element infCte, String source) throws Exception {

		// Starts as the empty string, so a missing source node returns "" instead of null.
		String cpfCnpj = "";

		Element elem = XMLUtils.SimpleXPath.selectSingleNode(infCte, source);
		if (elem != null) {
			cpfCnpj = XMLUtils.getContentChildAsString(elem, "CNPJ");
			if (cpfCnpj == null) {
				cpfCnpj = XMLUtils.getContentChildAsString(elem, "CPF");
			}
		}

		// Passed through getNullAsEmpty, which covers the case where the node exists but has
		// neither CNPJ nor CPF.
		return StringUtils.getNullAsEmpty(cpfCnpj);
	}

	/**
	 * Prints the main extracted fields and the raw XML to standard output, gated by ISDEBUG.
	 */
	private void logEvento() {

		if (ISDEBUG) {

			// The header label is chosen from isNFe, which processaXml sets first.
			System.out.println("=============Doc " + (isNFe ? "NF-e" : "CT-e") + "=============");

			System.out.println("Código Empresa: " + codEmp);
			System.out.println("Cnpj ou Cpf Emitente: " + cnpjCpfEmitente);
			System.out.println("Schema: " + schema);
			System.out.println("NSU: " + nsu);
			System.out.println("Chave Acesso: " + chaveAcesso);
			System.out.println("Tipo Documento: " + tipoDocumento);
			System.out.println("Descrição Evento: " + descrEvento);
			System.out.println("Nro Protocolo: " + numProtocolo);
			System.out.println("Tipo do Evento: " + tipoEvento);
			System.out.println("Seq Evento: " + seqEvento);
			System.out.println("DH Evento: " + dhEvento);
			System.out.println("Emissao Terc: " + emissTerc);
			System.out.println("Info Complementar: " + infComplementar);

			System.out.println("Serie: " + serie);
			System.out.println("Tipo especifico Doc: " + tipoEspecificoDoc);
			System.out.println("Valor Nota: " + vlrNota);
			System.out.println("Nro Nota: " + nroNota);
			System.out.println("Situação: " + situacao);
			System.out.println("Descrição Nat. Operação: " + descrNatOper);
			System.out.println("Tag tomador: " + tagTomador);
			System.out.println("Nome tomador: " + nomeTomador);
			if (xmlEvento != null) {
				System.out.println("======================Inicio do XML do Evento ======================= \n");
				XMLUtils.printFromDebug(xmlEvento);
				System.out.println("======================Fim do XML do Evento ======================= \n");
			}
		}

	}

	/**
	 * Each abstract getter reads one value from xmlEvento for the concrete event format;
	 * processaXml calls them in its own fixed order and stores the results, so an override may
	 * rely on fields assigned earlier in that order.
	 */
	protected abstract String getDescrEventoInXml() throws Exception;

	protected abstract String getTipoEventoInXml() throws Exception;

	protected abstract BigDecimal getSeqEventoInXml() throws Exception;

	protected abstract String getNroProtocoloInXml() throws Exception;

	protected abstract String getDhEventoInXml() throws Exception;

	protected abstract BigDecimal getSerieInXml() throws Exception;

	protected abstract Element getDocsReferenciados() throws Exception;

	protected abstract BigDecimal getVlrNotaInXml() throws Exception;

	protected abstract String getChaveInXml() throws Exception;

	/**
	 * Called first by processaXml; its result selects "NF-e" or "CT-e" in the debug header.
	 */
	protected abstract boolean isEventoNFe();

	protected abstract String getInfoComplementarInXml() throws Exception;

	/**
	 * Its result is stored in dtVencimento.
	 */
	protected abstract Timestamp getDtVencDuplicata() throws Exception;

	/**
	 * Public unlike the other extractors; processaXml stores its result in tipoEspecificoDoc.
	 */
	public abstract String getTipoEspecificoDocInXml() throws Exception;

	protected abstract BigDecimal getNroNotaInXml() throws Exception;

	protected abstract String getSituacaoInXml() throws Exception;

	protected abstract String getCnpjCpfEmitenteInXml() throws Exception;

	protected abstract String getCnpjCpfDestinatarioInXml() throws Exception;

	protected abstract String getCnpjCpfTransportadoraInXml() throws Exception;

	protected abstract String getPlacaVeiculoInXml() throws Exception;

	protected abstract BigDecimal getCodParcRecebedorInXml() throws Exception;

	protected abstract BigDecimal getCodParcExpedidorInXml() throws Exception;

	protected abstract BigDecimal getCodParcRemetenteInXml() throws Exception;

	protected abstract BigDecimal getCodParcDestinatarioInXml() throws Exception;

	protected abstract BigDecimal getCodParcEmitenteInXml() throws Exception;

	protected abstract BigDecimal getCodParcTransportadoraInXml() throws Exception;

	protected abstract String getCfopsInXml() throws Exception;

	protected abstract String getEntradaSaidaInXml() throws Exception;

	protected abstract String getCnpjCpfRecebedorInXml() throws Exception;

	protected abstract String getCnpjCpfExpedidorInXml() throws Exception;

	protected abstract String getCnpjCpfRemetenteInXml() throws Exception;

	protected abstract String getModeloDocInXml() throws Exception;

	protected abstract String getTipoDocumentoFiscalInXml() throws Exception;
	
	/**
	 * The result is stored in tagTomador, and logEvento prints it next to nomeTomador.
	 */
	protected abstract String getTagTomadorInXml() throws Exception;
	protected abstract String getCnpjTomadorInXml() throws Exception;
	
	protected abstract String getNomeEmitenteInXml() throws Exception;

	protected abstract String getNomeDestinatarioInXml() throws Exception;

	protected abstract String getNomeTransportadoraInXml() throws Exception;

	protected abstract String getNomeTomadorInXml() throws Exception;

	protected abstract String getNomeRecebedorInXml() throws Exception;



	public String getChaveAcesso() {
		return chaveAcesso;
	}

	public void setChaveAcesso(String chaveAcesso) {
		this.chaveAcesso = chaveAcesso;
	}

	public BigDecimal getCodUsuario() {
		return codUsuario;
	}

	public void setCodUsuario(BigDecimal codUsuario) {
		this.codUsuario = codUsuario;
	}

	public String getDescrEvento() {
		return descrEvento;
	}

	public void setDescrEvento(String descrEvento) {
		this.descrEvento = descrEvento;
	}

	public Timestamp getDhAlteracao() {
		return dhAlteracao;
	}

	public void setDhAlteracao(Timestamp dhAlteracao) {
		this.dhAlteracao = dhAlteracao;
	}

	public Timestamp getDhEvento() {
		return dhEvento;
	}

	public void setDhEvento(Timestamp dhEvento) {
		this.dhEvento = dhEvento;
	}

	public boolean getEmissTerc() {
		return this.emissTerc;
	}

	public void setEmissTerc(boolean emissTerc) {
		this.emissTerc = emissTerc;
	}

	public String getInfComplementar() {
		return infComplementar;
	}

	public void setInfComplementar(String infComplementar) {
		this.infComplementar = infComplementar;
	}

	public String getNsu() {
		return nsu;
	}

	public void setNsu(String nsu) {
		this.nsu = nsu;
	}

	public String getNumProtocolo() {
		return numProtocolo;
	}

	public void setNumProtocolo(String numProtocolo) {
		this.numProtocolo = numProtocolo;
	}

	public BigDecimal getSequencia() {
		return sequencia;
	}

	public void setSequencia(BigDecimal sequencia) {
		this.sequencia = sequencia;
	}

	public BigDecimal getSeqEvento() {
		return seqEvento;
	}

	public void setSeqEvento(BigDecimal seqEvento) {
		this.seqEvento = seqEvento;
	}

	public String getSituacaoMDe() {
		return situacaoMDe;
	}

	public void setSituacaoMDe(String situacaoMDe) {
		this.situacaoMDe = situacaoMDe;
	}

	public String getSituacao() {
		return situacao;
	}

	public void setSituacao(String situacaoNFe) {
		this.situacao = situacaoNFe;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getTipoAmbiente() {
		return tipoAmbiente;
	}

	public void setTipoAmbiente(String tipoAmbiente) {
		this.tipoAmbiente = tipoAmbiente;
	}

	/**
	 * Abstract, so a subclass decides the value; processaXml copies it into the tipoDocumento
	 * field, which limparCamposReutilizaveis clears.
	 */
	public abstract BigDecimal getTipoDocumento();

	public String getTipoEvento() {
		return tipoEvento;
	}

	public void setTipoEvento(String tipoEvento) {
		this.tipoEvento = tipoEvento;
	}

	public Element getXmlEvento() {
		return xmlEvento;
	}

	public void setXmlEvento(Element xmlEvento) {
		this.xmlEvento = xmlEvento;
	}

	public BigDecimal getCodStatus() {
		return codStatus;
	}

	public void setCodStatus(BigDecimal codStatus) {
		this.codStatus = codStatus;
	}

	public String getMotivo() {
		return motivo;
	}

	public void setMotivo(String motivo) {
		this.motivo = motivo;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public boolean isMaxNSUAtingido() {
		return maxNSUAtingido;
	}

	public void setMaxNSUAtingido(boolean maxNSUAtingido) {
		this.maxNSUAtingido = maxNSUAtingido;
	}

	/**
	 * Reflects the last processaXml run with a non-null xmlEvento; before that it stays false.
	 */
	public boolean isNFe() {
		return isNFe;
	}

	public Timestamp getDtVencimento() {
		return dtVencimento;
	}

	public void setDtVencimento(Timestamp dtVencimento) {
		this.dtVencimento = dtVencimento;
	}

	public BigDecimal getSerie() {
		return serie;
	}

	public void setSerie(BigDecimal serie) {
		this.serie = serie;
	}

	public String getTipoEspecificoDoc() {
		return tipoEspecificoDoc;
	}

	/**
	 * Returns the Element obtained from getDocsReferenciados itself, so changes made by the caller
	 * affect the object this instance holds.
	 */
	public Element getChavesRef() {
		return chavesRef;
	}

	public BigDecimal getNroNota() {
		return nroNota;
	}

	public void setNroNota(BigDecimal nroNota) {
		this.nroNota = nroNota;
	}

	public BigDecimal getVlrNota() {
		return vlrNota;
	}

	public void setVlrNota(BigDecimal vlrNota) {
		this.vlrNota = vlrNota;
	}

	public boolean isEventoParaEmpTransp() {
		return this.isEventoParaEmpTransp;
	}

	public void setIsEventoParaEmpTransp(boolean eventoParaEmpTransp) {
		this.isEventoParaEmpTransp = eventoParaEmpTransp;
	}

	public String getCnpjCpfEmitente() {
		return cnpjCpfEmitente;
	}

	public void setCnpjCpfEmitente(String cnpjEmitente) {
		this.cnpjCpfEmitente = cnpjEmitente;
	}

	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public String getCnpjCpfDestinatario() {
		return cnpjCpfDestinatario;
	}

	public void setCnpjCpfDestinatario(String cnpjCpfDestinatario) {
		this.cnpjCpfDestinatario = cnpjCpfDestinatario;
	}

	public String getDescrNatOper() {
		return descrNatOper;
	}

	public void setDescrNatOper(String descrNatOper) {
		this.descrNatOper = descrNatOper;
	}

	public Timestamp getDtAutorizacao() {
		return dtAutorizacao;
	}

	public void setDtAutorizacao(Timestamp dtAutorizacao) {
		this.dtAutorizacao = dtAutorizacao;
	}

	public String getPlacaVeiculo() {
		return placaVeiculo;
	}

	public void setPlacaVeiculo(String placaVeiculo) {
		this.placaVeiculo = placaVeiculo;
	}

	public BigDecimal getCodParcEmitente() {
		return codParcEmitente;
	}

	public void setCodParcEmitente(BigDecimal codParcEmitente) {
		this.codParcEmitente = codParcEmitente;
	}

	public BigDecimal getCodParcDestinatario() {
		return codParcDestinatario;
	}

	public void setCodParcDestinatario(BigDecimal codParcDestinatario) {
		this.codParcDestinatario = codParcDestinatario;
	}

	public String getCnpjCpfTransportadora() {
		return cnpjCpfTransportadora;
	}

	public void setCnpjCpfTransporte(String cnpjCpfTransportadora) {
		this.cnpjCpfTransportadora = cnpjCpfTransportadora;
	}

	public BigDecimal getCodParcTransportadora() {
		return codParcTransportadora;
	}

	public void setCodParcTransporte(BigDecimal codParcTransportadora) {
		this.codParcTransportadora = codParcTransportadora;
	}

	public String getCnpjCpfRemetente() {
		return cnpjCpfRemetente;
	}

	public void setCnpjCpfRemetente(String cnpjCpfRemetente) {
		this.cnpjCpfRemetente = cnpjCpfRemetente;
	}

	public BigDecimal getCodParcRemetente() {
		return codParcRemetente;
	}

	public void setCodParcRemetente(BigDecimal codParcRemetente) {
		this.codParcRemetente = codParcRemetente;
	}

	public String getCnpjCpfExpedidor() {
		return cnpjCpfExpedidor;
	}

	public void setCnpjCpfExpedidor(String cnpjCpfExpedidor) {
		this.cnpjCpfExpedidor = cnpjCpfExpedidor;
	}

	public BigDecimal getCodParcExpedidor() {
		return codParcExpedidor;
	}

	public void setCodParcExpedidor(BigDecimal codParcExpedidor) {
		this.codParcExpedidor = codParcExpedidor;
	}

	public String getCnpjCpfRecebedor() {
		return cnpjCpfRecebedor;
	}

	public void setCnpjCpfRecebedor(String cnpjCpfRecebedor) {
		this.cnpjCpfRecebedor = cnpjCpfRecebedor;
	}

	public BigDecimal getCodParcRecebedor() {
		return codParcRecebedor;
	}

	public void setCodParcRecebedor(BigDecimal codParcRecebedor) {
		this.codParcRecebedor = codParcRecebedor;
	}

	public String getEntradaSaida() {
		return entradaSaida;
	}

	public void setEntradaSaida(String entradaSaida) {
	}

	public String getCfops() {
		return cfops;
	}

	public void setCfops(String cfops) {
		this.cfops = cfops;
	}

	public String getTipoDocFiscal() {
		return this.tipoDocFiscal;
	}

	public void setTipoDocFiscal(String tipoDocFiscal) {
		this.tipoDocFiscal = tipoDocFiscal;
	}

	public String getNomeEmitente() {
		return nomeEmitente;
	}

	public void setNomeEmitente(String nomeEmitente) {
		this.nomeEmitente = nomeEmitente;
	}

	public String getNomeDestinatario() {
		return nomeDestinatario;
	}

	public void setNomeDestinatario(String nomeDestinatario) {
		this.nomeDestinatario = nomeDestinatario;
	}

	public String getNomeTransportadora() {
		return nomeTransportadora;
	}

	public void setNomeTransportadora(String nomeTransportadora) {
		this.nomeTransportadora = nomeTransportadora;
	}

	public String getNomeTomador() {
		return nomeTomador;
	}

	public void setNomeTomador(String nomeTomador) {
		this.nomeTomador = nomeTomador;
	}

	public String getNomeRecebedor() {
		return nomeRecebedor;
	}

	public void setNomeRecebedor(String nomeRecebedor) {
		this.nomeRecebedor = nomeRecebedor;
	}
	
	/**
	 * Has no setter; only processaXml assigns it, and limparCamposReutilizaveis leaves it in
	 * place.
	 */
	public String getTagTomador() {
		return tagTomador;
	}
	
	/**
	 * Has no setter; only processaXml assigns it from getCnpjTomadorInXml.
	 */
	public String getCnpjCpfTomador() {
		return cnpjCpfTomador;
	}

	/**
	 * Set only through its setter, never from the XML, and kept by limparCamposReutilizaveis
	 * across reuses.
	 */
	public String getJustificativaManifestacao() {
		return justificativaManifestacao;
	}

	public void setJustificativaManifestacao(String justificativaManifestacao) {
		this.justificativaManifestacao = justificativaManifestacao;
	}

}
