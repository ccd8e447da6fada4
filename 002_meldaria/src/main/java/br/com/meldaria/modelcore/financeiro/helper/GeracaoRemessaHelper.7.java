package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class GeracaoRemessaHelper {
	private EntityFacade dwfEntityFacade;
	private BigDecimal codContaBancaria;
	private BigDecimal tipoTitulo;
	private BigDecimal numeroRemessa;
	private boolean gerarNossoNum;
	private boolean gerarLinhaDigitavel;
	private boolean registrarBancoConta;
	private int numLinhaLote;
	private int numTotalDetalhe;
	private DynamicVO contaBancariaVO;
	private Map<BigDecimal, Collection<DynamicVO>> mapItensRemessa;
	private boolean layoutUtilizaSeqInfor;
	private BigDecimal pkLogRemessa;
	private JdbcWrapper jdbc;
	private Boolean utilizarContaTitulo;

	private void geraNossoNumLinhaDigitavel(DynamicVO tituloVO) throws Exception {
		PersistentLocalEntity persistentFinanceiro = null;

		// Only TIPO "E" titles with RECDESP 1 are processed. The nosso número block must stay
		// first: the line block reads NOSSONUM from tituloVO, so a title that gets a new nosso
		// número here also gets its digitable line and bar code in the same call.
		if("E".equals(tituloVO.asString("TIPO"))) {
			if(gerarNossoNum && tituloVO.asInt("RECDESP") == 1 && StringUtils.getEmptyAsNull(tituloVO.asString("NOSSONUM")) == null) {
				persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", tituloVO.asBigDecimal("NUFIN"));
				DynamicVO financeiroVO = (DynamicVO)persistentFinanceiro.getValueObject();
				String strNossoNum = null;
				BoletoHelper.Boleto boleto = new BoletoHelper.Boleto();
				BoletoHelper.InfoBoleto infoBoleto = new BoletoHelper.InfoBoleto();
				infoBoleto.setContaBancariaVO(contaBancariaVO);
				infoBoleto.setFinVO(financeiroVO);
				infoBoleto.setCodParc(tituloVO.asInt("CODPARC"));
				infoBoleto.setFilaImpressaoVO(ImpressaoUtils.getFilaImpressao(dwfEntityFacade));
				BoletoHelper.calcularNossoNumero(dwfEntityFacade, infoBoleto, boleto);
				strNossoNum = boleto.getNossoNumero();
				// The account check runs before the new value is written to either object.
				BoletoHelper.verificarContaBoleto(boleto, financeiroVO);
				tituloVO.setProperty("NOSSONUM", strNossoNum);
				financeiroVO.setProperty("NOSSONUM", strNossoNum);
				// The value is written both to tituloVO, for the rest of this run, and to the
				// stored title.
				persistentFinanceiro.setValueObject((EntityVO)financeiroVO);
		    }

			// A title whose digitable line is already filled keeps it, even if the account or
			// amounts changed.
			if(gerarLinhaDigitavel && tituloVO.asInt("RECDESP") == 1 && StringUtils.getEmptyAsNull(tituloVO.asString("NOSSONUM")) != null && StringUtils.getEmptyAsNull(tituloVO.asString("LINHADIGITAVEL")) == null) {
				BoletoHelper.Boleto boleto = new BoletoHelper.Boleto();
				BoletoHelper.InfoBoleto infoBoleto = new BoletoHelper.InfoBoleto();
				// This reuses the entity loaded by the nosso número block when that block ran, so
				// both changes go to the same instance.
				if(persistentFinanceiro == null) persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", tituloVO.asBigDecimal("NUFIN"));
				DynamicVO financeiroVO = (DynamicVO)persistentFinanceiro.getValueObject();
				infoBoleto.setContaBancariaVO(contaBancariaVO);
				infoBoleto.setFinVO(financeiroVO);
				BoletoHelper.calcularLinDigitavelCodBarra(infoBoleto, boleto);
				String strLinDig = boleto.getLinhaDigitavel();
                String strCodBarra = boleto.getCodBarra();
                tituloVO.setProperty("LINHADIGITAVEL", strLinDig);
                tituloVO.setProperty("CODIGOBARRA", strCodBarra);
                financeiroVO.setProperty("LINHADIGITAVEL", strLinDig);
                financeiroVO.setProperty("CODIGOBARRA", strCodBarra);
                persistentFinanceiro.setValueObject((EntityVO)financeiroVO);
			}
		}

	}

	/**
	 * Same as the three-argument form with no grouping map, so only the title itself is
	 * registered.
	 */
	private boolean processaDetail(DynamicVO tituloVO, Map<String, Double> totalizadores) throws Exception {
		return this.processaDetail(tituloVO, totalizadores, null);
	}

	private boolean processaDetail(DynamicVO tituloVO, Map<String, Double> totalizadores, Map<BigDecimal, Collection<BigDecimal>> agrupamentos) throws Exception {
		boolean result = false;

		this.geraNossoNumLinhaDigitavel(tituloVO);

		// The line counter is raised before the layout groups run and lowered again at the end if
		// no group wrote a line, so it advances only for titles that produced output.
		this.numLinhaLote++;
		boolean gravouDetalhe = false;

		for (Map.Entry<BigDecimal, Collection<DynamicVO>> entry : mapItensRemessa.entrySet()) {
			VariaveisFormula variaveis = this.getVariaveis(totalizadores, tituloVO);
			boolean gerouLinha = this.geraLinha(entry.getValue(), variaveis, tituloVO) != null;

			if (gerouLinha) {
				result = true;
				gravouDetalhe = true;
				// One count per layout group that wrote a line, so a title with lines in two
				// groups adds 2 to the detail total.
				this.numTotalDetalhe++;
			}}

		if (gravouDetalhe) {
			// Totals are added once per title, and only when some line was written. Each key must
			// be a column readable from the title, e.g. a running 100.0 plus a title value of 25.5
			// gives 125.5.
			Iterator<Map.Entry<String, Double>> ite = totalizadores.entrySet().iterator();
			while (ite.hasNext()) {
				Map.Entry<String, Double> entry = ite.next();
				entry.setValue(entry.getValue() + tituloVO.asDouble(entry.getKey()));
			}

			this.registrarRemessa(tituloVO);

			// Grouped child titles are only registered. They write no lines and add nothing to the
			// totals or counters.
			if(agrupamentos != null && !agrupamentos.isEmpty() && agrupamentos.get(tituloVO.asBigDecimal("NUFIN")) != null) {
				for(BigDecimal nuFin : agrupamentos.get(tituloVO.asBigDecimal("NUFIN"))) {
					DynamicVO tituloVOFilho = getViewFinanceiroEDIVO(nuFin.longValue());
					this.registrarRemessa(tituloVOFilho);
				}
			}
		} else {
			this.numLinhaLote--;
		}

		return result;
	}

	/**
	 * Titles with TIPO "X" are skipped entirely, so the procedure is not called and neither the
	 * link nor the title is changed for them.
	 */
	private void registrarRemessa(DynamicVO tituloVO) throws Exception {
		if (!"X".equals(tituloVO.asString("TIPO"))) {

			JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			String nomeProc = "STP_SET_GERANDO_REMESSA";
			// Marks the database session as generating a remittance while the title is updated
			CallableStatement callStpSetGerandoRemessa = jdbc.getConnection().prepareCall("{call " + nomeProc + "(?)}");
			try {
				callStpSetGerandoRemessa.setString(1, "S");
				callStpSetGerandoRemessa.execute();

				if (layoutUtilizaSeqInfor) {
					Collection<DynamicVO> financeirosRemessa = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("FinanceiroRemessa", "this.NUREM = ? AND this.NUFIN = ?", new Object[]{pkLogRemessa, tituloVO.asBigDecimal("NUFIN")}));

					// The link for this NUREM and NUFIN is created only when none exists, so
					// registering the same title again, as a group child or on reprocessing, adds
					// no duplicate row.
					if (financeirosRemessa.isEmpty()) {
						DynamicVO financeiroRemessaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("FinanceiroRemessa");
						financeiroRemessaVO.setProperty("NUREM", pkLogRemessa);
						financeiroRemessaVO.setProperty("NUFIN", tituloVO.asBigDecimal("NUFIN"));
						dwfEntityFacade.createEntity("FinanceiroRemessa", (EntityVO) financeiroRemessaVO);
					}
				}

				try {
					JapeSession.putProperty("mov.financeiro.remessa", Boolean.TRUE);

					PersistentLocalEntity persistentLocalFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", tituloVO.asBigDecimal("NUFIN"));
					DynamicVO financeiroPersistentVO = (DynamicVO)persistentLocalFinanceiro.getValueObject();

					// This is unboxed, so it must be set before any title is registered. When
					// true, the title keeps its own CODCTABCOINT.
					if (!utilizarContaTitulo) {
						financeiroPersistentVO.setProperty("CODCTABCOINT", codContaBancaria);
					}

					financeiroPersistentVO.setProperty("NUMREMESSA", numeroRemessa);

					if (registrarBancoConta) {
						financeiroPersistentVO.setProperty("CODBCO", contaBancariaVO.asBigDecimal("CODBCO"));
					}

					// A null type leaves the title's current CODTIPTIT untouched.
					if (tipoTitulo != null) {
						financeiroPersistentVO.setProperty("CODTIPTIT", tipoTitulo);
					}

					// This turns off the check named by this key before the save below. This
					// method does not set it back.
					JapeSession.putProperty("validar.alteracao.campos.em.titulos.baixados", Boolean.FALSE);
					persistentLocalFinanceiro.setValueObject((EntityVO)financeiroPersistentVO);

				} catch(Exception e) {
					// Update errors are tolerated only for account classes contained in "X-Z"
					if("X-Z".indexOf(contaBancariaVO.asString("CLASSE")) == -1) throw e;
				}
			} finally {
				JapeSession.putProperty("mov.financeiro.remessa", Boolean.FALSE);
				// This runs in finally so the session flag set to "S" above is cleared even when
				// the update fails or rethrows. The statement is prepared before the try, so if
				// prepareCall fails there is nothing to reset.
				callStpSetGerandoRemessa.setString(1, "N");
				callStpSetGerandoRemessa.execute();
				callStpSetGerandoRemessa.close();
			}
		}
	}

	public static class VariaveisFormula {
    	public Integer NROREMESSA;
    	public Integer NROSEQUENCIAL;
    	public Integer NROSEQLOTE;
    	public Integer SEQUENCIALOTE;
    	public Integer TOTALDETALHE;
    	public Integer TOTAL135;
    	public Integer TOTAL01359;
    	public Integer TOTALGERAL;
    	public Integer CARTEIRA;
    	public String ENDERECO;
    	public String ENDERECORECEB;
    	public String DATAVENCIMENTO;
    	public String DATANEGOCIAÇÃO;
    	public String DATAMOVIMENTO;
    	public String PERCENTUALDEJURO;
    	public String FIMLINHA;
    	public String FIMLINHATRIMRIGHT;
    	public String DATAATUALPADRAO;
    	public String DATAATUAL;
    	public String HORAATUAL;
    	public Double PERCJURO;
    	public Double VALORTOTAL;
    	public Double VALORTOTALLIQUIDO;
    	public Double TOTALJURO;
    	public Double TOTALDESCONTO;
    	public Double TOTALMULTA;
    	public Double TOTALCHEQUE;
    	public Double TOTALVALORCHEQUE;
    	public String DATE;
    }

	/**
	 * Paying titles are compared to decide whether they can be merged. calculaHashCode must be
	 * called after all fields are set, because hashCode() returns the cached value, and that value
	 * is 0 until the first call.
	 */
	private class TituloPagamento {
		private BigDecimal nufin;
		private BigDecimal nufinPai;
		private BigDecimal bancoParceiro;
		private BigDecimal valorMulta;
		private BigDecimal valorJuro;
		private BigDecimal valorIss;
		private Timestamp dataVencimento;
		private String raizCgcCpf;
		private String strCodAge;
		private String contaParceiro;
		private String agenciaParceiro;
		private String tipoMulta;
		private String tipoJuro;
		private String issRetido;
		private String linhaDigitavel;
		private int hashCode;

		@Override
		public boolean equals(Object obj) {

			TituloPagamento titulo = (TituloPagamento) obj;

			// Due dates are compared by day only. The fine, interest and ISS types are compared
			// only when the other title's value is non-zero. A null nufin on either side counts as
			// zero. nufinPai is not compared.
			return TimeUtils.compareOnlyDates(titulo.getDataVencimento(), dataVencimento) == 0 &&
					titulo.getRaizCgcCpf().equals(raizCgcCpf) &&
					titulo.getBancoParceiro().intValue() == bancoParceiro.intValue() &&
					titulo.getStrCodAge().equals(strCodAge) &&
					titulo.getContaParceiro().equals(contaParceiro) &&
					titulo.getAgenciaParceiro().equals(agenciaParceiro) &&
					(titulo.getValorMulta().doubleValue() == 0 || tipoMulta.equals(titulo.getTipoMulta())) &&
					(titulo.getValorJuro().doubleValue() == 0 || tipoJuro.equals(titulo.getTipoJuro())) &&
					(titulo.getValorIss().doubleValue() == 0 || issRetido.equals(titulo.getIssRetido())) &&
					StringUtils.getNullAsEmpty(linhaDigitavel).equals(StringUtils.getNullAsEmpty(titulo.getLinhaDigitavel())) &&
					BigDecimalUtil.getValueOrZero(nufin).compareTo(BigDecimalUtil.getValueOrZero(titulo.getNufin())) == 0;
		}

		@Override
		public int hashCode() {
			return hashCode;
		}

		/**
		 * Fields are joined with ":" and the text's hash is cached, e.g. "1:0:0:...:5" for bank 1,
		 * zero amounts and nufin 5. A null field appears as "null".
		 */
		public void calculaHashCode() {
			String doisPontos = ":";
			StringBuffer strBuffer = new StringBuffer();
			strBuffer.append(bancoParceiro).append(doisPontos)
					.append(valorMulta).append(doisPontos)
					.append(valorJuro).append(doisPontos)
					.append(valorIss).append(doisPontos)
					.append(dataVencimento).append(doisPontos)
					.append(raizCgcCpf).append(doisPontos)
					.append(strCodAge).append(doisPontos)
					.append(contaParceiro).append(doisPontos)
					.append(agenciaParceiro).append(doisPontos)
					.append(tipoMulta).append(doisPontos)
					.append(tipoJuro).append(doisPontos)
					.append(issRetido).append(doisPontos)
					.append(linhaDigitavel).append(doisPontos)
					.append(nufin);

			hashCode = strBuffer.toString().hashCode();
		}

		public BigDecimal getValorMulta() {
			return valorMulta;
		}

		public void setValorMulta(BigDecimal valorMulta) {
			this.valorMulta = valorMulta;
		}

		public String getTipoMulta() {
			return tipoMulta;
		}

		public void setTipoMulta(String tipoMulta) {
			this.tipoMulta = tipoMulta;
		}

		public BigDecimal getNufinPai() {
			return nufinPai;
		}

		public void setNufinPai(BigDecimal nuFinPai) {
			this.nufinPai = nuFinPai;
		}

		public BigDecimal getValorJuro() {
			return valorJuro;
		}

		public void setValorJuro(BigDecimal valorJuro) {
			this.valorJuro = valorJuro;
		}

		public String getTipoJuro() {
			return tipoJuro;
		}

		public void setTipoJuro(String tipoJuro) {
			this.tipoJuro = tipoJuro;
		}

		public BigDecimal getValorIss() {
			return valorIss;
		}

		public void setValorIss(BigDecimal valorIss) {
			this.valorIss = valorIss;
		}

		public String getIssRetido() {
			return issRetido;
		}

		public void setIssRetido(String issRetido) {
			this.issRetido = issRetido;
		}

		public String getLinhaDigitavel() {
			return linhaDigitavel;
		}

		public void setLinhaDigitavel(String linhaDigitavel) {
			this.linhaDigitavel = linhaDigitavel;
		}

		public String getRaizCgcCpf() {
			return raizCgcCpf;
		}

		public void setRaizCgcCpf(String raizCgcCpf) {
			this.raizCgcCpf = raizCgcCpf;
		}

		public BigDecimal getBancoParceiro() {
			return bancoParceiro;
		}

		public void setBancoParceiro(BigDecimal bancoParceiro) {
			this.bancoParceiro = bancoParceiro;
		}

		public String getStrCodAge() {
			return strCodAge;
		}

		public void setStrCodAge(String strCodAge) {
			this.strCodAge = strCodAge;
		}

		public String getContaParceiro() {
			return contaParceiro;
		}

		public void setContaParceiro(String contaParceiro) {
			this.contaParceiro = contaParceiro;
		}

		public String getAgenciaParceiro() {
			return agenciaParceiro;
		}

		public void setAgenciaParceiro(String agenciaParceiro) {
			this.agenciaParceiro = agenciaParceiro;
		}

		public Timestamp getDataVencimento() {
			return dataVencimento;
		}

		public void setDataVencimento(Timestamp dataVencimento) {
			this.dataVencimento = dataVencimento;
		}

		public BigDecimal getNufin() {
			return nufin;
		}

		public void setNufin(BigDecimal nufin) {
			this.nufin = nufin;
		}
	}

	/**
	 * Receiving titles are compared to decide whether they can be merged. calculaHashCode must run
	 * after the fields are set, or hashCode() returns 0.
	 */
	private class TituloRecebimento {
		private BigDecimal bancoParceiro;
		private BigDecimal valorMulta;
		private BigDecimal valorJuro;
		private BigDecimal valorIss;
		private Timestamp dataVencimento;
		private String raizCgcCpf;
		private String strCodAge;
		private String contaParceiro;
		private String agenciaParceiro;
		private String tipoMulta;
		private String tipoJuro;
		private String issRetido;
		private String nossoNum;
		private String linhaDigitavel;
		private String codigoBarra;
		private int hashCode;
		private Boolean usaPix;
		private BigDecimal nuFin;

		@Override
		public boolean equals(Object obj) {

			TituloRecebimento titulo = (TituloRecebimento) obj;

			// Each field is compared null-safely: two nulls match, and a null never matches a
			// value. Due date, fine, interest and ISS are not compared.
			if(titulo.getRaizCgcCpf() == null && raizCgcCpf != null ||
					titulo.getRaizCgcCpf() != null && !titulo.getRaizCgcCpf().equals(raizCgcCpf)) {
				return false;
			}

			if(titulo.getBancoParceiro() == null && bancoParceiro != null ||
					titulo.getBancoParceiro() != null && !titulo.getBancoParceiro().equals(bancoParceiro)) {
				return false;
			}

			if(titulo.getStrCodAge() == null && strCodAge != null ||
					titulo.getStrCodAge() != null && !titulo.getStrCodAge().equals(strCodAge)) {
				return false;
			}

			if(titulo.getContaParceiro() == null && contaParceiro != null ||
					titulo.getContaParceiro() != null && !titulo.getContaParceiro().equals(contaParceiro)) {
				return false;
			}

			if(titulo.getAgenciaParceiro() == null && agenciaParceiro != null ||
					titulo.getAgenciaParceiro() != null && !titulo.getAgenciaParceiro().equals(agenciaParceiro)) {
				return false;
			}

			if(titulo.getNossoNumero() == null && nossoNum != null ||
					titulo.getNossoNumero() != null && !titulo.getNossoNumero().equals(nossoNum)) {
				return false;
			}

			if(titulo.getLinhaDigitavel() == null && linhaDigitavel != null ||
					titulo.getLinhaDigitavel() != null && !titulo.getLinhaDigitavel().equals(linhaDigitavel)) {
				return false;
			}

			if(titulo.getCodigoBarra() == null && codigoBarra != null ||
					titulo.getCodigoBarra() != null && !titulo.getCodigoBarra().equals(codigoBarra)) {
				return false;
			}

			// When this title uses Pix it never equals another title, so Pix titles are not
			// merged. usaPix is unboxed here and in calculaHashCode, so it must not be null.
			if(usaPix) {
				return false;
			}

			return true;
		}

		@Override
		public int hashCode() {
			return hashCode;
		}

		public void calculaHashCode() {
			String doisPontos = ":";
			StringBuffer strBuffer = new StringBuffer();
			strBuffer.append(bancoParceiro).append(doisPontos)
					.append(raizCgcCpf).append(doisPontos)
					.append(strCodAge).append(doisPontos)
					.append(contaParceiro).append(doisPontos)
					.append(agenciaParceiro).append(doisPontos)
					.append(nossoNum).append(doisPontos)
					.append(linhaDigitavel).append(doisPontos)
					.append(codigoBarra);

			// With Pix, the title number is added to the hash, so Pix titles with the same bank
			// data still spread into different hash buckets.
			if(usaPix) {
				strBuffer.append(doisPontos)
				.append(nuFin);
			}

			hashCode = strBuffer.toString().hashCode();
		}

		public BigDecimal getValorMulta() {
			return valorMulta;
		}

		public void setValorMulta(BigDecimal valorMulta) {
			this.valorMulta = valorMulta;
		}

		public String getTipoMulta() {
			return tipoMulta;
		}

		public void setTipoMulta(String tipoMulta) {
			this.tipoMulta = tipoMulta;
		}

		public BigDecimal getValorJuro() {
			return valorJuro;
		}

		public void setValorJuro(BigDecimal valorJuro) {
			this.valorJuro = valorJuro;
		}

		public String getTipoJuro() {
			return tipoJuro;
		}

		public void setTipoJuro(String tipoJuro) {
			this.tipoJuro = tipoJuro;
		}

		public BigDecimal getValorIss() {
			return valorIss;
		}

		public void setValorIss(BigDecimal valorIss) {
			this.valorIss = valorIss;
		}

		public String getIssRetido() {
			return issRetido;
		}

		public void setIssRetido(String issRetido) {
			this.issRetido = issRetido;
		}

		public String getRaizCgcCpf() {
			return raizCgcCpf;
		}

		public void setRaizCgcCpf(String raizCgcCpf) {
			this.raizCgcCpf = raizCgcCpf;
		}

		public BigDecimal getBancoParceiro() {
			return bancoParceiro;
		}

		public void setBancoParceiro(BigDecimal bancoParceiro) {
			this.bancoParceiro = bancoParceiro;
		}

		public String getStrCodAge() {
			return strCodAge;
		}

		public void setStrCodAge(String strCodAge) {
			this.strCodAge = strCodAge;
		}

		public String getContaParceiro() {
			return contaParceiro;
		}

		public void setContaParceiro(String contaParceiro) {
			this.contaParceiro = contaParceiro;
		}

		public String getAgenciaParceiro() {
			return agenciaParceiro;
		}

		public void setAgenciaParceiro(String agenciaParceiro) {
			this.agenciaParceiro = agenciaParceiro;
		}

		public Timestamp getDataVencimento() {
			return dataVencimento;
		}

		public void setDataVencimento(Timestamp dataVencimento) {
			this.dataVencimento = dataVencimento;
		}

		public String getNossoNumero() {
			return nossoNum;
		}

		public void setNossoNum(String nossoNum) {
			this.nossoNum = nossoNum;
		}

		public String getLinhaDigitavel() {
			return linhaDigitavel;
		}

		public void setLinhaDigitavel(String linhaDigitavel) {
			this.linhaDigitavel = linhaDigitavel;
		}

		public String getCodigoBarra() {
			return codigoBarra;
		}

		public void setCodigoBarra(String codigoBarra) {
			this.codigoBarra = codigoBarra;
		}

		public Boolean isUsaPix() {
			return usaPix;
		}

		public void setUsaPix(Boolean usaPix) {
			this.usaPix = usaPix;
		}

		public BigDecimal getNuFin() {
			return nuFin;
		}

		public void setNuFin(BigDecimal nuFin) {
			this.nuFin = nuFin;
		}
	}
}
