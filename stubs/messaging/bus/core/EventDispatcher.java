package messaging.bus.core;

import de.greenrobot.event.EventBus;

/**
 * Stand-in for the app's event dispatcher (outside code), handing each event on to EventBus's
 * default bus, where the app's screens register.
 */
public class EventDispatcher {
    private static final EventDispatcher instance = new EventDispatcher();

    public static EventDispatcher getInstance() {
        return instance;
    }

    public void dispatch(Object event) {
        EventBus.getDefault().post(event);
    }
}
