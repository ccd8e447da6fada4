/*
 * Collects validation messages in two lists, errors and warnings, chosen by the int type passed to
 * add. Messages can be merged from another instance, cleared and tested for presence; the getters
 * return the internal collections themselves, so changes made through them change this object.
 */
package br.com.meldaria.modelcore.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class ValidationMessages
  implements Serializable
{
  public static int WARNING = 1;
  public static int ERROR = 2;

  private Collection errors = new ArrayList();
  private Collection warnings = new ArrayList();

  public void add(ValidationMessages messages)
    throws Exception
  {
    this.warnings.addAll(messages.warnings);
    this.errors.addAll(messages.errors);
  }

  public void add(int tipo, String message)
    throws Exception
  {
    // Any type other than the current ERROR or WARNING value throws IllegalArgumentException.
    if (tipo == ERROR)
      this.errors.add(message);
    else if (tipo == WARNING)
      this.warnings.add(message);
    else
      throw new IllegalArgumentException("Tipo de mensagem desconhecido: " + tipo);
  }

  public void addError(String msg)
    throws Exception
  {
    add(ERROR, msg);
  }

  public void addWarning(String msg) throws Exception {
    add(WARNING, msg);
  }

  public void clear() {
    this.errors.clear();
    this.warnings.clear();
  }

  public Collection getErrors() {
    return this.errors;
  }

  public Collection getWarnings() {
    return this.warnings;
  }

  public boolean hasErrors() {
    return !this.errors.isEmpty();
  }

  public boolean hasWarnings() {
    return !this.warnings.isEmpty();
  }

  public boolean isEmpty() {
    return (this.errors.isEmpty()) && (this.warnings.isEmpty());
  }
}
