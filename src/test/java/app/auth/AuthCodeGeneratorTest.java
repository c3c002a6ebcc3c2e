package app.auth;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The login code for a user name: the same text always gives the same code, trimmed first. */
public class AuthCodeGeneratorTest {
    @Test
    public void codeIsTheStartOfTheTextsSha256() {
        assertEquals("e1313bae", AuthCodeGenerator.generateCode("anna;skola1"));
        assertEquals("fd66c9ac", AuthCodeGenerator.generateCode(" anna.berg "));
    }
}
