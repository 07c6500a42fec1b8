/*
 * Runs two routines of unit Calc in project Demo, writes a message and an error inside a log
 * folder, stops the connected run, runs one more routine and then exports the log as
 * ExampleLog.mht before quitting.
 */
import com.welvitro.cucumber.TestComplete;

import java.io.File;

// Drives the suite beside this file: runs routines, writes to the log, exports it and quits.
public class Example {

	public static void main(String[] args) throws Throwable {
		TestComplete tc = new TestComplete(new File("example", "Example.pjs").getAbsolutePath(), "Demo", "ExampleLog");
		System.out.println("Calc.Hello() = " + tc.RunRoutine("Calc.Hello"));
		System.out.println("Calc.Add(2, 3) = " + tc.RunRoutine("Calc.Add", 2, 3));

		TestComplete.TestCompleteLog log = tc.GetLog();
		log.Message("Routines ran", "during the connected run");
		log.CreateFolder("Checks");
		log.Error("A failed check", "kept in the folder");
		log.PopFolder();

		// The Greet call below comes after Stop, outside the connected run.
		tc.GetIntegration().Stop();
		System.out.println("Calc.Greet(\"Ann\", 2) after Stop = " + tc.RunRoutine("Calc.Greet", "Ann", 2));
		tc.ExportLog();
		System.out.println("Log exported to " + new File("example", "ExampleLog.mht").getAbsolutePath());
		tc.Quit();
	}
}
