/*
 * Exercises how MacroSubstituter expands ${name} forms through process: plain lookup, :- defaults,
 * := assignment that later calls see, backslash-escaped braces, the two-argument template form,
 * dry run, clear, and the exceptions for malformed or other operators. Each test builds its own
 * substituter, because found macros, assigned values and the unresolved count carry across process
 * calls.
 */
package org.dradador.util.macro;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

public class MacroSubstituterTest {

  /**
   * Returns a fresh map on each call, so a test can compare a caller's map against an untouched
   * copy.
   */
  private static Map<String, String> user() {
    Map<String, String> m = new HashMap<String, String>();
    m.put("user", "ana");
    return m;
  }

  @Test
  public void expandsDefinedDefaultedAssignedAndUndefinedMacros() {
    MacroSubstituter sub = new MacroSubstituter(user());
    // ${p:=80} both yields 80 and stores it, so the later ${p} on this line, and the call on the
    // next line, also give 80.
    assertEquals("ana hi ${g} 80/80 ${m}", sub.process("${user} ${g:-hi} ${g} ${p:=80}/${p} ${m}"));
    assertEquals("80", sub.process("${p}"));
    // Only the plain ${g} and ${m} count; the defaulted ones do not.
    assertEquals(2, sub.getUnresolved());
  }

  @Test
  public void escapedSuffixDoesNotCloseTheMacro() {
    MacroSubstituter sub = new MacroSubstituter();
    // The backslash keeps the first brace inside the default and is itself dropped, and the next
    // unescaped brace ends the macro.
    assertEquals("x}y", sub.process("${a:-x\\}y}"));
    assertEquals("<x}>", sub.process("<${b:-x\\}}>"));
  }

  @Test
  public void useDefaultIsRecordedOnlyWhenNameWasNotFoundBefore() {
    MacroSubstituter sub = new MacroSubstituter();
    // The plain ${a} is recorded first with null, so the later default x is not stored for a.
    assertEquals("${a} x", sub.process("${a} ${a:-x}"));
    assertEquals(Collections.singletonMap("a", null), sub.getFoundMacros());
  }

  @Test
  public void templateWritesResolvedMacrosAsUseDefault() {
    MacroSubstituter sub = new MacroSubstituter(user());
    assertEquals("${user:-ana} ${p:-80} ${q:-x} ${m}", sub.process("${user} ${p:=80} ${q:-x} ${m}", true));
  }

  @Test
  public void dryRunReturnsInputAndOnlyRecords() {
    MacroSubstituter sub = new MacroSubstituter(user());
    sub.setDryRun(true);
    String in = "a ${user} ${p:=80} ${m} b";
    // Dry run returns the input unchanged but still stores p, so ${p} gives 80 once dry run is
    // off.
    assertEquals(in, sub.process(in));
    Map<String, String> found = new HashMap<String, String>(user());
    found.put("p", "80");
    found.put("m", null);
    assertEquals(found, sub.getFoundMacros());
    assertEquals(1, sub.getUnresolved());
    sub.setDryRun(false);
    assertEquals("80", sub.process("${p}"));
  }

  @Test
  public void assignNeverChangesTheCallersMap() {
    Map<String, String> defaults = user();
    new MacroSubstituter(defaults).process("${p:=80}");
    assertEquals(user(), defaults);
  }

  @Test
  public void clearEmptiesPropertiesFoundMacrosAndCount() {
    MacroSubstituter sub = new MacroSubstituter(user());
    sub.process("${user} ${p:=80} ${m}");
    sub.clear();
    assertTrue(sub.getFoundMacros().isEmpty());
    assertEquals(0, sub.getUnresolved());
    assertEquals("${user} ${p}", sub.process("${user} ${p}"));
  }

  @Test
  public void malformedMacrosAndOtherCommandsThrow() {
    MacroSubstituter sub = new MacroSubstituter();
    assertThrows(MacroUtilityException.class, () -> sub.process("a ${b"));
    // The only closing brace is escaped, so the macro never closes.
    assertThrows(MacroUtilityException.class, () -> sub.process("${b:-x\\}"));
    assertThrows(MacroUtilityException.class, () -> sub.process("${x:?gone}"));
    assertThrows(MacroUtilityException.class, () -> sub.process("${x:+alt}"));
    assertThrows(MacroUtilityException.class, () -> sub.process("a ${x:} b"));
  }
}
