// Stand-in for MicroEmulator's http connection (the host's, not the game's), found first on the class path. It is the
// host's HttpURLConnection behind MIDP's HttpConnection, except that close() leaves streams already opened readable:
// MIDP's Connection.close says open streams hold the connection open (the leaderboard reply is read after close()).
package org.microemu.cldc.http;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Each openConnection call wraps one new HttpURLConnection, with output enabled and redirects not
 * followed, and every HttpConnection method forwards to it. getPort returns -1 for a URL without a
 * port, where MIDP's HttpConnection returns the default 80.
 */
public class Connection implements javax.microedition.io.HttpConnection, ConnectionImplementation {
    private HttpURLConnection cn;
    private static boolean allowNetworkConnection = true;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        if (!allowNetworkConnection) throw new IOException("No network");
        cn = (HttpURLConnection) new URL(name).openConnection();
        cn.setDoOutput(true);
        cn.setInstanceFollowRedirects(false);
        return this;
    }

    public void close() { }
    public String getURL() { return cn.getURL().toString(); }
    public String getProtocol() { return cn.getURL().getProtocol(); }
    public String getHost() { return cn.getURL().getHost(); }
    public String getFile() { return cn.getURL().getPath(); }
    public String getRef() { return cn.getURL().getRef(); }
    public String getQuery() { return cn.getURL().getQuery(); }
    public int getPort() { return cn.getURL().getPort(); }
    public String getRequestMethod() { return cn.getRequestMethod(); }
    public void setRequestMethod(String method) throws IOException { cn.setRequestMethod(method); }
    public String getRequestProperty(String key) { return cn.getRequestProperty(key); }
    public void setRequestProperty(String key, String value) { cn.setRequestProperty(key, value); }
    public int getResponseCode() throws IOException { return cn.getResponseCode(); }
    public String getResponseMessage() throws IOException { return cn.getResponseMessage(); }
    public long getExpiration() { return cn.getExpiration(); }
    public long getDate() { return cn.getDate(); }
    public long getLastModified() { return cn.getLastModified(); }
    public String getHeaderField(String name) { return cn.getHeaderField(name); }
    public int getHeaderFieldInt(String name, int def) { return cn.getHeaderFieldInt(name, def); }
    public long getHeaderFieldDate(String name, long def) { return cn.getHeaderFieldDate(name, def); }
    public String getHeaderField(int n) { return cn.getHeaderField(n); }
    public String getHeaderFieldKey(int n) { return cn.getHeaderFieldKey(n); }
    public InputStream openInputStream() throws IOException { return cn.getInputStream(); }
    public DataInputStream openDataInputStream() throws IOException { return new DataInputStream(openInputStream()); }
    public OutputStream openOutputStream() throws IOException { return cn.getOutputStream(); }
    public DataOutputStream openDataOutputStream() throws IOException { return new DataOutputStream(openOutputStream()); }
    public String getType() { return cn.getContentType(); }
    public String getEncoding() { return cn.getContentEncoding(); }
    public long getLength() { return cn.getContentLength(); }
    public static boolean isAllowNetworkConnection() { return allowNetworkConnection; }
    public static void setAllowNetworkConnection(boolean allow) { allowNetworkConnection = allow; }
}
