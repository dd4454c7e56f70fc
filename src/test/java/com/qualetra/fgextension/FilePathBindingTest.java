/*
 * Tests fgextension.filepath.getFilePath, which maps a bundle id and file name to a path and
 * creates its folder. The internal path lives under the device's data directory, which the
 * DataPartition shadow redirects to a temporary folder. The external card path is chosen only when
 * available space is low and a card is mounted. A newly made folder receives the files from the
 * old fixed app_data folder, but only once. device sets free blocks and card state through
 * Robolectric shadows before each lookup.
 */
package com.qualetra.fgextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.qualetra.warcards.GameRun;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FilePathBindingTest.DataPartition.class)
public class FilePathBindingTest {

	/** The device's data partition, in a temporary folder instead of the host's /data. */
	@Implements(Environment.class)
	public static class DataPartition extends ShadowEnvironment {
		static File dir;

		@Implementation
		protected static File getDataDirectory() {
			return dir;
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void dataPartition() throws Exception {
		DataPartition.dir = tmp.newFolder("data");
	}

	/** Free blocks (of 4096 bytes) on the data partition; the card mounted or not. */
	private static void device(int availableBlocks, boolean cardMounted) {
		// Total and free blocks stay at 100000 each; only the available count changes between
		// cases.
		ShadowStatFs.registerStats(DataPartition.dir, 100000, 100000, availableBlocks);
		ShadowEnvironment.setExternalStorageState(cardMounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
	}

	private static String path(GameRun game, String bundleId, String fileName) {
		return (String) game.eval("return fgextension.filepath.getFilePath('" + bundleId + "', '" + fileName + "')");
	}

	private static String internal(String bundleId, String fileName) {
		// Builds the expected internal layout, data/<bundleId>/files, under the data directory.
		return new File(DataPartition.dir, "data/" + bundleId + "/files/" + fileName).getPath();
	}

	private static String external(String bundleId, String fileName) {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/" + bundleId + "/files/" + fileName).getPath();
	}

	@Test
	public void getFilePathGivesTheInternalPathAndMakesItsFolder() {
		GameRun game = GameRun.start();
		device(10000, true);
		String path = path(game, "com.example.game", "save.dat");
		assertEquals(internal("com.example.game", "save.dat"), path);
		assertTrue(new File(path).getParentFile().isDirectory());
	}

	@Test
	public void externalOnlyWhenLessThanThreeMegabytesAreAvailableAndACardIsMounted() {
		GameRun game = GameRun.start();
		// 767 available blocks are just under 3 MB; the partition's free (not available) blocks don't count
		device(767, true);
		String path = path(game, "com.example.low", "a.dat");
		assertEquals(external("com.example.low", "a.dat"), path);
		assertTrue(new File(path).getParentFile().isDirectory());
		// 768 × 4096 = 3,145,728 bytes is exactly 3 × 1024 × 1024, which is not less than the
		// limit, so the internal path is used; the 767 blocks above gave 3,141,632 bytes.
		device(768, true);
		assertEquals(internal("com.example.low", "b.dat"), path(game, "com.example.low", "b.dat"));
		// With no card mounted the path is internal, even with zero available blocks.
		device(0, false);
		assertEquals(internal("com.example.low", "c.dat"), path(game, "com.example.low", "c.dat"));
	}

	@Test
	public void aNewFolderGetsTheOldFilesOnce() throws Exception {
		// the old files' folder is the device's fixed path: make it on the host
		String bundleId = "com.qualetra.filepathtest";
		File oldFolder = new File("/data/data/" + bundleId + "/app_data");
		File made = oldFolder;
		// Walks up to the highest folder that does not exist yet, so the finally block removes
		// everything mkdirs creates.
		while (made.getParentFile() != null && !made.getParentFile().exists()) {
			made = made.getParentFile();
		}
		assertTrue(oldFolder.mkdirs());
		try {
			Files.write(new File(oldFolder, "save.dat").toPath(), "old save".getBytes(StandardCharsets.UTF_8));
			GameRun game = GameRun.start();
			// Zero available blocks with a card mounted: the first lookup makes the external
			// folder and copies the old save into it.
			device(0, true);
			File onCard = new File(path(game, bundleId, "save.dat"));
			assertEquals("old save", new String(Files.readAllBytes(onCard.toPath()), StandardCharsets.UTF_8));
			// With enough space the internal folder is new as well, so it also receives the old
			// file.
			device(10000, true);
			File inside = new File(path(game, bundleId, "save.dat"));
			assertEquals(internal(bundleId, "save.dat"), inside.getPath());
			assertEquals("old save", new String(Files.readAllBytes(inside.toPath()), StandardCharsets.UTF_8));
			// the folder exists now: nothing is copied again
			inside.delete();
			path(game, bundleId, "save.dat");
			assertFalse(inside.exists());
			// The old files are copied, not moved, so the source stays.
			assertTrue(new File(oldFolder, "save.dat").exists());
		} finally {
			delete(made);
		}
	}

	private static void delete(File file) {
		// listFiles returns null for a plain file, which ends the recursion.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	@Test
	public void wrongArgumentsReturnNothing() {
		GameRun game = GameRun.start();
		device(10000, true);
		// select('#', ...) counts the returned values, so 0 means nothing was returned, not even
		// nil.
		assertEquals(0.0, game.eval("return select('#', fgextension.filepath.getFilePath('com.example.game'))"));
		assertEquals(0.0, game.eval("return select('#', fgextension.filepath.getFilePath('com.example.game', {}))"));
	}
}
