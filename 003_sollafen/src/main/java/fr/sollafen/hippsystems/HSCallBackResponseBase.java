package fr.sollafen.hippsystems;

/**
 * What an {@link HSCallBack} receives: the request given at construction (may be null), the
 * progress in percent and, after a failure, its reason.
 */
public class HSCallBackResponseBase {

	private final Object request;
	private String failReason;
	private double progress;

	public HSCallBackResponseBase(Object request) {
		this.request = request;
	}

	public Object getRequest() {
		return request;
	}

	public String getFailReason() {
		return failReason;
	}

	public void setFailReason(String failReason) {
		this.failReason = failReason;
	}

	public double getProgress() {
		return progress;
	}

	public void setProgress(double progress) {
		this.progress = progress;
	}

}
