package org.rennoro.processor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The error texts that goal checks show a user, built from the engine's packed error codes. */
public class ErrorTextTest {

  @Test
  public void packedCodesGiveTheirErrorTerms() {
    assertEquals("syntax_error(\"character sequence not parsable as a number\")", PL.formatTerm(0x0801));
    assertEquals("instantiation_error", PL.formatTerm(0x0400));
    assertEquals("permission_error(input, binary_stream, _)", PL.formatTerm(0x0502));
    assertEquals("domain_error(_, _)", PL.formatTerm(0x0100));
    assertEquals("N/A", PL.formatTerm(0));
  }
}
