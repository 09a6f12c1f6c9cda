package com.cyridor.app.components.fontmaterial;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * A button whose text is an icon glyph.
 */
public class ButtonMaterial extends AppCompatButton {

    public ButtonMaterial(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
