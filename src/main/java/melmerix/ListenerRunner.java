package melmerix;

//-----------------------------------------------------------
//    ListenerRunner.java
//
//    Notifies a listener of a location change.
//-----------------------------------------------------------

final class ListenerRunner implements Runnable {

//-----------------------------------------------------------
//    Fields
//-----------------------------------------------------------

    private cM owner;

//-----------------------------------------------------------
//    ListenerRunner constructor.
//-----------------------------------------------------------

    ListenerRunner(cM owner) {
        this.owner = owner;
    }

//-----------------------------------------------------------
//    run: notifies the handler for an URL change.
//-----------------------------------------------------------

    public final void run() {
        // listener and currentUrl are read when this runs, not when it is created. A null listener
        // means nothing is sent.
        if (owner.listener != null) {
            owner.listener.onNotice(owner.currentUrl);
        }
    }
}
