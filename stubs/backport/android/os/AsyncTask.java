/*
 * Stand-in for backport.android.os.AsyncTask (the AsyncTask backport library, which is not served):
 * a replacement on top of android.os.AsyncTask. The members the app uses (executeOnExecutor,
 * THREAD_POOL_EXECUTOR, doInBackground, onPostExecute) are all inherited from it.
 */
package backport.android.os;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
