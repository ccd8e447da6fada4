/*
 * Holds one agent record taken from a DynamicVO row: id, description, status, binary content,
 * character descriptor, inclusion time, notified flag and version. The constructor fills every
 * field from the row, and the setters change them later.
 */
package br.com.meldaria.agent;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.oem.model.OEMBean;
import br.com.meldaria.modelcore.profile.LicenseAppTasksStore;

import java.sql.Timestamp;

public class AgenteInfo {
	private String id;
	private String status;
	private String descricaoAgente;
	private Timestamp inclusao;
	private boolean notificado;
	private String versao;
	private byte[] conteudo;
	private char[] descritor;

	public String getStatus() {
		return status;
	}

	public Timestamp getInclusao() {
		return inclusao;
	}

	public void setVersao(String v) {
		this.versao = v;
	}
	/**
	 * Returns the stored array itself, so a caller writing into it also changes this record.
	 */
	public byte[] getConteudo() {
		return conteudo;
	}

	public String getDescricaoAgente() {
		return descricaoAgente;
	}

	/**
	 * Each column name comes from OEMBean.decryptString or LicenseAppTasksStore.decodeString,
	 * alternating between the two.
	 */
	public AgenteInfo(DynamicVO dynamicVO) {
		this.id = dynamicVO.asString(OEMBean.decryptString(""));
		this.descricaoAgente = dynamicVO.asString(LicenseAppTasksStore.decodeString(""));
		this.status = dynamicVO.asString(OEMBean.decryptString(""));
		this.conteudo = dynamicVO.asBlob(LicenseAppTasksStore.decodeString(""));
		this.descritor = dynamicVO.asClob(OEMBean.decryptString(""));
		this.inclusao = dynamicVO.asTimestamp(LicenseAppTasksStore.decodeString(""));
		this.notificado = dynamicVO.asBoolean(OEMBean.decryptString(""));
		this.versao = dynamicVO.asString(LicenseAppTasksStore.decodeString(""));
	}

	public void setStatus(String status2) {
		this.status = status2;
	}

	public String getVersao() {
		return versao;
	}
	// Decodes a string XOR-ed with the caller's class and method name.
	public static String decodeString(final String input) {
		// Element 1 of this trace is the method that called decodeString, so moving a call to
		// another class or method changes the key.
		final StackTraceElement[] stackTrace = new CloneNotSupportedException().getStackTrace();
		final StackTraceElement caller = stackTrace[1];
		final StringBuffer buffer = new StringBuffer(caller.getClassName());
		final String key = buffer.append(caller.getMethodName()).toString();
		final int unusedMask = (2 ^ 5) << 4 ^ 2 << 1;
		final int keyLength = key.length();
		final int inputLength = input.length();
		final char[] value = new char[inputLength];
		// Shifts bind tighter than XOR, so this is 80 ^ 3 = 83, and firstMask below is 16 ^ 1 =
		// 17.
		final int secondMask = 5 << 4 ^ 3;
		final int firstMask = 2 << 3 ^ 1;
		int keyIndex = keyLength - 1;
		final int lastKeyIndex = keyLength - 1;
		// Pairs of characters share one key character, working back from the end. For 5
		// characters, indices 4 and 3 use the last key character, 2 and 1 the one before it, and 0
		// the third from the end. The key index wraps to its end after passing the start.
		for (int index = inputLength - 1; index >= 0;) {
			value[index] = (char)(firstMask ^ (input.charAt(index) ^ key.charAt(keyIndex)));
			index--;
			if (index < 0) {
				break;
			}
			value[index] = (char)(secondMask ^ (input.charAt(index) ^ key.charAt(keyIndex)));
			index--;
			keyIndex--;
			if (keyIndex < 0) {
				keyIndex = lastKeyIndex;
			}
		}
		return new String(value);
	}
	public void setNotificado(boolean bool2) {
		this.notificado = bool2;
	}

	public void setDescritor(char[] chars) {
		this.descritor = chars;
	}

	public void setConteudo(byte[] ext2) {
		this.conteudo = ext2;
	}

	public void setId(String string) {
		this.id = string;
	}

	public boolean getNotificado() {
		return notificado;
	}

	public void setDescricaoAgente(String string) {
		this.descricaoAgente = string;
	}

	public String getId() {
		return id;
	}

	public void setInclusao(Timestamp date) {
		this.inclusao = date;
	}

	public char[] getDescritor() {
		return descritor;
	}
	
}
