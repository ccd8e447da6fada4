package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Map;

import javax.ejb.FinderException;

public class Metas {

	public static class CampoSubstituto {
		private String nome;
		private int grau;

		private CampoSubstituto(String nome, int grau) {
			this.nome = nome;
			this.grau = grau;
		}
	}

	/**
	 * Starts at zero so the release always receives a cost center.
	 */
	private BigDecimal codCenCus = BigDecimal.ZERO;
	private BigDecimal codEmp;
	private BigDecimal codTipOper;
	private BigDecimal nuFin;
	private BigDecimal nuNota;
	/**
	 * Lista de liberações solicitadas
	 */
	private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
	/**
	 * Lista de mensagens de tipo "String"
	 */
	private Collection<String> mensagens;

	private EntityFacade dwfEntityFacade;

	private double valor;

	private NativeSql sqlTGMCFG;
	private NativeSql sqlTGFMET;

	private int sequenciaRateio;

	private BigDecimal valorDesdob;

	private boolean temCeu;

	private NativeSql sqlUsuResp;

	private BigDecimal vlrRealizado = BigDecimal.ZERO;

	public boolean validaMetas() throws Exception {
		boolean resultado = true;
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			inicializaQueries(jdbcWrapper);

			sqlTGMCFG.cleanParameters();
			sqlTGMCFG.setNamedParameter("CODTIPOPER", codTipOper);
			sqlTGMCFG.setNamedParameter("CODMETA", BigDecimal.ZERO);
			ResultSet rsetTGMCFG = sqlTGMCFG.executeQuery();
			while (rsetTGMCFG.next()) {
				// Budgets measured by settlement date are rejected outright.
				if ("B".equals(rsetTGMCFG.getString("TIPODATA"))) {
					throw new IllegalStateException("Não preparado para Meta/Orçamento por data da Baixa.");
				}

				Map<String, CampoSubstituto> campoSubstitutoPorCampo = carregaCamposSubstitutos(
						rsetTGMCFG.getBigDecimal("CODMETA"));

				ParametrosTGFMET parTGFMET = buildParametrosMeta(rsetTGMCFG, campoSubstitutoPorCampo);

				sqlTGFMET.cleanParameters();
				parTGFMET.setParametersByName(sqlTGFMET);
				ResultSet rsetTGFMET = sqlTGFMET.executeQuery();

				double max = 0;
				// Total starts with this document's value; the amount already realized is added
				// below.
				double total = valor;

				String msg = null;
				String tipoMsg = rsetTGMCFG.getString("TIPOMSG");
				// With no budget row the message is set, so the release block below still runs for
				// this configuration.
				if (!rsetTGFMET.next()) {
					msg = new StringBuilder("Não há previsão orçamentária para:").append(montaMensagem(parTGFMET))
							.toString();
					mensagens.add(msg);

				} else {
					double percAviso = 0.0;
					// A TIPOMSG on the budget row overrides the configuration unless it is empty
					// or "Z". The percentage always comes from the same source as the message
					// type.
					if ((StringUtils.getEmptyAsNull(rsetTGFMET.getString("TIPOMSG")) != null)
							&& (!"Z".equals(StringUtils.trim(rsetTGFMET.getString("TIPOMSG"))))) {
						tipoMsg = StringUtils.trim(rsetTGFMET.getString("TIPOMSG"));
						percAviso = rsetTGFMET.getDouble("PERCAVISO");
					} else {
						tipoMsg = StringUtils.trim(rsetTGMCFG.getString("TIPOMSG"));
						percAviso = rsetTGMCFG.getDouble("PERCAVISO");

					}

					// Adjusted forecast is PREVDESP + SUPLEMENTODESP + ANTECIPDESP + TRANSFDESP +
					// TRANSFSALDODESP - REDUCAODESP, rounded to 2 places. For example, 1000 + 200
					// + 0 + 50 + 0 - 100 gives 1150.00.
					max = BigDecimalUtil.getRoundedDouble(
							rsetTGFMET.getDouble("PREVDESP") + rsetTGFMET.getDouble("SUPLEMENTODESP")
									+ rsetTGFMET.getDouble("ANTECIPDESP") + rsetTGFMET.getDouble("TRANSFDESP")
									+ rsetTGFMET.getDouble("TRANSFSALDODESP") - rsetTGFMET.getDouble("REDUCAODESP"),
							2);

					double extras = (temNivAprov()) ? vlrExtras(parTGFMET) : 0;
					max = BigDecimalUtil.getRoundedDouble(max + extras, 2);

					total = BigDecimalUtil.getRoundedDouble(
							vlrRealizado(parTGFMET, rsetTGMCFG, nuNota, nuFin, campoSubstitutoPorCampo) + total, 2);

					String msgTotalPrevTotalRealiz = String.format("Previsão ajustada: %,.2f\n\tTotal Realizado: %,.2f",
							max, total);
					if (max < total) {
						msg = new StringBuilder("Orçamento de Despesas excedido !\n")
								.append(msgTotalPrevTotalRealiz).toString();
					} else if (percAviso != 0) {
						// Warning threshold is a percentage of the adjusted forecast. With max
						// 1150.00 and percAviso 80, baseAviso is 920.00, so a total of 950.00
						// warns without exceeding.
						double baseAviso = BigDecimalUtil.getRoundedDouble(max * percAviso / 100, 2);
						if (baseAviso < total) {
							msg = new StringBuilder("Orçamento de Despesas próximo do limite !\n")
									.append(msgTotalPrevTotalRealiz).append(montaMensagem(parTGFMET)).toString();
						}
					}

					if (StringUtils.getEmptyAsNull(msg) != null) {
						mensagens.add(msg);
					}

				}

				// From here msg is replaced by the budget header line. The detailed text was
				// already added to mensagens above.
				if (msg != null || "S".equals(tipoMsg)) {
					msg = String.format("\n Meta/Orçamento: %s %s",
							new Object[] { rsetTGMCFG.getBigDecimal("CODMETA"),
									TimeUtils.formataDDMMYYYY(parTGFMET.parDtRef) });

					//Valor a ser liberado
					double solicitado;
					if (("S".equals(tipoMsg))) {
						solicitado = valor;
					} else { // excedente, limitado ao valor
						// Release amount is the overrun capped at this document's value. With max
						// 1000, total 1300 and valor 200, the overrun of 300 is capped to 200.
						solicitado = total - max;
						if (solicitado > valor) {
							solicitado = valor;
						}
					}
					// A release is requested only for "S", or for "L" with an actual overrun.
					// Other types except "I" just report the header.
					if (("S".equals(tipoMsg) || (("L".equals(tipoMsg)) && (max < total)))) {
						LiberacaoSolicitada liberacao = null;
						// Requester defaults to the logged user. The note's AD_REQUISIT replaces
						// it only if that column exists in TGFCAB and is filled.
						BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();
						if ((nuNota != null) && (nuNota.intValue() != 0)) {
							DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
									.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
							if ((DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB"))
									&& (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))) {
								codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
							}
						}
						if (temNivAprov()) {
							resultado = !incluirTGMTRA(rsetTGMCFG, parTGFMET, solicitado);
							max = total;
						} else {
							// A nonzero NUFIN ties the release to the financial record. The
							// observation then lists only the budget dimensions that are nonzero.
							// Otherwise the release is tied to the note header.
							if (nuFin.intValue() != 0) {
								StringBuffer observacao = new StringBuffer();
								observacao.append(String.format("Orçamento: %s %s",
										new Object[] { rsetTGMCFG.getBigDecimal("CODMETA"),
												TimeUtils.formataDDMMYYYY(parTGFMET.parDtRef) }));
								if (parTGFMET.parCodEmp.intValue() != 0) {
									observacao.append(" Empresa: ").append(parTGFMET.parCodEmp);
								}
								if (parTGFMET.parCodCenCus.intValue() != 0) {
									observacao.append(" CR: ").append(parTGFMET.parCodCenCus);
								}
								if (parTGFMET.parCodNat.intValue() != 0) {
									observacao.append(" Natureza: ").append(parTGFMET.parCodNat);
								}
								if (parTGFMET.parCodProj.intValue() != 0) {
									observacao.append(" Projeto: ").append(parTGFMET.parCodProj);
								}
								if (parTGFMET.parCodParc.intValue() != 0) {
									observacao.append(" Parceiro: ").append(parTGFMET.parCodParc);
								}
								if (parTGFMET.parCodReg.intValue() != 0) {
									observacao.append(" Região: ").append(parTGFMET.parCodReg);
								}
								if (parTGFMET.parCodGer.intValue() != 0) {
									observacao.append(" Gerente: ").append(parTGFMET.parCodGer);
								}
								if (parTGFMET.parCodVend.intValue() != 0) {
									observacao.append(" Vendedor: ").append(parTGFMET.parCodVend);
								}
								if (parTGFMET.parCodCid.intValue() != 0) {
									observacao.append(" Cidade: ").append(parTGFMET.parCodCid);
								}
								if (parTGFMET.parCodUf.intValue() != 0) {
									observacao.append(" Cód.UF: ").append(parTGFMET.parCodUf);
								}
								if (parTGFMET.parCodPais.intValue() != 0) {
									observacao.append(" Pais: ").append(parTGFMET.parCodPais);
								}
								if (parTGFMET.parCodTipParc.intValue() != 0) {
									observacao.append(" Tip.Parc.: ").append(parTGFMET.parCodTipParc);
								}
								liberacao = new LiberacaoSolicitada(nuFin, "TGFFIN", 16, BigDecimal.ZERO,
										observacao.toString(), BigDecimalUtil.valueOf(max),
										BigDecimalUtil.valueOf(valor), BigDecimalUtil.valueOf(total), BigDecimal.ZERO,
										codRequisit);
							} else {
								liberacao = new LiberacaoSolicitada(nuNota, "TGFCAB", 16, BigDecimal.ZERO, "",
										BigDecimalUtil.valueOf(max), BigDecimalUtil.valueOf(valor),
										BigDecimalUtil.valueOf(total), BigDecimal.ZERO, codRequisit);
							}

						}
						if (liberacao != null) {
							liberacao.setCodTipOper(codTipOper);
							liberacao.setCodCenCus(codCenCus);
							LiberacaoAlcadaHelper.processarLiberacao(liberacao);
							// An amount released by the approval chain becomes the new limit for
							// the overrun check below.
							if (liberacao.getVlrLiberado() != null) {
								max = liberacao.getVlrLiberado().doubleValue();
							}
							// Pending releases, and every "S" request, make validation fail and
							// are returned to the caller with the header message.
							if ((liberacao.isPendente()) || ("S".equals(tipoMsg))) {
								resultado = false;
								liberacoesSolicitadas.add(liberacao);
								mensagens.add(msg);
							}
							// An overrun still above the released amount aborts when the release
							// is neither pending nor accepted by isEstouroDeOrcamentoLiberado.
							if ((max < total) && (!isEstouroDeOrcamentoLiberado(liberacao, max)) && (resultado)) {
								throw new Exception("Despesa acima do permitido na liberação.");
							}
						}
					} else if (!("I".equals(tipoMsg))) {
						mensagens.add(msg);
					}
				}

			}
		} finally {
			// The session is closed even when validation throws.
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return resultado;
	}

	/**
	 * True only without approval levels, for event 16, and when the released value is positive and
	 * at least the release total. With a total of 1300, 1300 passes and 1299 does not.
	 */
	public static boolean isEstouroDeOrcamentoLiberado(LiberacaoSolicitada liberacao, double vlrLiberado)
			throws Exception {
		boolean ehEvento16 = liberacao.getEvento() == 16;
		boolean montanteLiberado = (vlrLiberado > 0)
				&& (vlrLiberado >= BigDecimalUtil.getValueOrZero(liberacao.getVlrTotal()).doubleValue());
		boolean temNivelDeAprovacao = temNivAprov();
		if ((!temNivelDeAprovacao) && (ehEvento16) && (montanteLiberado)) {
			return true;
		}
		return false;
	}

	/**
	 * Types C and M are excluded. With no note, a STATUS condition is appended as well.
	 */
	public static Collection listTransferencias(BigDecimal nuFin, BigDecimal nuNota) throws Exception {
		String where = "this.NUFIN = ? AND this.NUNOTA = ? AND this.TIPO <> 'C' AND this.TIPO <> 'M'";
		if (BigDecimalUtil.getValueOrZero(nuNota).intValue() == 0) {
			where = where + "AND STATUS <> 'A'";
		}
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		return dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Transferencia", where,
				new Object[] { nuFin, nuNota }));
	}

	public static Collection listTransferencias(BigDecimal nuNota) throws Exception {
		String where = "this.NUNOTA = ? AND this.TIPO <> 'C' AND this.TIPO <> 'M' AND STATUS <> 'A'";
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		return dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Transferencia", where, new Object[] { nuNota }));
	}

	/**
	 * Looks for type C transfers on notes listed in TGFVAR as origins of this note, ignoring the
	 * note itself.
	 */
	public static boolean existeTransfCompAnteriores(BigDecimal nuNota) throws Exception {
		StringBuffer whereBuf = new StringBuffer();
		whereBuf.append(" this.TIPO = 'C' ");
		whereBuf.append(" AND TGMTRA.NUNOTA IN ( ");
		whereBuf.append("   SELECT DISTINCT VAR.NUNOTAORIG ");
		whereBuf.append("   FROM TGFVAR VAR ");
		whereBuf.append("   WHERE VAR.NUNOTA = ? ");
		whereBuf.append("     AND VAR.NUNOTA <> VAR.NUNOTAORIG) ");

		FinderWrapper finder = new FinderWrapper("Transferencia", whereBuf.toString(), new Object[] { nuNota });

		finder.setOrderBy(" this.CODMETA, this.CODCENCUS, this.CODNAT, this.CODPROJ, this.SEQUENCIAITE ");
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection<?> compromAnt = dwfEntityFacade.findByDynamicFinder(finder);
		return !compromAnt.isEmpty();
	}

	/**
	 * Pending means any status other than approved, still excluding types C and M.
	 */
	public static boolean existeLibOrcamentoPendentes(BigDecimal nuNota) throws Exception {
		String where = "this.NUNOTA = ? AND this.STATUS <> 'A' AND this.TIPO NOT IN('C', 'M') ";

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		Collection transferencias = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Transferencia", where,
				new Object[] { nuNota }));
		return !transferencias.isEmpty();
	}

	/**
	 * Existing transfers for this NUFIN/NUNOTA are checked first, excluding types C and M. A
	 * rejected one aborts. Any one with the same budget keys blocks creating a new record.
	 */
	private boolean incluirTGMTRA(ResultSet rsetTGMCFG, ParametrosTGFMET parTGFMET, double solicitado) throws Exception {
		Collection<PersistentLocalEntity> transferencias = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
				"Transferencia", " this.NUFIN = ? AND this.NUNOTA = ? AND this.TIPO <> 'C' AND this.TIPO <> 'M'",
				new Object[] { nuFin, nuNota }));

		boolean isDiferent = false;
		boolean result = true;

		for (PersistentLocalEntity transferenciaEntity : transferencias) {
			DynamicVO transferenciaVO = (DynamicVO) transferenciaEntity.getValueObject();
			if ("R".equals(transferenciaVO.asString("STATUS"))) {
				throw new Exception("Solicitação de Liberação de Meta/Orçamento foi reprovada.");
			}
			isDiferent = false;
			// Public fields map to columns by dropping the first three characters and uppercasing,
			// so parCodEmp is compared with CODEMP.
			for (Field field : parTGFMET.getClass().getFields()) {
				String fieldName = field.getName();
				fieldName = fieldName.substring(3);
				fieldName = fieldName.toUpperCase();
				if ((transferenciaVO.containsProperty(fieldName))
						&& (!transferenciaVO.getProperty(fieldName).equals(field.get(parTGFMET)))) {
					isDiferent = true;
				}
			}

			// A transfer for other budget keys is skipped while not approved. Once approved, its
			// keys may no longer change.
			if (isDiferent) {
				if ("A".equals(transferenciaVO.asString("STATUS")))
					throw new Exception(
							"Solicitação de Liberação de Orçamento já foi aprovada.\nCampos que influenciam no Orçamento não podem ser modificados.");
				continue;
			}

			if ("A".equals(transferenciaVO.asString("STATUS")) && transferenciaVO.asDouble("VALOR") != valor) {
				throw new Exception("Valor aprovado diferente do valor informado.");
			}

			// A pending transfer with the same keys just takes the current value, rounded to 2
			// places.
			if ("P".equals(transferenciaVO.asString("STATUS"))) {
				transferenciaVO.setProperty("VALOR", BigDecimalUtil.getRounded(new BigDecimal(valor), 2));
				transferenciaEntity.setValueObject((EntityVO) transferenciaVO);
			}
			result = false;
		}

		if (result) {
			DynamicVO transferenciaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Transferencia");

			for (Field field : parTGFMET.getClass().getFields()) {
				String fieldName = field.getName();
				fieldName = fieldName.substring(3);
				fieldName = fieldName.toUpperCase();
				if (transferenciaVO.containsProperty(fieldName)) {
					transferenciaVO.setProperty(fieldName, field.get(parTGFMET));
				}
			}
			transferenciaVO.setProperty("NUNOTA", nuNota);
			transferenciaVO.setProperty("NUFIN", nuFin);
			transferenciaVO.setProperty("SEQUENCIAITE", BigDecimal.ZERO);
			transferenciaVO.setProperty("SEQUENCIA", BigDecimal.valueOf(sequenciaRateio));
			transferenciaVO.setProperty("VALOR", BigDecimalUtil.getRounded(solicitado, 4));
			transferenciaVO.setProperty("VLRDESDOB", valorDesdob);
			transferenciaVO.setProperty("SINAL", BigDecimal.ONE);
			transferenciaVO.setProperty("CODTIPOPER", codTipOper);
			transferenciaVO.setProperty("STATUS", "P");
			transferenciaVO.setProperty("TIPO", "I");
			// PERIODO 0 stores the day of month of DTREF (Calendar field 5). PERIODO 10 stores day
			// 1, and any other period stores 0.
			if (rsetTGMCFG.getInt("PERIODO") == 0) {
				Calendar c = new GregorianCalendar();
				c.setTime(transferenciaVO.asTimestamp("DTREF"));
				transferenciaVO.setProperty("DIA", BigDecimal.valueOf(c.get(5)));
			} else if (rsetTGMCFG.getInt("PERIODO") == 10) {
				transferenciaVO.setProperty("DIA", BigDecimal.ONE);
			} else {
				transferenciaVO.setProperty("DIA", BigDecimal.ZERO);
			}
			// The company filter for the responsible query comes from the financial record,
			// falling back to codEmp if it is not found. Failing that it comes from the note
			// header, else zero.
			if (temCeu) {
				if ((nuFin != null) && (nuFin.intValue() > 0)) {
					try {
						DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
								new Object[] { nuFin });
						sqlUsuResp.setNamedParameter("CODEMP", finVO.asBigDecimal("CODEMP"));
					} catch (FinderException ex) {
						sqlUsuResp.setNamedParameter("CODEMP", codEmp);
					}
				} else if ((nuNota != null) && (nuNota.intValue() > 0)) {
					DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							new Object[] { nuNota });
					sqlUsuResp.setNamedParameter("CODEMP", notaVO.asBigDecimal("CODEMP"));
				} else {
					sqlUsuResp.setNamedParameter("CODEMP", BigDecimal.ZERO);
				}
			}
			BigDecimal ultimoCodUsuResp = BigDecimal.ZERO;
			BigDecimal grauUsuResp = BigDecimal.ZERO;
			// Without a cost center the transfer is saved with CODUSULIB and GRAU zero.
			if (transferenciaVO.asInt("CODCENCUS") != 0) {
				sqlUsuResp.setNamedParameter("CODCENCUS", transferenciaVO.asBigDecimal("CODCENCUS"));
				ResultSet rsUsuResp = sqlUsuResp.executeQuery();
				if (rsUsuResp.next()) {
					ultimoCodUsuResp = rsUsuResp.getBigDecimal("CODUSURESP");
					grauUsuResp = rsUsuResp.getBigDecimal("GRAU");
					if (rsUsuResp.getInt("CODUSURESP") == 0) {
						while (rsUsuResp.next()) {
							if (rsUsuResp.getInt("CODUSURESP") != 0) {
								break;
							}
							ultimoCodUsuResp = rsUsuResp.getBigDecimal("CODUSURESP");
							grauUsuResp = rsUsuResp.getBigDecimal("GRAU");

							// The query is rerun for the parent cost center given by CODCENCUSPAI.
							BigDecimal crPai = rsUsuResp.getBigDecimal("CODCENCUSPAI");

							rsUsuResp.close();
							sqlUsuResp.setNamedParameter("CODCENCUS", crPai);
							rsUsuResp = sqlUsuResp.executeQuery();
						}

					}

				}

				// No nonzero responsible user found for the cost center stops the creation.
				if (ultimoCodUsuResp.intValue() == 0) {
					throw new Exception(
							new StringBuilder("Não existe responsável configurado p/liberar Orçamento para o C.R. ")
									.append(transferenciaVO.asBigDecimal("CODCENCUS")).toString());
				}
			}

			transferenciaVO.setProperty("CODUSULIB", ultimoCodUsuResp);
			transferenciaVO.setProperty("GRAU", grauUsuResp);

			// CODUSU is only set from the note's AD_REQUISIT, under the same column-existence
			// check as the requester.
			if (BigDecimalUtil.getValueOrZero(nuNota).intValue() > 0) {
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						new Object[] { nuNota });
				if ((DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB"))
						&& (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))) {
					transferenciaVO.setProperty("CODUSU", cabVO.asBigDecimal("AD_REQUISIT"));
				}
			}

			dwfEntityFacade.createEntity("Transferencia", (EntityVO) transferenciaVO);
		}
		return false;
	}

}
