/*
 * Tokens of the macro syntax: a name between prefix and suffix, optionally followed by a
 * colon-plus-one-character command.
 */
package org.dradador.util.macro;

public interface MacroConstants {
  public static final String MACRO_PREFIX = "${";
  public static final String MACRO_SUFFIX = "}";
  public static final String EXPAND_COLON = ":";
  /**
   * A closing brace preceded by this character does not end a macro.
   */
  public static final char ESCAPE_CHAR = '\\';
  // Two character macro commands:
  public static final String EXPAND_USE = EXPAND_COLON + "-";
  public static final String EXPAND_ASSIGN = EXPAND_COLON + "=";
  public static final String EXPAND_DISPLAY_ERROR = EXPAND_COLON + "?";
  public static final String EXPAND_USE_ALTERNATE = EXPAND_COLON + "+";
}
