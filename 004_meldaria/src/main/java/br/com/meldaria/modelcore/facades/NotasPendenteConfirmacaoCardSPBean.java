/*
 * Computes card figures for sale notes (TIPMOV 'V') whose STATUSNOTA is not 'L' and whose
 * negotiation date is today or earlier: the note count and the total value. The result is written
 * as JSON in a CDATA element of the response body. The current user's saved card configuration can
 * narrow the query to a company list and to a start date, given either as a fixed date or as a
 * number of days back. The user's note rules and the certification-center filter are appended
 * after that. A JapeSession stays open for the whole call and is closed with the JDBC session in
 * the finally block.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.evo.smartcard.SmartCardsHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.ejb.SessionBean;

public class NotasPendenteConfirmacaoCardSPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = -7195117319800597939L;

	public void getData(ServiceContext ctx) throws MGEModelException {

		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();

			Timestamp currentDate = new Timestamp(TimeUtils.getToday());
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			JsonObject jsonObject = new JsonObject();

			// An empty or absent config leaves configuracoes null, so only the base conditions and
			// the user filters apply.
			String config = ConfigUtils.getConfigAsString(codUsu, "br.com.meldaria.evo.cards.notasPendenteConfirmacao");
			SmartCardsHelper.Config configuracoes = null;
			if (config != null && !"".equals(config)) {
				configuracoes = new Gson().fromJson(config, SmartCardsHelper.Config.class);
			}

			NativeSql queryNotasPendente = new NativeSql(jdbc);
			queryNotasPendente.appendSql(	"SELECT "
											+ "    COUNT(CAB.NUNOTA) AS QTD_NOTAS, "
											+ "    SUM(CAB.VLRNOTA) TOTAL_NOTAS "
											+ "FROM "
											+ "    TGFCAB CAB "
											+ "WHERE "
											+ "    CAB.STATUSNOTA <> 'L' "
											+ "    AND CAB.TIPMOV = 'V' "
											+ "    AND CAB.DTNEG <= :DT_FIM");

			queryNotasPendente.setNamedParameter("DT_FIM", currentDate);

			if (configuracoes != null) {
				// "0" means no company condition, and CODEMP is then echoed as 0 below.
				if (configuracoes.getEmpresa() != null && !"0".equals(configuracoes.getEmpresa())) {
					// A lista de empresas é concatenada no SQL; aceita apenas códigos numéricos separados por vírgula
					if (!configuracoes.getEmpresa().matches("\\s*\\d+(\\s*,\\s*\\d+)*\\s*")) {
						throw new IllegalArgumentException("Empresa inválida na configuração do card.");
					}
					queryNotasPendente.appendSql("    AND CAB.CODEMP IN (" + configuracoes.getEmpresa() + ")");
				}
				// A fixed date in dd/MM/yy form takes precedence over periodo. Reformatting the
				// parsed date normalizes the echoed value, so "5/3/24" becomes "05/03/24".
				if (!StringUtils.isEmpty(configuracoes.getData())) {
					queryNotasPendente.appendSql("    AND CAB.DTNEG >= :DT_INI");
					queryNotasPendente.setNamedParameter(":DT_INI", new Timestamp(dateFormat.parse(configuracoes.getData()).getTime()));
					String dataNegociacaoInicio = dateFormat.format(dateFormat.parse(configuracoes.getData()));
					jsonObject.addProperty("dataNegociacaoInicio", dataNegociacaoInicio);
				} else if (!StringUtils.isEmpty(configuracoes.getPeriodo())) {
					Calendar calendar = new GregorianCalendar();
					calendar.setTime(currentDate);
					calendar.add(Calendar.DATE, -Integer.parseInt(configuracoes.getPeriodo()));
					String dataNegociacaoInicio = dateFormat.format(calendar.getTime());
					queryNotasPendente.appendSql("    AND CAB.DTNEG >= :DT_INI");
					queryNotasPendente.setNamedParameter("DT_INI", new Timestamp(calendar.getTimeInMillis()));
					jsonObject.addProperty("dataNegociacaoInicio", dataNegociacaoInicio);
				}
			}

			String filtroRegrasNotasPedidos = UsuarioUtil.buildRegraNotasPedidos(codUsu, "CAB");
			if (filtroRegrasNotasPedidos != null) {
				queryNotasPendente.appendSql(" AND ").appendSql(filtroRegrasNotasPedidos);
			}

			// From here on the code uses the query this helper returns.
			queryNotasPendente = SmartCardsHelper.filtroCentralCertificacao(codUsu, queryNotasPendente, "CAB");

			ResultSet result = queryNotasPendente.executeQuery();

			// The aggregate returns one row. With no matching notes, COUNT is 0 and SUM is NULL,
			// which getDouble reads as 0.
			if (result.next()) {
				jsonObject.addProperty("quantidadeNotas", result.getInt(1));
				jsonObject.addProperty("totalPendente", result.getDouble(2));
			} else {
				jsonObject.addProperty("quantidadeNotas", 0);
				jsonObject.addProperty("totalPendente", 0);
			}

			if (configuracoes != null && configuracoes.getEmpresa() != null && !"0".equals(configuracoes.getEmpresa())) {
				jsonObject.addProperty("CODEMP", configuracoes.getEmpresa());
			} else {
				jsonObject.addProperty("CODEMP", 0);
			}

			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", jsonObject);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

}
