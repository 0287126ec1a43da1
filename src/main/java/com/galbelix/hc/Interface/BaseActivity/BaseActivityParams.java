/*
 * Bundles a layout resource ID, a top app bar title and a showAbout flag that defaults to false.
 */
package com.galbelix.hc.Interface.BaseActivity;

public class BaseActivityParams {
    public int layoutID;
    public String topAppBarTitle;
    public boolean showAbout = false;

    public BaseActivityParams(int layoutID){
        this.layoutID = layoutID;
    }
}
