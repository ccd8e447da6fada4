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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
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
	 * Validates each note's XML against the layout schema. It returns the error text keyed by
	 * NUNOTA for the notes that failed, and it removes those notes from both the XML map and the
	 * selected list.
	 */
	private Map<BigDecimal, String> validacaoBasicaSanNFE() throws Exception {
		// An empty batch returns null, not an empty map, so callers must check for null.
		if (informacoesLoteNfe.getXmlNotas().isEmpty()) {
			return null;
		}

		JapeSession.SessionHandle hnd = null;
		Map<BigDecimal, String> errosValidacaoBasica = new HashMap<>();
		Collection<BigDecimal> lisNotasValidadas = informacoesLoteNfe.getLisNotasSelecionadas();

		try {
			hnd = JapeSession.open();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					Iterator<?> iterator = informacoesLoteNfe.getXmlNotas().entrySet().iterator();
					while (iterator.hasNext()) {
						@SuppressWarnings("unchecked")
						Map.Entry<BigDecimal, Element> entry = (Map.Entry<BigDecimal, Element>) iterator.next();
						BigDecimal nuNota = entry.getKey();
						PersistentLocalEntity cabNotaEntity = EntityFacadeFactory.getDWFFacade()
								.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
						DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();
						Element nfeEl = entry.getValue();
						String strXmNota = montarXMLNFE(
								ComercialNFEUtils.getVersaoLayout(informacoesLoteNfe.getCodEmpLote(), "enviNFe"), "1",
								XMLUtils.elementToString(nfeEl, "UTF-8"));
						try {
							SanNFe.getInstance().validarNota(
									XMLUtils.buildDocumentFromString(strXmNota), buildParamSanNfe());
						} catch (Exception e) {
							if (ExceptionIterator.isCausedBy(e, InvalidXMLException.class)) {
								String erros = analisaErros(e.getMessage());
								// Removing through the iterator is what lets a failed note leave
								// the batch mid-loop; calling remove on the map itself here would
								// break the iteration.
								iterator.remove();
								// This collection is the batch's own list, not a copy, so the note
								// is dropped from the selected notes right away; line 77 stores
								// the same reference back.
								lisNotasValidadas.remove(cabVO.asBigDecimal("NUNOTA"));
								// Messages are cut to 4000 characters and trimmed. For example, a
								// 4500-character message keeps its first 4000 characters, and
								// trailing spaces within them are removed.
								errosValidacaoBasica.put(cabVO.asBigDecimal("NUNOTA"),
										erros.length() > 4000 ? erros.substring(0, 4000).trim() : erros);
								// Notes that fail schema validation are marked "V" and saved
								// inside the same transaction, and they are no longer sent with
								// the batch.
								cabVO.setProperty("STATUSNFE", "V");
								cabNotaEntity.setValueObject((EntityVO) cabVO);
							} else {
								// Any other error stops the loop and leaves the method. Notes
								// already removed in earlier passes stay removed from the
								// in-memory maps.
								throw e;
							}
						}
					}
					informacoesLoteNfe.setLisNotasSelecionadas(lisNotasValidadas);
				}
			});
		} finally {
			// The session is closed whether the transaction succeeds or throws.
			JapeSession.close(hnd);
		}
		return errosValidacaoBasica;
	}

	private void validacoesCNPJ() throws Exception {
		// Fourteen "0" characters, the value an all-zero CNPJ would have.
		String ZEROS_CNPJ = StringUtils.stringZero("0", 14);
		DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa",
				new Object[] { BigDecimalUtil.valueOf(informacoesLoteNfe.getCodEmpLote()) });
		// The checks run from cheapest to most thorough: empty, then length 14, then all zeros,
		// then the check-digit validation.
		if (StringUtils.getEmptyAsNull(empVO.asString("CGC")) == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03040", new Exception("CNPJ da empresa emitente vazio!"));
		} else if (empVO.asString("CGC").length() != 14) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03041",
					new Exception("CNPJ da empresa emitente não possui 14 caracteres!"));
		} else if (empVO.asString("CGC").equals(ZEROS_CNPJ)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03042",
					new Exception("CNPJ da empresa emitente não pode ser igual a zero!"));
		}

		ValidadorCpfCnpj val = new ValidadorCpfCnpj();
		val.setNumber(empVO.asString("CGC"));
		val.setTypenumber(2);
		if (!val.isValid())
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03043",
					new Exception("CNPJ da empresa emitente da nota está inválido! "));
	}

	/**
	 * Returns true when the note can be cancelled normally, which means within 7 days of DTNEG. It
	 * throws if the note is denied ("D"), not approved ("A"), or past 7 days with no protocol and
	 * a UF that is not allowed.
	 */
	private boolean validarCancelamentoNFE(CentralCabecalhoNota.CancelamentoNotaCtx cancelCtx) throws Exception {
		if ("D".equals(cancelCtx.cabVO.asString("STATUSNFE"))) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03044", new IllegalStateException(
					"Nota " + cancelCtx.cabVO.asBigDecimal("NUNOTA") + " DENEGADA não pode ser Cancelada."));
		} else if (!"A".equals(cancelCtx.cabVO.asString("STATUSNFE"))) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03045", new IllegalStateException("Nota "
					+ cancelCtx.cabVO.asBigDecimal("NUNOTA") + " não está aprovada na SEFAZ, ela não pode ser cancelada."));
		}

		int qtdDiasNeg = TimeUtils.getDifference(new Timestamp(System.currentTimeMillis()),
				cancelCtx.cabVO.asTimestamp("DTNEG"));
		String ufOrigem = cancelCtx.cabVO.asString("Empresa.Cidade.UnidadeFederativa.UF");

		if (qtdDiasNeg > 7) {
			CentralCabecalhoNota.ProtocoloCancelamentoNfeAcimaTolerancia protocolo = cancelCtx.getProtocoloCancelamento();

			if (protocolo == null || StringUtils.isEmpty(protocolo.getNumeroProtocolo())) {

				String paramEstadosCancelamento7dias = (String) MGECoreParameter
						.getParameter("mge.comercial.nfe.estados.cancelamento.168h");
				if (StringUtils.isEmpty(paramEstadosCancelamento7dias)
						|| paramEstadosCancelamento7dias.indexOf(ufOrigem) < 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03046",
							new Exception("Cancelamento de nota de NF-e só pode ser feito em até 7 dias da emissão da nota."));
				} else {
					Element nota = new Element("nota");
					XMLUtils.setAttibuteValue(nota, "nuNota", cancelCtx.cabVO.asBigDecimal("NUNOTA"));
					XMLUtils.setAttibuteValue(nota, "numeroNota", cancelCtx.cabVO.asBigDecimal("NUMNOTA"));

					// Notes from several cancellations in the same request are gathered under one
					// "cancelamento" element, so the client receives a single event that lists all
					// of them.
					if (ServiceContext.getCurrent()
							.hasClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia")) {
						Element cancelamento = (Element) ServiceContext.getCurrent().getClientEvents()
								.get("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia");
						cancelamento.addContent(nota);
					} else {
						Element cancelamento = new Element("cancelamento");
						cancelamento.addContent(nota);
						ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.cancelamento.nfeAcimaTolerancia",
								cancelamento);
					}
				}
			}
			// Past 7 days this always returns false, even when a protocol is present or the note
			// was only queued for the client.
			return false;
		}
		return true;
	}

	/**
	 * This is an inner class, not a static one, so creating it needs an enclosing
	 * ServicosNFeHelper instance.
	 */
	public class DadosNotaNFE {
		private BigDecimal numAlteatorio = BigDecimalUtil.valueOf(0L);
		private String chaveNFE = "";
		private int numNota = 0;
		private int tpEmisNFE = 0;

		public DadosNotaNFE() {
		}

		public DadosNotaNFE(BigDecimal numAlteatorio, int numNota, String chaveNFE, int tpEmisNFE) {
			this.numAlteatorio = numAlteatorio;
			this.numNota = numNota;
			this.chaveNFE = chaveNFE;
			this.tpEmisNFE = tpEmisNFE;
		}

		public String getChaveNFE() {
			return chaveNFE;
		}

		public BigDecimal getNumAlteatorio() {
			return numAlteatorio;
		}

		public int getNumNota() {
			return numNota;
		}

		public int getTpEmisNFE() {
			return tpEmisNFE;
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

	/**
	 * Holds the state of one batch. The setters store the given collections by reference, and -1
	 * in codEmpLote and nuLote means the value has not been set.
	 */
	public static class InformacoesLoteNfe {
		private Collection<BigDecimal> lisNotasSelecionadas = new ArrayList<>();
		private Map<String, BigDecimal> notasPorChaveNfe = new HashMap<>();
		/**
		 * These maps are keyed by NUNOTA. The validation step removes entries from xmlNotas while
		 * it iterates over it.
		 */
		private Map<BigDecimal, Element> xmlNotas = new HashMap<>();
		private Map<BigDecimal, Element> xmlNotasDpec = new HashMap<>();

		private String numReceb = "";
		private String strUFServico = "";
		private String tMed = "";
		private boolean loteEnviado = true;
		private int codEmpLote = -1;
		private int nuLote = -1;
		private int servicoAtivo = 0;

		public int getCodEmpLote() {
			return codEmpLote;
		}

		public Collection<BigDecimal> getLisNotasSelecionadas() {
			return lisNotasSelecionadas;
		}

		public Map<String, BigDecimal> getNotasPorChaveNfe() {
			return notasPorChaveNfe;
		}

		public int getNuLote() {
			return nuLote;
		}

		public String getNumReceb() {
			return numReceb;
		}

		public int getServicoAtivo() {
			return servicoAtivo;
		}

		public String getStrUFServico() {
			return strUFServico;
		}

		public String getTMed() {
			return tMed;
		}

		public Map<BigDecimal, Element> getXmlNotas() {
			return xmlNotas;
		}

		public Map<BigDecimal, Element> getXmlNotasDpec() {
			return xmlNotasDpec;
		}

		public boolean isLoteEnviado() {
			return loteEnviado;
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
			tMed = med;
		}

		public void setXmlNotas(Map<BigDecimal, Element> xmlNotasEnvio) {
			xmlNotas = xmlNotasEnvio;
		}

		public void setXmlNotasDpec(Map<BigDecimal, Element> xmlNotasDpec) {
			this.xmlNotasDpec = xmlNotasDpec;
		}
	}

	public static class InutilizaNFE {
		BigDecimal codEmp;

		BigDecimal nuFin;

		BigDecimal nuIni;

		String justificativa;

		String modelo;

		String serieNota;

		Timestamp dataMov;

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public Timestamp getDataMov() {
			return dataMov;
		}

		public String getJustificativa() {
			return justificativa;
		}

		public String getModelo() {
			return modelo;
		}

		public BigDecimal getNuFin() {
			return nuFin;
		}

		public BigDecimal getNuIni() {
			return nuIni;
		}

		public String getSerieNota() {
			return serieNota;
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

	public static class ResultadoCancelamentoNFe {
		private ServicosNFeHelper2.RelatorioServicosNfe relatorioServNFe;
		private String nroProtocolo;
		private Timestamp dhRecbtoNota;
		private int statusServ;

		public Timestamp getDhRecbtoNota() {
			return dhRecbtoNota;
		}

		public String getNroProtocolo() {
			return nroProtocolo;
		}

		public ServicosNFeHelper2.RelatorioServicosNfe getRelatorioServNFe() {
			return relatorioServNFe;
		}

		public int getStatusServ() {
			return statusServ;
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
	 * A simple description/value pair.
	 */
	public static class ResultadoServico {
		public ResultadoServico() {
		}

		public ResultadoServico(String descr, String vlr) {
			descricao = descr;
			valor = vlr;
		}

		public String getDescricao() {
			return descricao;
		}

		public String getValor() {
			return valor;
		}

		public void setDescricao(String descricao) {
			this.descricao = descricao;
		}

		public void setValor(String valor) {
			this.valor = valor;
		}

		String descricao;
		String valor;
	}

}
