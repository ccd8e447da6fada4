/*
 * Decides whether a note header's negotiation date (DTNEG) is replaced with today's server date,
 * and if so moves the related dates and rechecks financial entries. Parameters for purchases and
 * for other movements say whether the server date is mandatory. When it is not, a note confirmed
 * from the central, or one with STATUSNOTA L and STATUSNFE R, needs the user's answer. A missing
 * answer raises a client event and cancels the service, and a later call with the session property
 * "true" applies the change. atualizarDatas does the update, using the injected or a newly built
 * CentralFinanceiro.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralFinanceiro;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class AtualizaDtNegDocumentoHelper {

    /**
     * Session flag, false when absent; when true, the note counts as being confirmed from the
     * central and may ask for the date replacement.
     */
    private static final String CONFIRMACAO_CENTRAL_NOTAS = "br.com.meldaria.mgecomercial.confirma.nota.central";

    private CentralFinanceiro centralFinanceiro;

    public CentralFinanceiro getCentralFinanceiro() { return centralFinanceiro; }

    public void setCentralFinanceiro(CentralFinanceiro centralFinanceiro) { this.centralFinanceiro = centralFinanceiro; }

    public void atualizaDtNeg(DynamicVO cabVO) throws Exception {
        // Today at midnight by the server clock, so comparisons with DTNEG ignore the time of day.
        Timestamp dtServidor = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));

        // Third-party NF-e, and notes with STATUSNOTA L whose STATUSNFE is not R, are never
        // changed.
        if (NFeUtils.ehNFeDeTerceiro(cabVO) ||
                ("L".equals(cabVO.asString("STATUSNOTA")) && !"R".equals(cabVO.asString("STATUSNFE")))) {
            return;
        }

        boolean obrigaDataServidor;
		if (ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
            obrigaDataServidor = (Boolean)MGECoreParameter.getParameter("com.utiliza.dtneg.servidor.compras");
        } else {
            obrigaDataServidor = (Boolean) MGECoreParameter.getParameter("com.utiliza.dtneg.servidor");
        }

        // Without the mandatory parameter, purchases are skipped, and so is any other note whose
        // DTNEG already equals today. For non-purchases DTNEG is read here, so it must not be
        // null.
        if (!obrigaDataServidor &&
                (ComercialUtils.ehCompra(cabVO.asString("TIPMOV")) ||
                        dtServidor.getTime() == cabVO.asTimestamp("DTNEG").getTime())) {
            return;
        }

        if (obrigaDataServidor) {
            atualizarDatas(cabVO, dtServidor);
        } else {
            // A null answer means the user has not been asked yet: the client event with this key
            // is raised and the service is cancelled. Any value other than "true" leaves the dates
            // unchanged.
            final String authSubstData = (String) JapeSession.getProperty("br.com.utiliza.dtneg.servidor");
            Boolean isConfirmacaoCentral = JapeSession.getPropertyAsBoolean(CONFIRMACAO_CENTRAL_NOTAS, false);

            if (isConfirmacaoCentral ||
                    ("L".equals(cabVO.asString("STATUSNOTA")) && "R".equals(cabVO.asString("STATUSNFE")))
            ) {

                if (authSubstData == null) {
                    ServiceContext.getCurrent().addClientEvent("br.com.utiliza.dtneg.servidor", null);
                    throw new ServiceCanceledException();
                } else if ("true".equals(authSubstData)) {
                    atualizarDatas(cabVO, dtServidor);
                }
            }
        }
    }

    private void atualizarDatas(DynamicVO cabVO, Timestamp dtServidor) throws Exception {
        // Financial entries are rechecked only when DTNEG actually changes and the note is not L
        // with STATUSNFE R. For example, a DTNEG of yesterday on any other note sets this to true.
        boolean refazerFinanceiro = false;
        // The clone keeps the dates as they were before setProperty below, for inicializaNota, so
        // it must be taken first.
        DynamicVO oldCabVO = cabVO.buildClone();
        if (cabVO.asTimestamp("DTNEG").getTime() != dtServidor.getTime()) {
            refazerFinanceiro = true;
        }

        if ("L".equals(cabVO.asString("STATUSNOTA")) && "R".equals(cabVO.asString("STATUSNFE"))) {
            refazerFinanceiro = false;
        }

        cabVO.setProperty("DTNEG", dtServidor);
        // Entry/exit and billing dates are only moved forward to today, never back; null dates and
        // later dates are left as they are.
        if (cabVO.asTimestamp("DTENTSAI") != null &&
                cabVO.asTimestamp("DTENTSAI").before(dtServidor)) {
            cabVO.setProperty("DTENTSAI", dtServidor);
        }
        if (cabVO.asTimestamp("DTFATUR") != null &&
                cabVO.asTimestamp("DTFATUR").before(dtServidor)) {
            cabVO.setProperty("DTFATUR", dtServidor);
        }

        if (refazerFinanceiro) {
            // An instance given through the setter goes straight to checarFinanceiro, and
            // inicializaNota is not called for it here.
            if (centralFinanceiro == null) {
                centralFinanceiro = new CentralFinanceiro();
                centralFinanceiro.inicializaNota(cabVO, oldCabVO);
            }
            centralFinanceiro.checarFinanceiro();
        }
    }
}
