package br.com.meldaria.modelcore.helper;

import com.google.gson.JsonElement;
import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

// JSON-to-decimal conversion helper and nested data holder classes for weighing, quality loss,
// notes, storage items, financial validation and storage billing.
public class ArmazensGeraisHelper {

	/**
	 * Turns one JSON value into a BigDecimal, treating null, blank and "0" as zero and parsing
	 * anything else.
	 */
	private static BigDecimal validJson(JsonElement valor) {

		// A missing element (Java null) and an explicit JSON null both read as zero, so callers
		// cannot tell them apart.
		if (valor == null || valor.isJsonNull()) {
			return BigDecimalUtil.ZERO_VALUE;
		} else {
			// A blank or whitespace-only string counts as zero instead of failing to parse. A JSON
			// object is not accepted here, because getAsString throws for it.
			if ("".equals(valor.getAsString().trim())) {
				return BigDecimalUtil.ZERO_VALUE;
			}
			// Only the exact text "0" returns the shared zero here. "0.00" or "00" goes on to the
			// parse below and keeps its own scale, so callers may see zeros of different scale.
			if ("0".equals(valor.getAsString())) {
				return BigDecimalUtil.ZERO_VALUE;
			}
			// The text is parsed exactly as given, so "12.50" becomes 12.50 with scale 2. Text
			// that is not a number, such as "abc" or true, throws NumberFormatException to the
			// caller.
			return valor.getAsBigDecimal();
		}
	}
	
	//********************************************************
	// Classe Pesagem
	//********************************************************
	public static class Pesagem {

		/**
		 * Fields are package-private and start as null rather than zero, so arithmetic on an unset
		 * weight throws NullPointerException. Code in this package may also bypass the accessors.
		 */
		BigDecimal numPesagem;
		BigDecimal pesoLiq;
		BigDecimal pesoDesc;
		BigDecimal pesoCorr;
		String trangenia;

		public BigDecimal getNumPesagem() {
			return numPesagem;
		}

		public void setNumPesagem(BigDecimal numPesagem) {
			this.numPesagem = numPesagem;
		}

		public BigDecimal getPesoLiq() {
			return pesoLiq;
		}

		public void setPesoLiq(BigDecimal pesoLiq) {
			this.pesoLiq = pesoLiq;
		}

		public BigDecimal getPesoDesc() {
			return pesoDesc;
		}

		public void setPesoDesc(BigDecimal pesoDesc) {
			this.pesoDesc = pesoDesc;
		}

		public BigDecimal getPesoCorr() {
			return pesoCorr;
		}

		public void setPesoCorr(BigDecimal pesoCorr) {
			this.pesoCorr = pesoCorr;
		}
		
		public String getTrangenia() {
			return trangenia;
		}

		public void setTrangenia(String trangenia) {
			this.trangenia = trangenia;
		}
	}

	//********************************************************
	// Classe apuracao de quebra
	//********************************************************
	public static class ApuracaoQubrTec implements Comparable<ApuracaoQubrTec> {

		/**
		 * Every BigDecimal and Date here starts as null, and the two flags start as false.
		 * compareTo needs dataMov set before any sort.
		 */
		BigDecimal nuNota;
		BigDecimal numNota;
		BigDecimal vlrQuebra;
		Date dataMov;
		Date dataInicio;
		Date dataFinal;
		Date dataProj;
		BigDecimal qtdEntrada;
		BigDecimal qtdSaida;
		BigDecimal vlrDia;
		BigDecimal qtdDia;
		BigDecimal vlrQuebraAcum;
		BigDecimal vlrSaldo;
		String tipMov;
		BigDecimal qtdApurada;
		BigDecimal perQuebra;
		BigDecimal vlrProxQ;
		/**
		 * The accessors for this flag are isCarencia and setCarencia, so bean-style tools see the
		 * property as "carencia".
		 */
		boolean isCarencia;
		/**
		 * The accessors for this flag are isTipIsensao and setTipIsensao, so bean-style tools see
		 * the property as "tipIsensao".
		 */
		boolean isTipIsensao;

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public BigDecimal getNumNota() {
			return numNota;
		}

		public void setNumNota(BigDecimal numNota) {
			this.numNota = numNota;
		}

		public BigDecimal getVlrQuebra() {
			return vlrQuebra;
		}

		public void setVlrQuebra(BigDecimal vlrQuebra) {
			this.vlrQuebra = vlrQuebra;
		}

		public Date getDataMov() {
			return dataMov;
		}

		public void setDataMov(Date dataMov) {
			this.dataMov = dataMov;
		}

		public Date getDataInicio() {
			return dataInicio;
		}

		public void setDataInicio(Date dataInicio) {
			this.dataInicio = dataInicio;
		}

		public Date getDataFinal() {
			return dataFinal;
		}

		public void setDataFinal(Date dataFinal) {
			this.dataFinal = dataFinal;
		}

		public BigDecimal getQtdEntrada() {
			return qtdEntrada;
		}

		public void setQtdEntrada(BigDecimal qtdEntrada) {
			this.qtdEntrada = qtdEntrada;
		}

		public BigDecimal getQtdSaida() {
			return qtdSaida;
		}

		public void setQtdSaida(BigDecimal qtdSaida) {
			this.qtdSaida = qtdSaida;
		}

		public BigDecimal getVlrDia() {
			return vlrDia;
		}

		public void setVlrDia(BigDecimal vlrDia) {
			this.vlrDia = vlrDia;
		}

		public BigDecimal getVlrQuebraAcum() {
			return vlrQuebraAcum;
		}

		public void setVlrQuebraAcum(BigDecimal vlrQuebraAcum) {
			this.vlrQuebraAcum = vlrQuebraAcum;
		}

		public BigDecimal getVlrSaldo() {
			return vlrSaldo;
		}

		public void setVlrSaldo(BigDecimal vlrSaldo) {
			this.vlrSaldo = vlrSaldo;
		}

		public String getTipMov() {
			return tipMov;
		}

		public void setTipMov(String tipMov) {
			this.tipMov = tipMov;
		}

		public BigDecimal getQtdApurada() {
			return qtdApurada;
		}

		public void setQtdApurada(BigDecimal qtdApurada) {
			this.qtdApurada = qtdApurada;
		}

		public BigDecimal getQtdDia() {
			return qtdDia;
		}

		public void setQtdDia(BigDecimal qtdDia) {
			this.qtdDia = qtdDia;
		}

		public boolean isCarencia() {
			return isCarencia;
		}

		public void setCarencia(boolean isCarencia) {
			this.isCarencia = isCarencia;
		}

		public BigDecimal getPerQuebra() {
			return perQuebra;
		}

		public void setPerQuebra(BigDecimal perQuebra) {
			this.perQuebra = perQuebra;
		}

		public Date getDataProj() {
			return dataProj;
		}

		public void setDataProj(Date dataProj) {
			this.dataProj = dataProj;
		}

		public BigDecimal getVlrProxQ() {
			return vlrProxQ;
		}

		public void setVlrProxQ(BigDecimal vlrProxQ) {
			this.vlrProxQ = vlrProxQ;
		}

		public boolean isTipIsensao() {
			return isTipIsensao;
		}

		public void setTipIsensao(boolean isTipIsensao) {
			this.isTipIsensao = isTipIsensao;
		}

		/**
		 * Entries are ordered by dataMov alone, so sorting a list of them puts the movements in
		 * date order. A null dataMov on either side throws NullPointerException. Two entries on
		 * the same date compare as 0, so a TreeSet or TreeMap keyed on this class keeps only one
		 * of them. Collections.sort keeps such entries in their incoming order.
		 */
		@Override
		public int compareTo(ApuracaoQubrTec o) {
			return getDataMov().compareTo(o.getDataMov());
		}

	}

	public static class Referencia {
		BigDecimal codServ;
		Date dtReferenciaInicio;
		Date dtReferenciaFinal;
		BigDecimal valorServ;

		/**
		 * All four values are stored as passed. The Date objects are shared with the caller, and
		 * changing one later shifts this reference period.
		 */
		public Referencia(BigDecimal codServ, Date dtReferenciaInicio, Date dtReferenciaFinal, BigDecimal valorServ) {
			this.codServ = codServ;
			this.dtReferenciaInicio = dtReferenciaInicio;
			this.dtReferenciaFinal = dtReferenciaFinal;
			this.valorServ = valorServ;
		}

		public BigDecimal getCodServ() {
			return codServ;
		}

		public void setCodServ(BigDecimal codServ) {
			this.codServ = codServ;
		}

		public Date getDtReferenciaInicio() {
			return dtReferenciaInicio;
		}

		public void setDtReferenciaInicio(Date dtReferenciaInicio) {
			this.dtReferenciaInicio = dtReferenciaInicio;
		}

		public Date getDtReferenciaFinal() {
			return dtReferenciaFinal;
		}

		public void setDtReferenciaFinal(Date dtReferenciaFinal) {
			this.dtReferenciaFinal = dtReferenciaFinal;
		}

		public BigDecimal getValorServ() {
			return valorServ;
		}

		public void setValorServ(BigDecimal valorServ) {
			this.valorServ = valorServ;
		}

	}

	//********************************************************
	// Classe NotaGerada
	//********************************************************
	public static class NotaGerada {

		BigDecimal numContrato;
		Date dataInicio;
		Date dataFinal;
		BigDecimal codTop;
		String serie;
		/**
		 * The emission date is held as text, unlike dataInicio and dataFinal, and no format is
		 * checked here.
		 */
		String dtEmissao;
		/**
		 * This is a primitive int, so an unset value reads as 0 rather than null.
		 */
		int chkTipFat;
		BigDecimal codProd;
		BigDecimal nuNota;
		BigDecimal vlrTotal;
		BigDecimal nfOrig;
		BigDecimal vlrUnitario;
		BigDecimal quantidade;
		BigDecimal codLocal;

		String tipCob;
		String tipApurPerc;
		BigDecimal nuCll;
		BigDecimal pesoRateio;
		BigDecimal pesoCorrigo;

		String controle;

		/**
		 * The map is keyed by BigDecimal, whose equals also compares scale. A HashMap therefore
		 * treats 1 and 1.0 as different keys, so keys must be built with a consistent scale. The
		 * map is null until set.
		 */
		Map<BigDecimal, BigDecimal> itensEditados;

		public BigDecimal getNumContrato() {
			return numContrato;
		}

		public void setNumContrato(BigDecimal numContrato) {
			this.numContrato = numContrato;
		}

		public Date getDataInicio() {
			return dataInicio;
		}

		public void setDataInicio(Date dataInicio) {
			this.dataInicio = dataInicio;
		}

		public Date getDataFinal() {
			return dataFinal;
		}

		public void setDataFinal(Date dataFinal) {
			this.dataFinal = dataFinal;
		}

		public String getSerie() {
			return serie;
		}

		public void setSerie(String serie) {
			this.serie = serie;
		}

		public String getDtEmissao() {
			return dtEmissao;
		}

		public void setDtEmissao(String dtEmissao) {
			this.dtEmissao = dtEmissao;
		}

		public int getChkTipFat() {
			return chkTipFat;
		}

		public void setChkTipFat(int chkTipFat) {
			this.chkTipFat = chkTipFat;
		}

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public BigDecimal getNfOrig() {
			return nfOrig;
		}

		public void setNfOrig(BigDecimal nfOrig) {
			this.nfOrig = nfOrig;
		}

		public Map<BigDecimal, BigDecimal> getItensEditados() {
			return itensEditados;
		}

		/**
		 * The map is stored as passed, so later changes the caller makes to it show up here.
		 */
		public void setItensEditados(Map<BigDecimal, BigDecimal> itensEditados) {
			this.itensEditados = itensEditados;
		}

		public BigDecimal getVlrUnitario() {
			return vlrUnitario;
		}

		public void setVlrUnitario(BigDecimal vlrUnitario) {
			this.vlrUnitario = vlrUnitario;
		}

		public BigDecimal getCodTop() {
			return codTop;
		}

		public void setCodTop(BigDecimal codTop) {
			this.codTop = codTop;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public BigDecimal getVlrTotal() {
			return vlrTotal;
		}

		public void setVlrTotal(BigDecimal vlrTotal) {
			this.vlrTotal = vlrTotal;
		}

		public BigDecimal getQuantidade() {
			return quantidade;
		}

		public void setQuantidade(BigDecimal quantidade) {
			this.quantidade = quantidade;
		}

		public BigDecimal getCodLocal() {
			return codLocal;
		}

		public void setCodLocal(BigDecimal codLocal) {
			this.codLocal = codLocal;
		}

		public String getTipCob() {
			return tipCob;
		}

		public void setTipCob(String tipCob) {
			this.tipCob = tipCob;
		}

		public String getTipApurPerc() {
			return tipApurPerc;
		}

		public void setTipApurPerc(String tipApurPerc) {
			this.tipApurPerc = tipApurPerc;
		}

		public BigDecimal getNuCll() {
			return nuCll;
		}

		public void setNuCll(BigDecimal nuCll) {
			this.nuCll = nuCll;
		}

		public BigDecimal getPesoRateio() {
			return pesoRateio;
		}

		public void setPesoRateio(BigDecimal pesoRateio) {
			this.pesoRateio = pesoRateio;
		}

		public BigDecimal getPesoCorrigo() {
			return pesoCorrigo;
		}

		public void setPesoCorrigo(BigDecimal pesoCorrigo) {
			this.pesoCorrigo = pesoCorrigo;
		}

		public String getControle() {
			return controle;
		}

		public void setControle(String controle) {
			this.controle = controle;
		}
	}

	//********************************************************
	// Classe NotaDifBal
	//********************************************************
	public static class NotaDifBal {
		/**
		 * These fields are private, unlike the other holders in this class, so they can only be
		 * reached through the accessors.
		 */
		private BigDecimal nuNota;
		private BigDecimal sequencia;
		private BigDecimal codProd;
		private BigDecimal vlrUnit;
		private BigDecimal nuNotaOrig;
		private BigDecimal total;

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public BigDecimal getSequencia() {
			return sequencia;
		}

		public void setSequencia(BigDecimal sequencia) {
			this.sequencia = sequencia;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public BigDecimal getVlrUnit() {
			return vlrUnit;
		}

		public void setVlrUnit(BigDecimal vlrUnit) {
			this.vlrUnit = vlrUnit;
		}

		public BigDecimal getNuNotaOrig() {
			return nuNotaOrig;
		}

		public void setNuNotaOrig(BigDecimal nuNotaOrig) {
			this.nuNotaOrig = nuNotaOrig;
		}

		public BigDecimal getTotal() {
			return total;
		}

		public void setTotal(BigDecimal total) {
			this.total = total;
		}
	}

	//********************************************************
	//Classe de armanezagem itens
	//********************************************************	
	public static class ArmazenagemItens {

		String tipo;
		String tipoQuebra;

		BigDecimal nuNota;
		BigDecimal numNota;
		Date dtMov;
		Date dtProj;
		BigDecimal pesoLiq;
		BigDecimal pesoDesc;
		BigDecimal pesoCor;
		BigDecimal uniConvSc;
		BigDecimal pesoSacos;
		BigDecimal sacos;

		BigDecimal total;

		BigDecimal saldo;
		BigDecimal vlrSaco;

		public String getTipo() {
			return tipo;
		}

		public void setTipo(String tipo) {
			this.tipo = tipo;
		}

		public void setTipoQuebra(String tipoQuebra) {
			this.tipoQuebra = tipoQuebra;
		}

		public String getTipoQuebra() {
			return tipoQuebra;
		}

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public BigDecimal getNumNota() {
			return numNota;
		}

		public void setNumNota(BigDecimal numNota) {
			this.numNota = numNota;
		}

		public Date getDtMov() {
			return dtMov;
		}

		/**
		 * The value passed in is stored as dtMov.
		 */
		public void setDtMov(Date dataEntrada) {
			this.dtMov = dataEntrada;
		}

		public Date getDtProj() {
			return dtProj;
		}

		/**
		 * The value passed in is stored as dtProj.
		 */
		public void setDtProj(Date dataFinal) {
			this.dtProj = dataFinal;
		}

		public BigDecimal getPesoLiq() {
			return pesoLiq;
		}

		public void setPesoLiq(BigDecimal pesoLiq) {
			this.pesoLiq = pesoLiq;
		}

		public BigDecimal getPesoDesc() {
			return pesoDesc;
		}

		public void setPesoDesc(BigDecimal pesoDesc) {
			this.pesoDesc = pesoDesc;
		}

		public BigDecimal getPesoCor() {
			return pesoCor;
		}

		public void setPesoCor(BigDecimal pesoCor) {
			this.pesoCor = pesoCor;
		}

		public BigDecimal getUniConvSc() {
			return uniConvSc;
		}

		public void setUniConvSc(BigDecimal uniConvSc) {
			this.uniConvSc = uniConvSc;
		}

		public BigDecimal getPesoSacos() {
			return pesoSacos;
		}

		public void setPesoSacos(BigDecimal pesoSacos) {
			this.pesoSacos = pesoSacos;
		}

		public BigDecimal getSacos() {
			return sacos;
		}

		public void setSacos(BigDecimal sacos) {
			this.sacos = sacos;
		}

		public BigDecimal getTotal() {
			return total;
		}

		public void setTotal(BigDecimal total) {
			this.total = total;
		}

		public BigDecimal getSaldo() {
			return saldo;
		}

		public void setSaldo(BigDecimal saldo) {
			this.saldo = saldo;
		}

		public BigDecimal getVlrSaco() {
			return vlrSaco;
		}

		public void setVlrSaco(BigDecimal vlrSaco) {
			this.vlrSaco = vlrSaco;
		}

	}

	/**
	 * Holds three amounts side by side. No relation between saldoDisp, vlrMovFin and saldo is
	 * computed or enforced here, and each is set independently.
	 */
	public static class ValidFinaceira {

		BigDecimal saldoDisp;
		BigDecimal vlrMovFin;
		BigDecimal saldo;

		public BigDecimal getSaldoDisp() {
			return saldoDisp;
		}

		public void setSaldoDisp(BigDecimal saldoDisp) {
			this.saldoDisp = saldoDisp;
		}

		public BigDecimal getVlrMovFin() {
			return vlrMovFin;
		}

		public void setVlrMovFin(BigDecimal vlrMovFin) {
			this.vlrMovFin = vlrMovFin;
		}

		public BigDecimal getSaldo() {
			return saldo;
		}

		public void setSaldo(BigDecimal saldo) {
			this.saldo = saldo;
		}

	}

	//********************************************************
	//Classe de armanezagem
	//********************************************************	
	public static class Armazenagem {

		/**
		 * All fields start as null, so totals and dates must be set before anything reads them.
		 */
		BigDecimal numContrato;
		BigDecimal codParc;
		String nome;
		BigDecimal codProd;
		String descrProd;
		BigDecimal codServ;
		String perCobra;
		String tipCob;
		Date dataInicio;
		Date dataFinal;
		Date dataProje;
		BigDecimal pesoTotal;
		BigDecimal sacosTotal;
		BigDecimal total;
		String grupo;

		public BigDecimal getNumContrato() {
			return numContrato;
		}

		public void setNumContrato(BigDecimal numContrato) {
			this.numContrato = numContrato;
		}

		public BigDecimal getCodParc() {
			return codParc;
		}

		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

		public String getNome() {
			return nome;
		}

		public void setNome(String nome) {
			this.nome = nome;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public String getDescrProd() {
			return descrProd;
		}

		public void setDescrProd(String descrProd) {
			this.descrProd = descrProd;
		}

		public BigDecimal getCodServ() {
			return codServ;
		}

		public void setCodServ(BigDecimal codServ) {
			this.codServ = codServ;
		}

		public String getPerCobra() {
			return perCobra;
		}

		public void setPerCobra(String perCobra) {
			this.perCobra = perCobra;
		}

		public String getTipCob() {
			return tipCob;
		}

		public void setTipCob(String tipCob) {
			this.tipCob = tipCob;
		}

		public Date getDataInicio() {
			return dataInicio;
		}

		public void setDataInicio(Date dataInicio) {
			this.dataInicio = dataInicio;
		}

		public Date getDataFinal() {
			return dataFinal;
		}

		public void setDataFinal(Date dataFinal) {
			this.dataFinal = dataFinal;
		}

		public Date getDataProje() {
			return dataProje;
		}

		public void setDataProje(Date dataProje) {
			this.dataProje = dataProje;
		}

		public BigDecimal getPesoTotal() {
			return pesoTotal;
		}

		public void setPesoTotal(BigDecimal pesoTotal) {
			this.pesoTotal = pesoTotal;
		}

		public BigDecimal getSacosTotal() {
			return sacosTotal;
		}

		public void setSacosTotal(BigDecimal sacosTotal) {
			this.sacosTotal = sacosTotal;
		}

		public BigDecimal getTotal() {
			return total;
		}

		public void setTotal(BigDecimal total) {
			this.total = total;
		}

		public String getGrupo() {
			return grupo;
		}

		public void setGrupo(String grupo) {
			this.grupo = grupo;
		}

	}
}
