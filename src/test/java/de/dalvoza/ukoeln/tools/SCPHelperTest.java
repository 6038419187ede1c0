/*
 * Tests URLInvoker's -scp mode against a running SSH server: a copied file must appear under the
 * deploy folder inside the directory named by deployparent in urlinvoker.properties, with its
 * content unchanged and mode rwxrwxrwx. When the source file is missing, or the copy can't be
 * written, nothing may appear in that deploy folder.
 */
package de.dalvoza.ukoeln.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
		URLInvoker.main(new String[] { "-scp", file.getPath() });

		// The deployed copy keeps the temporary file's generated name, so each run checks a fresh
		// path.
		Path deployed = new File(deployParent(), "deploy/" + file.getName()).toPath();
		assertEquals("deployed content\n", new String(Files.readAllBytes(deployed), "UTF-8"));
		assertEquals(PosixFilePermissions.fromString("rwxrwxrwx"), Files.getPosixFilePermissions(deployed));
		Files.delete(deployed);
		file.delete();
	}

	@Test
	public void failedCopyDeploysNothing() throws Exception {
		File parent = deployParent();
		File missing = new File(Files.createTempDirectory("urlinvoker").toFile(), "missing.txt");
		URLInvoker.main(new String[] { "-scp", missing.getPath() });
		// A source that doesn't exist must not leave an entry behind in the deploy folder.
		assertFalse(new File(parent, "deploy/" + missing.getName()).exists());

		// the target host refuses the copy: a directory stands where the file goes
		File refused = File.createTempFile("urlinvoker", ".txt");
		File blocker = new File(parent, refused.getName() + "/" + refused.getName());
		blocker.mkdirs();
		URLInvoker.main(new String[] { "-scp", refused.getPath() });
		assertFalse(new File(parent, "deploy/" + refused.getName()).exists());

		// File.delete removes only empty directories, so the blocker goes before its parent
		// folder.
		blocker.delete();
		blocker.getParentFile().delete();
		// Removes anything the failed copy of the missing file may have left directly under the
		// parent.
		new File(parent, missing.getName()).delete();
		missing.getParentFile().delete();
		refused.delete();
	}

	/**
	 * Reads the deploy parent from the same properties resource on the test classpath, so the test
	 * checks the location that resource names.
	 */
	private File deployParent() throws Exception {
		Properties props = new Properties();
		props.load(getClass().getResourceAsStream("/urlinvoker.properties"));
		return new File(props.getProperty("deployparent"));
	}
}
