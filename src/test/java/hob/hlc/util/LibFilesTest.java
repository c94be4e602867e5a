/*
 * Exercises the file and helper utilities of hob.hlc.util against an empty temporary directory for
 * each test. It covers zipping and unzipping trees, searching and copying files, splitting command
 * lines, the per-user settings file behind HelperExtra.handleInitData, differences of Id_dn
 * vectors and plugin ordering. The write and read helpers work on paths under tmp. The settings
 * tests share one file, user.xml, through parini records built by ini, and two of them run several
 * threads against its lock field. Each test is cut off after 20 seconds.
 */
package hob.hlc.util;

import static org.junit.jupiter.api.Assertions.*;

import hob.hlc.objects.Id_dn;
import hob.tools.CHM;
import hob.tools.PNode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CyclicBarrier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** Zip, FileUtils, CmdLine, HelperExtra, VectorUtils, PluginPNodeComparator. */
@Timeout(20)
class LibFilesTest
{
	/**
	 * JUnit gives each test its own empty directory here and removes it afterwards, so no test
	 * sees another's files.
	 */
	@TempDir Path tmp;

	/**
	 * Writes text to a path relative to tmp, creating any missing parent folders first, and
	 * returns the file so the test can pass its path on.
	 */
	File write(String rel, String text) throws Exception
	{
		File f = tmp.resolve(rel).toFile();
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text);
		return f;
	}

	String read(File f) throws Exception { return Files.readString(f.toPath()); }

	@Test
	void zipsTreeIntoMemoryWithRelativeNames() throws Exception
	{
		write("src/a/b.txt", "bee");
		write("src/c.txt", "sea");
		List<String> names = new ArrayList<>();
		// A null target makes m_zip return the archive as bytes, which m_unzip_from_array turns
		// back into FileHOB entries. The names are relative to src, without the folder's own name,
		// and backslashes become slashes so the check also holds with Windows separators.
		for (FileHOB f : Zip.m_unzip_from_array(Zip.m_zip(null, tmp.resolve("src").toString(), null, null, false)))
			names.add(f.getPath().replace('\\', '/') + "=" + new String(f.m_get_content()));
		// Sorted so the assertion does not depend on the order in which the tree was walked.
		Collections.sort(names);
		assertEquals(List.of("a/b.txt=bee", "c.txt=sea"), names);
	}

	@Test
	void zipsToFileLeavingOutExcludedAndUnzips() throws Exception
	{
		write("src/keep/k.txt", "k");
		File skip = write("src/skip.log", "s");
		String zip = tmp.resolve("out.ZIP").toString();
		Vector<String> excl = new Vector<>(List.of(skip.getPath()));
		// With a target file name the archive goes to disk and m_zip returns null. The exclusion
		// list holds full paths, so only skip.log is left out.
		assertNull(Zip.m_zip(zip, tmp.resolve("src").toString(), null, excl, false));
		// Passing true removes the archive once it is extracted, which the last assertion checks.
		Zip.m_unzip(zip, tmp.resolve("dest").toString(), true);
		assertEquals("k", read(tmp.resolve("dest/keep/k.txt").toFile()));
		assertFalse(tmp.resolve("dest/skip.log").toFile().exists());
		assertFalse(new File(zip).exists());
	}

	@Test
	void unzipRefusesEntryOutsideTarget() throws Exception
	{
		File zip = tmp.resolve("evil.zip").toFile();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip)))
		{
			// An entry name that climbs out of the target with ../ must be refused before anything
			// is written next to the target.
			zos.putNextEntry(new ZipEntry("../evil.txt"));
			zos.write(1);
		}
		Exception e = assertThrows(Exception.class, () -> Zip.m_unzip(zip.getPath(), tmp.resolve("d").toString(), false));
		assertTrue(e.getMessage().contains("outside"));
		assertFalse(tmp.resolve("evil.txt").toFile().exists());
		// A file that is not a zip archive also makes m_unzip throw.
		assertThrows(Exception.class, () -> Zip.m_unzip(write("x.txt", "").getPath(), tmp.toString(), false));
	}

	@Test
	void findsFilesByContentSkippingExcludedNames() throws Exception
	{
		File hit = write("t/x/hit.txt", "a needle here");
		write("t/skip/hit.txt", "needle");
		write("t/other.txt", "hay");
		// Searches the tree under t for files whose content contains needle. The exclusion SKIP
		// keeps the lowercase skip folder out, so only one of the two hit.txt files is found.
		ArrayList<?> found = FileUtils.m_find_files(new FileHOB(tmp.resolve("t").toString()), "needle", null, new String[] {"SKIP"});
		assertEquals(1, found.size());
		assertEquals(hit.getPath(), ((FileHOB) found.get(0)).getPath());
		assertEquals("a needle here", new String(((FileHOB) found.get(0)).m_get_content()));
		// A plain file as the starting point is refused with an exception.
		assertThrows(Exception.class, () -> FileUtils.m_find_files(new FileHOB(hit.getPath()), "x", null, null));
	}

	@Test
	void copiesTreeBackingUpOverwrittenFiles() throws Exception
	{
		write("src/d/f.txt", "new");
		write("src/g.txt", "g");
		write("dst/d/f.txt", "old");
		// The last argument names a backup folder for files that the copy overwrites.
		long n = FileUtils.m_copy_directory(tmp.resolve("src").toString(), tmp.resolve("dst").toString(), false, null,
			tmp.resolve("bak").toString());
		// The returned total of 4 is more than the 2 files counted in the static in_file_count.
		assertEquals(4, n);
		assertEquals(2, FileUtils.in_file_count);
		assertEquals("new", read(tmp.resolve("dst/d/f.txt").toFile()));
		// Only the overwritten file gets a backup, at the same relative path under bak; g.txt had
		// nothing to replace.
		assertEquals("old", read(tmp.resolve("bak/d/f.txt").toFile()));
		assertFalse(tmp.resolve("bak/g.txt").toFile().exists());
		// a destination without a directory part goes to the working folder
		File bare = new File("LibFilesTest-copy.txt");
		try
		{
			assertEquals(1, FileUtils.m_copy_file(tmp.resolve("src/g.txt").toFile(), bare, null, null));
			assertEquals("g", read(bare));
		}
		finally
		{
			bare.delete();
		}
	}

	@Test
	void refusedCopyLeavesTargetUntouched() throws Exception
	{
		File src = write("f.txt", "x");
		tmp.resolve("dir").toFile().mkdir();
		// A directory as the copy target makes m_copy_file throw.
		assertThrows(Exception.class, () -> FileUtils.m_copy_file(src, tmp.resolve("dir").toFile(), null, null));
		File dst = write("dst.txt", "kept");
		// A missing source folder raises CopyException, and the existing target file keeps its
		// content.
		assertThrows(CopyException.class, () -> FileUtils.m_copy_directory(tmp.resolve("missing").toString(), dst.getPath(), false, null, null));
		assertEquals("kept", read(dst));
	}

	@Test
	void deletesTree() throws Exception
	{
		write("t/a/b/c.txt", "c");
		assertTrue(FileUtils.m_delete_dir(tmp.resolve("t").toString()));
		assertFalse(tmp.resolve("t").toFile().exists());
	}

	@Test
	void splitsCommandLineAndReadsKeys() throws Exception
	{
		// Runs of blanks separate words, quotes group and are removed, adjoining quoted pieces
		// join into one word, and an empty pair of quotes still yields an empty argument. So -d
		// "a b"'c' "" gives -d, a bc and "".
		assertArrayEquals(new String[] {"-d", "a bc", ""}, CmdLine.m_split_cmdline("-d  \"a b\"'c' \"\""));
		// An unclosed quote makes the split throw.
		assertThrows(Exception.class, () -> CmdLine.m_split_cmdline("a 'b"));
		String[] args = {"host=h", "port=8080"};
		// The fourth argument decides whether a missing key throws (true) or returns null (false).
		assertEquals("8080", CmdLine.m_read_key_value("port", "=", args, true, "t"));
		assertNull(CmdLine.m_read_key_value("user", "=", args, false, "t"));
		assertThrows(Exception.class, () -> CmdLine.m_read_key_value("user", "=", args, true, "t"));
	}

	/**
	 * Builds a settings request for user.xml in tmp, product chart and the given user name. Tests
	 * that write set pnd_data themselves.
	 */
	parini ini(String user)
	{
		parini p = new parini();
		p.s_path = tmp.toString();
		p.s_filename = "user.xml";
		p.s_prodname = "chart";
		p.s_dn = user;
		return p;
	}

	@Test
	void settingsFileKeepsSectionPerUser() throws Exception
	{
		// Reading before any file exists returns this negative code.
		assertEquals(-37530005, HelperExtra.handleInitData(ini("cn=a"), false));
		parini w = ini("cn=a,o=x");
		w.pnd_data = new PNode();
		w.pnd_data.writeString("style", "bar", "");
		w.pnd_data.writeInt("width", 640, 0);
		// The write stores the section of cn=a,o=x. A later read of the same user returns the same
		// code and the written style and width.
		assertEquals(2, HelperExtra.handleInitData(w, true));
		parini r = ini("cn=a,o=x");
		assertEquals(2, HelperExtra.handleInitData(r, false));
		assertEquals("bar", r.pnd_data.readString("style", ""));
		assertEquals(640, r.pnd_data.readInt("width", 0));
		// Another user in an existing file gets a different negative code than a missing file
		// does.
		assertEquals(-37530010, HelperExtra.handleInitData(ini("cn=b,o=x"), false));
		// A null user name is refused with an exception.
		assertThrows(Exception.class, () -> HelperExtra.handleInitData(ini(null), false));
		// a section written without a data record reads back with no data
		assertEquals(0, HelperExtra.handleInitData(ini("cn=c,o=x"), true));
		assertEquals(0, HelperExtra.handleInitData(ini("cn=c,o=x"), false));
	}

	@Test
	void readerWaitsWhileFileIsLocked() throws Exception
	{
		parini w = ini("cn=a");
		w.pnd_data = new PNode();
		w.pnd_data.writeString("k", "v", "");
		HelperExtra.handleInitData(w, true);
		String path = tmp.resolve("user.xml").toString();
		// Sets the file's lock field directly through CHM so the next read finds it locked. The
		// helper thread clears it after about 700 ms.
		PNode file = new PNode(CHM.getLFile(path, 0, -1));
		file.writeBool("lock", true, false);
		CHM.saveLFile(file.toByteArray(), path, 0, -1);
		Thread unlock = new Thread(() -> {
			try { Thread.sleep(700); } catch (InterruptedException e) { }
			file.writeBool("lock", false, false);
			CHM.saveLFile(file.toByteArray(), path, 0, -1);
		});
		long t0 = System.currentTimeMillis();
		unlock.start();
		// handleInitData must keep waiting until the lock is cleared, so the read cannot finish in
		// less than 600 ms.
		assertEquals(1, HelperExtra.handleInitData(ini("cn=a"), false));
		assertTrue(System.currentTimeMillis() - t0 >= 600);
	}

	@Test
	void concurrentWritersKeepEachOthersSection() throws Exception
	{
		parini w0 = ini("cn=0");
		w0.pnd_data = new PNode();
		// Creates the file first, so each round's writers update a file that already exists.
		HelperExtra.handleInitData(w0, true);
		// each round two threads write their own user to the file at once; one must wait for the other's lock
		for (int i = 0; i < 4; i++)
		{
			// Both threads wait at the barrier, so their writes start together and meet at the
			// lock.
			CyclicBarrier go = new CyclicBarrier(2);
			CompletableFuture<?>[] f = new CompletableFuture<?>[2];
			for (int j = 0; j < 2; j++)
			{
				parini w = ini("cn=" + i + j);
				w.pnd_data = new PNode();
				w.pnd_data.writeInt("n", j, -1);
				f[j] = CompletableFuture.runAsync(() -> {
					try { go.await(); HelperExtra.handleInitData(w, true); } catch (Exception e) { throw new RuntimeException(e); }
				});
			}
			// Once both writers finish, each user must read back its own section, so neither write
			// dropped the other's.
			CompletableFuture.allOf(f).get();
			for (int j = 0; j < 2; j++)
				assertEquals(1, HelperExtra.handleInitData(ini("cn=" + i + j), false), "user " + i + j);
		}
	}

	@Test
	void windowSizeFromOffsetOnly()
	{
		// weight 0, mode 0: only the preferred values count, no screen or parent size
		assertEquals(new java.awt.Dimension(300, 200), HelperExtra.getOptWindowSize(null, 300, 200, 0, 0));
	}

	@Test
	void idDnVectorsDifferIgnoringCase()
	{
		Vector<Id_dn> prior = new Vector<>(List.of(new Id_dn("1", "CN=A"), new Id_dn("2", "cn=b")));
		Vector<Id_dn> after = new Vector<>(List.of(new Id_dn("3", "cn=c"), new Id_dn("1", "cn=a")));
		Vector<Id_dn> add = new Vector<>(), del = new Vector<>();
		// Returns true when the vectors differ. Entries match by dn without regard to case, so
		// CN=A and cn=a are the same even though the ids are 1 and 1. This leaves cn=c to add and
		// id 2 (cn=b) to delete.
		assertTrue(VectorUtils.m_differences_in_vectors_id_dn(prior, after, add, del));
		assertEquals("cn=c", add.get(0).str_dn);
		assertEquals("2", del.get(0).str_id);
		Vector<Id_dn> swapped = new Vector<>(List.of(prior.get(1), new Id_dn("9", "cn=A")));
		// swapped holds the same dns, ignoring case, in another order and with another id for
		// cn=A. They count as equal with false as the third argument and not with true.
		assertTrue(VectorUtils.m_is_equal_id_dn(prior, swapped, false));
		assertFalse(VectorUtils.m_is_equal_id_dn(prior, swapped, true));
	}

	@Test
	void pluginsSortByPriorityThenNameUnsetLast()
	{
		List<PNode> l = new ArrayList<>();
		for (String s : new String[] {"z:-1", "b:5", "a:5", "c:1"})
		{
			PNode n = new PNode();
			n.writeString("name", s.split(":")[0], "");
			n.writeInt("priority", Integer.parseInt(s.split(":")[1]), -1);
			l.add(n);
		}
		// Expected order cabz: priority 1 before 5, the 5s by name (a before b), and z, whose
		// priority equals the default -1, last.
		l.sort(new PluginPNodeComparator());
		StringBuilder sb = new StringBuilder();
		for (PNode n : l)
			sb.append(n.readString("name", ""));
		assertEquals("cabz", sb.toString());
	}
}
