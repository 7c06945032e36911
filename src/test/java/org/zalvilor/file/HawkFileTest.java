/*
 * Runs two file tools on files in a JUnit temporary folder, which is removed after each test. One
 * test writes a one-sheet Excel file and reads it back cell by cell. The other checks that the
 * state detector reports a change on first sight of a path, none while the content is unchanged,
 * and one again after new content is written.
 */
package org.zalvilor.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zalvilor.excel.HawkExcelReader;
import org.zalvilor.excel.HawkExcelWriter;

/**
 * File tools on files in a temporary folder: Excel round trip and change detection by MD5.
 */
public class HawkFileTest {
	@Rule
	public TemporaryFolder tempDir = new TemporaryFolder();

	@Test
	public void excelWrittenThenReadBack() throws Exception {
		String path = new File(tempDir.getRoot(), "items.xls").getPath();
		HawkExcelWriter writer = new HawkExcelWriter();
		assertTrue(writer.createExcel("items", new String[] { "id", "name" }));
		// Row 0 here is the first data row: the header given to createExcel takes sheet row 0, so
		// the reader counts two rows and finds the data at row 1.
		assertTrue(writer.wirteRow(0, new String[] { "1", "sword" }));
		assertTrue(writer.save(path));

		HawkExcelReader reader = new HawkExcelReader();
		assertTrue(reader.initFromFile(path));
		assertEquals(1, reader.getSheetCount());
		assertEquals(2, reader.getSheetRowCount(0));
		assertEquals("name", reader.getCellString(0, 0, 1));
		assertEquals("sword", reader.getCellString(0, 1, 1));
	}

	@Test
	public void fileChangeDetectedByMd5() throws Exception {
		File file = tempDir.newFile("state.txt");
		Files.write(file.toPath(), "v1".getBytes(StandardCharsets.UTF_8));
		HawkFileStateDetector detector = HawkFileStateDetector.getInstance();

		// The first call on a path reports a change, the second on unchanged content reports none,
		// so the detector from getInstance remembers what it last saw for the path.
		assertTrue(detector.detectFileChanged(file.getPath()));
		assertFalse(detector.detectFileChanged(file.getPath()));

		Files.write(file.toPath(), "v2".getBytes(StandardCharsets.UTF_8));
		assertTrue(detector.detectFileChanged(file.getPath()));
	}
}
