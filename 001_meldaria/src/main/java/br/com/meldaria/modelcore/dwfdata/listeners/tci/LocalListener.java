/*
 * Checks new location entries for assets identified by CODPROD and CODBEM. An entry whose NUNOTA
 * and SEQUENCIA are both zero counts as a department transfer. Only for those is the entry date
 * compared with DTENTRADA read from the VCILOCATUAL view. An earlier date is rejected with
 * CORE_E01741, and the message shows the last movement's date.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tci;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class LocalListener extends PersistenceEventAdapter {

    /**
     * Formats the last movement's timestamp in the error message as day/month/year with 24-hour
     * time.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    public void beforeInsert(PersistenceEvent event) throws Exception {

		EntityFacadeFactory.getDWFFacade();

    	DynamicVO localVO = (DynamicVO) event.getVo();

		if(isTransferenciaDepartamento(localVO)) {

			validaDataMenorUltimoMovimento(localVO);

		}

    }

	private void validaDataMenorUltimoMovimento(DynamicVO localVO) throws Exception {

		JdbcWrapper jdbc = null;

		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql queDataUltimoMovimento = new NativeSql(jdbc);
			queDataUltimoMovimento.appendSql("SELECT DTENTRADA ");
			queDataUltimoMovimento.appendSql("FROM VCILOCATUAL ");
			queDataUltimoMovimento.appendSql("WHERE CODPROD = :CODPROD ");
			queDataUltimoMovimento.appendSql("AND CODBEM = :CODBEM ");

			queDataUltimoMovimento.setNamedParameter("CODPROD", localVO.asBigDecimal("CODPROD"));
			queDataUltimoMovimento.setNamedParameter("CODBEM", localVO.asString("CODBEM"));

			ResultSet rsDataUltimoMovimento = queDataUltimoMovimento.executeQuery();

			// No row in VCILOCATUAL means there is no earlier movement, so the entry is accepted.
			// Equal timestamps also pass because the comparison is strict.
			if(rsDataUltimoMovimento.next()) {

				Timestamp dtUltimoMovimento = rsDataUltimoMovimento.getTimestamp("DTENTRADA");
				Timestamp dtEntrada = localVO.asTimestamp("DTENTRADA");

				if(dtEntrada.getTime() < dtUltimoMovimento.getTime()) {

					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01741",
							new Exception("Data da entrada deve ser posterior a " + dateFormat.format(dtUltimoMovimento) + " data do último movimento."));

				}

			}

		} finally {

			// The facade session is closed in finally, whether the check passes or throws.
			JdbcWrapper.closeSession(jdbc);

		}

	}

    /**
     * Both fields must read as zero. An entry with a non-zero NUNOTA or SEQUENCIA skips the date
     * check in beforeInsert.
     */
    public boolean isTransferenciaDepartamento(DynamicVO localVO) {

		return (localVO.asInt("NUNOTA") == 0 && localVO.asInt("SEQUENCIA") == 0);

    }

}
