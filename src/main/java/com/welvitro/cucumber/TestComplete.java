/*
 * Drives a TestComplete or TestExecute application over COM through JACOB dispatch calls. The
 * constructor attaches to a running instance or starts one, makes it visible, stops any run, opens
 * the project suite, starts a connected run and polls for the Runner object. The inner classes
 * wrap the Integration, Runner and Log objects, and GetIntegration caches one Integration wrapper
 * that the other calls share. RunRoutine calls through the Runner while a run is active, and
 * otherwise launches the routine and waits for it. Quit stops, quits and releases both dispatches,
 * so it must come last.
 */
package com.welvitro.cucumber;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComFailException;
import com.jacob.com.Dispatch;
import com.jacob.com.LibraryLoader;
import com.jacob.com.Variant;

import java.io.File;

public class TestComplete {

	private Dispatch tc = null;
	private TestCompleteIntegration integration = null;
	
	private String projectSuitePath = null;
	private String projectName = null;
	private String logName = null;
	
	public TestComplete(String PathToProjectSuite, String ProjectName, String LogName) {
		tc = null;
		integration = null;
		projectSuitePath = PathToProjectSuite;
		projectName = ProjectName;
		logName = LogName;
		
		try {
			LibraryLoader.loadJacobLibrary();
			String id = "TestComplete.TestCompleteApplication";
			// Tries four steps in order: attach to TestComplete, start TestComplete, attach to
			// TestExecute, start TestExecute. Each later step runs only when the earlier one
			// returned null.
			ActiveXComponent obj = ActiveXComponent.connectToActiveInstance(id);
			if (obj == null) {
				obj = ActiveXComponent.createNewInstance(id);
				if (obj == null) {
					id = "TestExecute.TestExecuteApplication";
					obj = ActiveXComponent.connectToActiveInstance(id);
					if (obj == null) {
						obj = ActiveXComponent.createNewInstance(id);
					}
				}
			}
			if (obj == null) {
				throw new Exception("TestComplete/TestExecute not found");
			}
			tc = obj.getObject();
		
			setVisible(true);
			integration = GetIntegration();
			// Ends any earlier run before the suite is opened; Stop also waits up to 5 s.
			integration.Stop();
			integration.OpenProjectSuite(PathToProjectSuite);
			
			try {
				// A ComFailException from the connected run is reported as the project being
				// missing.
				RunConnected(LogName, ProjectName);
			} catch (ComFailException exception) {
				throw new Exception("Project " + ProjectName + " not found.");
			}
			
			TestCompleteRunner runner = GetRunner();
	    // Polls every 250 ms, at most 20 times (5000 / 250), until the Runner object exists.
	    int timeout = 5000;
			while( runner == null && timeout > 0 ) {
				timeout -= 250;
				Thread.sleep(250);
				runner = GetRunner();
			}
			
			if (runner == null) {
				throw new Exception("Playing back start failed");
			}
						
		} catch (Throwable exception) {
			// Setup failures are only printed, so construction finishes even when tc or
			// integration stayed null; RunRoutine checks integration for this.
			exception.printStackTrace();
		}
		
	}

// Methods
//----------------------------------------------------	
	public Variant RunRoutine(String ComplexName, Object... Arguments) throws Throwable {
		if (integration == null) {
			throw new Exception("TestComplete is not accessible.");		
		} 
		
		// While a run is active, the routine is called through the Runner and its result is
		// returned at once.
		if (integration.IsRunning()) {
			return GetRunner().CallMethod(ComplexName, Arguments);
		}
		
		// ComplexName must be "Unit.Routine": "Steps.Login" gives unit Steps and routine Login.
		// Parts after a second dot are ignored, and a name with no dot throws on names[1].
		String[] names = ComplexName.split("\\.");
		integration.RunRoutine(projectName, names[0], names[1], Arguments);
		
		// Waits up to 60 s. On timeout it stops the run, which waits up to 5 s more, and throws.
		if (!integration.WaitRunCompletes(60000)) {
			integration.Stop();
			throw new Exception("Timeout expired");			
		}
		
		return integration.RoutineResult();
	}
	
	public TestCompleteIntegration GetIntegration() {
		if (integration == null) {
			// Built on first use so that every later call shares one wrapper.
			integration = new TestCompleteIntegration(Dispatch.get(tc, "Integration").getDispatch());
		}
		return integration;
	}
	
	public Dispatch GetManager(String ManagerId) {
		Dispatch baseManager = Dispatch.get(tc, "Manager").getDispatch();
		return Dispatch.call(baseManager, "ManagersByString", new Variant(ManagerId)).getDispatch();
	}
	
	public void RunConnected(String LogName, String ProjectName) {
		// The manager is looked up by a fixed id string, then asked to start the named project
		// under the given log name.
		Dispatch te = GetManager("{555A3A53-8D35-4F93-9570-00662CF627C6}");		
		Dispatch.call(te, "RunConnected", new Variant(LogName), new Variant(ProjectName));
	}
	
	
	public void setVisible(boolean Visible) {
		// Setting Visible fails while the application is still starting, so it retries every 100
		// ms, about 50 times. If interrupted, or if it never succeeds, it returns without an
		// error.
		int timeout = 5000;
		while (timeout > 0) {
			try {
				Dispatch.put(tc, "Visible", new Variant(Visible));
				break;
			} catch (Throwable e) {
				System.out.println("Waiting for TestComplete to be ready.");
				timeout -= 100;
				try {
					Thread.sleep(100);
				} catch (Throwable e1) {
					e1.printStackTrace();
					break;
				}
			}
		}	
	}

	public void Quit() {
		GetIntegration().Stop();
		Dispatch.call(tc, "Quit");
		// The integration dispatch is released before the main one, and neither may be used
		// afterward.
		integration.tc.safeRelease();
		tc.safeRelease();
	}

	public TestCompleteRunner GetRunner() {
		Dispatch runner = GetIntegration().GetObjectByName("Runner");
		// Null means no run is active; the constructor polls on this.
		if (runner == null) {
			return null;
		}
		return new TestCompleteRunner(runner);
	}
	
	public TestCompleteLog GetLog() {
		return new TestCompleteLog(GetIntegration().GetObjectByName("Log"));			
	}
	
	public void ExportLog() {
		File file = new File(projectSuitePath);
		// A suite at C:\p\S.pjs with logName Run1 gives C:\p\Run1.mht, using a Windows separator.
		String fileName = file.getParentFile().getAbsolutePath() + "\\" + logName + ".mht";
		// A live run is saved through its Log object; otherwise the finished results are exported.
		if (GetIntegration().IsRunning()) {
			GetLog().SaveResultsAs(fileName);
		} else {
			GetIntegration().ExportResults(fileName);
		}
	}
	
	
//Classes	
//----------------------------------------------------
	
	public class TestCompleteLog {
		
		private Dispatch log = null;
		
		public TestCompleteLog(Dispatch LogObject) {
			log = LogObject;
		}
		
// Methods	
//----------------------------------------------------		
		public void Message(String Message) {
			Message(Message, "");
		}
		
		public void Message(String Message, String AdditionalInfo) {
			Dispatch.call(log, "Message", new Variant(Message), new Variant(AdditionalInfo));
		}		
		
		public void Error(String Message) {
			Error(Message, "");
		}
		
		public void Error(String Message, String AdditionalInfo) {
			Dispatch.call(log, "Error", new Variant(Message), new Variant(AdditionalInfo));
		}
		
		public void SaveResultsAs(String FileName) {
			Dispatch.call(log, "SaveResultsAs", new Variant(FileName), 2);
		}
		
		public void CreateFolder(String FolderName) {
			// Only this method tolerates a null log.
			if (log == null) {
				return;
			}
			int folderId = Dispatch.call(log, "CreateFolder", new Variant(FolderName)).getInt();
			// Later log entries go into the pushed folder until PopFolder, so calls should be
			// paired.
			Dispatch.call(log, "PushLogFolder", new Variant(folderId));
		}
		
		public void PopFolder() {
			Dispatch.call(log, "PopLogFolder");
		}
	}
	
	public class TestCompleteRunner {
		
		private Dispatch runner = null;
		
		public TestCompleteRunner( Dispatch RunnerObject ) {
			runner = RunnerObject;
		}
		
		public Variant CallMethod(String ComplexName, Object... Arguments) {	
			int arg_count = Arguments.length;
			// The Runner's CallMethod expects the name first: ("U.R", 1, "x") becomes ["U.R", 1,
			// "x"].
			Object[] args = new Object[arg_count + 1];
			args[0] = ComplexName;
			if (arg_count > 0) {
				System.arraycopy(Arguments, 0, args, 1, arg_count);
			}
			int[] argErr = new int[args.length];
			return Dispatch.invoke(runner, "CallMethod", Dispatch.Method, args,  argErr);
		}
	}
	
	public class TestCompleteIntegration {
		
		private Dispatch tc = null;
		
		public TestCompleteIntegration(Dispatch IntegrationObject) {
			tc = IntegrationObject;
		}
// Methods
//----------------------------------------------------
		public boolean OpenProjectSuite(String FileName) {
			return Dispatch.call(tc, "OpenProjectSuite", new Variant(FileName)).getBoolean();		
		}
		
		public void Stop() {
			Dispatch.call(tc, "Stop");
			// The wait result is ignored, so Stop returns even if the run is still going.
			WaitRunCompletes(5000);
		}
		
		public boolean IsRunning() {
			return Dispatch.call(tc, "IsRunning").getBoolean();			
		}
		
		public Dispatch GetObjectByName(String ObjectName) {
			return Dispatch.call(tc, "GetObjectByName", new Variant(ObjectName)).getDispatch();			
		}		

		public void RunRoutine(String ProjectName, String UnitName, String RoutineName, Object... Arguments) {
			
			Object[] args = new Object[Arguments.length + 3];
			
			args[0] = ProjectName;
			args[1] = UnitName;
			args[2] = RoutineName;
			if (Arguments.length > 0) {
				System.arraycopy(Arguments, 0, args, 3, Arguments.length);
			}

			// RunRoutineEx is used only when extra arguments follow the project, unit and routine
			// names.
			Dispatch.callN(tc, (Arguments.length > 0) ? "RunRoutineEx" : "RunRoutine" , args);			
		}
		
		public Variant RoutineResult() {
			return Dispatch.get(tc, "RoutineResult");
		}
		
		public void ExportResults(String FileName) {
			ExportResults(FileName, true);
		}
		
		public void ExportResults(String FileName, boolean ExportVisualizerImages) {
			Dispatch.call(tc, "ExportResults", new Variant(FileName), new Variant(ExportVisualizerImages));			
		}
		
		public boolean WaitRunCompletes(int timeout_ms) {
			int time_left = timeout_ms;
			while ((IsRunning()) && (time_left > 0)) { 
				time_left -= 250;
				try {
					Thread.sleep(250);
				} catch (Throwable e) {
					e.printStackTrace();	
					break;
				}
			}			
			// Returns true when no waiting was needed or time remained. A 60000 ms run that
			// outlasts 240 polls returns false. A zero timeout always returns true, and so does an
			// interrupted sleep that breaks the loop before time runs out.
			return (time_left == timeout_ms) || (time_left > 0);
		}
	}
}
