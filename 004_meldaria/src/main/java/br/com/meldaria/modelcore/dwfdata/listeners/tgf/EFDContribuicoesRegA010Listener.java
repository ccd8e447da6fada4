/*
 * Passes register-A010 persistence events to EFDContribuicoesUtil, with register code "A010" on
 * insert. On delete it validates the record and then removes its "A100" children. For that removal
 * it passes a map of two ParamsBean entries that name REGNIV1 and CODEMPESTAB.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

import java.util.HashMap;
import java.util.Map;

public class EFDContribuicoesRegA010Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

        DynamicVO efdContribuicoesRegA010VO = (DynamicVO) event.getVo();

        EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegA010VO, "A010", event.getJdbcWrapper());

    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {

        DynamicVO efdContribuicoesRegA010VO = (DynamicVO) event.getVo();

        EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegA010VO);

    }

    public void beforeDelete(PersistenceEvent event) throws Exception {

        final DynamicVO efdContribuicoesRegA010VO = (DynamicVO) event.getVo();

        //valida se o arquivo esta confimado ou nao
        EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegA010VO);

        // Each ParamsBean uses one column name for both fieldNameOrigem and fieldNameDestino.
        // REGNIV1 gets typeFieldName 0 and CODEMPESTAB gets 1, the same pairing the A100 listener
        // uses for these two columns.
        EFDContribuicoesUtil.ParamsBean paramRegNiv1 = new EFDContribuicoesUtil.ParamsBean();
        paramRegNiv1.fieldNameOrigem = "REGNIV1";
        paramRegNiv1.fieldNameDestino = "REGNIV1";
        paramRegNiv1.typeFieldName = 0;

        EFDContribuicoesUtil.ParamsBean paramCodEmpEstab = new EFDContribuicoesUtil.ParamsBean();
        paramCodEmpEstab.fieldNameOrigem = "CODEMPESTAB";
        paramCodEmpEstab.fieldNameDestino = "CODEMPESTAB";
        paramCodEmpEstab.typeFieldName = 1;

        // The map is built fresh on every delete with Integer keys 1 and 2. It goes to the
        // four-argument form of removerRegistroFilho, unlike the A001 listener's call, and only
        // after validarArquivoConfirmado has returned.
        Map<Integer, EFDContribuicoesUtil.ParamsBean> mapParametros = new HashMap<Integer, EFDContribuicoesUtil.ParamsBean>();
        mapParametros.put(1, paramRegNiv1);
        mapParametros.put(2, paramCodEmpEstab);

        EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegA010VO, "A100", mapParametros);

    }

}
