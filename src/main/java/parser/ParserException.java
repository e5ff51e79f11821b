/*
 * Checked exception raised by Parser, for example when an option's value is missing.
 */
package parser;

public class ParserException extends Exception {

	public ParserException(String s) {
		super(s);
	}

}
