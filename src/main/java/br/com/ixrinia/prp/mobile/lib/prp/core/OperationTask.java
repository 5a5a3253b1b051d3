/*
 * Runs one PRP operation on the calling thread, wrapping the subclass's execute with configuration
 * loading, a flow timeout check and state reporting. State changes go through setState into both
 * the flow's task map and this task. The library hears onStart before the work and onFinished
 * afterwards, even when an exception was thrown.
 */
package br.com.ixrinia.prp.mobile.lib.prp.core;

import android.content.Context;
import android.util.Log;

/**
 * Operation Threaded class to exec all Tasks in PRP Operation
 *
 */

abstract class OperationTask extends Task implements Runnable {
	/**
	 * Starts unstarted and is replaced by each setState call.
	 */
	private TaskResult state = TaskResult.unstarted();
	private InitConfig config;
	/**
	 * Set only when a configuration was available at the timeout check; otherwise it stays false
	 * for this run.
	 */
	private boolean expired = false;

	protected OperationTask(Context ctx) {
		super(ctx);
	}

	/**
	 * Updates both the flow's task map and this task's own copy, which getState returns.
	 */
	protected final void setState(TaskResult state) {
		this.getFlow().setTaskState(this.getType(), state);
		this.state = state;
	}

	@Override
	protected final String getContent() {
		return this.getFlow().getFlowId();
	}

	@Override
	protected final TaskResult getState() {
		return this.state;
	} 

	protected final InitConfig getConfig() {
		return config;
	}

	@Override
	public void run() {
		config = PrpCore.getInstance().getConfig();
		
		final SimpleOperationLib<Task, Task> prp = getHolder().getLibrary();
		final PrpFlow flow = getFlow();

		try {
			final PrpCore core = PrpCore.getInstance();
			
			//try again!
            config = PrpCore.getInstance().getConfig();
			// The local config is not refreshed after this init attempt until the later re-read,
			// so the timeout check below is skipped when it was missing here.
			if(config ==null) {
			    core.runInitWithFlow(prp, flow);
			}
			
			if(config !=null)
				this.expired = flow.isTimedOut(config.processTimeout);
			

			if (flow != null) {
				flow.setStep(this.getType());
				this.setState(TaskResult.started());
				prp.onStart(this);
			}
			
			// Re-read after the init attempt so the branch below chooses between timeout, config
			// failure and execution using the current configuration.
			config = PrpCore.getInstance().getConfig();
			

			if (this.expired) {
				this.setState(TaskResult.processTimeout());
			} else if (config == null) {
				this.setState(TaskResult.configFailed());
			} else {
				if(flow !=null && prp !=null)
					this.execute();
			}
		} catch (Exception e) {
			Log.e("PRPTASK", "Erro ao executar operac\u00e3o " + this.getType().toString() + ": " + e.toString());
			e.printStackTrace();
			if (flow != null) {
				this.setState(TaskResult.taskError());
			}
		} finally {
			// Runs on every path, including exceptions, so the library is always told the task
			// finished.
			prp.onFinished(this);
		}
	}
}
