package org.dradador.util.macro;

import static org.dradador.util.macro.MacroConstants.*;

import java.util.HashMap;
import java.util.Map;

/**
 * Expands ${name}, ${name:-default} and ${name:=default} in strings. Properties, found macros and
 * the unresolved count carry over across process calls until clear.
 */
public class MacroSubstituter {

  private Map<String, String> properties = null;

  private Map<String, String> foundMacros = new HashMap<String, String>();

  private boolean            dryRun     = false;

  private int                unresolved = 0;

  /**
   * Create a new MacroSubstituter. If some properties have already been defined, you may wish to use
   * MacroSubstituter(Map) instead.
   * 
   * @see #MacroSubstituter(Map)
   */

  public MacroSubstituter() {
  }

  /**
   * Create a new MacroSubstituter with an already populated properties map. A copy of this map will be used for
   * any macros that are encountered in the input string. Macros assigned with := are added to the copy.
   * 
   * @param defaultProperties
   *          The default macro values.
   */
  public MacroSubstituter(Map<String, String> defaultProperties) {
    setDefaultProperties(defaultProperties);
  }

  /**
   * Retrieve the Map containing the macro names and values found when macros were expanded.
   * 
   * @return The map with macro names as keys, and macro values as values.
   */
  public Map<String, String> getFoundMacros() {
    return foundMacros;
  }

  /**
   * Return the flag indicating if macro expansion has been attempted, or if only the dependencies are requested.
   * 
   * @return true if only getting macro names and values without having done any expansion
   */
  public boolean isDryRun() {
    return dryRun;
  }

  /**
   * Set the flag indicating that only macro names are to be retrieved, not the full input string.
   * 
   * @param dryRun
   *          True if no macro substitution should be performed.
   */
  public void setDryRun(boolean dryRun) {
    this.dryRun = dryRun;
  }

  /**
   * Return the number of macros found in the input string that had neither a definition nor a defaulting
   * expansion during macro expansion.
   * 
   * @return The number of macros that should be defined but didn't have a definition.
   */
  public int getUnresolved() {
    return unresolved;
  }

  public void setUnresolved(int unresolved) {
    this.unresolved = unresolved;
  }

  public Map<String, String> getDefaultProperties() {
    return properties;
  }

  public void setDefaultProperties(Map<String, String> defaultProperties) {
    // The map is copied, so := assignments never change the caller's map.
    this.properties = new HashMap<String, String>(defaultProperties);
  }

  public String process(String input) {
    return process(input, false);
  }

  /**
   * Process an input string by substituting all the macros found. If the dryRun flag is set, the input string is
   * returned unchanged and only the found macro names and values are recorded.
   * 
   * @param s
   *          The input string that may contain macros.
   * @param makeTemplate
   *          If the output should contain all the setting of vars
   * @return The input string with the macros substituted.
   */
  public String process(String s, boolean makeTemplate) {
    StringBuilder b = null;
    int pos = 0;

    if (!isDryRun())
      b = new StringBuilder();

    while (pos < s.length()) {
      // Find the beginning of a macro
      int index0 = s.indexOf(MACRO_PREFIX, pos);

      // This holds whenever a prefix was found, since indexOf returns -1 otherwise.
      if (index0 >= pos) {
        // Get out the beginning of the raw command
        if (!isDryRun())
          b.append(s.substring(pos, index0));

        // Find the end of a macro
        int index1 = -1;
        int searchFrom = index0;

        // Skips suffixes preceded by the escape char. In "${a:-x\}y}" the first } is escaped and
        // the second one closes the macro.
        while (index1 < 0 && searchFrom < s.length()) {
          // Find the end of a macro
          index1 = s.indexOf(MACRO_SUFFIX, searchFrom);

          // Requiring index1 > searchFrom keeps charAt(index1 - 1) inside the string.
          if (index1 > searchFrom) {
            if (s.charAt(index1 - 1) != ESCAPE_CHAR)
              break;
            searchFrom = index1 + 1; // look for next findable token after the
            // escaped
            // one
            index1 = -1;
          } else {
            searchFrom = s.length();
          }
        }

        if (index1 < 0) {
          throw new MacroUtilityException("Could not find maching macro end-token, near <" + s.substring(index0, Math.min(s.length(), index0 + 10))
            + ">");
        }

        // Scanning resumes just after the closing suffix.
        pos = index1 + 1;
        index0 += MACRO_PREFIX.length();
        // For "${ab}" at 0, index0 becomes 2 and index1 goes from 4 to 3, so substring(2, 4)
        // yields "ab".
        index1 -= MACRO_SUFFIX.length();

        String key = s.substring(index0, index1 + 1);
        String value = processMacro(key);

        if (!isDryRun()) {
          if (value != null) {
            // Template mode writes each resolved macro as ${name:-value}, so ${port:=80} becomes
            // ${port:-80}.
            if (makeTemplate) {
              b.append(MACRO_PREFIX);
              int colonPos = key.indexOf(EXPAND_COLON);
              if (colonPos >= 0) {
                b.append(key.substring(0, colonPos));
              } else {
                b.append(key);
              }
              b.append(EXPAND_USE);
            }
            b.append(value);
            if (makeTemplate) {
              b.append(MACRO_SUFFIX);
            }
          } else {
            // Macros with no value are written back unchanged, braces included.
            b.append(MACRO_PREFIX).append(key).append(MACRO_SUFFIX);
          }
        }
      } else {
        if (!isDryRun())
          b.append(s.substring(pos, s.length()));
        pos = s.length();
      }
    }

    // A dry run returns the input as is. Only foundMacros, the unresolved count and := assignments
    // take effect.
    if (isDryRun())
      return s;
    return b.toString();
  }

  /**
   * Given the macro without the leading ${ and the trailing }, process it. If the :- or := expansion is used, and
   * no definition exists for the macro, don't increment the unresolved counter.
   * 
   * @param macro
   *          The inner part of the macro.
   * @return The default, augmented, or existing value for the macro.
   */
  private String processMacro(String macro) {
    String value = null;
    String att = null;
    String key = macro;
    String cmd = null;
    int index = macro.indexOf(EXPAND_COLON);

    if (index >= 0) {
      // The command is the colon and the next character, such as ":-" in "port:-80". att is the
      // rest, with escapes removed. A colon with nothing after it is a command of its own, and is
      // rejected like the other unsupported ones.
      cmd = macro.substring(index, Math.min(index + 2, macro.length()));
      key = macro.substring(0, index);
      att = macro.substring(Math.min(index + 2, macro.length()));
      if (att == null)
        att = "";
      else
        att = stripEscapeChars(att);
    }

    // Check if the user wants to use an expansion on the macro... and
    // if the token has been defined.
    value = getProperty(key);

    // If it's not defined
    if (value == null) {
      // If there's a defaulting expansion.
      if (cmd != null) {
        // The default is stored, so later macros with this name resolve to it, in this call and in
        // later ones.
        if (cmd.equals(EXPAND_ASSIGN)) {
          putProperty(key, att);
          value = att;
          foundMacros.put(key, value);
        } else if (cmd.equals(EXPAND_USE)) {
          value = att;
          // The default is not stored. It is recorded only if the name was not found earlier.
          if (!foundMacros.containsKey(key)) {
            foundMacros.put(key, value);
          }
        } else {
          // Any other command, including :? and :+, is rejected.
          throw new MacroUtilityException("Macro substitution for expression " + '$' + "{macro-name" + cmd + "defval} not implemented");
        }
      } else {
        // Only a plain macro with no definition counts as unresolved. It is recorded with a null
        // value.
        unresolved++;
        foundMacros.put(key, null);
      }
    } else {
      foundMacros.put(key, value);
    }

    return value;
  }

  /**
   * Drops each escape char and keeps the character after it, so a\}b becomes a}b.
   */
  protected String stripEscapeChars(String s) {
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < s.length();) {
      if (s.charAt(i) == ESCAPE_CHAR)
        i++;
      sb.append(s.charAt(i++));
    }

    return sb.toString();
  }

  private String getProperty(String key) {
    if (properties == null) {
      return null;
    }
    return properties.get(key);
  }

  private void putProperty(String key, String value) {
    // The map is created here when no default properties were set.
    if (properties == null) {
      properties = new HashMap<String, String>();
    }
    properties.put(key, value);
  }

  /**
   * Clears properties, including the defaults, but leaves dryRun as it is.
   */
  public void clear() {
    if (properties != null) {
      properties.clear();
    }
    foundMacros.clear();
    unresolved = 0;
  }
}
