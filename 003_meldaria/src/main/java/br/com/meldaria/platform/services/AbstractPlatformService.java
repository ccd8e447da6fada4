package br.com.meldaria.platform.services;

import br.com.meldaria.modelcore.PlatformService;

/**
 * Base dos servi&ccedil;os da plataforma registrados no PlatformServiceFactory: cada servi&ccedil;o
 * recebe os argumentos por nome em set e faz o trabalho em execute.
 */
public abstract class AbstractPlatformService implements PlatformService {
}
