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

/**
 * Helper for printing invoices. Loads the print parameters and runs the lookups
 * that fill item-level data (taxes, series, textile composition, control quantities).
 */
public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {

	/**
	 * Division with this context rounds HALF_UP instead of throwing on non-terminating quotients
	 * such as 1/3.
	 */
	private static final MathContext mathCtx = new MathContext(	64, RoundingMode.HALF_UP);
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
	private boolean paramAddFreteAoTotTribNaLeiTransparencia;
		
	/**
	 * Opens its own session only when the origin lookup runs, and closes it in finally even on
	 * failure.
	 */
	private BigDecimal getCodIpi(BigDecimal nuNota, BigDecimal sequencia, BigDecimal codProd) throws Exception {
		JdbcWrapper jdbc = null;
		
		DynamicVO produtoVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { codProd });
		// A product without CODIPI yields zero.
		BigDecimal codIpi = BigDecimalUtil.getValueOrZero(produtoVO.asBigDecimalOrZero("CODIPI"));
		
		// With this parameter on, the product's CODIPI is replaced by the CODIPI of the origin
		// item's product, reached through TGFVAR; with no such row the product's own value is
		// kept.
		if (icmsPanasMps) {
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);
				
				StringBuffer buf = new StringBuffer();
				buf.append(" SELECT PRO.CODIPI");
				buf.append(" FROM TGFVAR VAR");
				buf.append(" , TGFITE ITE");
				buf.append(" , TGFPRO PRO");
				buf.append(" WHERE VAR.NUNOTA = :NUNOTA");
				buf.append(" AND VAR.NUNOTAORIG = :NUNOTA");
				buf.append(" AND VAR.SEQUENCIA = :SEQUENCIA");
				buf.append(" AND VAR.SEQUENCIAORIG = ITE.SEQUENCIA");
				buf.append(" AND ITE.NUNOTA = :NUNOTA");
				buf.append(" AND ITE.CODPROD = PRO.CODPROD");
				
				sql.setNamedParameter("NUNOTA", nuNota);
				sql.setNamedParameter("SEQUENCIA", sequencia);

				ResultSet rset = sql.executeQuery(buf);
				if (rset.next()) {
					codIpi = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODIPI"));
				}
			} finally {
				if (jdbc != null) {
					jdbc.closeSession();
				}
			}
		}
		
		return codIpi;
	}

	/**
	 * Builds one line of composition entries for the item's product, each as percentage and
	 * abbreviation.
	 */
	private String getComposicaoTextil(ResultSet rsItem) throws Exception {
		JdbcWrapper jdbc = null;
		StringBuffer compTextil = new StringBuffer(); 
		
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
			// Order by sequence keeps the composition in its registered order.
			buf.append(" ORDER BY PCO.SEQUENCIA");
					
			sql.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")));

			ResultSet rset = sql.executeQuery(buf);
			while (rset.next()) {
				// The percentage prefix is written only when it is above zero; each entry is
				// followed by a space.
				compTextil.append((rset.getDouble("PERCCOMPOSICAO") > 0 ? 
						StringUtils.formatNumeric("#0%", Double.valueOf(rset.getDouble("PERCCOMPOSICAO"))) : "")
						+ rset.getString("SIGLACOMPOSICAO") + " ");
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
		// Trim removes the last separator; a product with no composition gives an empty string.
		return compTextil.toString().trim();
	}
	
	private Timestamp getDataAtualizacaoCusto() throws Exception {
		int dtAtualizaCusto = (BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.data.para.atualizar.custo"))).intValue();
		Timestamp dataCusto;
		
		// Values outside 0 to 3 fall back to DTMOV, the same as 2; a missing parameter reads as
		// zero and selects DTNEG.
		switch (dtAtualizaCusto) {
		case 0:
			dataCusto = cabVO.asTimestamp("DTNEG"); // Data de Negociacao
			break;
		case 1:
			dataCusto = cabVO.asTimestamp("DTENTSAI"); // Data de Entrada/Saida
			break;
		case 2:
			dataCusto = cabVO.asTimestamp("DTMOV"); // Data de Movimento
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
			
			// Zero when the invoice is not found or INDITENS is null.
			if (rset.next()) { indItens = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("INDITENS")); }
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		return indItens;
	}

	private String getImpostoEmpresa(ResultSet rsItem, String campo) throws Exception {
		String tipSubst = "";

		if (!empProdImposto){
			return tipSubst;
		}

		try {
			DynamicVO empImpVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos", 
																		new Object[] { BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODEMP")),
																		BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")) });
				// Only TIPSUBST is read; any other field name, a missing record or a null value
				// all give an empty string.
				if ("TIPSUBST".equals(campo)) {
					tipSubst = empImpVO.asString("TIPSUBST");
				} 
				
		} catch (FinderException ignored) {
		}

		return StringUtils.getNullAsEmpty(tipSubst);
	}

	private int getNotaOrigem() throws Exception {
		JdbcWrapper jdbc = null;

		// Stays -1 when the invoice has no TGFVAR row; only the first row's origin is used.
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
			
			if (rset.next()) { notaOrigem = rset.getInt("NUNOTAORIG"); }
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

		return notaOrigem;
	}

	/**
	 * Sums QTDNEG per control for items of the same invoice, product, company, origin location and
	 * unit value, then picks the group for Contest.
	 */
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
			
			sql.setNamedParameter("NUNOTA", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("NUNOTA")));
			sql.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")));
			sql.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODEMP")));
			sql.setNamedParameter("CODLOCALORIG", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG")));
			sql.setNamedParameter("VLRUNIT", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRUNIT")));

			ResultSet rset = sql.executeQuery(buf);
			
			// The scan stops at the first CONTROLE equal to Contest whose summed quantity is
			// nonzero; a matching group that sums to zero lets the scan go on, and no match
			// returns zero.
			while (rset.next() && (qtdNeg.doubleValue() == 0)) {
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

			ResultSet rset = sql.executeQuery(buf);
			StringBuffer bufSerie = new StringBuffer();
			while (rset.next()) {
				bufSerie.append(rset.getString(1) + ",");
			}
			
			// Drops the trailing comma, so "A,B," becomes "A,B"; with no series rows the result
			// stays empty.
			if(bufSerie.length() > 0){
				bufSerie.setLength(bufSerie.length() - 1);
			}
			
			// limita o texto das series a 160 caracteres
			series = bufSerie.toString();
			// Keeps the text at exactly 160 characters: a 200-character list becomes its first 157
			// characters plus "...".
			if(series.length() > 160){
				series = series.substring(0, 157) + "...";
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}			
		}

		return series;
	}

	/**
	 * Builds one line of group code and reference pairs for the item's product, ordered by group.
	 */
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
				simbTextil.append(rset.getDouble("CODGRUPOIMAGEM")).append(
						rset.getString("REFERENCIAGRUPO") + " ");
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

		try{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			
			StringBuffer buf = new StringBuffer();
			// SUM returns one row even when nothing matches, with a null that becomes zero.
			buf.append(" SELECT SUM(QTD) as SOMAQTD");
			buf.append(" FROM TGFCOI");
			buf.append(" WHERE NUNOTAORIG = :NUNOTA");
			buf.append(" AND SEQUENCIAORIG = :SEQUENCIA");

			sql.setNamedParameter("NUNOTA", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("NUNOTA")));
			sql.setNamedParameter("SEQUENCIA", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("SEQUENCIA")));
			ResultSet rset = sql.executeQuery(buf);
			
			if(rset.next()){
				somaQtdeConfItem = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SOMAQTD"));
			}
		}finally{
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
		
		return somaQtdeConfItem;
	}
	
	/**
	 * Loads print parameters into fields; pTextPlain must be set first, and the Boolean parameters
	 * are unboxed, so each must be present.
	 */
	private void inicializaVariaveis() throws Exception {
		
		tamDescricaoCidade = getTamanhoCidade();
		
		// sem parametro preenchido usa o tamanho padrao de 36
		tamDescricaoEndereco = ((BigDecimal) MGECoreParameter
				.getParameter("com.tam.endereco.parceiro")).intValue();
		// Zero or negative falls back to 36 columns.
		if(tamDescricaoEndereco <= 0){
			tamDescricaoEndereco = 36;
		}

		// This field is static and shared by all instances, so each initialization overwrites the
		// blank address of the chosen width for every user.
		ENDERECO_VAZIO = StringUtils.padr("", tamDescricaoEndereco);
		
		tamLinhaObsImpressao = ((BigDecimal) MGECoreParameter
				.getParameter("com.tam.linha.obs.impressao.nota")).intValue();
		// Only zero is replaced by 78; unlike the address width, a negative value is kept.
		tamLinhaObsImpressao = (tamLinhaObsImpressao == 0 ? 78 : tamLinhaObsImpressao);
		
		topImpressaoCupomFiscal = ((BigDecimal) MGECoreParameter
				.getParameter("com.top.impressao.cupomfiscal")).intValue();		
		
		// The rate is stored as a fraction, e.g. 2 becomes 0.02, divided in the 64-digit context.
		taxaPerm = ((BigDecimal) MGECoreParameter
				.getParameter("fin.taxa.diaria.permanencia.titulo")).divide(BigDecimal.valueOf(100),mathCtx);
		
		percMulta = ((BigDecimal) MGECoreParameter
				.getParameter("fin.percentual.multa")).divide(BigDecimal.valueOf(100),mathCtx);
		
		mascCenCus = (String) MGECoreParameter.getParameter("mge.mascara.centro.resultado");
		mascNatureza = (String) MGECoreParameter.getParameter("mge.mascara.natureza");
		mascProjeto = (String) MGECoreParameter.getParameter("mge.mascara.projeto");
		
		_mQTD = (String) MGECoreParameter.getParameter("com.mascara.quantidade");  

		_mVEN = (String) MGECoreParameter.getParameter("com.mascara.valor.venda");
		
		icmsPanasMps = (Boolean) MGECoreParameter.getParameter("icms.panas.mps");
		
		empProdImposto = (Boolean) MGECoreParameter.getParameter("com.impostos.por.empresa");
		
		// Any grouping type other than "N", including null, turns grouping on; only with "N" does
		// the general parameter decide.
		agrupaProduto = !"N".equals(pTextPlain.getTipoAgrupamento());
		if (!agrupaProduto) {
			agrupaProduto = (Boolean) MGECoreParameter.getParameter("com.agrupar.produtos.comum.item");
		}	

		ehCustoPorEmpresa = (Boolean) MGECoreParameter.getParameter("controla.custo.empresa");
		usaLocalCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.local");
		usaControleCusto = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");
		
		pesoPadraoCaixa = (BigDecimal) MGECoreParameter.getParameter("peso.padrao.caixa.cn48");
		
		paramAddFreteAoTotTribNaLeiTransparencia = MGECoreParameter.getParameterAsBoolean("mgecom.add.frete.ao.tot.tributado.lei.transparencia"); 
	}

}
