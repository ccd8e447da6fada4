/*
 * Keeps a single system notice, identified by SYS_VERBETA, warning that a beta version is running
 * against production invoicing, and runs its check at most about once an hour per instance.
 * executar first asks exibirMensagem whether enough time has passed since ultimaExecucao. It then
 * opens a Jape session and reads the "versao" property to decide whether the build is a
 * development version. It also queries TGFEMP for any company with NFE or NFSE equal to 1. If both
 * hold, it creates the AvisoSistema record unless one already exists; otherwise it deletes any
 * such record.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SystemProperties;
import br.com.meldaria.skw.environment.utils.SkwVersion;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

public class VersaoBetaAviso implements IAvisoSistema {

    /**
     * Used both by the finder and as the IDENTIFICADOR of a created record, so a run creates a
     * record only when the finder returns none.
     */
    private static final String ID_AVISO = "SYS_VERBETA";

    /**
     * Minimum gap, compared with a strict greater-than in exibirMensagem.
     */
    private static final  long INTERVALO_MINUTOS = 60;

    /**
     * Null until the first run; it is set in the finally block, so a failing run also postpones
     * the next check.
     */
    private Timestamp ultimaExecucao;
    
    @Override
    public void executar() throws Exception {
        if (!exibirMensagem()) {
            return;
        }
        JapeSession.SessionHandle hndl = null;
        JdbcWrapper jdbc = null;
        try {
            hndl = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            FinderWrapper finderAviso = new FinderWrapper("AvisoSistema", "this.IDENTIFICADOR = ?", new Object[] { ID_AVISO });

            // Stays true if reading or parsing the version throws, since that exception is
            // swallowed; the decision then rests only on the company query.
            boolean isBeta = true;
            try {
                String versionId = StringUtils.getNullAsEmpty(SystemProperties.asString("versao"));
                SkwVersion version = new SkwVersion(versionId);
                isBeta = version.isDesenvolvimento();
            } catch (Exception e) {
            }

            NativeSql sql = new NativeSql(jdbc);
            sql.setReuseStatements(true);
            // PRODUCAO appears twice but is bound once to 1; any returned row means at least one
            // company has NFE or NFSE set to 1.
            sql.appendSql("SELECT 1 FROM TGFEMP WHERE NFE = :PRODUCAO OR NFSE = :PRODUCAO");
            sql.setNamedParameter("PRODUCAO", 1);
            ResultSet rs = sql.executeQuery();

            // Because of short-circuit evaluation, the result set is only read when the version is
            // beta.
            if (isBeta && rs.next()) {

                StringBuilder descricao = new StringBuilder();
                descricao.append(
                        "Você está utilizando uma versão <b>Beta</b>. Esse tipo de versão <b>não</b> passa");
                descricao.append("<br>pelo processo de testes e homologação, portanto podem existir erros ou");
                descricao.append("<br>inconsistências em rotinas <b>críticas</b>.");
                descricao.append("<br><br>Foi detectado que você está em um ambiente de <b>produção</b> para rotina de");
                descricao.append("<br>envio de <b>Notas Fiscais</b>. Isso poderá acarretar problemas no envio.");

                String solucao = "Para esse tipo de ambiente <b>não</b> é recomendável utilizar a versão <b>Beta.</b>";

                DynamicVO avisoVO = null;

                // Lookup failures are swallowed, leaving avisoVO null, so a new record is created.
                try {
                    Collection<DynamicVO> avisos = dwfFacade.findByDynamicFinderAsVO(finderAviso);

                    if (avisos.size() > 0) {
                        avisoVO = avisos.iterator().next();
                    }
                } catch (Exception e) {
                }

                // An existing notice is left untouched; its text is not refreshed.
                if (avisoVO == null) {
                    avisoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AvisoSistema");
                    avisoVO.setProperty("TITULO", "Versão Beta");
                    avisoVO.setProperty("DESCRICAO", descricao.toString());
                    avisoVO.setProperty("SOLUCAO", solucao);
                    avisoVO.setProperty("TIPO", "S");
                    avisoVO.setProperty("IDENTIFICADOR", ID_AVISO);
                    avisoVO.setProperty("IMPORTANCIA", IAvisoSistema.Importancia.ALTISSIMA.getValue());

                    dwfFacade.createEntity("AvisoSistema", (EntityVO) avisoVO);
                }
            } else {
                // Removes the notice once the version is not beta or no company matches.
                dwfFacade.removeByCriteria(finderAviso);
            }
        } finally {
            this.ultimaExecucao = new Timestamp(System.currentTimeMillis());
            JapeSession.close(hndl);
            JdbcWrapper.closeSession(jdbc);
        }
    }


    /**
     * Returns true on the first call, or when the difference exceeds INTERVALO_MINUTOS; a
     * difference of exactly 60 returns false.
     */
    private boolean exibirMensagem() {
        if (this.ultimaExecucao == null) {
            return true;
        } else {
            if (TimeUtils.getDifferenceInMinutes(this.ultimaExecucao,
                    new Timestamp(System.currentTimeMillis())) > INTERVALO_MINUTOS) {
                return true;
            }
        }
        return false;
    }
}
