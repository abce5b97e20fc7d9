// Stand-in for Google Play services' map engine, which play-services-maps loads from the Play services app
// on a phone and which Robolectric, the app's host here, lacks. A Robolectric shadow of the SDK's loader
// (registered in src/test/resources/robolectric.properties) hands this engine out, so MapsInitializer and
// each MapView of the app get it with nothing more from their callers. It draws nothing (a map is a blank
// view), keeps what the app reads back from a shape it added (position, tag, ...), places points on a plain
// flat projection, and calls back onMapReady on the main thread. A map view's blank view keeps, as its tag, the
// last lifecycle call (onCreate, onStart, onResume, onPause, onStop, onDestroy) the view got from the app.
package stubs.maps

import android.content.Context
import android.graphics.Point
import android.os.Handler
import android.os.IInterface
import android.os.Looper
import android.widget.FrameLayout
import com.google.android.gms.dynamic.IObjectWrapper
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.maps.internal.IGoogleMapDelegate
import com.google.android.gms.maps.internal.IMapViewDelegate
import com.google.android.gms.maps.internal.IProjectionDelegate
import com.google.android.gms.maps.internal.zzap
import com.google.android.gms.maps.internal.zze
import com.google.android.gms.maps.model.LatLng
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/** The SDK's loader of the engine (com.google.android.gms.maps.internal.zzbz): hands out the stand-in below. */
@Implements(className = "com.google.android.gms.maps.internal.zzbz", isInAndroidSdk = false)
class ShadowMapsLoader {
    companion object {
        @JvmStatic
        @Implementation
        fun zza(@Suppress("UNUSED_PARAMETER") context: Context): zze = MapsEngine.creator
    }
}

object MapsEngine {

    /** Pixels per degree of the flat projection */
    private const val SCALE = 100_000.0

    /** The engine's entry point: map views, camera updates and marker icons */
    val creator = delegate(zze::class.java) { m, args ->
        if (m.returnType == IMapViewDelegate::class.java) mapView(ObjectWrapper.unwrap(args[0] as IObjectWrapper) as Context) else Unit
    } as zze

    private fun mapView(context: Context): IMapViewDelegate {
        val map = map()
        val view = FrameLayout(context)
        return delegate(IMapViewDelegate::class.java) { m, args ->
            when (m.name) {
                "getView" -> ObjectWrapper.wrap(view)
                "getMap" -> map
                "getMapAsync" -> Handler(Looper.getMainLooper()).post { (args[0] as zzap).zza(map) }
                "onCreate", "onStart", "onResume", "onPause", "onStop", "onDestroy" -> view.setTag(m.name)
                else -> Unit
            }
        } as IMapViewDelegate
    }

    private fun map(): IGoogleMapDelegate {
        // LatLng(1.5, 2.0) maps to Point(200000, -150000); y is negated so north is up.
        val projection = delegate(IProjectionDelegate::class.java) { m, args ->
            when (m.name) {
                "toScreenLocation" -> (args[0] as LatLng).let { ObjectWrapper.wrap(Point((it.longitude * SCALE).toInt(), (-it.latitude * SCALE).toInt())) }
                "fromScreenLocation" -> (ObjectWrapper.unwrap(args[0] as IObjectWrapper) as Point).let { LatLng(-it.y / SCALE, it.x / SCALE) }
                else -> Unit
            }
        }
        // lateinit lets the getMapAsync answer hand back this same map.
        lateinit var map: IGoogleMapDelegate
        map = delegate(IGoogleMapDelegate::class.java) { m, args ->
            when {
                m.name == "getProjection" -> projection
                m.name.startsWith("add") -> delegate(m.returnType, args[0])
                m.name == "getMapAsync" -> Handler(Looper.getMainLooper()).post { (args[0] as zzap).zza(map) }
                else -> Unit
            }
        } as IGoogleMapDelegate
        return map
    }

    /**
     * A delegate of [type] that keeps what is set on it, starting from the getters of the [options] it was added
     * with, and gives it back. [answer] takes the calls it knows (Unit for the others); the rest get a blank answer.
     */
    private fun delegate(type: Class<*>, options: Any? = null, answer: (Method, Array<Any?>) -> Any? = { _, _ -> Unit }): Any {
        fun property(name: String) = name.removePrefix("set").removePrefix("get").removePrefix("is")
        val kept = HashMap<String, Any?>()
        options?.javaClass?.methods?.filter { it.parameterCount == 0 && it.declaringClass != Any::class.java && property(it.name) != it.name }
            ?.forEach { kept[property(it.name)] = it.invoke(options) }
        return Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, m, a ->
            val args = a ?: emptyArray()
            // Unit from answer means unhandled; a null answer also falls through.
            answer(m, args).takeIf { it != Unit } ?: when {
                m.declaringClass == Any::class.java -> when (m.name) { "equals" -> self === args[0]; "hashCode" -> System.identityHashCode(self); else -> type.name }
                args.size == 1 && type.isInstance(args[0]) -> self === args[0] // a shape's equals
                m.name == "zzj" && args.isEmpty() -> System.identityHashCode(self) // a shape's hashCode
                m.name == "zze" && args.size == 1 -> kept.put("Tag", args[0]).let { null } // a shape's tag
                m.name == "zzk" -> kept["Tag"] ?: ObjectWrapper.wrap(null)
                m.name.startsWith("set") && args.size == 1 -> kept.put(property(m.name), args[0]).let { blank(m.returnType) }
                args.isEmpty() && kept.containsKey(property(m.name)) -> kept[property(m.name)]
                else -> blank(m.returnType)
            }
        }
    }

    private fun blank(type: Class<*>): Any? = when {
        // A one-element array yields the primitive's zero value, e.g. 0 or false.
        type.isPrimitive && type != Void.TYPE -> java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0)
        type == IObjectWrapper::class.java -> ObjectWrapper.wrap(null)
        IInterface::class.java.isAssignableFrom(type) -> delegate(type)
        else -> null
    }
}
