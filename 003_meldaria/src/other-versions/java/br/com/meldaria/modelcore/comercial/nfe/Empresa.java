/*
 * Holds one company's NF-e/CT-e sending settings and groups its pending documents by document
 * model code. The constructor reads environment, contingency, send type, version and NFC-e token
 * from the company record. addNota then files each document under a ModeloDocumento for its
 * codModDoc. Equality and hashing rest only on the company code.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

class Empresa {
	/**
	 * Upper bound and fallback for the lot size read from MAXNOTASLOTENFE.
	 */
	private static final int DEFAULT_MAX_NOTAS_LOTE = 50;

	final BigDecimal codigo;
	/**
	 * Cached from codigo at construction, which keeps hashCode consistent with equals since codigo
	 * is final.
	 */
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
	protected final String versaoCTe = "2.00";
	String tokenNFCe;
	int seqTokenNFCe;
	
	final Map<Integer,ModeloDocumento> modelosDocumento;

	Empresa(DynamicVO empresaVO) throws Exception {
		codigo = empresaVO.asBigDecimal("CODEMP");
		nomeFantasia = empresaVO.asString("NOMEFANTASIA");
		ambiente = empresaVO.asString("EmpresaFinanceiro.NFE");
		ambienteCTe = empresaVO.asString("EmpresaFinanceiro.TPAMBCTE");
		uf = empresaVO.asString("Cidade.UnidadeFederativa.UF");
		ufIbge = empresaVO.asBigDecimal("Cidade.UnidadeFederativa.CODIBGE");
		// A missing IBGE code for the state stops construction, so ufIbge is never null
		// afterwards.
		if (ufIbge == null)
			throw new Exception("O cï¿½digo do municï¿½pio IBGE deve ser informado para o estado de "+uf+".");
		maximoNotasPorLote = empresaVO.asInt("EmpresaFinanceiro.MAXNOTASLOTENFE");
		// Values outside 1..50 fall back to 50: for example, 0 or 80 both become 50, while 30 is
		// kept.
		if (maximoNotasPorLote < 1 || maximoNotasPorLote > DEFAULT_MAX_NOTAS_LOTE)
			maximoNotasPorLote = DEFAULT_MAX_NOTAS_LOTE;
		cgc = empresaVO.asString("CGC");
		contingencia = empresaVO.asString("EmpresaFinanceiro.CONTINGENCIANFE");
		contingenciaCTe = empresaVO.asString("EmpresaFinanceiro.CONTINGENCIACTE");
		tipoEnvio = empresaVO.asString("EmpresaFinanceiro.TIPOENVIONFE");
		tipoEnvioCTe = empresaVO.asString("EmpresaFinanceiro.TIPOENVIOCTE");
		solicitarContingenciaUsuario = false;
		hash = codigo.hashCode();
		lotesDpec = new ArrayList<LoteNFe>();
		notasAhEnviar = true;
		versaoNFe = empresaVO.asInt("EmpresaFinanceiro.VERSAONFE");
		tokenNFCe = empresaVO.asString("EmpresaFinanceiro.TOKENNFCE");
		seqTokenNFCe = empresaVO.asInt("EmpresaFinanceiro.SEQTOKENNFCE");
		modelosDocumento = new HashMap<Integer,ModeloDocumento>();
	}
	
	/**
	 * Looks up the group for the document's model code and creates it when absent, using 1 for
	 * CT-e and 0 otherwise. It then adds the document and stores the group under the group's own
	 * codigo, so an existing group is re-stored on each call.
	 */
	public void addNota(DocumentoEletronico docEletronico) {
		ModeloDocumento modeloDocumento = modelosDocumento.get(docEletronico.codModDoc);
		if (modeloDocumento == null)
			modeloDocumento = new ModeloDocumento(docEletronico.codModDoc, CTeUtils.ehCTe(docEletronico) ? 1 : 0);
		modeloDocumento.notas.add(docEletronico);
		modelosDocumento.put(modeloDocumento.codigo, modeloDocumento);
	}

	/**
	 * Two companies are equal when their codigo values are equal by BigDecimal.equals, which also
	 * compares scale.
	 */
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		else if (obj instanceof Empresa && codigo.equals(((Empresa)obj).codigo))
			return true;
		else
			return false;
	}

	public int hashCode() {
		return hash;
	}

	public String toString() {
		return new StringBuilder().append("[").append(codigo).append(" - ").append(nomeFantasia).append("]").toString();
	}
}
