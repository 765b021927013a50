/*
 * Callback run from a task's onPostExecute on the UI thread; it carries no result.
 */
package jaltetix.phone.hylib.asyncTask;

public interface IAsyncTaskListener {
	public void onPostExecute();
}
