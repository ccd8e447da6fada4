/*
 * Loads one company's settings for electronic documents from its entity record: state and IBGE
 * code, environments, contingency and send modes, schema and technical note versions, and the
 * per-lot note cap. Documents passed to addNota are grouped into ModeloDocumento buckets keyed by
 * document model code, and lotesDpec starts empty. Identity rests on the CODEMP code alone, with
 * the hash cached at construction, so two instances built from the same company compare equal and
 * hash alike.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.CollectionUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class Empresa {
	private static final int DEFAULT_MAX_NOTAS_LOTE = 50;
	final BigDecimal codigo;
	
	private final int hash;
	final List<LoteNFe> lotesDpec;

	protected final String cgc;
	protected final String ambiente;
	protected final String ambienteCTe;
	protected final String uf;
	final String nomeFantasia;
	final BigDecimal ufIbge;
	final String tipoEnvio;
	final String tipoEnvioCTe;
	int maximoNotasPorLote;
	int notaDpecValidas;
	int notasValidas;
	String contingencia;
	String contingenciaCTe;
	Element xmlEmitenteDpec;
	Element xmlDpec;
	boolean notasAhEnviar;
	boolean solicitarContingenciaUsuario;
	int versaoNFe;
	int versaoCTe;
	String tokenNFCe;
	int seqTokenNFCe;
	final Map<Integer, ModeloDocumento> modelosDocumento;
	final String tipoEnvioNFCe;
	String contingenciaNFCe;
	int versaoNT;
	int versaoNTCTe;
	String envioSincronoCTe;
	String versaoQrCode;
	String inscEstad;
	BigDecimal codRegTrib;
	boolean envioSincronoNfe;
	boolean envioSincronoNfce;
	BigDecimal atividadeEconomica;
	
	boolean isNtInsucesso;

	public Empresa(DynamicVO empresaVO) throws Exception {
		// When the session carries a city code under this property, the state and IBGE code are
		// read from that Cidade record instead of the company's own city link.
		BigDecimal newCodCidEmpresaListener =
			JapeSession.getPropertyAsBigDecimal("br.com.meldaria.EmpresaListener.newCODCID");
		EntityFacade entityFacade = null;

		entityFacade = EntityFacadeFactory.getDWFFacade();
		if (newCodCidEmpresaListener != null) {
			DynamicVO cidadeVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Cidade", newCodCidEmpresaListener);
			uf = cidadeVO.asString("UnidadeFederativa.UF");
			ufIbge = cidadeVO.asBigDecimal("UnidadeFederativa.CODIBGE");
		} else {
			uf = empresaVO.asString("Cidade.UnidadeFederativa.UF");
			ufIbge = empresaVO.asBigDecimal("Cidade.UnidadeFederativa.CODIBGE");
		}

		codigo = empresaVO.asBigDecimal("CODEMP");

		nomeFantasia = empresaVO.asString("NOMEFANTASIA");
		ambiente = empresaVO.asString("EmpresaFinanceiro.NFE");
		ambienteCTe = empresaVO.asString("EmpresaFinanceiro.TPAMBCTE");
		versaoQrCode = empresaVO.asString("EmpresaFinanceiro.QRCODENFCEVERSAO2");
		codRegTrib = empresaVO.asBigDecimal("CODREGTRIB");
		inscEstad = empresaVO.asString("INSCESTAD");
		atividadeEconomica = empresaVO.asBigDecimal("ATIVECON");

		// A missing state IBGE code aborts construction with a registered error, so the fields
		// after this point are never read.
		if (ufIbge == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01551",
					new Exception("O cï¿½digo do municï¿½pio IBGE deve ser informado para o estado de " + uf + "."));
		}

		// Values outside 1..50 fall back to 50: a stored 0 or 80 becomes 50, while 30 is kept.
		maximoNotasPorLote = empresaVO.asInt("EmpresaFinanceiro.MAXNOTASLOTENFE");
		if ((maximoNotasPorLote < 1) || (maximoNotasPorLote > DEFAULT_MAX_NOTAS_LOTE)) {
			maximoNotasPorLote = DEFAULT_MAX_NOTAS_LOTE;
		}

		cgc = empresaVO.asString("CGC");
		contingencia = empresaVO.asString("EmpresaFinanceiro.CONTINGENCIANFE");
		contingenciaNFCe = empresaVO.asString("EmpresaFinanceiro.CONTINGENCIANFCE");
		contingenciaCTe = empresaVO.asString("EmpresaFinanceiro.CONTINGENCIACTE");
		tipoEnvio = empresaVO.asString("EmpresaFinanceiro.TIPOENVIONFE");
		
		String tipoEnvioNFCe = empresaVO.asString("EmpresaFinanceiro.TIPOENVIONFCE");
		
		// An empty or null NFCe send type defaults to "A", while the NFe and CTe send types keep
		// whatever was stored, null included.
		this.tipoEnvioNFCe = StringUtils.isEmpty(tipoEnvioNFCe) ? "A" : tipoEnvioNFCe;
		
		tipoEnvioCTe = empresaVO.asString("EmpresaFinanceiro.TIPOENVIOCTE");
		solicitarContingenciaUsuario = false;

		// The hash is taken once from CODEMP, so a null code fails here with NullPointerException;
		// it agrees with equals, which also compares only codigo.
		hash = (codigo.hashCode());
		lotesDpec = new ArrayList<>();
		notasAhEnviar = true;
		versaoNFe = empresaVO.asInt("EmpresaFinanceiro.VERSAONFE");
		tokenNFCe = empresaVO.asString("EmpresaFinanceiro.TOKENNFCE");
		seqTokenNFCe = empresaVO.asInt("EmpresaFinanceiro.SEQTOKENNFCE");		
		modelosDocumento = new HashMap<>();
		versaoCTe = empresaVO.asInt("EmpresaFinanceiro.VERSAOCTE");
		versaoNT = empresaVO.asInt("EmpresaFinanceiro.VERSAONT");
		versaoQrCode = empresaVO.asString("EmpresaFinanceiro.QRCODENFCEVERSAO2");
		// Only the exact value "S" turns the NFe and NFCe synchronous flags on, whereas the CTe
		// setting is kept as the raw string.
		envioSincronoNfe = "S".equals(empresaVO.asString("EmpresaFinanceiro.ENVIOSINCRONONFE"));
		envioSincronoNfce = "S".equals(empresaVO.asString("EmpresaFinanceiro.ENVIOSINCRONONFCE"));
		versaoNTCTe = empresaVO.asInt("EmpresaFinanceiro.VERSAONTCTE");		
		envioSincronoCTe = empresaVO.asString("EmpresaFinanceiro.ENVIOSINCRONOCTE");
		
		// isNtInsucesso is true when at least one active technical note row with version 7 exists
		// for this company.
		FinderWrapper finderNt = new FinderWrapper("NotaTecnicaNFe", "this.CODEMP = ? and this.VERSAONT = 7 and this.ATIVONT = 'S'", new Object[] { codigo });
		isNtInsucesso = CollectionUtils.isNotEmpty(entityFacade.findByDynamicFinderAsVO(finderNt));
	}

	/**
	 * Groups a document under its model code and creates the bucket on first use; a new bucket
	 * gets 1 when CTeUtils.ehCTe holds for the document, otherwise 0.
	 */
	public void addNota(DocumentoEletronico docEletronico) {
		ModeloDocumento modeloDocumento = modelosDocumento.get(docEletronico.codModDoc);
		
		if (modeloDocumento == null) {
			modeloDocumento = new ModeloDocumento(docEletronico.codModDoc, CTeUtils.ehCTe(docEletronico) ? 1 : 0);		
		}
		
		modeloDocumento.notas.add(docEletronico);
		
		// This put is what registers a newly created bucket in the map, keyed by the bucket's own
		// codigo.
		modelosDocumento.put(modeloDocumento.codigo, modeloDocumento);		
	}
	
	@Override
	public boolean equals(Object obj) {
		// Null and non-Empresa arguments give false; otherwise BigDecimal.equals compares the
		// codes, so scale counts (10 and 10.0 differ).
		if (obj == null) return false;
		return (obj instanceof Empresa) && codigo.equals(((Empresa) obj).codigo);
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public String toString() {
		return "[" + codigo + " - " + nomeFantasia + "]";
	}

	public BigDecimal getCodigo() {
		return codigo;
	}

	public String getUf() {
		return uf;
	}

	public String getCgc() {
		return cgc;
	}

	public String getAmbiente() {
		return ambiente;
	}

	public String getNomeFantasia() {
		return nomeFantasia;
	}

	public BigDecimal getRegTrib() {
		return codRegTrib;
	}

	public String getInscEstad() {
		return inscEstad;
	}

	public BigDecimal getAtividadeEconomica() {
		return atividadeEconomica;
	}
}
