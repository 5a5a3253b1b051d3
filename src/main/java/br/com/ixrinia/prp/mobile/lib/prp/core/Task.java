/*
 * Base for the library's runnable tasks: holds the context, a delay defaulting to 0 and a lazily
 * made ResultHolder that weakly links the task to its library and flow; subclasses provide the
 * request, response handling and state.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.Context;

import org.apache.http.HttpResponse;

abstract class Task implements Runnable
{


	private int delay = 0;

	private Context context;

	private ResultHolder holder;

	protected Task(final Context context) {
		this.context = context;
	}

	protected abstract void execute();

	protected abstract TaskResult getState();

	/*package*/ abstract PrpOperation getType();

	protected final void setDelay(final int delay)
	{
		this.delay = delay;
	}

	final void attach(final SimpleOperationLib<Task, Task> lib, final PrpFlow flow)
	{
		// Null arguments are skipped, so attaching with only one of them keeps the other reference
		// already held.
		if (lib != null)
		{
			getHolder().setLib(lib);
		}

		if (flow != null)
		{
			setFlow(flow);
		}
	}

	protected final void setFlow(final PrpFlow flow)
	{
		getHolder().setFlow(flow);
	}

	protected abstract void processResponse(final HttpResponse response);

	protected abstract void onResponse(final HttpResponse response);

	protected abstract String getContent();

	protected final ResultHolder getHolder()
	{
		if (holder == null)
		{
			holder = new ResultHolder();
		}

		return holder;
	}

	protected final int getDelay()
	{
		return delay;
	}

	protected final Context getContext()
	{
		return context;
	}

	/**
	 * Null until attach or setFlow has run, or once the flow has been collected.
	 */
	final PrpFlow getFlow()
	{
		return getHolder().getFlow();
	}
}
