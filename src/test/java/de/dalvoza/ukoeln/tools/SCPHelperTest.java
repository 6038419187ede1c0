package de.dalvoza.ukoeln.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;

import org.junit.Test;

/** Needs the SSH server that stubs/start-sshd.sh starts. */
@SuppressWarnings("nls")
public class SCPHelperTest {

	@Test
	public void deployPutsFileIntoDeployFolderWithMode777() throws Exception {
		File file = File.createTempFile("urlinvoker", ".txt");
		Files.write(file.toPath(), "deployed content\n".getBytes("UTF-8"));
		Properties props = new Properties();
		props.load(getClass().getResourceAsStream("/urlinvoker.properties"));

		URLInvoker.main(new String[] { "-scp", file.getPath() });

		Path deployed = new File(props.getProperty("deployparent"), "deploy/" + file.getName()).toPath();
		assertEquals("deployed content\n", new String(Files.readAllBytes(deployed), "UTF-8"));
		assertEquals(PosixFilePermissions.fromString("rwxrwxrwx"), Files.getPosixFilePermissions(deployed));
		Files.delete(deployed);
		file.delete();
	}
}
