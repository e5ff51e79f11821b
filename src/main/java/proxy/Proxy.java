/*
 * Starts a local HTTP proxy, or a tunnel to one fixed host and port, and hands each accepted
 * socket to its own ProxyConnection thread. main reads the options, loads an optional word list,
 * creates the cache directory and opens an optional log file. It then calls run, which loops on
 * accept. The static fields are shared state read by every connection thread, so main sets them
 * before run starts accepting.
 */
package proxy;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

import parser.Option;
import parser.Parser;
import parser.ParserException;

public class Proxy {
	final static String cache="cache";
	static int clientCount=0;
	static PrintWriter out=null;
	static Set<String> wordSet=null;
	static boolean tunnel=false;
	static String tunnel_host;
	static int tunnel_port;
	public Proxy() {		
	}
	public void run(int localport) {
		try {
			ServerSocket ss=new ServerSocket(localport);
			System.out.println("proxy started...");
			// The hook reports how many connections are still counted when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new shutdown());
			while(true) {
				// The ProxyConnection constructor starts its own thread, so nothing else is needed
				// here.
				new ProxyConnection(ss.accept());
			}
		} catch (Throwable e) {
			e.printStackTrace(System.err);
		} finally {
			System.out.println("exiting...");
		}
	}
	public static void main(String arg[]) throws IOException, ParserException {
		Proxy proxy=new Proxy();
		Parser parser=new Parser();
		Option o0=parser.addOption("-filter",true,"<filename>","list of words to filter");
		Option o1=parser.addOption("-log",false,null,"create the log file proxy.log");
		parser.addOption("-help",false,null,"print this help message");
		String cliw[]=parser.parse(arg);
		// At least the local port must be given; otherwise the usage text is printed.
		if (cliw.length>=1) {
			if (parser.hasOption(o0)) {
				wordSet=new HashSet<String>();
				LineNumberReader lnr=new LineNumberReader(new FileReader(parser.getValue(o0)));
				String line;
				while ((line=lnr.readLine())!=null) {
					if (line.trim().length()==0) continue;
					// Words are trimmed and upper-cased, because filter compares them with
					// upper-cased link text.
					wordSet.add(line.trim().toUpperCase());
				}
				lnr.close();
			}
			new File(cache).mkdir();
			int localport=0;
			try {
				localport=Integer.parseInt(cliw[0]);
				try {
					// If the host or port is missing (index out of range) or the port is not a
					// number, the RuntimeException leaves tunnel false and the program runs as a
					// plain proxy.
					tunnel_host=cliw[1];
					tunnel_port=Integer.parseInt(cliw[2]);
					tunnel=true;
					System.out.println("tunnel mode");
				} catch (RuntimeException e1) {
					System.out.println("starting as proxy");
				}
				if (parser.hasOption(o1)) out=new PrintWriter(new FileWriter("proxy.log"));
				proxy.run(localport);
			} catch (RuntimeException e0) {
				System.out.println("localport has to be an integer");
			}
		} else {			
			System.err.println("Usage: java proxy"+parser.getUsage("<localport> [<remotehost> <remoteport>]"));
			System.err.println();
			System.err.println("In case <remotehost> and <remoteport> are specified the program will act as a tunnel");
		}
	}	
}
