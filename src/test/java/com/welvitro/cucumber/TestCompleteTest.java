/*
 * Checks the TestComplete wrapper against a suite built afresh in a temporary folder for each
 * test: routines during a connected run and after Stop, nested log folders exported as indented
 * lines, Quit, and an unknown project.
 */
package com.welvitro.cucumber;

import com.jacob.com.ComFailException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class TestCompleteTest {

	@TempDir
	Path dir;

	// A suite of its own: the suite file, project P and its unit Calc.
	private TestComplete start(String ProjectName) throws Exception {
		// Project P is a folder beside the suite file, holding unit Calc.js; the suite file only
		// has to exist.
		Files.createDirectories(dir.resolve("P"));
		Files.write(dir.resolve("P/Calc.js"), ("function Add(a, b) { return a + b; }\n"
				+ "function Name() { return 'calc'; }\n").getBytes());
		Path suite = Files.write(dir.resolve("S.pjs"), "suite".getBytes());
		return new TestComplete(suite.toString(), ProjectName, "Run");
	}

	@Test
	void runsRoutineDuringConnectedRun() throws Throwable {
		TestComplete tc = start("P");
		assertTrue(tc.GetIntegration().IsRunning());
		assertEquals(7, tc.RunRoutine("Calc.Add", 3, 4).getInt());
		tc.Quit();
	}

	@Test
	void runsRoutinesAfterStop() throws Throwable {
		TestComplete tc = start("P");
		tc.GetIntegration().Stop();
		// Stop leaves no runner, yet routines must still run, and one the unit lacks must fail.
		assertNull(tc.GetRunner());
		assertEquals("calc", tc.RunRoutine("Calc.Name").toString());
		assertEquals(9, tc.RunRoutine("Calc.Add", 4, 5).getInt());
		assertThrows(ComFailException.class, () -> tc.RunRoutine("Calc.Missing"));
		tc.Quit();
	}

	@Test
	void logsInFoldersAndExportsDuringAndAfterRun() throws Throwable {
		TestComplete tc = start("P");
		TestComplete.TestCompleteLog log = tc.GetLog();
		log.CreateFolder("Outer");
		log.Message("one");
		log.CreateFolder("Inner");
		log.Error("two", "why");
		log.PopFolder();
		log.Message("three");
		log.PopFolder();
		log.Message("four");
		// Each enclosing folder adds a tab, so Inner's error gets two; info shows in parentheses
		// only when given.
		String expected = "Folder: Outer\n\tMessage: one\n\tFolder: Inner\n\t\tError: two (why)\n\tMessage: three\nMessage: four\n";
		Path exported = dir.resolve("Run.mht");
		tc.ExportLog();
		assertEquals(expected, new String(Files.readAllBytes(exported)));

		// Deleted so the export after Stop must write the file again.
		Files.delete(exported);
		tc.GetIntegration().Stop();
		tc.ExportLog();
		assertEquals(expected, new String(Files.readAllBytes(exported)));
		tc.Quit();
	}

	@Test
	void quitEndsTheApplication() throws Throwable {
		TestComplete tc = start("P");
		tc.Quit();
		assertThrows(ComFailException.class, () -> tc.RunRoutine("Calc.Name"));
		TestComplete fresh = start("P");
		assertEquals("calc", fresh.RunRoutine("Calc.Name").toString());
		fresh.Quit();
	}

	@Test
	void unknownProjectIsReportedAndRoutinesFail() throws Throwable {
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Restored in finally so later output reaches the real stream even if start throws.
		System.setErr(new PrintStream(printed, true));
		TestComplete tc;
		try {
			tc = start("Nope");
		} finally {
			System.setErr(err);
		}
		assertTrue(printed.toString().contains("Project Nope not found."));
		assertThrows(ComFailException.class, () -> tc.RunRoutine("Calc.Name"));
		tc.Quit();
	}
}
