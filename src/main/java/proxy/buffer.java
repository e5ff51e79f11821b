/*
 * A byte array with a fill count size that holds data in transit. insert appends or splices bytes;
 * readStream replaces the contents with the result of one read, and writeStream writes the first
 * size bytes.
 */
package proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class buffer {
	static int bufsize=2048;
	byte[] buf=new byte[bufsize];
	int size=0;
	public void clear() {
		size=0;
	}
	public void delete(int i,int n) {
		size-=n;
		System.arraycopy(buf,i+n,buf,i,size);
	}
	public void insert(byte b) {
		buf[size++]=b;
	}
	public void insert(byte[] s) {
		// Grows to double the length, or to the exact needed size if larger. With size 2040 and 20
		// new bytes, the 2048-byte array becomes 4096 bytes.
		if (size+s.length>buf.length) buf=Arrays.copyOf(buf,Math.max(2*buf.length,size+s.length));
		System.arraycopy(s,0,buf,size,s.length);
		size+=s.length;
	}
	public void insert(String s) {
		insert(s.getBytes());
	}
	public void insert(int i,byte[] s) {
		System.arraycopy(buf,i,buf,i+s.length,size-i);
		System.arraycopy(s,0,buf,i,s.length);
		size+=s.length;
	}
	public void insert(int i,String s) {
		insert(i,s.getBytes());
	}
	public void insert(buffer b) {
		System.arraycopy(b.buf,0,buf,size,b.size);
		size+=b.size;
	}
	public int readStream(InputStream s) throws IOException {
		// size takes the read result, which is -1 at end of stream. That is the value callers test
		// for `<=0`.
		return (size=s.read(buf));
	}
	public void writeStream(OutputStream s) throws IOException {
		s.write(buf,0,size);
	}
	public void print() {
		for (int i=0;i<size;i++) System.out.println(buf[i]);
	}
	public String toString() {
		return new String(buf,0,size);
	}
}
