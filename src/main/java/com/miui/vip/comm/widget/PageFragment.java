/*
 * Base fragment that keeps its context, takes the host as message receiver and injector on attach,
 * and calls lazyLoad when it becomes visible with a view present. A visible hint that arrives
 * before onViewCreated is held in pendingUserVisible and replayed there; a false hint clears both
 * flags. A main-looper Handler is built on first use and dispatches to handleMessage. Its messages
 * are cleared on detach, before onReleased runs. The lifecycle entry points are final, so
 * subclasses hook in through onAttachContext, onViewReady, lazyLoad, handleMessage and onReleased.
 */
package com.miui.vip.comm.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.miui.vip.comm.IInjector;
import com.miui.vip.comm.IMsgReceiver;
import com.miui.vip.comm.IMsgSender;
import com.miui.vip.varhandle.LazyVarHandle;

import miui.app.Fragment;

public abstract class PageFragment extends Fragment {

	protected final IMsgSender msgSender = new IMsgSender() {
	};
	protected IMsgReceiver msgReceiver;

	private Context context; // detach后不清空，作为context的备份
	private boolean pendingUserVisible; // 在viewCreated之前有user visible信息，待view create后根据这个信息进行懒加载
	private boolean viewCreated;
	private boolean userVisible; // 当前是否是用户处于可视状态
	/**
	 * A false return lets the Handler fall back to its own handleMessage.
	 */
	private Handler.Callback handlerCallback = msg -> handleMessage(msg);
	/**
	 * Built only on the first getHandler call, so a fragment that never posts allocates none;
	 * onDetach clears only a handler that peek returns.
	 */
	private LazyVarHandle<Handler> handlerHolder = new LazyVarHandle<Handler>() {
		@Override
		protected Handler create() {
			return new Handler(Looper.getMainLooper(), handlerCallback);
		}
	};

	/**
	 * The receiver and injection are set up before onAttachContext, so subclass code there can
	 * already use msgReceiver and injected fields.
	 */
	private void attachContext(Context context) {
		this.context = context;
		if (context instanceof IMsgReceiver) {
			msgReceiver = (IMsgReceiver) context;
		}
		if (context instanceof IInjector) {
			((IInjector) context).inject(this);
		}
		onAttachContext(context);
	}

	/**
	 * attach到context后回调
	 *
	 * @param context context
	 */
	protected void onAttachContext(Context context) {
	}

	/**
	 * 注销
	 */
	protected void onReleased() {
	}

	/**
	 * 便利方法，返回application context
	 *
	 * @return context
	 */
	@Nullable
	protected Context getAppContext() {
		return context != null ? context.getApplicationContext() : null;
	}

	/**
	 * 判断是否用户是否可见
	 *
	 * @return true if visible
	 */
	public boolean isUserVisible() {
		return userVisible;
	}

	/**
	 * 懒加载<br>
	 * 使用setUserVisibleHint来判断
	 */
	protected void lazyLoad() {
	}

	@Nullable
	public final <T extends View> T findViewById(@IdRes int id) {
		// Returns null for NO_ID and whenever getView is null, which happens before the view is
		// created or after it is destroyed.
		if (id == View.NO_ID) {
			return null;
		}
		View view = getView();
		if (view != null) {
			return view.findViewById(id);
		}
		return null;
	}

	protected final Handler getHandler() {
		return handlerHolder.get();
	}

	protected boolean handleMessage(Message msg) {
		return false;
	}

	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// From M on, onAttach(Context) calls this method and attaches the context itself.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			attachContext(activity);
		}
	}

	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		attachContext(context);
	}

	@Override
	public final void onDetach() {
		super.onDetach();
		Handler handler = handlerHolder.peek();
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		// Dropped so the fragment holds no reference to the host as receiver after detach.
		msgReceiver = null;
		onReleased();
	}

	@Override
	public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// onViewReady runs before viewCreated is set and before any lazyLoad, so subclass views
		// are ready when loading starts.
		onViewReady(view, savedInstanceState);
		viewCreated = true;
		// For example, setUserVisibleHint(true) before the view exists only sets the pending flag;
		// this branch then sets userVisible and calls lazyLoad once.
		if (pendingUserVisible) {
			pendingUserVisible = false;
			userVisible = true;
			lazyLoad();
		} else {
			userVisible = false;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A later visibility hint waits for the next onViewCreated.
		viewCreated = false;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			if (viewCreated) {
				userVisible = true;
				lazyLoad();
			} else {
				// The fragment does not count as visible yet; userVisible waits until
				// onViewCreated consumes the pending flag.
				userVisible = false;
				pendingUserVisible = true;
			}
		} else {
			userVisible = false;
			pendingUserVisible = false;
		}
	}

	/**
	 * fragment view ready
	 */
	protected void onViewReady(@NonNull View view, @Nullable Bundle savedInstanceState) {

	}
}
