package melmerix;

//-----------------------------------------------------------
//    LocationNotifyTask.java
//
//    Notifies a listener of a location change.
//-----------------------------------------------------------

final class LocationNotifyTask implements Runnable {

//-----------------------------------------------------------
//    Fields
//-----------------------------------------------------------

    private cM owner;

//-----------------------------------------------------------
//    LocationNotifyTask constructor.
//-----------------------------------------------------------

    LocationNotifyTask(cM owner) {
        this.owner = owner;
    }

//-----------------------------------------------------------
//    run: notifies the handler for an URL change.
//-----------------------------------------------------------

    public final void run() {
        // listener and currentUrl are read when this runs, not when it is created. A null listener
        // means nothing is sent.
        if (owner.listener != null) {
            owner.listener.onLocationChange(owner.currentUrl);
        }
    }
}
