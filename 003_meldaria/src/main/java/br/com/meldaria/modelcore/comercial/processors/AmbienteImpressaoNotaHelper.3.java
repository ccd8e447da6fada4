package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.ejb.FinderException;

public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {

	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	private static String ENDERECO_VAZIO = "";

	private DynamicVO cabVO;
	private EntityFacade dwfEntityFacade;
	
	private TextPlainProcessor.PreparedTextPlain pTextPlain;
	
	private BigDecimal pesoPadraoCaixa = BigDecimalUtil.ZERO_VALUE;

	private String _mQTD;
	private String _mVEN;

	private String mascCenCus;
	private String mascNatureza;
	private String mascProjeto;

	private boolean agrupaProduto;
	private boolean ehCustoPorEmpresa;
	private boolean empProdImposto;
	private boolean icmsPanasMps;
	private boolean usaControleCusto;
	private boolean usaLocalCusto;

	private int tamDescricaoCidade = 0;
	private int tamDescricaoEndereco = 0;
	private int tamLinhaObsImpressao = 0;
	private int topImpressaoCupomFiscal = 0;

	private String getComposicaoTextil(ResultSet rsItem)
			throws Exception {
		JdbcWrapper jdbc = null;
		StringBuffer compTextil = new StringBuffer();

		// Each query opens its own session and reads its rows before the finally block closes it.
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT");
			buf.append(" CPD.SIGLACOMPOSICAO");
			buf.append(" ,PCO.PERCCOMPOSICAO");
			buf.append(" FROM");
			buf.append(" TGFPCO PCO");
			buf.append(" ,TGFCPD CPD");
			buf.append(" WHERE PCO.CODPROD = :CODPROD");
			buf.append(" AND PCO.CODCOMPOSICAO = CPD.CODCOMPOSICAO");
			buf.append(" ORDER BY PCO.SEQUENCIA");

			sql.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")));

			ResultSet rset = sql.executeQuery(buf);

			while (rset.next()) {
				// Entries follow PCO.SEQUENCIA. A zero or negative percentage prints only the
				// code, and the trailing space is trimmed.
				compTextil.append(rset.getDouble("PERCCOMPOSICAO") > 0.0 ? StringUtils.formatNumeric("#0%", rset.getDouble("PERCCOMPOSICAO")) : "").append(rset.getString("SIGLACOMPOSICAO") + " ");
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		return compTextil.toString().trim();
	}

	private Timestamp getDataAtualizacaoCusto() throws Exception {
		// A missing parameter counts as 0 (DTNEG). Codes 0 to 3 pick a header date, and any other
		// value falls back to DTMOV.
		final int dtAtualizaCusto = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.data.para.atualizar.custo")).intValue();
		Timestamp dataCusto;

		switch (dtAtualizaCusto) {
			case 0:
				dataCusto = cabVO.asTimestamp("DTNEG");
				break;

			case 1:
				dataCusto = cabVO.asTimestamp("DTENTSAI");
				break;

			case 2:
				dataCusto = cabVO.asTimestamp("DTMOV");
				break;

			case 3:
				dataCusto = cabVO.asTimestamp("DTFATUR");
				break;

			default:
				dataCusto = cabVO.asTimestamp("DTMOV");
				break;
		}

		return dataCusto;
	}

	private BigDecimal getINDITENS() throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal indItens = BigDecimalUtil.ZERO_VALUE;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql sql = new NativeSql(jdbc);

			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT INDITENS FROM VGFCAB WHERE NUNOTA = :NUNOTA");

			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));

			ResultSet rset = sql.executeQuery(buf);
			// INDITENS is zero both when the note has no row and when the value is NULL.
			if (rset.next()) {
				indItens = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("INDITENS"));
			}

		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		return indItens;
	}

	private String getImpostoEmpresa(ResultSet rsItem, String campo) throws Exception {
		String tipSubst = "";

		// With per-company taxes off, no lookup is made and "" is returned.
		if (!empProdImposto) { return tipSubst; }

		try {

			// The key order is company first, then product. A FinderException for a missing record
			// leaves "".
			DynamicVO empImpVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
					"EmpresaProdutoImpostos", new Object[] { BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODEMP")),
					BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")) });
			
			// Only TIPSUBST is read; any other field name yields "".
			if ("TIPSUBST".equals(campo)) {
				tipSubst = empImpVO.asString("TIPSUBST");	
			}
		} catch (FinderException e) {
			// no tax record for this company and product: keep the empty value
		}

		return StringUtils.getNullAsEmpty(tipSubst);
	}

	private int getNotaOrigem() throws Exception {
		JdbcWrapper jdbc = null;
		// -1 means no TGFVAR row. A NULL NUNOTAORIG reads as 0 through getInt.
		int notaOrigem = -1;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT NUNOTAORIG ");
			buf.append(" FROM TGFVAR");
			buf.append(" WHERE NUNOTA = :NUNOTA");

			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));

			ResultSet rset = sql.executeQuery(buf);

			if (rset.next()) {
				notaOrigem = rset.getInt("NUNOTAORIG");
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		return notaOrigem;
	}

	private BigDecimal getQuantidadeControle(ResultSet rsItem, String Contest) throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal qtdNeg = BigDecimalUtil.ZERO_VALUE;

		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT I.CONTROLE, SUM(I.QTDNEG) as QTDNEG");
			buf.append(" FROM TGFITE I");
			buf.append(" WHERE I.NUNOTA = :NUNOTA");
			buf.append(" AND I.CODPROD= :CODPROD");
			buf.append(" AND I.CODEMP = :CODEMP");
			buf.append(" AND I.CODLOCALORIG = :CODLOCALORIG");
			buf.append(" AND I.VLRUNIT = :VLRUNIT");
			buf.append(" GROUP BY I.CONTROLE");

			// Every key comes from the current item row, and a null key is sent as zero.
			sql.setNamedParameter("NUNOTA", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("NUNOTA")));
			sql.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")));
			sql.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODEMP")));
			sql.setNamedParameter("CODLOCALORIG", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG")));
			sql.setNamedParameter("VLRUNIT", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRUNIT")));

			final ResultSet rset = sql.executeQuery(buf);

			// The loop stops at the first control whose summed quantity is nonzero. A matching
			// control with a zero sum does not end it, and zero is returned when nothing matches.
			// A null Contest throws on the first row.
			while (rset.next() && qtdNeg.doubleValue() == 0) {
				if (Contest.equals(rset.getString("CONTROLE"))) {
					qtdNeg = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTDNEG"));
				}
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		return qtdNeg;
	}

	private String getSeries(BigDecimal sequencia) throws Exception {
		JdbcWrapper jdbc = null;
		String series = "";

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT SERIE");
			buf.append(" FROM TGFSER");
			buf.append(" \tWHERE NUNOTA = :NUNOTA AND");
			buf.append(" \tSEQUENCIA = :SEQUENCIA");

			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
			sql.setNamedParameter("SEQUENCIA", sequencia);

			final ResultSet rset = sql.executeQuery(buf);
			final StringBuffer bufSerie = new StringBuffer();

			while (rset.next()) {
				bufSerie.append(rset.getString(1) + ",");
			}

			// remove the last ","
			if (bufSerie.length() > 0) {
				bufSerie.setLength(bufSerie.length() - 1);
			}

			series = bufSerie.toString();

			// Long series lists are capped at 160 characters: the first 157 plus "...".
			if (series.length() > 160) {
				series = series.substring(0, 157) + "...";
			}

			return series;
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	private String getSimbologiaTextil(ResultSet rsItem) throws Exception {
		JdbcWrapper jdbc = null;
		StringBuffer simbTextil = new StringBuffer();

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT");
			buf.append(" IMG.CODGRUPOIMAGEM");
			buf.append(" ,IMG.REFERENCIAGRUPO");
			buf.append(" FROM");
			buf.append(" TGFPIM PIM");
			buf.append(" ,TGFIMG IMG");
			buf.append(" WHERE PIM.CODPROD = :CODPROD");
			buf.append("  AND IMG.CODIMAGEM = PIM.CODIMAGEM");
			buf.append(" ORDER BY IMG.CODGRUPOIMAGEM");

			sql.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")));

			ResultSet rset = sql.executeQuery(buf);

			while (rset.next()) {
				// The group code is read as a double, so Java prints 3 as "3.0" before the
				// reference.
				simbTextil.append(rset.getDouble("CODGRUPOIMAGEM")).append(rset.getString("REFERENCIAGRUPO") + " ");
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		return simbTextil.toString().trim();
	}

	private BigDecimal getSomaQtdeConferenciaItem(ResultSet rsItem) throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal somaQtdeConfItem = BigDecimalUtil.ZERO_VALUE;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT SUM(QTD) as SOMAQTD");
			buf.append(" FROM TGFCOI");
			buf.append(" WHERE NUNOTAORIG = :NUNOTA");
			buf.append(" AND SEQUENCIAORIG = :SEQUENCIA");

			sql.setNamedParameter("NUNOTA", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("NUNOTA")));
			sql.setNamedParameter("SEQUENCIA", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("SEQUENCIA")));

			ResultSet rset = sql.executeQuery(buf);

			// SUM over no matching rows gives NULL, which becomes zero here.
			if (rset.next()) {
				somaQtdeConfItem = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SOMAQTD"));
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		return somaQtdeConfItem;
	}

	private void inicializaVariaveis() throws Exception {
		tamDescricaoCidade = getTamanhoCidade();
		tamDescricaoEndereco = ((BigDecimal) MGECoreParameter.getParameter("com.tam.endereco.parceiro")).intValue();

		// Only a non-positive configured address width falls back to 36.
		if (tamDescricaoEndereco <= 0) {
			tamDescricaoEndereco = 36;
		}

		// The field is static, so each call resets the blank address for every instance to the
		// width just read.
		ENDERECO_VAZIO = StringUtils.padr("", tamDescricaoEndereco);
		tamLinhaObsImpressao = ((BigDecimal) MGECoreParameter.getParameter("com.tam.linha.obs.impressao.nota")).intValue();
		// Only exactly zero falls back to 78. A negative width is kept as read.
		tamLinhaObsImpressao = (tamLinhaObsImpressao == 0) ? 78 : tamLinhaObsImpressao;

		topImpressaoCupomFiscal = ((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();
		// Percent parameters become fractions, so 0.33 turns into 0.0033. The 64-digit HALF_UP
		// context keeps divide from throwing on a non-terminating quotient.
		taxaPerm = (((BigDecimal) MGECoreParameter.getParameter("fin.taxa.diaria.permanencia.titulo")).divide(BigDecimal.valueOf(100), mathCtx));
		percMulta = ((BigDecimal) MGECoreParameter.getParameter("fin.percentual.multa")).divide(BigDecimal.valueOf(100), mathCtx);

		mascCenCus = (String) MGECoreParameter.getParameter("mge.mascara.centro.resultado");
		mascNatureza = (String) MGECoreParameter.getParameter("mge.mascara.natureza");
		mascProjeto = (String) MGECoreParameter.getParameter("mge.mascara.projeto");

		_mQTD = (String) MGECoreParameter.getParameter("com.mascara.quantidade");
		_mVEN = (String) MGECoreParameter.getParameter("com.mascara.valor.venda");

		// These boolean parameters are unboxed, so a missing one throws NullPointerException.
		icmsPanasMps =  (Boolean) MGECoreParameter.getParameter("icms.panas.mps");
		empProdImposto =  (Boolean) MGECoreParameter.getParameter("com.impostos.por.empresa");
		// Grouping is on unless the text layout's type is exactly "N", which also covers a null
		// type. For "N" the general parameter decides instead.
		agrupaProduto =  !("N".equals(pTextPlain.getTipoAgrupamento()));

		if (!agrupaProduto) {
			agrupaProduto = (Boolean) MGECoreParameter.getParameter("com.agrupar.produtos.comum.item");
		}

		ehCustoPorEmpresa = (Boolean) MGECoreParameter.getParameter("controla.custo.empresa");
		usaLocalCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.local");
		usaControleCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");

		pesoPadraoCaixa = (BigDecimal) MGECoreParameter.getParameter("peso.padrao.caixa.cn48");
	}

}
