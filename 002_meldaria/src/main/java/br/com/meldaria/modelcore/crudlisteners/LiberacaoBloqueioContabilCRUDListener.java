/*
 * Before a release request for an accounting lock is inserted, the request's start and end dates
 * are checked to fall in one month and one year. The lock configuration that covers that month for
 * the session's company is then looked up, and its number and sequence are copied onto the
 * request. Last, when both dates are the same calendar day with no time part, the range is widened
 * to run from 00:01 to 23:59 of that day. The order of the two steps matters: the first throws
 * when either date is null, so the second only ever sees both dates present.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.GregorianCalendar;

public class LiberacaoBloqueioContabilCRUDListener extends CRUDServiceListenerAdapter {

    private static final String TABELA = "BLOQCTB";
    private static final BigDecimal EVENTO_LIBERACAO = BigDecimalUtil.valueOf(79L);
	
	@Override
	public void beforeInsert(DynamicVO vo) throws Exception {
		validaConfiguracaoBloqueio(vo);
		// Reached only when both dates are non-null, because validaConfiguracaoBloqueio already
		// rejected a missing date through getReferenciaBloqueio.
		verificaMesmoDiaLiberacao(vo);
	}

    /**
     * Matches locks of the session company that either start on or before the request month, or
     * start later with REFFIXA = 'S'. A lock also needs at least one active TCBCBM row pointing at
     * it.
     */
    private void validaConfiguracaoBloqueio(DynamicVO vo) throws Exception {
        final BigDecimal codEmp = getEmpresa();
        final Timestamp referencia = getReferenciaBloqueio(vo);
        final StringBuilder criterio = new StringBuilder("this.CODEMP = ? ");
        criterio.append(" AND (this.REFERENCIA <= ? OR (this.REFERENCIA > ? AND this.REFFIXA = ?)) ");
        criterio.append(" AND EXISTS ( SELECT 1 FROM TCBCBM CBM WHERE CBM.NUCONFBLOQUEIO = this.NUBLOQUEIO AND CBM.ATIVO = ?) ");

        final EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
        final FinderWrapper finder = new FinderWrapper("BloqueioFechamentoContabil", criterio.toString());
        // The five arguments fill the placeholders in order: company, the reference month twice,
        // 'S' for REFFIXA and 'S' for ATIVO.
        finder.setFinderArguments(new Object[]{codEmp, referencia, referencia, "S", "S"});
        // Newest reference first, so a later fixed-reference lock outranks an earlier one. For
        // example, with a March request and locks referenced January and May (fixed), the May lock
        // is chosen.
        finder.setOrderBy("REFERENCIA DESC");
        final Collection<DynamicVO> collection = dwf.findByDynamicFinderAsVO(finder);
        // When no lock matches, the insert is stopped with a registered error that shows the
        // company and the month/year being searched.
        if (collection.size() == 0) {
            final StringBuilder error = new StringBuilder("Não foi encontrado uma Configuração de Bloqueio Contábil com as configurações:<br>");
            error.append("Código da Empresa: " + codEmp + "<br>");
            error.append("Referência: " + StringUtils.formatTimestamp(referencia, "MM/YYYY") + "<br>");
            error.append("Por favor, verifique se as informações estão corretas!");
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05961", new IllegalArgumentException(error.toString()));
        }

        final DynamicVO bloqueioVO = collection.iterator().next();
        // A missing NUBLOQUEIO or SEQUENCIA is copied as zero rather than null.
        final BigDecimal nuBloqueio = bloqueioVO.asBigDecimalOrZero("NUBLOQUEIO");
        final BigDecimal seqBloqueio = bloqueioVO.asBigDecimalOrZero("SEQUENCIA");

        vo.setProperty("NUBLOQUEIO", nuBloqueio);
        vo.setProperty("SEQBLOQUEIO", seqBloqueio);
    }
	
    /**
     * The company comes from the session, not from the record; a null or zero value stops the
     * insert.
     */
    private BigDecimal getEmpresa() {
        BigDecimal codEmp = JapeSession.getPropertyAsBigDecimal("CODEMP");
        if (BigDecimalUtil.isNullOrZero(codEmp)) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06940", new IllegalArgumentException("O Código da Empresa precisa ser informado para correta busca da \"Configuraçãod de Bloqueio Contábil\"!"));
        }
        return codEmp;
    }

    /**
     * Returns midnight on the first day of the start date's month. For example, a request running
     * from the 10th to the 25th of one month yields the 1st of that month at 00:00.
     */
    private Timestamp getReferenciaBloqueio(DynamicVO vo) {
        final Timestamp dtIniSolicit = vo.asTimestamp("DTINILIB");
        final Timestamp dtFimSolicit = vo.asTimestamp("DTFINLIB");

        if (dtIniSolicit != null && dtFimSolicit != null) {
            // The month is compared before the year. January of two different years passes this
            // test and then fails the year test below.
            if (TimeUtils.getMonth(dtIniSolicit) != TimeUtils.getMonth(dtFimSolicit))
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06942", new IllegalArgumentException("A Data de Inicio e Término da Solicitação de Liberação do Bloqueio Contábil precisam estar entre o mesmo período!"));

            if (TimeUtils.getYear(dtIniSolicit) != TimeUtils.getYear(dtFimSolicit))
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06941", new IllegalArgumentException("A Data de Inicio e Término da Solicitação de Liberação do Bloqueio Contábil precisam estar entre o mesmo exercício!"));

            return TimeUtils.clearTime(TimeUtils.getInicioPeriodo(dtIniSolicit, TimeUtils.TipoPeriodo.MES));
        } else {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E06943", new IllegalArgumentException("A Data de Inicio e Término da Solicitação de Liberação do Bloqueio Contábil precisa ser definida!"));
        }
    }
    
    /**
     * Only a same-day range is touched, and only the side whose time is exactly midnight is moved.
     * Start and end on day D at 00:00 become D 00:01 and D 23:59. An end already at 18:00 keeps
     * its time, and only the start moves.
     */
    private void verificaMesmoDiaLiberacao(DynamicVO vo) {
        Timestamp dtIniSolicit = vo.asTimestamp("DTINILIB");
        Timestamp dtFimSolicit = vo.asTimestamp("DTFINLIB");

        if ( TimeUtils.clearTime(dtIniSolicit).compareTo(TimeUtils.clearTime(dtFimSolicit)) == 0) {
            if (TimeUtils.clearTime(dtIniSolicit).compareTo(dtIniSolicit) == 0) {
                final GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTimeInMillis(dtIniSolicit.getTime());
                // Only the hour and minute are set; seconds and milliseconds keep the values they
                // already had.
                calendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
                calendar.set(GregorianCalendar.MINUTE, 1);
                dtIniSolicit = new Timestamp(calendar.getTimeInMillis());
                vo.setProperty("DTINILIB", dtIniSolicit);
            }
            if(TimeUtils.clearTime(dtFimSolicit).compareTo(dtFimSolicit) == 0) {
                final GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTimeInMillis(dtFimSolicit.getTime());
                calendar.set(GregorianCalendar.HOUR_OF_DAY, 23);
            	calendar.set(GregorianCalendar.MINUTE, 59);
            	dtFimSolicit = new Timestamp(calendar.getTimeInMillis());
            	vo.setProperty("DTFINLIB", dtFimSolicit);
            }
        }
    }
}
