package com.velvador.photostudio;

import com.velvador.photostudio.utils.Market;

public final class BuildConfig {
    public static final Market market = Market.Play;
}
