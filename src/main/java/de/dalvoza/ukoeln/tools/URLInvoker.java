/*
 * Command-line entry point that loads SCPHelper's settings and then either uploads a file or calls
 * an HTTP init endpoint. "-scp" followed by a path runs SCPHelper.copyToOverGW on that path.
 * Otherwise exactly one argument is taken as a host name and invokeInfo posts the init request to
 * it. Any other argument count does nothing.
 */
package de.dalvoza.ukoeln.tools;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("nls")
public class URLInvoker {

	public static void main(String[] args) {
		// Stops early if the settings could not be loaded, since both branches depend on them.
		if (!SCPHelper.init()) {
			return;
		}
		List<String> argsList = new ArrayList<String>();

		for (String arg : args) {
			argsList.add(arg);
		}

		if (argsList.contains("-scp")) {
			final String from = argsList.get(argsList.indexOf("-scp") + 1);
			SCPHelper.copyToOverGW(from);
		} else {
			if (argsList.size() == 1) {
				invokeInfo(argsList.get(0));
			}

		}
	}

	private static void invokeInfo(String host) {
		try {
			URL url = new URL("http://" + host + ":8080/information/init");
			URLConnection con = url.openConnection();

			// Enabling output makes the HTTP connection send a POST with the form body written
			// below.
			con.setDoOutput(true);
			con.setUseCaches(false);

			DataOutputStream printOut = new DataOutputStream(con
					.getOutputStream());

			String request = "service.url=http://" + host
					+ ":8080/information"
					+ "&resource.id=/services/urn:infoservice";

			printOut.write(request.getBytes());
			printOut.flush();
			printOut.close();

			InputStream is = con.getInputStream();
			InputStreamReader ir = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(ir);

			// any response body is treated as an error
			if (br.readLine() != null) {
				System.out.println("ERROR");
			}

			br.close();
			ir.close();
			is.close();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
