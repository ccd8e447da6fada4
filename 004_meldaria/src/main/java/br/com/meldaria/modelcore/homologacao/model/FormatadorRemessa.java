package br.com.meldaria.modelcore.homologacao.model;

import br.com.meldaria.modelcore.homologacao.InspetorModel;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Model of a remittance formatter. Identity is codigo plus modulo; all other fields are payload
 * and play no part in equals or hashCode.
 */
public class FormatadorRemessa extends InspetorModel {

	/**
	 * Returned by getSize. The other models in this package use DEFAULT_SIZE; this one fixes the
	 * value at 1.
	 */
	private static final Integer SIZE = 1;
	private String id;
	private BigDecimal codigo;
	private String modulo;
	private String titulo;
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
	private String inicArqRem;

	private String conf;
	private String consultaSqlLote;
	private String pkgRemessa;

	private List<ItemRemessa> itensRemessa;
	private String hashcode;
	private String codigoModulo;

	public FormatadorRemessa() {
		
	}
	
	@Override
	public Integer getSize() {
		return SIZE;
	}
	
	/**
	 * Builds the model from a parsed map and reads only id, codigo, modulo and hashcode, so every
	 * other field stays null. The codigo value must be a Double: an Integer or Long throws
	 * ClassCastException, and a missing key throws NullPointerException on unboxing.
	 */
	public FormatadorRemessa(LinkedHashMap<?, ?> map) {
		this.setId((String) map.get("id"));
		// BigDecimal.valueOf(double) keeps the double's decimal form, so 3.0 becomes 3.0 with
		// scale 1, not 3 with scale 0. This is why equals rescales before comparing.
		this.setCodigo(BigDecimal.valueOf((Double) map.get("codigo")));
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

	/**
	 * @return the titulo
	 */
	public String getTitulo() {
		return titulo;
	}

	/**
	 * @param titulo the titulo to set
	 */
	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	/**
	 * @return the tamRegistro
	 */
	public BigDecimal getTamRegistro() {
		return tamRegistro;
	}

	/**
	 * @param tamRegistro the tamRegistro to set
	 */
	public void setTamRegistro(BigDecimal tamRegistro) {
		this.tamRegistro = tamRegistro;
	}

	/**
	 * @return the codPai
	 */
	public BigDecimal getCodPai() {
		return codPai;
	}

	/**
	 * @param codPai the codPai to set
	 */
	public void setCodPai(BigDecimal codPai) {
		this.codPai = codPai;
	}

	/**
	 * @return the ativo
	 */
	public String getAtivo() {
		return ativo;
	}

	/**
	 * @param ativo the ativo to set
	 */
	public void setAtivo(String ativo) {
		this.ativo = ativo;
	}

	/**
	 * @return the analitico
	 */
	public String getAnalitico() {
		return analitico;
	}

	/**
	 * @param analitico the analitico to set
	 */
	public void setAnalitico(String analitico) {
		this.analitico = analitico;
	}

	/**
	 * @return the grau
	 */
	public BigDecimal getGrau() {
		return grau;
	}

	/**
	 * @param grau the grau to set
	 */
	public void setGrau(BigDecimal grau) {
		this.grau = grau;
	}

	/**
	 * @return the filtro
	 */
	public String getFiltro() {
		return filtro;
	}

	/**
	 * @param filtro the filtro to set
	 */
	public void setFiltro(String filtro) {
		this.filtro = filtro;
	}

	/**
	 * @return the comOrderBy
	 */
	public String getComOrderBy() {
		return comOrderBy;
	}

	/**
	 * @param comOrderBy the comOrderBy to set
	 */
	public void setComOrderBy(String comOrderBy) {
		this.comOrderBy = comOrderBy;
	}

	/**
	 * @return the comSelect
	 */
	public String getComSelect() {
		return comSelect;
	}

	/**
	 * @param comSelect the comSelect to set
	 */
	public void setComSelect(String comSelect) {
		this.comSelect = comSelect;
	}

	/**
	 * @return the nomeArq
	 */
	public String getNomeArq() {
		return nomeArq;
	}

	/**
	 * @param nomeArq the nomeArq to set
	 */
	public void setNomeArq(String nomeArq) {
		this.nomeArq = nomeArq;
	}

	/**
	 * @return the comHaving
	 */
	public String getComHaving() {
		return comHaving;
	}

	/**
	 * @param comHaving the comHaving to set
	 */
	public void setComHaving(String comHaving) {
		this.comHaving = comHaving;
	}

	/**
	 * @return the comGroupBy
	 */
	public String getComGroupBy() {
		return comGroupBy;
	}

	/**
	 * @param comGroupBy the comGroupBy to set
	 */
	public void setComGroupBy(String comGroupBy) {
		this.comGroupBy = comGroupBy;
	}

	/**
	 * @return the utilizaSeqAlt
	 */
	public String getUtilizaSeqAlt() {
		return utilizaSeqAlt;
	}

	/**
	 * @param utilizaSeqAlt the utilizaSeqAlt to set
	 */
	public void setUtilizaSeqAlt(String utilizaSeqAlt) {
		this.utilizaSeqAlt = utilizaSeqAlt;
	}

	/**
	 * @return the utilizaSeqInfo
	 */
	public String getUtilizaSeqInfo() {
		return utilizaSeqInfo;
	}

	/**
	 * @param utilizaSeqInfo the utilizaSeqInfo to set
	 */
	public void setUtilizaSeqInfo(String utilizaSeqInfo) {
		this.utilizaSeqInfo = utilizaSeqInfo;
	}

	/**
	 * @return the seqInfo
	 */
	public BigDecimal getSeqInfo() {
		return seqInfo;
	}

	/**
	 * @param seqInfo the seqInfo to set
	 */
	public void setSeqInfo(BigDecimal seqInfo) {
		this.seqInfo = seqInfo;
	}

	/**
	 * @return the ordenar
	 */
	public String getOrdenar() {
		return ordenar;
	}

	/**
	 * @param ordenar the ordenar to set
	 */
	public void setOrdenar(String ordenar) {
		this.ordenar = ordenar;
	}

	/**
	 * @return the ficha
	 */
	public String getFicha() {
		return ficha;
	}

	/**
	 * @param ficha the ficha to set
	 */
	public void setFicha(String ficha) {
		this.ficha = ficha;
	}

	/**
	 * @return the arqPorLinha
	 */
	public String getArqPorLinha() {
		return arqPorLinha;
	}

	/**
	 * @param arqPorLinha the arqPorLinha to set
	 */
	public void setArqPorLinha(String arqPorLinha) {
		this.arqPorLinha = arqPorLinha;
	}

	/**
	 * @return the inicArqRem
	 */
	public String getInicArqRem() {
		return inicArqRem;
	}

	/**
	 * @param inicArqRem the inicArqRem to set
	 */
	public void setInicArqRem(String inicArqRem) {
		this.inicArqRem = inicArqRem;
	}

	/**
	 * @return the conf
	 */
	public String getConf() {
		return conf;
	}

	/**
	 * @param conf the conf to set
	 */
	public void setConf(String conf) {
		this.conf = conf;
	}

	/**
	 * @return the consultaSqlLote
	 */
	public String getConsultaSqlLote() {
		return consultaSqlLote;
	}

	/**
	 * @param consultaSqlLote the consultaSqlLote to set
	 */
	public void setConsultaSqlLote(String consultaSqlLote) {
		this.consultaSqlLote = consultaSqlLote;
	}

	/**
	 * @return the pkgRemessa
	 */
	public String getPkgRemessa() {
		return pkgRemessa;
	}

	/**
	 * @param pkgRemessa the pkgRemessa to set
	 */
	public void setPkgRemessa(String pkgRemessa) {
		this.pkgRemessa = pkgRemessa;
	}

	/**
	 * @return the itensRemessa
	 */
	public List<ItemRemessa> getItensRemessa() {
		return itensRemessa;
	}

	/**
	 * @param itensRemessa the itensRemessa to set
	 */
	public void setItensRemessa(List<ItemRemessa> itensRemessa) {
		this.itensRemessa = itensRemessa;
	}
	
	/**
	 * @return the hashcode
	 */
	public String getHashcode() {
		return hashcode;
	}

	/**
	 * @param hashcode the hashcode to set
	 */
	public void setHashcode(String hashcode) {
		this.hashcode = hashcode;
	}
	
	/**
	 * @return the codigoModulo
	 */
	public String getCodigoModulo() {
		return codigoModulo;
	}

	/**
	 * @param codigoModulo the codigoModulo to set
	 */
	public void setCodigoModulo(String codigoModulo) {
		this.codigoModulo = codigoModulo;
	}
	
	/**
	 * Null-safe combination of the same two fields equals uses, codigo then modulo.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((codigo == null) ? 0 : codigo.hashCode());
		result = prime * result + ((modulo == null) ? 0 : modulo.hashCode());
		return result;
	}

	/**
	 * A LinkedHashMap counts as equal when its codigo and modulo match this instance, so a raw
	 * parsed map can be compared against a model. This instance must have codigo and modulo set,
	 * and the other side must have codigo.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		
		// The map goes through the map constructor, so it needs a Double codigo just as that
		// constructor does.
		if (obj instanceof LinkedHashMap){
			FormatadorRemessa fr = new FormatadorRemessa((LinkedHashMap)obj);
			// Both codes are truncated to scale 0 with ROUND_DOWN before BigDecimal.equals, which
			// would otherwise treat scale as significant. For example, 3.0 and 3 both become 3 and
			// match, and 3.7 also becomes 3.
			boolean codigoEquals = this.codigo.setScale(0, BigDecimal.ROUND_DOWN).equals(fr.getCodigo().setScale(0, BigDecimal.ROUND_DOWN));
			boolean moduloEquals = this.modulo.equals(fr.getModulo());

			return codigoEquals && moduloEquals;
		} else if (getClass() == obj.getClass()) {
			FormatadorRemessa fr = (FormatadorRemessa) obj;
			boolean codigoEquals = this.codigo.setScale(0, BigDecimal.ROUND_DOWN).equals(fr.getCodigo().setScale(0, BigDecimal.ROUND_DOWN));
			boolean moduloEquals = this.modulo.equals(fr.getModulo());

			return codigoEquals && moduloEquals;
		}
		return false;
	}

}
