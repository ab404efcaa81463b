/*
 * Cordova fragment that keeps a display name and a page address; the base class obtains the
 * address through getHtmlUri.
 */
package com.quaretix.common;

public class SwpFragment extends BaseCordovaFragment {

    private String name;    // 名称
    private String url;     // H5地址

    /**
     * 获取名称。
     *
     */
    public String getName() {
        return name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public static SwpFragment newInstance(String name, String url) {
        SwpFragment fragment = new SwpFragment();
        fragment.name = name;
        fragment.url = url;
        return fragment;
    }

    @Override
    public String getHtmlUri() {
        return url;
    }

    /**
     * Unlike setHtmlUri, which only stores the path, this also calls the base loadHtmlUri.
     */
    public void changeHtmlUri(String path) {
        this.url = path;
        super.loadHtmlUri();
    }

    @Override
    public void setHtmlUri(String path) {
        this.url = path;
    }

}
