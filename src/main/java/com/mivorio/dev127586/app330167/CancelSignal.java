package com.mivorio.dev127586.app330167;

/**
 * The cancel flag of one load or save: set by the main thread, read by the worker.
 */
public class CancelSignal implements CacheTask {
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
