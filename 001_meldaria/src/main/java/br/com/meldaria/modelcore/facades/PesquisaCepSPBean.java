/*
 * Answers two postal-code requests by writing XML into the response body. One resolves an address
 * code and a city code to state, city name, street name and street-type description. The other
 * validates a postal code, reads local data and, depending on a system parameter, asks up to three
 * remote providers in a fixed order, stopping at the first that returns addresses. Local and
 * remote results are merged by resolveCepResponse, and each address list is written by
 * buildResponse, so the replies share one shape.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.PesquisaCepHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.SessionBean;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class PesquisaCepSPBean extends BaseSPBean implements SessionBean
{
    /**
     * Registered under the helper's class name, so the provider warnings below land in that logger
     * category rather than this class's.
     */
    private static Logger log = Logger.getLogger(PesquisaCepHelper.class.getName());

    /**
     * Reads the required codend and codcid from the params child and appends one localizacao
     * element when the address exists. When no address row matches, nothing is appended and no
     * error is raised. Any failure, including a missing parameter, goes through
     * MGEModelException.throwMe, and finally closes the JDBC session.
     */
    public void obterDadosLocalizacao(ServiceContext ctx) throws MGEModelException
    {
        JdbcWrapper jdbc = null;
        try
        {
            EntityFacade entity = EntityFacadeFactory.getDWFFacade();
            jdbc = entity.getJdbcWrapper();
            jdbc.openSession();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codEnd = XMLUtils.getRequiredContentChildAsBigDecimal(params, "codend");
            BigDecimal codCid = XMLUtils.getRequiredContentChildAsBigDecimal(params, "codcid");

            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT");
            sql.appendSql("  UFS.UF,");
            sql.appendSql("  CID.NOMECID,");
            sql.appendSql("  EDR.NOMEEND,");
            sql.appendSql("  EDR.TIPO ");
            sql.appendSql("FROM TSIEND EDR ");
            // The city join matches the CODCID parameter alone, not a column of the address row,
            // so city and state come from the given city code. If that code matches no city, UF
            // and NOMECID are null while the street fields are still filled.
            sql.appendSql("  LEFT JOIN TSICID CID ON CID.CODCID=:CODCID ");
            sql.appendSql("  LEFT JOIN TSIUFS UFS ON UFS.CODUF=CID.UF ");
            sql.appendSql("WHERE EDR.CODEND=:CODEND");

            sql.setNamedParameter("CODEND", codEnd);
            sql.setNamedParameter("CODCID", codCid);

            ResultSet rset = sql.executeQuery();
            if(rset.next())
            {
                // The raw TIPO code is turned into its description by the helper before being
                // written.
                String tipo = PesquisaCepHelper.descricaoTipoLogradouro(rset.getString("TIPO"));
                Element localizacao = new Element("localizacao");
                XMLUtils.addContentElement(localizacao, "UF", rset.getString("UF"));
                XMLUtils.addContentElement(localizacao, "NOMECID", rset.getString("NOMECID"));
                XMLUtils.addContentElement(localizacao, "NOMEEND", rset.getString("NOMEEND"));
                XMLUtils.addContentElement(localizacao, "TIPO", tipo);

                ctx.getBodyElement().addContent(localizacao);
            }

        }
        catch(Exception e)
        {
            MGEModelException.throwMe(e);
        } finally
        {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Parameter mge.core.tipo.consulta.automatica.cep drives the lookup: 0 returns with nothing
     * added, 1 serves local data whenever it exists, and other values still consult the providers.
     * Any exception raised inside is re-registered as CORE_E04348 with its message appended.
     */
    public void obterDadosDoCep(ServiceContext ctx) throws MGEModelException
    {
        JapeSession.SessionHandle hnd = null;
        try
        {

            Integer tipoConsultaCep = MGECoreParameter.getParameterAsInt("mge.core.tipo.consulta.automatica.cep");

            // consulta automática de CEP desativada
            if(tipoConsultaCep.intValue() == 0)
            {
                return;
            }

            hnd = JapeSession.open();
            Element request = ctx.getRequestBody();

            String cep = request.getChildText("cep");

            if (StringUtils.isEmpty(cep))
            {
                throw SKError.registry(TSLevel.ERROR, "CORE_E04349", new MGEModelException("CEP não informado."));
            }


            // remove a pontuação do CEP
            cep = cep.replaceAll("\\.", "").replaceAll("-", "");
            // Example: "01.310-100" becomes "01310100", 8 characters, and passes; "1310-100"
            // becomes 7 and is rejected.
            if (cep.length() != 8)
            {
                throw SKError.registry(TSLevel.ERROR, "CORE_E04350", new MGEModelException("CEP com quantidade de caracteres: " + cep.length() + ", in\u00e1lido."));
            }

            List<PesquisaCepHelper.Endereco> cepsLocal = PesquisaCepHelper.obterDadosDoCepLocal(cep);

            // caso o cep exista na base (localmente) e a atualização automática por cep está como ATIVA SOMENTE NA INCLUSAO
            if(cepsLocal.size() > 0 && tipoConsultaCep.intValue() == 1)
            {
                ctx.getBodyElement().addContent(buildResponse(cepsLocal));
                return;
            }

            List<PesquisaCepHelper.Endereco> cepsResolved = new ArrayList<PesquisaCepHelper.Endereco>();
            //caso cepsLocal= 0, serão inseridos novos ceps se existirem.
            // se cepsLocal > 0 e atualizacao está em SEMPRE ATIVA então NÃO poderá inserir novos ceps, somente atualizar.
            Boolean canInsert = (cepsLocal.size() == 0 || tipoConsultaCep.intValue() == 1);
            // Holds only the latest provider failure, which is reported only if no provider
            // returns anything.
            Exception error = null;

            //prioridade 1
            try
            {
                // If a provider throws, cepsResolved keeps its previous, still empty value, so the
                // size check falls through to the next provider.
                cepsResolved = PesquisaCepHelper.obterDadosDoCepCorreios(cep, canInsert);
            } catch(Exception e)
            {
                error = e;
                log.warn("Erro ao resolver cep pelo provedor Correios.", e);
            }

            if(cepsResolved.size() > 0)
            {
                ctx.getBodyElement().addContent(resolveCepResponse(cepsResolved, cepsLocal, canInsert));
                return;
            }


            //prioridade 2, faz a consulta no webservice caso não tenha sido localizado nos correios
            try
            {
                cepsResolved = PesquisaCepHelper.obterDadosDoCepRepublicaVirtual(cep, canInsert);
            } catch(Exception e)
            {
                error = e;
                log.warn("Erro ao resolver cep pelo provedor RepublicaVirtual.", e);
            }

            if(cepsResolved.size() > 0)
            {
                ctx.getBodyElement().addContent(resolveCepResponse(cepsResolved, cepsLocal, canInsert));
                return;
            }

            //prioridade 3
            try
            {
                cepsResolved = PesquisaCepHelper.obterDadosDoCepViaCep(cep, canInsert);
            } catch(Exception e)
            {
                error = e;
                log.warn("Erro ao resolver cep pelo provedor ViaCep.", e);
            }

            if(cepsResolved.size() > 0)
            {
                ctx.getBodyElement().addContent(resolveCepResponse(cepsResolved, cepsLocal, canInsert));
                return;
            }

            //Faz o tratamento de algum erro encontrado do web service
            if(cepsLocal != null && cepsLocal.size() > 0)
            {
                ctx.getBodyElement().addContent(buildResponse(cepsLocal));
            }

            if(error != null)
            {
                throw SKError.registry(TSLevel.ERROR, "CORE_E04351", new MGEModelException(error.getMessage()));
            }
            throw SKError.registry(TSLevel.ERROR, "CORE_E04352", new MGEModelException("Não foi possivel resolver o CEP " + cep));

        } catch(Exception e)
        {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04348", new MGEModelException("Erro ao obter dados do CEP: "+ e.getMessage()));
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Builds the reply from the first remote and first local entries. When inserting is not
     * allowed, both exist and the helper reports different descriptions, the reply holds only the
     * local entry updated from the remote one. Otherwise it is the remote list when there is no
     * local data and the local list when there is. Example: one local entry, a remote entry with
     * another description and insert false give one updated entry.
     */
    private Element resolveCepResponse(List<PesquisaCepHelper.Endereco> cepsWebServices, List<PesquisaCepHelper.Endereco> cepsFromLocal, Boolean insert) throws Exception
    {
        PesquisaCepHelper.Endereco cepFromWebService = cepsWebServices.get(0);
        PesquisaCepHelper.Endereco cepLocal = null;

        if(cepsFromLocal != null && cepsFromLocal.size() > 0)
        {
            cepLocal = cepsFromLocal.get(0);
        }

        List<PesquisaCepHelper.Endereco> cepsResponse = new ArrayList<PesquisaCepHelper.Endereco>();

        if(!insert && cepFromWebService != null && cepLocal != null && PesquisaCepHelper.isDescriptionsDifferent(cepFromWebService, cepLocal))
        {
            cepsResponse.add(PesquisaCepHelper.updateAddress(cepLocal, cepFromWebService));
        } else if(cepsFromLocal.isEmpty())
        {
            cepsResponse = cepsWebServices;
        } else
        {
            cepsResponse = cepsFromLocal;
        }

        return buildResponse(cepsResponse);
    }

    /**
     * Writes a ceps element whose quantidade attribute is the count, with one enderecos child of
     * nine attributes per address; an empty list yields quantidade "0" and no children.
     */
    private Element buildResponse(List<PesquisaCepHelper.Endereco> ceps)
    {
        Element cepsElem = new Element("ceps");
        cepsElem.setAttribute("quantidade", Integer.valueOf(ceps.size()).toString());
        for (PesquisaCepHelper.Endereco endereco : ceps)
        {
            Element enderecosElem = new Element("enderecos");
            XMLUtils.addAttributeElement(enderecosElem, "cep", endereco.getCep());
            XMLUtils.addAttributeElement(enderecosElem, "codBairro", endereco.getCodBairro());
            XMLUtils.addAttributeElement(enderecosElem, "codCid", endereco.getCodCid());
            XMLUtils.addAttributeElement(enderecosElem, "codEnd", endereco.getCodEnd());
            XMLUtils.addAttributeElement(enderecosElem, "codUf", endereco.getCodUf());
            XMLUtils.addAttributeElement(enderecosElem, "descBairro", endereco.getDescBairro());
            XMLUtils.addAttributeElement(enderecosElem, "descCid", endereco.getDescCid());
            XMLUtils.addAttributeElement(enderecosElem, "descEnd", endereco.getDescEnd());
            XMLUtils.addAttributeElement(enderecosElem, "descUf", endereco.getDescUf());

            cepsElem.addContent(enderecosElem);
        }

        return cepsElem;
    }

}
