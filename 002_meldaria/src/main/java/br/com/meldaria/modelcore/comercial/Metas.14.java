package br.com.meldaria.modelcore.comercial;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.helper.AtualizacaoRealizadoHelper;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public class Metas {

	/**
	 * Filter values for a goal query, all optional. Null means the field was not given. The same
	 * fields feed positional binding, named binding and equality.
	 */
	public static class ParametrosTGFMET {
		public BigDecimal parCodMeta;
		public BigDecimal parCodEmp;
		public BigDecimal parCodGer;
		public BigDecimal parCodVend;
		public BigDecimal parCodProd;
		public BigDecimal parCodGrupoProd;
		public BigDecimal parCodLocal;
		public BigDecimal parCodCenCus;
		public BigDecimal parCodNat;
		public BigDecimal parCodReg;
		public String parMarca;
		public BigDecimal parCodProj;
		public String parControle;
		public BigDecimal parCodParc;
		public BigDecimal parCodCid;
		public BigDecimal parCodUf;
		public BigDecimal parCodPais;
		public BigDecimal parCodTipParc;
		public Timestamp parDtRef;
		public BigDecimal parCodGrupoNat;
		/**
		 * The list order is the positional binding order for the query. It does not follow the
		 * field declarations: DTREF comes second and CODGRUPONAT last. Moving an entry shifts
		 * every later value onto the wrong placeholder. Null fields are still added, so the list
		 * always has 20 entries.
		 */
		public Collection<Object> getParameters() {
			Collection<Object> parameters = new ArrayList<>();
			parameters.add(this.parCodMeta);
			parameters.add(this.parDtRef);
			parameters.add(this.parCodEmp);
			parameters.add(this.parCodGer);
			parameters.add(this.parCodVend);
			parameters.add(this.parCodProd);
			parameters.add(this.parCodGrupoProd);
			parameters.add(this.parCodLocal);
			parameters.add(this.parCodCenCus);
			parameters.add(this.parCodNat);
			parameters.add(this.parCodReg);
			parameters.add(this.parMarca);
			parameters.add(this.parCodProj);
			parameters.add(this.parControle);
			parameters.add(this.parCodParc);
			parameters.add(this.parCodCid);
			parameters.add(this.parCodUf);
			parameters.add(this.parCodPais);
			parameters.add(this.parCodTipParc);
			parameters.add(this.parCodGrupoNat);
			return parameters;
		}

		/**
		 * Método para configurar as varíaveis de uma consulta nativa
		 */
		public void setParametersByName(NativeSql query) {
			// Each name must match a named parameter in the query text. Null fields are bound as
			// they are, not skipped.
			query.setNamedParameter("CODMETA", this.parCodMeta);
			query.setNamedParameter("DTREF", this.parDtRef);
			query.setNamedParameter("CODEMP", this.parCodEmp);
			query.setNamedParameter("CODGER", this.parCodGer);
			query.setNamedParameter("CODVEND", this.parCodVend);
			query.setNamedParameter("CODPROD", this.parCodProd);
			query.setNamedParameter("CODGRUPOPROD", this.parCodGrupoProd);
			query.setNamedParameter("CODLOCAL", this.parCodLocal);
			query.setNamedParameter("CODCENCUS", this.parCodCenCus);
			query.setNamedParameter("CODNAT", this.parCodNat);
			query.setNamedParameter("CODREG", this.parCodReg);
			query.setNamedParameter("MARCA", this.parMarca);
			query.setNamedParameter("CODPROJ", this.parCodProj);
			query.setNamedParameter("CONTROLE", this.parControle);
			query.setNamedParameter("CODPARC", this.parCodParc);
			query.setNamedParameter("CODCID", this.parCodCid);
			query.setNamedParameter("CODUF", this.parCodUf);
			query.setNamedParameter("CODPAIS", this.parCodPais);
			query.setNamedParameter("CODTIPPARC", this.parCodTipParc);
			query.setNamedParameter("CODGRUPONAT", this.parCodGrupoNat);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if ((o == null) || (getClass() != o.getClass())) {
				return false;
			}
			ParametrosTGFMET param = (ParametrosTGFMET) o;
			// Codes are compared with compareTo, so 1 and 1.00 count as equal, and a null code
			// equals zero. A null marca or controle equals an empty string. A null parDtRef is
			// replaced by the current time on each side before comparing.
			return (BigDecimalUtil.getValueOrZero(this.parCodCenCus).compareTo(BigDecimalUtil.getValueOrZero(param.parCodCenCus)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodCid).compareTo(BigDecimalUtil.getValueOrZero(param.parCodCid)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodEmp).compareTo(BigDecimalUtil.getValueOrZero(param.parCodEmp)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodGer).compareTo(BigDecimalUtil.getValueOrZero(param.parCodGer)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodGrupoProd).compareTo(BigDecimalUtil.getValueOrZero(param.parCodGrupoProd)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodLocal).compareTo(BigDecimalUtil.getValueOrZero(param.parCodLocal)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodMeta).compareTo(BigDecimalUtil.getValueOrZero(param.parCodMeta)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodNat).compareTo(BigDecimalUtil.getValueOrZero(param.parCodNat)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodGrupoNat).compareTo(BigDecimalUtil.getValueOrZero(param.parCodGrupoNat)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodPais).compareTo(BigDecimalUtil.getValueOrZero(param.parCodPais)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodParc).compareTo(BigDecimalUtil.getValueOrZero(param.parCodParc)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodProd).compareTo(BigDecimalUtil.getValueOrZero(param.parCodProd)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodProj).compareTo(BigDecimalUtil.getValueOrZero(param.parCodProj)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodReg).compareTo(BigDecimalUtil.getValueOrZero(param.parCodReg)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodTipParc).compareTo(BigDecimalUtil.getValueOrZero(param.parCodTipParc)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodUf).compareTo(BigDecimalUtil.getValueOrZero(param.parCodUf)) == 0) && (BigDecimalUtil.getValueOrZero(this.parCodVend).compareTo(BigDecimalUtil.getValueOrZero(param.parCodVend)) == 0) && (StringUtils.getNullAsEmpty(this.parControle).equals(StringUtils.getNullAsEmpty(param.parControle))) && (StringUtils.getNullAsEmpty(this.parMarca).equals(StringUtils.getNullAsEmpty(param.parMarca))) && (TimeUtils.getValueOrNow(this.parDtRef).compareTo(TimeUtils.getValueOrNow(param.parDtRef)) == 0);
		}

		@Override
		public int hashCode() {
			int prime = 31;
			int result = 1;
			// Fields are folded in a fixed order with multiplier 31, and a null field contributes
			// 0. Reordering these lines changes every hash value.
			result = (31 * result) + ((this.parCodCenCus == null) ? 0 : this.parCodCenCus.hashCode());
			result = (31 * result) + ((this.parCodCid == null) ? 0 : this.parCodCid.hashCode());
			result = (31 * result) + ((this.parCodEmp == null) ? 0 : this.parCodEmp.hashCode());
			result = (31 * result) + ((this.parCodGer == null) ? 0 : this.parCodGer.hashCode());
			result = (31 * result) + ((this.parCodGrupoNat == null) ? 0 : this.parCodGrupoNat.hashCode());
			result = (31 * result) + ((this.parCodGrupoProd == null) ? 0 : this.parCodGrupoProd.hashCode());
			result = (31 * result) + ((this.parCodLocal == null) ? 0 : this.parCodLocal.hashCode());
			result = (31 * result) + ((this.parCodMeta == null) ? 0 : this.parCodMeta.hashCode());
			result = (31 * result) + ((this.parCodNat == null) ? 0 : this.parCodNat.hashCode());
			result = (31 * result) + ((this.parCodPais == null) ? 0 : this.parCodPais.hashCode());
			result = (31 * result) + ((this.parCodParc == null) ? 0 : this.parCodParc.hashCode());
			result = (31 * result) + ((this.parCodProd == null) ? 0 : this.parCodProd.hashCode());
			result = (31 * result) + ((this.parCodProj == null) ? 0 : this.parCodProj.hashCode());
			result = (31 * result) + ((this.parCodReg == null) ? 0 : this.parCodReg.hashCode());
			result = (31 * result) + ((this.parCodTipParc == null) ? 0 : this.parCodTipParc.hashCode());
			result = (31 * result) + ((this.parCodUf == null) ? 0 : this.parCodUf.hashCode());
			result = (31 * result) + ((this.parCodVend == null) ? 0 : this.parCodVend.hashCode());
			result = (31 * result) + ((this.parControle == null) ? 0 : this.parControle.hashCode());
			result = (31 * result) + ((this.parDtRef == null) ? 0 : this.parDtRef.hashCode());
			result = (31 * result) + ((this.parMarca == null) ? 0 : this.parMarca.hashCode());
			return result;
		}
	}

	public static class ItemRateio {
		private BigDecimal codCenCus;
		private BigDecimal codNat;
		private BigDecimal codProj;
		private Double valor;
	}

	/**
	 * Both totals start at zero rather than null. The setters accept null, so a caller can still
	 * put null here.
	 */
	private BigDecimal vlrRealizado = BigDecimal.ZERO;
	private BigDecimal vlrRealizadoAno = BigDecimal.ZERO;

	public BigDecimal getVlrRealizado() {
		return vlrRealizado;
	}

	public void setVlrRealizado(BigDecimal vlrRealizado) {
		this.vlrRealizado = vlrRealizado;
	}

	public BigDecimal getVlrRealizadoAno() {
		return vlrRealizadoAno;
	}

	public void setVlrRealizadoAno(BigDecimal vlrRealizadoAno) {
		this.vlrRealizadoAno = vlrRealizadoAno;
	}

	/**
	 * Atualiza o realizado da(s) Meta(s)
	 *
	 * @param codMeta
	 *            -> Se o parâmetro codMeta for informado então somente aquele registro irá ser atualizado
	 * @return quantidade de metas atualizadas
	 * @throws Exception
	 */
	public int atualizarRealizadoMetas(BigDecimal codMeta) throws Exception {
		// Delegates without clearing the goals first.
		return atualizarRealizadoMetas(codMeta, false);
	}

	/**
	 * Atualiza o realizado da(s) Meta(s)
	 *
	 * @param codMeta
	 *            -> Se o parâmetro codMeta for informado então somente aquele registro irá ser atualizado
	 * @param limparMetas
	 *            -> Se True então as metas que se enquadram nos critérios irão ser limpas antes de serem
	 *            atualizadas
	 * @return quantidade de metas atualizadas
	 * @throws Exception
	 */
	public int atualizarRealizadoMetas(BigDecimal codMeta, boolean limparMetas) throws Exception {
		AtualizacaoRealizadoHelper modelo = new AtualizacaoRealizadoHelper();
		// With a codMeta, the start and end of the range are both that code, so the range holds
		// just that one goal.
		if (!BigDecimalUtil.isEmpty(codMeta)) {
			modelo.setCodigoMetaInicial(codMeta);
			modelo.setCodigoMetaFinal(codMeta);
		} else {
			// With no codMeta, the range runs from 0 to 9999.
			modelo.setCodigoMetaInicial(BigDecimal.ZERO);
			modelo.setCodigoMetaFinal(BigDecimal.valueOf(9999));
		}
		modelo.setValidaPeriodo(true);
		// The period starts at the date derived from the current time and ends at the current
		// time. getNow is called separately for each bound.
		modelo.setDataInicial(modelo.buscarPeriodoInicialMeta(TimeUtils.getNow()));
		modelo.setDataFinal(TimeUtils.getNow());
		// Clearing runs after the range and period are set and before the update, so it applies to
		// the same criteria the update then uses.
		if (limparMetas) {
			modelo.limparMetas();
		}
		return modelo.atualizaRealizadoMetas();
	}

	public static class ResponsavelCR {

		private BigDecimal codUsuResp;
		private String nomeUsuResp;
		private BigDecimal grauUsuResp;
		private BigDecimal codCenCusLib;

		public ResponsavelCR() {
			// Code and degree start at zero. The name and codCenCusLib stay null until they are
			// set.
			codUsuResp = BigDecimal.ZERO;
			grauUsuResp = BigDecimal.ZERO;
		}

		public BigDecimal getCodUsuResp() {
			return codUsuResp;
		}

		public void setCodUsuResp(BigDecimal codUsuResp) {
			this.codUsuResp = codUsuResp;
		}

		public String getNomeUsuResp() {
			return nomeUsuResp;
		}

		public void setNomeUsuResp(String nomeUsuResp) {
			this.nomeUsuResp = nomeUsuResp;
		}

		public BigDecimal getGrauUsuResp() {
			return grauUsuResp;
		}

		public void setGrauUsuResp(BigDecimal grauUsuResp) {
			this.grauUsuResp = grauUsuResp;
		}

		public BigDecimal getCodCenCusLib() {
			return codCenCusLib;
		}

		public void setCodCenCusLib(BigDecimal codCenCusLib) {
			this.codCenCusLib = codCenCusLib;
		}
	}

}
