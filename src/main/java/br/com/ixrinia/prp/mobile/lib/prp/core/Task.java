package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.Context;

import org.apache.http.HttpResponse;

/**
 * Base unit of work run on a thread; the lib and flow it reports to are held only weakly through
 * ResultHolder.
 */
abstract class Task implements Runnable
{


	private int stage = 0;

	private Context context;

	private ResultHolder holder;

	protected Task(final Context context) {
		this.context = context;
	}

	protected abstract void execute();

	protected abstract TaskResult parseResult();

	/*package*/ abstract PrpOperation getType();

	protected final void setStage(final int stage)
	{
		this.stage = stage;
	}

	/**
	 * Either argument may be null, which keeps the existing link unchanged.
	 */
	final void attach(final SimpleOperationLib<Task, Task> lib, final PrpFlow result)
	{
		this.stage = stage;

		if (lib != null)
		{
			getHolder().setLib(lib);
		}

		if (result != null)
		{
			setResult(result);
		}
	}

	protected final void setResult(final PrpFlow result)
	{
		getHolder().setResult(result);
	}

	protected abstract void processResponse(final HttpResponse response);

	protected abstract void onResponse(final HttpResponse response);

	protected abstract String getUrlPath();

	/**
	 * Created on first access so tasks never see a null holder.
	 */
	protected final ResultHolder getHolder()
	{
		if (holder == null)
		{
			holder = new ResultHolder();
		}

		return holder;
	}

	protected final int getStage()
	{
		return stage;
	}

	protected final Context getContext()
	{
		return context;
	}

	/**
	 * May return null once the flow has been garbage collected.
	 */
	final PrpFlow getResult()
	{
		return getHolder().getResult();
	}
}
