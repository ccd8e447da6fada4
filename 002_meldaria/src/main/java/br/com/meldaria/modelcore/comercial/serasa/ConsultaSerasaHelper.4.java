package br.com.meldaria.modelcore.comercial.serasa;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.serasa.dto.Custom;
import br.com.meldaria.modelcore.comercial.serasa.dto.DataResult;
import br.com.meldaria.modelcore.comercial.serasa.dto.FieldCustom;
import br.com.meldaria.modelcore.comercial.serasa.dto.Grid;
import br.com.meldaria.modelcore.comercial.serasa.dto.GridFooter;
import br.com.meldaria.modelcore.comercial.serasa.dto.GridFooterField;
import br.com.meldaria.modelcore.comercial.serasa.dto.LineGroupBuilder;
import br.com.meldaria.modelcore.comercial.serasa.dto.MultiLayout;
import br.com.meldaria.modelcore.comercial.serasa.dto.ValueFooterReducer;
import br.com.meldaria.modelcore.comercial.serasa.dto.ValueGetter;
import br.com.meldaria.modelcore.comercial.serasa.resources.LoadSql;
import br.com.meldaria.modelcore.comercial.serasa.util.SerasaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Builds the report blocks for one bureau consultation, each appended to the DataResult in call
 * order, so that order is the order the blocks are listed.
 */
public class ConsultaSerasaHelper {

	/**
	 * Every query is bound only by NUCONSULTA, and a query with no rows adds no block. The first
	 * exception stops the method, and blocks already added stay in dataResult.
	 */
	public void montaRetornoBureau(BigDecimal nuConsulta, EntityFacade dwfEntityFacade, JdbcWrapper jdbc,
			DataResult dataResult) throws Exception, SQLException {
		// Each monta* step returns the DataResult to keep using, so the reassignments must stay
		// chained in this order.
		dataResult = montaRendaEstimada(nuConsulta, dataResult, jdbc);
		dataResult = montaRecomendaCredito(nuConsulta, dataResult, jdbc);
		dataResult = montaSerasaScore(nuConsulta, dataResult, jdbc);
		dataResult = montaAnotacoesConsultaSPC(nuConsulta, dataResult, jdbc);
		dataResult = montaCapacidadePagamento(nuConsulta, dataResult, jdbc);
		dataResult = montaRiscoCreditoPerfil(nuConsulta, dataResult, jdbc);

		NativeSql queTSERCCC = new NativeSql(jdbc);
		queTSERCCC.loadSql(LoadSql.class, "queTSERCCC.sql");
		queTSERCCC.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERCCC.setReuseStatements(true);

		ResultSet rsTSERCCC = queTSERCCC.executeQuery();
		// The cursor is already on the first row when the result set reaches buildGrid, so the
		// grid starts from this row rather than calling next() itself first.
		if (rsTSERCCC.next()) {
			Grid grid = buildGrid(rsTSERCCC, "ConsultaCreditoCheque", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup());
			grid.title = "Registro de Consultas Realizadas para o CPF na Serasa Experian";
			dataResult.data.add(grid);
		}
		// Statement resources are released before the result set is closed, the same order used
		// for every block below.
		NativeSql.releaseResources(queTSERCCC);
		JdbcUtils.closeResultSet(rsTSERCCC);

		NativeSql queTSERDRE = new NativeSql(jdbc);
		queTSERDRE.loadSql(LoadSql.class, "queTSERDRE.sql");
		queTSERDRE.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERDRE.setReuseStatements(true);

		ResultSet rsTSERDRE = queTSERDRE.executeQuery();
		if (rsTSERDRE.next()) {
			Grid grid = buildGrid(rsTSERDRE, "DocRoubadosFurtadosExtraviados",
					SerasaUtils.getColumnsColspan(), SerasaUtils.getListColumnGroup());
			grid.title = "Documentos Roubados/Furtados/Extraviados";
			dataResult.data.add(grid);
		}
		NativeSql.releaseResources(queTSERDRE);
		JdbcUtils.closeResultSet(rsTSERDRE);

		NativeSql.releaseResources(queTSERCCC);
		JdbcUtils.closeResultSet(rsTSERCCC);

		NativeSql queTSERPSC = new NativeSql(jdbc);
		queTSERPSC.loadSql(LoadSql.class, "queTSERPSC.sql");
		queTSERPSC.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERPSC.setReuseStatements(true);

		ResultSet rsTSERPSC = queTSERPSC.executeQuery();
		if (rsTSERPSC.next()) {
			// Here no prebuilt grid is passed, and rows are grouped under a heading made from the
			// same three columns given as the last argument.
			Grid grid = buildGrid(null, rsTSERPSC, "ParticipacaoSocietaria", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup(), new LineGroupBuilder() {

						@Override
						public String getLineGroup(ValueGetter getter) {
							// Each non-empty part is appended in a fixed order. For example,
							// SITUACAO "ATIVA" with only DTINIPARTIC "X" gives "ATIVA    -
							// Desde: X". Without SITUACAO the heading starts with the separator,
							// and with all three empty it is null.
							String strGroup = null;

							if (StringUtils.getEmptyAsNull(getter.getValue("SITUACAO")) != null) {
								strGroup = getter.getValue("SITUACAO");
							}

							if (StringUtils.getEmptyAsNull(getter.getValue("DTINIPARTIC")) != null) {
								if (strGroup == null) {
									strGroup = "    -    Desde: " + getter.getValue("DTINIPARTIC");
								} else {
									strGroup = strGroup + "    -    Desde: " + getter.getValue("DTINIPARTIC");
								}
							}

							if (StringUtils.getEmptyAsNull(getter.getValue("DTULTATU")) != null) {
								if (strGroup == null) {
									strGroup = "    -     Última atualização: " + getter.getValue("DTULTATU");
								} else {
									strGroup = strGroup + "    -     Última atualização: "
											+ getter.getValue("DTULTATU");
								}
							}

							return strGroup;
						}
					}, Arrays.asList("SITUACAO", "DTINIPARTIC", "DTULTATU"));
			grid.title = "Participação societária";
			dataResult.data.add(grid);
		}
		NativeSql.releaseResources(queTSERPSC);
		JdbcUtils.closeResultSet(rsTSERPSC);

		NativeSql queTSERRCH = new NativeSql(jdbc);
		queTSERRCH.loadSql(LoadSql.class, "queTSERRCH.sql");
		queTSERRCH.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERRCH.setReuseStatements(true);

		ResultSet rsTSERRCH = queTSERRCH.executeQuery();
		if (rsTSERRCH.next()) {
			Grid grid = buildGrid(rsTSERRCH, "ChequeRecheque", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup());
			grid.title = "Cheque/Recheque";
			dataResult.data.add(grid);
		}
		NativeSql.releaseResources(queTSERRCH);
		JdbcUtils.closeResultSet(rsTSERRCH);

		NativeSql queTSERSUS = new NativeSql(jdbc);
		queTSERSUS.loadSql(LoadSql.class, "queTSERSUS.sql");
		queTSERSUS.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERSUS.setReuseStatements(true);

		ResultSet rsTSERSUS = queTSERSUS.executeQuery();
		if (rsTSERSUS.next()) {
			Grid grid = buildGrid(rsTSERSUS, "ContumanciaSustacao", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup());
			grid.title = "Contumácia sustação";
			dataResult.data.add(grid);
		}
		NativeSql.releaseResources(queTSERSUS);
		JdbcUtils.closeResultSet(rsTSERSUS);

		NativeSql queTSERRCNC = new NativeSql(jdbc);
		queTSERRCNC.loadSql(LoadSql.class, "queTSERRCNC.sql");
		queTSERRCNC.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERRCNC.setReuseStatements(true);

		ResultSet rsTSERRCNC = queTSERRCNC.executeQuery();
		if (rsTSERRCNC.next()) {
			Grid grid = buildGrid(rsTSERRCNC, "ResumoConcentre", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup());
			grid.title = "Resumo concentre";
			dataResult.data.add(grid);
		}
		NativeSql.releaseResources(queTSERRCNC);
		JdbcUtils.closeResultSet(rsTSERRCNC);

		NativeSql queTSERPPAG = new NativeSql(jdbc);
		queTSERPPAG.loadSql(LoadSql.class, "queTSERPPAG.sql");
		queTSERPPAG.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERPPAG.setReuseStatements(true);

		ResultSet rsTSERPPAG = queTSERPPAG.executeQuery();
		if (rsTSERPPAG.next()) {
			// This block prebuilds the grid so it can carry a footer that reduces QTDEOCORR under
			// "Total de ocorrências". The title is set before buildGrid fills it, and no line
			// grouping is used.
			Grid grid = new Grid();
			grid.footer = new GridFooter();
			grid.footer.getFields().put("QTDEOCORR",
					new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));
			grid.title = "Detalhes pendências de pagamento";
			dataResult.data
					.add(buildGrid(grid, rsTSERPPAG, "DetalhePendenciaPagamento", SerasaUtils.getColumnsColspan(),
							SerasaUtils.getListColumnGroup(), null, null));
		}
		NativeSql.releaseResources(queTSERPPAG);
		JdbcUtils.closeResultSet(rsTSERPPAG);

		NativeSql queTSERDCHQ = new NativeSql(jdbc);
		queTSERDCHQ.loadSql(LoadSql.class, "queTSERDCHQ.sql");
		queTSERDCHQ.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERDCHQ.setReuseStatements(true);

		ResultSet rsTSERDCHQ = queTSERDCHQ.executeQuery();
		if (rsTSERDCHQ.next()) {
			Grid grid = buildGrid(rsTSERDCHQ, "ChequeSemFundo", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup());
			grid.title = "Cheque sem fundo";
			dataResult.data.add(grid);
		}
		NativeSql.releaseResources(queTSERDCHQ);
		JdbcUtils.closeResultSet(rsTSERDCHQ);

		NativeSql queTSERDPROT = new NativeSql(jdbc);
		queTSERDPROT.loadSql(LoadSql.class, "queTSERDPROT.sql");
		queTSERDPROT.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERDPROT.setReuseStatements(true);

		ResultSet rsTSERDPROT = queTSERDPROT.executeQuery();
		if (rsTSERDPROT.next()) {
			Grid grid = buildGrid(rsTSERDPROT, "DetalheProtestoBureau", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup());
			grid.title = "Protesto";
			dataResult.data.add(grid);
		}
		NativeSql.releaseResources(queTSERDPROT);
		JdbcUtils.closeResultSet(rsTSERDPROT);

		NativeSql queTSERDAJ = new NativeSql(jdbc);
		queTSERDAJ.loadSql(LoadSql.class, "queTSERDAJ.sql");
		queTSERDAJ.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERDAJ.setReuseStatements(true);

		ResultSet rsTSERDAJ = queTSERDAJ.executeQuery();
		if (rsTSERDAJ.next()) {
			Grid grid = buildGrid(rsTSERDAJ, "DetalheAcoesJudiciaisBureau", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup());
			grid.title = "Ação Judicial";
			dataResult.data.add(grid);
		}
		NativeSql.releaseResources(queTSERDAJ);
		JdbcUtils.closeResultSet(rsTSERDAJ);

		NativeSql queTSERFLC = new NativeSql(jdbc);
		queTSERFLC.loadSql(LoadSql.class, "queTSERFLC.sql");
		queTSERFLC.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERFLC.setReuseStatements(true);

		ResultSet rsTSERFLC = queTSERFLC.executeQuery();
		if (rsTSERFLC.next()) {
			Grid grid = buildGrid(rsTSERFLC, "Falência", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup());
			grid.title = "Falencia";
			dataResult.data.add(grid);
		}
		NativeSql.releaseResources(queTSERFLC);
		JdbcUtils.closeResultSet(rsTSERFLC);

		NativeSql queTSERDVENC = new NativeSql(jdbc);
		queTSERDVENC.loadSql(LoadSql.class, "queTSERDVENC_Bureau.sql");
		queTSERDVENC.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERDVENC.setReuseStatements(true);

		ResultSet rsTSERDVENC = queTSERDVENC.executeQuery();
		if (rsTSERDVENC.next()) {
			Grid grid = buildGrid(rsTSERDVENC, "DividaVencida", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup());
			grid.title = "Dívida vencida";
			dataResult.data.add(grid);
		}
		NativeSql.releaseResources(queTSERDVENC);
		JdbcUtils.closeResultSet(rsTSERDVENC);

		NativeSql queTSERALT = new NativeSql(jdbc);
		queTSERALT.loadSql(LoadSql.class, "queTSERALT.sql");
		queTSERALT.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERALT.setReuseStatements(true);

		ResultSet rsTSERALT = queTSERALT.executeQuery();
		if (rsTSERALT.next()) {
			Grid grid = buildGrid(rsTSERALT, "EndTelAlternativo", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup());
			grid.title = "Telefone alternativo";
			dataResult.data.add(grid);
		}
		NativeSql.releaseResources(queTSERALT);
		JdbcUtils.closeResultSet(rsTSERALT);
	}

	/**
	 * Reads only the first row of the profile credit risk feature. SUBTIPO "000" carries a
	 * message, "001" carries the PRINAD value, and any other subtype adds nothing.
	 */
	private DataResult montaRiscoCreditoPerfil(BigDecimal nuConsulta, DataResult dataResult, JdbcWrapper jdbc)
			throws Exception {
		NativeSql queTSERBSS = null;
		ResultSet rsTserF900 = null;

		final String title = "Risco de Crédito do Perfil";
		try {
			queTSERBSS = new NativeSql(jdbc);

			queTSERBSS.loadSql(LoadSql.class, "queTSERF900.sql");
			queTSERBSS.setNamedParameter("NUCONSULTA", nuConsulta);
			// CODFEAT selects which feature's rows queTSERF900.sql returns for this consultation.
			queTSERBSS.setNamedParameter("CODFEAT", "RKP9");
			queTSERBSS.setReuseStatements(true);

			rsTserF900 = queTSERBSS.executeQuery();
			MultiLayout quadro = new MultiLayout();
			quadro.title = "Risco de Crédito do Perfil";

			if (rsTserF900.next()) {
				if ("000".equals(rsTserF900.getString("SUBTIPO"))) {
					String texto = rsTserF900.getString("MENSAGEM");
					// The header is written into quadro, a local MultiLayout that this method
					// never adds to dataResult.
					createGridHeader(quadro, texto);
				} else if ("001".equals(rsTserF900.getString("SUBTIPO"))) {
					String[] campos = { "PRINAD", "MEDIA" };
					// A null PRINAD makes compareTo throw, and that exception is rewrapped by the
					// catch below. A negative PRINAD skips the block without adding anything.
					BigDecimal valor = rsTserF900.getBigDecimal(campos[0]);

					if (valor.compareTo(BigDecimal.ZERO) >= 0) {
						// PRINAD is scaled down by 100 before display. For example, 4250 becomes
						// 42.50, which is formatted with two decimals and then gets "%".
						valor = valor.divide(BigDecimal.valueOf(100), BigDecimalUtil.MATH_CTX);
						String vlrFormatado = SerasaUtils.formatField(valor, 2, "", 2, true) + "%";

						if (valor.compareTo(BigDecimal.ZERO) >= 0) {
							String texto = "Interpretação: Em média, consumidores com a mesma faixa etária e "
									+ "região, consultados por empresas semelhantes a sua, possuem " + vlrFormatado
									+ " de probabilidade de " + "pagamento em um horizonte de 12 meses.";

							Custom rcs = new Custom("Risco de Crédito do Perfil", "riskcredperfil", campos,
									"DetalhesF900", rsTserF900);

							// The Custom block exposes the interpretation text, the scaled value
							// as plain text and the formatted percentage as separate fields.
							rcs.addCustomField("TEXTO", new FieldCustom(""), texto);

							rcs.addCustomField("PRINADFORMATADO", new FieldCustom(""), valor.toString());
							rcs.addCustomField("PRINADFORMATPORC", new FieldCustom(""), vlrFormatado);
							dataResult.data.add(rcs);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure in this block is registered under CORE_E07394 with the block title,
			// keeping the original exception as the cause.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07394",
					new Exception("Erro ao montar bloco de \"" + title + "\"!", e));
		} finally {
			// Runs on success and on failure, so the statement and result set are released even
			// when the block throws.
			NativeSql.releaseResources(queTSERBSS);
			JdbcUtils.closeResultSet(rsTserF900);
		}
		return dataResult;
	}


}
