/*
 * Checks the utilities against fixed inputs under Robolectric. Base64Encoder is compared with
 * java.util.Base64, ClipLine clipping of polylines is checked against integer boxes, and Bounds is
 * tested for intersection and containment. FileIO is tested for saving, reading, sizing and
 * deleting in a temporary folder. The helpers build a ClipLine from flat x,y pairs and compare
 * each clipped run point by point with zero tolerance.
 */
package beldatro.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import beldatro.android.map.Bounds;
import beldatro.android.map.Coord;

/** J17 utilities. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	@Test
	public void base64EncodesWithPaddingForEveryTailLength() {
		// The inputs have byte counts with remainders 0, 1 and 2 modulo 3 (empty, 1, 2, 3 and 12
		// bytes), so the no-padding, two '=' and one '=' tails are all compared.
		for (String text : new String[] { "", "a", "ab", "abc", "app:user-key" }) {
			assertEquals(Base64.getEncoder().encodeToString(text.getBytes()), Base64Encoder.toEncode(text.getBytes()));
		}
	}

	private static ArrayList<Coord[]> clip(int xmin, int ymin, int xmax, int ymax, float... points) {
		return clip(line(points), xmin, ymin, xmax, ymax);
	}

	private static ClipLine line(float... points) {
		// Points come as x,y pairs, so the integer division drops an odd trailing value; the
		// ClipLine is sized by point count and its XY slots are filled in order.
		ClipLine clipLine = new ClipLine(points.length / 2);
		for (int i = 0; i < points.length / 2; i++) {
			clipLine.XY[i] = new Coord(points[2 * i], points[2 * i + 1]);
		}
		return clipLine;
	}

	private static ArrayList<Coord[]> clip(ClipLine clipLine, int xmin, int ymin, int xmax, int ymax) {
		@SuppressWarnings("unchecked")
		ArrayList<Coord[]> runs = clipLine.clip(xmin, ymin, xmax, ymax);
		return runs;
	}

	private static void assertRun(Coord[] run, float... points) {
		// A run must have exactly as many points as pairs given, and the delta of 0 means computed
		// crossing points must come out exact.
		assertEquals(points.length / 2, run.length);
		for (int i = 0; i < run.length; i++) {
			assertEquals(points[2 * i], run[i].getX(), 0);
			assertEquals(points[2 * i + 1], run[i].getY(), 0);
		}
	}

	@Test
	public void clipCutsLinesAtTheBoxAndDropsWhatLiesOutside() {
		// The segment from (-10,5) to (30,5) crosses x=0 and x=20 at y=5, so the single run is
		// (0,5) to (20,5).
		ArrayList<Coord[]> crossing = clip(0, 0, 20, 10, -10, 5, 30, 5);
		assertEquals(1, crossing.size());
		assertRun(crossing.get(0), 0, 5, 20, 5);

		// Both points lie beyond xmax and ymax, so no run is kept.
		assertTrue(clip(0, 0, 20, 10, 30, 30, 40, 40).isEmpty());

		// Leaving the box and coming back gives two runs.
		ArrayList<Coord[]> twice = clip(0, 0, 20, 10, 5, 5, 30, 5, 30, 8, 5, 8);
		// (5,5)-(30,5) leaves at (20,5), (30,5)-(30,8) lies wholly outside, and (30,8)-(5,8)
		// re-enters at (20,8), which splits the result into these two runs.
		assertEquals(2, twice.size());
		assertRun(twice.get(0), 5, 5, 20, 5);
		assertRun(twice.get(1), 20, 8, 5, 8);

		// Clipped again to another box, a line gives only that box's runs.
		ClipLine again = line(-10, 5, 30, 5);
		// The first result is discarded; this checks that runs from the earlier, wider box do not
		// carry over into the next call's result.
		clip(again, 0, 0, 20, 10);
		ArrayList<Coord[]> smaller = clip(again, 0, 0, 10, 10);
		assertEquals(1, smaller.size());
		assertRun(smaller.get(0), 0, 5, 10, 5);
	}

	@Test
	public void boundsIntersectAndContain() {
		Bounds bounds = new Bounds(0, 0, 100, 50);
		// Overlap on x 90..100 and y 40..50 counts as intersecting, while a box that only shares
		// the edge x=100 does not, and null gives false.
		assertTrue(bounds.isIntersect(new Bounds(90, 40, 150, 80)));
		assertFalse(bounds.isIntersect(new Bounds(100, 0, 150, 50)));
		assertFalse(bounds.isIntersect(null));
		// Containment fails once the inner box's right edge, 110, passes 100.
		assertTrue(bounds.isContain(new Bounds(10, 10, 90, 40)));
		assertFalse(bounds.isContain(new Bounds(10, 10, 110, 40)));
	}

	@Test
	public void fileIOSavesReadsSizesAndDeletes() throws Exception {
		// Paths below are built as root followed by folder and name, so root must end with a
		// slash.
		String root = Files.createTempDirectory("fileio").toString() + "/";
		FileIO.fileSave(root, "07", "3_4", new byte[] { 1, 2, 3 });
		assertArrayEquals(new byte[] { 1, 2, 3 }, FileIO.fileRead(root + "07/3_4"));
		assertTrue(FileIO.getExistFile(root + "07/3_4"));
		// An existing file is kept as it is.
		assertEquals(0, FileIO.fileSave(root + "07/3_4", new byte[] { 9 }));
		FileIO.fileSave(root, "08", "1_1", new byte[] { 1, 2 });
		// 5 is the byte total of both files, 3 + 2, summed across the two subfolders.
		assertEquals(5, FileIO.checkFolderSize(root));

		// With false, the contents go but the root folder itself stays, and reading a deleted file
		// then gives null.
		FileIO.folderDelete(root, false);
		assertEquals(0, FileIO.checkFolderSize(root));
		assertTrue(new File(root).exists());
		assertNull(FileIO.fileRead(root + "07/3_4"));
	}
}
