/*
 * Checks question relations, which link a dependent question to a master question. On insert, it
 * refuses template-derived or table-type questions, runs the circular-relation detector and gives
 * the relation the next ORDEM under its master. On update, only the circular check and the DHALTER
 * stamp are repeated.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tpq;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class RelacaoPerguntaListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO vo                 = (DynamicVO) event.getVo();

        //Obtém as perguntas da relação
        BigDecimal codPergDependente = (BigDecimal) vo.getProperty("CODPERGDEP");
        BigDecimal codPergMestre    = (BigDecimal) vo.getProperty("CODPERGMESTRE");

        //Não permitir relação de perguntas com a pergunta do tipo 'Tabela'
        DynamicVO pergMestre      = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Pergunta",new Object[]    { codPergMestre });
        // Both questions are loaded so their CODPERGTAB and TIPO can be checked.
        DynamicVO pergDependente  = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Pergunta",new Object[] { codPergDependente });
        if(pergMestre.getProperty("CODPERGTAB") != null || pergDependente.getProperty("CODPERGTAB") != null)
            throw new PersistenceException("Não é possível vincular uma Pergunta subordinada a uma Tabela.");
        String tipoPergMestre = (String)pergMestre.getProperty("TIPO");
        String tipoPergDependente = (String)pergDependente.getProperty("TIPO");
        // Substring test on "7-8": "7" gives 0 and "8" gives 2, so both count as tables.
        boolean pergMestreEhTabela = "7-8".indexOf(tipoPergMestre) > -1;
        boolean pergDependenteEhTabela = "7-8".indexOf(tipoPergDependente) > -1;
        if (pergMestreEhTabela || pergDependenteEhTabela)
            throw new PersistenceException("Não é possível vincular uma Pergunta do tipo 'Tabela'.");

        //Verifica se a relação causaria um referência circular
        DetectorRelacionamentoCircularPergunta relacionamentoCircular = new DetectorRelacionamentoCircularPergunta(codPergDependente, codPergMestre, event.getJdbcWrapper());
        // Runs before ORDEM is assigned, so a rejected relation takes no order number.
        relacionamentoCircular.detectar();

        //Atribui a ordem da relação. Deduz pela maior ordem das relações da pergunta mestre.
        NativeSql queryOrdem = new NativeSql(event.getJdbcWrapper());
        queryOrdem.appendSql("SELECT MAX(ORDEM) FROM TPQDPD WHERE CODPERGMESTRE = ?");
        queryOrdem.addParameter(codPergMestre);

        ResultSet rs = queryOrdem.executeQuery();
        int maxOrdem = 0;
        // MAX over no rows gives SQL NULL, which getInt reads as 0, so the first relation of a
        // master gets ORDEM 1. If the highest ORDEM is 4, the new relation gets 5.
        if (rs.next()) maxOrdem = rs.getInt(1);

        vo.setProperty("ORDEM", BigDecimalUtil.valueOf((maxOrdem + 1)));
        vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        // The circular check repeats only when either end of the relation changes. ORDEM is not
        // recomputed on update.
        if (event.getModifingFields().isModifingAny("CODPERGDEP,CODPERGMESTRE")) {
            DetectorRelacionamentoCircularPergunta relacionamentoCircular = new DetectorRelacionamentoCircularPergunta((BigDecimal) vo.getProperty("CODPERGDEP"), (BigDecimal) vo.getProperty("CODPERGMESTRE"), event.getJdbcWrapper());
            relacionamentoCircular.detectar();
        }

        vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));

        event.getModifingFields().setReavaliate(true);
    }

}
