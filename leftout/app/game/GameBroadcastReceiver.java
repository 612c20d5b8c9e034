// Not compiled: the library piece R8 had merged into GameBroadcastReceiver as kind 1: appcompat's
// AutoNightModeManager receiver (forwards to the listener's onEvent; receivers.Listener is its
// AutoNightModeManager), built only by the dead app/window/ReceiverDelegate. Moved here verbatim: its
// import, constructor and branch.
import receivers.Listener;

    public GameBroadcastReceiver(Listener listener) {
        super();
        this.kind = 1;
        this.target = listener;
    }

            default:
                ((Listener) this.target).onEvent();
                return;
