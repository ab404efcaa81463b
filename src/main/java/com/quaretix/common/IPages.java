package com.quaretix.common;

/**
 * An activity that switches among pages, each page kept in its own fragment.
 */
public interface IPages {

    boolean setCurrentPage(String pageId, String pageUrl, String params, boolean reload);
}
