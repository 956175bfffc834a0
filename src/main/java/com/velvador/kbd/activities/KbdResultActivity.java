/*
 * Holds a single shared StubModel constant, defaultModel; the class extends nothing and has no
 * other members.
 */
package com.velvador.kbd.activities;

import com.velvador.photostudio.models.StubModel;

public class KbdResultActivity  {

    public static final StubModel defaultModel =
            new StubModel(-1l, null, 1, StubModel.NO_ASP, true,
                    new String[]{ "celebs" }, false, null);


}
