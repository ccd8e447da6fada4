/*
 * Writes one RegistroCobrancasPix row for each Pix charge event (revision, cancellation, emission
 * or receipt) on a financial record VO. Each public method picks a movement code and passes it to
 * the five-argument gravaHistorico. That method copies the bank account, NUFIN, partner and
 * current user onto the new row, derives the charge status from the movement code, and returns the
 * saved VO.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

public class HistoricoCobrancaPixHelper {
	/**
	 * CANCELADA is used both as a movement code and as a status; REVISAO, EMISSAO and BAIXA are
	 * movement codes only, while ATIVA and CONCLUIDA are statuses only.
	 */
	private static final String CANCELADA = "X";
	private static final String REVISAO = "R";
	private static final String ATIVA = "A";
	private static final String EMISSAO = "E";
	private static final String BAIXA = "B";
	private static final String CONCLUIDA = "C";

	/**
	 * CAMPOALTERADO and INFENVIADA are filled only when both key and value are non-null; a null in
	 * either gives a plain revision row.
	 */
	public static DynamicVO gravaHistoricoRevisao(DynamicVO vo, String idTransacao, String key, Object value) throws Exception{
		return gravaHistorico(vo, idTransacao, REVISAO, key, value);
	}

	public static DynamicVO gravaHistoricoCancelamento(DynamicVO vo, String idTransacao) throws Exception {
		return gravaHistorico(vo, idTransacao, CANCELADA);
	}

	public static DynamicVO gravarHistoricoCriacao(DynamicVO vo, EntityFacade dwfFacade, String idTransacao) throws Exception {
		return gravaHistorico(vo, idTransacao, EMISSAO);
	}

	public static DynamicVO gravaHistoricoRecebimento(DynamicVO vo, EntityFacade dwfFacade, String idTransacao) throws Exception {
		return gravaHistorico(vo, idTransacao, BAIXA);
	}

	private static DynamicVO gravaHistorico(DynamicVO vo, String idTransacao, String tipoMov) throws Exception {
		return gravaHistorico(vo, idTransacao, tipoMov, null, null);
	}

	/**
	 * The status comes from identity comparison against the constants, which matches because every
	 * caller passes them: BAIXA gives CONCLUIDA, CANCELADA stays X, and REVISAO or EMISSAO give
	 * ATIVA. The vo needs a ContaBancaria reference and there must be a current authenticated
	 * user.
	 */
	private static DynamicVO gravaHistorico(DynamicVO vo, String idTransacao, String tipoMov, String key, Object value) throws Exception {
		DynamicVO contaBancaria = vo.asDymamicVO("ContaBancaria");
        JapeWrapper dao = JapeFactory.dao("RegistroCobrancasPix");
        // Revisions also record which field changed and the value sent
        if (key != null && value != null)
          return dao.create()
            .set("CODCTABCOINT", contaBancaria.asBigDecimal("CODCTABCOINT"))
            .set("IDTRANSACAO", idTransacao)
            .set("SITCOBRANCA", (tipoMov == CANCELADA) ? CANCELADA :  (tipoMov == BAIXA) ? CONCLUIDA : ATIVA)
            .set("DHEVENTO", TimeUtils.getNow())
            .set("NUFIN", vo.asBigDecimal("NUFIN"))
            .set("CODUSU", AuthenticationInfo.getCurrent().getUserID())
            .set("CODPARC", vo.asBigDecimal("CODPARC"))
            .set("TIPOMOV", tipoMov)
            .set("CAMPOALTERADO", key)
            .set("INFENVIADA", value.toString())
            .save();
        return dao.create()
                .set("CODCTABCOINT", contaBancaria.asBigDecimal("CODCTABCOINT"))
                .set("IDTRANSACAO", idTransacao)
                .set("SITCOBRANCA", (tipoMov == CANCELADA) ? CANCELADA : (tipoMov == BAIXA) ? CONCLUIDA : ATIVA )
                .set("DHEVENTO", TimeUtils.getNow())
                .set("NUFIN", vo.asBigDecimal("NUFIN"))
                .set("CODUSU", AuthenticationInfo.getCurrent().getUserID())
                .set("CODPARC", vo.asBigDecimal("CODPARC"))
                .set("TIPOMOV", tipoMov)
                .save();
	}

	/**
	 * Loads the Financeiro entity by its NUFIN primary key and returns it as a VO.
	 */
	private static DynamicVO getFinanceiroVO(EntityFacade dwfFacade, BigDecimal nufin) throws Exception {
		return (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", nufin);
	}

}
