/*
 * Parses command-line arguments against a list of registered options and builds a usage text from
 * the same list. Each Option records its match string, whether it takes a value, and the presence
 * and value found by the last parse. Callers register options first, then call parse, then query
 * each Option through hasOption and getValue.
 */
package parser;

import java.util.ArrayList;

public class Parser {
	ArrayList<Option> options=new ArrayList<Option>();
	
	public Option addOption(String match,boolean hasValue,String nameValue,String description) {
		Option o=new Option(match,hasValue,nameValue,description);
		options.add(o);
		return o;
	}
	/**
	 * Pads each option to a 12-character column; "-log" (4 chars) gets 8 spaces before its
	 * description, while "-filter <filename>" (18 chars) puts its description on the next line
	 * after 12 spaces.
	 */
	public String getUsage(String cliw) {
		String sep="            ";
		String s="";
		for (int i=0;i<options.size();i++) {
			Option o=options.get(i);
			s+=" ["+o.match+(o.hasValue?" "+o.nameValue:"")+"]";
		}
		if (cliw!=null) s+=" "+cliw;
		s+="\r\n";
		for (int i=0;i<options.size();i++) {
			Option o=options.get(i);
			String m=o.match+(o.hasValue?" "+o.nameValue:"");
			if (m.length()<sep.length()) {
				s+="\r\n"+m+sep.substring(m.length())+o.description;
			} else {
				s+="\r\n"+m+"\r\n"+sep+o.description;
			}
		}
		return s;
	}
	public String[] parse(String[] clia) throws ParserException {
		ArrayList<String> cliw=new ArrayList<String>();
		// Resets every option first, so a repeated parse never keeps results from an earlier call.
		for (int i=0;i<options.size();i++) {
			options.get(i).present=false;
			options.get(i).value=null;
		}
		for (int i=0;i<clia.length;i++) {
			boolean found=false;
			for (int j=0;j<options.size();j++) {
				if (options.get(j).match.equals(clia[i])) {
					Option o=options.get(j);
					o.present=true;
					found=true;
					if (o.hasValue) {
						// A value option consumes the following argument, which is then skipped by
						// the outer loop.
						i++;
						if (i>=clia.length) throw new ParserException("Value is missing for parameter "+o.match);
						o.value=clia[i];
					}
				}
			}
			// Arguments matching no option are returned in their original order as positional
			// words.
			if (!found) {
				cliw.add(clia[i]);
			}
		}	
		String[] w=new String[cliw.size()];
		for (int i=0;i<w.length;i++) w[i]=cliw.get(i);
		return w;
	}
	public boolean hasOption(Option option) {
		return option.present;
	}
	public String getValue(Option option) {
		return option.value;
	}
}
