/*
 * Validates and fills prospect records around insert and update. On insert it checks the CPF/CNPJ,
 * stamps DTCAD when it is empty or the record is being copied, and forces STATUSPROPOSTA to N. On
 * update it rechecks the document only when CGC_CPF changes, and it remembers in a field whether
 * STATUSPROPOSTA changed, so that afterUpdate can send a client event when the new status is D.
 * The document check is switched on by a parameter and lets listed users save an all-zero
 * placeholder. Otherwise it validates the number by person type and rejects numbers already used
 * by another prospect.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorCpfCnpj;
import com.meldaria.util.WrapperUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

public class ParceiroProspectListener extends PersistenceEventAdapter
{
	/**
	 * beforeUpdate sets this field and afterUpdate reads it, so the two callbacks must run in that
	 * order for the same record.
	 */
	private Boolean modifingStatus = false;
	
	@Override
	public void beforeInsert(final PersistenceEvent event) throws Exception
	{
		final DynamicVO parceiroProspectVO = (DynamicVO) event.getVo();
		
		// When the session marks the insert as a copy, DTCAD is overwritten with the current time
		// even if the copied record carried a date.
		final boolean duplicandoProspect = JapeSession.getPropertyAsBoolean("is.copying.record", false);
		
		validaCgcCpf(parceiroProspectVO);
		
		if (parceiroProspectVO.asTimestamp("DTCAD") == null || duplicandoProspect)
		{
			parceiroProspectVO.setProperty("DTCAD", new Timestamp(System.currentTimeMillis()));
		}
		
		// Every new prospect starts with proposal status N, whatever value was sent.
		parceiroProspectVO.setProperty("STATUSPROPOSTA", "N");
	}
	
	@Override
	public void beforeUpdate(final PersistenceEvent event) throws Exception
	{
		if (event.getModifingFields().isModifing("CGC_CPF"))
		{
			validaCgcCpf((DynamicVO) event.getVo());
		}
		
		
		// The flag is reassigned on every update, so a true left over from an earlier update does
		// not reach the next afterUpdate.
		modifingStatus = event.getModifingFields().isModifing("STATUSPROPOSTA");
	}
	
	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {
		
		verificaStatusProposta(event);
		
	}
	
	private void validaCgcCpf(final DynamicVO novoProspectVO) throws Exception
	{
		// When the parameter is missing or false, the whole check is skipped, including the
		// person-type check and the duplicate search.
		final boolean validarCgcCpf = WrapperUtils.getBooleanOrFalse(MGECoreParameter.getParameter("serv.os.prevenda.prospect.validar.cgccpf"));
		if (!validarCgcCpf) return;
		
		final String tipoPessoa = StringUtils.getEmptyAsNull(novoProspectVO.asString("TIPPESSOA"));
		if (tipoPessoa == null)
		{
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02847", new PersistenceException("Tipo de pessoa é obrigatório!"));
		}
		
		String cgcCpf = StringUtils.getEmptyAsNull(novoProspectVO.asString("CGC_CPF"));
		// matches() must fit the whole string, so only values made entirely of zeros match, for
		// example 000 or 00000000000.
		String onlyZerosOnAnyLength = "^0+";
		
		if (cgcCpf == null || cgcCpf.matches(onlyZerosOnAnyLength))
		{
			final BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
			final String paramUsuarios = (String) MGECoreParameter.getParameter("usu.prevenda.cad.prosp.cpfcnpj.zerado");
			final List listasUsuarios = ListBuilder.buildNumericListFromParameter(paramUsuarios);
			
			// Users listed in the parameter may save an empty or all-zero number. It becomes 11
			// zeros for F or 14 zeros for J, and the return skips the digit and duplicate checks.
			if (listasUsuarios.contains(codUsuLogado))
			{
				if ("F".equals(tipoPessoa))
				{
					novoProspectVO.setProperty("CGC_CPF", "00000000000");
				}
				else if ("J".equals(tipoPessoa))
				{
					novoProspectVO.setProperty("CGC_CPF", "00000000000000");
				}
				else
				{
					throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02849", new PersistenceException("Tipo de pessoa inválido!"));
				}
				
				return;
			}
			
			// An unlisted user who sends an all-zero number skips this error and falls through to
			// the digit validation below.
			if (cgcCpf == null)
			{
				throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02848", new PersistenceException("O campo CNPJ/CPF é obrigatório!"));
			}
		}
		
		final ValidadorCpfCnpj cpfCnpj = new ValidadorCpfCnpj();
		
		// F and J choose different validator types; any other TIPPESSOA is rejected with
		// CORE_E02849.
		if ("F".equals(tipoPessoa))
		{
			cpfCnpj.setTypenumber(1);
		}
		else if ("J".equals(tipoPessoa))
		{
			cpfCnpj.setTypenumber(2);
		}
		else
		{
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02849", new PersistenceException("Tipo de pessoa inválido!"));
		}
		
		cpfCnpj.setNumber(cgcCpf);
		if (!cpfCnpj.isValid())
		{
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02850", new PersistenceException("CNPJ/CPF inválido!"));
		}
		
		// RTRIM ignores trailing spaces in stored numbers. CODPAP <> excludes the record itself,
		// so an update that keeps its own number is not reported as a duplicate.
		final FinderWrapper finder = new FinderWrapper("ParceiroProspect", "RTRIM(this.CGC_CPF) = ? AND this.CODPAP <> ?", new Object[]{cgcCpf, novoProspectVO.asBigDecimal("CODPAP")});
		final Collection<DynamicVO> prospects = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
		
		//Verifica se o CNPJ/CPF já foi cadastrado anteriormente
		if (!prospects.isEmpty())
		{
			// Only the first matching prospect is named in the message.
			final DynamicVO parcProspVO = prospects.iterator().next();
			final String apelidoVendedor = StringUtils.getEmptyAsNull(parcProspVO.asString("Vendedor.APELIDO"));
			final String nomeVendedor = StringUtils.getEmptyAsNull(parcProspVO.asString("NOMEPAP"));
			final StringBuffer msg = new StringBuffer(64);
			
			// Card proposals get a shorter message that leaves out the seller and name.
			if(novoProspectVO.asBoolean("ISPROPOSTACARTAO"))
			{
				msg.append("A Proposta com o CPF ").append(cgcCpf);
				
				msg.append("\nj\u00e1 foi cadastrada no sistema.");
			}else {
				msg.append("O Prospect de CNPJ/CPF ").append(cgcCpf);
				
				msg.append("\nj\u00e1 foi cadastrado").append(" pelo Vendedor ").append(apelidoVendedor);
				
				msg.append("\ncom nome ").append(nomeVendedor).append(".");				
			}
			
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02851", new PersistenceException(msg.toString()));
		}
	}
	
	/**
	 * The client event is sent only when the status changed in this update and now equals D; a
	 * record that was already D and left untouched sends nothing.
	 */
	private void verificaStatusProposta(PersistenceEvent event) {	
		
		if(modifingStatus) {
			
			DynamicVO vo = (DynamicVO) event.getVo();
			if("D".equals(vo.asString("STATUSPROPOSTA"))) {
				
				ServiceContext.getCurrent().addClientEvent("br.com.meldaria.opcredito.convertprospect", null);
				
			}			
			
		}
		
	}
}
