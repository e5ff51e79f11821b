/*
 * Shutdown hook that prints the shared open-connection count.
 */
package proxy;

class shutdown extends Thread {
	public void run() {
		System.out.println("Number of open connections: "+Proxy.clientCount);
	}
}
