/*
 * Validates prospect partners and tracks their proposal status. An insert validates CNPJ/CPF,
 * fills DTCAD when it is missing or when the record is being copied, and sets STATUSPROPOSTA to
 * "N". An update revalidates only when CGC_CPF changes, and it stores in a field whether
 * STATUSPROPOSTA is changing. afterUpdate then reads that field and raises a client event when the
 * new status is "D". The pair relies on one listener instance handling both halves of the same
 * update.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorCpfCnpj;
import com.meldaria.util.WrapperUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

public class ParceiroProspectListener extends PersistenceEventAdapter {
	
	/**
	 * Carries the status-change flag from beforeUpdate to afterUpdate. Its initial false means an
	 * afterUpdate with no prior beforeUpdate does nothing.
	 */
	private Boolean modifingStatus = false;

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO parceiroProspectVO = (DynamicVO) event.getVo();
        // A copied record gets a fresh DTCAD, so it does not keep the source record's registration
        // date.
        boolean duplicandoProspect = JapeSession.getPropertyAsBoolean("is.copying.record", false);

        validaCgcCpf(parceiroProspectVO);

        // sem data de cadastro ou duplicando o prospect
        if ((parceiroProspectVO.asTimestamp("DTCAD") == null) || duplicandoProspect) {
            parceiroProspectVO.setProperty("DTCAD", new Timestamp(System.currentTimeMillis()));
        }
        
        // Every new prospect starts as "N", replacing any value supplied or copied.
        parceiroProspectVO.setProperty("STATUSPROPOSTA", "N");
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        // Edits that leave CGC_CPF untouched skip validation, so other fields of an older record
        // can still be changed.
        if (event.getModifingFields().isModifing("CGC_CPF"))
            validaCgcCpf((DynamicVO) event.getVo());
        
        modifingStatus = event.getModifingFields().isModifing("STATUSPROPOSTA");
    }
    
    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
    	verificaStatusProposta(event);
    }

    /**
     * Valida o CNPJ/CPF do prospect quando o parâmetro global
     * <b>serv.os.prevenda.prospect.validar.cgccpf</b> está ativo. Usuários cujos códigos constam no
     * parâmetro global <b>usu.prevenda.cad.prosp.cpfcnpj.zerado</b> podem deixar o CNPJ/CPF vazio
     * ou zerado. Também impede que o CNPJ/CPF já esteja cadastrado em outro prospect.
     *
     * @param novoProspectVO prospect que está sendo inserido ou alterado
     * @throws Exception geral
     */
    private void validaCgcCpf(DynamicVO novoProspectVO) throws Exception {
        boolean validarCgcCpf = WrapperUtils.getBooleanOrFalse(MGECoreParameter.getParameter("serv.os.prevenda.prospect.validar.cgccpf"));

        // When the parameter does not read as true, no document rule applies, including the
        // duplicate check.
        if (!validarCgcCpf)
            return;

        // An empty TIPPESSOA counts as missing and is refused.
        String tipoPessoa = StringUtils.getEmptyAsNull(novoProspectVO.asString("TIPPESSOA"));

        if (tipoPessoa == null) {
            throw new PersistenceException("Tipo de pessoa é obrigatório!");
        }

        String cgcCpf = StringUtils.getEmptyAsNull(novoProspectVO.asString("CGC_CPF"));
        // String.matches must match the whole value, so "000" counts as all zeros while "0001"
        // does not.
        String onlyZerosOnAnyLength = "^0+";

        if ((cgcCpf == null) || cgcCpf.matches(onlyZerosOnAnyLength)) {
            BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
            String paramUsuarios = (String) MGECoreParameter.getParameter("usu.prevenda.cad.prosp.cpfcnpj.zerado");
            List listasUsuarios = ListBuilder.buildNumericListFromParameter(paramUsuarios);

            // Only users listed in the parameter may leave the document blank or all zeros. Their
            // value is normalized to eleven zeros for type F or fourteen for J, and the return
            // skips the check-digit and duplicate checks.
            if (listasUsuarios.contains(codUsuLogado)) {
                if ("F".equals(tipoPessoa)) {
                    novoProspectVO.setProperty("CGC_CPF", "00000000000");
                } else if ("J".equals(tipoPessoa)) {
                    novoProspectVO.setProperty("CGC_CPF", "00000000000000");
                } else {
                    throw new PersistenceException("Tipo de pessoa inválido!");
                }

				return;
			} else {
				// Other users may not leave the field blank. An all-zero value from them falls
				// through to the check-digit validation below.
				if (cgcCpf == null) {
					throw new PersistenceException("O campo CNPJ/CPF é obrigatório!");
				}
            }
        }

        ValidadorCpfCnpj cpfCnpj = new ValidadorCpfCnpj();

        // Type 1 is used for individuals (F) and type 2 for companies (J). Any other TIPPESSOA is
        // refused.
        if ("F".equals(tipoPessoa)) {
            cpfCnpj.setTypenumber(1);
        } else if ("J".equals(tipoPessoa)) {
            cpfCnpj.setTypenumber(2);
        } else {
            throw new PersistenceException("Tipo de pessoa inválido!");
        }

        cpfCnpj.setNumber(cgcCpf);

        if (!cpfCnpj.isValid())
            throw new PersistenceException("CNPJ/CPF inválido!");

        // CGC/CPF não pode estar cadastrado com outro código pap
        FinderWrapper finder = new FinderWrapper("ParceiroProspect", "RTRIM(this.CGC_CPF) = ? AND this.CODPAP <> ?", new Object[] { cgcCpf, novoProspectVO.asBigDecimal("CODPAP") });
        Collection<DynamicVO> prospects = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);

        if (!prospects.isEmpty()) {
            DynamicVO parcProspVO = prospects.iterator().next();
            String apelidoVendedor = StringUtils.getEmptyAsNull(parcProspVO.asString("Vendedor.APELIDO"));
            String nomeVendedor = StringUtils.getEmptyAsNull(parcProspVO.asString("NOMEPAP"));
            StringBuffer msg = new StringBuffer(64);
            
            // Card proposals get a shorter message. Other prospects name the seller's nickname and
            // the prospect name of the first duplicate found.
            if (novoProspectVO.asBoolean("ISPROPOSTACARTAO")) {
				msg.append("A Proposta com o CPF ").append(cgcCpf);
				msg.append("\nj\u00e1 foi cadastrada no sistema.");
			} else {
	            msg.append("O Prospect de CNPJ/CPF ").append(cgcCpf);
	            msg.append("\nj\u00e1 foi cadastrado");
	            
	            msg.append(" pelo Vendedor ").append(apelidoVendedor);
	            msg.append("\ncom nome ").append(nomeVendedor).append(".");
            }
            
            throw new PersistenceException(msg.toString());
        }
	}

    /**
     * Sends the client event only when the same update changed STATUSPROPOSTA and the saved value
     * is "D".
     */
    private void verificaStatusProposta(PersistenceEvent event){
		if (modifingStatus){
			DynamicVO vo = (DynamicVO) event.getVo();
			if("D".equals(vo.asString("STATUSPROPOSTA"))) {
    			ServiceContext.getCurrent().addClientEvent("br.com.meldaria.opcredito.convertprospect", null);
			}

		}
    }
}
