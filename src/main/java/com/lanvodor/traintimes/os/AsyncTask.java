package com.lanvodor.traintimes.os;

import java.util.concurrent.Executor;

/**
 * The app's own AsyncTask. The work runs through a platform AsyncTask, so it goes to a background
 * executor and the callbacks come on the main looper; execute and executeOnExecutor return this
 * task, so callers can keep it in an AsyncTask variable.
 */
public abstract class AsyncTask<Params, Progress, Result>
{
	public static final Executor THREAD_POOL_EXECUTOR = android.os.AsyncTask.THREAD_POOL_EXECUTOR;

	public enum Status { PENDING, RUNNING, FINISHED }

	private final Task task = new Task();

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {}

	protected void onPostExecute(Result result) {}

	protected void onProgressUpdate(Progress... values) {}

	protected void onCancelled() {}

	public final AsyncTask<Params, Progress, Result> execute(Params... params)
	{
		task.execute(params);
		return this;
	}

	public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params)
	{
		task.executeOnExecutor(executor, params);
		return this;
	}

	public final Status getStatus()
	{
		return Status.valueOf(task.getStatus().name());
	}

	public final boolean cancel(boolean mayInterruptIfRunning)
	{
		return task.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled()
	{
		return task.isCancelled();
	}

	protected final void publishProgress(Progress... values)
	{
		task.publish(values);
	}

	private class Task extends android.os.AsyncTask<Params, Progress, Result>
	{
		@Override
		protected void onPreExecute() { AsyncTask.this.onPreExecute(); }

		@Override
		protected Result doInBackground(Params... params) { return AsyncTask.this.doInBackground(params); }

		@Override
		protected void onProgressUpdate(Progress... values) { AsyncTask.this.onProgressUpdate(values); }

		@Override
		protected void onPostExecute(Result result) { AsyncTask.this.onPostExecute(result); }

		@Override
		protected void onCancelled() { AsyncTask.this.onCancelled(); }

		void publish(Progress... values) { publishProgress(values); }
	}
}
