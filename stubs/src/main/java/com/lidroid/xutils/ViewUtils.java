// Stand-in for xUtils 2's com.lidroid.xutils.ViewUtils, written for this app (xUtils 2 is not served by
// a registry): injection by reflection. inject(Activity) first sets the class's @ContentView layout,
// then, for the handler's class and its own superclasses (framework classes are not searched),
// puts the views named by @ViewInject and the resources named by @ResInject into the fields, and
// binds @OnClick / @OnItemClick / @OnItemLongClick methods (any visibility) as listeners. A view id
// that is not found is skipped, as is a field or listener that cannot be set (logged).
package com.lidroid.xutils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.lidroid.xutils.view.ResType;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ResInject;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.lidroid.xutils.view.annotation.event.OnItemLongClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {
	private static final String TAG = "ViewUtils";

	private ViewUtils() {
	}

	public static void inject(Activity activity) {
		ContentView contentView = activity.getClass().getAnnotation(ContentView.class);
		if (contentView != null) {
			activity.setContentView(contentView.value());
		}
		injectObject(activity, activity.getWindow().getDecorView(), activity);
	}

	public static void inject(Object handler, View view) {
		injectObject(handler, view, view.getContext());
	}

	private static void injectObject(Object handler, View root, Context context) {
		for (Class<?> type = handler.getClass(); type != null && !isFrameworkClass(type); type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				ViewInject viewInject = field.getAnnotation(ViewInject.class);
				if (viewInject != null) {
					View view = root.findViewById(viewInject.value());
					if (view != null) {
						setField(handler, field, view);
					}
				}
				ResInject resInject = field.getAnnotation(ResInject.class);
				if (resInject != null) {
					Object value = loadRes(context, resInject.type(), resInject.id());
					if (value != null) {
						setField(handler, field, value);
					}
				}
			}
			for (Method method : type.getDeclaredMethods()) {
				OnClick onClick = method.getAnnotation(OnClick.class);
				if (onClick != null) {
					for (int id : onClick.value()) {
						View view = root.findViewById(id);
						if (view != null) {
							view.setOnClickListener(new Listener(handler, method));
						}
					}
				}
				OnItemClick onItemClick = method.getAnnotation(OnItemClick.class);
				if (onItemClick != null) {
					for (int id : onItemClick.value()) {
						View view = root.findViewById(id);
						if (view instanceof AdapterView) {
							((AdapterView<?>) view).setOnItemClickListener(new Listener(handler, method));
						}
					}
				}
				OnItemLongClick onItemLongClick = method.getAnnotation(OnItemLongClick.class);
				if (onItemLongClick != null) {
					for (int id : onItemLongClick.value()) {
						View view = root.findViewById(id);
						if (view instanceof AdapterView) {
							((AdapterView<?>) view).setOnItemLongClickListener(new Listener(handler, method));
						}
					}
				}
			}
		}
	}

	private static boolean isFrameworkClass(Class<?> type) {
		String name = type.getName();
		return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.");
	}

	private static void setField(Object handler, Field field, Object value) {
		try {
			field.setAccessible(true);
			field.set(handler, value);
		} catch (Throwable e) {
			Log.e(TAG, "inject " + field + ": " + e, e);
		}
	}

	private static Object loadRes(Context context, ResType type, int id) {
		switch (type) {
		case String:
			return context.getResources().getString(id);
		case Color:
			return context.getResources().getColor(id);
		default:
			return null;
		}
	}

	/** Calls the handler's method with as many of the listener's arguments as it takes. */
	private static class Listener implements View.OnClickListener, AdapterView.OnItemClickListener,
			AdapterView.OnItemLongClickListener {
		private final Object handler;
		private final Method method;

		Listener(Object handler, Method method) {
			this.handler = handler;
			this.method = method;
			method.setAccessible(true);
		}

		private Object call(Object... args) {
			int count = method.getParameterTypes().length;
			Object[] params = new Object[count];
			System.arraycopy(args, 0, params, 0, Math.min(count, args.length));
			try {
				return method.invoke(handler, params);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				}
				if (cause instanceof Error) {
					throw (Error) cause;
				}
				throw new RuntimeException(cause);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void onClick(View v) {
			call(v);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			call(parent, view, position, id);
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			Object result = call(parent, view, position, id);
			return result instanceof Boolean && (Boolean) result;
		}
	}
}
