/*
 * Builds a periodic system alert listing NF-e signing certificates that are close to expiry or
 * already expired, replacing any earlier alert of the same identifier. executar first asks
 * shouldBeRun whether a day has passed since ultimaExecucao, then opens a JapeSession and gets the
 * certificate elements from getCertAhExpirarSanNFe. It deletes the previous alerts and their user
 * responses, packs one HTML block per certificate into chunks of at most TAMANHO_DESCRICAO UTF-8
 * bytes, and creates one AvisoSistema record per chunk. ultimaExecucao is per-instance state, so
 * the daily spacing holds only while the same object is reused.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.nfe.AssinadorNFe;
import br.com.meldaria.nfe.SanNFe;
import br.com.meldaria.nfe.util.CertificationRegister;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.security.cert.CertificateExpiredException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jdom.Element;

public class CertificadosNFeAviso implements IAvisoSistema 
{
	private final String ID_AVISO = "SYS_CERTIFICADOSNFE";
	/**
	 * 24*60 = 1440 minutes; shouldBeRun needs strictly more than this since the last recorded
	 * pass.
	 */
	private static final long INTERVALO_MINUTOS = 24*60;
	private static final int TAMANHO_DESCRICAO = 1900; //limita o tamanho de um split na criação do aviso (em bytes)
	/**
	 * Stays null until a pass records it; the outer catch in executar leaves it unchanged, so the
	 * next call tries again.
	 */
	private Timestamp ultimaExecucao;
	
	public void executar() throws Exception
	{
		boolean mostraLogAviso = false;
		
		try
		{
			// If the parameter cannot be read, logging stays off but the check still runs.
			mostraLogAviso = MGECoreParameter.getParameterAsBoolean("mge.log.job.aviso.certificado.sannfe");
		}
		catch (Exception e) 
		{
			System.out.println("Não foi possível carregar o parâmetro APRELOGSCHED.");
			e.printStackTrace();
		}
		
		if(!shouldBeRun(mostraLogAviso)) return;
		
		JapeSession.SessionHandle hndl = null;
		try
		{
			hndl = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			Collection<Element> certificados = null;
			try
			{
				certificados = getCertAhExpirarSanNFe(mostraLogAviso);
			}
			catch(Exception e)
			{
				System.out.println("Erro no diagnóstico de certificados de emissão de NF-e: Não foi possível obter lista de certiticados.");
				e.printStackTrace();
				// Recording the time here makes a failed lookup wait the full interval too; the
				// old alerts are left in place because deletion comes later.
				ultimaExecucao = new Timestamp(System.currentTimeMillis());
				return;
			}
			
			// Remove os avisos anteriores lidos pelo usuário
			FinderWrapper finderAvisoLidos = new FinderWrapper("RespostaAvisoSistema","" +
																" EXISTS(SELECT 1 FROM TSIAVI AVI WHERE AVI.IDENTIFICADOR = ? AND this.NUAVISO = AVI.NUAVISO)", new Object[] {ID_AVISO});
			
			// Responses are matched through an EXISTS on the alerts with this identifier, so they
			// must be deleted before the alerts or the subquery would find nothing.
			dwfFacade.removeByCriteria(finderAvisoLidos);			
			
			// Remove os avisos anteriores não lidos pelo o usuário
			FinderWrapper finderAviso = new FinderWrapper("AvisoSistema", "this.IDENTIFICADOR = ?", new Object[] {ID_AVISO}); 
			dwfFacade.removeByCriteria(finderAviso);
			
			// Old alerts are deleted even when the list is empty, so the alert disappears once no
			// certificate qualifies.
			if(!certificados.isEmpty())
			{
				List<String> lisAvisos = new ArrayList<String>();
				String tituloDescr = "Existem certificados que estão próximos de expirar ou já expiraram, " +
										"isto pode comprometer as rotinas de geração de Notas Fiscais " +
										"Eletrônicas (NF-e e NFS-e)" +
										"<br/>Informação dos certififados digitais que estão expirando:";
				
				StringBuilder descrCompleta = new StringBuilder(tituloDescr);
				// 1-based position of the certificate being handled; after the last one it exceeds
				// the collection size and triggers the final flush.
				int proxCertDaLista = 1;
				
				for(Element cert : certificados)
				{
					StringBuilder descricao = new StringBuilder();
					
					descricao.append("\n<br/><br/><b>CNPJ ou CPF:</b> ");
					descricao.append(cert.getAttributeValue("cnpj"));

					descricao.append("\n<br/><b>Empresa:</b> ");
					descricao.append(cert.getAttributeValue("razsoc"));
					
					descricao.append("\n<br/><b>Validade ini.:</b> ");
					descricao.append(cert.getAttributeValue("valIni"));
					
					descricao.append("\n<br/><b>Validade fin.:</b> ");
					descricao.append(cert.getAttributeValue("valFin"));

					descricao.append("\n<br/><b>");
					descricao.append(Boolean.valueOf(cert.getAttributeValue("expirado"))?"Dias já expirados: ":"Dias para expirar: ");
					descricao.append("</b>");
					// abs drops any sign from the day count, since the label chosen from expirado
					// already says whether the days are past or remaining.
					descricao.append(new BigDecimal(cert.getAttributeValue("dias")).abs());
					
					descricao.append("\n<br/><b>Arquivo: </b>");
					descricao.append(cert.getAttributeValue("filename"));
					
					/*
					 * Verifica se o aviso ultrapassou o tamanho definido para o aviso
					 * Se sim, quebra e cria um novo aviso. 
					 */
					if((descrCompleta.toString().getBytes("UTF-8").length + descricao.toString().getBytes("UTF-8").length) <= TAMANHO_DESCRICAO)
						descrCompleta.append(descricao);
					else
					{
						// Example: with the buffer at 1500 bytes and a 500-byte entry, 2000 >
						// 1900, so the buffer is saved and a new one starts with the title plus
						// this entry; an entry that alone exceeds the limit is still kept whole.
						lisAvisos.add(descrCompleta.toString());
						descrCompleta.setLength(0);
						descrCompleta.append(tituloDescr);
						descrCompleta.append(descricao);
					}
					proxCertDaLista++;
					// The check follows the append, so the last chunk already holds the last
					// entry; with 3 certificates the counter reaches 4 > 3 after the third.
					if(proxCertDaLista > certificados.size())
						lisAvisos.add(descrCompleta.toString());
				}
				
				for(String descricao : lisAvisos)
				{
					// Every chunk gets the same title and ID_AVISO, so the next run's deletion by
					// identifier removes all of them.
					DynamicVO cerAvisoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("AvisoSistema");
					cerAvisoVO.setProperty("TITULO", "Certificados digitais para emissão de nota fiscal eletrônica estão expirando");
					cerAvisoVO.setProperty("DESCRICAO", descricao.toString());
					cerAvisoVO.setProperty("SOLUCAO", "Entre em contato com a entidade emissora do certificado digital para renovar seu certificado.");
					cerAvisoVO.setProperty("TIPO", "S");
					cerAvisoVO.setProperty("IDENTIFICADOR", ID_AVISO);
					cerAvisoVO.setProperty("IMPORTANCIA", Importancia.MEDIA.getValue());
					dwfFacade.createEntity("AvisoSistema", (EntityVO) cerAvisoVO);
				}
			}
			else if(mostraLogAviso)
				System.out.println("[LOG_AVISO_CERTIFICADO] - Erro no diagnóstico de certificados de emissão de NF-e: Não foi possível obter lista de certiticados.");
			
			ultimaExecucao = new Timestamp(System.currentTimeMillis());
		}
		catch(Exception e)
		{
			System.out.println("Não foi possível efetuar verificação de certificados NFe.");
			e.printStackTrace();
			return;
		}
		finally
		{
			JapeSession.close(hndl);
		}
	}

	/**
	 * Returns detached certificate elements whose remaining days are below the configured
	 * threshold, each filled with validity dates, an expired flag, the day count and a company
	 * name looked up by CNPJ or CPF.
	 */
	@SuppressWarnings("deprecation")
	private Collection<Element> getCertAhExpirarSanNFe(boolean mostraLogAviso) throws Exception
	{
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		long dataHoraAtual = System.currentTimeMillis();
		
		BigDecimal numDias = (BigDecimal) MGECoreParameter.getParameter("mge.dias.aviso.expirar.certificado.sannfe");
		// A certificate is kept when its day difference is strictly below this value.
		int numDiasMostraTela = numDias.intValue();
		Collection<Element> certificadosAhExpirar = new ArrayList<Element>();
		SimpleDateFormat sf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		Collection<Element> certificados = CertificationRegister.getInstance().carregarCertificadosElement();
		AssinadorNFe assinadorNFe =null;
		SanNFe.getInstance();
		for (Element  element : certificados)
		{
			// Detaching frees the element from its parent so it can be changed and returned on its
			// own.
			Element certElem = (Element)element.detach();
			String cnpj = certElem.getAttributeValue("cnpj");
			
			assinadorNFe = null;
			try
			{
				// When no signer can be obtained for the CNPJ, the certificate is skipped without
				// being reported in the alert.
				assinadorNFe = AssinadorNFe.getInstance(cnpj);
			}
			catch(Exception ignored)
			{
				if(mostraLogAviso)
				{
					System.out.println("[LOG_AVISO_CERTIFICADO] - Assinador NFe não encontrado para o CNPJ: " + cnpj);
					ignored.printStackTrace();
				}
			}
			
			if(assinadorNFe != null)
			{
				Timestamp dataFin = new Timestamp(assinadorNFe.getX509Certificate().getNotAfter().getTime());
				int dif = TimeUtils.getDifference(dataFin, new Timestamp(dataHoraAtual), false);
				
				if(mostraLogAviso)
					System.out.println(	"[LOG_AVISO_CERTIFICADO] - Data de expiração do Certificado NF-e: " + TimeUtils.formataDDMMYYYYHHMMSS(dataFin) + 
										" /nRestam: " + dif + " dias para o vencimento.");
				
				// Example: with a threshold of 30, a difference of 12 is kept and 30 is not.
				if(dif < numDiasMostraTela)
				{
					certElem.setAttribute("dias", Integer.toString(dif));
					boolean expired = false;
					try
					{
						// checkValidity throws CertificateExpiredException once the current time
						// is past notAfter, which sets the expired flag.
						assinadorNFe.getX509Certificate().checkValidity();
					}
					catch (CertificateExpiredException cee)
					{
						expired = true;
					}
					// These attributes are dropped from the returned element; executar reads only
					// the attributes set here and cnpj and filename.
					certElem.removeAttribute("passw");
					certElem.removeAttribute("alias");
					certElem.setAttribute("valIni", sf.format(assinadorNFe.getX509Certificate().getNotBefore()));
					certElem.setAttribute("valFin", sf.format(assinadorNFe.getX509Certificate().getNotAfter()));
					certElem.setAttribute("expirado", Boolean.toString(expired));
					String razSoc = "CNPJ não encontado no cadastro";
					
					Collection result = null;
					
					String where = null;
					// More than 11 characters after trimming is treated as a CNPJ and searched in
					// CGC, otherwise as a CPF in CPFRESP; the query itself uses the untrimmed
					// value.
					if(cnpj.trim().length() > 11)
						where = "this.CGC = ?";
					else
					{
						where = "this.CPFRESP = ?";
						razSoc = "CPF do responsável não encontado no cadastro"; 
					}
					
					result = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Empresa",where , new Object[] { cnpj }));
					
					if(!result.isEmpty())
					{
						// When several companies match, only the first one's name is used.
						DynamicVO vo = (DynamicVO) result.iterator().next();
						razSoc = vo.asString("RAZAOSOCIAL");
					}
					
					certElem.setAttribute("razsoc", razSoc);
					certificadosAhExpirar.add(certElem);
				}
			}
		}
		return certificadosAhExpirar;
	}
	
	private boolean shouldBeRun(boolean mostraLogAviso)
	{
		// The first call on an instance always runs.
		if(ultimaExecucao == null)
			return true;
		
		// Example: last pass at 08:00; at 08:00 the next day the difference is 1440, which is not
		// greater than 1440, so the check waits until a later call.
		if(TimeUtils.getDifferenceInMinutes(ultimaExecucao, new Timestamp(System.currentTimeMillis())) > INTERVALO_MINUTOS)
		{
			if(mostraLogAviso)
			{
				if(ultimaExecucao != null)
					System.out.println("[LOG_AVISO_CERTIFICADO] - Ultima execução: " + TimeUtils.formataDDMMYYYYHHMMSS(ultimaExecucao));
				else
					System.out.println("[LOG_AVISO_CERTIFICADO] - Primeira execução: " + TimeUtils.formataDDMMYYYYHHMMSS(new Timestamp(System.currentTimeMillis())));
			}
			return true;
		}
		
		if(mostraLogAviso)
		{
			if(ultimaExecucao != null)
				System.out.println("[LOG_AVISO_CERTIFICADO] - Ultima tentativa de execução: " + TimeUtils.formataDDMMYYYYHHMMSS(ultimaExecucao));
			else
				System.out.println("[LOG_AVISO_CERTIFICADO] - Primeira tentativa de  execução: " + TimeUtils.formataDDMMYYYYHHMMSS(new Timestamp(System.currentTimeMillis())));
		}
			
		return false;
	}
}
