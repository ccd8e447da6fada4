package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class GeracaoRemessaHelper {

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

		/**
		 * Two payment titles are equal when the due dates match by date only, with time ignored,
		 * and the partner bank, agency and account fields match. Fine, interest and ISS types are
		 * compared only when the other title's value is nonzero. A null linhaDigitavel counts as
		 * empty and a null nufin counts as zero. obj must be a non-null TituloPagamento, and the
		 * fields compared with equals or intValue must be set.
		 */
		public boolean equals(Object obj) {
			TituloPagamento titulo = (TituloPagamento) obj;
			return(
					TimeUtils.compareOnlyDates(titulo.getDataVencimento(), dataVencimento) == 0
					&& titulo.getRaizCgcCpf().equals(raizCgcCpf)
					&& titulo.getBancoParceiro().intValue()==bancoParceiro.intValue()
					&& titulo.getStrCodAge().equals(strCodAge)
					&& titulo.getContaParceiro().equals(contaParceiro)
					&& titulo.getAgenciaParceiro().equals(agenciaParceiro)
					&& (
						(titulo.getValorMulta().doubleValue()==0||tipoMulta.equals(titulo.getTipoMulta()))
					)
					&& (
						(titulo.getValorJuro().doubleValue()==0||tipoJuro.equals(titulo.getTipoJuro()))
					)
					&& (
						(titulo.getValorIss().doubleValue()==0||issRetido.equals(titulo.getIssRetido()))

					)
					&& (
							StringUtils.getNullAsEmpty(linhaDigitavel).equals(
							StringUtils.getNullAsEmpty(titulo.getLinhaDigitavel()))
					)
					&& BigDecimalUtil.getValueOrZero(nufin).compareTo(
							BigDecimalUtil.getValueOrZero(titulo.getNufin()))==0
			);
		}

		/**
		 * Returns the value cached by calculaHashCode, not one computed from the current fields.
		 */
		public int hashCode() {
			return hashCode;
		}

		/**
		 * Must run after all setters and before the title enters a hash-based collection, because
		 * hashCode returns only this cached value, which stays 0 until computed. The key joins the
		 * fields with ":" and writes nulls as "null", as in "1:0:0:0:...:null".
		 */
		public void calculaHashCode() {
			String doisPontos = ":";
			StringBuffer strBuffer = new StringBuffer();
			strBuffer.append(bancoParceiro).append(doisPontos);
			strBuffer.append(valorMulta).append(doisPontos);
			strBuffer.append(valorJuro).append(doisPontos);
			strBuffer.append(valorIss).append(doisPontos);
			strBuffer.append(dataVencimento).append(doisPontos);
			strBuffer.append(raizCgcCpf).append(doisPontos);
			strBuffer.append(strCodAge).append(doisPontos);
			strBuffer.append(contaParceiro).append(doisPontos);
			strBuffer.append(agenciaParceiro).append(doisPontos);
			strBuffer.append(tipoMulta).append(doisPontos);
			strBuffer.append(tipoJuro).append(doisPontos);
			strBuffer.append(issRetido).append(doisPontos);
			strBuffer.append(linhaDigitavel).append(doisPontos);
			strBuffer.append(nufin);

			hashCode = strBuffer.toString().hashCode();
		}

		public BigDecimal getValorMulta()
		{
		    return valorMulta;
		}

		public void setValorMulta(BigDecimal valorMulta)
		{
			this.valorMulta = valorMulta;
		}

		public String getTipoMulta()
		{
		    return tipoMulta;
		}

		public void setTipoMulta(String tipoMulta)
		{
			this.tipoMulta = tipoMulta;
		}

		public BigDecimal getNufinPai()
		{
		    return nufinPai;
		}

		public void setNufinPai(BigDecimal nuFinPai)
		{
			this.nufinPai = nuFinPai;
		}

		public BigDecimal getValorJuro()
		{
		    return valorJuro;
		}

		public void setValorJuro(BigDecimal valorJuro)
		{
			this.valorJuro = valorJuro;
		}

		public String getTipoJuro()
		{
		    return tipoJuro;
		}

		public void setTipoJuro(String tipoJuro)
		{
			this.tipoJuro = tipoJuro;
		}

		public BigDecimal getValorIss()
		{
		    return valorIss;
		}

		public void setValorIss(BigDecimal valorIss)
		{
			this.valorIss = valorIss;
		}

		public String getIssRetido()
		{
		    return issRetido;
		}

		public void setIssRetido(String issRetido)
		{
			this.issRetido = issRetido;
		}

		public String getLinhaDigitavel()
		{
		    return linhaDigitavel;
		}

		public void setLinhaDigitavel(String linhaDigitavel)
		{
			this.linhaDigitavel = linhaDigitavel;
		}

		public String getRaizCgcCpf()
		{
		    return raizCgcCpf;
		}

		public void setRaizCgcCpf(String raizCgcCpf)
		{
			this.raizCgcCpf = raizCgcCpf;
		}

		public BigDecimal getBancoParceiro()
		{
		    return bancoParceiro;
		}

		public void setBancoParceiro(BigDecimal bancoParceiro)
		{
			this.bancoParceiro = bancoParceiro;
		}

		public String getStrCodAge()
		{
		    return strCodAge;
		}

		public void setStrCodAge(String strCodAge)
		{
			this.strCodAge = strCodAge;
		}

		public String getContaParceiro()
		{
		    return contaParceiro;
		}

		public void setContaParceiro(String contaParceiro)
		{
			this.contaParceiro = contaParceiro;
		}

		public String getAgenciaParceiro()
		{
		    return agenciaParceiro;
		}

		public void setAgenciaParceiro(String agenciaParceiro)
		{
			this.agenciaParceiro = agenciaParceiro;
		}

		public Timestamp getDataVencimento()
		{
		    return dataVencimento;
		}

		public void setDataVencimento(Timestamp dataVencimento)
		{
			this.dataVencimento = dataVencimento;
		}

		public BigDecimal getNufin()
		{
		    return nufin;
		}

		public void setNufin(BigDecimal nufin)
		{
			this.nufin = nufin;
		}


	}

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

		/**
		 * Null-safe comparison of eight fields, where null matches only null. Fine, interest, ISS
		 * and due date play no part here. obj must be a non-null TituloRecebimento.
		 */
		public boolean equals(Object obj) {
			TituloRecebimento titulo = (TituloRecebimento) obj;
			if(
					(titulo.getRaizCgcCpf() == null && raizCgcCpf != null) ||
					(titulo.getRaizCgcCpf() != null && !titulo.getRaizCgcCpf().equals(raizCgcCpf))
			) { return false; }
			if(
					(titulo.getBancoParceiro() == null && bancoParceiro != null) ||
					(titulo.getBancoParceiro() != null && !titulo.getBancoParceiro().equals(bancoParceiro))
			) { return false; }
			if(
					(titulo.getStrCodAge() == null && strCodAge != null) ||
					(titulo.getStrCodAge() != null && !titulo.getStrCodAge().equals(strCodAge))
			) { return false; }
			if(
					(titulo.getContaParceiro() == null && contaParceiro != null) ||
					(titulo.getContaParceiro() != null && !titulo.getContaParceiro().equals(contaParceiro))
			) { return false; }
			if(
					(titulo.getAgenciaParceiro() == null && agenciaParceiro != null) ||
					(titulo.getAgenciaParceiro() != null && !titulo.getAgenciaParceiro().equals(agenciaParceiro))
			) { return false; }
			if(
					(titulo.getNossoNumero() == null && nossoNum != null) ||
					(titulo.getNossoNumero() != null && !titulo.getNossoNumero().equals(nossoNum))
			) { return false; }
			if(
					(titulo.getLinhaDigitavel() == null && linhaDigitavel != null) ||
					(titulo.getLinhaDigitavel() != null && !titulo.getLinhaDigitavel().equals(linhaDigitavel))
			) { return false; }
			if(
					(titulo.getCodigoBarra() == null && codigoBarra != null) ||
					(titulo.getCodigoBarra() != null && !titulo.getCodigoBarra().equals(codigoBarra))
			) { return false; }

			return(true);
		}

		public int hashCode() {
			return hashCode;
		}

		/**
		 * Built from the same eight fields that equals compares, so equal titles get equal keys
		 * once both have been computed.
		 */
		public void calculaHashCode() {
			String doisPontos = ":";
			StringBuffer strBuffer = new StringBuffer();
			strBuffer.append(bancoParceiro).append(doisPontos);
			strBuffer.append(raizCgcCpf).append(doisPontos);
			strBuffer.append(strCodAge).append(doisPontos);
			strBuffer.append(contaParceiro).append(doisPontos);
			strBuffer.append(agenciaParceiro).append(doisPontos);
			strBuffer.append(nossoNum).append(doisPontos);
			strBuffer.append(linhaDigitavel).append(doisPontos);
			strBuffer.append(codigoBarra);

			hashCode = strBuffer.toString().hashCode();
		}

		public BigDecimal getValorMulta()
		{
		    return valorMulta;
		}

		public void setValorMulta(BigDecimal valorMulta)
		{
			this.valorMulta = valorMulta;
		}

		public String getTipoMulta()
		{
		    return tipoMulta;
		}

		public void setTipoMulta(String tipoMulta)
		{
			this.tipoMulta = tipoMulta;
		}

		public BigDecimal getValorJuro()
		{
		    return valorJuro;
		}

		public void setValorJuro(BigDecimal valorJuro)
		{
			this.valorJuro = valorJuro;
		}

		public String getTipoJuro()
		{
		    return tipoJuro;
		}

		public void setTipoJuro(String tipoJuro)
		{
			this.tipoJuro = tipoJuro;
		}

		public BigDecimal getValorIss()
		{
		    return valorIss;
		}

		public void setValorIss(BigDecimal valorIss)
		{
			this.valorIss = valorIss;
		}

		public String getIssRetido()
		{
		    return issRetido;
		}

		public void setIssRetido(String issRetido)
		{
			this.issRetido = issRetido;
		}

		public String getRaizCgcCpf()
		{
		    return raizCgcCpf;
		}

		public void setRaizCgcCpf(String raizCgcCpf)
		{
			this.raizCgcCpf = raizCgcCpf;
		}

		public BigDecimal getBancoParceiro()
		{
		    return bancoParceiro;
		}

		public void setBancoParceiro(BigDecimal bancoParceiro)
		{
			this.bancoParceiro = bancoParceiro;
		}

		public String getStrCodAge()
		{
		    return strCodAge;
		}

		public void setStrCodAge(String strCodAge)
		{
			this.strCodAge = strCodAge;
		}

		public String getContaParceiro()
		{
		    return contaParceiro;
		}

		public void setContaParceiro(String contaParceiro)
		{
			this.contaParceiro = contaParceiro;
		}

		public String getAgenciaParceiro()
		{
		    return agenciaParceiro;
		}

		public void setAgenciaParceiro(String agenciaParceiro)
		{
			this.agenciaParceiro = agenciaParceiro;
		}

		public Timestamp getDataVencimento()
		{
		    return dataVencimento;
		}

		public void setDataVencimento(Timestamp dataVencimento)
		{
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

	}

	private EntityFacade dwfEntityFacade;
    private BigDecimal numeroRemessa;
	private int numTotalDetalhe;

	/**
	 * Runs only when CAMPO is set and OCORRENCIA is non-empty. It updates the active alteration
	 * records matching this title's NUFIN, CAMPO and OCORRENCIA.
	 */
	private void atualizaRegistroAlteracaoFinanceiro(DynamicVO tituloVO)
			throws Exception {
        if(tituloVO.asString("CAMPO") != null && (
				!StringUtils.isEmpty(tituloVO.asString("OCORRENCIA")))
		){
			Collection registrosAlteracaoFinanceiro = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RegistroAlteracaoFinanceiro", "this.NUFIN = ? AND this.CAMPO = ? AND this.STATUS = 'A' AND this.OCORRENCIA = ?", new Object[]{tituloVO.asBigDecimal("NUFIN"), tituloVO.asString("CAMPO"), tituloVO.asString("OCORRENCIA")}));
			Iterator ite = registrosAlteracaoFinanceiro.iterator();

			while (ite.hasNext()) {
				PersistentLocalEntity persistRegistrosAlteracaoFinanceiro = (PersistentLocalEntity) ite.next();
				DynamicVO registrosAlteracaoFinanceiroVO = (DynamicVO) persistRegistrosAlteracaoFinanceiro.getValueObject();

				// Records are closed with status E unless the title's TIPO is E. An empty TIPO
				// therefore also closes them.
				if (!"E".equals(StringUtils.getNullAsEmpty(tituloVO.asString("TIPO")))) {
					registrosAlteracaoFinanceiroVO.setProperty("STATUS", "E");
				}

				if (
					"A".equals(StringUtils.getNullAsEmpty(tituloVO.asString("TIPO")))
					&& StringUtils.getEmptyAsNull(tituloVO.asString("CAMPO")) != null
					) {

					// CAMPO names the property on the title whose value was sent. A null value
					// leaves VALORENVIADO unchanged.
					Object objValorEnviado = tituloVO.getProperty(tituloVO.asString("CAMPO"));

					if (objValorEnviado != null) {
						String valorEnviado = null;
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

						// Integer is tested before Number so it is written without decimals. Other
						// numbers use toString, so a BigDecimal keeps its scale. Dates use the
						// 24-hour pattern yyyy-MM-dd HH:mm:ss.
						if (objValorEnviado instanceof Integer) {
							valorEnviado = String.valueOf(((Integer)objValorEnviado).intValue());
						} else if (objValorEnviado instanceof Number) {
							valorEnviado = ((Number)objValorEnviado).toString();
						} else if (objValorEnviado instanceof Timestamp || objValorEnviado instanceof Date) {
							valorEnviado = sdf.format(objValorEnviado);
						} else {
							valorEnviado = String.valueOf(objValorEnviado);
						}

						registrosAlteracaoFinanceiroVO.setProperty("VALORENVIADO", valorEnviado);
					}
				}

				// Every matching record is stamped with the current remittance number, including
				// records whose status was left unchanged.
				registrosAlteracaoFinanceiroVO.setProperty("NUREMESSA", this.numeroRemessa);

				// Writes the modified value object back to the entity.
				persistRegistrosAlteracaoFinanceiro.setValueObject((EntityVO) registrosAlteracaoFinanceiroVO);
			}
		}
	}

	/**
	 * Builds a map from each NUFIN to the CAMPO names of its active ('A') type-'A' alteration
	 * records, ordered by DTALTER. RECDESP is read from VGFFREM, falling back to TGFFIN_EXC. A
	 * title found in neither aborts the whole run with CORE_E00742.
	 */
	private void getFinEditados(Collection<Long> titulosGeracaoArquivo, Map<Long, Collection<String>> financeirosEditados)
			throws Exception {
		for(Long nuFin : titulosGeracaoArquivo){

			BigDecimal recdesp = (BigDecimal) NativeSql.getColumnValue("RECDESP", "VGFFREM", "NUFIN = ?", new Object[]{nuFin}, this.dwfEntityFacade.getJdbcWrapper() );
			if (recdesp == null)
				recdesp = (BigDecimal) NativeSql.getColumnValue("RECDESP", "TGFFIN_EXC", "NUFIN = ?", new Object[]{nuFin}, this.dwfEntityFacade.getJdbcWrapper() );
			if (recdesp == null)
		    	throw  (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E00742", 
		    			new MGEModelException("Financeiro Nro Único " + nuFin+" não encontrado"));

			// Titles with RECDESP -1 get no map entry, so geraDetail's edited-title path never
			// emits them.
			if (recdesp.intValue() == -1) {
				continue;
        	}
	
				FinderWrapper finder = new FinderWrapper("RegistroAlteracaoFinanceiro", "this.NUFIN = ? AND this.STATUS = 'A' AND this.TIPO='A'", new Object[]{BigDecimal.valueOf(nuFin.longValue())});
				finder.setOrderBy("this.DTALTER");

				Collection<DynamicVO> finRegAltFins = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);

				Collection<String> campos = new ArrayList<String>();

				// A title with no pending alterations still gets one " " entry, which geraDetail
				// treats as a blank field and turns into a single detail.
				if (finRegAltFins.isEmpty()) {
					campos.add(" ");
					financeirosEditados.put(nuFin, campos);

				} else {
					// The list is put into the map before it is filled. The loop then fetches that
					// same instance and adds to it, so the entry ends up holding every CAMPO.
					financeirosEditados.put(nuFin, campos);

					for (DynamicVO finRegAltFinVO : finRegAltFins) {
						campos = (Collection) financeirosEditados.get(nuFin);
						if (campos == null) {
							campos = new ArrayList<String>();
						}
						campos.add(finRegAltFinVO.asString("CAMPO"));

					}
				}
			}


		Iterator ite = financeirosEditados.entrySet().iterator();

		while (ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();
			Long nuFin = (Long) entry.getKey();
			Collection campos = (Collection) entry.getValue();

			Iterator ite2 = campos.iterator();

			while (ite2.hasNext()) {
				String campo = ((String) ite2.next()).trim();
			}
		}
	}

	/**
	 * Emits detail records and returns true if at least one title was accepted. Grouped titles
	 * take precedence. With no edits, every NUFIN is read from the EDI view. Otherwise one detail
	 * is attempted per edited field.
	 */
	private boolean geraDetail(Map<String, Double> totalizadores,
                               Collection<DynamicVO> titAgrupados,
                               Collection<Long> titulosGeracaoArquivo,
                               Map<Long, Collection<String>> financeirosEditados,
                               Map<BigDecimal, Collection<BigDecimal>> agrupamentos)
			throws Exception {
		boolean result = false;

		// Totals and the detail count restart at zero for each call, so they reflect only this
		// run.
		Iterator<Map.Entry<String, Double>> ite = totalizadores.entrySet().iterator();

		while (ite.hasNext()) {
			Map.Entry<String, Double> entry = ite.next();
            entry.setValue(0.0D);
		}

		this.numTotalDetalhe = 0;

		if (titAgrupados.isEmpty()) {
			if (financeirosEditados.isEmpty()) {
				DynamicVO tituloVO;

				for (Long nuFin : titulosGeracaoArquivo) {
					tituloVO = getViewFinanceiroEDIVO(nuFin);

					if (this.processaDetail(tituloVO, totalizadores)) {
						result = true;
					}

				}

			} else {
				DynamicVO tituloVO = null;

				Iterator ite1 = financeirosEditados.entrySet().iterator();

				while (ite1.hasNext()) {
					Map.Entry entry = (Map.Entry) ite1.next();
					Long nuFin = (Long) entry.getKey();

					Collection campos = (Collection) entry.getValue();

					Iterator ite2 = campos.iterator();

					while (ite2.hasNext()) {

						String campo = ((String) ite2.next()).trim();

						Collection financeiros = null;

						// A blank field matches view rows whose CAMPO is " " or NULL. These are
						// the titles added by getFinEditados with the placeholder.
						if(StringUtils.isEmpty(campo)) {
							campo = " ";
							financeiros = getViewFinanceiroEDIVOs(null, new FinderWrapper("ViewFinanceiroEDI", "this.NUFIN = ? AND (this.CAMPO = ? OR this.CAMPO is NULL)", new Object[]{BigDecimal.valueOf(nuFin.longValue()), campo}));
						} else {
							financeiros = getViewFinanceiroEDIVOs(null, new FinderWrapper("ViewFinanceiroEDI", "this.NUFIN = ? AND this.CAMPO = ?", new Object[]{BigDecimal.valueOf(nuFin.longValue()), campo}));
						}

						// Only the first matching view row is used for each field.
						if(!financeiros.isEmpty()) {
							tituloVO = (DynamicVO) financeiros.iterator().next();
						}

						if ((tituloVO != null)) {
							if(this.processaDetail(tituloVO, totalizadores)) {
								// Alteration records are updated only after processaDetail has
								// accepted the title, so a rejected title keeps its records
								// active.
								this.atualizaRegistroAlteracaoFinanceiro(tituloVO);

								tituloVO = null;

								result = true;
							}
						}
					}
				}
			}

		} else {
			for (DynamicVO tituloVO : titAgrupados) {
				if (processaDetail(tituloVO, totalizadores, agrupamentos)) {
					result = true;
				}
			}
		}

		return result;
	}
}
