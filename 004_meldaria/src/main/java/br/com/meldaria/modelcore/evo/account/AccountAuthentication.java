/*
 * Resolves the user name for an account login, either from a user and password pair or from a
 * token. The credentials path checks the user and returns at once. The token path refreshes an
 * invalid token, may record a device and fetches the full token. It then derives the user name
 * from a known user code, a device id or the account's e-mail addresses.
 */
package br.com.meldaria.modelcore.evo.account;

import br.com.meldaria.modelcore.evo.account.exception.AccountTokenInvalidException;
import br.com.meldaria.modelcore.evo.account.exception.AccountUserNotFoundException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.List;

public class AccountAuthentication
{
	private String token;
	private BigDecimal codUsu;
	private String nomeUsu;
	private String deviceId;
	private String enviorement;
	private String accountUser;
	private String password;

	public AccountAuthentication(String token, String nomeUsu, String deviceId, String enviorement, String accountUser, String password)
	{
		this.token = token;
		this.nomeUsu = nomeUsu;
		this.deviceId = deviceId;
		this.enviorement = enviorement;
		this.accountUser = accountUser;
		this.password = password;
	}

	public void authenticate() throws Exception
	{
		String accountToken = token;
		// Both values must be non-empty to take this path, and then the token is never checked and
		// codUsu stays null.
		if ((StringUtils.getEmptyAsNull(accountUser) != null) && (StringUtils.getEmptyAsNull(password) != null))
		{
			nomeUsu = AccountHelper.getNomeUsuByCredentials(accountUser, password);

			if (nomeUsu == null)
			{
				throw SKError.registry(TSLevel.WARNING, null, new Exception("AccountUserUnlinkedException"));
			}

			AccountHelper.validaUsuarioInterface(nomeUsu);
			return;

		}

		if (!AccountHelper.validateToken(accountToken))
		{
			// A null from the refresh is rejected by the check below. getToken still returns the
			// constructor value, not this refreshed one.
			accountToken = AccountHelper.updateToken(accountToken);
		}
		if (accountToken == null)
		{
			throw SKError.registry(TSLevel.ERROR, "CORE_E06551", new AccountTokenInvalidException("Token inválido. Por favor, tente novamente."));
		}
		if (nomeUsu != null)
		{
			// This is only set when a user name was given. If the lookup returns null, the flow
			// falls through to the device or e-mail branch.
			codUsu = AccountHelper.getCodUsuByNomeUsu(nomeUsu);


			if (!StringUtils.isEmpty(enviorement))
			{
				AccountHelper.createAccountDevice(accountToken, codUsu, nomeUsu, enviorement);
			}
		}
		String accountFullToken = AccountHelper.getFullTokenAccount(accountToken);

		if (StringUtils.isEmpty(accountFullToken))
		{
			throw SKError.registry(TSLevel.ERROR, "CORE_E06552", new AccountUserNotFoundException(accountToken));
		}

		if (codUsu != null)
		{
			AccountHelper.updateStoreAccountInfo(accountFullToken, codUsu);
			nomeUsu = AccountHelper.getNomeUsuByCodUsu(codUsu);
			return;
		}
		if (deviceId != null)
		{
			BigDecimal codUsuDevice = AccountHelper.getCodUsuByDevice(deviceId, accountFullToken);
			nomeUsu = AccountHelper.getNomeUsuByCodUsu(codUsuDevice);
			return;
		}
		List<String> emails = AccountHelper.getEmailsByAccountToken(accountFullToken);
		nomeUsu = AccountHelper.getUsers(emails, accountFullToken);
	}

	public String getNomeUsu()
	{
		return nomeUsu;
	}

	public String getToken()
	{
		return token;
	}

	public String getDeviceId()
	{
		return deviceId;
	}
}
