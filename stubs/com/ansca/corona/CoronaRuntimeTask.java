// Stand-in for the Corona engine (the host program): work to run with the runtime on its thread.
package com.ansca.corona;

public interface CoronaRuntimeTask {
	void executeUsing(CoronaRuntime runtime);
}
