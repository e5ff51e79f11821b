/*
 * Tests a Parser with one option that takes a value and one flag. parse removes the options and
 * their values and returns the remaining words. Its result must not carry over from an earlier
 * call. The usage text is built from the option definitions.
 */
package parser;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ParserTest {
	Parser p=new Parser();
	Option f=p.addOption("-filter",true,"<filename>","list of words to filter");
	Option l=p.addOption("-log",false,null,"create the log file proxy.log");

	@Test void parseTakesOptionsAndLeavesWords() throws Exception {
		assertArrayEquals(new String[] {"8080","host"},p.parse(new String[] {"-filter","w","8080","-log","host"}));
		assertTrue(p.hasOption(l));
		assertEquals("w",p.getValue(f));
		// A second parse without options must clear the flag and value left by the first.
		p.parse(new String[] {"8080"});
		assertFalse(p.hasOption(l));
		assertNull(p.getValue(f));
		ParserException e=assertThrows(ParserException.class,() -> p.parse(new String[] {"-filter"}));
		assertEquals("Value is missing for parameter -filter",e.getMessage());
	}
	@Test void usageAlignsShortAndLongOptions() {
		// A name of up to twelve columns shares its line with the description; a longer one pushes
		// the description to the next line.
		assertEquals(" [-filter <filename>] [-log] <localport>\r\n\r\n-filter <filename>\r\n            list of words to filter\r\n-log        create the log file proxy.log",p.getUsage("<localport>"));
	}
}
