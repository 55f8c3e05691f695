package org.dradador.util.macro;

/**
 * Exception that indicates there's a problem with substitution of a macro, either because it is wrongly formed or
 * uses an expansion that is not implemented.
 */
public class MacroUtilityException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so callers of process need not declare it. It signals an unterminated macro or an
   * unsupported command.
   */
  public MacroUtilityException() {
    super();
  }

  public MacroUtilityException(String message, Throwable cause) {
    super(message, cause);
  }

  public MacroUtilityException(String message) {
    super(message);
  }

  public MacroUtilityException(Throwable cause) {
    super(cause);
  }
}
