/*
 * Checked exception raised when a named print service cannot be found.
 */
package br.com.meldaria.modelcore.report;

public class PrinterNotFoundException extends Exception
{
  private static final long serialVersionUID = -5328767832178075816L;

  public PrinterNotFoundException()
  {
  }

  public PrinterNotFoundException(String message)
  {
    super(message);
  }

  public PrinterNotFoundException(Throwable cause)
  {
    super(cause);
  }

  public PrinterNotFoundException(String message, Throwable cause)
  {
    super(message, cause);
  }

  /**
   * Rethrows a PrinterNotFoundException unchanged and wraps any other throwable as its cause, so
   * the method always ends by throwing.
   */
  public static void throwMe(Throwable e) throws PrinterNotFoundException
  {
    if ((e instanceof PrinterNotFoundException))
    {
      throw ((PrinterNotFoundException)e);
    }
    throw new PrinterNotFoundException(e);
  }
}
