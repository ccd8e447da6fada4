/*
 * Before each insert and update, rewrites the access bitmap of permission records and stamps them
 * with version 2. The bitmap arrives as a hex string, is parsed into a BigInteger, adjusted by
 * forcarAcessoConsulta, and written back as hex. An empty or non-hex string makes the BigInteger
 * constructor throw NumberFormatException.
 */
package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.data.vo.PermissaoVO;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigInteger;

public class PermissaoListener extends PersistenceEventAdapter {
    public void beforeInsert(PersistenceEvent event) throws Exception {
        PermissaoVO vo = (PermissaoVO) event.getVo();
        vo.setAcesso(forcarAcessoConsulta(new BigInteger(vo.getAcesso(), 16)));
        vo.setVersao(BigDecimalUtil.valueOf(2L));
    }

    public void beforeUpdate(PersistenceEvent event) throws Exception {
        PermissaoVO vo = (PermissaoVO) event.getVo();
        vo.setAcesso(forcarAcessoConsulta(new BigInteger(vo.getAcesso(), 16)));
        vo.setVersao(BigDecimalUtil.valueOf(2L));
        event.getModifingFields().setReavaliate(true);
    }

    private String forcarAcessoConsulta(BigInteger bitmapAccess) {
        int iniDomIncluir = MGEAuthorizationManager.getInicioDominioPadrao(1); // Incluir
        int iniDomConsultar = MGEAuthorizationManager.getInicioDominioPadrao(4); // Consultar
        // Transfere da permissão incluir para consulta
        if (bitmapAccess.testBit(iniDomIncluir + 0)) bitmapAccess = bitmapAccess.setBit(iniDomConsultar + 0);
        // limpa flag
        if (bitmapAccess.testBit(iniDomIncluir + 0)) bitmapAccess = bitmapAccess.clearBit(iniDomConsultar + 2);

        if (bitmapAccess.testBit(iniDomIncluir + 2) && !bitmapAccess.testBit(iniDomConsultar + 0)) bitmapAccess = bitmapAccess.setBit(iniDomConsultar + 2);

        // The result is lowercase hex with no leading zeros.
        return bitmapAccess.toString(16);
    }
}
