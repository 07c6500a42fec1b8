// Plain stand-in for the TestComplete application (ProgID TestComplete.TestCompleteApplication).
// A project suite is a file; each project is a folder beside it, each unit a <Unit>.js file in
// that folder, and each routine a JavaScript function that Rhino runs.
package TestComplete;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

import java.io.File;
import java.io.FileReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class TestCompleteApplication {

	private final Integration integration = new Integration();
	private Log log = new Log();
	private File suiteFolder = null;
	// The project of the connected run; null when none is active.
	private String connectedProject = null;
	private Object routineResult = null;

// Methods
//----------------------------------------------------
	public void Visible(boolean Visible) {
	}

	public Integration Integration() {
		return integration;
	}

	public Manager Manager() {
		return new Manager();
	}

	/**
	 * Quit only ends the connected run in this stub; TestComplete closes the application.
	 */
	public void Quit() {
		connectedProject = null;
	}

	// Like the Windows program, it takes '\' as the path separator.
	static File file(String Path) {
		return new File(Path.replace('\\', File.separatorChar));
	}

	Object run(String ProjectName, String UnitName, String RoutineName, Object[] Arguments) throws Exception {
		File unit = new File(new File(suiteFolder, ProjectName), UnitName + ".js");
		if (suiteFolder == null || !unit.isFile()) {
			throw new Exception("Unit " + ProjectName + "." + UnitName + " not found.");
		}
		Context context = Context.enter();
		try (Reader reader = new FileReader(unit)) {
			Scriptable scope = context.initStandardObjects();
			context.evaluateReader(scope, reader, unit.getName(), 1, null);
			Object routine = scope.get(RoutineName, scope);
			if (!(routine instanceof Function)) {
				throw new Exception("Routine " + UnitName + "." + RoutineName + " not found.");
			}
			Object result = ((Function) routine).call(context, scope, scope, Arguments);
			return (result instanceof Undefined) ? null : Context.jsToJava(result, Object.class);
		} finally {
			Context.exit();
		}
	}

	public class Manager {

		public Object ManagersByString(String ManagerId) {
			return "{555A3A53-8D35-4F93-9570-00662CF627C6}".equals(ManagerId) ? new TestEngine() : null;
		}
	}

	public class TestEngine {

		// The connected run lasts until Stop or Quit, and starts a new log.
		public void RunConnected(String LogName, String ProjectName) throws Exception {
			if (suiteFolder == null || !new File(suiteFolder, ProjectName).isDirectory()) {
				throw new Exception("Project " + ProjectName + " not found.");
			}
			log = new Log();
			connectedProject = ProjectName;
		}
	}

	public class Integration {

		public boolean OpenProjectSuite(String FileName) {
			File suite = file(FileName).getAbsoluteFile();
			suiteFolder = suite.isFile() ? suite.getParentFile() : null;
			return suiteFolder != null;
		}

		public void Stop() {
			connectedProject = null;
		}

		public boolean IsRunning() {
			return connectedProject != null;
		}

		public Object GetObjectByName(String ObjectName) {
			if (ObjectName.equals("Log")) {
				return log;
			}
			return (ObjectName.equals("Runner") && IsRunning()) ? new Runner() : null;
		}

		// A routine's own run ends when it returns, so it is over before these calls return.
		public void RunRoutine(String ProjectName, String UnitName, String RoutineName) throws Exception {
			RunRoutineEx(ProjectName, UnitName, RoutineName);
		}

		public void RunRoutineEx(String ProjectName, String UnitName, String RoutineName, Object... Arguments) throws Exception {
			routineResult = run(ProjectName, UnitName, RoutineName, Arguments);
		}

		public Object RoutineResult() {
			return routineResult;
		}

		public void ExportResults(String FileName, boolean ExportVisualizerImages) throws Exception {
			// ExportVisualizerImages is ignored here, unlike TestComplete, where it decides
			// whether visualizer images are exported.
			log.SaveResultsAs(FileName, 0);
		}
	}

	public class Runner {

		public Object CallMethod(String ComplexName, Object... Arguments) throws Exception {
			String[] names = ComplexName.split("\\.");
			return run(connectedProject, names[0], names[1], Arguments);
		}
	}

	public static class Log {

		// Each entry: kind, text, additional info and the id of its folder (-1 for the top).
		private final List<Object[]> entries = new ArrayList<>();
		private final List<Integer> folderParents = new ArrayList<>();
		private int folder = -1;

		public void Message(String Text, String AdditionalInfo) {
			entries.add(new Object[] {"Message", Text, AdditionalInfo, folder});
		}

		public void Error(String Text, String AdditionalInfo) {
			entries.add(new Object[] {"Error", Text, AdditionalInfo, folder});
		}

		public int CreateFolder(String Name) {
			entries.add(new Object[] {"Folder", Name, "", folder});
			folderParents.add(folder);
			return folderParents.size() - 1;
		}

		public void PushLogFolder(int FolderId) {
			folder = FolderId;
		}

		public void PopLogFolder() {
			folder = (folder < 0) ? -1 : folderParents.get(folder);
		}

		// Plain text, one entry a line, each folder's entries indented under it.
		public void SaveResultsAs(String FileName, int LogFormat) throws Exception {
			// LogFormat is ignored; this stub always writes indented plain text, unlike
			// TestComplete, which saves the named format.
			try (PrintWriter writer = new PrintWriter(file(FileName))) {
				for (Object[] entry : entries) {
					String line = entry[0] + ": " + entry[1] + (entry[2].equals("") ? "" : " (" + entry[2] + ")");
					for (int id = (Integer) entry[3]; id >= 0; id = folderParents.get(id)) {
						line = "\t" + line;
					}
					writer.println(line);
				}
			}
		}
	}
}
