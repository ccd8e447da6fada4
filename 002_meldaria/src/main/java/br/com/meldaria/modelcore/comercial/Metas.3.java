package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

/**
 * Holds the note data used by the budget checks. It gathers warning messages and pending release
 * requests for the caller.
 */
public class Metas {

    /**
     * Starts at zero, and that value is bound into the budget queries unless it is set.
     */
    private BigDecimal codCenCus = BigDecimal.ZERO;
    /** Código da empresa da nota, usado em vários SQLs de validação. */
    private BigDecimal codEmp;
    /** Código do parceiro da nota, usado em vários SQLs de validação. */
    private BigDecimal codParc;
    /** Código do projeto da nota, usado em vários SQLs de validação. */
    private BigDecimal codProj;
    /** Código do tipo de operação da nota, usado em vários SQLs de validação. */
    private BigDecimal codTipOper;
    /** Número único da nota em processamento. */
    private BigDecimal nuNota;
    /** Coleção das liberações geradas em intervalo único. */
    private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
    /** Coleção de mensagens de aviso de orçamento. */
    private Collection<String> mensagens;
    /** EntityFacade correspondente aos dados da conexão sendo usados. */
    private EntityFacade dwfEntityFacade;
    /** Data do movimento. */
    private Timestamp dtMov;
    /** Data de negociação. */
    private Timestamp dtNeg;
    /** Data de entrada/saída. */
    private Timestamp dtEntSai;
	

    /**
     *
     * Verifica e valida a quantidade item a item da nota nos orçamentos de
     * intervalo único.
     *
     * @throws Exception
     */

    private void validarIntervaloUnico() throws Exception {
        JdbcWrapper jdbcWrapper = null;

		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			NativeSql sqlIntervaloUnico = new NativeSql(jdbcWrapper);
			sqlIntervaloUnico.loadSql(this.getClass(), "Metas_queIntervaloUnico.sql");

			sqlIntervaloUnico.setNamedParameter("CODTIPOPER", codTipOper);
			sqlIntervaloUnico.setNamedParameter("CODEMP", codEmp);
			sqlIntervaloUnico.setNamedParameter("CODPARC", codParc);
			sqlIntervaloUnico.setNamedParameter("CODCENCUS", codCenCus);
			sqlIntervaloUnico.setNamedParameter("CODPROJ", codProj);

			ResultSet rsIntervaloUnico = sqlIntervaloUnico.executeQuery();

			Timestamp data = null;
			// Each row is a single-interval budget matching the note's operation type, company,
			// partner, cost center and project.
			while (rsIntervaloUnico.next()) {
				// TIPODATA picks which note date is checked against the budget's end date.
				if ("L".equals(rsIntervaloUnico.getString("TIPODATA"))) {
					data = dtMov;
				} else if ("N".equals(rsIntervaloUnico.getString("TIPODATA"))) {
					data = dtNeg;
				} else if ("E".equals(rsIntervaloUnico.getString("TIPODATA"))) {
					data = dtEntSai;
				}

				// Data atual está posterior da data definida para término no orçamento
				if (data.after(rsIntervaloUnico.getTimestamp("DTFIM"))) {
					// The first expired budget aborts the whole validation. Messages and releases
					// gathered so far stay in the collections.
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00967", new Exception(String.format(
							"Data posterior a data máxima '%s' permitida no Orçamento: %s.",
							TimeUtils.formataDDMMYYYY(rsIntervaloUnico.getTimestamp("DTFIM")),
							rsIntervaloUnico.getBigDecimal("CODMETA"))));
				}

				// Type "I" skips the per-item check. The item query only runs when the budget
				// restricts at least one of product, group, location or brand.
				if (!"I".equals(rsIntervaloUnico.getString("TIPOMSG")) && (rsIntervaloUnico.getLong("PRODUTO") != 0 || rsIntervaloUnico.getLong("GRUPO") != 0
						|| rsIntervaloUnico.getLong("LOCAL") != 0 || rsIntervaloUnico.getLong("MARCA") != 0)) {
					// Each fragment starts with a comma so it can follow ITE.SEQUENCIA in both the
					// SELECT list and the GROUP BY. This gives one summed QTDNEG per item sequence
					// and per chosen dimension.
					StringBuffer campos = new StringBuffer();

					if (rsIntervaloUnico.getLong("PRODUTO") != 0) {
						campos.append(" , ITE.CODPROD, PRO.DESCRPROD ");
					}
					if (rsIntervaloUnico.getLong("GRUPO") != 0) {
						campos.append(" , PRO.CODGRUPOPROD ");
					}
					if (rsIntervaloUnico.getLong("LOCAL") != 0) {
						campos.append(" , ITE.CODLOCALORIG ");
					}
					if (rsIntervaloUnico.getLong("MARCA") != 0) {
						campos.append(" , PRO.MARCA ");
					}

					NativeSql sqlIntUnicITE = new NativeSql(jdbcWrapper);

					sqlIntUnicITE.appendSql(" SELECT ITE.SEQUENCIA ");
					sqlIntUnicITE.appendSql(campos.toString());
					sqlIntUnicITE.appendSql(" , SUM(ITE.QTDNEG) AS QTDNEG ");
					sqlIntUnicITE.appendSql(" FROM TGFITE ITE ");
					sqlIntUnicITE.appendSql("  , TGFPRO PRO ");
					sqlIntUnicITE.appendSql("  , TGFCAB ");
					sqlIntUnicITE.appendSql(" WHERE ITE.NUNOTA = :NUNOTA ");
					sqlIntUnicITE.appendSql("   AND TGFCAB.NUNOTA = :NUNOTA ");
					sqlIntUnicITE.appendSql("   AND PRO.CODPROD = ITE.CODPROD ");
					// Notes of movement type "E" never count. For type "O", only pending items
					// count.
					sqlIntUnicITE.appendSql("   AND TGFCAB.TIPMOV <> 'E' ");
					sqlIntUnicITE.appendSql("   AND (TGFCAB.TIPMOV <> 'O' OR ITE.PENDENTE = 'S') ");
					sqlIntUnicITE.appendSql(" GROUP BY ITE.SEQUENCIA ");
					sqlIntUnicITE.appendSql(campos.toString());
					sqlIntUnicITE.setNamedParameter("NUNOTA", nuNota);

					ResultSet rsIntUnicITE = sqlIntUnicITE.executeQuery();

					while (rsIntUnicITE.next()) {
						StringBuffer mensagem = new StringBuffer();

						// Stays zero when TIPOMSG is "S" or no forecast row is found, so any
						// positive quantity then exceeds it.
						BigDecimal max = BigDecimal.ZERO;
						BigDecimal totalNeg = BigDecimalUtil.getValueOrZero(rsIntUnicITE.getBigDecimal("QTDNEG"));

						if (!"S".equals(rsIntervaloUnico.getString("TIPOMSG"))) {
							NativeSql sqlIntUnicPrev = new NativeSql(jdbcWrapper);
							sqlIntUnicPrev.loadSql(this.getClass(), "Metas_queIntUnicPrev.sql");

							sqlIntUnicPrev.setNamedParameter("CODMETA", rsIntervaloUnico.getBigDecimal("CODMETA"));

							// Dimensions the budget does not restrict are bound as zero, and the
							// brand as "*", so the forecast query always gets a value for each
							// parameter.
							if (rsIntervaloUnico.getLong("PRODUTO") != 0) {
								sqlIntUnicPrev.setNamedParameter("CODPROD", rsIntUnicITE.getBigDecimal("CODPROD"));
							} else {
								sqlIntUnicPrev.setNamedParameter("CODPROD", BigDecimal.ZERO);
							}
							if (rsIntervaloUnico.getLong("GRUPO") != 0) {
								sqlIntUnicPrev.setNamedParameter("CODGRUPOPROD",
										rsIntUnicITE.getBigDecimal("CODGRUPOPROD"));
							} else {
								sqlIntUnicPrev.setNamedParameter("CODGRUPOPROD", BigDecimal.ZERO);
							}
							if (rsIntervaloUnico.getLong("LOCAL") != 0) {
								sqlIntUnicPrev.setNamedParameter("CODLOCAL",
										rsIntUnicITE.getBigDecimal("CODLOCALORIG"));
							} else {
								sqlIntUnicPrev.setNamedParameter("CODLOCAL", BigDecimal.ZERO);
							}
							if (rsIntervaloUnico.getLong("MARCA") != 0) {
								sqlIntUnicPrev.setNamedParameter("MARCA", rsIntUnicITE.getString("MARCA"));
							} else {
								sqlIntUnicPrev.setNamedParameter("MARCA", "*");
							}

							ResultSet rsIntUnicPrev = sqlIntUnicPrev.executeQuery();

							if (rsIntUnicPrev.next()) {

								max = rsIntUnicPrev.getBigDecimal("QTDPREV");

								NativeSql sqlIntUnicReal = new NativeSql(jdbcWrapper);
								sqlIntUnicReal.loadSql(this.getClass(), "Metas_queIntUnicReal.sql");

								sqlIntUnicReal.setNamedParameter("NUNOTA", nuNota);
								sqlIntUnicReal.setNamedParameter("CODEMP", codEmp);
								sqlIntUnicReal.setNamedParameter("CODPARC", codParc);
								sqlIntUnicReal.setNamedParameter("CODCENCUS", codCenCus);
								sqlIntUnicReal.setNamedParameter("CODPROJ", codProj);
								// The realized query is keyed by the forecast row's values, not
								// the item's, so unrestricted dimensions keep the forecast's own
								// zero or "*".
								sqlIntUnicReal.setNamedParameter("CODMETA", rsIntUnicPrev.getBigDecimal("CODMETA"));
								sqlIntUnicReal.setNamedParameter("CODPROD", rsIntUnicPrev.getBigDecimal("CODPROD"));
								sqlIntUnicReal.setNamedParameter("CODGRUPOPROD",
										rsIntUnicPrev.getBigDecimal("CODGRUPOPROD"));
								sqlIntUnicReal.setNamedParameter("CODLOCAL", rsIntUnicPrev.getBigDecimal("CODLOCAL"));
								sqlIntUnicReal.setNamedParameter("MARCA", rsIntUnicPrev.getString("MARCA"));

								ResultSet rsIntUnicReal = sqlIntUnicReal.executeQuery();

								if (rsIntUnicReal.next()) {
									// The total is this note's quantity plus what was already
									// realized. With 30 on the note, 80 realized and 100 forecast,
									// the total is 110, which exceeds the 100 allowed.
									totalNeg = totalNeg
											.add(BigDecimalUtil.getValueOrZero(rsIntUnicReal.getBigDecimal("QTDREAL")));
								}
								rsIntUnicReal.close();
							}
							rsIntUnicPrev.close();
						}

						// Monta mensagem aviso da quantidade acima do permitido
						if (totalNeg.doubleValue() > max.doubleValue()
								|| "S".equals(rsIntervaloUnico.getString("TIPOMSG"))) {
							mensagem.append("Orçamento: ").append(rsIntervaloUnico.getBigDecimal("CODMETA"));

							if (rsIntervaloUnico.getLong("PRODUTO") != 0) {
								mensagem.append("Produto: ").append(rsIntUnicITE.getString("DESCRPROD"));
							}
							if (rsIntervaloUnico.getLong("GRUPO") != 0) {
								mensagem.append("Grupo: ").append(rsIntUnicITE.getBigDecimal("CODGRUPOPROD"));
							}
							if (rsIntervaloUnico.getLong("LOCAL") != 0) {
								mensagem.append("Local: ").append(rsIntUnicITE.getBigDecimal("CODLOCALORIG"));
							}
							if (rsIntervaloUnico.getLong("MARCA") != 0) {
								mensagem.append("Marca: ").append(rsIntUnicITE.getString("MARCA"));
							}

							// Type "A" only records a message. Any other type asks for a release
							// on the item sequence and keeps it only if it stays pending.
							if ("A".equals(rsIntervaloUnico.getString("TIPOMSG"))) {
								mensagens.add("Qtd acima do permitido.\n" + mensagem.toString());
							} else {
								DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
										.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
								BigDecimal codRequisit = AuthenticationInfo.getCurrent().getUserID();

								// The requester is the logged-in user unless the header has a
								// filled AD_REQUISIT column.
								if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB")
										&& !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT"))) {
									codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
								}

								LiberacaoSolicitada liberacao = new LiberacaoSolicitada(nuNota,
										"TGFITE", 54, rsIntUnicITE.getBigDecimal("SEQUENCIA"),
										mensagem.toString(), max, BigDecimal.ZERO, totalNeg, BigDecimal.ZERO,
										codRequisit);

								// lança alçada.
								LiberacaoAlcadaHelper.processarLiberacao(liberacao);

								// Se a nota ficou pendente é porque precisa de liberação
								if (liberacao.isPendente()) {
									liberacoesSolicitadas.add(liberacao);
									mensagens.add(mensagem.toString());
								}
							}

						} else if (!"S".equals(rsIntervaloUnico.getString("TIPOMSG"))) {
							// Gera o aviso quando o percentual de aviso do previsto é ultrapassado
							if (rsIntervaloUnico.getDouble("PERCAVISO") > 0 && totalNeg.doubleValue() > rsIntervaloUnico
									.getBigDecimal("PERCAVISO").multiply(max).divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX).doubleValue()) {
								mensagem.append("Orçamento: ").append(rsIntervaloUnico.getBigDecimal("CODMETA"))
										.append(" com mais de ")
										.append(rsIntervaloUnico.getBigDecimal("PERCAVISO"))
										.append("% do previsto.");

								if (rsIntervaloUnico.getLong("PRODUTO") != 0) {
									mensagem.append("Produto: ").append(rsIntUnicITE.getString("DESCRPROD"));
								}
								if (rsIntervaloUnico.getLong("GRUPO") != 0) {
									mensagem.append("Grupo: ").append(rsIntUnicITE.getBigDecimal("CODGRUPOPROD"));
								}
								if (rsIntervaloUnico.getLong("LOCAL") != 0) {
									mensagem.append("Local: ").append(rsIntUnicITE.getBigDecimal("CODLOCALORIG"));
								}
								if (rsIntervaloUnico.getLong("MARCA") != 0) {
									mensagem.append("Marca: ").append(rsIntUnicITE.getString("MARCA"));
								}

								mensagens.add("AVISO: \n" + mensagem.toString());

							}

						}
					}

					rsIntUnicITE.close();
				}
			}

			rsIntervaloUnico.close();
		} finally {
			// Runs even when an error is thrown, so the session opened above is always closed.
			JdbcWrapper.closeSession(jdbcWrapper);
		}
    }
    
    /**
     * Returns true only when the first column of the first row is above zero. No rows means false.
     */
    private boolean temIntervaloUnico() throws Exception {
        boolean intervaloUnico = false;
        JdbcWrapper jdbcWrapper = null;

        try {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.loadSql(this.getClass(), "Metas_queTemIntervaloUnico.sql");

            sql.setNamedParameter("CODTIPOPER", codTipOper);

            ResultSet rs = sql.executeQuery();

            if (rs.next() && rs.getInt(1) > 0) {
                intervaloUnico = true;
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return intervaloUnico;
    }
    
}
