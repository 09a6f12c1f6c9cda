package com.cyridor.app.base.fragment;

/**
 * A screen whose toolbar header is a string resource.
 */
public interface HeaderStringHolder {
    int getHeader();
}
