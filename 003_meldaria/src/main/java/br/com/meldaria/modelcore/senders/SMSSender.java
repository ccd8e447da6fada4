package br.com.meldaria.modelcore.senders;

import org.smslib.COutgoingMessage;
import org.smslib.CService;

public final class SMSSender {

	/**
	 * Envia mensagens SMS através de um modem conectado a porta serial especificada.
	 *
	 * @param celNumber numero destino da mensagem seguido do codigo de area e o <b>+</b>, + cod_pais + cod_area + numero_cel (ex: +5500900000000).
	 * @param txtMsg texto da mensagem (max. 160 caracteres).
	 * @param modemPort porta serial do modem.
	 * @param baudrate baudRate da porta serial, valores comuns 9600, 57600 e 115200.
	 * @param simPin codigo PIN do modem, normalmente 0000 ou 1234
	 * @return true, se ocorreu sucesso no envio, false, caso contrario.
	 */
	public static boolean send(String celNumber, String txtMsg, String modemPort, int baudrate, String simPin) {
		if (celNumber == null) {
			throw new IllegalArgumentException("Número de celular não informado!");
		}
		boolean ret = false;
		CService srv = new CService(modemPort, baudrate, "", ""); // porta serial e baudRate
		srv.setLogger(null);
		srv.setSimPin(simPin); // codigo PIN
		srv.setSmscNumber("");

		try {
			srv.connect();
			COutgoingMessage msg = new COutgoingMessage(celNumber, txtMsg); // numero + msg
			msg.setMessageEncoding(1);
			msg.setStatusReport(false);
			msg.setValidityPeriod(8);
			srv.sendMessage(msg);
			srv.disconnect();
			ret = true;
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Efetua uma conexao com o modem e retorna uma serie de informacoes sobre o mesmo.
	 *
	 * @param modemPort
	 * @param baudrate
	 * @return String contendo as informacoes do modem separadas por '\n'.
	 */
	public static String showDeviceInfo(String modemPort, int baudrate) {
		StringBuffer info = new StringBuffer();
		CService srv = new CService(modemPort, baudrate, "", "");
		srv.setLogger(null);
		srv.setSimPin("0000");
		srv.setSmscNumber("");
		try {
			srv.connect();
			info.append("\n Fabricante  : ");
			info.append(srv.getDeviceInfo().getManufacturer());
			info.append("\n Modelo      : ");
			info.append(srv.getDeviceInfo().getModel());
			info.append("\n Serial No   : ");
			info.append(srv.getDeviceInfo().getSerialNo());
			info.append("\n IMSI        : ");
			info.append(srv.getDeviceInfo().getImsi());
			info.append("\n S/W Versão  : ");
			info.append(srv.getDeviceInfo().getSwVersion());
			info.append("\n Bateria     : ");
			info.append(srv.getDeviceInfo().getBatteryLevel());
			info.append("%");
			info.append("\n Sinal       : ");
			info.append(srv.getDeviceInfo().getSignalLevel());
			info.append("%");
			srv.disconnect();
		} catch (Exception e) {
			info.append("Erro de comunicação com o dispositivo!");
			e.printStackTrace();
		}
		return info.toString();
	}
}
