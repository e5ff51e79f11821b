/*
 * Holds one command-line option's definition, plus whether the latest parse found it and its
 * value.
 */
package parser;

public class Option {
	String match;
	boolean hasValue;
	String nameValue;
	String description;
	boolean present=false;
	String value=null;
	Option(String match,boolean hasValue,String nameValue,String description) {
		this.match=match;
		this.hasValue=hasValue;
		this.nameValue=nameValue;
		this.description=description;
	}
}
