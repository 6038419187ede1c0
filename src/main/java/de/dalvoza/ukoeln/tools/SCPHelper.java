/*
 * Copies a local file to a remote host reached through an SSH gateway, then makes it
 * world-writable and moves it into a deploy directory there. init must run first: it loads the
 * static settings that every later step reads. copyToOverGW opens a session to the gateway that
 * forwards local port TUNNELPORT to the target's SSH port. It then opens a separate root session
 * to localhost on that port for each of three steps: an scp upload into the deploy parent, a sudo
 * chmod, and an mv into its deploy subfolder. The gateway session is closed at the end whether or
 * not the steps succeed.
 */
package de.dalvoza.ukoeln.tools;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

@SuppressWarnings("nls")
public class SCPHelper {
	/**
	 * Local port that initTunnel forwards to port 22 of the target host, so every root session to
	 * localhost on this port lands on that host.
	 */
	private static final int TUNNELPORT = 9080;

	private static String _user;
	private static String _password;
	private static String _naloxon;
	private static String _gateway;
	private static String _deployParent;
	private static String _rootPassword;

	/**
	 * Holds the gateway session that carries the port forward; closing it ends the tunnel for all
	 * later localhost connections.
	 */
	public class ConnectionObject {
		private Session _session;

		public ConnectionObject(Session session) {
			_session = session;
		}

		/**
		 * A second call does nothing, because the session is no longer connected.
		 */
		public void close() {
			if (_session != null && _session.isConnected()) {
				_session.disconnect();
			}
		}
	}

	/**
	 * Needs init to have run. The final path is the deploy parent plus "deploy/" plus the bare
	 * file name, e.g. "/opt/app/" and "build/x.war" give "/opt/app/deploy/x.war". Failures are
	 * printed, not thrown.
	 */
	public static void copyToOverGW(String localFileName) {
		File local = new File(localFileName);
		String fileName = local.getName();
		String remoteFileName = _deployParent + "deploy/" + fileName;
		SCPHelper helper = new SCPHelper();
		try {
			helper.doCopyToOverGW(_naloxon, localFileName, remoteFileName);
		} catch (SCPException e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
	}

	public class SCPException extends Exception {

		public SCPException(String message, Exception e) {
			// The cause's message is appended so that the printed message alone shows why a step
			// failed.
			super(message + " Cause: " + e.getMessage(), e);
		}
	}

	/**
	 * The steps must run in this order: the tunnel before any localhost session, the upload before
	 * chmod and mv. The first failing step stops the rest.
	 */
	private void doCopyToOverGW(String naloxon, String localFileName,
			String remoteFileName) throws SCPException {
		ConnectionObject con = null;
		try {

			try {
				con = initTunnel(_user, _password, _gateway, naloxon);
			} catch (JSchException e1) {
				throw new SCPException("Tunnel failed.", e1);
			} catch (IOException e1) {
				throw new SCPException("Tunnel failed.", e1);
			} catch (InterruptedException e1) {
				throw new SCPException("Tunnel failed.", e1);
			}

			try {
				scpLocalhost(localFileName);
			} catch (JSchException e1) {
				throw new SCPException("Copy failed.", e1);
			} catch (IOException e1) {
				throw new SCPException("Copy failed.", e1);
			}
			System.out.println("Copied.");
			try {
				chmodOnRemote(remoteFileName);
			} catch (Exception e) {
				throw new SCPException("CHMOD failed.", e);
			}
			System.out.println("Chmodded.");
			try {
				mvToFinalDestination(localFileName, remoteFileName);
			} catch (Exception e) {
				throw new SCPException("Move failed.", e);
			}
			System.out.println("Moved.");
		} finally {
			if (con != null) {
				con.close();
			}
		}
	}

	private void chmodOnRemote(String remoteFileName) throws Exception {
		JSch jsch = new JSch();
		Session session = jsch.getSession("root", "localhost", TUNNELPORT);
		session.setUserInfo(new DummyUserInfo(_rootPassword));
		session.connect();

		ChannelExec channel = (ChannelExec) session.openChannel("exec");
		// Acts on the uploaded copy still in the deploy parent, not on remoteFileName, because the
		// move happens afterwards.
		String command = "sudo -S chmod 777 "
				+ _deployParent + new File(remoteFileName).getName();
		channel.setCommand(command);
		channel.setOutputStream(System.out);
		// sudo reads the password from stdin; without a terminal it is not echoed
		channel.setInputStream(new ByteArrayInputStream((_rootPassword + "\n").getBytes()));
		channel.setPty(false);

		handleChannel(channel);

		channel.disconnect();
		session.disconnect();

	}

	/**
	 * The streams are taken before connect so that output written as soon as the command starts is
	 * not lost.
	 */
	private void handleChannel(ChannelExec channel) throws Exception {
		InputStream stdout = channel.getInputStream();
		InputStream stderr = channel.getErrStream();

		channel.connect();

		waitForChannelToClose(channel);

		printErrors(channel, stdout, stderr);
	}

	/**
	 * A non-zero exit status turns the stderr lines, joined without separators, into the exception
	 * message. Otherwise the stdout lines are printed, also joined.
	 */
	private void printErrors(ChannelExec channel, InputStream stdout,
			InputStream stderr) throws Exception {
		StringBuffer result = new StringBuffer();
		if (channel.getExitStatus() != 0) {
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(stderr));
			for (String line = bufferedReader.readLine(); line != null; line = bufferedReader
					.readLine()) {
				result.append(line);
			}
			throw new Exception(result.toString());
		}

		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(stdout));
		for (String line = bufferedReader.readLine(); line != null; line = bufferedReader
				.readLine()) {
			result.append(line);
		}
		System.out.print(result);
	}

	/**
	 * Checks once per second. The 30th check throws, so a command gets about 29 seconds to finish.
	 */
	private void waitForChannelToClose(ChannelExec channel)
			throws TimeoutException, InterruptedException {
		int counter = 0;
		while (!channel.isClosed()) {
			if (++counter == 30) {
				throw new TimeoutException("Timeout.");
			}
			Thread.sleep(1000);
		}
	}

	private void mvToFinalDestination(String localFileName, String remoteFileName)
			throws Exception {

		JSch jsch = new JSch();
		Session session = jsch.getSession("root", "localhost", TUNNELPORT);
		session.setUserInfo(new DummyUserInfo(_rootPassword));
		session.connect();

		ChannelExec channel = (ChannelExec) session.openChannel("exec");

		// Moves the staged copy from the deploy parent to remoteFileName, which lies in its
		// "deploy/" subfolder.
		String command = "mv " + _deployParent + new File(localFileName).getName()
				+ " " + remoteFileName;

		channel.setCommand(command);

		handleChannel(channel);

		channel.disconnect();
		session.disconnect();
	}

	private void scpLocalhost(String localFileName) throws JSchException,
			IOException {

		JSch jsch = new JSch();
		Session session = jsch.getSession("root", "localhost", TUNNELPORT);

		session.setUserInfo(new DummyUserInfo(_rootPassword));
		session.connect();

		ChannelExec channel = (ChannelExec) session.openChannel("exec");

		// Starts the remote scp in sink mode. Each header and the file body must be acknowledged
		// with a zero byte before the next part is sent.
		String command = "scp -t -p " + _deployParent
				+ new File(localFileName).getName();
		channel.setCommand(command);

		OutputStream out = channel.getOutputStream();
		InputStream in = channel.getInputStream();

		channel.connect();

		FileInputStream fis = null;
		if (checkAck(in) != 0) {
			throw new IOException("SCP was refused.");
		}

		long filesize = new File(localFileName).length();
		// Header format is mode, size and name, e.g. a 2048-byte "build/app.war" gives "C0644 2048
		// app.war\n". A name whose only slash is at index 0 is sent unchanged.
		command = "C0644 " + filesize + " ";
		if (localFileName.lastIndexOf('/') > 0) {
			command += localFileName.substring(localFileName.lastIndexOf('/') + 1);
		} else {
			command += localFileName;
		}
		command += "\n";
		out.write(command.getBytes());
		out.flush();
		if (checkAck(in) != 0) {
			throw new IOException("SCP was refused.");
		}
		fis = new FileInputStream(localFileName);
		byte[] buf = new byte[1024];
		while (true) {
			int len = fis.read(buf, 0, buf.length);
			if (len <= 0)
				break;
			out.write(buf, 0, len);
		}
		fis.close();
		fis = null;
		// send '\0'
		buf[0] = 0;
		out.write(buf, 0, 1);
		out.flush();
		if (checkAck(in) != 0) {
			throw new IOException("SCP was refused.");
		}
		out.close();
		channel.disconnect();
		session.disconnect();
	}

	private ConnectionObject initTunnel(String user, String password,
			String gw, String remote) throws JSchException,
			IOException, InterruptedException {

		JSch jsch = new JSch();
		Session session = jsch.getSession(user, gw, 22);
		session.setPassword(password);
		session.setUserInfo(new DummyUserInfo(password));
		session.connect();
		// From here on, localhost:TUNNELPORT reaches port 22 of remote through the gateway.
		session.setPortForwardingL(TUNNELPORT, remote, 22);
		System.out.println("Connected");
		return new ConnectionObject(session);
	}

	/**
	 * Returns 0 or -1 at once. For 1 or 2 it reads and prints the message up to the newline. Any
	 * other byte is returned unread, and callers treat every non-zero value as a refusal.
	 */
	private static int checkAck(InputStream in) throws IOException {
		int b = in.read();
		// b may be 0 for success,
		// 1 for error,
		// 2 for fatal error,
		// -1
		if (b == 0)
			return b;
		if (b == -1)
			return b;

		if (b == 1 || b == 2) {
			StringBuffer sb = new StringBuffer();
			int c;
			do {
				c = in.read();
				sb.append((char) c);
			} while (c != '\n');
			if (b == 1) { // error
				System.out.print(sb.toString());
			}
			if (b == 2) { // fatal error
				System.out.print(sb.toString());
			}
		}
		return b;
	}

	public static boolean init() {
		// Looks for the properties file in the directory the system class loader resolves for ".".
		String proploc = ClassLoader.getSystemClassLoader().getResource(".").getPath();
		System.out.println("Looking for properties in: " + proploc +"urlinvoker.properties");
		File propFile = new File(proploc +"urlinvoker.properties");
		try {
			FileInputStream fis = new FileInputStream(propFile);
			Properties props = new Properties();
			props.load(fis);
			_user = (String) props.get("user");
			_password = (String) props.get("password");
			_naloxon = (String) props.get("naloxon");
			_gateway = (String) props.get("gateway");
			_deployParent = (String) props.get("deployparent");
			_rootPassword = (String) props.get("rootpassword");

			// A trailing slash is added so that file names and "deploy/" can be appended directly.
			if (!_deployParent.endsWith("/")) {
				_deployParent += "/";
			}

			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
