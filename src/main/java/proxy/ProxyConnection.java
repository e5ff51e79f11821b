/*
 * Handles one client connection on its own thread. It reads the request header, picks the target
 * server (the request URI's host or the fixed tunnel endpoint), and forwards the header and any
 * body. A copy of the request goes to a per-thread log file. It then relays the response header
 * and body back to the client. A 200 response body is also saved in the cache directory, and text
 * bodies pass through filter when a word list is loaded.
 */
package proxy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class ProxyConnection extends Thread {
	final boolean textimageProxy=false;
	OutputStream logFile;
	OutputStream content=null;
	Socket fromClient;
	ProxyConnection(Socket socket) {
		fromClient=socket;
		this.start();
	}
	/**
	 * Synchronized so that lines from concurrent threads reach the shared log writer one at a
	 * time.
	 */
	public static synchronized void println(String s) {
		System.out.println(s);
		if (Proxy.out!=null) Proxy.out.println(s);
	}
	// marks the text of a link with '#' when it is one of the filtered words
	static void filter(buffer buf) {
		// Positions found in the upper-cased copy are used directly as indexes into buf. For the
		// bytes "<a href=x>foo</a>" with FOO in the set, i2 points at "</a>", so "foo" becomes
		// "fo#".
		String s=buf.toString().toUpperCase();
		int i0=0;
		int i1,i2;
		while ((s!=null)&&(i0=s.indexOf("<A",i0))!=-1) {
			i1=i0;
			// Skips spans between '>' and '<' that are only whitespace; if no further '>' exists,
			// the search stops.
			do {
  				i1=s.indexOf(">",i1)+1;
				if (i1==0) return;
				i2=s.indexOf("<",i1);
				if (i2==-1) i2=s.length();
			} while (s.substring(i1,i2).trim().length()==0); 
			if (Proxy.wordSet.contains(s.substring(i1,i2).trim())) {
				buf.buf[i2-1]='#';
			}
			i0=i1;
		}
	}
	public void run() {
		Proxy.clientCount++;
		buffer buf=new buffer();
		DataInputStream fromClientIS=null;
		DataOutputStream fromClientOS=null;
		DataInputStream fromServerIS=null;
		DataOutputStream fromServerOS=null;
		Socket toServer=null;
		String path="";
		File f=null;
		// Starts as 500, so the response body is cached only when a status of 200 is actually
		// parsed.
		int status=500;
		long lastModified=0;
		int headerLength=0;
		long initialTime=new Date().getTime();
		try {
			fromClient.setTcpNoDelay(true);
			fromClientIS=new DataInputStream(fromClient.getInputStream());
			fromClientOS=new DataOutputStream(fromClient.getOutputStream());
			String line;
			int length=0;
			String lenStr="";
			boolean firstLine=true;
			String type="";
			buf.clear();
			while ((line=fromClientIS.readLine())!=null) {
				if (line.trim().length()==0) break;
				if (firstLine) {
					firstLine=false;
					String l[]=line.split(" ");
					// The third space-separated token of the request line must start with HTTP;
					// otherwise the client gets a 501 reply.
					if (!l[2].startsWith("HTTP")) {
						buf.clear();
						buf.insert("HTTP/1.0 501 Not Implemented\r\n");
						buf.writeStream(fromClientOS);
						fromClientOS.flush();
						throw new Exception("bad request");
					}
					println(getName()+" fetching "+l[1]);
					URI uri=new URI(l[1]);
					try {
						if (!Proxy.tunnel) {
							int port=uri.getPort();
							if (port==-1) port=80;
							// In proxy mode, a URI without a host aimed at this proxy's own port
							// would loop back to the proxy, so it is answered with 404.
							if ((uri.getHost()==null)&&(fromClient.getLocalPort()==port)) {
								buf.clear();
								buf.insert("HTTP/1.0 404 Not Found\r\n");
								buf.writeStream(fromClientOS);
								fromClientOS.flush();
								throw new Exception("missing host in proxy mode");
							}
							toServer=new Socket(uri.getHost(),port);
						} else {
							toServer=new Socket(Proxy.tunnel_host,Proxy.tunnel_port);
						}
					} catch (UnknownHostException e) {
						buf.clear();
						buf.insert("HTTP/1.0 404 Not Found\r\n");
						buf.writeStream(fromClientOS);
						fromClientOS.flush();
						throw e;
					}
					println(getName()+" connecting to "+toServer);
					fromServerIS=new DataInputStream(toServer.getInputStream());
					fromServerOS=new DataOutputStream(toServer.getOutputStream());
					// q holds path, query and fragment. In proxy mode it replaces the absolute URI
					// in the forwarded request line; tunnel mode forwards the line unchanged.
					String q=uri.getPath()+(uri.getRawQuery()==null?"":"?"+uri.getRawQuery())+(uri.getRawFragment()==null?"":"#"+uri.getRawFragment());
					String s=uri.getPath();
					if (q.length()==0) q="/";
					f=new File(Proxy.cache+"/"+uri.getHost());
					if (!f.exists()) f.mkdir();
					if (s.length()==0) s="/";
					if (s.endsWith("/")) s=s+"index.htm";
					// For host h and path "/a/b/", s becomes "/a/b/index.htm" and path becomes
					// "cache/h/a.b.index.htm". A query adds "^" plus the hash code of the raw
					// query.
					path=f.toString()+s.charAt(0)+s.substring(1).replace('/','.')+(uri.getRawQuery()==null?"":"^"+uri.getRawQuery().hashCode());
					if (!Proxy.tunnel) line=l[0]+" "+q+" "+l[2];
				}
				buf.insert(line+"\r\n");
				// Only this exact spelling of Content-Length is recognized.
				if (line.startsWith("Content-Length:")) lenStr=line.substring(15).trim();
			}
			buf.insert("\r\n");
			logFile=new FileOutputStream(f.toString()+"/"+this.getName()+".log"); 
			buf.writeStream(logFile);
			// The header size is taken now, because readStream will overwrite buf with body bytes.
			headerLength=buf.size;
			buf.writeStream(fromServerOS);
			length=0;
			if (lenStr.length()>0) {
	 			int cnt;
				// Copies the body until the byte count equals Content-Length or the client stream
				// ends.
				while (length!=Integer.parseInt(lenStr)) {
					if ((cnt=buf.readStream(fromClientIS))<=0) break;
					length+=cnt;
					buf.writeStream(logFile);
					buf.writeStream(fromServerOS);
				}
			}
			println(getName()+" "+(headerLength+length)+" bytes from client");
			fromServerOS.flush();
			type="";
			firstLine=true;
			buf.clear();
			while ((line=fromServerIS.readLine())!=null) {
				if (line.trim().length()==0) break;
				buf.insert(line+"\r\n");
				if (firstLine) {
					firstLine=false;
					String l[]=line.split(" ");
					// A status line with fewer than three tokens, or without an HTTP prefix, stops
					// header reading with status left at 500.
					if (l.length<3) break;
					if (!l[0].startsWith("HTTP")) break;
					status=Integer.parseInt(l[1]);
					println(getName()+" response code: "+status);
				}
				if (line.startsWith("Last-Modified:")) {
					try {
						// A date that does not parse leaves lastModified at 0, so the cached
						// file's time is not changed.
						lastModified=new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",Locale.ENGLISH).parse(line.substring(14).trim()).getTime();
					} catch (ParseException e) {						
					}
				}
				if (line.regionMatches(true,0,"Content-Type:",0,13)) {
					// Keeps only the major type, so "text/html; charset=utf-8" gives "text".
					type=line.substring(13).trim().split("/")[0];
					println(getName()+" type: "+type);
				}
			}
			buf.insert("\r\n");
			buf.writeStream(logFile);
			buf.writeStream(fromClientOS);
			int cnt;
			if (status==200) content=new FileOutputStream(path);
			// The byte count starts with the header size and then adds each body chunk.
			length=buf.size;
			while ((cnt=buf.readStream(fromServerIS))>0) {
				length+=cnt;
				// The cache copy is written before filtering, so the cached file holds the
				// server's unaltered bytes.
				if (content!=null) buf.writeStream(content);
				if (Proxy.wordSet!=null) {
					if (type.startsWith("text")) filter(buf);
				}
				buf.writeStream(fromClientOS);
			}
			println(getName()+" "+length+" bytes from server");
			if (content!=null) {
				content.close();
				if (lastModified!=0)
					new File(path).setLastModified(lastModified);
			}
			fromClientOS.flush();		
		} catch (SocketException e) {
			println(getName()+" "+e.getMessage());
		} catch (UnknownHostException e) {
			println(getName()+" Unknown host: "+e.getMessage());
		} catch (Exception e) {
			println(getName());
			e.printStackTrace(System.err);
		} finally {
			try {
				if (logFile!=null) logFile.close();
				if (fromClientIS!=null) fromClientIS.close();
				if (fromClientOS!=null) fromClientOS.close();
				if (fromServerIS!=null) fromServerIS.close();
				if (fromServerOS!=null) fromServerOS.close();
				if (fromClient!=null) fromClient.close();
				if (toServer!=null) toServer.close();
				// Runs in finally, so the count drops even when the connection failed.
				Proxy.clientCount--;
				println(getName()+" quitting after "+(new Date().getTime()-initialTime)+"ms");
				if (Proxy.out!=null) Proxy.out.flush();
			} catch (Exception e) {
				println(getName()+"exception during quitting...");
				e.printStackTrace(System.err);
			}
		}
	}
}
