/*
 * A rectangle that grows to cover each appended character box while collecting those characters as
 * its text.
 */
package com.Zalratec;

import android.graphics.RectF;

public final class CharRect extends RectF implements Cloneable {
    
    public String text = new String();

    @Override
    protected final Object clone() {
        CharRect rt = new CharRect();
        rt.set(this);
        rt.text = text;
        return rt;
    }

    public final void appendChar(RectF iRect, char c) {
        super.union(iRect);
        text += c;
    }
}
