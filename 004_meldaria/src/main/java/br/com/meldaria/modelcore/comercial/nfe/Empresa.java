/*
 * Holds one company's fiscal configuration, loaded once from its VO, and groups the documents
 * being sent for it by model code. The constructor reads UF, environments, contingency and send
 * modes, versions and the NFC-e token. It also clamps the lot size and queries for an active
 * technical-note record of version 7. addNota then files each DocumentoEletronico under a
 * ModeloDocumento keyed by codModDoc. Equality and hash use only the company code, so instances
 * can key maps or sets per company.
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

	/**
	 * Upper bound for maximoNotasPorLote and the fallback for out-of-range values.
	 */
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
	/**
	 * Documents grouped by model code, filled by addNota.
	 */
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
	String contingenciaNFCom;
	String tipoEnvioNFCom;
	String ambienteNFCom;

	public Empresa(final DynamicVO empresaVO) throws Exception {
		// When a city code is set in the session under the EmpresaListener property, it takes
		// precedence over the city stored on empresaVO for deriving uf and ufIbge.
		BigDecimal newCodCidEmpresaListener = JapeSession.getPropertyAsBigDecimal("br.com.meldaria.EmpresaListener.newCODCID");
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		if (newCodCidEmpresaListener != null) {
			DynamicVO cidadeVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Cidade", newCodCidEmpresaListener);
			this.uf = cidadeVO.asString("UnidadeFederativa.UF");
			this.ufIbge = cidadeVO.asBigDecimal("UnidadeFederativa.CODIBGE");
		} else { // Se a propriedade setada no listener estiver nula, carrega da empresa
			this.uf = empresaVO.asString("Cidade.UnidadeFederativa.UF");
			this.ufIbge = empresaVO.asBigDecimal("Cidade.UnidadeFederativa.CODIBGE");
		}
		this.codigo = empresaVO.asBigDecimal("CODEMP");
		this.nomeFantasia = empresaVO.asString("NOMEFANTASIA");
		this.ambiente = empresaVO.asString("EmpresaFinanceiro.NFE");
		this.ambienteCTe = empresaVO.asString("EmpresaFinanceiro.TPAMBCTE");
		this.versaoQrCode = empresaVO.asString("EmpresaFinanceiro.QRCODENFCEVERSAO2");
		this.codRegTrib = empresaVO.asBigDecimal("CODREGTRIB");
		this.inscEstad = empresaVO.asString("INSCESTAD");
		this.atividadeEconomica = empresaVO.asBigDecimal("ATIVECON");
        
		// Construction fails when the resolved UF has no IBGE code; uf in the message may come
		// from either source above.
		if (ufIbge == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01551", new Exception("O cï¿½digo do municï¿½pio IBGE deve ser informado para o estado de " + this.uf + "."));
        }

		this.maximoNotasPorLote = empresaVO.asInt("EmpresaFinanceiro.MAXNOTASLOTENFE");
		// Values outside 1 to 50 fall back to 50; for example, both 0 and 80 become 50.
		if (this.maximoNotasPorLote < 1 || this.maximoNotasPorLote > DEFAULT_MAX_NOTAS_LOTE) {
			this.maximoNotasPorLote = DEFAULT_MAX_NOTAS_LOTE;
		}
		
		this.cgc = empresaVO.asString("CGC");
		this.contingencia = empresaVO.asString("EmpresaFinanceiro.CONTINGENCIANFE");
		this.contingenciaNFCe = empresaVO.asString("EmpresaFinanceiro.CONTINGENCIANFCE");
		this.contingenciaCTe = empresaVO.asString("EmpresaFinanceiro.CONTINGENCIACTE");
		this.tipoEnvio = empresaVO.asString("EmpresaFinanceiro.TIPOENVIONFE");
		final String tipoEnvioNFCe = empresaVO.asString("EmpresaFinanceiro.TIPOENVIONFCE");
		// An empty NFC-e send type defaults to A.
		this.tipoEnvioNFCe = StringUtils.isEmpty(tipoEnvioNFCe) ? "A" : tipoEnvioNFCe;
		this.tipoEnvioCTe = empresaVO.asString("EmpresaFinanceiro.TIPOENVIOCTE");
		this.solicitarContingenciaUsuario = false;
		// The hash is cached from the final codigo, matching equals.
		this.hash = this.codigo.hashCode();
		this.lotesDpec = new ArrayList<>();
		this.notasAhEnviar = true;
		this.versaoNFe = empresaVO.asInt("EmpresaFinanceiro.VERSAONFE");
		this.tokenNFCe = empresaVO.asString("EmpresaFinanceiro.TOKENNFCE");
		this.seqTokenNFCe = empresaVO.asInt("EmpresaFinanceiro.SEQTOKENNFCE");
		this.modelosDocumento = new HashMap<>();
		this.versaoCTe = empresaVO.asInt("EmpresaFinanceiro.VERSAOCTE");
		this.versaoNT = empresaVO.asInt("EmpresaFinanceiro.VERSAONT");
		this.versaoQrCode = empresaVO.asString("EmpresaFinanceiro.QRCODENFCEVERSAO2");
		this.envioSincronoNfe = "S".equals(empresaVO.asString("EmpresaFinanceiro.ENVIOSINCRONONFE"));
		this.envioSincronoNfce = "S".equals(empresaVO.asString("EmpresaFinanceiro.ENVIOSINCRONONFCE"));
		this.versaoNTCTe = empresaVO.asInt("EmpresaFinanceiro.VERSAONTCTE");
		this.envioSincronoCTe = empresaVO.asString("EmpresaFinanceiro.ENVIOSINCRONOCTE");
		this.contingenciaNFCom = empresaVO.asString("EmpresaFinanceiro.CONTINGENCIANFCOM");
		this.tipoEnvioNFCom = empresaVO.asString("EmpresaFinanceiro.TIPOENVIONFCOM");
		this.ambienteNFCom = empresaVO.asString("EmpresaFinanceiro.TPAMBNFCOM");
		// isNtInsucesso is true when at least one NotaTecnicaNFe row for this company has VERSAONT
		// 7 and ATIVONT S.
		final FinderWrapper finderNt = new FinderWrapper("NotaTecnicaNFe",
		 "this.CODEMP = ? and this.VERSAONT = 7 and this.ATIVONT = 'S'", new Object[]{this.codigo});
		this.isNtInsucesso = CollectionUtils.isNotEmpty(entityFacade.findByDynamicFinderAsVO(finderNt));
	}

	/**
	 * Gets or creates the ModeloDocumento for the document's model code. A new one receives 1 as
	 * its second argument for CT-e and 0 otherwise. The put runs every time, which re-stores the
	 * same object for an existing entry.
	 */
	public void addNota(final DocumentoEletronico docEletronico) {
		ModeloDocumento modeloDocumento = this.modelosDocumento.get(docEletronico.codModDoc);

		if (modeloDocumento == null) {
			modeloDocumento = new ModeloDocumento(docEletronico.codModDoc, CTeUtils.ehCTe(docEletronico) ? 1 : 0);
		}

		modeloDocumento.notas.add(docEletronico);
		this.modelosDocumento.put(modeloDocumento.codigo, modeloDocumento);
	}

	@Override
	public boolean equals(final Object obj) {
		// Two companies are equal when their codigo values are equal under BigDecimal.equals,
		// which also compares scale.
		if (obj == null) {
			return false;
		} else {
			return obj instanceof Empresa && this.codigo.equals(((Empresa) obj).codigo);
		}
	}

	@Override
	public int hashCode() {
		return this.hash;
	}

	@Override
	public String toString() {
		return "[" + this.codigo + " - " + this.nomeFantasia + "]";
	}

	public BigDecimal getCodigo() {
		return this.codigo;
	}
	
	public String getUf() {
		return this.uf;
	}
	
	public String getCgc() {
		return this.cgc;
	}
	
	public String getAmbiente() {
		return this.ambiente;
	}
	
	public String getNomeFantasia() {
		return nomeFantasia;
	}

	public BigDecimal getRegTrib() {
		return this.codRegTrib;
	}
	
	public String getInscEstad() {
		return this.inscEstad;
	}
	
	public BigDecimal getAtividadeEconomica() {
		return this.atividadeEconomica;
	}
}
