/*
 * Carries a large set of configuration fields, mostly strings and BigDecimals plus a list of
 * ItemRemessa, and only id, codigo, modulo and hashcode can be filled from a map. Identity rests
 * on codigo and modulo alone: hashCode combines them, and equals compares codigo truncated to an
 * integer together with modulo. equals accepts either another FormatadorRemessa or a
 * LinkedHashMap, which it first converts through the map constructor.
 */
package br.com.meldaria.modelcore.labs.homologacao.model;

import br.com.meldaria.modelcore.homologacao.model.ItemRemessa;
import br.com.meldaria.modelcore.labs.homologacao.InspetorModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;

public class FormatadorRemessa extends InspetorModel {
	private String id;
	private BigDecimal codigo;
	private String modulo;
	private String titulo;
	private String inicArqRem;
	private BigDecimal tamRegistro;
	private BigDecimal codPai;
	private String ativo;
	private String analitico;
	private BigDecimal grau;
	private String filtro;
	private String comOrderBy;
	private String comSelect;
	private String nomeArq;
	private String comHaving;
	private String comGroupBy;
	private String utilizaSeqAlt;
	private String utilizaSeqInfo;
	private BigDecimal seqInfo;
	private String ordenar;
	private String ficha;
	private String arqPorLinha;
	private String iniciarArqEm;
	private String conf;
	private String consultaSqlLote;
	private String pkgRemessa;
	private List<ItemRemessa> itensRemessa;
	
	/**
	 * A stored string read from the map; hashCode() does not use it.
	 */
	private String hashcode;
	
	public FormatadorRemessa() {
		
	}
	
	/**
	 * codigo is cast to double, so the map must hold it as a Double: a missing key throws a
	 * NullPointerException on unboxing, and another numeric type throws a ClassCastException. For
	 * example, 15.0 becomes the BigDecimal 15.0 with scale 1. Fields other than these four stay
	 * null.
	 */
	public FormatadorRemessa(LinkedHashMap<?, ?> map) {
		this.setId((String) map.get("id"));
		this.setCodigo(BigDecimal.valueOf((double)map.get("codigo")));
		this.setModulo((String) map.get("modulo"));
		this.setHashcode((String) map.get("hashcode"));
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public BigDecimal getCodigo() {
		return codigo;
	}

	public void setCodigo(BigDecimal codigo) {
		this.codigo = codigo;
	}

	public String getModulo() {
		return modulo;
	}

	public void setModulo(String modulo) {
		this.modulo = modulo;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public BigDecimal getTamRegistro() {
		return tamRegistro;
	}

	public void setTamRegistro(BigDecimal tamRegistro) {
		this.tamRegistro = tamRegistro;
	}

	public BigDecimal getCodPai() {
		return codPai;
	}

	public void setCodPai(BigDecimal codPai) {
		this.codPai = codPai;
	}

	public String getAtivo() {
		return ativo;
	}

	public void setAtivo(String ativo) {
		this.ativo = ativo;
	}

	public String getAnalitico() {
		return analitico;
	}

	public void setAnalitico(String analitico) {
		this.analitico = analitico;
	}

	public BigDecimal getGrau() {
		return grau;
	}

	public void setGrau(BigDecimal grau) {
		this.grau = grau;
	}

	public String getFiltro() {
		return filtro;
	}

	public void setFiltro(String filtro) {
		this.filtro = filtro;
	}

	public String getComOrderBy() {
		return comOrderBy;
	}

	public void setComOrderBy(String comOrderBy) {
		this.comOrderBy = comOrderBy;
	}

	public String getComSelect() {
		return comSelect;
	}

	public void setComSelect(String comSelect) {
		this.comSelect = comSelect;
	}

	public String getNomeArq() {
		return nomeArq;
	}

	public void setNomeArq(String nomeArq) {
		this.nomeArq = nomeArq;
	}

	public String getComHaving() {
		return comHaving;
	}

	public void setComHaving(String comHaving) {
		this.comHaving = comHaving;
	}

	public String getComGroupBy() {
		return comGroupBy;
	}

	public void setComGroupBy(String comGroupBy) {
		this.comGroupBy = comGroupBy;
	}

	public String getUtilizaSeqAlt() {
		return utilizaSeqAlt;
	}

	public void setUtilizaSeqAlt(String utilizaSeqAlt) {
		this.utilizaSeqAlt = utilizaSeqAlt;
	}

	public String getUtilizaSeqInfo() {
		return utilizaSeqInfo;
	}

	public void setUtilizaSeqInfo(String utilizaSeqInfo) {
		this.utilizaSeqInfo = utilizaSeqInfo;
	}

	public BigDecimal getSeqInfo() {
		return seqInfo;
	}

	public void setSeqInfo(BigDecimal seqInfo) {
		this.seqInfo = seqInfo;
	}

	public String getOrdenar() {
		return ordenar;
	}

	public void setOrdenar(String ordenar) {
		this.ordenar = ordenar;
	}

	public String getFicha() {
		return ficha;
	}

	public void setFicha(String ficha) {
		this.ficha = ficha;
	}

	public String getArqPorLinha() {
		return arqPorLinha;
	}

	public void setArqPorLinha(String arqPorLinha) {
		this.arqPorLinha = arqPorLinha;
	}

	public String getIniciarArqEm() {
		return iniciarArqEm;
	}

	public void setIniciarArqEm(String iniciarArqEm) {
		this.iniciarArqEm = iniciarArqEm;
	}

	public String getConf() {
		return conf;
	}

	public void setConf(String conf) {
		this.conf = conf;
	}

	public String getConsultaSqlLote() {
		return consultaSqlLote;
	}

	public void setConsultaSqlLote(String consultaSqlLote) {
		this.consultaSqlLote = consultaSqlLote;
	}

	public String getPkgRemessa() {
		return pkgRemessa;
	}

	public void setPkgRemessa(String pkgRemessa) {
		this.pkgRemessa = pkgRemessa;
	}

	public List<ItemRemessa> getItensRemessa() {
		return itensRemessa;
	}

	public void setItensRemessa(List<ItemRemessa> itensRemessa) {
		this.itensRemessa = itensRemessa;
	}

	public String getInicArqRem() {
		return inicArqRem;
	}

	public void setInicArqRem(String inicArqRem) {
		this.inicArqRem = inicArqRem;
	}

	public String getHashcode() {
		return hashcode;
	}

	public void setHashcode(String hashcode) {
		this.hashcode = hashcode;
	}

	/**
	 * Uses only codigo and modulo, the same fields equals compares, with 0 for a null field; the
	 * result is 31*(31+h(codigo))+h(modulo).
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((codigo == null) ? 0 : codigo.hashCode());
		result = prime * result + ((modulo == null) ? 0 : modulo.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// A LinkedHashMap argument is first turned into a FormatadorRemessa so that parsed map
		// data can be compared directly; it must meet the same key and type rules as the map
		// constructor.
		if(obj instanceof LinkedHashMap<?, ?>) {
			FormatadorRemessa fr = new FormatadorRemessa((LinkedHashMap<?,?>) obj);
			// Both codes are truncated toward zero to scale 0 before comparing, because
			// BigDecimal.equals also compares scale: 15.0 and 15 would differ otherwise. After
			// truncation, 15.7 equals 15 and -3.9 equals -3. codigo and modulo must be non-null on
			// both sides, or a NullPointerException is thrown.
			boolean codigoEquals = codigo.setScale(0, RoundingMode.DOWN).equals(fr.getCodigo().setScale(0, RoundingMode.DOWN));
			boolean moduloEquals = modulo.equals(fr.getModulo());
			boolean ret = codigoEquals && moduloEquals;
			return ret;
		}
		// Past the map case, only an exact FormatadorRemessa class match is accepted, so
		// subclasses compare unequal.
		if (getClass() != obj.getClass())
			return false;
		FormatadorRemessa fr = (FormatadorRemessa) obj;
		boolean codigoEquals = codigo.setScale(0, RoundingMode.DOWN).equals(fr.getCodigo().setScale(0, RoundingMode.DOWN));
		boolean moduloEquals = modulo.equals(fr.getModulo());
		boolean ret = codigoEquals && moduloEquals;
		return ret;
	}	
}
