/*
 * Download-progress event posted on the EventBus while a bundle downloads.
 */
package com.quaretix.mobile.autoupdate.event;

public class VersionUpdateProgressEvent {
    private static VersionUpdateProgressEvent _self;

    private VersionUpdateProgressEvent() {
    }

    /**
     * Reuses one shared instance and overwrites its progress, so a subscriber that reads it later
     * may see a newer value than the one posted.
     */
    public static VersionUpdateProgressEvent getInstance(int progress){
        if(_self==null)
            _self=new VersionUpdateProgressEvent();
        _self.setProgress(progress);
        return _self;

    }
    private int progress=0;
    public void setProgress(int _progress){
        this.progress=_progress;
    }
    public int getProgress(){
        return progress;
    }
}
