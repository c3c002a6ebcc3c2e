/*
 * STAND-IN for the Google Maps host (Google Play services' map engine), which can't run on these machines:
 * under Robolectric a map fragment or view never calls onMapReady. This builds a real
 * com.google.android.gms.maps.GoogleMap over a plain in-memory delegate, so that the app's onMapReady, marker,
 * camera and click code run as on a device. It keeps the markers added (their options) and the listeners set;
 * its camera holds the last place and zoom asked for; nothing is drawn.
 */
package stubs.maps;

import android.graphics.Point;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzi;
import com.google.android.gms.internal.maps.zzx;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInMap {

	/** One marker on the map: its options, and whether its info window is shown. */
	public static class Shown {
		public final String id;
		public final MarkerOptions options;
		public volatile LatLng position;
		public volatile boolean infoWindowShown;

		Shown(String id, MarkerOptions options) {
			this.id = id;
			this.options = options;
			this.position = options.getPosition();
		}
	}

	public final List<Shown> markers = new CopyOnWriteArrayList<>();
	public final Map<String, Object> listeners = new ConcurrentHashMap<>();
	public final GoogleMap map;
	private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), 15f, 0f, 0f);
	private volatile int mapType = GoogleMap.MAP_TYPE_NORMAL;
	// the obfuscated names of the marker delegate's methods, learnt by calling Marker once
	private static String idMethod, showMethod, hideMethod, shownMethod, removeMethod;

	public StandInMap() {
		CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (m, a) -> ObjectWrapper.wrap(a == null ? new Object[0] : a)));
		BitmapDescriptorFactory.zza(proxy(zzi.class, (m, a) -> ObjectWrapper.wrap(m.getName())));
		learnMarkerMethods();
		map = new GoogleMap(proxy(IGoogleMapDelegate.class, this::onMap));
	}

	public Marker marker(Shown shown) {
		return new Marker(markerDelegate(shown));
	}

	public CameraPosition camera() {
		return camera;
	}

	/** A tap on the marker's info window: hands the marker to the listener the app set on the map. */
	public void tapInfoWindow(Shown shown) {
		Object listener = listeners.get("setOnInfoWindowClickListener");
		for (Method m : listener.getClass().getMethods()) {
			if (m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == zzx.class) {
				try {
					m.setAccessible(true);
					m.invoke(listener, markerDelegate(shown));
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				return;
			}
		}
		throw new IllegalStateException("no info window listener");
	}

	private Object onMap(Method m, Object[] a) {
		switch (m.getName()) {
			case "getCameraPosition": return camera;
			case "moveCamera": case "animateCamera": case "animateCameraWithCallback": case "animateCameraWithDurationAndCallback":
				move((Object[]) ObjectWrapper.unwrap((IObjectWrapper) a[0]));
				return null;
			case "addMarker": {
				Shown shown = new Shown("m" + markers.size(), (MarkerOptions) a[0]);
				markers.add(shown);
				return markerDelegate(shown);
			}
			case "clear": markers.clear(); return null;
			case "getProjection": return proxy(IProjectionDelegate.class, (pm, pa) ->
					pm.getName().equals("getVisibleRegion")
							? new VisibleRegion(new LatLng(-80, -179), new LatLng(-80, 179), new LatLng(80, -179), new LatLng(80, 179),
									new LatLngBounds(new LatLng(-80, -179), new LatLng(80, 179)))
							: pm.getName().equals("toScreenLocation") ? ObjectWrapper.wrap(new Point()) : defaultValue(pm.getReturnType()));
			case "getUiSettings": return proxy(IUiSettingsDelegate.class, (um, ua) -> defaultValue(um.getReturnType()));
			case "getMaxZoomLevel": return 21f;
			case "getMinZoomLevel": return 2f;
			case "getMapType": return mapType;
			case "setMapType": mapType = (Integer) a[0]; return null;
			default:
				if (m.getName().startsWith("set") && a != null && a.length == 1) {
					if (a[0] == null) {
						listeners.remove(m.getName());
					} else {
						listeners.put(m.getName(), a[0]);
					}
				}
				return defaultValue(m.getReturnType());
		}
	}

	/** Applies a camera update made by CameraUpdateFactory: a place, a zoom, or bounds (their centre). */
	private void move(Object[] update) {
		LatLng target = camera.target;
		float zoom = camera.zoom;
		for (Object value : update) {
			if (value instanceof LatLng) {
				target = (LatLng) value;
			} else if (value instanceof LatLngBounds) {
				target = ((LatLngBounds) value).getCenter();
			} else if (value instanceof CameraPosition) {
				target = ((CameraPosition) value).target;
				zoom = ((CameraPosition) value).zoom;
			}
		}
		if (update.length == 1 && update[0] instanceof Float) {
			zoom = (Float) update[0];
		} else if (update.length == 2 && update[1] instanceof Float) {
			zoom = (Float) update[1];
		}
		camera = new CameraPosition(target, zoom, 0f, 0f);
	}

	private zzx markerDelegate(Shown shown) {
		zzx[] self = new zzx[1];
		self[0] = proxy(zzx.class, (m, a) -> {
			String name = m.getName();
			if (name.equals(idMethod)) return shown.id;
			if (name.equals(showMethod)) { shown.infoWindowShown = true; return null; }
			if (name.equals(hideMethod)) { shown.infoWindowShown = false; return null; }
			if (name.equals(shownMethod)) return shown.infoWindowShown;
			if (name.equals(removeMethod)) { markers.remove(shown); return null; }
			if (m.getReturnType() == LatLng.class) return shown.position;
			if (a != null && a.length == 1 && a[0] instanceof LatLng) { shown.position = (LatLng) a[0]; return null; }
			if (m.getReturnType() == String.class) return name.equals(titleMethod) ? shown.options.getTitle() : shown.options.getSnippet();
			if (a != null && a.length == 1 && a[0] instanceof zzx) return a[0] == self[0];
			if (m.getReturnType() == int.class) return shown.id.hashCode();
			return defaultValue(m.getReturnType());
		});
		return self[0];
	}

	private static String titleMethod;

	private static void learnMarkerMethods() {
		if (idMethod != null) {
			return;
		}
		String[] last = new String[1];
		Marker probe = new Marker(proxy(zzx.class, (m, a) -> { last[0] = m.getName(); return defaultValue(m.getReturnType()); }));
		probe.getId(); idMethod = last[0];
		probe.getTitle(); titleMethod = last[0];
		probe.showInfoWindow(); showMethod = last[0];
		probe.hideInfoWindow(); hideMethod = last[0];
		probe.isInfoWindowShown(); shownMethod = last[0];
		probe.remove(); removeMethod = last[0];
	}

	private interface Call {
		Object invoke(Method method, Object[] args) throws Throwable;
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Call call) {
		InvocationHandler handler = (self, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				switch (method.getName()) {
					case "equals": return self == args[0];
					case "hashCode": return System.identityHashCode(self);
					default: return type.getSimpleName() + "@stand-in";
				}
			}
			return method.getName().equals("asBinder") ? null : call.invoke(method, args);
		};
		return (T) Proxy.newProxyInstance(StandInMap.class.getClassLoader(), new Class<?>[] {type}, handler);
	}

	private static Object defaultValue(Class<?> type) {
		if (type == boolean.class) return false;
		if (type == int.class) return 0;
		if (type == float.class) return 0f;
		if (type == long.class) return 0L;
		if (type == double.class) return 0d;
		return null;
	}
}
