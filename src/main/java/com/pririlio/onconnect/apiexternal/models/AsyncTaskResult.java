package com.pririlio.onconnect.apiexternal.models;

/**
 * What an AsyncTask hands from doInBackground to onPostExecute: its result, or the error that
 * stopped it.
 */
public class AsyncTaskResult<T> {

    /*    ATTRIBUTES    */
    private T result;
    /**
     * Both fields stay null until set. A null result alone does not mean failure, so check the
     * error.
     */
    private Exception error;

    /*    GETTERS AND SETTERS    */
    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }
}
