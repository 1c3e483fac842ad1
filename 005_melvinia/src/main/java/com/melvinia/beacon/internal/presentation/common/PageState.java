/*
 * Exposes paging position: a settable current page, page size and page total.
 */
package com.melvinia.beacon.internal.presentation.common;

public interface PageState {
    public abstract int getPage();

    public abstract int getPageSize();

    public abstract int getTotalPages();

    public abstract void setPage(int page);
}
