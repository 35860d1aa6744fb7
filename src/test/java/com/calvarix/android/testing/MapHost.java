/*
 * Replaces the renderer class the maps library loads under Robolectric with Java proxies of the
 * library's delegate interfaces, so the library's own GoogleMap, Marker and fragment classes run
 * on them unchanged. zza hands back one shared creator proxy, whose fragment factory makes a new
 * Shown per map. Shown records the camera, markers, overlays, UI settings and listeners, answers
 * projection queries with Web Mercator math, and calls listeners back on the main looper. Tests
 * reach a map's Shown through of(GoogleMap), drive it with tap and pan, and let posted work run
 * with await. Every proxy comes from proxy() over a Calls function, and a DEFAULT answer becomes
 * the return type's zero, false, null or a do-nothing delegate.
 */
package com.calvarix.android.testing;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzcb;
import com.google.android.gms.maps.internal.zzf;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * The host's part: the map renderer that Play services loads into the Maps SDK (play-services-maps 19.2.0 asks
 * internal.zzcc for it). This stand-in draws nothing; it keeps what the app puts on each map (markers, tile and
 * ground overlays, camera, listeners) so the SDK's own GoogleMap, Marker, TileOverlay and SupportMapFragment run
 * on it and tests read back from them, and it calls the map's listeners as a device does (camera idle after moves).
 */
@Implements(className = "com.google.android.gms.maps.internal.zzcc", isInAndroidSdk = false)
public class MapHost {
    /**
     * Sentinel for "no answer of my own", compared by identity so that null stays a real answer;
     * Delegate turns it into the return type's default.
     */
    private static final Object DEFAULT = new Object();
    /**
     * The marker delegate interface, used to pull a Marker's delegate out of it and to key markers
     * by that delegate.
     */
    private static final Class<?> MARKER = com.google.android.gms.internal.maps.zzaj.class;
    /**
     * Built once and kept for the class loader, so every map shares one camera-update factory and
     * one bitmap factory.
     */
    private static zzf creator;

    /** What Play services hands the SDK: the factories of map fragments, camera updates and bitmaps. */
    @Implementation
    protected static zzf zza(Context context, MapsInitializer.Renderer renderer) {
        if (creator == null) {
            Object cameraUpdates = proxy(com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate.class, null, MapHost::cameraUpdate);
            // Each descriptor wraps what it was made from, or "defaultMarker" for a no-argument
            // call, so icon() can unwrap the source back out.
            Object bitmaps = proxy(com.google.android.gms.internal.maps.zzk.class, null,
                    (self, name, a) -> ObjectWrapper.wrap(a.length == 0 ? "defaultMarker" : a[0]));
            // Dispatch is by method name: zze gives the camera-update factory, zzj the bitmap
            // factory, and zzf the fragment delegate of a new Shown, so each map fragment gets its
            // own recorded state. Any other call falls back to DEFAULT.
            creator = proxy(zzf.class, null, (self, name, a) -> name.equals("zze") ? cameraUpdates
                    : name.equals("zzj") ? bitmaps : name.equals("zzf") ? new Shown().fragment : DEFAULT);
        }
        return creator;
    }

    /** Lets time pass on the main looper (delayed work, camera moves, frames) until the condition holds. */
    public static void await(String what, BooleanSupplier condition) {
        // A 30-second wall-clock limit, the same as AppDriver.waitUntil.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Unlike a plain idle, this moves the looper clock 100 ms per pass, so delayed tasks
            // and the paused choreographer's frames come due.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The recorded state behind a map the app got. */
    public static Shown of(GoogleMap map) {
        // The GoogleMap's delegate field is one of this class's proxies, whose owner is the Shown
        // that made it; a map not made here fails the field search or the cast.
        return (Shown) owner(map, IGoogleMapDelegate.class);
    }

    /** One map: its camera, what is on it and the listeners the app set. */
    public static final class Shown {
        /**
         * The delegates are built in field initializers with this Shown as owner, which is how
         * of() finds its way back from the library's objects.
         */
        final Object fragment = proxy(com.google.android.gms.maps.internal.IMapFragmentDelegate.class, this, this::fragmentCall);
        final IGoogleMapDelegate delegate = proxy(IGoogleMapDelegate.class, this, this::mapCall);
        final Object ui = proxy(IUiSettingsDelegate.class, this, this::uiCall);
        /**
         * Keyed by setter name, such as "setOnMarkerClickListener". A later set replaces an
         * earlier one, and a null stored here makes fire do nothing.
         */
        final Map<String, Object> listeners = new HashMap<>();
        /**
         * Keyed by the setting name without its prefix; a setting never set reads as true.
         */
        final Map<String, Boolean> uiSettings = new HashMap<>();
        /**
         * Insertion order is kept, so markers() lists markers in the order they were added; keys
         * are the delegate proxies, which Delegate compares by identity.
         */
        final Map<Object, MarkerOptions> markers = new LinkedHashMap<>();
        final Map<Object, TileOverlayOptions> tileOverlays = new LinkedHashMap<>();
        final Map<Object, GroundOverlayOptions> groundOverlays = new LinkedHashMap<>();
        final Map<Object, Object> tags = new HashMap<>();
        /**
         * Markers whose info window is open: added by zzD, removed by zzn, read by zzH.
         */
        final Set<Object> shownInfo = new HashSet<>();
        /**
         * Starts at zoom 2, the lowest zoom clamp allows.
         */
        CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
        int mapType = GoogleMap.MAP_TYPE_NORMAL;
        boolean myLocation;
        View view;
        /** The info window last shown for a marker (from the app's InfoWindowAdapter). */
        public View infoWindow;

        public List<Marker> markers() {
            List<Marker> list = new ArrayList<>();
            // A new public Marker wraps each stored delegate, so each call returns fresh Marker
            // objects that read live state.
            for (Object d : markers.keySet()) list.add(new Marker((com.google.android.gms.internal.maps.zzaj) d));
            return list;
        }

        public List<TileOverlayOptions> tileOverlays() {
            return new ArrayList<>(tileOverlays.values());
        }

        public List<GroundOverlayOptions> groundOverlays() {
            return new ArrayList<>(groundOverlays.values());
        }

        /** What the app's BitmapDescriptor for a marker's icon was made from (a Bitmap, a resource id, ...). */
        public Object icon(Marker marker) {
            // Takes the wrapper back out of the stored icon descriptor and unwraps it to what the
            // bitmap factory wrapped.
            return ObjectWrapper.unwrap(markers.get(delegate(marker, MARKER)).getIcon().zza());
        }

        /** A user's tap on a marker: its click listener, else the info window opens and the camera centres on it. */
        public void tap(Marker marker) {
            Object d = delegate(marker, MARKER);
            // Only an explicit true from the click listener consumes the tap; with no listener,
            // call returns null and the default behaviour runs.
            if (!Boolean.TRUE.equals(fire("setOnMarkerClickListener", d))) {
                markerCall(d, "zzD", new Object[0]);
                // Animated, so the camera keeps its old value until the posted move runs.
                moveCamera(c -> new CameraPosition(markers.get(d).getPosition(), c.zoom, c.tilt, c.bearing), null, true);
            }
        }

        public void tapInfoWindow(Marker marker) {
            fire("setOnInfoWindowClickListener", delegate(marker, MARKER));
        }

        public void tap(LatLng point) {
            fire("setOnMapClickListener", point);
        }

        /** A user's drag or pinch that leaves the camera at a place. */
        public void pan(LatLng target, float zoom) {
            // The gesture reason is reported at once; the posted move then calls the same listener
            // again with the developer-animation reason.
            fire("setOnCameraMoveStartedListener", GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
            // Not animated: the camera is already at the target when pan returns, while the
            // listeners still run later on the main looper.
            moveCamera(c -> new CameraPosition(target, zoom, c.tilt, c.bearing), null, false);
        }

        Object fragmentCall(Object self, String name, Object[] a) {
            switch (name) {
                case "onCreate":
                    // The bundle is null on a first create; when present, the options saved under
                    // "MapOptions" are read back.
                    if (a[0] != null) options(zzcb.zza((Bundle) a[0], "MapOptions"));
                    return null;
                case "onInflate":
                    // The options arrive as the second argument.
                    options((GoogleMapOptions) a[1]);
                    return null;
                case "onCreateView":
                    // An empty FrameLayout; once it is laid out, its size feeds width() and
                    // height().
                    view = new FrameLayout(((LayoutInflater) ObjectWrapper.unwrap((IObjectWrapper) a[0])).getContext());
                    return ObjectWrapper.wrap(view);
                case "getMap":
                    return delegate;
                case "getMapAsync":
                    // The map and the app's views over it animate every frame (FlowVizOverlayView): frames
                    // then run only as a test lets time pass (await), or idle() would never end.
                    ShadowChoreographer.setPaused(true);
                    // The ready callback runs on a later looper pass, never inside getMapAsync
                    // itself.
                    post(() -> call(a[0], "zzb", delegate));
                    return null;
                case "isReady":
                    return true;
                default:
                    return DEFAULT;
            }
        }

        void options(Object o) {
            GoogleMapOptions options = (GoogleMapOptions) o;
            if (options == null) return;
            // Zoom from the options is held within 2..21, as every other camera change is.
            if (options.getCamera() != null) camera = clamp(options.getCamera());
            // A map type of -1 leaves the current type in place.
            if (options.getMapType() != -1) mapType = options.getMapType();
        }

        Object mapCall(Object self, String name, Object[] a) {
            switch (name) {
                case "getCameraPosition": return camera;
                // A projection of the camera as it is now; later moves do not change it.
                case "getProjection": return proxy(IProjectionDelegate.class, this, projection(camera));
                case "getUiSettings": return ui;
                // These limits match the 2..21 range that clamp enforces.
                case "getMaxZoomLevel": return 21f;
                case "getMinZoomLevel": return 2f;
                case "getMapType": return mapType;
                case "setMapType": mapType = (Integer) a[0]; return null;
                case "isMyLocationEnabled": return myLocation;
                case "setMyLocationEnabled": myLocation = (Boolean) a[0]; return null;
                case "moveCamera": moveCamera(update(a[0]), null, false); return null;
                case "animateCamera":
                case "animateCameraWithCallback":
                case "animateCameraWithDurationAndCallback":
                    // A callback, when given, is the last argument; with only the update there is
                    // none.
                    moveCamera(update(a[0]), a.length > 1 ? a[a.length - 1] : null, true);
                    return null;
                case "addMarker": return add(markers, a[0], this::markerCall);
                case "addTileOverlay": return add(tileOverlays, a[0], this::tileCall);
                case "addGroundOverlay": return add(groundOverlays, a[0], this::groundCall);
                case "clear":
                    markers.clear();
                    tileOverlays.clear();
                    groundOverlays.clear();
                    return null;
                default:
                    // Any setter ending in Listener, Adapter or Callback is recorded by name;
                    // other unknown calls get type defaults.
                    if (name.startsWith("set") && (name.endsWith("Listener") || name.endsWith("Adapter") || name.endsWith("Callback"))) {
                        listeners.put(name, a[0]);
                        return null;
                    }
                    return DEFAULT;
            }
        }

        Object uiCall(Object self, String name, Object[] a) {
            // The key drops the prefix, so a getter isXEnabled reads key "XEnabled", which
            // setXEnabled writes; keys never written read as true.
            if (!name.startsWith("set")) return uiSettings.getOrDefault(name.substring(2), true);
            uiSettings.put(name.substring(3), (Boolean) a[0]);
            return null;
        }

        <T> Object add(Map<Object, T> on, Object options, Calls calls) {
            // The delegate's interface is chosen from the options' class, and the options object
            // itself becomes the live record that the delegate reads and changes.
            Object d = proxy(delegateType(options), this, calls);
            on.put(d, (T) options);
            return d;
        }

        static Class<?> delegateType(Object options) {
            // Options that are neither marker nor tile overlay get the ground-overlay delegate.
            return options instanceof MarkerOptions ? com.google.android.gms.internal.maps.zzaj.class
                    : options instanceof TileOverlayOptions ? com.google.android.gms.internal.maps.zzaw.class
                    : com.google.android.gms.internal.maps.zzx.class;
        }

        /** Marker (zzaj): the public Marker's getters and setters read and change the options the app gave. */
        Object markerCall(Object self, String name, Object[] a) {
            MarkerOptions o = markers.get(self);
            // After removal the options are gone: only the equality call still answers, and every
            // other call returns type defaults.
            if (o == null) return name.equals("zzE") ? self == a[0] : DEFAULT;
            switch (name) {
                case "zzd": return o.getAlpha();
                case "zze": return o.getRotation();
                case "zzf": return o.getZIndex();
                case "zzi": return ObjectWrapper.wrap(tags.get(self));
                case "zzj": return o.getPosition();
                // Id and hash both come from the proxy's identity hash, matching Delegate's
                // hashCode.
                case "zzk": return "m" + System.identityHashCode(self);
                case "zzl": return o.getSnippet();
                case "zzm": return o.getTitle();
                case "zzg": return System.identityHashCode(self);
                case "zzn": shownInfo.remove(self); return null;
                // Removing drops the options, so later calls on this marker take the branch above.
                case "zzo": markers.remove(self); return null;
                case "zzp": o.alpha((Float) a[0]); return null;
                case "zzq": o.anchor((Float) a[0], (Float) a[1]); return null;
                case "zzt": o.icon(new com.google.android.gms.maps.model.BitmapDescriptor((IObjectWrapper) a[0])); return null;
                case "zzv": o.infoWindowAnchor((Float) a[0], (Float) a[1]); return null;
                case "zzw": o.position((LatLng) a[0]); return null;
                case "zzx": o.rotation((Float) a[0]); return null;
                case "zzy": o.snippet((String) a[0]); return null;
                // The tag is stored unwrapped and handed back wrapped by zzi.
                case "zzz": tags.put(self, ObjectWrapper.unwrap((IObjectWrapper) a[0])); return null;
                case "zzA": o.title((String) a[0]); return null;
                case "zzB": o.visible((Boolean) a[0]); return null;
                case "zzC": o.zIndex((Float) a[0]); return null;
                case "zzD":
                    // showInfoWindow: the adapter's getInfoWindow, else its getInfoContents
                    shownInfo.add(self);
                    Object adapter = listeners.get("setInfoWindowAdapter");
                    Object window = ObjectWrapper.unwrap((IObjectWrapper) call(adapter, "zzc", self));
                    // zzc's result is preferred, and zzb's is used only when zzc yields null;
                    // infoWindow stays null when both do.
                    infoWindow = (View) (window != null ? window : ObjectWrapper.unwrap((IObjectWrapper) call(adapter, "zzb", self)));
                    return null;
                case "zzE": return self == a[0];
                case "zzF": return o.isDraggable();
                case "zzG": return o.isFlat();
                case "zzH": return shownInfo.contains(self);
                case "zzI": return o.isVisible();
                default: return DEFAULT;
            }
        }

        /** TileOverlay (zzaw). */
        Object tileCall(Object self, String name, Object[] a) {
            TileOverlayOptions o = tileOverlays.get(self);
            // The same removal rule as for markers: only the equality call answers once the
            // overlay is gone.
            if (o == null) return name.equals("zzn") ? self == a[0] : DEFAULT;
            switch (name) {
                case "zzd": return o.getTransparency();
                case "zze": return o.getZIndex();
                case "zzf": return System.identityHashCode(self);
                case "zzg": return "t" + System.identityHashCode(self);
                case "zzi": tileOverlays.remove(self); return null;
                case "zzk": o.transparency((Float) a[0]); return null;
                case "zzl": o.visible((Boolean) a[0]); return null;
                case "zzm": o.zIndex((Float) a[0]); return null;
                case "zzn": return self == a[0];
                case "zzo": return o.getFadeIn();
                case "zzp": return o.isVisible();
                default: return DEFAULT;
            }
        }

        /** GroundOverlay (zzx). */
        Object groundCall(Object self, String name, Object[] a) {
            GroundOverlayOptions o = groundOverlays.get(self);
            if (o == null) return name.equals("zzz") ? self == a[0] : DEFAULT;
            switch (name) {
                case "zzf": return o.getTransparency();
                case "zzi": return System.identityHashCode(self);
                case "zzk": return o.getLocation();
                case "zzl": return o.getBounds();
                case "zzm": return "g" + System.identityHashCode(self);
                case "zzn": groundOverlays.remove(self); return null;
                case "zzs": o.image(new com.google.android.gms.maps.model.BitmapDescriptor((IObjectWrapper) a[0])); return null;
                case "zzw": o.transparency((Float) a[0]); return null;
                case "zzx": o.visible((Boolean) a[0]); return null;
                case "zzz": return self == a[0];
                case "zzB": return o.isVisible();
                default: return DEFAULT;
            }
        }

        /** Camera moves end, as on a device, with the move and idle listeners called from the main looper. */
        void moveCamera(Function<CameraPosition, CameraPosition> update, Object callback, boolean animate) {
            // The target is computed from the camera now and clamped before anything is posted.
            CameraPosition target = clamp(update.apply(camera));
            // For a plain move, getCameraPosition reports the target at once; for an animated one,
            // it reports the old camera until the posted runnable sets it.
            if (!animate) camera = target;
            post(() -> {
                // Listener order is started, camera set, move, change, the callback's finish, then
                // idle.
                fire("setOnCameraMoveStartedListener", GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                camera = target;
                fire("setOnCameraMoveListener");
                fire("setOnCameraChangeListener", camera);
                // A null callback is skipped, since call returns null for it.
                call(callback, "zzc"); // onFinish
                fire("setOnCameraIdleListener");
            });
        }

        @SuppressWarnings("unchecked")
        Function<CameraPosition, CameraPosition> update(Object wrapper) {
            // The wrapper holds the function made in cameraUpdate; applying it to this map lets
            // bounds fitting and scrolling use this map's size.
            Function<Shown, Function<CameraPosition, CameraPosition>> f =
                    (Function<Shown, Function<CameraPosition, CameraPosition>>) ObjectWrapper.unwrap((IObjectWrapper) wrapper);
            return f.apply(this);
        }

        // Web Mercator on the map view: the world is 256 dp wide at zoom 0.
        int width() {
            // Used while the view has no size yet: 320 wide, 470 high.
            return view != null && view.getWidth() > 0 ? view.getWidth() : 320;
        }

        int height() {
            return view != null && view.getHeight() > 0 ? view.getHeight() : 470;
        }

        double scale(float zoom) {
            float density = view != null ? view.getResources().getDisplayMetrics().density : 1;
            // World width in pixels: at density 2 and zoom 10 it is 256 × 2 × 1024 = 524288.
            return 256 * density * Math.pow(2, zoom);
        }

        LatLng fromScreen(CameraPosition c, double x, double y) {
            double[] centre = unit(c.target);
            // Pixel offsets from the view's centre are divided by the world width to give unit
            // offsets, then converted back to a place.
            return latLng(centre[0] + (x - width() / 2.0) / scale(c.zoom), centre[1] + (y - height() / 2.0) / scale(c.zoom));
        }

        Calls projection(CameraPosition c) {
            double s = scale(c.zoom);
            double[] centre = unit(c.target);
            Function<Point, LatLng> fromScreen = p -> fromScreen(c, p.x, p.y);
            return (self, name, a) -> {
                switch (name) {
                    case "toScreenLocation":
                    case "toScreenLocationWithAltitude":
                        double[] u = unit((LatLng) a[0]);
                        // The x offset is folded into -0.5..0.5, so a place across the
                        // antimeridian lands on the near side: centre 0.95 and place 0.05 give
                        // -0.9, rint -1, so dx is 0.1.
                        double dx = u[0] - centre[0] - Math.rint(u[0] - centre[0]);
                        return ObjectWrapper.wrap(new Point((int) Math.round(width() / 2.0 + dx * s),
                                (int) Math.round(height() / 2.0 + (u[1] - centre[1]) * s)));
                    case "fromScreenLocation":
                        return fromScreen.apply((Point) ObjectWrapper.unwrap((IObjectWrapper) a[0]));
                    case "getVisibleRegion":
                        LatLng nearLeft = fromScreen.apply(new Point(0, height()));
                        LatLng nearRight = fromScreen.apply(new Point(width(), height()));
                        LatLng farLeft = fromScreen.apply(new Point(0, 0));
                        LatLng farRight = fromScreen.apply(new Point(width(), 0));
                        // The bounds run from the bottom-left corner to the top-right one.
                        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
                    default:
                        return DEFAULT;
                }
            };
        }

        /** A fire of the listener the app set with a setter, or of a callback object, with its one method. */
        Object fire(String setter, Object... args) {
            // Listeners are called through the method named zzb with the given arguments; with no
            // listener set, the result is null.
            return call(listeners.get(setter), "zzb", args);
        }
    }

    /** Calls a method of a listener the SDK handed the renderer (its wrapper of the app's listener). */
    static Object call(Object listener, String method, Object... args) {
        if (listener == null) return null;
        // Searches the interfaces of the class and of its superclasses for the first method with
        // that name and argument count.
        for (Class<?> c = listener.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> type : c.getInterfaces()) {
                for (Method m : type.getMethods()) {
                    if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                        try {
                            return m.invoke(listener, args);
                        } catch (Exception e) {
                            // Unwraps the InvocationTargetException, so the listener's own
                            // exception is the cause shown.
                            throw new AssertionError(e.getCause() != null ? e.getCause() : e);
                        }
                    }
                }
            }
        }
        throw new AssertionError("no " + method + " on " + listener);
    }

    /** CameraUpdateFactory's delegate: each update is a change of a map's camera. */
    static Object cameraUpdate(Object self, String name, Object[] a) {
        Function<Shown, Function<CameraPosition, CameraPosition>> f;
        switch (name) {
            // Each case captures its arguments in a function of the map and the current camera,
            // applied only when the update is used.
            case "newCameraPosition": f = m -> c -> (CameraPosition) a[0]; break;
            case "newLatLng": f = m -> c -> new CameraPosition((LatLng) a[0], c.zoom, c.tilt, c.bearing); break;
            case "newLatLngZoom": f = m -> c -> new CameraPosition((LatLng) a[0], (Float) a[1], c.tilt, c.bearing); break;
            // Fits the bounds into the map's current size, with the second argument as padding.
            case "newLatLngBounds": f = m -> c -> fit(m, (LatLngBounds) a[0], m.width(), m.height(), (Integer) a[1], c); break;
            case "newLatLngBoundsWithSize": f = m -> c -> fit(m, (LatLngBounds) a[0], (Integer) a[1], (Integer) a[2], (Integer) a[3], c); break;
            case "zoomIn": f = m -> c -> zoom(c, c.zoom + 1); break;
            case "zoomOut": f = m -> c -> zoom(c, c.zoom - 1); break;
            case "zoomTo": f = m -> c -> zoom(c, (Float) a[0]); break;
            case "zoomBy": case "zoomByWithFocus": f = m -> c -> zoom(c, c.zoom + (Float) a[0]); break;
            // Scroll by pixels: the new centre is the place under the screen point offset from the
            // view's centre.
            case "scrollBy": f = m -> c -> new CameraPosition(m.fromScreen(c, m.width() / 2.0 + (Float) a[0], m.height() / 2.0 + (Float) a[1]), c.zoom, c.tilt, c.bearing); break;
            default: return DEFAULT;
        }
        return ObjectWrapper.wrap(f);
    }

    static CameraPosition zoom(CameraPosition c, float zoom) {
        return new CameraPosition(c.target, zoom, c.tilt, c.bearing);
    }

    static CameraPosition fit(Shown map, LatLngBounds bounds, int width, int height, int padding, CameraPosition c) {
        double[] sw = unit(bounds.southwest), ne = unit(bounds.northeast);
        // When the bounds cross the antimeridian, the northeast x is below the southwest one, so 1
        // is added; y grows southward, so southwest minus northeast is positive.
        double dx = ne[0] - sw[0] < 0 ? ne[0] - sw[0] + 1 : ne[0] - sw[0], dy = sw[1] - ne[1];
        // Zoom is log2 of the smaller ratio of room to span at zoom 0: 320 px wide, no padding and
        // dx 0.25 at density 1 give 320 / 64 = 5, so zoom is about 2.32.
        double zoom = Math.log(Math.min((width - 2.0 * padding) / (dx * map.scale(0)), (height - 2.0 * padding) / (dy * map.scale(0)))) / Math.log(2);
        // Only the top is capped here; moveCamera's clamp later lifts a result below 2.
        return new CameraPosition(latLng(sw[0] + dx / 2, (sw[1] + ne[1]) / 2), (float) Math.min(zoom, 21), c.tilt, c.bearing);
    }

    static CameraPosition clamp(CameraPosition c) {
        // Zoom 1.5 becomes 2 and 25 becomes 21; positions already in range are returned as they
        // are.
        return c.zoom >= 2 && c.zoom <= 21 ? c : zoom(c, Math.max(2, Math.min(21, c.zoom)));
    }

    /** A place as x, y in 0..1 of the Mercator world. */
    static double[] unit(LatLng p) {
        // Clamping sin keeps the log finite at the poles.
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(p.latitude))));
        // LatLng(0, 0) gives 0.5, 0.5, and longitude 90 gives x 0.75; y grows toward the south.
        return new double[] {(p.longitude + 180) / 360, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)};
    }

    static LatLng latLng(double x, double y) {
        // Inverse of unit: y 0.5 gives latitude 0, and x 0.75 gives longitude 90.
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    static void post(Runnable r) {
        // Tasks run in the order posted, on a later looper pass, never inside the caller.
        new Handler(Looper.getMainLooper()).post(r);
    }

    interface Calls {
        /**
         * An exception thrown here propagates out of the proxy's invoke.
         */
        Object call(Object self, String name, Object[] args) throws Exception;
    }

    /** A delegate interface answered by calls (DEFAULT: zero, false, null, or a do-nothing delegate). */
    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Object owner, Calls calls) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Delegate(owner, calls));
    }

    static final class Delegate implements InvocationHandler {
        final Object owner;
        final Calls calls;

        Delegate(Object owner, Calls calls) {
            this.owner = owner;
            this.calls = calls;
        }

        @Override
        public Object invoke(Object self, Method m, Object[] a) throws Throwable {
            // Object's methods never reach calls. Equality and hash go by identity, so proxies
            // work as map keys, and toString gives "Object@" followed by the identity hash.
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals": return self == a[0];
                    case "hashCode": return System.identityHashCode(self);
                    default: return m.getDeclaringClass().getSimpleName() + "@" + System.identityHashCode(self);
                }
            }
            // asBinder is answered here with null and never reaches the calls function.
            if (m.getName().equals("asBinder")) return null;
            // A method without parameters arrives with a null array; an empty one is passed
            // instead, so calls can read a.length.
            Object r = calls.call(self, m.getName(), a == null ? new Object[0] : a);
            if (r != DEFAULT) return r;
            Class<?> t = m.getReturnType();
            if (t == boolean.class) return false;
            if (t == int.class) return 0;
            if (t == float.class) return 0f;
            // A delegate interface return gets a proxy that answers defaults to everything, so
            // callers of that method get an object rather than null.
            if (t.isInterface() && android.os.IInterface.class.isAssignableFrom(t)) return proxy(t, owner, (s, n, x) -> DEFAULT);
            return null;
        }
    }

    static Object owner(Object apiObject, Class<?> delegateType) {
        // The handler is cast to Delegate, so apiObject's delegate must be one of this class's
        // proxies.
        return ((Delegate) Proxy.getInvocationHandler(delegate(apiObject, delegateType))).owner;
    }

    /** The delegate inside one of the SDK's API objects (GoogleMap, Marker, ...). */
    static Object delegate(Object apiObject, Class<?> delegateType) {
        try {
            // Only the class's own declared fields are searched, and the first whose type is
            // exactly delegateType is read.
            for (Field f : apiObject.getClass().getDeclaredFields()) {
                if (f.getType() == delegateType) {
                    // The field may be private, so access is opened before reading.
                    f.setAccessible(true);
                    return f.get(apiObject);
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no " + delegateType.getSimpleName() + " in " + apiObject);
    }
}
