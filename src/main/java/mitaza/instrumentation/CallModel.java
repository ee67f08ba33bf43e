package mitaza.instrumentation;

import java.util.ArrayList;
import java.util.List;

import mitaza.presentation.overview.impl.GraphElement;
import mitaza.presentation.overview.impl.Model;

/**
 * The one shared, thread-safe store of the calls that instrumented code records.
 */
public class CallModel implements Model {
	private static final CallModel instance = new CallModel();
	private final List<GraphElement> calls = new ArrayList<GraphElement>();

	public static CallModel getInstance() {
		return instance;
	}

	/**
	 * Called by instrumented code as a method returns or throws: the call ends now, on this thread.
	 */
	public static void record(String method, long beginning) {
		Call call = new Call(method, Thread.currentThread().getName(), beginning, System.currentTimeMillis());
		synchronized (instance) {
			instance.calls.add(call);
		}
	}

	@Override
	public synchronized void clear() {
		calls.clear();
	}

	@Override
	public synchronized List<GraphElement> getUpdatedList() {
		return new ArrayList<GraphElement>(calls);
	}
}
