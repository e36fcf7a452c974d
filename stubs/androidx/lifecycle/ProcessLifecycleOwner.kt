// Stand-in for androidx.lifecycle.ProcessLifecycleOwner (lifecycle-process, an AAR not served here):
// the lifecycle of the whole app process. Here the process is CREATED from the start and stays so;
// a new observer gets the events up to that state.
package androidx.lifecycle

class ProcessLifecycleOwner private constructor() : LifecycleOwner {

    override val lifecycle: Lifecycle = object : Lifecycle() {
        private val observers = mutableSetOf<LifecycleObserver>()

        override val currentState: State get() = State.CREATED

        override fun addObserver(observer: LifecycleObserver) {
            if (!observers.add(observer)) return
            (observer as? DefaultLifecycleObserver)?.onCreate(this@ProcessLifecycleOwner)
            (observer as? LifecycleEventObserver)?.onStateChanged(this@ProcessLifecycleOwner, Event.ON_CREATE)
        }

        override fun removeObserver(observer: LifecycleObserver) {
            observers.remove(observer)
        }
    }

    companion object {
        private val instance = ProcessLifecycleOwner()

        @JvmStatic
        fun get(): LifecycleOwner = instance
    }
}
