/*
 * Keeps one in-flight cancel-status request and a loading flag, both changed only by
 * loadCancelStatus, its callbacks and onDestroy. Because onDestroy clears the listener, every
 * result path checks for a null listener before notifying.
 */
package com.weldaza.fma.domain.view;

import app.api.request.RequestManager;

import com.mindbodyonline.android.util.api.request.Cancellable;
import com.mindbodyonline.domain.VisitCancelStatus;
import com.mindbodyonline.domain.apiModels.VisitCancelModel;

// Requests the cancel model of a visit and reports the result to the attached listener.
// A visit id of 0 is answered locally as cancellable without a request.
public class VisitCancelController extends BasePresenter
{
	private VisitCancelListener listener;
	private boolean loading = false;
	private Cancellable<VisitCancelModel> pendingCall;

	public VisitCancelController()
	{
		super();
	}

	public void setListener(VisitCancelListener callback)
	{
		this.listener = callback;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Loading is reset here only when a request was still referenced.
		if (pendingCall != null)
		{
			pendingCall.cancel();
			setLoading(false);
			pendingCall = null;
		}
		listener = null;
	}

	public VisitCancelListener getListener()
	{
		return listener;
	}

	public boolean isLoading()
	{
		return loading;
	}

	public void setLoading(boolean loading)
	{
		this.loading = loading;
	}

	public void loadCancelStatus(long visitId, int siteId)
	{
		// Starting another load cancels the earlier request first, so two requests do not run side
		// by side.
		if (pendingCall != null)
			pendingCall.cancel();

		// This local answer leaves the loading flag untouched, and nothing is delivered if no
		// listener is attached.
		if (visitId == 0)
		{
			if (getListener() != null)
			{
				VisitCancelModel model = new VisitCancelModel();
				// Cancellability is carried as the enum's ordinal int, not as the enum itself.
				model.isCancellable = VisitCancelStatus.CANCELLABLE.ordinal();
				getListener().onSuccess(model);
			}
			return;
		}

		setLoading(true);
		pendingCall = RequestManager
						.getInstance()
						.getVisitCancelService()
						.cancelVisit(String.valueOf(siteId), visitId, model -> {

							// Loading is cleared before the listener runs, so the listener already
							// sees isLoading() as false.
							setLoading(false);
							if (getListener() != null)
								getListener().onSuccess(model);

						}, e -> {
							setLoading(false);
							if (getListener() != null)
								getListener().onCancelStatusError(e);
						});

	}

	public interface VisitCancelListener
	{
		void onSuccess(VisitCancelModel visitCancelModel);

		void onCancelStatusError(Exception error);
	}

}
