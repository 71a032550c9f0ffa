// Small replacement for the third-party Unity notification plug-in, which no registry serves,
// written from this plug-in's callers: the title and text that a notification shows.
package com.takohi.unity.plugins;

public class UnityNotification
{
    public final String title;
    public final String text;

    public UnityNotification(String title, String text)
    {
        this.title = title;
        this.text = text;
    }
}
