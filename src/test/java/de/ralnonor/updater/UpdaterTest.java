/*
 * Tests the Updater's command line through run(). run() starts a separate JVM and collects its
 * exit code, standard output and standard error into a Result. One test serves stub catalog data
 * from a CatalogServer on a free port and writes that address to /FCTest.properties, then restores
 * or deletes that file afterwards. The other test needs no server: it uses the simulate flags and
 * malformed argument lists.
 */
package de.ralnonor.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import catalogserver.CatalogServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs the Updater as a child process (it ends with System.exit) and reads its exit code,
// standard output (only the file name and the progress) and standard error.
public class UpdaterTest {

	private static final String PRODUCT = "{11111111-2222-3333-4444-555555555555}";
	private static final String PRODUCT_1 = "{E5D5D9E8-178A-4312-B9C0-094442490497}";
	/**
	 * exitValue() reports only the low eight bits of the status given to System.exit, so each
	 * constant is masked with 0xFF before the comparison.
	 */
	private static final int NO_UPDATE = Updater.EXIT_NO_UPDATE & 0xFF;	// 255
	private static final int FAILURE = Updater.EXIT_FAILURE & 0xFF;		// 254

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void checksAndDownloadsAgainstTheServer() throws Exception {
		// Files.walk lists each directory before its contents, so Files.copy creates every
		// directory before any file is copied into it.
		Path data = tmp.newFolder("catalog-data").toPath();
		Path stubs = new File("stubs/catalog-data").toPath();
		try (Stream<Path> files = Files.walk(stubs)) {
			for (Path p : (Iterable<Path>) files::iterator)
				if (!p.equals(stubs))
					Files.copy(p, data.resolve(stubs.relativize(p).toString()));
		}
		// Port 0 lets the server take a free port, which getPort reports for the address written
		// below.
		CatalogServer server = new CatalogServer(0, data.toFile());
		server.start();
		Path fcTest = Path.of("/FCTest.properties");
		// The current content, if any, is saved so the finally block can restore it, or delete the
		// file when there was none.
		byte[] previous = Files.exists(fcTest) ? Files.readAllBytes(fcTest) : null;
		try {
			Files.writeString(fcTest, "UpdateServer=http://127.0.0.1:" + server.getPort() + "/\n");

			// Version 2.0 of PRODUCT has an update, so the exit code is 0; version 1.01 of
			// PRODUCT_1 has none. The short and long forms of the check option are both accepted.
			assertEquals(0, run("-c", "2.0", PRODUCT).code);
			assertEquals(NO_UPDATE, run("--check-for-update", "1.01", PRODUCT_1).code);

			File target = new File(tmp.getRoot(), "downloads/update.sh");
			// -d takes the version, the product and an absolute target. Standard output gives the
			// target path first and then whole-number percentages ending at 100.
			Result download = run("-d", "2.0", PRODUCT, target.getPath());
			assertEquals(download.err, 0, download.code);
			List<String> lines = download.lines();
			assertEquals(target.getPath(), lines.get(0));
			assertEquals("100", lines.get(lines.size() - 1));
			// The sublist starts after the path and includes the final "100".
			for (String progress : lines.subList(1, lines.size()))
				assertTrue(download.out, progress.matches("\\d+"));
			assertArrayEquals(Files.readAllBytes(data.resolve("files/update.sh")),
					Files.readAllBytes(target.toPath()));

			// With the server stopped the check fails and writes nothing to standard output; the
			// second stop in finally runs in every case.
			server.stop();
			Result unreachable = run("-c", "2.0", PRODUCT);
			assertEquals(FAILURE, unreachable.code);
			assertEquals("", unreachable.out);
		} finally {
			server.stop();
			if (previous != null)
				Files.write(fcTest, previous);
			else
				Files.deleteIfExists(fcTest);
		}
	}

	@Test
	public void simulatesAndRejectsBadArguments() throws Exception {
		assertEquals(0, run("-c", "1.00", PRODUCT, "--simulate").code);
		assertEquals(FAILURE, run("-c", "1.00", PRODUCT, "--simulate-failure").code);
		assertEquals(NO_UPDATE, run("-c", "1.00", PRODUCT, "--simulate-no-update").code);

		// A simulated download ends its progress at "100.0", not at the "100" of a real download.
		Result download = run("-d", "1.00", PRODUCT, "/some/where.dmg", "--simulate");
		assertEquals(0, download.code);
		assertEquals("/some/where.dmg", download.lines().get(0));
		assertEquals("100.0", download.lines().get(download.lines().size() - 1));
		assertEquals(FAILURE, run("-d", "1.00", PRODUCT, "--simulate-failure").code);
		Result noUpdate = run("-d", "1.00", PRODUCT, "--simulate-no-update");
		assertEquals(NO_UPDATE, noUpdate.code);
		assertEquals("", noUpdate.out);

		String usage = new CommandLineParser().getDocumentation();
		// The bad argument lists are: no arguments, an unknown option, a product that is not a
		// braced GUID, and a relative download target. Each must fail with empty standard output
		// and with the parser's usage text on standard error.
		for (String[] bad : new String[][] { {}, {"-x"}, {"-c", "1.00", "no-guid"}, {"-d", "1.00", PRODUCT, "relative"} }) {
			Result r = run(bad);
			assertEquals(Arrays.toString(bad), FAILURE, r.code);
			assertEquals("", r.out);
			assertTrue(r.err, r.err.contains(usage));
		}
	}

	private static class Result {
		int code;
		String out, err;

		List<String> lines() {
			// \R matches any line break, so lines split correctly on both \n and \r\n, and split
			// drops trailing empty strings.
			return Arrays.asList(out.split("\\R"));
		}
	}

	private Result run(String... args) throws Exception {
		// Each run gets a fresh folder as the child's temporary directory and for its output
		// files, so runs never read each other's output.
		File dir = tmp.newFolder();
		List<String> command = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.io.tmpdir=" + dir,
				"-cp", System.getProperty("java.class.path"), Updater.class.getName()));
		command.addAll(Arrays.asList(args));
		File out = new File(dir, "stdout.txt"), err = new File(dir, "stderr.txt");
		// Writing the output to files instead of pipes means the child cannot block on a full pipe
		// while the test waits.
		Process p = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
		// After 60 s the child is killed and the test fails with the command it ran.
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			fail("timed out: " + command);
		}
		Result r = new Result();
		r.code = p.exitValue();
		r.out = Files.readString(out.toPath(), StandardCharsets.UTF_8);
		r.err = Files.readString(err.toPath(), StandardCharsets.UTF_8);
		return r;
	}
}
