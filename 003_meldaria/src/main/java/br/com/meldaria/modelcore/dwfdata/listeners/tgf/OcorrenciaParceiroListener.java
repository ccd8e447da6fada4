/*
 * Blocks an occurrence from being saved as default (PADRAO = 'S') when another default occurrence
 * already exists for the same IDREGISTRO, or when the occurrence has keyword rows. For IDREGISTRO
 * "3" the uniqueness also depends on SITPARC. Inserts are checked whenever PADRAO is 'S'. Updates
 * are checked only when PADRAO, IDREGISTRO or SITPARC change and the result is still 'S'. Both
 * paths call validaExistenciaDePadrao, which throws to abort the write.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;

public class OcorrenciaParceiroListener
    extends PersistenceEventAdapter
{
    /**
     * IDREGISTRO value for which a default must also be unique per SITPARC, not just per record
     * type.
     */
    private static String CCF = "3";

    @Override
    public void beforeInsert(PersistenceEvent event)
        throws Exception
    {
        DynamicVO vo = (DynamicVO)event.getVo();
        if ("S".equals(vo.asString("PADRAO")))
        {
            validaExistenciaDePadrao(vo);
        }
    }


    @Override
    public void beforeUpdate( PersistenceEvent event ) throws Exception
    {
        ModifingFields modifingFields = event.getModifingFields();
        DynamicVO vo = (DynamicVO) event.getVo();

        // An update that clears PADRAO, or touches none of the three key fields, is never checked,
        // even if a conflict already exists.
        if ( modifingFields.isModifingAny("PADRAO,IDREGISTRO,SITPARC") && "S".equals( vo.asString("PADRAO") ) )
        {
            validaExistenciaDePadrao(vo);
        }
    }


    private void validaExistenciaDePadrao( DynamicVO vo ) throws Exception
    {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // CODOCC <> ? leaves the record itself out, so re-saving an occurrence that is already the
        // default does not conflict with itself.
        String where = " this.PADRAO = 'S' AND this.IDREGISTRO = ? AND this.CODOCC <> ? ";
        String mensagemErro = "A ocorrência %s, já está definida como padrão para esse tipo de registro";

        Object[] parametros = null;

        // Example: IDREGISTRO "3" with SITPARC null is compared as SITPARC = 0, because
        // asBigDecimalOrZero turns null into zero.
        if ( CCF.equals( vo.asString("IDREGISTRO") ) )
        {
            where += " AND this.SITPARC = ?";
            mensagemErro +=  " e esta situação.";
            parametros = new Object[]{ vo.asString("IDREGISTRO"), vo.asBigDecimal("CODOCC"), vo.asBigDecimalOrZero("SITPARC") };
        }
        else
        {
            parametros = new Object[]{ vo.asString("IDREGISTRO"), vo.asBigDecimal("CODOCC") };
            mensagemErro +=  ".";
        }

        Collection ocorrencias = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("OcorrenciaParceiro", where.toString(), parametros ) );

        // The %s in the message gets the CODOCC of the first conflicting default found. The suffix
        // was already chosen to match the branch above.
        if (!ocorrencias.isEmpty())
        {
            DynamicVO ocorrenciaVO = (DynamicVO)ocorrencias.iterator().next();
            throw new Exception(String.format(mensagemErro, new Object[] { ocorrenciaVO.asBigDecimal("CODOCC").toString() }));
        }

        // Keywords are linked by CODOCC, so any PalavraOcorrencia row for this occurrence rejects
        // it as default.
        Collection palavrasChave = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("PalavraOcorrencia", "this.CODOCC = ?", new Object[] { vo.asBigDecimal("CODOCC") }));
        if (!palavrasChave.isEmpty())
        {
            throw new Exception("Ocorrência marcada como \"Padrão\" não pode conter palavras chave.");
        }
    }
}
