/*
 * Adds itself to an engine when constructed. On that engine's step event 0 with a result other
 * than 4, it removes itself and passes the result to onResult, so onResult runs once. handleRetry
 * always returns 1.
 */
package app.prolog;

import prolog.PrologEngine;
import prolog.PrologEngine.EngineListener;

public abstract class ResultListener implements EngineListener {
	private final PrologEngine engine;
	
	public ResultListener(PrologEngine engine) {
		this.engine = engine;
		engine.addListener(this);
	}

	protected abstract void onResult(int result);

	@Override
	public int handleStep(PrologEngine sender, int event) {
		if(sender == engine && event == 0) {
			if(sender.getResult() != 4) {
				sender.removeListener(this);
				onResult(sender.getResult());
			}
		}
		return 0;
	}
	@Override
	public int handleRetry(PrologEngine sender, int event) {
		return 1;
	}
}
