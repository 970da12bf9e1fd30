package de.sydevia.mobile.android.smslib.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Basis einer Task als Fragment
 * 
 * @param <Params> {@link AsyncTask#doInBackground(Object...)}
 * @param <Progress> {@link AsyncTask#onProgressUpdate(Object...)}
 * @param <Result> {@link AsyncTask#onPostExecute(Object)}
 */
public abstract class TaskFragment<Params, Progress, Result> extends Fragment {

    /**
     * Callbacks to the host activity. The tag is the fragment's tag, so one activity can tell
     * several task fragments apart.
     */
    public static interface TaskCallbacks<Progress, Result> {
        public void onPreExecute(String tag);

        public void onProgressUpdate(String tag, Progress... progress);

        public void onCancelled(String tag);

        public void onPostExecute(String tag, Result result);
    }

    /**
     * The task keeps a reference to its fragment. Each UI-thread callback runs the fragment's hook
     * first and then the activity callback, if one is set.
     */
    public abstract static class Task<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
        private TaskFragment<Params, Progress, Result> fragment;
        private TaskCallbacks<Progress, Result> callbacks;

        private final void bind(TaskFragment<Params, Progress, Result> fragment) {
            this.fragment = fragment;
        }

        public final boolean isRunning() {
            return getStatus() == Status.RUNNING;
        }

        public final void setTaskCallbacks(TaskCallbacks<Progress, Result> mCallbacks) {
            this.callbacks = mCallbacks;
        }

        @Override
        protected void onPreExecute() {
            // fragment must have been set by bind(), which start() does before execute().
            fragment.onPreExecute();
            if (callbacks != null) {
                callbacks.onPreExecute(fragment.getTag());
            }
        }

        @Override
        protected void onProgressUpdate(Progress... progress) {
            fragment.onProgressUpdate(progress);
            if (callbacks != null) {
                callbacks.onProgressUpdate(fragment.getTag(), progress);
            }
        }

        @Override
        protected void onCancelled() {
            fragment.onCancelled();
            if (callbacks != null) {
                callbacks.onCancelled(fragment.getTag());
            }
        }

        @Override
        protected void onPostExecute(Result result) {
            fragment.onPostExecute(result);
            if (callbacks != null) {
                callbacks.onPostExecute(fragment.getTag(), result);
            }
        }
    }

    private Task<Params, Progress, Result> task;

    /**
     * The default null is passed to execute() as the varargs array itself, so doInBackground
     * receives null.
     */
    protected Params[] getTaskParams() {
        return null;
    }

    /**
     * Set the callback to the given Activity. If TaskCallbacks is not implemented then do nothing.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setTaskCallbacks(activity);
    }

    /**
     * Clear the callback so the task does not hold the detached Activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (task != null) {
            task.setTaskCallbacks(null);
        }
    }

    /**
     * Callbacks can only be set once a task exists. If the activity attaches before start(),
     * start() applies them again.
     */
    private boolean setTaskCallbacks(Object impl) {
        boolean handled = false;
        if (impl instanceof TaskCallbacks && task != null) {
            task.setTaskCallbacks((TaskCallbacks) impl);
            handled = true;
        }

        return handled;
    }

    /**
     * This method will only be called once when the retained Fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }

    /**
     * This is a headless fragment. final keeps subclasses from giving it a view.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // do not call super!!!
        return null;
    }

    /**
     * Start the task during the {@link TaskFragment#onStart()} method?
     * 
     * @return {@code true} if the task should be started during {@code onStart()}.
     */
    protected boolean startTaskOnStart() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A task that has finished stays assigned, so the task is never started again on a later
        // onStart.
        if (task == null) {
            if (startTaskOnStart()) {
                start();
            }
        }
    }

    public final void start() {
        if (task == null) {
            // If we have no task, create one and execute
            task = onStartTask();
            if (task == null) {
                throw new IllegalStateException("onStartTask() returned null"); //$NON-NLS-1$
            }

            // An AsyncTask can execute only once, so a task already running is rejected.
            if (task.isRunning()) {
                throw new IllegalStateException("The task " + task.getClass().getName() //$NON-NLS-1$
                        + " is already started!"); //$NON-NLS-1$
            }

            task.bind(this);
            setTaskCallbacks(getActivity());
            task.execute(getTaskParams());
        }
    }

    public final void cancel() {
        if (task != null) {
            // Only a running task is cleared. A finished one stays and keeps start() from creating
            // another. cancel(false) lets doInBackground finish; then onCancelled runs instead of
            // onPostExecute.
            if (task.isRunning()) {
                task.cancel(false);
                task = null;
            }
        }
    }

    protected void onPreExecute() {

    }

    @SuppressWarnings("unchecked")
    protected void onProgressUpdate(Progress... progress) {

    }

    protected void onCancelled() {

    }

    protected void onPostExecute(Result result) {

    }

    abstract protected Task<Params, Progress, Result> onStartTask();

    /**
     * Cancel a running task when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        // The retained fragment is only destroyed when it is really removed, so the task is not
        // cancelled on rotation.
        super.onDestroy();
        cancel();
    }

    public boolean isRunning() {
        return task != null ? task.isRunning() : false;
    }

}
