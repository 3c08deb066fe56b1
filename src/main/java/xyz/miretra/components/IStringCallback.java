/*
 * Callback through which an asynchronous operation hands back one string result.
 */
package xyz.miretra.components;

public interface IStringCallback {
    void onCallback(String result);
}
