/*
 * Keeps one lazily created registry of platform services, each described by a ServiceDescriptor
 * that pairs a lookup name with a text description, the class that implements it, and lists of
 * argument and return descriptions. The private constructor fills the registry once, so
 * getInstance is the only way in and every caller sees the same descriptors. lookupService turns a
 * name into a fresh instance of the implementing class and copies the caller's config entries into
 * it. getArgumentType and listServices expose the descriptions so callers can discover what each
 * service accepts. The descriptions are metadata only: nothing here checks a config against them.
 */
package br.com.meldaria.modelcore;

import br.com.meldaria.modelcore.comercial.serasa.job.SerasaService;
import br.com.meldaria.platform.services.ConfirmacaoNotaService;
import br.com.meldaria.platform.services.EDIComercialService;
import br.com.meldaria.platform.services.FaturamentoService;
import br.com.meldaria.platform.services.RelatorioFormatadoService;
import br.com.meldaria.platform.services.ReportServices;
import br.com.meldaria.platform.services.SimulacaoFreteService;
import br.com.meldaria.platform.services.SystemNotificationService;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PlatformServiceFactory
{
	/**
	 * Created on the first getInstance call and never replaced afterwards.
	 */
	private static PlatformServiceFactory singleton;
	
	private Map<String,ServiceDescriptor> serviceDescriptors = new TreeMap<String,ServiceDescriptor>();
	
	private PlatformServiceFactory()
	{
		// Each block below builds one descriptor, attaches its arguments in the order written, and
		// registers it under its own name. That order is what getArgs and toString report.
		ServiceDescriptor reportSD = new ServiceDescriptor("@core:report.service", "Serviço para impressão de relatórios", ReportServices.class);
		reportSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("codemp", "BigDecimal", "Cód. da empresa", true));
		reportSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("nurfe", "BigDecimal", "Nro.único do relatório", true));
		reportSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("report.params", "Map<String, Object>", "Parâmetros para execução do relatório", true));
		reportSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("printer.name", "String", "Nome local da impressora", true));
		serviceDescriptors.put(reportSD.name, reportSD);

		ServiceDescriptor simulacaoFreteSD = new ServiceDescriptor("@core:simulacaofrete.service", "Serviço para simulação de frete", SimulacaoFreteService.class);
		simulacaoFreteSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("NUNOTA", "BigDecimal", "Nro. único nota", true));
		simulacaoFreteSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("CODPARCTRANSP", "BigDecimal", "Transportadora", true));
		simulacaoFreteSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("CODUSUAUTHINFO", "BigDecimal", "Cód. usuário para autenticação", true));
		// For return descriptions the name slot repeats the type string, and toString prints only
		// the type and description of a return.
		simulacaoFreteSD.addReturnDescription(new ServiceDescriptor.ArgumentDescription("Map<String, Object>", "Map<String, Object>", "Mapa contendo as seguintes informações: CODPARCTRANSP, VLRFRETE", false));
		serviceDescriptors.put(simulacaoFreteSD.name, simulacaoFreteSD);
		
		ServiceDescriptor faturamentoSD = new ServiceDescriptor("@core:faturamento.service", "Serviço para faturamento de pedidos", FaturamentoService.class);
		faturamentoSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("NUNOTA", "BigDecimal", "Nro. único nota", true));
		faturamentoSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("NUNOTACOLLECTION", "Collection", "Lista de Nro. único nota", true));
		faturamentoSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("CODTIPOPER", "BigDecimal", "TOP para faturamento", true));
		faturamentoSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("DTENTRADASAIDA", "Timestamp", "Data de entrada/saída", true));
		faturamentoSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("HRENTRADASAIDA", "Timestamp", "Hora de entrada/saída", true));
		faturamentoSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("DTFATURAMENTO", "Timestamp", "Data de faturamento", true));
		faturamentoSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("SERIE", "String", "Série", true));
		faturamentoSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("CODUSUAUTHINFO", "BigDecimal", "Cód. usuário para autenticação", true));
		faturamentoSD.addReturnDescription(new ServiceDescriptor.ArgumentDescription("Collection<BigDecimal>", "Collection<BigDecimal>", "Coleção de notas faturadas", false));
		serviceDescriptors.put(faturamentoSD.name, faturamentoSD);
		
		ServiceDescriptor confirmacaoNotaSD = new ServiceDescriptor("@core:confirmacao.nota.service", "Serviço para confirmação de notas/pedidos", ConfirmacaoNotaService.class);
		confirmacaoNotaSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("NUNOTA", "BigDecimal", "Nro. único nota", true));
		confirmacaoNotaSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("CODUSUAUTHINFO", "BigDecimal", "Cód. usuário para autenticação", true));
		confirmacaoNotaSD.addReturnDescription(new ServiceDescriptor.ArgumentDescription("Map<String, Object>", "Map<String, Object>", "Mapa contendo as seguintes informações: STATUSNOTA", false));
		serviceDescriptors.put(confirmacaoNotaSD.name, confirmacaoNotaSD);
		
		ServiceDescriptor systemNotification = new ServiceDescriptor("@core:system.notification.service", "Serviço para enviar avisos", SystemNotificationService.class);
		systemNotification.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("titulo", "String", "Título do aviso", true));
		systemNotification.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("descricao", "String", "Descrição do link do aviso", true));
		systemNotification.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("codUsu", "BigDecimal", "Cód. usuário destinatário", false));
		systemNotification.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("codGrupo", "BigDecimal", "Cód. grupo destinatário", false));
		systemNotification.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("codUsuRemetente", "BigDecimal", "Cód. usuário remetente", true));
		systemNotification.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("resolverLinkTelas", "Boolean", "Com essa opção o sistema procura por padrões que casam com telas, inserindo um link para abrir essas telas. Por exemplo: \"OS:123456\" é reconhecido como um número de Ordem de serviço e será trocado por um link que leva à tela de Ordem de serviço.", false));
		serviceDescriptors.put(systemNotification.name, systemNotification);
		
		ServiceDescriptor ediComercialSD = new ServiceDescriptor("@core:edi.comercial.service", "Geração de arquivo de remessa (EDI Comercial)", EDIComercialService.class);
		ediComercialSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("codLayout", "BigDecimal", "Cód. layout", true));
		ediComercialSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("parametros", "Collection<Map<String, Object>>", "Coleção de mapas contendo informações do parâmetro: codigo, nome e valor", false));
		ediComercialSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("emails", "String", "Lista de e-mails", false));
		ediComercialSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("contaSMTP", "String", "Pode-se escolher a conta SMTP a ser usada no envio de emails.", false));
		ediComercialSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("caminhoRepositorio", "String", "Pasta de destino no repositório de arquivos.", false));
		ediComercialSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("caminhoFTP", "String", "Diretório de destino no servidor FTP.", false));
		ediComercialSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("enderecoFTP", "String", "Endereço do servidor de FTP.", false));
		ediComercialSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("usuarioFTP", "String", "Nome do usuário de FTP.", false));
		ediComercialSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("senhaFTP", "String", "Senha para FTP.", false));
		serviceDescriptors.put(ediComercialSD.name, ediComercialSD);
		
		ServiceDescriptor imprimeRelatorioFormatadoSD = new ServiceDescriptor("@core:relatorio.formatado.platform.service", "Impressão de relatório formatado", RelatorioFormatadoService.class);
		imprimeRelatorioFormatadoSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("nuRfe", "BigDecimal", "Nro. Relatório", true));
		imprimeRelatorioFormatadoSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("parametros", "Map<String, Object>", "Coleção de parâmetros: nome e valor", false));
		imprimeRelatorioFormatadoSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("caminhoRepositorio", "String", "Pasta de destino no repositório de arquivos.", false));
		imprimeRelatorioFormatadoSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("caminhoFTP", "String", "Diretório de destino no servidor FTP.", false));
		imprimeRelatorioFormatadoSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("enderecoFTP", "String", "Endereço do servidor de FTP.", false));
		imprimeRelatorioFormatadoSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("usuarioFTP", "String", "Nome do usuário de FTP.", false));
		imprimeRelatorioFormatadoSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("senhaFTP", "String", "Senha para FTP.", false));
		serviceDescriptors.put(imprimeRelatorioFormatadoSD.name, imprimeRelatorioFormatadoSD);
		
		ServiceDescriptor serasaServiceSD = new ServiceDescriptor("@core:serasa.service", "Serviço de consulta ao serasa", SerasaService.class);
		serasaServiceSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("nuConsulta", "BigDecimal", "Nro. Consulta", false));
		serasaServiceSD.addArgumentDescription(new ServiceDescriptor.ArgumentDescription("parametros", "JsonObject", "Coleção de parâmetros: nome e valor", true));
		serviceDescriptors.put(serasaServiceSD.name, serasaServiceSD);
	}

	/**
	 * Returns a read-only view over the live map values, so callers cannot add or remove entries
	 * through it. The ServiceDescriptor objects inside are the shared ones, though, and their
	 * getArgs and getReturns lists are not wrapped.
	 */
	public Collection<ServiceDescriptor> listServices()
	{
		return Collections.unmodifiableCollection(serviceDescriptors.values());
	}
	
	/**
	 * Synchronized on the class so that two threads arriving first at the same moment cannot each
	 * build a registry. Every later call still takes the lock.
	 */
	public synchronized static PlatformServiceFactory getInstance()
	{
		if (singleton == null)
			singleton = new PlatformServiceFactory();
		return singleton;
	}

	public PlatformService lookupService(String serviceName, Map<String, Object> config)
	{
		// A name that is not in the registry ends in IllegalArgumentException with code
		// CORE_E01869. A null name fails earlier, because TreeMap.get with natural ordering throws
		// NullPointerException for a null key.
		ServiceDescriptor sd = serviceDescriptors.get(serviceName);
		PlatformService ps = null;
		if (sd != null)
		{
			// The cast sits inside the try. So a class without a usable no-argument constructor,
			// one that throws while constructing, and one that does not implement PlatformService
			// all end up wrapped in IllegalStateException with code CORE_E01870.
			try
			{
				ps = (PlatformService) sd.endPointClass.newInstance();
			}
			catch (Exception e)
			{
				throw (IllegalStateException)SKError.registry(TSLevel.ERROR,"CORE_E01870",new IllegalStateException(e));
			}
			
			// A null config skips the copy step, and the one-argument overload relies on this. An
			// empty map goes through the loop and makes no calls.
			if (config != null)
			{
				// Entries are applied in the map's own iteration order, so with a HashMap the
				// order of the set calls is not fixed.
				for (Iterator<Map.Entry<String, Object>> ite = config.entrySet().iterator(); ite.hasNext();)
				{
					Map.Entry<String, Object> entry = ite.next();
					ps.set(entry.getKey(), entry.getValue());
				}
			}
			return ps;
		}
		else
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR,"CORE_E01869",new IllegalArgumentException("Não existe um serviço disponível para essa solicitação: '" + serviceName + "'"));
	}
	
	/**
	 * Equivalent to passing a null config: it returns a bare instance with nothing set on it.
	 */
	public PlatformService lookupService(String serviceName)
	{
		return lookupService(serviceName, null);
	}
	
	/**
	 * Builds a new map from argument name to its description on each call, so changes to the
	 * returned map do not touch the registry. Only arguments are included, not return
	 * descriptions. An unknown name throws the same CORE_E01869 error as lookupService, and if two
	 * arguments shared a name the later one would win.
	 */
	public Map<String, ServiceDescriptor.ArgumentDescription> getArgumentType (String serviceName)
	{
		ServiceDescriptor sd = serviceDescriptors.get(serviceName);
		if (sd == null)
		{
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR,"CORE_E01869",new IllegalArgumentException("Não existe um serviço disponível para essa solicitação: '" + serviceName + "'"));
		}
		
		Map<String, ServiceDescriptor.ArgumentDescription> argType = new HashMap<>();
		for (ServiceDescriptor.ArgumentDescription arg : sd.getArgs())
		{
			argType.put(arg.name, arg);
		}
		return argType;
	}

	/**
	 * Only the enclosing factory can build descriptors, because the constructor is private. The
	 * add methods are package-private.
	 */
	public static class ServiceDescriptor
	{
		private String name;
		private String description;
		private List<ArgumentDescription> args;
		private List<ArgumentDescription> returns;
		/**
		 * A raw Class that lookupService instantiates reflectively. It must have a usable
		 * no-argument constructor and implement PlatformService.
		 */
		private Class endPointClass;

		private ServiceDescriptor(String name, String description, Class endPointClass)
		{
			this.name = name;
			this.description = description;
			this.args = new ArrayList<ArgumentDescription>();
			this.returns = new ArrayList<ArgumentDescription>();
			this.endPointClass = endPointClass;
		}
		
		public String getName()
		{
			return name;
		}

		public String getDescription()
		{
			return description;
		}
		
		void addArgumentDescription(ArgumentDescription ad)
		{
			args.add(ad);
		}

		/**
		 * Returns the backing list itself, not a copy, so changes a caller makes here are seen by
		 * getArgumentType and toString.
		 */
		public List<ArgumentDescription> getArgs()
		{
			return args;
		}
		
		void addReturnDescription(ArgumentDescription ad)
		{
			returns.add(ad);
		}

		public List<ArgumentDescription> getReturns()
		{
			return returns;
		}
		
		/**
		 * The output starts with "Service:" and "Description:" lines. Next comes an "Arguments:
		 * [n]" header followed by one block per argument, each ending in a blank line, or a single
		 * no-arguments line. Returns follow the same pattern but without the Name and Required
		 * lines.
		 */
		public String toString()
		{
			StringBuffer buf = new StringBuffer();
			
			buf.append("Service: ").append(name);
			buf.append("\nDescription: ").append(description);
			
			if (!args.isEmpty())
			{
				buf.append("\nArguments: [").append(args.size()).append("]\n");
				for (ArgumentDescription ad : args)
				{

					buf.append("\nName: ").append(ad.name);
					buf.append("\nType: ").append(ad.type);
					buf.append("\nDescription: ").append(ad.description);
					buf.append("\nRequired: ").append(ad.required);
					buf.append("\n");
				}
			}
			else
			{
				buf.append("\n No arguments");
			}

			if (!returns.isEmpty())
			{
				buf.append("\nReturns: [").append(returns.size()).append("]\n");
				for (ArgumentDescription ad : returns)
				{

					buf.append("\nType: ").append(ad.type);
					buf.append("\nDescription: ").append(ad.description);
					buf.append("\n");
				}
			}
			else
			{
				buf.append("\n No retunrs");
				buf.append("\n");
			}

			return buf.toString();
		}

		/**
		 * Set once in the constructor and exposed only through getters. The required flag is
		 * informational and nothing in this file enforces it.
		 */
		public static class ArgumentDescription
		{
			private String name;
			private String type;
			private String description;
			private boolean required;
			
			public ArgumentDescription(String name, String type, String description, boolean required)
			{
				this.name = name;
				this.type = type;
				this.description = description;
				this.required = required;
			}
			
			public String getName()
			{
				return name;
			}

			public String getType()
			{
				return type;
			}

			public String getDescription()
			{
				return description;
			}

			public boolean isRequired()
			{
				return required;
			}
		}
	}
	
}
