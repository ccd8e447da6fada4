package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.OrdemCargaUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {

	/**
	 * 64 significant digits with HALF_UP, used when turning a percentage into a fraction.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	private static final String VAZIO_02 = StringUtils.padr("", 2);
	private static final String VAZIO_08 = StringUtils.padr("", 8);
	private static final String VAZIO_13 = StringUtils.padr("", 13);
	private static final String VAZIO_20 = StringUtils.padr("", 20);
	private static final String VAZIO_15 = StringUtils.padr("", 15);
	private static final String VAZIO_40 = StringUtils.padr("", 40);
	private static final String VAZIO_50 = StringUtils.padr("", 50);
	private static String ENDERECO_VAZIO = "";

	private DynamicVO cabVO;
	private EntityFacade dwfEntityFacade;
	private TextPlainProcessor.PreparedTextPlain pTextPlain;
	private String mascCenCus;
	private String mascNatureza;
	private String mascProjeto;

	private void variaveisParceiroContato() throws Exception {
		// Matches TIPMOV T or Q by substring search in "T,Q", so an empty TIPMOV also takes this
		// branch because indexOf("") returns 0.
		if ("T,Q".indexOf(cabVO.asString("TIPMOV")) > -1) {
			variaveisEmpresaDestino(cabVO.asInt("CODEMPNEGOC"), "");
			variaveisParceiro(cabVO.asDymamicVO("Parceiro"), "_t");
		} else {
			// Both the code and its loaded related record must be present. Otherwise the suffix's
			// variables are filled with blanks, so every suffix is set either way.
			if (cabVO.asInt("CODPARCREMETENTE") != 0 && cabVO.asDymamicVO("ParceiroRemetente") != null) {
				variaveisParceiro(cabVO.asDymamicVO("ParceiroRemetente"), "_r");
			} else {
				// Se não achou o codparc do remetente, passa vazio.
				setVariaveisParceiroVazio("_r");
			}
			if (cabVO.asInt("CODPARCDEST") != 0 && cabVO.asDymamicVO("ParceiroDestino") != null) {
				variaveisParceiro(cabVO.asDymamicVO("ParceiroDestino"), "_d");
			} else {
				// Se não achou o codparc do destinatário, passa vazio.
				setVariaveisParceiroVazio("_d");
			}
			if (cabVO.asInt("CODPARCCONSIGNATARIO") != 0 && cabVO.asDymamicVO("ParceiroConsignatario") != null) {
				variaveisParceiro(cabVO.asDymamicVO("ParceiroConsignatario"), "_c");
			} else {
				setVariaveisParceiroVazio("_c");
			}
			if (cabVO.asInt("CODPARCREDESPACHO") != 0 && cabVO.asDymamicVO("ParceiroRedespacho") != null) {
				variaveisParceiro(cabVO.asDymamicVO("ParceiroRedespacho"), "_p");
			} else {
				setVariaveisParceiroVazio("_p");
			}

			variaveisParceiro(cabVO.asDymamicVO("Parceiro"), "");
		}
		if (cabVO.asInt("CODCONTATO") != 0) {
			variaveisContato();
		} else {
			variaveisContatoDefault();
		}

		// Copies state values set by the calls above, so this must run after them. A missing value
		// becomes "".
		env.putVariable("estori", env.getVariableValue("estemp") == null ? "" : env.getVariableValue("estemp"));
		env.putVariable("estdes", env.getVariableValue("estcli") == null ? "" : env.getVariableValue("estcli"));
	}

	private void variaveisContatoDefault() throws Exception {
		env.putVariable("codcontat", VAZIO_20);

		env.putVariable("contat", VAZIO_40);
		env.putVariable("nomcont", VAZIO_40);
		env.putVariable("apecont", VAZIO_15);
		env.putVariable("telcont", VAZIO_13);
		env.putVariable("faxcont", VAZIO_13);
		env.putVariable("cargo", VAZIO_20);
		env.putVariable("emailcont", VAZIO_20);
		env.putVariable("enderecont", ENDERECO_VAZIO);
		env.putVariable("baicont", VAZIO_20);
		env.putVariable("cidadecont", VAZIO_50);
		env.putVariable("estadocont", VAZIO_02);
		env.putVariable("cepcont", VAZIO_08);
	}

	private void variaveisPedido() throws Exception {

		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT C.NUMNOTA, C.DTNEG, C.DTFATUR, SUM(V.QTDATENDIDA) AS QTD");
			buf.append(" FROM TGFVAR V");
			buf.append("  , TGFITE I");
			buf.append(" , TGFCAB C");
			buf.append(" WHERE V.NUNOTA = :NUNOTA");
			buf.append(" AND V.NUNOTAORIG = I.NUNOTA");
			buf.append(" AND V.SEQUENCIAORIG = I.SEQUENCIA");
			// Leaves out variations where a note points at itself as origin.
			buf.append(" AND V.NUNOTA <> V.NUNOTAORIG");
			buf.append(" AND I.NUNOTA = C.NUNOTA");
			buf.append(" GROUP BY C.NUMNOTA, C.DTNEG, C.DTFATUR");

			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
			sql.setNamedParameter("NUNOTAORIG", cabVO.asBigDecimalOrZero("NUNOTA"));
			ResultSet rset = sql.executeQuery(buf);

			double qtde = 0;
			StringBuffer bufNumPed = new StringBuffer();
			StringBuffer bufNumPed80 = new StringBuffer();
			StringBuffer bufDatPed = new StringBuffer();
			StringBuffer bufDatFat = new StringBuffer();
			String nunota = "";
			String datPed = "";
			String datFatur = "";
			while (rset.next()) {
				// No comma is put before the first number, which is tested on the trimmed buffer.
				nunota = ((bufNumPed.toString().trim().equals("")) ? "" : ",") + rset.getLong("NUMNOTA");
				// Order numbers are added only while the text stays under 20 characters. For
				// "123456,234567" (13), adding ",345678" would make 20, so it is skipped, but a
				// later shorter number may still fit.
				if ((bufNumPed.toString() + nunota).length() < 20) {
					bufNumPed.append(nunota);
				}

				// The same numbers are also collected under a wider 80-character limit for
				// numped80.
				if ((bufNumPed80.toString() + nunota).length() < 80) {
					bufNumPed80.append(nunota);
				}

				datPed = ((bufDatPed.toString().trim().equals("")) ? "" : ",")
						+ TimeUtils.formataDDMMYYYY(rset.getTimestamp("DTNEG"));
				if ((bufDatPed.toString() + datPed).length() < 50) {
					bufDatPed.append(datPed);
				}

				datFatur = ((datFatur.toString().trim().equals("")) ? "" : ",")
						+ TimeUtils.formataDDMMYYYY(rset.getTimestamp("DTFATUR"));
				if ((bufDatFat.toString() + datFatur).length() < 50) {
					bufDatFat.append(datFatur);
				}

				qtde += rset.getDouble("QTD");
			}

			env.putVariable("numped", StringUtils.padr(bufNumPed.toString(), 20));
			env.putVariable("numped80", StringUtils.padr(bufNumPed80.toString(), 80));
			// datped and datfat are set only when at least one date was collected. Otherwise any
			// earlier value is left as it was.
			if (bufDatPed.toString().trim().length() > 0) {
				env.putVariable("datped", StringUtils.padr(bufDatPed.toString(), 50));
			}
			if (bufDatFat.toString().trim().length() > 0) {
				env.putVariable("datfat", StringUtils.padr(bufDatFat.toString(), 50));
			}
			// Sum of QTDATENDIDA over all origin orders, written without decimal places.
			env.putVariable("qtdped", StringUtils.formatNumeric("##0", Double.valueOf(qtde)));
		} finally {
			// Runs in finally, so the session is closed even when the query throws.
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

	}

	private void variaveisPedidoItem(Map<String, Object> campoItem, ResultSet rsItem) throws Exception {

		// Item order numbers are looked up only for types V and C, and only when item order
		// loading is on. Otherwise the field gets six blanks.
		if (!pTextPlain.getCarregaPedidoItem() || !("V,C".indexOf(cabVO.asString("TIPMOV")) > -1)) {
			campoItem.put("vped01", StringUtils.padr("", 6));
			return;
		}

		JdbcWrapper jdbc = null;
		BigDecimal numPedido = BigDecimalUtil.ZERO_VALUE;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT DISTINCT C.NUMNOTA");
			buf.append(" FROM TGFVAR V");
			buf.append(" , TGFITE I");
			buf.append(" , TGFCAB C");
			buf.append(" WHERE V.NUNOTA = :NUNOTA");
			buf.append(" AND V.SEQUENCIA = :SEQUENCIA");
			buf.append(" AND V.NUNOTAORIG = I.NUNOTA");
			buf.append(" AND V.SEQUENCIAORIG = I.SEQUENCIA");
			buf.append(" AND V.NUNOTA <> V.NUNOTAORIG");
			buf.append(" AND I.USOPROD <> 'S'");
			buf.append(" AND I.NUNOTA = C.NUNOTA");

			sql.setNamedParameter("NUNOTA", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("NUNOTA")));
			sql.setNamedParameter("SEQUENCIA", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("SEQUENCIA")));
			ResultSet rset = sql.executeQuery(buf);

			// Only the first returned order number is used when the item comes from several
			// orders.
			if (rset.next()) {
				numPedido = rset.getBigDecimal("NUMNOTA");
			}

			if (numPedido.intValue() != 0) {
				campoItem.put("vped01", StringUtils.stringZero(numPedido, 6));
			} else {
				campoItem.put("vped01", StringUtils.padr("", 6));
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}

	}

	private void variaveisPlacaVeiculo() throws Exception {
		int codVeiculo = cabVO.asInt("CODVEICULO");

		// With a load order, its vehicle replaces the note's one, but only when the note has a
		// vehicle of its own.
		if (codVeiculo != 0 && cabVO.asInt("ORDEMCARGA") != 0) {
			DynamicVO ordemCargaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemCarga",
					new Object[] { OrdemCargaUtils.getEmpresaOC(cabVO.asBigDecimalOrZero("CODEMP"), dwfEntityFacade),
							cabVO.asBigDecimalOrZero("ORDEMCARGA") });
			codVeiculo = ordemCargaVO.asInt("CODVEICULO");
		}

		if (codVeiculo == 0) {
			env.putVariable("plavei", StringUtils.padr("", 8));
			env.putVariable("modvei", StringUtils.padr("", 30));
			setVariaveisParceiroVazio("_v");
		} else {
			DynamicVO veiculoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo",
					new Object[] { BigDecimalUtil.valueOf(codVeiculo) });
			env.putVariable("plavei", StringUtils.padr(veiculoVO.asString("PLACA"), 8));
			env.putVariable("modvei", StringUtils.padr(veiculoVO.asString("MARCAMODELO"), 30));
			// No owner gives blanks. An own vehicle ("S") takes the note company's data under
			// "_v". Any other vehicle takes its owning partner's data.
			if (veiculoVO.asInt("CODPARC") == 0) {
				setVariaveisParceiroVazio("_v");
			} else if ("S".equals(veiculoVO.asString("PROPRIO"))) {// Quando o Veiculo for Proprio
																	// procura pelos dados da
																	// empresa
				variaveisEmpresaDestino(cabVO.asInt("CODEMP"), "_v");
			} else {
				DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro",
						new Object[] { veiculoVO.asBigDecimal("CODPARC") });
				variaveisParceiro(parceiroVO, "_v");
			}
		}
	}

	private void variaveisProduto(Map<String, Object> campoItem, ResultSet rsItem) throws Exception {

		BigDecimal codProd = BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD"));

		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
				new Object[] { codProd });

		// A non-zero BASESUBSTIT puts "*" in front of the description.
		boolean temSubst = (rsItem.getDouble("BASESUBSTIT") != 0);

		campoItem.put("vnol01",
				StringUtils.padr(((temSubst) ? "*" : "") + produtoVO.asString("DESCRPROD").trim() + " "
						+ StringUtils.getNullAsEmpty(produtoVO.asString("LOCALIZACAO")).trim(), 50));
		// A negative quantity adds "DEVOLUÇÃO". The trim drops the leading space when neither
		// prefix applies.
		String descrProd = ((temSubst) ? "*" : "") + (rsItem.getDouble("QTDNEG") < 0 ? "DEVOLUÇÃO" : "") + " "
				+ produtoVO.asString("DESCRPROD").trim();
		descrProd = descrProd.trim();
		campoItem.put("vnom01", StringUtils.padr(descrProd, 36));
		campoItem.put("vnoc01", StringUtils.padr(descrProd, 30));
		campoItem.put("vgru01", StringUtils.padr(produtoVO.asString("GrupoProduto.DESCRGRUPOPROD"), 30));
		campoItem.put("vmar01", StringUtils.padr(produtoVO.asString("MARCA"), 10));
		campoItem.put("vcpl01", StringUtils.padr(produtoVO.asString("COMPLDESC"), 40));
		campoItem.put("vref01", StringUtils.padr(produtoVO.asString("REFERENCIA"), 15));
		campoItem.put("vloc01", StringUtils.padr(produtoVO.asString("LOCALIZACAO"), 15));

		// The item's own company is used, falling back to the header company when the item has
		// none.
		BigDecimal codEmp = rsItem.getBigDecimal("CODEMP");
		if (codEmp == null)
			codEmp = cabVO.asBigDecimal("CODEMP");

		// Serial numbers are listed only for stock control type "E". Other types get 84 blanks.
		if ("E".equals(ComercialUtils.getTipoControleEstoque(codEmp, codProd))) {
			campoItem.put("vser01", StringUtils
					.padr(getSeries(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("SEQUENCIA"))), 84));
		} else {
			campoItem.put("vser01", StringUtils.padr("", 84));
		}
	}

	private void variaveisProjeto() throws Exception {

		// A zero project gives blank fields. Otherwise the code is shown through the project mask.
		env.putVariable("codprj",
				(cabVO.asInt("CODPROJ") == 0) ? VAZIO_15 : MGEUtils.applyMask(
						BuilderHierarqUtil.buildMascara(mascProjeto), cabVO.asBigDecimalOrZero("CODPROJ")));
		env.putVariable("desprj",
				(cabVO.asInt("CODPROJ") == 0) ? VAZIO_40 : StringUtils.padr(cabVO.asString("Projeto.IDENTIFICACAO"), 40));

	}

	private void variaveisRateio() throws Exception {

		FinderWrapper finder = new FinderWrapper("RateioRecDesp", "this.NUFIN = ? AND this.ORIGEM='E'",
				new Object[] { cabVO.asBigDecimalOrZero("NUNOTA"), "E" });

		Collection<?> rateios = dwfEntityFacade.findByDynamicFinder(finder);
		Collection<Map<String, Object>> camposItensRateio = new ArrayList<Map<String, Object>>();
		Iterator<?> ite = rateios.iterator();
		while (ite.hasNext()) {
			PersistentLocalEntity entityRateioVO = (PersistentLocalEntity) ite.next();
			DynamicVO rateioVO = (DynamicVO) entityRateioVO.getValueObject();

			Map<String, Object> campoItemRateio = new HashMap<String, Object>();

			campoItemRateio.put("ratcodcr", MGEUtils.applyMask(BuilderHierarqUtil.buildMascara(mascCenCus),
					rateioVO.asBigDecimalOrZero("CODCENCUS")));
			campoItemRateio.put("ratdescr", rateioVO.asString("CentroResultado.DESCRCENCUS"));
			campoItemRateio.put("ratcodnat", MGEUtils.applyMask(BuilderHierarqUtil.buildMascara(mascNatureza),
					rateioVO.asBigDecimalOrZero("CODNAT")));
			campoItemRateio.put("ratdesnat", rateioVO.asString("Natureza.DESCRNAT"));
			campoItemRateio.put("ratcodproj", MGEUtils.applyMask(BuilderHierarqUtil.buildMascara(mascProjeto),
					rateioVO.asBigDecimalOrZero("CODPROJ")));
			campoItemRateio.put("ratdesproj", rateioVO.asString("Projeto.IDENTIFICACAO"));
			campoItemRateio.put("ratperc",
					StringUtils.formatNumeric("###,##0.00", rateioVO.asBigDecimalOrZero("PERCRATEIO")));
			// Share of the note value, rounded to 2 places. For VLRNOTA 1000.00 and PERCRATEIO
			// 12.5: 1000.00 × 0.125 = 125.00.
			campoItemRateio.put("ratvlrnota",
					StringUtils.formatNumeric("###,##0.00", BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRNOTA")
							.multiply(rateioVO.asBigDecimalOrZero("PERCRATEIO").divide(BigDecimal.valueOf(100L), mathCtx)),
							2)));

			// The site is read again for each apportionment row.
			DynamicVO siteVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Site",
					new Object[] { rateioVO.asBigDecimalOrZero("CODSITE") });

			campoItemRateio.put("ratsite", StringUtils.stringZero(siteVO.asBigDecimalOrZero("CODSITE"), 6));
			campoItemRateio.put("ratsiteabrev",
					StringUtils.padr(StringUtils.getNullAsEmpty(siteVO.asString("ABREVIATURA")), 40));
			campoItemRateio.put("ratsitenome",
					StringUtils.padr(StringUtils.getNullAsEmpty(siteVO.asString("NOMESITE")), 40));

			camposItensRateio.add(campoItemRateio);
		}

		// One map per apportionment row. This is an empty list when the note has no rows.
		env.putVariable("COTACAO", camposItensRateio);
	}

	private void variaveisTipoNegociacao() throws Exception {
		// The observation is added only when the negotiation type has both an observation code and
		// text. Otherwise the "obstn" slot is cleared.
		if (cabVO.asInt("TipoNegociacao.CODOBSPADRAO") != 0
				&& cabVO.asString("TipoNegociacao.ObservacaoNotasFiscais.OBSERVACAO") != null) {
			this.addObservacao(cabVO.asString("TipoNegociacao.ObservacaoNotasFiscais.OBSERVACAO"), "obstn");
		} else {
			this.clearObservacao("obstn");
		}
		// The sale type code is left-padded to 2 positions.
		env.putVariable("codtip", StringUtils.padl(Integer.valueOf(cabVO.asInt("CODTIPVENDA")), 2));
		env.putVariable("tipven", StringUtils.padr(cabVO.asString("TipoNegociacao.DESCRTIPVENDA"), 20));
		env.putVariable("tven36", StringUtils.padr(cabVO.asString("TipoNegociacao.DESCRTIPVENDA"), 36));
	}
}
