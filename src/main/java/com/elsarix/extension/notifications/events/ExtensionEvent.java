/*
 * Holds the event name string used to report extension errors.
 */
package com.elsarix.extension.notifications.events;

public class ExtensionEvent
{
    
    public static String ERROR                          =   "extension:error";
    
}
