/*
 * Holds one permission record whose id, permission name, authorization flag and authorization
 * timestamp are copied from a DynamicVO in the constructor and then exposed by plain getters and
 * setters. A static helper rebuilds a string by XOR-ing each character with a key built from its
 * caller's class and method names.
 */
package br.com.meldaria.agent;

import br.com.meldaria.jape.vo.DynamicVO;

import java.sql.Timestamp;

public class PermissaoAgenteInfo {
  private Timestamp dhAutorizacao;
  private String permissao;
  private String id;
  private String autorizado;

  /**
   * The VO is read only once here; the setters below change only this object's fields.
   */
  public PermissaoAgenteInfo(DynamicVO vo) {
    // Identificador do registro.
    this.id = vo.asString(AgentClassLoader.decryptString(""));
    // Nome da permissão.
    this.permissao = vo.asString(AgentClassLoader.decryptString(""));
    // Indica se a permissão foi marcada como autorizada.
    this.autorizado = vo.asString(AgentClassLoader.decryptString(""));
    // Momento em que a autorização foi concedida.
    this.dhAutorizacao = vo.asTimestamp(AgentClassLoader.decryptString(""));
  }

  public Timestamp getDhAutorizacao() {
    return this.dhAutorizacao;
  }

  /**
   * The input is walked from its last character backward. Each key character serves two positions:
   * the later one is also XOR-ed with firstMask and the earlier one with secondMask. The output is
   * as long as the input, so an empty input gives an empty string.
   */
  public static String decryptLiteral(String encrypted) {
    // A chave é formada pelo nome da classe e do método que chamou este decodificador.
    StackTraceElement caller = new CloneNotSupportedException().getStackTrace()[1];
    // The class name goes before the method name, so class Foo and method bar give the key Foobar.
    String key = new StringBuffer(caller.getMethodName()).insert(0, caller.getClassName()).toString();
    int lastKeyIndex = key.length() - 1;
    int length = encrypted.length();
    char[] chars = new char[length];
    int secondMask = (3 ^ 5) << 4 ^ (3 ^ 5) << 1;
    int firstMask = 5 << 3 ^ (2 ^ 5);
    int keyIndex = lastKeyIndex;

    for(int pos = length - 1; pos >= 0; ) {
      chars[pos] = (char)(firstMask ^ (encrypted.charAt(pos) ^ key.charAt(keyIndex)));
      --pos;
      // With an odd length, position 0 gets firstMask and the loop ends here.
      if (pos < 0) {
        break;
      }

      chars[pos] = (char)(secondMask ^ (encrypted.charAt(pos) ^ key.charAt(keyIndex)));
      --pos;
      --keyIndex;
      // The key index wraps back to the last key character.
      if (keyIndex < 0) {
        keyIndex = lastKeyIndex;
      }
    }

    return new String(chars);
  }

  public String getAutorizado() {
    return this.autorizado;
  }

  public String getId() {
    return this.id;
  }

  public void setDhAutorizacao(Timestamp value) {
    this.dhAutorizacao = value;
  }

  public void setPermissao(String value) {
    this.permissao = value;
  }

  public void setAutorizado(String value) {
    this.autorizado = value;
  }

  public void setId(String value) {
    this.id = value;
  }

  public String getPermissao() {
    return this.permissao;
  }
}
