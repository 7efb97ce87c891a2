/*
 * Fans the server's answers out to the app's screens. A Request owns one Transport and registers
 * itself as its listener. sendMessage first tells every registered screen that a request started,
 * then hands the builder to the Transport. The Transport answers later, on its own worker thread,
 * through onGetMessage, onErrorMessage or onRecconect. onGetMessage picks the protobuf type by the
 * item's type code, parses the bytes and passes the result to one of two listener lists: call
 * answers go to OnCallsListener and all others to OnLoadDataListener.
 */
package ru.quarorel.carwasheradministration.serverside;

import android.os.Handler;
import android.os.Looper;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.quarorel.carwasheradministration.models.MMessage;
import ru.washermobile.Common;
import ru.washermobile.Service;

import static ru.quarorel.carwasheradministration.settings.Consts.*;

/**
 * Transport callbacks land here on the request's worker thread, and apart from onStartRequest they
 * are passed to the listeners on that same thread, not moved to the UI thread.
 */
public class Request implements Transport.OnTransportListener {
	
	// Copied on write: screens add and remove their listeners on the UI thread while answers are
	// delivered on the requests' threads.
	private List<OnLoadDataListener> mLoadDataListener = new CopyOnWriteArrayList<OnLoadDataListener>();
	private List<OnCallsListener> mCallListener = new CopyOnWriteArrayList<OnCallsListener>();
	/**
	 * Each Request gets its own Transport in the constructor, and that Transport's lock makes this
	 * Request's sends run one at a time.
	 */
	private Transport mTransport;
	
	/**
	 * Registers on the new Transport at once, so a Request can send as soon as it is built.
	 */
	public Request(){
		mTransport = new Transport();
		mTransport.setOnRequestListener(this);
	}

	/**
	 * After this the Transport has no listener here, so answers still in flight are dropped. The
	 * listener lists stay as they are, and no method here registers the Request again.
	 */
	public void closeRequest(){
		mTransport.removeOnRequestListener(this);
	}
	
	/**
	 * On the UI thread the start callbacks run before the worker thread exists. From any other
	 * thread they are posted to the UI thread and may run after the request is already under way.
	 * The builder is passed on unbuilt so it can be resent after a Reconnect.
	 */
	public void sendMessage(final AbstractMessage.Builder message, final int message_type, final int current_screen){
		onStartRequest(current_screen);
		mTransport.sendMessage(message, message_type, current_screen);
	}
	
	/**
	 * Runs on the Transport's worker thread with the Transport's lock held. Each case parses the
	 * same payload bytes into the type its code names, and a code with no case is dropped with no
	 * callback at all. A parse failure sends the exception text to the load-data listeners with a
	 * null error type. For the four call answers it also goes to the calls listeners, so a broken
	 * CALLS_LIST_RESPONSE reaches both lists while a broken PRICES_RESPONCE reaches only the
	 * load-data list.
	 */
	@Override
	public void onGetMessage(Common.StreamItem item, final int current_screen) {
		Common.RequestError res;
		switch(item.getType()){
			// A server-side error carries its own reason text and ErrorType, and only the
			// load-data listeners receive it; the calls listeners are not told.
			case REQUEST_ERROR:
				try {
					res = Common.RequestError.parseFrom(item.getMsg().toByteArray());
					onError(res.getReason(), res.getType(), current_screen);
				} catch (InvalidProtocolBufferException e) {
					onError(e.toString(), null, current_screen);
					e.printStackTrace();
				}
				break;
			case REGISTER_RESPONSE:
				try {
					Common.RegisterResponse res1 = Common.RegisterResponse.parseFrom(item.getMsg().toByteArray());					
					onRegisterResponse(res1, current_screen);
				} catch (InvalidProtocolBufferException e) {
					onError(e.toString(), null, current_screen);
					e.printStackTrace();
				}
				break;
			// Call answers go to OnCallsListener only, so load-data screens see them only when
			// parsing fails.
			case CALLS_LIST_RESPONSE:
				try {
					Service.CallsListResponse resp = Service.CallsListResponse
							.parseFrom(item.getMsg().toByteArray());
					onCallsListResponse(resp, current_screen);
				} catch (InvalidProtocolBufferException e) {
					onError(e.toString(), null, current_screen);
					onErrorCall(e.toString(), current_screen);
					e.printStackTrace();
				}
				break;
			case COMMIT_CALL_RESPONSE:
				try {
					Service.CommitCallResponse resp = Service.CommitCallResponse
							.parseFrom(item.getMsg().toByteArray());
					onCommitCallResponse(resp, current_screen);
				} catch (InvalidProtocolBufferException e) {
					onError(e.toString(), null, current_screen);
					onErrorCall(e.toString(), current_screen);
					e.printStackTrace();
				}
				break;
			case REJECT_CALL_RESPONSE:
				try {
					Service.RejectCallResponse resp = Service.RejectCallResponse
							.parseFrom(item.getMsg().toByteArray());
					onRejectCallResponse(resp, current_screen);
				} catch (InvalidProtocolBufferException e) {
					onError(e.toString(), null, current_screen);
					onErrorCall(e.toString(), current_screen);
					e.printStackTrace();
				}
				break;
			case PRICES_RESPONCE:
				try {
					Service.PricesResponse prices = Service.PricesResponse
							.parseFrom(item.getMsg().toByteArray());
					onPricesResponce(prices, current_screen);
				} catch (InvalidProtocolBufferException e) {
					onError(e.toString(), null, current_screen);
					e.printStackTrace();
				}
				break;
			case CHANGE_PRICE_RESPONSE:
				try {
					Service.ChangePriceResponse resp = Service.ChangePriceResponse
							.parseFrom(item.getMsg().toByteArray());
					onChangePriceResponse(resp, current_screen);
				} catch (InvalidProtocolBufferException e) {
					onError(e.toString(), null, current_screen);
					e.printStackTrace();
				}
				break;
			case PHONE_LIST_RESPONSE:
				try {
					Service.PhoneListResponse phonelist = Service.PhoneListResponse
							.parseFrom(item.getMsg().toByteArray());
					onPhoneListResponse(phonelist, current_screen);
				} catch (InvalidProtocolBufferException e) {
					onError(e.toString(), null, current_screen);
					e.printStackTrace();
				}
				break;
			case ADDPHONE_NUMBER_RESPONSE:
				try {
					Service.AddPhoneNumberResponse resp = Service.AddPhoneNumberResponse
							.parseFrom(item.getMsg().toByteArray());
					onAddphoneNumberResponse(resp, current_screen);
				} catch (InvalidProtocolBufferException e) {
					onError(e.toString(), null, current_screen);
					e.printStackTrace();
				}
				break;
			case CONFIRM_PHONE_NUMBER_RESPONSE:
				try {
					Service.ConfirmPhoneNumberResponse resp = Service.ConfirmPhoneNumberResponse
							.parseFrom(item.getMsg().toByteArray());
					onConfirmPhoneNumberResponse(resp, current_screen);
				} catch (InvalidProtocolBufferException e) {
					onError(e.toString(), null, current_screen);
					e.printStackTrace();
				}
				break;
			case DELETE_PHONE_NUMBER_RESPONSE:
				try {
					Service.DeletePhoneNumberResponse resp = Service.DeletePhoneNumberResponse
							.parseFrom(item.getMsg().toByteArray());
					onDeletePhoneNumberResponse(resp, current_screen);
				} catch (InvalidProtocolBufferException e) {
					onError(e.toString(), null, current_screen);
					e.printStackTrace();
				}
				break;
			case SERVICE_DATA_RESPONSE:
				try {
					Service.ServiceDataResponse resp = Service.ServiceDataResponse
							.parseFrom(item.getMsg().toByteArray());
					onServiceDataResponse(resp, current_screen);
				} catch (InvalidProtocolBufferException e) {
					onError(e.toString(), null, current_screen);
					e.printStackTrace();
				}
				break;
			case CHANGE_SERVICE_DATA_RESPONSE:
				try {
					Service.ChangeServiceDataResponse resp = Service.ChangeServiceDataResponse
							.parseFrom(item.getMsg().toByteArray());
					onChangeServiceDataResponse(resp, current_screen);
				} catch (InvalidProtocolBufferException e) {
					onError(e.toString(), null, current_screen);
					e.printStackTrace();
				}
				break;
			case SERVICE_LIST_RESPONSE:
				try {
					Service.ServiceListResponse resp = Service.ServiceListResponse
							.parseFrom(item.getMsg().toByteArray());
					onServiceListResponse(resp, current_screen);
				} catch (InvalidProtocolBufferException e) {
					onError(e.toString(), null, current_screen);
					e.printStackTrace();
				}
				break;
			case DEFAULT_PHONE_NUMBER_RESPONSE:
				try {
					Service.DefaultPhoneNumberResponse resp = Service.DefaultPhoneNumberResponse
							.parseFrom(item.getMsg().toByteArray());
					onDefaultPhoneNumberResponse(resp, current_screen);
				} catch (InvalidProtocolBufferException e) {
					onError(e.toString(), null, current_screen);
					e.printStackTrace();
				}
				break;
			case COMPLETE_CALL_RESPONSE:
				try {
					Service.CompleteCallResponse resp = Service.CompleteCallResponse
							.parseFrom(item.getMsg().toByteArray());
					onCompleteCallResponse(resp, current_screen);
				} catch (InvalidProtocolBufferException e) {
					onError(e.toString(), null, current_screen);
					onErrorCall(e.toString(), current_screen);
					e.printStackTrace();
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * The identity check keeps a listener from being added twice, so registering the same object
	 * again still gives one callback per answer.
	 */
	public void setOnLoadDataListener(OnLoadDataListener listener) {
		if(mLoadDataListener!=null){
			for(OnLoadDataListener l:mLoadDataListener){
				if(l==listener){
					return;
				}
			}
			mLoadDataListener.add(listener);
		}
	}

	/**
	 * Finds the listener by identity, then removes it through List.remove, which matches by
	 * equals; the two agree for listeners that don't override equals. Removing an unregistered
	 * listener does nothing.
	 */
	public void removeOnLoadDataListener(OnLoadDataListener listener) {
		if(mLoadDataListener!=null){
			for(OnLoadDataListener l:mLoadDataListener){
				if(l==listener){
					mLoadDataListener.remove(listener);
					return;
				}
			}
		}
	}
	
	/**
	 * Callbacks for account, price, phone and service-data answers. Every callback except
	 * onStartRequest is called on the request's worker thread, so an implementation that touches
	 * views must move to the UI thread itself. Every listener receives current_screen as passed to
	 * sendMessage, whichever screen sent the request.
	 */
	public interface OnLoadDataListener{
		public void onRegisterResponse(Common.RegisterResponse res, final int current_screen);
		public void onError(String message, Common.RequestError.ErrorType type, final int current_screen);
		public void onServiceDataResponse(Service.ServiceDataResponse resp, final int current_screen);
		public void onAddphoneNumberResponse(Service.AddPhoneNumberResponse resp, final int current_screen);
		public void onPhoneListResponse(Service.PhoneListResponse phonelist, final int current_screen);
		public void onPricesResponce(Service.PricesResponse response, final int current_screen);
		public void onChangePriceResponse(Service.ChangePriceResponse resp, final int current_screen);
		public void onConfirmPhoneNumberResponse(Service.ConfirmPhoneNumberResponse resp, final int current_screen);
		public void onDeletePhoneNumberResponse(Service.DeletePhoneNumberResponse resp, final int current_screen);
		public void onDefaultPhoneNumberResponse(Service.DefaultPhoneNumberResponse resp, final int current_screen);
		public void onChangeServiceDataResponse(Service.ChangeServiceDataResponse resp, final int current_screen);
		public void onServiceListResponse(Service.ServiceListResponse resp, final int current_screen);
		public void onStartRequest(final int current_screen);
	}
	
	/**
	 * Creates one shared instance on the first call, and onRecconect resends through that instance
	 * rather than through the Request that received the answer.
	 */
	public static Request getRequest() {
		if (sInstance == null) {
			sInstance = new Request();
		}
		return sInstance;
	}
	
	private static Request sInstance = null;
	
	public void setOnCallsListener(OnCallsListener listener) {
		if(mCallListener!=null){
			for(OnCallsListener l:mCallListener){
				if(l==listener){
					return;
				}
			}
			mCallListener.add(listener);
		}
	}

	public void removeOnCallsListener(OnCallsListener listener) {
		if(mCallListener!=null){
			for(OnCallsListener l:mCallListener){
				if(l==listener){
					mCallListener.remove(listener);
					return;
				}
			}
		}
	}
	
	/**
	 * Callbacks for the calls list and its commit, reject and complete answers. Errors arrive
	 * through onErrorCall with no ErrorType, and only for transport failures, unparsable call
	 * answers and unparsable Reconnect answers.
	 */
	public interface OnCallsListener{
		public void onStartRequest(final int current_screen);
		public void onErrorCall(String message, final int current_screen);
		public void onCompleteCallResponse(Service.CompleteCallResponse resp, final int current_screen);
		public void onCallsListResponse(Service.CallsListResponse resp, final int current_screen);
		public void onCommitCallResponse(Service.CommitCallResponse resp, final int current_screen);
		public void onRejectCallResponse(Service.RejectCallResponse resp, final int current_screen);
	}
	
	private void onStartRequest(final int current_screen){
		// The listeners show their progress views, which only the UI thread may touch; requests
		// sent from a network or service thread (a reload after an answer, a push, a Reconnect)
		// report their start there.
		if(Looper.myLooper() != Looper.getMainLooper()){
			// Re-enters this method from the UI thread, where the check passes and the loops below
			// run.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					onStartRequest(current_screen);
				}
			});
			return;
		}
		// Both lists are told, whichever list the sending screen is on.
		if(mLoadDataListener!=null){
			for(OnLoadDataListener l:mLoadDataListener){
				l.onStartRequest(current_screen);
			}
		}
		if(mCallListener!=null){
			for(OnCallsListener l:mCallListener){
				l.onStartRequest(current_screen);
			}
		}
	}
	//Calls
	private void onCallsListResponse(
			Service.CallsListResponse resp, final int current_screen) {
		// This and the dispatchers below call the listeners in registration order on the caller's
		// thread. CopyOnWriteArrayList iterates over a snapshot, so a listener that removes itself
		// during its callback does not disturb the loop.
		if(mCallListener!=null){
			for(OnCallsListener l:mCallListener){
				l.onCallsListResponse(resp, current_screen);
			}
		}
	}

	private void onCommitCallResponse(
			Service.CommitCallResponse resp, final int current_screen) {
		if(mCallListener!=null){
			for(OnCallsListener l:mCallListener){
				l.onCommitCallResponse(resp, current_screen);
			}
		}
	}

	private void onRejectCallResponse(
			Service.RejectCallResponse resp, final int current_screen) {
		if(mCallListener!=null){
			for(OnCallsListener l:mCallListener){
				l.onRejectCallResponse(resp, current_screen);
			}
		}
	}

	private void onCompleteCallResponse(
			Service.CompleteCallResponse resp, final int current_screen) {
		if(mCallListener!=null){
			for(OnCallsListener l:mCallListener){
				l.onCompleteCallResponse(resp, current_screen);
			}
		}
	}
	//LoadData
	private void onPricesResponce(Service.PricesResponse response, final int current_screen) {
		// Each load-data dispatcher forwards the parsed answer unchanged to every
		// OnLoadDataListener.
		if(mLoadDataListener!=null){
			for(OnLoadDataListener l:mLoadDataListener){
				l.onPricesResponce(response, current_screen);
			}
		}
	}
	
	
	private void onChangePriceResponse(Service.ChangePriceResponse resp, final int current_screen) {
		if(mLoadDataListener!=null){
			for(OnLoadDataListener l:mLoadDataListener){
				l.onChangePriceResponse(resp, current_screen);
			}
		}
	}

	private void onPhoneListResponse(Service.PhoneListResponse phonelist, final int current_screen) {
		if(mLoadDataListener!=null){
			for(OnLoadDataListener l:mLoadDataListener){
				l.onPhoneListResponse(phonelist, current_screen);
			}
		}
	}

	private void onAddphoneNumberResponse(Service.AddPhoneNumberResponse resp, final int current_screen) {
		if(mLoadDataListener!=null){
			for(OnLoadDataListener l:mLoadDataListener){
				l.onAddphoneNumberResponse(resp, current_screen);
			}
		}
	}

	private void onConfirmPhoneNumberResponse(Service.ConfirmPhoneNumberResponse resp, final int current_screen) {
		if(mLoadDataListener!=null){
			for(OnLoadDataListener l:mLoadDataListener){
				l.onConfirmPhoneNumberResponse(resp, current_screen);
			}
		}
	}
	
	private void onDeletePhoneNumberResponse(Service.DeletePhoneNumberResponse resp, final int current_screen) {
		if(mLoadDataListener!=null){
			for(OnLoadDataListener l:mLoadDataListener){
				l.onDeletePhoneNumberResponse(resp, current_screen);
			}
		}
	}
	
	private void onServiceDataResponse(Service.ServiceDataResponse resp, final int current_screen) {
		if(mLoadDataListener!=null){
			for(OnLoadDataListener l:mLoadDataListener){
				l.onServiceDataResponse(resp, current_screen);
			}
		}
	}

	private void onChangeServiceDataResponse(Service.ChangeServiceDataResponse resp, final int current_screen) {
		if(mLoadDataListener!=null){
			for(OnLoadDataListener l:mLoadDataListener){
				l.onChangeServiceDataResponse(resp, current_screen);
			}
		}
	}

	private void onDefaultPhoneNumberResponse(Service.DefaultPhoneNumberResponse resp, final int current_screen) {
		if(mLoadDataListener!=null){
			for(OnLoadDataListener l:mLoadDataListener){
				l.onDefaultPhoneNumberResponse(resp, current_screen);
			}
		}
	}

	private void onServiceListResponse(Service.ServiceListResponse resp, final int current_screen) {
		if(mLoadDataListener!=null){
			for(OnLoadDataListener l:mLoadDataListener){
				l.onServiceListResponse(resp, current_screen);
			}
		}
	}
	
	private void onRegisterResponse(Common.RegisterResponse res, final int current_screen) {
		if(mLoadDataListener!=null){
			for(OnLoadDataListener l:mLoadDataListener){
				l.onRegisterResponse(res, current_screen);
			}
		}
	}	
	
	/**
	 * ErrorType is null for transport failures and parse errors; only a REQUEST_ERROR from the
	 * server sets it.
	 */
	private void onError(String message, Common.RequestError.ErrorType type, final int current_screen) {
		if(mLoadDataListener!=null){
			for(OnLoadDataListener l:mLoadDataListener){
				l.onError(message, type, current_screen);
			}
		}
	}
	
	private void onErrorCall(String message, final int current_screen) {
		if(mCallListener!=null){
			for(OnCallsListener l:mCallListener){
				l.onErrorCall(message, current_screen);
			}
		}
	}

	/**
	 * Transport failures go to both lists, so screens on either list stop waiting. The message is
	 * empty when the server answered with a zero length.
	 */
	@Override
	public void onErrorMessage(String message, final int current_screen) {
		onError(message, null, current_screen);
		onErrorCall(message, current_screen);
	}

	/**
	 * Handles a redirect answer. The new host and port go into Transport's static fields, so every
	 * later connection from any Transport uses them. The request that got this answer is then sent
	 * again through the shared instance. Because this runs on the worker thread, the resend's
	 * start callbacks are posted to the UI thread and fire a second time for the same request.
	 */
	@Override
	public void onRecconect(Common.StreamItem message, MMessage last_message) {
		Common.Reconnect res;
		try {
			res = Common.Reconnect.parseFrom(message.getMsg().toByteArray());
			Transport.setServerAdress(res.getHost());
			Transport.setServerPort(res.getPort());
			getRequest().sendMessage(last_message.getMessage(), last_message.getMessageType()
					, last_message.getCurrentScreen());
		} catch (InvalidProtocolBufferException e) {
			// A Reconnect that can't be parsed ends the request with an error on both lists and is
			// not resent.
			onErrorMessage(e.toString(), last_message.getCurrentScreen());
			e.printStackTrace();
		}
	}
}
