/*
 * Carries the result of the update check: status 1 with a local index.html path, or status 0 with
 * no url once the retries have run out.
 */
package com.quaretix.mobile.autoupdate.event;

import android.text.TextUtils;

public class LoadUrlEvent {
    private String url;
    private int status=0;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public  LoadUrlEvent(String _url,int _status){
        url=_url;
        status=_status;
    }

    /**
     * Never returns null. A null or empty url, as posted on failure, comes back as the empty
     * string.
     */
    public String getUrl() {
        if(!TextUtils.isEmpty(url))
            return url;
        else
            return "";
    }

    public void setUrl(String url) {
        if(TextUtils.isEmpty(url))
            this.url = "";
        else
            this.url=url;
    }
}
