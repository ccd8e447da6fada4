/*
 * Handles register-A100 records around persistence events, passing the shared work to
 * EFDContribuicoesUtil. On insert it collects six key columns in a fixed order and passes them
 * with register code "A100". On update it rejects any change to those same six columns after the
 * shared edit handling has run. On delete it validates the record and then removes its A110, A111,
 * A120 and A170 children, all through one three-entry parameter map.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.HashMap;
import java.util.Map;

public class EFDContribuicoesRegA100Listener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

        DynamicVO efdContribuicoesRegA100VO = (DynamicVO) event.getVo();

        // Positions 0 to 5 hold IND_OPER, IND_EMIT, COD_PART, COD_SIT, SER and NUM_DOC. These are
        // the same columns, in the same order, that beforeUpdate refuses to let change.
        String[] keyFields = new String[6];
        keyFields[0] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegA100VO, "IND_OPER");
        keyFields[1] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegA100VO, "IND_EMIT");
        keyFields[2]= EFDContribuicoesUtil.getStringValue(efdContribuicoesRegA100VO, "COD_PART");
        keyFields[3]= EFDContribuicoesUtil.getStringValue(efdContribuicoesRegA100VO, "COD_SIT");
        keyFields[4] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegA100VO, "SER");
        keyFields[5] = EFDContribuicoesUtil.getStringValue(efdContribuicoesRegA100VO, "NUM_DOC");
        EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesRegA100VO, "A100", event.getJdbcWrapper(), keyFields);
        
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {

        DynamicVO efdContribuicoesRegA100VO = (DynamicVO) event.getVo();

        EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesRegA100VO);

        ModifingFields modFields = event.getModifingFields();

        // The check runs after resolverEdicaoRegistroEFDContribuicoes. Changing even one of the
        // six columns, for example only NUM_DOC, throws the error registered as CORE_E06768 out of
        // this hook.
        if(modFields.isModifingAny("IND_OPER,IND_EMIT,COD_PART,COD_SIT,SER,NUM_DOC")) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06768",
                    new Exception("Os campos Ind. tipo operação, Ind. emit. doc. fiscal, Cód. participante, Cód. "
                            + "situação doc. fiscal, Série doc. fiscal e Núm. doc. fiscal ou doc. intern. equiv "
                            + "fazem parte da chave do registro, portanto não podem ser alterados."));
        }

    }

    public void beforeDelete(PersistenceEvent event) throws Exception {

        final DynamicVO efdContribuicoesRegA100VO = (DynamicVO) event.getVo();

        //valida se o arquivo esta confimado ou nao
        EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesRegA100VO);

        // REGNIV1 and CODEMPESTAB are set up as in the A010 listener, with typeFieldName 0 and 1.
        // CHAVE is added with typeFieldName 0. Each bean uses one column name for both
        // fieldNameOrigem and fieldNameDestino.
        EFDContribuicoesUtil.ParamsBean paramRegNiv1 = new EFDContribuicoesUtil.ParamsBean();
        paramRegNiv1.fieldNameOrigem = "REGNIV1";
        paramRegNiv1.fieldNameDestino = "REGNIV1";
        paramRegNiv1.typeFieldName = 0;

        EFDContribuicoesUtil.ParamsBean paramCodEmpEstab = new EFDContribuicoesUtil.ParamsBean();
        paramCodEmpEstab.fieldNameOrigem = "CODEMPESTAB";
        paramCodEmpEstab.fieldNameDestino = "CODEMPESTAB";
        paramCodEmpEstab.typeFieldName = 1;

        EFDContribuicoesUtil.ParamsBean paramChave = new EFDContribuicoesUtil.ParamsBean();
        paramChave.fieldNameOrigem = "CHAVE";
        paramChave.fieldNameDestino = "CHAVE";
        paramChave.typeFieldName = 0;

        // Keys 1 to 3 hold the three beans, and this one map is reused unchanged for all four
        // child removals below.
        Map<Integer, EFDContribuicoesUtil.ParamsBean> mapParametros = new HashMap<Integer, EFDContribuicoesUtil.ParamsBean>();
        mapParametros.put(1, paramRegNiv1);
        mapParametros.put(2, paramCodEmpEstab);
        mapParametros.put(3, paramChave);

        // These four calls run in sequence after validarArquivoConfirmado. If one throws, the ones
        // after it do not run, so a failure on A120, for example, leaves the A170 rows untouched.
        EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegA100VO, "A110", mapParametros);
        EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegA100VO, "A111", mapParametros);
        EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegA100VO, "A120", mapParametros);
        EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesRegA100VO, "A170", mapParametros);

    }

}
