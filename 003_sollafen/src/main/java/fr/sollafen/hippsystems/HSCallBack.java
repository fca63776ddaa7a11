package fr.sollafen.hippsystems;

/**
 * Receives the steps of a long operation (a download for instance): its start, its progress, then
 * either its success or its failure.
 */
public interface HSCallBack<T> {

	void onStart(T response);

	void onProgress(T response);

	void onSuccess(T response);

	void onFail(T response);

}
