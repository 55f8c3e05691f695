import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.dradador.util.macro.MacroSubstituter;

/**
 * Expands the macros in each line of standard input with the name=value arguments. Run after the
 * build: java -cp target/classes examples/MacroExample.java name=value ...
 */
public class MacroExample {

  public static void main(String[] args) throws IOException {
    Map<String, String> defaults = new HashMap<String, String>();
    for (String arg : args) {
      // Each argument needs an '='; the name ends at the first one, so a value may contain more. A
      // repeated name keeps its last value.
      int eq = arg.indexOf('=');
      defaults.put(arg.substring(0, eq), arg.substring(eq + 1));
    }
    MacroSubstituter substituter = new MacroSubstituter(defaults);

    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null) {
      System.out.println(substituter.process(line));
    }
    // Reported on standard error, so standard output holds only the expanded lines.
    System.err.println("found macros: " + substituter.getFoundMacros());
    System.err.println("unresolved: " + substituter.getUnresolved());
  }
}
