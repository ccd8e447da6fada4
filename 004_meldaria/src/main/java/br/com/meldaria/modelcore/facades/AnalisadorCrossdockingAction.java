/*
 * Runs as a scheduled job that reserves (creates EmpenhoProduto records for) incoming purchase
 * items against pending sales orders for crossdocking, then queues an HTML e-mail summary. onTime
 * loads the ConfiguracaoJobEmpenho record whose key is the job uid and stops if it is inactive or
 * no crossdocking address exists. It then builds the purchase query, splicing in the configured
 * sales and purchase filters through adicionarFiltroPersonalizadoComprasVendas, getWhereFiltro and
 * adicionarFiltroPersonalizado. For each purchase row it runs a sales query in its own session and
 * reserves orders while quantity remains. The mensagem buffer and temEmpenho flag are shared
 * across both loops and feed enviarEmail at the end.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class AnalisadorCrossdockingAction implements ScheduledAction {

	/**
	 * Marker inside the SQL text where extra FROM tables from the sales filter are inserted;
	 * adicionarFiltroPersonalizado keeps the marker after the inserted tables, so it can still be
	 * found later.
	 */
	public static final String TABLES_ITEM_VENDA = "/* ${tabelas_ite_venda} */";

	/**
	 * Same kind of FROM-table marker as above, used when the filter being applied is the purchase
	 * filter.
	 */
	public static final String TABLES_ITEM_COMPRA = "/* ${tabelas_ite_compra} */";

	/**
	 * Marker in the SQL text that is replaced by the sales filter's WHERE clause, written as " AND
	 * (...) ".
	 */
	public static final String WHERE_ADD_QTDPEDIDO = "/*WHERE_ADD_QTDPEDIDO*/";

	/**
	 * Marker in the SQL text that is replaced by the purchase filter's WHERE clause.
	 */
	public static final String WHERE_COMPRA = "/*WHERE_COMPRA*/";

	/**
	 * Entry point called by the scheduler: validates the configuration, scans candidate purchase
	 * items, creates reservations and queues the summary e-mail. Any exception is printed and
	 * swallowed, so the scheduler always sees a normal return.
	 */
	@Override
	public void onTime(ScheduledActionContext scheduledActionContext) {
		JapeSession.SessionHandle hndCompra = null;
		JdbcWrapper jdbcCompra = null;
		EntityFacade entityFacadeCompra = null;
		EntityFacade entityFacadeVenda = null;

		NativeSql queBuscaPossiveisEmpenhoProdCompra = null;
		ResultSet rsetCompra = null;
		ResultSet rsetDoca = null;

		StringBuffer mensagem = new StringBuffer();

		try {
			// The outer session stays open for the whole run and has its timeout disabled; the
			// finally block at the end closes it on every path, including the early return for an
			// inactive configuration.
			hndCompra = JapeSession.open();
			hndCompra.setCanTimeout(false);
			entityFacadeCompra = EntityFacadeFactory.getDWFFacade();
			jdbcCompra = entityFacadeCompra.getJdbcWrapper();
			jdbcCompra.openSession();
			EntityFacade dwfEntityFacadeCompra = EntityFacadeFactory.getDWFFacade();
			jdbcCompra = dwfEntityFacadeCompra.getJdbcWrapper();

			// The job uid is the primary key of the configuration record; a non-numeric uid throws
			// NumberFormatException, which ends up in the outer catch.
			final int nuConf = Integer.valueOf(scheduledActionContext.getJobMetadata().getUid());

			DynamicVO nuConfVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKeyAsVO("ConfiguracaoJobEmpenho", Integer.valueOf(nuConf));

			final BigDecimal codEmp = nuConfVO.asBigDecimal("CODEMP");
			final String email = nuConfVO.asString("EMAIL");
			DynamicVO empresaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
					.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { codEmp });

			// Only a configuration with ATIVO = 'S' runs; any other value, including null, returns
			// at once.
			if (!"S".equals(nuConfVO.asString("ATIVO"))) {
				return;
			}

			try {
				// Erro quando nem a empresa nem alguma doca ativa tem endereço de crossdocking
				NativeSql queProcuraDocaCrossDocking = new NativeSql(jdbcCompra);
				queProcuraDocaCrossDocking.appendSql("SELECT CODDOCA ");
				queProcuraDocaCrossDocking.appendSql(" FROM TGWDCA ");
				queProcuraDocaCrossDocking.appendSql(" WHERE ATIVO = 'S' ");
				queProcuraDocaCrossDocking.appendSql(" AND CODENDCROSSDOCK IS NOT NULL ");
				rsetDoca = queProcuraDocaCrossDocking.executeQuery();

				// The check fails only when the company has no crossdocking address and no active
				// dock has one either. Because of short-circuit evaluation, the dock result set is
				// advanced only when the company value is null.
				if (empresaVO.asBigDecimal("CODENDCROSSDOCK") == null && !rsetDoca.next()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05026", new Exception(
							"Não há endereço de Crossdocking configurado na Empresa ou nas Docas. Verifique!"));
				}
			} finally {
				// The dock result set is closed whether the check passes or throws.
				JdbcUtils.closeResultSet(rsetDoca);
			}

			// recuperando possíveis empenhos nas compras
			queBuscaPossiveisEmpenhoProdCompra = new NativeSql(jdbcCompra, WmsHelper.class,
					"queBuscaAdicaoEmpenhoProduto.sql");
			// The configuration's company, operation types, carriers, regions and partners are
			// bound to the named parameters of the purchase SQL file.
			queBuscaPossiveisEmpenhoProdCompra.setNamedParameter("CODEMP", codEmp);
			queBuscaPossiveisEmpenhoProdCompra.setNamedParameter("CODTIPOPERCOMPRA", nuConfVO.asBigDecimal("TOPCOMPRA"));
			queBuscaPossiveisEmpenhoProdCompra.setNamedParameter("CODPARCTRANSPCOMPRA",
					nuConfVO.asBigDecimal("CODPARCTRANSPCOMPRA"));
			queBuscaPossiveisEmpenhoProdCompra.setNamedParameter("CODREGCOMPRA", nuConfVO.asBigDecimal("REGIAOCOMPRA"));
			queBuscaPossiveisEmpenhoProdCompra.setNamedParameter("CODPARCCOMPRA", nuConfVO.asBigDecimal("CODPARCCOMPRA"));
			queBuscaPossiveisEmpenhoProdCompra.setNamedParameter("CODTIPOPERVENDA", nuConfVO.asBigDecimal("TOPVENDA"));
			queBuscaPossiveisEmpenhoProdCompra.setNamedParameter("CODPARCTRANSPVENDA",
					nuConfVO.asBigDecimal("CODPARCTRANSPVENDA"));
			queBuscaPossiveisEmpenhoProdCompra.setNamedParameter("CODREGVENDA", nuConfVO.asBigDecimal("REGIAOVENDA"));
			queBuscaPossiveisEmpenhoProdCompra.setNamedParameter("CODPARCVENDA", nuConfVO.asBigDecimal("CODPARCVENDA"));

			// filtros personalizados de compra e venda da configuração
			adicionarFiltroPersonalizadoComprasVendas(queBuscaPossiveisEmpenhoProdCompra, BigDecimal.ZERO, nuConfVO,
					dwfEntityFacadeCompra);
			// The custom filters must already have been spliced into the SQL buffer at this point,
			// because they rewrite the query text itself.
			rsetCompra = queBuscaPossiveisEmpenhoProdCompra.executeQuery();

			// Becomes true once the first reservation is created. It decides whether the table
			// header is written, whether the table is closed and whether any e-mail is sent.
			boolean temEmpenho = false;
			while (rsetCompra.next()) {
				NativeSql queBuscaPossiveisEmpenhoProdVenda = null;
				JapeSession.SessionHandle hndVenda = null;
				JdbcWrapper jdbcVenda = null;
				ResultSet rsetVenda = null;

				// Remaining purchase quantity for this row; each reservation created below
				// subtracts from it.
				BigDecimal qtdCompra = rsetCompra.getBigDecimal("QTDCOMPRA");
				BigDecimal nuNota = rsetCompra.getBigDecimal("NUNOTA");
				BigDecimal codProd = rsetCompra.getBigDecimal("CODPROD");
				final String controle = rsetCompra.getString("CONTROLE");
				BigDecimal codProjeto = null;
				// The project column is read only when this parameter is on. Otherwise codProjeto
				// stays null and the project clause is never added to the sales query.
				if (MGECoreParameter.getParameterAsBoolean("wms.utiliza.projeto.empenho")) {
					codProjeto = rsetCompra.getBigDecimal("CODPROJ");
				}

				try {
					// Each purchase row gets its own session and sales query. Both are released in
					// the inner finally, even when creating a reservation fails.
					hndVenda = JapeSession.open();
					hndVenda.setCanTimeout(false);
					entityFacadeVenda = EntityFacadeFactory.getDWFFacade();
					jdbcVenda = entityFacadeVenda.getJdbcWrapper();
					jdbcVenda.openSession();
					EntityFacade dwfEntityFacadeVenda = EntityFacadeFactory.getDWFFacade();
					jdbcVenda = dwfEntityFacadeVenda.getJdbcWrapper();

					// recuperando possíveis empenhos nas vendas
					queBuscaPossiveisEmpenhoProdVenda = new NativeSql(jdbcVenda, WmsHelper.class,
							"queBuscaAdicaoEmpenhoProdutoVenda.sql");

					// With a control value, sales items must match it or be blank (' '). Orders
					// that already have a reservation for the same product and control (or blank)
					// are also excluded. Without a control value, both SQL comments are left
					// untouched.
					if (controle != null) {
						queBuscaPossiveisEmpenhoProdVenda.replaceSQLComment("UTILIZACONTROLE",
								" AND (ITE.CONTROLE = :CONTROLE OR ITE.CONTROLE = ' ') ");
						queBuscaPossiveisEmpenhoProdVenda.replaceSQLComment("UTILCONTROL",
								" AND NOT EXISTS ( SELECT 1 FROM TGWEMPE EMPE WHERE EMPE.NUNOTAPEDVEN = CAB.NUNOTA AND EMPE.CODPROD = :CODPROD AND (EMPE.CONTROLE = :CONTROLE OR EMPE.CONTROLE = ' ')) ");
						queBuscaPossiveisEmpenhoProdVenda.setNamedParameter("CONTROLE", controle);
					}

					// Restricts the sales orders to the purchase row's project when project use is
					// enabled.
					if (codProjeto != null) {
						queBuscaPossiveisEmpenhoProdVenda.replaceSQLComment("UTILIZACODPROJETO",
								" AND CAB.CODPROJ = :CODPROJ ");
						queBuscaPossiveisEmpenhoProdVenda.setNamedParameter("CODPROJ", codProjeto);
					}

					// Product and sales-side configuration values are bound to every sales query.
					// The purchase-side values are not used here.
					queBuscaPossiveisEmpenhoProdVenda.setNamedParameter("CODPROD", codProd);
					queBuscaPossiveisEmpenhoProdVenda.setNamedParameter("CODTIPOPERVENDA", nuConfVO.asBigDecimal("TOPVENDA"));
					queBuscaPossiveisEmpenhoProdVenda.setNamedParameter("CODPARCTRANSPVENDA",
							nuConfVO.asBigDecimal("CODPARCTRANSPVENDA"));
					queBuscaPossiveisEmpenhoProdVenda.setNamedParameter("CODREGVENDA", nuConfVO.asBigDecimal("REGIAOVENDA"));
					queBuscaPossiveisEmpenhoProdVenda.setNamedParameter("CODPARCVENDA", nuConfVO.asBigDecimal("CODPARCVENDA"));

					rsetVenda = queBuscaPossiveisEmpenhoProdVenda.executeQuery();

					while (rsetVenda.next()) {
						BigDecimal sugestEmpVenda = rsetVenda.getBigDecimal("SUGESTEMPEVENDA");

						// Greedy allocation in the order the sales query returns rows: a
						// suggestion is reserved whole only if the remaining quantity covers it,
						// compared by intValue. Example: qtdCompra 10 with suggestions 4, 7, 3
						// reserves 4 (leaving 6), skips 7, then reserves 3 (leaving 3).
						if (qtdCompra.intValue() >= sugestEmpVenda.intValue()) {
							DynamicVO itemEmpenhoVO = (DynamicVO) dwfEntityFacadeVenda
									.getDefaultValueObjectInstance("EmpenhoProduto");
							itemEmpenhoVO.setProperty("NUNOTA", nuNota);
							itemEmpenhoVO.setProperty("CODPROD", codProd);
							// A null control is stored as a single space, the same blank
							// convention the sales query matches with ITE.CONTROLE = ' '.
							itemEmpenhoVO.setProperty("CONTROLE", controle != null ? controle : " ");
							itemEmpenhoVO.setProperty("NURECEBIMENTO", rsetCompra.getBigDecimal("NURECEBIMENTO"));
							itemEmpenhoVO.setProperty("CHAVENFE", rsetCompra.getString("CHAVENFE"));
							itemEmpenhoVO.setProperty("QTDEMPENHO", sugestEmpVenda);
							itemEmpenhoVO.setProperty("CODVOL", rsetCompra.getString("CODVOL"));
							itemEmpenhoVO.setProperty("NUNOTAPEDVEN", rsetVenda.getBigDecimal("NUNOTA"));
							itemEmpenhoVO.setProperty("PENDENTE", "N");
							itemEmpenhoVO.setProperty("TIPO", "A");

							// These values are read back only for the e-mail row; a null receipt
							// number or NF-e key is shown as a single space.
							BigDecimal nuRecebimento = (BigDecimal) itemEmpenhoVO.getProperty("NURECEBIMENTO");
							String chaveNfe = (String) (itemEmpenhoVO.getProperty("CHAVENFE") == null ? " "
									: itemEmpenhoVO.getProperty("CHAVENFE"));
							String decrProd = rsetCompra.getString("DESCRPROD");
							String nuRec;

							if (nuRecebimento == null) {
								nuRec = " ";
							} else {
								nuRec = nuRecebimento.toString();
							}

							// The first reservation of the run opens the heading, the table and
							// the column header row before its data row. Later reservations append
							// only a data row, and the table is closed after the loop.
							if (!temEmpenho) {
								mensagem
									.append("<h4 style=\"font-family: Arial\">"
											+ I18nServerSideBundle.getString("lblJobEmpenho",
													AnalisadorCrossdockingAction.class)
											+ "</h4>")
									.append("<table style=\"width:100%;border:1px solid #BDC3C7;border-collapse:collapse\">")
									.append("<tr style=\"border:1px solid #BDC3C7;border-collapse:collapse\">")
									.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
											+ I18nServerSideBundle.getString("lblNuNota", AnalisadorCrossdockingAction.class)
											+ "</th>")
									.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
											+ I18nServerSideBundle.getString("lblCodProd", AnalisadorCrossdockingAction.class)
											+ "</th>")
									.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
											+ I18nServerSideBundle.getString("lblDescrProd", AnalisadorCrossdockingAction.class)
											+ "</th>")
									.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
											+ I18nServerSideBundle.getString("lblControle", AnalisadorCrossdockingAction.class)
											+ "</th>")
									.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
											+ I18nServerSideBundle.getString("lblNuRecebimento",
													AnalisadorCrossdockingAction.class)
											+ "</th>")
									.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
											+ I18nServerSideBundle.getString("lblChaveNfe", AnalisadorCrossdockingAction.class)
											+ "</th>")
									.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
											+ I18nServerSideBundle.getString("lblQtdEmpenho",
													AnalisadorCrossdockingAction.class)
											+ "</th>")
									.append("<th align=\"left\" style=\"font-family:Arial;font-size:12px;line-height:32px;padding-left:12px;padding-right:12px;border:1px solid #BDC3C7;border-collapse:collapse\">"
											+ I18nServerSideBundle.getString("lblCodVol", AnalisadorCrossdockingAction.class)
											+ "</th>")
									.append("</tr>")
									.append("<tr style=\"border:1px solid #BDC3C7;border-collapse:collapse\">")
									.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
											+ rsetCompra.getBigDecimal("NUNOTA") + "</td>")
									.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
											+ rsetCompra.getBigDecimal("CODPROD") + "</td>")
									.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
											+ decrProd + "</td>")
									.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
											+ rsetCompra.getString("CONTROLE") + "</td>")
									.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
											+ nuRec + "</td>")
									.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
											+ chaveNfe + "</td>")
									.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
											+ rsetCompra.getBigDecimal("QTDCOMPRA") + "</td>")
									.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
											+ rsetCompra.getString("CODVOL") + "</td>")
									.append("</tr>");
							} else {
								// Every later reservation adds one data row with the same columns
								// as the header written by the first one.
								mensagem
									.append("<tr style=\"border:1px solid #BDC3C7;border-collapse:collapse\">")
									.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
											+ rsetCompra.getBigDecimal("NUNOTA") + "</td>")
									.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
											+ rsetCompra.getBigDecimal("CODPROD") + "</td>")
									.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
											+ decrProd + "</td>")
									.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
											+ rsetCompra.getString("CONTROLE") + "</td>")
									.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
											+ nuRec + "</td>")
									.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
											+ chaveNfe + "</td>")
									.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
											+ rsetCompra.getBigDecimal("QTDCOMPRA") + "</td>")
									.append("<td align=\"right\" style=\"font-family:Arial;font-size:13px;line-height:26px;padding-left:11px;padding-right:11px;border:1px solid #BDC3C7;border-collapse:collapse\">"
											+ rsetCompra.getString("CODVOL") + "</td>")
									.append("</tr>");
							}

							// The entity is created after its e-mail row has been appended. A
							// failure here goes to the catch below, which rethrows, and the outer
							// catch then prints it.
							dwfEntityFacadeVenda.createEntity("EmpenhoProduto", (EntityVO) itemEmpenhoVO);
							temEmpenho = true;
							// Lowering the remaining quantity is what stops later, larger
							// suggestions from being reserved against the same purchase row.
							qtdCompra = qtdCompra.subtract(sugestEmpVenda);
						}
					}
				} catch (Exception e) {
					// Rethrows as a model exception, so the error leaves the purchase loop and
					// reaches the outer catch; the inner finally still releases the sales session.
					MGEModelException.throwMe(e);
				} finally {
					NativeSql.releaseResources(queBuscaPossiveisEmpenhoProdVenda);
					JapeSession.close(hndVenda);
				}
			}

			// The table is closed only if it was opened, which happens with the first reservation.
			if (temEmpenho)
				mensagem.append("</table><br/>");

			// E-mail goes out only when the configuration has a non-empty EMAIL and something was
			// reserved; several addresses are separated by ';'.
			if (StringUtils.getEmptyAsNull(email) != null && temEmpenho) {
				String[] emails = email.split(";");
				String assunto = "Novo empenho de Produto para Crossdocking";

				enviarEmail(mensagem, emails, assunto);
			}

		} catch (Exception e) {
			// Failures are only printed, so a run that throws partway through ends silently after
			// the finally below.
			e.printStackTrace();
		} finally {
			// Releases the purchase query and closes the outer session on success, on the early
			// return and on failure.
			NativeSql.releaseResources(queBuscaPossiveisEmpenhoProdCompra);
			JapeSession.close(hndCompra);
		}
	}

	/**
	 * Queues the HTML body once per address as an MSDFilaMensagem row with status Pendente, e-mail
	 * send type and a maximum of 3 send attempts. The body is stored as a char array. Nothing is
	 * queued when the buffer is empty.
	 */
	private void enviarEmail(StringBuffer mensagem, String[] emails, String assunto) throws Exception {
		if (mensagem.length() > 0) {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			for (String mailDest : emails) {
				DynamicVO filaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
				filaVO.setProperty("EMAIL", mailDest);
				filaVO.setProperty("CODCON", BigDecimal.ZERO);
				filaVO.setProperty("CODMSG", null);
				filaVO.setProperty("STATUS", "Pendente");
				filaVO.setProperty("TIPOENVIO", "E");
				filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
				filaVO.setProperty("ASSUNTO", assunto);
				filaVO.setProperty("MIMETYPE", "text/html");
				filaVO.setProperty("MENSAGEM", mensagem.toString().toCharArray());
				dwfFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
			}
		}
	}

	/**
	 * Turns a configuration filter stored as JSON into a compiled criteria for the ItemNota
	 * entity. It reads the "filter" array and joins the "$" expression text of each active entry
	 * with AND, so active expressions A and B become "A AND B". It returns null when the JSON
	 * converts to null or no entry is active, which makes adicionarFiltroPersonalizado do nothing.
	 */
	private EntityDAO.CompiledCriteria getWhereFiltro(String filtroFatAutoStr, EntityFacade dwfFacade) throws Exception {
		StringBuffer filtroBuff = new StringBuffer();

		JsonObject filtroFatAuto = JsonUtils.convertStringToJsonObject(filtroFatAutoStr);
		EntityDAO.CompiledCriteria compiledCriteria = null;

		if (null != filtroFatAuto) {
			for (JsonElement jsElement : filtroFatAuto.getAsJsonArray("filter")) {
				JsonObject jsObjFilter = jsElement.getAsJsonObject();

				// Each entry is expected to carry "active" and, when active, an "expression"
				// object; inactive entries are skipped entirely.
				if (jsObjFilter.get("active").getAsBoolean()) {
					JsonObject jsObjExpression = jsObjFilter.get("expression").getAsJsonObject();
					// AND is added only between expressions, never before the first one.
					filtroBuff.append(filtroBuff.length() > 0 ? " AND " : "");
					filtroBuff.append(jsObjExpression.get("$").getAsString());
				}
			}
		}

		// Compilation is skipped for an empty condition, so the caller receives null rather than
		// an empty criteria.
		if (filtroBuff.length() > 0)
			compiledCriteria = dwfFacade.getDAOInstance("ItemNota")
					.buildCompiledCriteria(filtroBuff.toString(), null, null, true);

		return compiledCriteria;
	}

	/**
	 * Compiles the FILTROVENDA and FILTROCOMPRA filters of the configuration and splices both into
	 * the buffer of the given query. It must run before that query executes. The sales filter
	 * targets the WHERE_ADD_QTDPEDIDO marker and the purchase filter targets WHERE_COMPRA.
	 */
	private void adicionarFiltroPersonalizadoComprasVendas(NativeSql sql, BigDecimal codUsuLogado, DynamicVO nuConfVO,
			EntityFacade dwfEntityFacade) throws Exception {
		EntityDAO.CompiledCriteria filtroVenda = getWhereFiltro(nuConfVO.asString("FILTROVENDA"), dwfEntityFacade);
		EntityDAO.CompiledCriteria filtroCompra = getWhereFiltro(nuConfVO.asString("FILTROCOMPRA"), dwfEntityFacade);

		// Adiciona Filtro Venda
		adicionarFiltroPersonalizado(sql.getSqlBuf(), WHERE_ADD_QTDPEDIDO, filtroVenda, Boolean.TRUE, Boolean.FALSE);

		// Adiciona Filtro Compra
		adicionarFiltroPersonalizado(sql.getSqlBuf(), WHERE_COMPRA, filtroCompra, Boolean.FALSE, Boolean.TRUE);
	}

	/**
	 * Splices one compiled filter into raw SQL text; a null filter leaves the text unchanged.
	 * Extra FROM tables are inserted ahead of the sales or purchase table marker. The WHERE part
	 * replaces comentWhere, and entity-name references in the buffer are then rewritten to the
	 * query's own aliases.
	 */
	public static void adicionarFiltroPersonalizado(StringBuffer sql, String comentWhere,
			EntityDAO.CompiledCriteria filtro, Boolean ehVenda, Boolean ehCompra) throws Exception {
		if (null != filtro) {
			String tablesPlaceHolder = "";

			if (ehVenda) {
				tablesPlaceHolder = TABLES_ITEM_VENDA;
			} else if (ehCompra) {
				tablesPlaceHolder = TABLES_ITEM_COMPRA;
			}

			if (StringUtils.getEmptyAsNull(filtro.getFrom()) != null) {
				// Example: a FROM of "TGFPAR PAR" turns the marker into "TGFPAR PAR", a newline,
				// then the marker again. Without the marker the filter cannot be placed, so an
				// error is registered and thrown.
				if (sql.indexOf(tablesPlaceHolder) > -1) {
					StringBuffer fromBuff = new StringBuffer();
					fromBuff.append(filtro.getFrom()).append("\n").append(tablesPlaceHolder);
					StringUtils.replaceString(tablesPlaceHolder, fromBuff.toString(), sql, false);
				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03292",
							new Exception("Paceholder de tabelas não foi encontrado na query"));
				}
			}

			if (StringUtils.getEmptyAsNull(filtro.getWhere()) != null) {
				// Example: a WHERE of "X = 1" replaces the marker with " AND (X = 1 ) ".
				StringUtils.replaceString(comentWhere, " AND (" + filtro.getWhere() + " ) ", sql);
				if (ehVenda) {
					// For sales, CabecalhoNota references become CAB2; for purchases they become
					// CAB1, and TGFITE. prefixes become ITE., so the filter text matches the
					// aliases of the target query.
					StringUtils.replaceString("CabecalhoNota", "CAB2", sql);
				} else if (ehCompra) {
					StringUtils.replaceString("CabecalhoNota", "CAB1", sql);
					StringUtils.replaceString("TGFITE.", "ITE.", sql);
				}
			}
		}
	}
}
