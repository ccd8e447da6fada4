/*
 * Runs the same two checks before every insert and update. validaContabilizacao first defaults
 * CODCENCUS when CENCUSCONST is "S". It then loads the TipoOperacao for CODTIPOPER and rejects
 * TIPDT "J" for certain TIPMOV values. validarCamposNulos then requires CODPROJ, CODCENCUS or
 * CODCTACTB whenever the matching PROJCONST, CENCUSCONST or CTACTBCONST flag is "N". Because the
 * defaulting runs first, a filled CODCENCUS is already present when the null checks run.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class ParametroContabilizacaoListener extends PersistenceEventAdapter {
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        validaContabilizacao((DynamicVO) event.getVo());
        validarCamposNulos((DynamicVO) event.getVo());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        validaContabilizacao((DynamicVO) event.getVo());
        validarCamposNulos((DynamicVO) event.getVo());
    }

    private void validaContabilizacao(DynamicVO vo) throws Exception {
        if (("S".equals(vo.getProperty("CENCUSCONST")))
                && (vo.getProperty("CODCENCUS") == null)) {
            // CODCENCUS is filled with the string "0" only when it is null and CENCUSCONST is "S".
            vo.setProperty("CODCENCUS", BigDecimal.ZERO.toString());
        }

        EntityFacade dwf = EntityFacadeFactory.getDWFFacade();

        Collection tipoOperacao = dwf
                .findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao",
                        "this.CODTIPOPER = ?",
                        vo.asBigDecimal("CODTIPOPER")));

        // Takes the first matching operation type. If CODTIPOPER matches nothing,
        // iterator().next() throws NoSuchElementException.
        DynamicVO tipoOperacaoVO = (DynamicVO) tipoOperacao.iterator().next();

        // This is a substring search in "G-R-B-F", so a TIPMOV of G, R, B or F matches. For
        // example, "R" is found at index 2, while "V" gives -1 and passes. A null TIPMOV makes
        // indexOf throw.
        if ((("J".equals(vo.getProperty("TIPDT")))
                && ("G-R-B-F".indexOf(tipoOperacaoVO.asString("TIPMOV")) > -1))) {
            throw new Exception(
                    "Tipo da Data não pode ser de Juro/Multa Mês.");
        }

    }

    private void validarCamposNulos(DynamicVO contabilizacaoTopVO)
            throws Exception {
        contabilizacaoTopVO.asString("CTACTBCONST");
        // A flag of exactly "N" makes the matching code mandatory. Any other value, including
        // null, skips the check.
        if ("N".equals(contabilizacaoTopVO.asString("PROJCONST"))
                && StringUtils.getEmptyAsNull(contabilizacaoTopVO.asString("CODPROJ")) == null) {
            throw new PersistenceException("Quando Tipo de Projeto é Variável, Cód. Projeto não pode ser nulo.");
        }

        if ("N".equals(contabilizacaoTopVO.asString("CENCUSCONST"))
                && StringUtils.getEmptyAsNull(contabilizacaoTopVO.asString("CODCENCUS")) == null) {
            throw new PersistenceException(
                    "Quando Tipo de Centro de Resultado é Variável, Cód. Centro de Resultado não pode ser nulo.");
        }

        if ("N".equals(contabilizacaoTopVO.asString("CTACTBCONST"))
                && StringUtils.getEmptyAsNull(contabilizacaoTopVO.asString("CODCTACTB")) == null) {
            throw new PersistenceException(
                    "Quando Tipo de Conta Contábil é Variável, Conta Contábil não pode ser nula.");
        }
    }
}
