/*
 * Crash reporting contract: add a line of breadcrumb text, or clear all breadcrumbs.
 */
package com.privotec.publishingsdk.services;

public interface CrashTool
{
    void addBreadCrumb(String txt);

    void clearAllBreadCrumbs();
}
