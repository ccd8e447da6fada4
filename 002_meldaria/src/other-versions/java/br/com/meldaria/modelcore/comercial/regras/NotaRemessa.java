/*
 * Before a note is updated, rejects the change with error CORE_E03585 when ValidadorNotaRemessa
 * says the note must generate a remessa but its remessa partner is not valid.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.ValidadorNotaRemessa;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class NotaRemessa extends RegraAdapter {
    private static final long serialVersionUID = 4966266362845105993L;

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        // The old state is validated, so the check sees the values as stored before this update,
        // not the incoming ones.
        DynamicVO notaVO = (DynamicVO) ctx.getPrePersistEntityState().getOldVO();
        ValidadorNotaRemessa validador = new ValidadorNotaRemessa();
        validador.inicializaNota(notaVO);

        if ((validador.deveGerarRemessa()) && (!validador.isParceiroRemessaValido())) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03585", new IllegalStateException("Parceiro da nota de remessa não está configurado!"));
        }
    }
}
