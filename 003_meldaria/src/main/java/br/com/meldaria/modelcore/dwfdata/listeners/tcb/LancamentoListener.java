/*
 * Validates accounting ledger entries before they are inserted, updated or deleted, and keeps the
 * company's accounting reference in step with them. Each event first loads the company's
 * EmpresaContabilidade record by CODEMP and rejects an entry whose REFERENCIA falls outside that
 * record's period. It then moves the company REFERENCIA back to the entry's REFERENCIA when the
 * entry's is earlier, and notifies the client. Inserts and updates also require DTMOV to share
 * month and year with REFERENCIA and to lie within the inclusion and inactivation dates of the
 * account in TCBPLA.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.jdom.Element;

/**
 * Validações específicas para a tela "Livro Diário".
 */
public class LancamentoListener extends PersistenceEventAdapter {

    /**
     * Atualiza a referencia do empresa contabilidade de acordo com a referencia do lancamento
     */
    public static final String ATUALIZAR_REFERENCIA_EMPRESA = "br.com.meldaria.mgecontab.atualizar.referencia.empresa";

    /**
     * The period check runs before the reference update, so an entry outside the period throws
     * before the company record is touched. DTMOV is passed through TimeUtils.clearTime before
     * validarDataLancamento, so the stored movement value and the later comparisons use that
     * normalized value.
     */
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO lancamentoVO = (DynamicVO) event.getVo();
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        validaPeriodoContabil(dwfFacade, lancamentoVO);
        atualizaReferenciaEmpresa(dwfFacade, lancamentoVO);

        // Only a non-null DTMOV is normalized; a null value is left as it is.
        if (lancamentoVO.asTimestamp("DTMOV") != null) {
	        lancamentoVO.setProperty("DTMOV", TimeUtils.clearTime(lancamentoVO.asTimestamp("DTMOV")));
        }

        validarDataLancamento(event.getJdbcWrapper(), lancamentoVO);
    }

    /**
     * Unlike beforeInsert, DTMOV is not normalized here, and all checks run on every update
     * whatever fields changed.
     */
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO newLancamentoVO = (DynamicVO) event.getVo();
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        validaPeriodoContabil(dwfFacade, newLancamentoVO);
        atualizaReferenciaEmpresa(dwfFacade, newLancamentoVO);

        validarDataLancamento(event.getJdbcWrapper(), newLancamentoVO);
    }

    /**
     * Deletion runs only the period check and the reference update; the movement-date and
     * account-window checks are not applied.
     */
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO lancamentoVO = (DynamicVO) event.getVo();
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        validaPeriodoContabil(dwfFacade, lancamentoVO);
        atualizaReferenciaEmpresa(dwfFacade, lancamentoVO);
    }

    /**
     * Valida o periodo informado do livro diario com o da referencia da empresa contabilidade.
     * A referencia deve estar entre os campos data inicial e data final do periodo contabil.
     * @param dwfFacade entity facade
     * @param lancamentoVO
     * @throws Exception
     */
    private void validaPeriodoContabil(EntityFacade dwfFacade, DynamicVO lancamentoVO) throws Exception {
        // Both bounds are compared by date only through TimeUtils.compareOnlyDates, so a
        // REFERENCIA on the same day as DTINICPERCTB or DTFIMPERCTB passes.
        DynamicVO empresaContabilidadeVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", new Object[]{lancamentoVO.asBigDecimal("CODEMP")});

        if (TimeUtils.compareOnlyDates(lancamentoVO.asTimestamp("REFERENCIA"), empresaContabilidadeVO.asTimestamp("DTINICPERCTB")) < 0 || TimeUtils.compareOnlyDates(lancamentoVO.asTimestamp("REFERENCIA"), empresaContabilidadeVO.asTimestamp("DTFIMPERCTB")) > 0) {
            throw new Exception("Não é possível inserir, alterar ou deletar um lançamento com referência fora do período contábil.");
        }
    }

    /**
     * Atualiza a referencia da empresa contabilidade de acordo com o informado no livro diario
     * @param dwfFacade entity facade
     * @param lancamentoVO
     * @throws Exception
     */
    private void atualizaReferenciaEmpresa(EntityFacade dwfFacade, DynamicVO lancamentoVO) throws Exception {
        // The persistent entity is fetched rather than just its value object, so the changed
        // REFERENCIA can be written back through setValueObject.
        PersistentLocalEntity empresaContabilidadeEntity = dwfFacade.findEntityByPrimaryKey("EmpresaContabilidade", new Object[]{lancamentoVO.asBigDecimal("CODEMP")});
        DynamicVO empresaContabilidadeVO = (DynamicVO) empresaContabilidadeEntity.getValueObject();

        // The company reference only ever moves backward: with the company at March and an entry
        // referencing January, the company becomes January; an entry referencing May leaves it
        // unchanged.
        if (TimeUtils.compareOnlyDates(lancamentoVO.asTimestamp("REFERENCIA"), empresaContabilidadeVO.asTimestamp("REFERENCIA")) < 0) {
        	// The client event is raised before setProperty, so the old reference it reports is
        	// still the company's previous value.
        	lancarClientEventAtualizacaoReferencia(empresaContabilidadeVO.asTimestamp("REFERENCIA"), lancamentoVO.asTimestamp("REFERENCIA"));
        	empresaContabilidadeVO.setProperty("REFERENCIA", lancamentoVO.asTimestamp("REFERENCIA"));
        	empresaContabilidadeEntity.setValueObject((EntityVO) empresaContabilidadeVO);
        }
    }

	/**
	 * Dispara client event para avisar o usuario que a referencia da empresa foi alterada para a referencia do lançamento
	 * @param oldReferencia Referencia antiga, vinda do cadastro.
	 * @param newReferencia Nova referencia - definida pelo lançamento
	 * @throws Exception
	 */
	private void lancarClientEventAtualizacaoReferencia(Timestamp oldReferencia, Timestamp newReferencia) throws Exception {

		// Without a current ServiceContext no notification is sent, but the caller still updates
		// the company reference.
		if (ServiceContext.getCurrent() != null) {
			Element infoAtualizacao = new Element("InfoAtualizacao");
			// Both references are written as dd/MM/yyyy text in child elements of InfoAtualizacao.
			XMLUtils.addContentElement(infoAtualizacao, "OLDREFERENCIA", StringUtils.formatTimestamp(oldReferencia, "dd/MM/yyyy"));
			XMLUtils.addContentElement(infoAtualizacao, "NEWREFERENCIA", StringUtils.formatTimestamp(newReferencia, "dd/MM/yyyy"));
			ServiceContext.getCurrent().addClientEvent(LancamentoListener.ATUALIZAR_REFERENCIA_EMPRESA, infoAtualizacao);
		}

	}

	/**
	 * Verifica se a data de lançamento está dentro do período configurado na conta contábil
	 * @param jdbc
	 * @param voLcto
	 * @throws Exception
	 */
	private void validarDataLancamento(JdbcWrapper jdbc, DynamicVO voLcto) throws Exception {
		jdbc.openSession();

		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		Timestamp dataLancamento = voLcto.asTimestamp("DTMOV");
		Timestamp dataReferencia = voLcto.asTimestamp("REFERENCIA");
		BigDecimal conta = voLcto.asBigDecimal("CODCTACTB");

		// Month and year must match before the account is queried; a March movement against a
		// March reference passes, an April one throws.
		if (!verificaMesAnoIgual(dataLancamento, dataReferencia)) {
			throw new Exception(
					"A data de movimento (" + format.format(dataLancamento) + ") deve estar dentro da referência (" + format.format(dataReferencia) + ") do lançamento contábil."
			);
		}

		NativeSql sql = null;
		ResultSet rset = null;

		try {
			sql = new NativeSql(jdbc);

			// The account code binds to the single positional ? in the query below.
			sql.addParameter(conta);

			String sqlQuery = "SELECT DTINCLUSAO, DTINATIV FROM TCBPLA WHERE CODCTACTB = ?";

			rset = sql.executeQuery(sqlQuery);

			// If the account has no TCBPLA row, no window check is made; a null DTINCLUSAO or
			// DTINATIV leaves that side of the window open.
			if (rset.next()) {
				Timestamp dataInclusao = rset.getTimestamp("DTINCLUSAO");
				Timestamp dataInativacao = rset.getTimestamp("DTINATIV");

				// A movement before inclusion is reported with the full range when an inactivation
				// date exists, otherwise with the lower bound only.
				if (dataInclusao != null && dataLancamento.before(dataInclusao)) {
					if (dataInativacao != null) {
						throw new Exception("A data de lançamento para a conta " + conta + " deve ser de " + format.format(dataInclusao) + " a " + format.format(dataInativacao) + ".");
					} else {
						throw new Exception("A data de lançamento para a conta " + conta + " deve ser maior ou igual a " + format.format(dataInclusao) + ".");
					}
				} else if (dataInativacao != null && dataLancamento.after(dataInativacao)) {
					// Same message choice for a movement after inactivation: full range if the
					// inclusion date is known, upper bound otherwise.
					if (dataInclusao != null) {
						throw new Exception("A data de lançamento para a conta " + conta + " deve ser de " + format.format(dataInclusao) + " a " + format.format(dataInativacao) + ".");
					} else {
						throw new Exception("A data de lançamento para a conta " + conta + " deve ser menor ou igual a " + format.format(dataInativacao) + ".");
					}
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Compares MONTH and YEAR of two Calendars built in the default time zone; day and time of day
	 * are ignored.
	 */
	private Boolean verificaMesAnoIgual(Date data1, Date data2) {
		Calendar calData1 = Calendar.getInstance();
		calData1.setTime(data1);
		Calendar calData2 = Calendar.getInstance();
		calData2.setTime(data2);

		if (calData1.get(Calendar.MONTH) == calData2.get(Calendar.MONTH) && calData1.get(Calendar.YEAR) == calData2.get(Calendar.YEAR)){
			return true;
		}

		return false;
	}
}
