/*
 * Runs the proxy as a separate JVM in a JUnit temporary directory, waits for its startup line and
 * talks to it over loopback sockets. A small origin server thread answers each connection with the
 * shared answer text and keeps the request in got. A test can then compare what the client sent,
 * what reached the origin and what came back. The files the proxy writes are read back from the
 * directory.
 */
package proxy;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// starts the program as a user does, in a temporary directory, against an origin server of its own
class ProxyTest {
	static final String OK="HTTP/1.0 200 OK\r\nContent-type: text/html\r\n\r\n";
	@TempDir Path dir;
	Process proxy;
	ServerSocket origin;
	/**
	 * Volatile because the origin thread writes got and reads answer while the test thread does
	 * the opposite.
	 */
	volatile String answer;
	volatile String got;

	@AfterEach void stop() throws Exception {
		if (proxy!=null) proxy.destroyForcibly().waitFor();
		if (origin!=null) origin.close();
	}
	// a German locale, so that what the proxy reads must not depend on the machine's
	Process run(String... args) throws Exception {
		List<String> c=new ArrayList<>(List.of(System.getProperty("java.home")+"/bin/java","-Duser.language=de","-Duser.country=DE","-cp",new File("target/classes").getAbsolutePath(),"proxy.Proxy"));
		c.addAll(List.of(args));
		// Running in dir puts the proxy's relative files there, and stdout and stderr go to the
		// files out and err that read and await poll.
		return proxy=new ProcessBuilder(c).directory(dir.toFile()).redirectOutput(dir.resolve("out").toFile()).redirectError(dir.resolve("err").toFile()).start();
	}
	int start(String args) throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port, which is released again for the proxy
		// to bind.
		try (ServerSocket s=new ServerSocket(0)) { port=s.getLocalPort(); }
		// args is a format string: "-filter words %d" with port 51234 becomes the arguments
		// -filter, words and 51234.
		run(String.format(args,port).split(" "));
		await("out","proxy started...");
		return port;
	}
	String read(String name) throws Exception {
		Path f=dir.resolve(name);
		// A file not yet created reads as empty, so polling can begin before the proxy writes it.
		return Files.exists(f)?Files.readString(f):"";
	}
	void await(String name,String s) throws Exception {
		// Polls up to 100 times at 100 ms, about ten seconds, then fails with the file's contents
		// in the message.
		for (int i=0;i<100&&!read(name).contains(s);i++) Thread.sleep(100);
		assertTrue(read(name).contains(s),name+": "+read(name));
	}
	// answers every request with answer and keeps the last request in got
	int origin(String a) throws Exception {
		answer=a;
		origin=new ServerSocket(0,50,InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) try (Socket c=origin.accept()) {
					InputStream in=c.getInputStream();
					String r="";
					// Reads one byte at a time up to the blank line that ends the headers, so no
					// body byte is taken before Content-Length is known.
					for (int b;!r.endsWith("\r\n\r\n")&&(b=in.read())>=0;) r+=(char)b;
					Matcher m=Pattern.compile("Content-Length: (\\d+)").matcher(r);
					if (m.find()) r+=new String(in.readNBytes(Integer.parseInt(m.group(1))));
					got=r;
					// Closing the socket after the answer marks where it ends. Closing origin in
					// stop makes accept throw and ends the loop.
					c.getOutputStream().write(answer.getBytes());
				}
			} catch (Exception e) {
			}
		}).start();
		return origin.getLocalPort();
	}
	String send(int port,String request) throws Exception {
		try (Socket s=new Socket("127.0.0.1",port)) {
			// The timeout turns a proxy that never closes the connection into a failure instead of
			// a hang.
			s.setSoTimeout(10000);
			s.getOutputStream().write(request.getBytes());
			return new String(s.getInputStream().readAllBytes());
		}
	}
	String get(int port,String url) throws Exception {
		return send(port,"GET "+url+" HTTP/1.1\r\n\r\n");
	}

	@Test void usage() throws Exception {
		assertTrue(run().waitFor(10,TimeUnit.SECONDS));
		assertTrue(read("err").contains("Usage: java proxy [-filter <filename>] [-log] [-help] <localport> [<remotehost> <remoteport>]"));
		assertTrue(run("abc").waitFor(10,TimeUnit.SECONDS));
		assertTrue(read("out").contains("localport has to be an integer"));
	}
	@Test void proxyPassesRequestsInPathForm() throws Exception {
		String url="http://127.0.0.1:"+origin(OK+"hello");
		int p=start("%d");
		assertEquals(OK+"hello",send(p,"GET "+url+"/a/b.html?x=1 HTTP/1.1\r\nX-Test: 1\r\n\r\n"));
		// The absolute URL is cut down to its path and query, and the headers pass as sent.
		assertEquals("GET /a/b.html?x=1 HTTP/1.1\r\nX-Test: 1\r\n\r\n",got);
		send(p,"POST "+url+"/form HTTP/1.1\r\nContent-Length: 3\r\n\r\nk=v");
		assertEquals("POST /form HTTP/1.1\r\nContent-Length: 3\r\n\r\nk=v",got);
		// headers longer than the proxy's 2048-byte buffer, as with ordinary cookies
		String c="a="+"x".repeat(3000)+"\r\n";
		answer="HTTP/1.0 200 OK\r\nSet-Cookie: "+c+"\r\nhello";
		assertEquals(answer,send(p,"GET "+url+"/c HTTP/1.1\r\nCookie: "+c+"\r\n"));
		assertEquals("GET /c HTTP/1.1\r\nCookie: "+c+"\r\n",got);
	}
	@Test void tunnelPassesRequestUnchanged() throws Exception {
		int p=start("%d 127.0.0.1 "+origin(OK+"hello"));
		assertEquals(OK+"hello",send(p,"GET /x HTTP/1.1\r\n\r\n"));
		assertEquals("GET /x HTTP/1.1\r\n\r\n",got);
	}
	@Test void cacheStores200AnswersWithTheirDate() throws Exception {
		String url="http://127.0.0.1:"+origin("HTTP/1.0 200 OK\r\nLast-Modified: Sun, 06 Nov 1994 08:49:37 GMT\r\n\r\nbody");
		int p=start("%d");
		get(p,url+"/a/b.html?x=1");
		get(p,url+"/d/");
		answer="HTTP/1.0 404 Not Found\r\n\r\nbody";
		get(p,url+"/e.html");
		Path c=dir.resolve("cache/127.0.0.1");
		// Slashes become dots, and the query is replaced by ^ and its String hash:
		// "x=1".hashCode() is 117260.
		Path q=c.resolve("a.b.html^"+"x=1".hashCode());
		assertEquals("body",Files.readString(q));
		// 784111777000 ms is the Last-Modified date, which the proxy sets as the file's
		// modification time.
		assertEquals(784111777000L,Files.getLastModifiedTime(q).toMillis());
		// A path ending in a slash is stored as index.htm.
		assertEquals("body",Files.readString(c.resolve("d.index.htm")));
		assertFalse(Files.exists(c.resolve("e.html")));
		// the first connection's thread, after the shutdown hook's Thread-0
		assertEquals("GET /a/b.html?x=1 HTTP/1.1\r\n\r\nHTTP/1.0 200 OK\r\nLast-Modified: Sun, 06 Nov 1994 08:49:37 GMT\r\n\r\n",read("cache/127.0.0.1/Thread-1.log"));
	}
	@Test void filterMarksListedLinkWordsInTextOnly() throws Exception {
		Files.writeString(dir.resolve("words"),"secret\n\n");
		String page="<a href=\"x\">Secret</a> <A>other</A>";
		String url="http://127.0.0.1:"+origin(OK+page);
		int p=start("-filter words %d");
		// Matching ignores case, and the word's last letter becomes #; the href value and unlisted
		// words are left alone.
		assertEquals(OK+"<a href=\"x\">Secre#</a> <A>other</A>",get(p,url+"/"));
		answer="HTTP/1.0 200 OK\r\nContent-Type: image/png\r\n\r\n"+page;
		// An image content type passes through unfiltered.
		assertEquals(answer,get(p,url+"/i"));
	}
	@Test void logCopiesConsoleMessages() throws Exception {
		String url="http://127.0.0.1:"+origin(OK)+"/l";
		int p=start("-log %d");
		get(p,url);
		await("proxy.log"," fetching "+url);
	}
	@Test void errorsAnswer501And404() throws Exception {
		int p=start("%d");
		// The unknown protocol FOO is answered with a bare 501 status line.
		assertEquals("HTTP/1.0 501 Not Implemented\r\n",send(p,"GET / FOO\r\n"));
		// Names under .invalid never resolve, so the failed lookup is answered with 404.
		assertEquals("HTTP/1.0 404 Not Found\r\n",send(p,"GET http://nosuchhost.invalid/ HTTP/1.1\r\n"));
	}
	@Test void shutdownPrintsOpenConnections() throws Exception {
		origin=new ServerSocket(0,50,InetAddress.getLoopbackAddress()); // takes the request and never answers
		int p=start("%d");
		try (Socket c=new Socket("127.0.0.1",p)) {
			c.getOutputStream().write(("GET http://127.0.0.1:"+origin.getLocalPort()+"/ HTTP/1.1\r\n\r\n").getBytes());
			await("out","bytes from client");
			// destroy asks the process to end normally, letting its shutdown hook run.
			proxy.destroy();
			proxy.waitFor();
		}
		assertTrue(read("out").contains("Number of open connections: 1"));
	}
}
